/*
 * Shows the activity_comm_hwk_photo layout and nothing else; it has no fields, requests or
 * handlers of its own.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.os.Bundle;

import base.BaseActivity;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class CommHwkPhotoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_hwk_photo);
    }
}
