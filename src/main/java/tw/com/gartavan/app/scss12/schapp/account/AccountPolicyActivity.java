/*
 * Shows the privacy and data-security policy as formatted HTML text and reports whether the user
 * accepted it. onCreate sets the layout, looks up the three text views, attaches their click
 * handlers and then fills the policy view, in that order, because the handlers and the text both
 * need the views already found. Tapping agree finishes with RESULT_OK. Tapping cancel finishes
 * without setting a result, so a caller that started this page for a result receives Android's
 * default RESULT_CANCELED. The activity keeps no state beyond the three view references.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import app.core.AppGlobals;

import base.BaseActivity;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 隱私權政策同意頁
 */
public class AccountPolicyActivity extends BaseActivity {
    /**
     * Holds the rendered policy; loadPolicyText fills it once, from a Spanned built during
     * creation.
     */
    private AlleTextView    policyText;
    /**
     * Acceptance control; its handler is the only path that sets RESULT_OK.
     */
    private AlleTextView    agreeBtn;
    /**
     * Dismiss control; it closes the page and leaves the result at its default.
     */
    private AlleTextView    cancelBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViews, because findViewById searches the current
        // content view. Otherwise the lookups return null and the later setOnClickListener and
        // setText calls would throw.
        setContentView(R.layout.activity_account_policy);
        // Registers this activity with the shared AppGlobals instance before any view work.
        AppGlobals.getInstance().pushActivity(this);
        findViews();
        bindListeners();
        loadPolicyText();
    }

    private void bindListeners() {
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result is set before finish so that the caller sees RESULT_OK when this
                // activity returns.
                setResult(RESULT_OK);
                finish();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no setResult here, so the caller gets RESULT_CANCELED.
                finish();
            }
        });
    }

    /**
     * Maps views by id: the agree field reads registBtn and the cancel field reads backBtn, so a
     * layout change must keep those ids or the casts and listeners will act on the wrong views or
     * on null.
     */
    private void findViews() {
        policyText = (AlleTextView) findViewById(R.id.contentText);
        agreeBtn = (AlleTextView) findViewById(R.id.registBtn);
        cancelBtn = (AlleTextView) findViewById(R.id.backBtn);
    }

    /**
     * Builds the policy text from one inline HTML string each time the activity is created;
     * nothing is read from resources or the network.
     */
    private void loadPolicyText() {
        // Html.fromHtml treats the tabs and newlines in this string as ordinary whitespace, so
        // visible structure comes only from tags such as h3, li and br. Changing the layout of the
        // text means changing this markup, not the Java whitespace.
        Spanned htmlSpan = Html.fromHtml(
                "<body>\n" +
                        "<h3>【隱私權保護及資訊安全宣告】</h3>\n" +
                        "\t「範例行動服務」 為確保網際網路使用者在使用行動應用程式(App)時的隱私權及資訊安全，故訂定此隱私權保護及資訊安全宣告。\n" +
                        "\t藉以協助您瞭解我們如何保護您在使用「範例行動服務」各項服務的安全，以及如何蒐集、運用及保護您所提供的各項資訊。\n" +
                        "\t請您詳讀下列內容，以促進您安心使用本APP的各項貼心服務。\n" +
                        "<h3>【資訊安全保護措施】</h3>\n" +
                        "\t為了保護使用者資料的安全及功能的完整性，「範例行動服務」將經由下列方式來維持系統正常運作：\n" +
                        "\t<ul>\n" +
                        "\t\t<li>網站資料系統皆由縣市校務系統或網站服務提供者架設硬體防火牆、入侵偵測系統及弱點掃描等，來阻隔來自網際網路未知的入侵攻擊，以保護網站資料的安全及完整性。</li>\n" +
                        "\t\t<li>網站資料系統皆由縣市校務系統或網站服務提供者安裝網路監控系統，監控網路流量，針對異常之狀況，發揮即時控管的功效。</li>\n" +
                        "\t\t<li>架設防毒系統，以防止病毒之入侵，提供使用者一個安全的網路環境。</li>\n" +
                        "\t\t<li>定期與不定期備份網站資料，當不可預期的災害發生後，以期能在最短時間內使系統復原，繼續上線服務廣大的使用者。</li>\n" +
                        "\t\t<li>定期或不定期更新相關作業系統或應用程式廠商所發布的相關更新程式，以確保系統對於任何攻擊的防禦性，使遭受攻擊的機率降到最低。</li>\n" +
                        "\t\t<li>APP內所有個人資料皆採用加密傳輸應用，避免網路擷取傳送資訊。</li>\n" +
                        "<h3>【隱私權保護政策】</h3>\n" +
                        "\t<span style=\"padding-left: 2em; text-indent: -2em\">\n" +
                        "\t\t一、適用範圍<br> 本政策適用於您在使用「範例行動服務」所提供的各類服務及活動時，所涉及的個人資料蒐集、處理、利用與保護之相關作法。另外，在「範例行動服務」所連結的其他網站，\n" +
                        "\t\t也可能蒐集您的個人資料。對於您主動提供的個人資訊，這些連結的其他網站有其個別的隱私權保護政策，其對資料蒐集、處理及利用不適用本政策，「範例行動服務」亦不負任何連帶責任。\n" +
                        "\t</span>\n" +
                        "\t<span style=\"padding-left: 2em; text-indent: -2em\">\n" +
                        "\t\t二、個人資料蒐集之目的、資料類別及利用方式<br>\n" +
                        "\t\t「範例行動服務」根據目前所提供的各類服務項目(例如簡訊驗證、個人資料管理、推播通知、公告查詢等)，及後續新增的服務項目，因該服務需要而請您提姓名、身分證字號、電子信箱、聯絡電話等個人資料時，\n" +
                        "\t\t如屬自由選擇是否提供之個人資料者，您可以自由選擇是否提供，但屬務必提供個人資料始能享有服務者，您如不提供該等資料，則「範例行動服務」將無法為您提供相關服務。<br>\n" +
                        "\t\t「範例行動服務」對於您所提供的個人資料，其蒐集、處理及利用，悉依政府規定之個人資料保護法與相關法令規定辦理，以充分保障您的個人隱私權。\n" +
                        "\t</span>\n" +
                        "\n" +
                        "\t<span style=\"padding-left: 2em; text-indent: -2em\">\n" +
                        "\t\t三、個人資料利用之地區與期間<br>\n" +
                        "\t\t「範例行動服務」僅在中華民國境內利用您的個人資料。您在「範例行動服務」所提供的個人資料，除於「範例行動服務」上另有公告者外，將因應前述個人資料之蒐集目的保存2年。\n" +
                        "\t</span>\n" +
                        "\t<span style=\"padding-left: 2em; text-indent: -2em\">\n" +
                        "\t\t四、個人資料權利行使方式<br> \n" +
                        "\t\t當您在「範例行動服務」提供個人資料後，您可以依據個人資料保護法行使以下權利：<br>\n" +
                        "\t\t(一)查詢或請求閱覽<br> \n" +
                        "\t\t(二)請求製給複製本<br> \n" +
                        "\t\t(三)請求補充或更正<br>\n" +
                        "\t\t(四)請求停止蒐集、處理或利用<br> \n" +
                        "\t\t(五)請求刪除 請注意您在向「範例行動服務」請求刪除個人資料後，「範例行動服務」如因該資料之刪除而無法繼續提供服務時，您將無法再享有該項服務之提供。<br> \n" +
                        "\t\t「範例行動服務」之個人資料如有以下情形之一者，將以停止蒐集、處理或利用個人資料之方式代替刪除個人資料：<br>\n" +
                        "\t\t(1)有法令規定或契約約定之保存期限<br> \n" +
                        "\t\t(2)有理由足認刪除將侵害當事人值得保護之利益<br>\n" +
                        "\t\t(3)其他不能刪除之正當事由 若您要行使相關之權利請於上班時間聯絡(02)5550-0100 #10 或使用24小時傳真服務專線：(02)5550-0199\n" +
                        "<h3>【隱私權及資訊安全政策之修訂】</h3>\n" +
                        "\t考量網際網路未來發展難以預見的因素，為使隱私權及資訊安全政策更趨完善，「範例行動服務」將視情況需要隨時修訂相關條文，\n" +
                        "\t以確實做到隱私權之保障及資訊安全維護之責任。同時，有任何之修改時，我們將在網站上刊登明確之告示，以提醒使用者來閱讀相關之政策修訂。\n" +
                        "<h3>【隱私權及資訊安全政策之諮詢】</h3>\n" +
                        "\t您對「範例行動服務」的隱私權及資訊安全政策有任何疑問，請於上班時間聯絡「範例行動服務」：(02)5550-0100#10、使用24小時傳真服務專線：(02)5550-0199\n" +
                        "<h3>【設備權限使用說明】</h3>\n" +
                        "\t「範例行動服務」的服務過程中，會需向設備請求服務功能相關的功能權限，您可以於設備的系統設定中選擇是否允許授予部分或所有權限。各權限的具體使用情況可參考以下說明：<br>" +
                        "\t\t(1) 行事曆：可儲存學校行事曆行程至手機裝置中；可不允許授權，僅影響對應功能，不影響APP其他功能。<br>" +
                        "\t\t(2) 藍芽：可使用APP線上到校刷卡功能；可不允許授權，僅影響對應功能，不影響APP其他功能。<br>" +
                        "\t\t(3) 位置：可使用APP線上到校刷卡、地圖通、AI客服推薦附近點位；可不允許授權，僅影響對應功能，不影響APP其他功能。<br>" +
                        "\t\t(4) 相片：可使用APP上傳附件功能從手機相片中選擇，如請假附檔、電子聯絡簿附檔等等；可不允許授權，僅影響對應功能，不影響APP其他功能。<br>" +
                        "\t\t(5) 相機：可使用APP直接用相機拍照，提供附件上傳或是掃描QRCode，如請假附檔、電子聯絡簿附檔、掃碼登入等等；可不允許授權，僅影響對應功能，不影響APP其他功能。<br>" +
                        "\t\t(6) 儲存(媒體/檔案)：可使用APP附件上傳、儲存相片、資料暫存等功能；可不允許授權，僅影響對應功能，不影響APP其他功能。<br>" +
                        "\t\t(7) 麥克風：可使用麥克風與AI對話的功能；可不允許授權，僅影響對應功能，不影響APP其他功能。<br>" +
                        "\t\t(8) 通知：可使用APP接收各種推播如到校刷卡、請假簽核等等的訊息；可不允許授權，僅影響對應功能，不影響APP其他功能。<br>" +
                        "\t\t(9) 網路：啟用連網功能，即時讀取及更新學校資料；可不允許授權，影響APP內容無法讀取與更新，無法正常使用APP。" +
                        "</span>" +
                        "</body>");
        // Passing the Spanned rather than a plain string keeps the headings and line breaks
        // produced by the parser.
        policyText.setText(htmlSpan);
    }
}
