/*
 * Fills a student header and basic-data panel from the first object of a JSON array and tracks
 * whether that student is among the signed-in user's favorites. The constructor takes the current
 * user from AccountManager, finds all views and wires the click listeners. bind() then sets the
 * texts, photo and teacher names, resolves the student's uuid and attaches the favorite toggle.
 * refreshFavorites() reloads the user's records from StdFavoriteStore into a list and count that
 * bind() reads, so it has to run before bind() for the favorite icon to start in the right state.
 * A toggle goes through FavoriteHelper, whose callback updates the icon and refreshes the list
 * again.
 */
package app.refund;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.core.AppLog;

import app.core2.StdFavoriteStore;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;
import app.core2.AccountManager;

import app.ui.ViewStyler;

import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.FavoriteHelper;

import user.FavoriteRecord;
import user.StudentInfo;
import user.UserInfo;

import headshot.PermissionChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class StudentHeaderSection {

    /**
     * The is… checks are read when their checks run: edit mode in the constructor, restriction in
     * refreshFavorites() and guest mode in setClassInfo().
     */
    public interface StudentHeaderActions {
        void onTitleChanged(String title);
        void onBindFinished();
        void onEditBasicClick();
        void onIdLoaded(String id);
        void onNameClick();

        boolean isEditMode();
        boolean isRestricted();
        boolean isGuest();
    }

    private final Activity activity;
    /**
     * Captured once at construction, so favorites are read and toggled for this user even if the
     * signed-in account changes later.
     */
    private final UserInfo session;
    private final StudentHeaderActions callback;
    /**
     * Mirrors favorites.size() after each refreshFavorites(); bind() walks this many entries, so
     * the count stays 0 until the first refresh.
     */
    private int favoriteCount = 0;
    private String stdNo = "";
    private String birthday = "";
    /**
     * The first student object from the last bind(), returned by getHeaderJson().
     */
    private JSONObject headerJson = new JSONObject();
    /**
     * Holds one JSONObject per favorite record, keyed getId, getStdUuid, getUserUuid and
     * getReason; the whole list is replaced on each refresh.
     */
    private List favorites = new ArrayList<>();

    // ---- views ----
    private final AlleTextView favoriteCountText;
    private final AlleTextView favoriteArea;
    private final AlleTextView nameText;
    private final AlleTextView sexText;
    private final AlleTextView classText;
    private final AlleTextView stdNoText;
    private final AlleTextView teacherText;
    private final AlleTextView nicknameText;

    private final ImageView photoImage;
    private final ImageView favoriteButton;

    private final ImageView appIcon;
    private final AlleTextView accText;

    // 基本資料
    private final AlleTextView birthdayText;
    private final AlleTextView homePhoneText;
    private final AlleTextView addressText;
    private final AlleTextView contactPhoneText;
    private final AlleTextView cellPhoneText;
    private final LinearLayout cellPhoneLayout;
    private final AlleTextView idnoText;
    private final LinearLayout idnoLayout;

    private final AlleTextView editBasicButton;

    // ======================
    // 初始化
    // ======================
    public StudentHeaderSection(Activity activity, StudentHeaderActions callback) {

        this.activity = activity;
        this.callback = callback;

        session = AccountManager.getInstance(activity).getCurrentUser();

        // bind views
        favoriteCountText = activity.findViewById(R.id.std_infoText1);
        nameText = activity.findViewById(R.id.std_infoText2);
        sexText = activity.findViewById(R.id.std_infoText3);
        favoriteArea = activity.findViewById(R.id.std_infoText4);
        classText = activity.findViewById(R.id.std_infoText5);
        stdNoText = activity.findViewById(R.id.std_infoText6);
        teacherText = activity.findViewById(R.id.std_infoText7);
        nicknameText = activity.findViewById(R.id.tv_nickname);

        photoImage = activity.findViewById(R.id.std_infoImg1);
        favoriteButton = activity.findViewById(R.id.std_infoImg2);

        appIcon = activity.findViewById(R.id.tv_app);
        accText = activity.findViewById(R.id.tv_acc);

        birthdayText = activity.findViewById(R.id.std_birthday_text);
        homePhoneText = activity.findViewById(R.id.std_homePhone_text);
        addressText = activity.findViewById(R.id.std_contactAddress_text);
        contactPhoneText = activity.findViewById(R.id.std_contactPhone_text);
        cellPhoneText = activity.findViewById(R.id.std_cellPhone_text);
        cellPhoneLayout = activity.findViewById(R.id.std_cellPhone_layout);
        idnoText = activity.findViewById(R.id.std_idno_text);
        idnoLayout = activity.findViewById(R.id.std_idno_layout);

        editBasicButton = activity.findViewById(R.id.btn_edit_basic);
        // Edit-mode visibility is fixed here; bind() does not revisit it.
        editBasicButton.setVisibility(callback.isEditMode() ? View.VISIBLE : View.GONE);

        ViewStyler.with(activity)
                .backgroundColor("#E6953D")
                .cornerRadius(3)
                .padding(8, 8, 4, 4)
                .applyTo(editBasicButton);

        // listeners
        editBasicButton.setOnClickListener(v -> callback.onEditBasicClick());

        // Tapping the count text goes to onNameClick, not to the favorite toggle.
        favoriteCountText.setOnClickListener(v -> callback.onNameClick());

        // The area click is forwarded to favoriteButton, so it runs whichever toggle bind() last
        // attached; until bind() attaches one, this section has set none.
        favoriteArea.setOnClickListener(this::onFavoriteClick);

        bindDialOnClick(homePhoneText);
        bindDialOnClick(contactPhoneText);
    }

    // ======================
    // 最愛
    // ======================
    private void onFavoriteChanged(boolean isFav) {

        // Called back by FavoriteHelper with the new state. The icon follows that state directly,
        // then the list and count are reloaded so favoriteCountText matches the store.
        favoriteButton.setImageResource(
                isFav ? R.drawable.icon_favorite : R.drawable.icon_unfavorite
        );

        // 重新整理最愛資料
        refreshFavorites();
    }

    /**
     * The owner is identified twice: by user id, and by the resolved account name that
     * refreshFavorites() also queries with. The title is the class, number and name text built in
     * bind().
     */
    private void toggleFavorite(String uuid, String title, View v) {

        FavoriteHelper.toggleFavorite(
                activity,
                session.getUserId(),
                FavoriteHelper.resolveName(session.getAccountId()),
                uuid,
                title,
                this::onFavoriteChanged
        );
    }

    private void onFavoriteClick(View v) {
        favoriteButton.performClick();
    }

    // ======================
    // UUID 解析
    // ======================
    private String lookupUuid(String idno) {

        // Fallback when the header JSON has no uuid. It looks the student up by idno and returns
        // "" when no student matches or the match has no uuid, so callers never get null.
        StudentInfo student =
                StudentRepository.getInstance(activity)
                        .findByIdno(idno);

        if (student != null && student.getUuid() != null) {
            return student.getUuid();
        }

        return "";
    }

    private void bindDialOnClick(AlleTextView textView) {
        textView.setOnClickListener(v -> dialPhone(textView, v));
    }

    private void dialPhone(AlleTextView textView, View v) {
        Intent i = new Intent(Intent.ACTION_DIAL);
        // The number is read at click time, so it is whatever bind() last wrote into the view.
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        i.setData(Uri.parse("tel:" + textView.getText().toString()));
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // With no dialer app, the tap is logged and ignored instead of crashing.
            AppLog.error("StudentHeaderSection", "dialPhone: no dialer available", e);
        }
    }

    // ======================
    // bind 主流程
    // ======================
    public void bind(JSONArray stdRawData) throws JSONException {

        // An empty array returns before any view changes and without calling onBindFinished().
        // getJSONObject(0) throws JSONException if the first element is not an object.
        if (stdRawData.length() < 1)
            return;

        // JSON field
        String stdId = stdRawData.getJSONObject(0).optString("id");
        String stdIdno = stdRawData.getJSONObject(0).optString("idno");
        stdNo = stdRawData.getJSONObject(0).optString("stdno");
        birthday = stdRawData.getJSONObject(0).optString("birthday");

        // Stored for getHeaderJson(). The uuid below prefers this object's own non-blank uuid and
        // falls back to a repository lookup by idno, which may give an empty string.
        headerJson = (stdRawData.optJSONObject(0) != null) ? stdRawData.optJSONObject(0) : new JSONObject();

        // uuid resolve
        String uuid =
                !StringUtil.isBlank(headerJson.optString("uuid"))
                        ? headerJson.optString("uuid")
                        : lookupUuid(stdIdno);

        // onIdLoaded fires only for a non-blank id.
        if (!StringUtil.isBlank(stdId)) {
            callback.onIdLoaded(stdId);
        }

        // favorite info
        String reason = String.format(
                " %s %s號 %s ",
                stdRawData.getJSONObject(0).optString("clsname"),
                stdRawData.getJSONObject(0).optString("no"),
                stdRawData.getJSONObject(0).optString("name")
        );

        // view set
        String sex = stdRawData.getJSONObject(0).optString("sex_name");
        // The favorite reason above pads each part with spaces: clsname 301 and no 12 give " 301
        // 12號 ", then the name and a trailing space.
        String nickName = stdRawData.optJSONObject(0).optString("nickname");

        // A blank nickname leaves the view's visibility untouched, so bind() never hides it.
        if (!StringUtil.isBlank(nickName)) {
            nicknameText.setVisibility(View.VISIBLE);
            nicknameText.setText(nickName);
        }
        nameText.setText(stdRawData.getJSONObject(0).optString("name"));
        sexText.setText(sex);
        // Uses the same class format as setClassInfo(): clsname 301 and no 12 give "301 12號". The
        // title passed to the host adds a space and the name.
        String classTitle = String.format("%s %s號", stdRawData.getJSONObject(0).optString("clsname"), stdRawData.getJSONObject(0).optString("no"));
        this.classText.setText(classTitle);
        callback.onTitleChanged(String.format("%s %s", classTitle, stdRawData.getJSONObject(0).optString("name")));
        stdNoText.setText(stdNo);

        // 基本資料
        birthdayText.setText(
                stdRawData.getJSONObject(0).optString("birthday_tw")
        );
        homePhoneText.setText(stdRawData.getJSONObject(0).optString("hptel"));
        addressText.setText(stdRawData.getJSONObject(0).optString("c_addr"));
        contactPhoneText.setText(stdRawData.getJSONObject(0).optString("cptel"));
        cellPhoneText.setText(stdRawData.getJSONObject(0).optString("cpgsm"));
        // This row is hidden here and never shown again by this class, so after one bind with a
        // blank cpgsm it stays hidden for later binds.
        if (StringUtil.isBlank(stdRawData.getJSONObject(0).optString("cpgsm"))) {
            cellPhoneLayout.setVisibility(View.GONE);
        }
        idnoText.setText(
                stdRawData.getJSONObject(0).optString("idno")
        );

        // 導師
        String classId = stdRawData.getJSONObject(0).optString("year")
                + stdRawData.getJSONObject(0).optString("classno");
        // The class key is year and classno joined as strings, so "1" and "05" give "105". A null
        // result leaves the previous teacher text in place.
        String teacherNm = TeacherClassStore.getInstance(activity).getTeacherNames(classId);

        if (teacherNm != null)
            teacherText.setText(teacherNm + " (導師)");

        // headshot bitmap
        String headshotBase64 = stdRawData.getJSONObject(0).optString("photo");
        // An empty photo keeps the current image. A data-URI prefix is stripped before decoding,
        // and any decode failure falls back to the default account icon.
        if (headshotBase64.length() > 0) {
            try {
                photoImage.setImageBitmap(PermissionChecker.decodeBase64Bitmap(headshotBase64.replace("data:image/png;base64,", "")));
            } catch (Exception e) {
                photoImage.setImageResource(R.drawable.icon_account_default);
                AppLog.debug("StudentHeaderSection", "Base64ToBitmap:error = " + e);
            }
        }

        // favorite initial state
        for (int i = 0; i < favoriteCount; i++) {
            // Sets the favorite icon on the first record whose student uuid matches. No match
            // leaves the icon as it was, so it is not reset to unfavorite here. An entry without
            // getStdUuid throws JSONException, which is logged and skipped.
            try {
                if (((JSONObject) favorites.get(i))
                        .getString("getStdUuid")
                        .equals(uuid)) {
                    favoriteButton.setImageResource(R.drawable.icon_favorite);
                    break;
                }
            } catch (JSONException e) {
                AppLog.error("StudentHeaderSection", "bind: favorite initial state check", e);
            }
        }

        // The lambda captures this bind's uuid and reason. The next bind() replaces the listener,
        // so toggles act on the latest student.
        favoriteButton.setOnClickListener(v -> toggleFavorite(uuid, reason, v));

        // notify done
        callback.onBindFinished();
    }

    public JSONObject getHeaderJson() {
        return headerJson;
    }

    public void setAccVisible(boolean visible) {
        accText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setAppVisible(boolean visible) {
        appIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void refreshFavorites() {

        // The idno row is hidden on every refresh, whatever bind() wrote into it.
        idnoLayout.setVisibility(View.GONE);

        // Restriction only hides the favorite views; the list and count below are still reloaded.
        if (callback.isRestricted()) {
            favoriteCountText.setVisibility(View.GONE);
            favoriteArea.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);
        }

        // A new list each time, so records removed from the store drop out of both list and count.
        favorites = new ArrayList<>();

        // The store is queried by the resolved account, the same value toggleFavorite() passes
        // as the owner.
        String ownerCode =  FavoriteHelper.resolveName(session.getAccountId());

        List list = StdFavoriteStore
                .getInstance(activity)
                .findByUser(ownerCode);

        if (list != null) {

            for (Object o : list) {

                // Null records are skipped and are not counted.
                FavoriteRecord r = (FavoriteRecord) o;
                if (r == null) {
                    continue;
                }
                JSONObject favMap = new JSONObject();
                try {
                    favMap.put(
                            "getId",
                            r.getId()
                    );
                    favMap.put(
                            "getStdUuid",
                            r.getStdUuid()
                    );
                    favMap.put(
                            "getUserUuid",
                            r.getUserUuid()
                    );
                    favMap.put(
                            "getReason",
                            r.getReason()
                    );
                } catch (JSONException e) {
                    AppLog.debug("StudentHeaderSection",
                            "setFavorite():error:" + e);
                }

                // Added even when a put failed, so the count equals the number of non-null
                // records.
                favorites.add(favMap);
            }
        }

        AppLog.debug("StudentHeaderSection",
                "info:New favorite count : "
                        + favorites.size());

        // favoriteCount is set only here, after the list is complete, which keeps it equal to
        // favorites.size().
        favoriteCount = favorites.size();
        favoriteCountText.setText(String.valueOf(favoriteCount));
    }

    /**
     * Overwrites the class and name texts using the formats bind() uses: ("301", "12", name) shows
     * "301 12號". Guest mode hides all three favorite views.
     */
    public void setClassInfo(String className, String classNo, String name) {
        this.classText.setText(String.format("%s %s號", className, classNo));
        this.nameText.setText(name);

        if(callback.isGuest()){
            favoriteCountText.setVisibility(View.GONE);
            favoriteArea.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);
        }
    }
}
