package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2;

import android.content.Intent;

import java.util.ArrayList;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.RoleManagerActivity;

/**
 * Role picker of HomepageActivityV2: the role list of RoleManagerActivity, returning the roles
 * ("roleList", JSON strings) and the tapped position ("selectPosition") with RESULT_OK.
 */
public class SelectChangeRoleActivityV2 extends RoleManagerActivity {

    @Override
    protected void onRoleChosen(int position) {
        ArrayList<String> values = new ArrayList<>();
        for (JSONObject role : roleList) {
            values.add(role.toString());
        }
        Intent data = new Intent();
        data.putStringArrayListExtra("roleList", values);
        data.putExtra("selectPosition", position);
        setResult(RESULT_OK, data);
        finish();
    }
}
