/*
 * Shows three barcodes with their text, an amount and a date range, all read from the JSONObject
 * returned by AppGlobals.getUserInfo(). initialize sets up the navigation bar, the number format,
 * the barcode generator and the window brightness. It then loads the data, binds the views and
 * fills them, in that order because filling needs both. A null record or a non-numeric "money"
 * value shows only an error dialog and leaves the views unfilled.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppGlobals;

import app.core2.AccountManager;

import app.date.DateTools;

import base.BaseActivity;

import qrcode.QrCodeGenerator;

import com.bumptech.glide.Glide;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

public class CardPeopleCodeImageActivity extends BaseActivity {

	private ImageView barcodeImage1, barcodeImage2, barcodeImage3;
	private AlleTextView barcodeText1, barcodeText2, barcodeText3, moneyText, dateText;
	private JSONObject cardData;
	private AppGlobals session;
	private UserInfo repository;
	QrCodeGenerator barcodeGenerator;

	/**
	 * Locale.UK groups thousands with commas and uses a dot for decimals. initialize caps
	 * fractions at three digits, so 1234.56789 prints as "1,234.568".
	 */
	NumberFormat moneyFormat = NumberFormat.getNumberInstance(Locale.UK);

	private void bindViews() {
		this.dateText = findViewById(R.id.dateText);
		this.moneyText = findViewById(R.id.moneyText);
		this.barcodeText1 = findViewById(R.id.barcodeText1);
		this.barcodeText2 = findViewById(R.id.barcodeText2);
		this.barcodeText3 = findViewById(R.id.barcodeText3);
		this.barcodeImage1 = findViewById(R.id.barcode1);
		this.barcodeImage2 = findViewById(R.id.barcode2);
		this.barcodeImage3 = findViewById(R.id.barcode3);

	}

	private void setupExtras() {
	}

	private void setupNavigationBar() {
		NavigationBar bar = NavigationBar.newInstance();
		bar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, this::onBackClicked));

		bar.setTitle("線上補發卡");

		FragmentManager manager = this.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// The bar is added on the first call and replaced afterwards, so only one bar sits in
		// modeltopLayout. commitAllowingStateLoss avoids a failure if state was already saved.
		if (manager.findFragmentById(R.id.modeltopLayout) == null) {
			transaction.add(R.id.modeltopLayout, bar);
			transaction.commitAllowingStateLoss();
		} else {
			transaction.replace(R.id.modeltopLayout, bar);
			transaction.commitAllowingStateLoss();
		}

	}

	private void loadCardData() {
		this.cardData = AppGlobals.getInstance().getUserInfo();
	}

	private void initialize() {
		this.repository = AccountManager.getInstance(this).getCurrentUser();

		setupNavigationBar();

		this.moneyFormat.setMaximumFractionDigits(3);
		this.barcodeGenerator = new QrCodeGenerator(this);

		// 最大発光
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// 1 is the top of the 0–1 screenBrightness range, and the override applies to this window
		// only.
		lp.screenBrightness = 1;
		getWindow().setAttributes(lp);

		// loadCardData and bindViews must both run before bindCardData, which reads cardData and
		// writes into the bound views.
		loadCardData();
		bindViews();
		bindCardData();
		setupExtras();
	}

	private void onBackClicked(View view) {
		close();
	}

	private void bindCardData() {
		if(cardData != null) {
			String dateString;

			// "money" must be numeric; a missing or non-numeric value yields NaN and only the
			// error dialog is shown.
			Double money = cardData.optDouble("money");
			if (money.isNaN()) {
				new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("繳費三段式條碼資訊").setPositiveButton(R.string.confirm, null).show();
				return;
			}
			String sDate = cardData.optString("sdate");
			String eDate = cardData.optString("edate");
			// Both ends go through the same DateTools style before being joined as "start~end".
			sDate = DateTools.formatByStyle(sDate, false, "7");
			eDate = DateTools.formatByStyle(eDate, false, "7");

			dateString = String.format("%s~%s", sDate, eDate);

			String barcode1 = cardData.optString("barcode_1");
			// barcode_1 to barcode_3 are each turned into a bitmap by the same generator. A
			// missing key gives optString's empty string as the value to encode.
			Bitmap barcode1Image = barcodeGenerator.generateBarcode(barcode1);

			String barcode2 = cardData.optString("barcode_2");
			Bitmap barcode2Image = barcodeGenerator.generateBarcode(barcode2);

			String barcode3 = cardData.optString("barcode_3");
			Bitmap barcode3Image = barcodeGenerator.generateBarcode(barcode3);

			// Glide puts each bitmap into its image view, and the raw code is shown beside it as
			// text.
			Glide.with(this).load(barcode1Image).into(this.barcodeImage1);
			this.barcodeText1.setText(barcode1);

			Glide.with(this).load(barcode2Image).into(this.barcodeImage2);
			this.barcodeText2.setText(barcode2);

			Glide.with(this).load(barcode3Image).into(this.barcodeImage3);
			this.barcodeText3.setText(barcode3);

			// The formatted amount gets "元" appended, e.g. 1500.0 shows as "1,500元".
			this.moneyText.setText(moneyFormat.format(money) + "元");
			this.dateText.setText(dateString);

		} else {
			// A missing record shows the same error dialog as a non-numeric amount.
			new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("繳費三段式條碼資訊").setPositiveButton(R.string.confirm, null).show();
		}
	}

	public void close() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = AppGlobals.getInstance();
		session.pushActivity(this);
		setContentView(R.layout.models_card_people_code_image);
		initialize();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event, not auto-repeats from a held key, finishes the activity. The
		// event is consumed so the superclass does not also handle back.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			close();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
