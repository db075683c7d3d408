/*
 * Shows a single card image downloaded by file id, under a navigation bar with a back button.
 * onCreate sets the layout first. initialize then binds the image view before loading into it,
 * because Glide needs its target view.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppGlobals;

import base.BaseActivity;

import com.bumptech.glide.Glide;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class CardPeopleLandCardViewActivity extends BaseActivity {
	private ImageView cardImage;

	private void setupNavigationBar() {
		NavigationBar bar = NavigationBar.newInstance();
		bar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, this::onBackClicked));

		bar.setTitle("線上補發卡");

		FragmentManager manager = this.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// The bar is added on the first call and replaced afterwards, so only one bar sits in
		// modeltopLayout.
		if (manager.findFragmentById(R.id.modeltopLayout) == null) {
			transaction.add(R.id.modeltopLayout, bar);
			transaction.commitAllowingStateLoss();
		} else {
			transaction.replace(R.id.modeltopLayout, bar);
			transaction.commitAllowingStateLoss();
		}

	}

	private void loadCardImage() {
		String fileId = AppGlobals.getInstance().getUserInfo().optString("layoutfront");
		// The URL is the target base followed by "oauth_download/service/binary/" and the
		// "layoutfront" id. A missing id makes optString return "", so the URL ends at "binary/".
		String cardImageUrl = AppGlobals.getInstance().getTargetUrlBase().concat("oauth_download/service/binary/").concat(fileId);
		// The default card icon stays in place until the download completes.
		Glide.with(this).load(cardImageUrl).placeholder(R.drawable.icon_card_default).into(this.cardImage);
	}

	private void initialize() {

		bindViews();
		loadCardImage();
		setupNavigationBar();
	}

	private void onBackClicked(View view) {
		close();
	}

	private void bindViews() {
		this.cardImage = findViewById(R.id.cardImage);
	}

	public void close() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppGlobals session = AppGlobals.getInstance();
		session.pushActivity(this);

		setContentView(R.layout.models_card_people_land_card_view);

		initialize();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press closes the activity, and consuming the event keeps the superclass
		// from handling back too.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			close();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
