/*
 * Shows one student's milk card. It reads the student JSON passed in the "stdInfo" intent extra
 * and fills in the name, the school/class/seat line and the photo. It then styles the two code
 * panels, builds the tappable service text and the navigation bar, and posts a card-entity query
 * using the "cardEntityUuid" from that JSON. When the request succeeds, the first result row
 * supplies the card image, the user id and the card number, and each id is shown as text beside
 * its own QR bitmap. The loading dialog opened in initData stays up until the request calls back
 * with success or error. The help button opens a chooser that leads to a video tutorial or the
 * milk card question page.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.makeramen.roundedimageview.RoundedImageView;

import app.core2.AccountManager;
import api.client.ApiRequest;
import app.core.AppGlobals;
import app.core.AppLog;
import dialog.ModuleChooserDialog;
import qrcode.QrCodeGenerator;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;
import base.BaseActivity;
import headshot.AvatarLoader;
import headshot.PermissionChecker;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/*
 * 牛奶券記錄
 *
 * 使用元件
 *  AvatarLoader loadStdPhoto
 *  QrCodeGenerator
 * */
public class LovemealMilkCardDetailActivity extends BaseActivity {
    /**
     * Supplies the target base URL and access token that loadCardDetail sends with its request.
     */
    private AppGlobals session;
    /**
     * Current account; its school number is used with the student id to load the photo.
     */
    private UserInfo userInfo;
    /**
     * Shown in initData and dismissed in both request callbacks, so it covers the whole card
     * query.
     */
    private ProgressDialog loadingDialog;

    /**
     * Starts as an empty object so that, if the extra fails to parse, every optString lookup
     * returns "" instead of failing.
     */
    private JSONObject stdInfo = new JSONObject();

    private AlleTextView titleView, contentView, nameView, infoView, serviceView;
    private RoundedImageView picView;
    private ImageView cardImageView;

    private LinearLayout userIdLayout, cardNoLayout;
    private ImageView userIdBarcodeView, cardNoBarcodeView;
    private AlleTextView userIdView, cardNoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lovemeal_milk_card_detail);
        initData();
    }

    /**
     * The order matters: stdInfo must be parsed before bindViews reads it, the views must be bound
     * before they are styled or given text, and the card query runs last.
     */
    private void initData() {
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        String jsonStdInfo = getIntent().getStringExtra("stdInfo");

        try {
            // On a parse failure stdInfo stays empty, so the labels are blank and loadCardDetail
            // is sent an empty uuid.
            stdInfo = new JSONObject(jsonStdInfo);
        } catch (JSONException e) {
            AppLog.error(tag, e.toString());
        }

        bindViews();
        setupCardLayout();
        setupServiceText();
        setupNavigationBar();

        loadCardDetail(stdInfo.optString("cardEntityUuid"));
    }

    private void bindViews() {
        titleView = findViewById(R.id.tv_title);
        contentView = findViewById(R.id.tv_content);
        nameView = findViewById(R.id.tv_name);
        infoView = findViewById(R.id.tv_info);
        picView = findViewById(R.id.img_pic);

        cardImageView = findViewById(R.id.img_card);

        userIdLayout = findViewById(R.id.linear_user_id);
        userIdBarcodeView = findViewById(R.id.img_user_id_barcode);
        userIdView = findViewById(R.id.tv_user_id);

        cardNoLayout = findViewById(R.id.linear_card_no);
        cardNoBarcodeView = findViewById(R.id.img_card_no_barcode);
        cardNoView = findViewById(R.id.tv_card_no);

        serviceView = findViewById(R.id.tv_service);

        String stdID = stdInfo.optString("stdid");
        String stdName = stdInfo.optString("stdname");
        String stdNo = stdInfo.optString("setatno");
        String stdClassName = stdInfo.optString("className");
        String schName = stdInfo.optString("schname");

        // For example, schname "A", className "301" and setatno "5" give "A 301 5號".
        String info = String.format("%s %s %s號", schName, stdClassName, stdNo);

        nameView.setText(stdName);
        infoView.setText(info);

        // stdid must be an integer string; an empty or non-numeric value is only logged and the
        // photo is not loaded.
        try {
            AvatarLoader.loadStdPhoto(picView, userInfo.getSchoolNo(),Integer.valueOf(stdID));
        } catch (NumberFormatException e) {
            AppLog.error(tag, e.toString());
        }
    }

    private void onBackClick(View view) {
        finishPage();
    }

    private void onHelpClick(View view) {
        showHelpDialog();
    }

    /**
     * Opens the fixed account URL with a VIEW intent; if startActivity throws, for example because
     * no app handles the URL, the error is only logged.
     */
    private void openLineAccount() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://line.me/R/ti/p/@sampleid?oat_content=url&ts=1222201"));
            startActivity(intent);
        } catch (Exception e) {
            AppLog.error(tag, e.toString());
        }
    }

    private void setupCardLayout() {
        // Gives both code panels rounded corners of radius 25 and a stroke of width 1 in #E1E6EA.
        ViewStyler.with(this)
                .cornerRadius(25)
                .stroke(1, "#E1E6EA")
                .applyTo(userIdLayout, cardNoLayout);
    }

    /**
     * Back finishes the activity and the help button opens the module chooser. If the frame
     * already holds a fragment, such as one the FragmentManager restored on recreation, it is
     * replaced instead of added, so only one bar sits in the frame.
     */
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        View.OnClickListener onBackClickListener = view -> onBackClick(view);
        View.OnClickListener onHelpClickListener = view -> onHelpClick(view);

        float width = getResources().getDimension(R.dimen.pic_size);
        float fontSize = getResources().getDimension(R.dimen.text_size_title);
        float leftMargin = getResources().getDimension(R.dimen.margin_plus_half);

        ImageView backImageView = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, onBackClickListener);
        // The same width value is passed as both the icon's width and its height.
        LinearLayout helpImageView = NavigationBar.createIconTextButton(this, R.drawable.icon_question_yellow, width, width, Color.WHITE, "兌換說明", fontSize, Color.WHITE, onHelpClickListener);

        navigationBar.setLeftView(backImageView);
        navigationBar.setRightView(helpImageView, leftMargin);
        navigationBar.setTitle("牛奶卷");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.frame_navigation_bar);

        if (fragment == null) {
            fragmentTransaction.add(R.id.frame_navigation_bar, navigationBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.frame_navigation_bar, navigationBar);
            fragmentTransaction.commit();
        }
    }

    /**
     * Makes part of the service text tappable so that it opens the official account through
     * openLineAccount.
     */
    private void setupServiceText() {
        String text = "如有乳品兌領相關問題，請洽客服專線或加入官方LINE@諮詢，謝謝\n客服專線：(02) 2000-0000\n官方LINE@：@sampleid";

        SpannableString spannableString = new SpannableString(text);
        // characters 61..70 are the LINE@ account id at the end of the text
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openLineAccount();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Calling super first keeps the rest of the paint; only the color (#1565C0) and
                // the underline are changed for the link.
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#1565C0"));
                ds.setUnderlineText(true);
            }
        }, 61, 70, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        serviceView.setText(spannableString);
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        serviceView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the colored box that would otherwise flash over the link
        // when it is pressed.
        serviceView.setHighlightColor(Color.TRANSPARENT);

    }

    /**
     * A chooser code of "loveMeal" starts the video tutorial and "milkCard" starts the milk card
     * question page.
     */
    private void showHelpDialog() {
        ModuleChooserDialog dialog = new ModuleChooserDialog(this, new ModuleChooserDialog.OnSelectListener() {
            @Override
            public void onSelected(String moduleCode) {
                Intent intent = new Intent();

                switch (moduleCode) {
                    case "loveMeal":
                        intent.setClass(LovemealMilkCardDetailActivity.this, LovemealVideoTutorial.class);
                        break;
                    case "milkCard":
                        intent.setClass(LovemealMilkCardDetailActivity.this, LovemealMilkCardQuestionActivity.class);
                        break;
                }

                startActivity(intent);
            }
        });
        dialog.show();
    }

    private void finishPage() {
        finish();
    }

    /**
     * Builds the request body with module "web-card_fill", method "searchEntityCardInfo" and the
     * given entity uuid. It POSTs this to the card_entity select path under the session's base
     * URL, together with the session access token.
     */
    public void loadCardDetail(String uuid) {
        JSONObject oauth_params = new JSONObject();
        try {
            oauth_params.put("angular_module", "web-card_fill");
            oauth_params.put("method", "searchEntityCardInfo");
            oauth_params.put("entity_uuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ApiRequest(session.getTargetUrlBase(), "oauth_data/service/web-card_new/card_entity/select")
                .setParams(oauth_params)
                .setAccessToken(session.getAccessToken())
                .executeAll("POST", new ApiRequest.ResultCallback() {

                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {
                        AppLog.debug(tag, String.format("%s: extra = %s, results = %s", "getCardDetail", extra, results));
                        loadingDialog.dismiss();
                        // With an empty result array, the dialog is still dismissed but the card
                        // image and both codes keep their layout defaults.
                        if(results.length() > 0) {
                            JSONObject data = results.optJSONObject(0);
                            String userID = data.optString("auth_user_id");
                            String cardNo = data.optString("rfid_keyout");

                            // The front card image is read as a base64 string and decoded only
                            // when it is going to be shown.
                            String img = data.optString("layout_front_underlay_base64");

                            // A missing flag defaults to true, so the image is shown unless the
                            // server sends false.
                            if(data.optBoolean("showmilkcardimage", true)) {
                                Bitmap bitmap = PermissionChecker.decodeBase64Bitmap(img);
                                cardImageView.setImageBitmap(bitmap);
                                cardImageView.setVisibility(View.VISIBLE);
                            } else {
                                // Clearing the bitmap as well as setting GONE drops the decoded
                                // image, and the hidden view takes no space.
                                cardImageView.setImageBitmap(null);
                                cardImageView.setVisibility(View.GONE);
                            }



                            // One generator is used for both codes: the user id goes into the
                            // upper panel and the card number into the lower one.
                            QrCodeGenerator qrCodeGenerator = new QrCodeGenerator(LovemealMilkCardDetailActivity.this);
                            final Bitmap bitmapUserIDBarcodeView = qrCodeGenerator.generate(userID);
                            userIdBarcodeView.setImageBitmap(bitmapUserIDBarcodeView);
                            userIdView.setText(userID);

                            final Bitmap bitmapCardNoBarcodeView = qrCodeGenerator.generate(cardNo);
                            cardNoBarcodeView.setImageBitmap(bitmapCardNoBarcodeView);
                            cardNoView.setText(cardNo);

                        }
                    }

                    @Override
                    public void onError(String error) {
                        AppLog.debug(tag, String.format("%s: result = %s", "getCardDetail", error));
                        loadingDialog.dismiss();
                        StyledDialogBuilder.with(LovemealMilkCardDetailActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessageText(error)
                                .setConfirmButton(getString(R.string.confirm), null)
                                .show();
                    }
                });
    }
}
