/*
 * Builds a screen of eligibility cards and registration buttons, then sends each tap to a sign-up
 * or add-relation screen depending on whether the caller passed the "isLogin" extra. onCreate
 * inflates the layout and calls initData, which reads the current user and the login flag, then
 * binds views, styles buttons and attaches listeners in that order. The card texts get yellow
 * background spans on key phrases, and one card gets a tappable link. Screens opened with
 * startActivityForResult close this activity too when they return RESULT_OK.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.lovemilk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;

import app.core2.AccountManager;

import app.ui.ViewStyler;

import base.BaseActivity;

import helper.ButtonHelper;

import tw.com.gartavan.app.scss12.schapp.account.AccountParentNewRelActivity;
import tw.com.gartavan.app.scss12.schapp.account.AccountParentRegisterActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

/**
 * 愛喝鮮奶 - 註冊
 */
public class LoveMilkParentLoginActivity extends BaseActivity  {

    /**
     * Current user from AccountManager, read only by the normal-register path when logged in, to
     * pass the school number and name.
     */
    private UserInfo schoolInfo;
    /**
     * Marks the add-relation launches so onActivityResult can tell their return apart from other
     * results.
     */
    private final Integer requestCode = 101;
    /**
     * Set from the "isLogin" extra in initData, defaulting to false, before bindViews reads it to
     * show or hide the login button.
     */
    private boolean isLogin = false;

    private AlleTextView contentCard01Text;
    private AlleTextView applyCard01Text;
    private AlleTextView contentCard02Text;
    private AlleTextView contentCard03Text;
    private AlleTextView notSchChildRegisterText;
    private AlleTextView privateChildRegisterText;
    private AlleTextView normalRegisterText;
    private AlleTextView loginText;
    private AlleTextView backText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_love_milk_parent_login);

        initData();
    }

    /**
     * 繫結畫面元件。
     */
    private void bindViews() {

        contentCard01Text = findViewById(R.id.tv_content_card01);
        applyCard01Text = findViewById(R.id.tv_apply_card01);
        contentCard02Text = findViewById(R.id.tv_content_card02);
        contentCard03Text = findViewById(R.id.tv_content_card03);
        notSchChildRegisterText = findViewById(R.id.tv_not_sch_child_register);
        privateChildRegisterText = findViewById(R.id.tv_private_child_register);
        normalRegisterText = findViewById(R.id.tv_normal_register);
        loginText = findViewById(R.id.tv_login);
        backText = findViewById(R.id.tv_back);

        // Both keywords below occur in this two-line text, so each line gets one highlighted
        // phrase.
        String faceCard01Text = "幼兒：設籍本市或就讀本市幼兒園年滿2歲未滿6歲之兒童\n國中生：設籍本市且未就讀本市國中生";
        setHighlightTexts(faceCard01Text, new String[]{"年滿2歲未滿6歲", "設籍本市且未就讀"}, contentCard01Text);
        setHighlightText("設籍本市或就讀本市學校年滿6歲-學齡12歲之學童",
                "年滿6歲-學齡12歲之學童", contentCard02Text);
        setHighlightText("就讀本市學校年滿12歲-學齡15歲之國中生",
                "年滿12歲-學齡15歲之國中生", contentCard03Text);

        String applyCardText = "幼兒：幼兒園幼童由園所發放/未就讀者可線上申辦寄到家（ecs.ntpc.edu.tw）\n國中生：未就讀者可線上申辦寄到家";
        // The link text occurs inside applyCardText, so setClickableLink finds it and attaches the
        // span.
        setClickableLink(applyCardText, "ecs.ntpc.edu.tw", applyCard01Text);

        // A caller that is already logged in has no use for the login button, so it is removed
        // from layout rather than just made invisible.
        loginText.setVisibility(isLogin ? View.GONE : View.VISIBLE);
    }

    /**
     * 初始化頁面資料與按鈕樣式。
     */
    private void initData() {

        // isLogin must be read before bindViews runs, because bindViews uses it to set the login
        // button's visibility.
        schoolInfo = AccountManager.getInstance(this).getCurrentUser();
        isLogin = getIntent().getBooleanExtra("isLogin", false);

        // bindViews fills the view fields that styleButtons and bindListeners use, so it has to
        // run first.
        bindViews();
        styleButtons();
        bindListeners();
    }

    /**
     * 「未就讀者註冊」按鈕點擊，動態派發到家長新增綁定介面或註冊介面。
     */
    private void onNotSchChildRegisterClick(View view) {

        Intent intent = new Intent();

        if (isLogin) {
            // 若已登入，代表需要從底下直接進行新增綁定作業
            intent.setClass(LoveMilkParentLoginActivity.this, LoveMilkParentNewRelActivity.class);
            // Launched for a result so that a RESULT_OK return also finishes this screen; the
            // register branch uses startActivity, so its return leaves this screen open.
            startActivityForResult(intent, requestCode);

        } else {
            // 若沒登入，執行註冊作業
            intent.setClass(LoveMilkParentLoginActivity.this, LoveMilkRegisterActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 「私校學童註冊」按鈕點擊，行為與未就讀者註冊相同。
     */
    private void onPrivateChildRegisterClick(View view) {

        Intent intent = new Intent();

        if (isLogin) {
            // 若已登入，代表需要從底下直接進行新增綁定作業
            intent.setClass(LoveMilkParentLoginActivity.this, LoveMilkParentNewRelActivity.class);
            // Same dispatch as onNotSchChildRegisterClick: the result path finishes this screen on
            // RESULT_OK.
            startActivityForResult(intent, requestCode);

        } else {
            // 若沒登入，執行註冊作業
            intent.setClass(LoveMilkParentLoginActivity.this, LoveMilkRegisterActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 「註冊」按鈕
     */
    private void onNormalRegisterClick(View view) {

        // Unlike the other two register buttons, this one opens the general account screens and
        // never waits for a result.
        Intent intent = new Intent();

        // 判斷入口來源
        // 如果有登入，代表要從底下新增綁定
        // 如果沒登入，直接做註冊
        if (isLogin) {
            // 已登入帳號，使用家長新增綁定作業
            intent.setClass(LoveMilkParentLoginActivity.this, AccountParentNewRelActivity.class);
            // The school number and name come from the user read in initData.
            intent.putExtra("schno", schoolInfo.getSchoolNo());
            intent.putExtra("schname", schoolInfo.getSchoolName());
        } else {
            // 未登入帳號，使用家長註冊作業
            intent.setClass(LoveMilkParentLoginActivity.this, AccountParentRegisterActivity.class);
            // Tells the shared parent registration screen that it was entered from this flow.
            intent.putExtra("isLoveMilk", true);
        }

        startActivity(intent);
    }

    /**
     * 「登入」按鈕點擊，直接關閉目前畫面。
     */
    private void onLoginClick(View view) {
        // Finishing returns to the screen that opened this one, the same effect as closeScreen.
        finish();
    }

    /**
     * 關閉目前畫面。
     */
    private void closeScreen() {
        finish();
    }

    /**
     * 統一設定四個按鈕樣式。
     */
    private void styleButtons() {
        // Buttons and colors are matched by index, so both arrays must keep the same length and
        // order, for example loginText gets "#A87AF6".
        AlleTextView[] buttons = {
            notSchChildRegisterText,
            privateChildRegisterText,
            normalRegisterText,
            loginText
        };
        String[] colors = {"#D35912", "#EB7D2F", "#E1A223", "#A87AF6"};
        for (int i = 0; i < buttons.length; i++) {
            ViewStyler.with(this)
                    .cornerRadius(5)
                    .backgroundColor(colors[i])
                    .cornerRadii(12, 12, 0, 0)
                    .applyTo(buttons[i]);
        }
    }

    /**
     * 將指定文字設定為可外開鏈結，並使超連結以粗體顯示。
     */
    private void setClickableLink(String fulltext, String link, AlleTextView textView) {
        SpannableString ss = new SpannableString(fulltext);
        // indexOf gives -1 when the link text is absent; end is computed anyway but used only
        // inside the start >= 0 branch, so the text is then set without a span.
        int start = fulltext.indexOf(link);
        int end = start + link.length();

        if (start >= 0) {
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The address opened is fixed here and does not depend on the link text passed
                    // in.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ecs.ntpc.edu.tw/"));
                    widget.getContext().startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Paints the linked range blue and underlined, on top of the default link
                    // drawing from the superclass.
                    ds.setColor(Color.parseColor("#1565C0"));
                    ds.setUnderlineText(true);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // A second span over the same range makes the link bold.
            ss.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(ss);
        // Without LinkMovementMethod the ClickableSpan would receive no taps; the transparent
        // highlight stops a colored flash over the link when it is pressed.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * 為單一關鍵字設定黃色標記。
     */
    private void setHighlightText(String fulltext, String highlight, AlleTextView textView) {
        setHighlightTexts(fulltext, new String[]{highlight}, textView);
    }

    /**
     * 對多個關鍵字套用黃色標記。
     */
    private void setHighlightTexts(String fulltext, String[] keywords, AlleTextView textView) {
        SpannableString ss = new SpannableString(fulltext);
        for (String keyword : keywords) {
            // Only the first occurrence of each keyword is marked; a keyword that is absent is
            // skipped.
            int start = fulltext.indexOf(keyword);
            if (start >= 0) {
                int end = start + keyword.length();
                // A new span object is made per keyword, since one span instance placed twice
                // would only mark the last range.
                ss.setSpan(new BackgroundColorSpan(Color.parseColor("#F9DB63")), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(ss);
    }

    /**
     * Runs after bindViews, so every view field is already set when its listener is attached.
     */
    private void bindListeners() {
        notSchChildRegisterText.setOnClickListener(this::onNotSchChildRegisterClick);
        privateChildRegisterText.setOnClickListener(this::onPrivateChildRegisterClick);
        normalRegisterText.setOnClickListener(this::onNormalRegisterClick);
        loginText.setOnClickListener(this::onLoginClick);
        // The back button gets the label "返回" and white color through ButtonHelper, and taps close
        // the screen.
        ButtonHelper.setup(backText, "返回", "#FFFFFF", false,
                () -> closeScreen());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The parameter shadows the field, hence this.requestCode; only a RESULT_OK return from an
        // add-relation launch (code 101) closes this screen.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }
}
