/*
 * Opens a camera barcode view and returns the first code it reads. The result goes back with
 * RESULT_OK as the "result" extra. Cancelling finishes without setting a result, so the caller
 * sees RESULT_CANCELED.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.content.Intent;
import android.os.Bundle;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 掃描設備條碼；讀到一筆即以 RESULT_OK 回傳（extra "result" 為條碼內容）。
 */
public class LordeToScanActivity extends BaseActivity {
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lordeto_scan);
        barcodeView = findViewById(R.id.barcodeView);
        findViewById(R.id.cancelText).setOnClickListener(v -> finish());
        // decodeSingle fires once, so the activity finishes after the first successful read.
        barcodeView.decodeSingle(result -> {
            Intent data = new Intent();
            data.putExtra("result", result.getText());
            setResult(RESULT_OK, data);
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera preview only runs between resume and pause, following the activity lifecycle.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }
}
