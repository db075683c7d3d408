/*
 * Static helpers for the library feature. buildMenu assembles menu entries as JSONObjects holding
 * a "name" and an "icon", choosing them by the current user's role, homeroom status, librarian
 * check and feature flags; openOverdueActivity launches the overdue screen under matching gates.
 * bindBookView fills one book row from a JSON record, with an int type choosing which widgets
 * show, and calls gradeName and showSrHelp and reads picBaseUrl while doing so. The public static
 * fields allSchool, inventoryCheckEnabled and picBaseUrl are shared state: the first two are read
 * here but assigned by callers, and setPicBaseUrl should run before bindBookView so that cover
 * URLs built from a photo path and name get the intended prefix.
 */
package library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;

import app.core.AppGlobals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import user.ClassInfo;
import user.ConfigItem;

import dialogs.BookDetailDialog;

import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import app.feature.FeatureFlags;

import app.date.DateTools;

import tw.com.gartavan.app.scss12.schapp.models.library.LibOverdueActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;
import app.core2.PrefsHelper;

import headshot.PermissionChecker;

import app.ui.ViewStyler;

/**
 * Abstract and made only of static members, so it is used as a namespace rather than instantiated.
 */
public abstract class LibraryUtils {
    public static List items = new ArrayList<JSONObject>();
    public static HashMap cacheLibraryInventory = new HashMap<String, List<JSONObject>>();

    /**
     * When true, buildMenu adds the overdue entry whatever the user's role, and
     * openOverdueActivity opens the overdue screen with the whole-school title and no class
     * number.
     */
    public static boolean allSchool;
    /**
     * Adds the inventory entry in buildMenu, but only while the FeatureFlags.isEnabled(8, 16, 14)
     * check returns false.
     */
    public static boolean inventoryCheckEnabled;
    /**
     * Fourteen labels: index 0 is the empty string and indexes 2 through 12 name grades two
     * through twelve, between two catch-all labels at 1 and 13.
     */
    public static final String[] gradeNames = new String[]{"", "未滿二年級", "二年級", "三年級", "四年級", "五年級", "六年級", "七年級", "八年級", "九年級", "十年級", "十一年級", "十二年級", "大於十二年級"};
    /**
     * Starts empty, so until setPicBaseUrl runs, covers built from bk_photo_path and bk_photo_name
     * get no host prefix.
     */
    public static String picBaseUrl = "";
    /**
     * Parallel to libraryUrls: both arrays hold eight entries, and index i of one pairs with index
     * i of the other.
     */
    public static final String[] libraryNames = new String[]{"FunPark童書夢工廠電子書", "新竹縣公共圖書館視界電影院公播放映室", "國立公共資訊圖書館電子書服務平台",
            "Hyread ebook電子書店", "台灣雲端書庫＠新竹縣", "Hami書城", "公共圖書館圖書-資源共享服務平台", "教育雲電子書整合服務平台"};
    public static final String[] libraryUrls = new String[]{"https://hcplibrary.hchcc.gov.tw/wSite/clickLink.jsp?xItem=9883&mp=1&CPType=",
            "https://hcplibrary.hchcc.gov.tw/wSite/clickLink.jsp?xItem=9788&mp=1&CPType=", "https://hcplibrary.hchcc.gov.tw/wSite/clickLink.jsp?xItem=8072&mp=1&CPType=",
            "https://hchcc.ebook.hyread.com.tw", "https://hcplibrary.hchcc.gov.tw/wSite/clickLink.jsp?xItem=8300&mp=1&CPType=", "https://hcplibrary.hchcc.gov.tw/wSite/ct?xItem=8732&ctNode=4301&mp=1&CPType=",
            "https://hcplibrary.hchcc.gov.tw/wSite/clickLink.jsp?xItem=9759&mp=1&CPType=", "https://oidcebook.nlpi.edu.tw"};

    /**
     * Returns a new list on each call; the local items shadows the static field of the same name,
     * which this method leaves untouched. Four entries are always added first and in a fixed
     * order, then the conditional ones, and the search entry is always included.
     */
    public static List buildMenu(Context context) {
        List items = new ArrayList<JSONObject>();
        AccountManager accountManager = AccountManager.getInstance(context);
        String role = accountManager.getCurrentUser().getRole();
        items.add(LibraryUtils.menuEntry("書展活動", R.drawable.icon_hotest));
        items.add(LibraryUtils.menuEntry("圖書館", R.drawable.icon_lib_book));
        items.add(LibraryUtils.menuEntry("借閱統計", R.drawable.icon_lib_stat));
        items.add(LibraryUtils.menuEntry("SR書目", R.drawable.icon_lib_search));

        // These gates mirror the branches of openOverdueActivity, so the entry appears for users
        // the launch accepts; a homeroom teacher with no class info still gets the entry, but the
        // launch then returns without opening anything.
        if (allSchool || accountManager.isHomeroomTeacher() || (FeatureFlags.isEnabled(16) && isLibrarian())) {
            items.add(LibraryUtils.menuEntry("逾期推播", R.drawable.icon_overdue));
        }
        // Class borrowing records need both the "sch" role and either librarian status or a
        // homeroom class.
        if (role.equals("sch") && (isLibrarian() || accountManager.isHomeroomTeacher())) {
            items.add(LibraryUtils.menuEntry("班級借閱紀錄", R.drawable.icon_lib_rec));
        }

        if (!FeatureFlags.isEnabled(8, 16, 14) && inventoryCheckEnabled) {
            items.add(LibraryUtils.menuEntry("書籍盤點", R.drawable.icon_lib_check));
        }
        // Depends only on the school number's "04" prefix, not on role.
        if (accountManager.getCurrentUser().getSchoolNo().startsWith("04")) {
            items.add(LibraryUtils.menuEntry("電子書資源", R.drawable.icon_lib_hsinchu));
        }

        items.add(LibraryUtils.menuEntry("館藏查詢", R.drawable.icon_lib_collection_search));
        if ("sch".equals(role) || "par".equals(role)) {
            items.add(LibraryUtils.menuEntry("推薦書籍", R.drawable.icon_lib_bonus));
        }

        return items;
    }

    /**
     * JSONObject.put can throw the checked JSONException, so it is caught; the catch only logs, so
     * a failed put still returns the object with whatever fields were already set.
     */
    private static JSONObject menuEntry(String name, int icon) {
        JSONObject item = new JSONObject();
        try {
            item.put("name", name);
            item.put("icon", icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Reads two stored program entries and returns the higher permission as a string; a missing
     * entry counts as "0". Example: "2" and "4" give "4"; when both are equal the web value is
     * returned, which is the same number. A non-numeric permission makes Integer.parseInt throw
     * NumberFormatException out of this method.
     */
    public static String nationalLibLevel() {
        ConfigItem miitemDirLevel = PrefsHelper.getInstance().findProgram("national_lib");
        ConfigItem configItemWeb = PrefsHelper.getInstance().findProgram("web-national_lib");

        String libraLevel = miitemDirLevel == null ? "0" : miitemDirLevel.getPermission();
        String webLevel = configItemWeb == null ? "0" : configItemWeb.getPermission();

        if (Integer.parseInt(libraLevel) > Integer.parseInt(webLevel))
            return libraLevel;
        else return webLevel;
    }

    /**
     * Digits "1" to "9" map to grade labels, and the letters "a" to "c" also map to grades one to
     * three; "all" maps to the whole-school label and every other value to "". A null argument
     * throws NullPointerException, because switching on a String dereferences it, so bindBookView
     * calls this only after a non-blank check.
     */
    public static String gradeName(String grade) {
        switch (grade) {
            case "1":
            case "a":
                return "一年級";
            case "2":
            case "b":
                return "二年級";
            case "3":
            case "c":
                return "三年級";
            case "4":
                return "四年級";
            case "5":
                return "五年級";
            case "6":
                return "六年級";
            case "7":
                return "七年級";
            case "8":
                return "八年級";
            case "9":
                return "九年級";
            case "all":
                return "全校";
            default:
                return "";
        }
    }

    /**
     * Branch order decides the screen: allSchool wins first, then a homeroom teacher gets their
     * own class number and class name, then a librarian under flag 16 gets the whole-school title.
     * Any other user, or a homeroom teacher with no class info, returns without starting anything.
     * Failures such as a failed startActivity are caught and only logged.
     */
    public static void openOverdueActivity(Context context) {
        try {
            Intent intent = new Intent(context, LibOverdueActivity.class);
            if (allSchool) {
                intent.putExtra("title", "全校");
            } else if (AccountManager.getInstance().isHomeroomTeacher()) {
                ClassInfo classInfo = AccountManager.getInstance().getClassInfo();
                if (classInfo == null) return;
                intent.putExtra("clsno", classInfo.getClassId());
                intent.putExtra("title", classInfo.getClassName());
            } else if (FeatureFlags.isEnabled(16) && isLibrarian()) {
                intent.putExtra("title", "全校");
            } else return;

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Under flag 16 the check compares the user's position name against four fixed titles;
     * otherwise it requires a national_lib permission level of exactly "4". Callers on the overdue
     * paths test flag 16 first, so there only the position-name branch is reached.
     */
    public static boolean isLibrarian() {
        if (FeatureFlags.isEnabled(16)) {
            String position = AccountManager.getInstance().getCurrentUser().getPosName();
            return "校長".equals(position) || "業務主管".equals(position) || "資訊業務".equals(position) || "圖書業務".equals(position);
        } else {
            return "4".equals(nationalLibLevel());
        }
    }

    /**
     * Builds the SR help dialog from dialog_lib, shows its tv_sr text and wires the close card.
     * The dialog is created before the listener so the listener can capture and dismiss it;
     * setCancelable(true) also lets back or an outside tap close it.
     */
    public static void showSrHelp(Context context) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_lib, null);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context)
                .setCancelable(true)
                .setView(dialogView);

        AlertDialog dialog = alertBuilder.create();

        TextView tvTitle = (AlleTextView) dialogView.findViewById(R.id.tv_title);
        TextView tvSr = (AlleTextView) dialogView.findViewById(R.id.tv_sr);
        CardView cardClose = dialogView.findViewById(R.id.card_close);
        tvTitle.setText("什麼是SR值");
        tvSr.setVisibility(View.VISIBLE);
        cardClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Binds one book row in fixed stages: it looks up the views, reads the record, applies the
     * per-type layout, builds the SR line, shows borrowing status for types 3 and 4, loads the
     * cover, fills the text fields and wires the score button. Everything runs inside one try, so
     * a missing view or a bad value logs the exception and leaves the rest of the row unbound.
     */
    public static void bindBookView(Context context, View view, JSONObject data, int type, String gradeString, boolean showScore) {
        try {
            // type selects which parts of the book row are shown

            LinearLayout linearBookView = view.findViewById(R.id.layout);
            ImageView imgBook = view.findViewById(R.id.img_book);

            TextView tvName = (AlleTextView) view.findViewById(R.id.tv_name);
            TextView tvAuth = (AlleTextView) view.findViewById(R.id.tv_auth);
            TextView tvPuba = (AlleTextView) view.findViewById(R.id.tv_puba);
            TextView tvIsbn = (AlleTextView) view.findViewById(R.id.tv_isbn);
            TextView tvNoBook = (AlleTextView) view.findViewById(R.id.tv_no_book);
            TextView tvSr = (AlleTextView) view.findViewById(R.id.tv_sr);
            TextView tvCount = (AlleTextView) view.findViewById(R.id.tv_count);
            LinearLayout linearHotest = view.findViewById(R.id.linear_hotest);
            TextView tvHotest = (AlleTextView) view.findViewById(R.id.tv_hotest);
            LinearLayout linearMemo = view.findViewById(R.id.linear_memo);
            TextView tvMemo = (AlleTextView) view.findViewById(R.id.tv_memo);
            View viewLine = view.findViewById(R.id.view_line);
            TextView tvMore = (AlleTextView) view.findViewById(R.id.tv_more);
            TextView tvDate = (AlleTextView) view.findViewById(R.id.tv_date);

            LinearLayout linearScore = view.findViewById(R.id.linear_score);
            TextView tvScore = (AlleTextView) view.findViewById(R.id.tv_score);
            TextView tvScoreCount = (AlleTextView) view.findViewById(R.id.tv_score_count);

            ConstraintLayout constraintBookScore = view.findViewById(R.id.constraint_book_score);
            LinearLayout linearBookScore = view.findViewById(R.id.linear_book_score);

            tvMore.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

            // optString returns "" and optInt returns 0 for missing keys, so absent fields take
            // the blank branches below instead of throwing.
            String nameBook = data.optString("name_book");
            String nameAuth = data.optString("name_auth");
            String textPuba = data.optString("text_puba");
            String bkYear = data.optString("bk_year");
            int bookValue = data.optInt("book_sr_value");
            String bookDesc = data.optString("book_sr_desc");
            String noBook = data.optString("no_book");
            String noIsbn = data.optString("no_isbn");
            String memo = data.optString("memo");
            String bkMemo = data.optString("bk_memo");
            int count = data.optInt("count");
            String bkPhotoPath = data.optString("bk_photo_path");
            String bkPhotoName = data.optString("bk_photo_name");
            String photoPath = data.optString("photo_path");
            String overdue = data.optString("overdue");
            String status = data.optString("status");

            // borrowing status
            String date_res = data.optString("date_res").replaceAll("\\.", "");
            String date_out = data.optString("date_out").replaceAll("\\.", "");
            String date_shd = data.optString("date_shd").replaceAll("\\.", "");
            String date_ret = data.optString("date_ret").replaceAll("\\.", "");
            String dateReserved = DateTools.formatDate(date_res, "MM/dd");
            String dateBorrowed = DateTools.formatDate(date_out, "MM/dd");
            String dateShoudReturn = DateTools.formatDate(date_shd, "MM/dd");
            String dateReturned = DateTools.formatDate(date_ret, "MM/dd");

            // Without rating_avg the score shows the fixed no-rating label, and a zero
            // rating_count hides the rater count.
            String rateAvg = data.optString("rating_avg", "尚無評分");
            int groupCount = data.optInt("rating_count", 0);

            tvScore.setText(rateAvg);
            tvScoreCount.setText(String.format("（%s人評分）", groupCount));
            tvScoreCount.setVisibility(groupCount == 0 ? View.GONE : View.VISIBLE);
            linearScore.setVisibility(showScore ? View.VISIBLE : View.GONE);

            // Types 0 to 6 each hide or restyle parts of the row; any other value changes nothing
            // here and keeps the layout's own visibility.
            switch (type) {
                case 0:
                    tvName.setMaxLines(2);
                    tvAuth.setSingleLine();
                    tvPuba.setSingleLine();
                    tvDate.setVisibility(View.GONE);
                    tvIsbn.setVisibility(View.GONE);
                    tvCount.setVisibility(View.GONE);
                    tvNoBook.setVisibility(View.GONE);
                    linearBookView.setPadding(0, (int) context.getResources().getDimension(R.dimen.margin), 0, 0);

                    break;
                case 1:
                    tvName.setMaxLines(2);
                    viewLine.setVisibility(View.VISIBLE);
                    tvMore.setVisibility(View.GONE);
                    tvDate.setVisibility(View.GONE);
                    tvIsbn.setVisibility(View.GONE);
                    linearHotest.setVisibility(View.GONE);
                    tvNoBook.setVisibility(View.GONE);

                    break;
                case 2:
                    tvMore.setVisibility(View.GONE);
                    tvDate.setVisibility(View.GONE);
                    if (!StringUtil.isBlank(memo)) {
                        linearMemo.setVisibility(View.VISIBLE);
                        tvMemo.setText(memo);
                    }
                    break;
                case 3:
                    tvAuth.setTextColor(Color.parseColor("#575a6c"));
                    tvSr.setTextColor(Color.parseColor("#575a6c"));
                    tvMore.setVisibility(View.GONE);
                    viewLine.setVisibility(View.VISIBLE);
                    tvIsbn.setVisibility(View.GONE);
                    tvCount.setVisibility(View.GONE);
                    linearHotest.setVisibility(View.GONE);
                    tvNoBook.setVisibility(View.GONE);
                    linearBookView.setPadding(0, (int) context.getResources().getDimension(R.dimen.margin), 0, 0);

                    break;
                case 4:
                    tvAuth.setTextColor(Color.parseColor("#575a6c"));
                    tvSr.setTextColor(Color.parseColor("#575a6c"));
                    tvMore.setVisibility(View.GONE);
                    linearHotest.setVisibility(View.GONE);
                    if (!StringUtil.isBlank(bkMemo)) {
                        linearMemo.setVisibility(View.VISIBLE);
                        tvMemo.setText(bkMemo);
                    }
                    break;
                case 5:
                    // Types 5 and 6 replace bookDesc with gradeString, so the SR line's bracketed
                    // grade part shows the caller's grade text, and a non-blank gradeString alone
                    // is enough to show the SR line even when book_sr_value is 0.
                    bookDesc = gradeString;
                    tvDate.setVisibility(View.GONE);
                    tvMore.setVisibility(View.GONE);
                    linearHotest.setVisibility(View.GONE);
                    tvIsbn.setVisibility(View.GONE);
                    tvNoBook.setVisibility(View.GONE);
                    tvPuba.setTextColor(Color.parseColor("#a57fe3"));

                    break;
                case 6:
                    bookDesc = gradeString;
                    tvDate.setVisibility(View.GONE);
                    tvMore.setVisibility(View.GONE);
                    linearHotest.setVisibility(View.GONE);
                    tvIsbn.setVisibility(View.GONE);
                    tvPuba.setTextColor(Color.parseColor("#a57fe3"));
                    if (!StringUtil.isBlank(bkMemo)) {
                        linearMemo.setVisibility(View.VISIBLE);
                        tvMemo.setText(bkMemo);
                    }
                    break;
            }

            // The SR line shows when the value is positive or the description is non-blank; with 0
            // and "" it is hidden. The format string always contains "（", so indexOf never returns
            // -1: the first span colours "SR值：N" up to the bracket, and the grey span runs from
            // the bracket to the end.
            if (bookValue > 0 || !StringUtil.isBlank(bookDesc)) {
                String text = String.format("SR值：%s（適讀年級：%s） ", bookValue, bookDesc);

                SpannableString spanString = new SpannableString(text);
                if (type == 3) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#575a6c"));
                    int start = text.indexOf("（");
                    spanString.setSpan(colorSpan, 0, start, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#119c66"));
                    int start = text.indexOf("（");
                    spanString.setSpan(fcs, 0, start, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                ForegroundColorSpan fcs_desc = new ForegroundColorSpan(Color.parseColor("#a2a2a2"));
                spanString.setSpan(fcs_desc, text.indexOf("（"), text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                // The format ends in a space, and for types 2 and 4 that last character is
                // replaced by the question icon; tapping the SR text then opens showSrHelp.
                if (type == 2 || type == 4) {
                    Bitmap questionIcon = PermissionChecker.scaleBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_question_grey), (int) context.getResources().getDimension(R.dimen.pic_size_half));
                    spanString.setSpan(new ImageSpan(context, questionIcon, ImageSpan.ALIGN_BASELINE), text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    tvSr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSrHelp(context);
                        }
                    });
                }

                tvSr.setMovementMethod(LinkMovementMethod.getInstance());
                tvSr.setHighlightColor(context.getResources().getColor(R.color.colorPrimary));
                tvSr.setText(spanString);
            } else
                tvSr.setVisibility(View.GONE);

            // The order of these checks matters: the overdue flag "1" is tested first, then a
            // blank date_out means a reservation, then a blank date_ret means the book is still
            // out, and anything else is a completed loan. Only type 3 also tints the row
            // background.
            if (type == 3 || type == 4) {
                if ("1".equals(overdue)) {
                    if (type == 3) {
                        linearBookView.setBackgroundColor(Color.parseColor("#fff0f0"));
                    }
                    tvDate.setTextColor(Color.parseColor("#db4c0c"));
                    // The day count runs from the dot-stripped due date to the current timestamp,
                    // and the text shows that count with the due date.
                    int days = DateTools.daysBetween(date_shd, DateTools.currentTimestamp(8));
                    tvDate.setText(String.format("已逾期%s天(應於%s前歸還)", days, dateShoudReturn));
                } else if (StringUtil.isBlank(date_out)) {
                    if (type == 3) {
                        linearBookView.setBackgroundColor(Color.parseColor("#f7faff"));
                    }
                    tvDate.setTextColor(Color.parseColor("#5985d9"));
                    String statusText = "";
                    // Reservation status codes "1" to "5" add a suffix after the reservation date;
                    // "0" and unknown codes add nothing.
                    switch (status) {
                        case "0":
                            statusText = "";
                            break;
                        case "1":
                            statusText = "(書籍到館等待領取)";
                            break;
                        case "2":
                            statusText = "(已領書)";
                            break;
                        case "3":
                            statusText = "(個人取消)";
                            break;
                        case "4":
                            statusText = "(逾期未領)";
                            break;
                        case "5":
                            statusText = "(預約註銷)";
                            break;
                        default:
                            statusText = "";
                            break;
                    }
                    tvDate.setText(String.format("%s已預約%s", dateReserved, statusText));
                } else if (StringUtil.isBlank(date_ret)) {
                    if (type == 3) {
                        linearBookView.setBackgroundColor(Color.parseColor("#f5fffe"));
                    }
                    tvDate.setTextColor(Color.parseColor("#1caa9a"));
                    tvDate.setText(String.format("%s借閱，%s前歸還", dateBorrowed, dateShoudReturn));
                } else {
                    if (type == 3) {
                        linearBookView.setBackgroundColor(Color.parseColor("#f5f5f5"));
                    }
                    tvDate.setTextColor(Color.parseColor("#8e8e8e"));
                    tvDate.setText(String.format("%s借閱，已於%s歸還", dateBorrowed, dateReturned));
                }
            }

            // Cover source priority: a non-blank photo_path is used as is; otherwise picBaseUrl
            // plus bk_photo_path plus bk_photo_name when both are set; otherwise the ISBN-based
            // cover address; otherwise "".
            if (StringUtil.isBlank(photoPath)) {
                if (!StringUtil.isBlank(bkPhotoPath) && !StringUtil.isBlank(bkPhotoName))
                    photoPath = picBaseUrl.concat(bkPhotoPath).concat(bkPhotoName);
                else if (!StringUtil.isBlank(noIsbn))
                    photoPath = "https://read.moe.edu.tw/central/isbnlib/bookpic/" + noIsbn + ".jpg";
                else
                    photoPath = "";
            }
            // If the first load fails, Glide falls back to the ISBN-based cover, and that fallback
            // request shows the default book icon as its placeholder.
            Glide.with(context).load(photoPath).error(Glide.with(context).load("https://read.moe.edu.tw/central/isbnlib/bookpic/" + noIsbn + ".jpg").placeholder(R.drawable.icon_book_default)).into(imgBook);

            if (!StringUtil.isBlank(nameBook))
                tvName.setText(nameBook);
            else tvName.setVisibility(View.GONE);

            if (!StringUtil.isBlank(nameAuth))
                tvAuth.setText(String.format("作者：%s", nameAuth));
            else tvAuth.setVisibility(View.GONE);

            // Only sets the text; ISBN visibility is left to the type switch, which hides it for
            // types 0, 1, 3 and 5.
            if (!StringUtil.isBlank(noIsbn))
                tvIsbn.setText(String.format("ISBN：%s", noIsbn));

            if (!StringUtil.isBlank(noBook))
                tvNoBook.setText(String.format("登錄號：%s", noBook));
            else tvNoBook.setVisibility(View.GONE);

            if (count > 0)
                tvCount.setText(String.format("已借出%s次", count));
            else tvCount.setVisibility(View.GONE);

            // The grade label goes through gradeName; for "all" the whole-school label is dropped,
            // so only the "熱門" prefix remains, and an unknown grade code leaves the prefix alone
            // as well.
            if (!StringUtil.isBlank(gradeString)) {
                String text_hotest = gradeName(gradeString);
                tvHotest.setText(String.format("熱門%s", text_hotest.equals("全校") ? "" : text_hotest));
            }

            // The publication year is appended in parentheses only when a publisher is present;
            // with no publisher the whole line is hidden even if bk_year is set.
            if (!StringUtil.isBlank(textPuba)) {
                String puba = String.format("出版社：%s", textPuba);
                if (!StringUtil.isBlank(bkYear))
                    puba = puba.concat("(" + bkYear + ")");
                tvPuba.setText(puba);
            } else tvPuba.setVisibility(View.GONE);

            // The score button shows only on type 3 rows and only for users whose role is "std".
            constraintBookScore.setVisibility((type == 3 && "std".equals(AccountManager.getInstance().getCurrentUser().getRole())) ? View.VISIBLE : View.GONE);

            ViewStyler.with(context).backgroundColor("#FFA100").cornerRadius(10.0f).applyTo(linearBookScore);

            // The detail dialog receives the same JSONObject that was bound to this row.
            linearBookScore.setOnClickListener(v -> new BookDetailDialog(context, data).show());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter shadows the static field allSchool and does not assign it. True selects a
     * fixed site root; false takes the target URL base from AppGlobals. The chosen value is the
     * prefix bindBookView puts before bk_photo_path.
     */
    public static void setPicBaseUrl(boolean allSchool) {
        if (allSchool) {
            picBaseUrl = "https://read.moe.edu.tw/";
        } else {
            picBaseUrl = AppGlobals.getInstance().getTargetUrlBase();
        }
    }
}
