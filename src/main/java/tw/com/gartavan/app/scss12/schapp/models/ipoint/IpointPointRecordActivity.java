/*
 * Reopens the point record screen in giver-record mode, copying the incoming idno and schno extras
 * to the names the record screen reads.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.content.Intent;
import android.os.Bundle;

import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointRecordActivity;

/**
 * 給點教師的給點紀錄：extras data、idno（教師）、schno，交給點數紀錄畫面以給點紀錄模式顯示。
 */
public class IpointPointRecordActivity extends IpointRecordActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        intent.putExtra("permit_idno", intent.getStringExtra("idno"));
        intent.putExtra("top_schno", intent.getStringExtra("schno"));
        intent.putExtra("isGiverRecord", true);
        // The extras are written before super.onCreate, so they are already on the intent when it
        // runs.
        super.onCreate(savedInstanceState);
    }
}
