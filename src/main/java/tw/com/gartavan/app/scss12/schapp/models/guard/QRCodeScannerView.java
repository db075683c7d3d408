package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import base.BaseActivity;

/**
 * Camera QR/barcode scanner. The first code read goes back to the caller as the "scan_code"
 * extra with RESULT_OK; the caller's request code (100 card, 200 ID number) tells the use.
 */
public class QRCodeScannerView extends BaseActivity implements BarcodeCallback {

    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barcodeView = new DecoratedBarcodeView(this);
        setContentView(barcodeView);
        barcodeView.decodeSingle(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        if (result == null || result.getText() == null) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("scan_code", result.getText());
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
