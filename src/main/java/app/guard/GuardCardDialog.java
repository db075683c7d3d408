/*
 * Shows the guard-post dialogs for a scanned card. start3 stores the host activity and sends a
 * card lookup, and replies return through onSuccess2 or onFailure, which open the matching dialog.
 * showCard picks a layout from the reply's status and settings and from the update result value:
 * action tiles, a single action run at once, a visitor-registration prompt, the holder's card, or
 * the update outcome with a short countdown. Choosing an action sends a guard update, whose reply
 * comes back into showCard. The package action first opens a checklist whose adapter writes each
 * choice into the shared package JSON objects. One shared instance keeps the activity, name maps,
 * reason list and the last scanned card.
 */
package app.guard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.makeramen.roundedimageview.RoundedImageView;

import app.api.ApiRequest3;
import base.BaseActivity;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import app.listener.ApiCallback;
import app.ui.ViewStyler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.guard.GuardAddVisitor;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class GuardCardDialog extends BaseActivity implements ApiCallback {
    /**
     * Lazily created by getInstance, so all callers share this object's activity, name maps,
     * reason list and scan-throttle state.
     */
    private static GuardCardDialog instance = null;
    private final AppGlobals config = AppGlobals.getInstance();
    /**
     * Host activity set by start3; every dialog, inflater, image load and intent in this class
     * uses it, so start3 must run before any reply arrives.
     */
    private Activity activity;

    /**
     * Reason list passed as a string extra to the visitor-registration screen from the status "-1"
     * prompt.
     */
    private JSONArray reasonData = new JSONArray();
    /**
     * Maps a package's pkg_type code to its display name for the checklist rows; a code missing
     * from the map gives null from get.
     */
    private HashMap pkgTypeNames = new HashMap<>();
    /**
     * Maps a package's pkg_storage_method code to its display name, shown in brackets after the
     * type name.
     */
    private HashMap storageMethodNames = new HashMap<>();
    /**
     * Time of the last lookup sent, from SystemClock.elapsedRealtime in milliseconds; starts at 0,
     * so the first scan always passes the throttle.
     */
    private long lastScanTime = 0;
    /**
     * Card key of the last lookup sent; a different key bypasses the 10-second wait.
     */
    private String lastRfid = "";

    private GuardCardDialog() {}

    /**
     * Builds one dialog from a server reply. rec holds the card rows, data holds status, msg,
     * settings, pkg_data and owner_data, and value is -1 for a lookup reply or the update result
     * for a guard update reply. The branch taken decides whether the dialog is shown at all and
     * which parts of the shared layout stay visible.
     */
    private void showCard(JSONArray rec, JSONObject data, final int value) {
        View view = LayoutInflater.from(this.activity).inflate(R.layout.dialog_guard, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setCancelable(true);
        builder.setView(view);

        final AlertDialog dialog = builder.create();

        RoundedImageView imageView = view.findViewById(R.id.imageView);
        LinearLayout dataLinear = view.findViewById(R.id.dataLayout);

        CardView cardView = view.findViewById(R.id.cardView);
        AlleTextView positionText = view.findViewById(R.id.positionText);

        AlleTextView nameText = view.findViewById(R.id.nameText);

        LinearLayout phoneLayout = view.findViewById(R.id.phoneLinear);
        TextView phoneText = view.findViewById(R.id.phoneText);

        AlleTextView deadlineText = view.findViewById(R.id.deadlineText);

        LinearLayout classifyLinear = view.findViewById(R.id.classifyLinear);

        TextView contentText = view.findViewById(R.id.contentText);
        AlleTextView btnText = view.findViewById(R.id.btnText);
        LinearLayout btnLinear = view.findViewById(R.id.btnLinear);
        AlleTextView cancelText = view.findViewById(R.id.cancelText);
        AlleTextView confirmText = view.findViewById(R.id.confirmText);

        LinearLayout countLinear = view.findViewById(R.id.countLinear);
        AlleTextView countText = view.findViewById(R.id.countText);

        // Attaching the scanner listener lets the guard scan the next card while this dialog is
        // still open.
        dialog.setOnKeyListener(createKeyListener());

        // An empty or missing first row becomes an empty object, so every has() check below falls
        // back to its default instead of failing.
        JSONObject rec0 = rec.optJSONObject(0) == null ? new JSONObject() : rec.optJSONObject(0);

        JSONArray settings = data.has("settings") ? data.optJSONArray("settings") : new JSONArray();
        // A missing status defaults to "0", which matches none of the earlier branches and, with
        // value -1, ends in the message-only dialog.
        String status = data.has("status") ? data.optString("status") : "0";
        String msg = data.has("msg") ? data.optString("msg") : "";
        JSONArray pkgData = data.has("pkg_data") ? data.optJSONArray("pkg_data") : new JSONArray();

        String rfidKey = rec0.has("rfid_key16") ? rec0.optString("rfid_key16") : "";
        // Alias of countText that the countdown timer in the update-result branch writes to.
        AlleTextView timeTxt = countText;

        AppLog.debug("CardDialog", "status = " + status);

        // Status "60" with two or more settings shows a tile per action. Status "60" with no
        // settings is not caught here and ends in the "> 0" branch below, since 60 > 0.
        if (status.equals("60") && settings.length() >= 2) { // several actions: let the user pick one
            dialog.show();

            String name = rec0.has("name") ? rec0.optString("name") : "";
            String idno = rec0.has("idno") ? rec0.optString("idno") : "";
            String phone = rec0.has("phone") ? rec0.optString("phone") : "";
            String picture = rec0.has("picture") ? rec0.optString("picture") : "";
            String picturePath = rec0.has("picture_path") ? rec0.optString("picture_path") : "";
            String position = rec0.has("position") ? rec0.optString("position") : "";
            String edate = rec0.has("edate") ? rec0.optString("edate") : "";

            // Holders with position "req" get their photo from a fixed external path built from
            // idno; every other holder's photo is target base URL plus picture_path.
            String url = position.equals("req") ? "https://portal.example/central/webapi/2020/public/DB2ADMIN/web-appparser/personal/" + idno + ".png" : config.getTargetUrlBase().concat(picturePath);

            if (position.equals("req")) {
                AppLog.debug("CardDialog", "req test");
            }

            ((RequestBuilder) Glide.with(this.activity).load(url).placeholder(R.drawable.icon_account_default)).into(imageView);

            // Only student and teacher positions get a colored role badge in this branch; any
            // other position hides the badge and its label.
            switch (position) {
                case "std":
                    cardView.setCardBackgroundColor(Color.parseColor("#2e6abc"));
                    positionText.setText("學生");
                    break;
                case "sch":
                    cardView.setCardBackgroundColor(Color.parseColor("#4b7c35"));
                    positionText.setText("教師");
                    break;
                default:
                    cardView.setVisibility(View.GONE);
                    positionText.setVisibility(View.GONE);
                    break;
            }
            nameText.setText(name);

            if (phone.equals("")) {
                phoneLayout.setVisibility(View.GONE);
            } else {
                phoneText.setText(phone);
            }
            if (edate.equals("")) {
                deadlineText.setVisibility(View.GONE);
            } else {
                // Compares the first eight characters of edate, read as a number, with
                // DateTools.currentTimestamp(8) read as a number. A smaller edate shows the
                // expired text in red, while an equal or larger one shows the formatted date in
                // green, so a pass ending today still counts as valid.
                if (Long.parseLong(edate.substring(0, 8)) < Long.parseLong(DateTools.currentTimestamp(8))) {
                    deadlineText.setText("人員效期：已逾期");
                    deadlineText.setBackgroundResource(R.drawable.pub_red_stroke);
                    deadlineText.setTextColor(Color.parseColor("#F73E4A"));
                } else {
                    deadlineText.setText(String.format("人員效期：%s", DateTools.formatDate(edate, "YYY/MM/dd")));
                    deadlineText.setBackgroundResource(R.drawable.pub_green_stroke2);
                    deadlineText.setTextColor(Color.parseColor("#1fb28b"));
                }
            }

            LayoutInflater inflater = LayoutInflater.from(this.activity);

            // Weight 1 with wrap_content makes the tiles share the row width equally; one params
            // object is reused for every tile.
            LinearLayout.LayoutParams lLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

            // Clears whatever the layout holds before adding one tile per setting.
            classifyLinear.removeAllViews();
            // One tile per setting. Only classify "07" keeps the number badge, which shows the
            // package count. Other codes hide it, and a holder's own pass (00-03) keeps the
            // layout's default image.
            for (int i = 0; i < settings.length(); i++) {
                RelativeLayout childView = (RelativeLayout) inflater.inflate(R.layout.dialog_guard_item, null);

                ImageView image = childView.findViewById(R.id.image);
                AlleTextView number = childView.findViewById(R.id.number);
                // Styles the count badge as a white oval with a blue outline.
                ViewStyler.with(this).shape(ViewStyler.OVAL).backgroundColor("#ffffff").stroke(1, "#2b7ed1").applyTo(number);

                JSONObject object = settings.optJSONObject(i);
                String classify = object.has("classify") ? object.optString("classify") : "";

                switch (classify) {
                    case "04":
                        image.setImageResource(R.drawable.icon_guard5);
                        number.setVisibility(View.GONE);
                        break;
                    case "05":
                        image.setImageResource(R.drawable.icon_guard6);
                        number.setVisibility(View.GONE);
                        break;
                    case "06":
                        image.setImageResource(R.drawable.icon_guard7);
                        number.setVisibility(View.GONE);
                        break;
                    case "07":
                        image.setImageResource(R.drawable.icon_guard8);
                        number.setText(String.valueOf(pkgData.length()));
                        break;
                    default:
                        number.setVisibility(View.GONE);
                        break;
                }

                // The click handler captures this tile's classify plus rec0 and pkgData, so each
                // tile sends its own action for the same card holder.
                childView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (classify.equals("07")) {
                            try {
                                showPackageDialog(rec0, pkgData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any code other than "07" is sent straight away as a guard update
                            // with no package ids; its reply comes back through onSuccess2 as
                            // "setGuard".
                            updateGuard(rec0, classify, null);
                        }
                        // Dismissed after the action is dispatched, whichever tile was chosen.
                        dialog.dismiss();
                    }
                });

                childView.setLayoutParams(lLp);
                classifyLinear.addView(childView);
            }

            // The close link is grey underlined text rather than a button; the confirm/cancel row
            // and countdown are hidden in this branch.
            SpannableString spannableString = new SpannableString("取消");
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, spannableString.length(), 0);
            btnText.setText(spannableString);
            btnText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            btnLinear.setVisibility(View.GONE);
            countLinear.setVisibility(View.GONE);
        } else if (status.equals("60") && settings.length() == 1) { // a single action: run it directly
            // The dialog built above is never shown here; the one action runs at once, and only
            // its follow-up, the package checklist or the update result, appears.
            JSONObject object = settings.optJSONObject(0);
            String classify = object.has("classify") ? object.optString("classify") : "";

            if (classify.equals("07")) {
                try {
                    showPackageDialog(rec0, pkgData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                updateGuard(rec0, classify, null);
            }

        } else if (status.equals("-1")) {
            dialog.show();

            contentText.setText(String.format("提示：%s", msg));
            // The registration prompt reads the card key from owner_data in the reply, not from
            // the card row.
            JSONObject ownerData = data.has("owner_data") ? data.optJSONObject("owner_data") : new JSONObject();
            String ownerRfidKey = ownerData.has("rfid_key16") ? ownerData.optString("rfid_key16") : "";

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons share one listener; only confirm opens the visitor-registration
                    // screen, and either button dismisses the prompt.
                    if (v.getId() == R.id.confirmText) {
                        // register the card holder as a visitor
                        Intent intent = new Intent(GuardCardDialog.getActivity(GuardCardDialog.this), GuardAddVisitor.class);
                        intent.putExtra("reason", String.valueOf(GuardCardDialog.getReasonData(GuardCardDialog.this)));
                        intent.putExtra("rfid_key16", ownerRfidKey);
                        GuardCardDialog.getActivity(GuardCardDialog.this).startActivity(intent);
                    }
                    dialog.dismiss();
                }
            };
            cancelText.setOnClickListener(listener);
            confirmText.setOnClickListener(listener);

            // Only the message and the cancel/confirm row stay visible in this prompt.
            imageView.setVisibility(View.GONE);
            countLinear.setVisibility(View.GONE);
            dataLinear.setVisibility(View.GONE);
            classifyLinear.setVisibility(View.GONE);
            btnText.setVisibility(View.GONE);

        } else if (status.equals("-2") || Integer.parseInt(status) > 0) {
            dialog.show();

            String phone = rec0.has("phone") ? rec0.optString("phone") : "";
            String name = rec0.has("name") ? rec0.optString("name") : "";
            String position = rec0.has("position") ? rec0.optString("position") : "";
            String edate = rec0.has("edate") ? rec0.optString("edate") : "";
            String picturePath = rec0.has("picture_path") ? rec0.optString("picture_path") : "";
            String picture = rec0.has("picture") ? rec0.optString("picture") : "";
            String idno = rec0.has("idno") ? rec0.optString("idno") : "";

            String url = position.equals("req") ? "https://portal.example/central/webapi/2020/public/DB2ADMIN/web-appparser/personal/" + idno + ".png" : config.getTargetUrlBase().concat(picturePath);

            if (position.equals("req")) {
                AppLog.debug("CardDialog", "req test");
            }

            ((RequestBuilder) Glide.with(this.activity).load(url).placeholder(R.drawable.icon_account_default)).into(imageView);

            // This branch knows more positions than the tile branch, each with its own badge color
            // and label; unknown positions hide the badge.
            switch (position) {
                case "req":
                    cardView.setCardBackgroundColor(Color.parseColor("#9384c3"));
                    positionText.setText("外聘");
                    break;
                case "sch":
                    cardView.setCardBackgroundColor(Color.parseColor("#4b7c35"));
                    positionText.setText("教師");
                    break;
                case "sol":
                    cardView.setCardBackgroundColor(Color.parseColor("#27a88f"));
                    positionText.setText("常客");
                    break;
                case "std":
                    cardView.setCardBackgroundColor(Color.parseColor("#2e6abc"));
                    positionText.setText("學生");
                    break;
                case "vol":
                    cardView.setCardBackgroundColor(Color.parseColor("#e8a72d"));
                    positionText.setText("志工");
                    break;
                case "visitor":
                    cardView.setCardBackgroundColor(Color.parseColor("#2493f2"));
                    positionText.setText("訪客");
                    break;
                default:
                    cardView.setVisibility(View.GONE);
                    positionText.setVisibility(View.GONE);
                    break;
            }

            if (name.equals("")) {
                nameText.setVisibility(View.GONE);
            } else {
                nameText.setText(name);
            }

            if (phone.equals("")) {
                phoneLayout.setVisibility(View.GONE);
            } else {
                phoneText.setText(phone);
            }
            if (edate.equals("")) {
                deadlineText.setVisibility(View.GONE);
            } else {
                if (Long.parseLong(edate.substring(0, 8)) < Long.parseLong(DateTools.currentTimestamp(8))) {
                    deadlineText.setText("人員效期：已逾期");
                    deadlineText.setBackgroundResource(R.drawable.pub_red_stroke);
                    deadlineText.setTextColor(Color.parseColor("#F73E4A"));
                } else {
                    deadlineText.setText(String.format("人員效期：%s", DateTools.formatDate(edate, "YYY/MM/dd")));
                    deadlineText.setBackgroundResource(R.drawable.pub_green_stroke2);
                    deadlineText.setTextColor(Color.parseColor("#1fb28b"));
                }
            }

            contentText.setText(msg);

            SpannableString spannableString = new SpannableString("關閉");
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, spannableString.length(), 0);
            btnText.setText(spannableString);
            btnText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            btnLinear.setVisibility(View.GONE);
            classifyLinear.setVisibility(View.GONE);
            countLinear.setVisibility(View.GONE);
        } else { // result of an update, or a failed lookup when value is negative

            if (value >= 0) {
                dialog.show();

                // The result card describes the holder from owner_data in the reply, and its badge
                // follows owner_data's classify rather than position.
                JSONObject ownerData = data.has("owner_data") ? data.optJSONObject("owner_data") : new JSONObject();
                String name = ownerData.has("name") ? ownerData.optString("name") : "";
                String idno = ownerData.has("idno") ? ownerData.optString("idno") : "";
                String phone = ownerData.has("phone") ? ownerData.optString("phone") : "";
                String picture = ownerData.has("picture") ? ownerData.optString("picture") : "";
                String picturePath = ownerData.has("picture_path") ? ownerData.optString("picture_path") : "";
                String position = ownerData.has("position") ? ownerData.optString("position") : "";
                String classify = ownerData.has("classify") ? ownerData.optString("classify") : "";
                String sdate = ownerData.has("sdate") ? ownerData.optString("sdate") : "";
                String edate = ownerData.has("edate") ? ownerData.optString("edate") : "";

                String url = position.equals("req") ? "https://portal.example/central/webapi/2020/public/DB2ADMIN/web-appparser/personal/" + idno + ".png" : config.getTargetUrlBase().concat(picturePath);

                if (position.equals("req")) {
                    AppLog.debug("CardDialog", "req test");
                }

                ((RequestBuilder) Glide.with(this.activity).load(url).placeholder(R.drawable.icon_account_default)).into(imageView);

                switch (classify) {
                    case "00":
                        cardView.setCardBackgroundColor(Color.parseColor("#2493f2"));
                        positionText.setText("訪客");
                        break;
                    case "01":
                        cardView.setCardBackgroundColor(Color.parseColor("#27a88f"));
                        positionText.setText("常客");
                        break;
                    case "02":
                        cardView.setCardBackgroundColor(Color.parseColor("#9384c3"));
                        positionText.setText("外聘");
                        break;
                    case "03":
                        cardView.setCardBackgroundColor(Color.parseColor("#e8a72d"));
                        positionText.setText("志工");
                        break;
                    // Classify "04" and "05" share the student badge.
                    case "04":
                    case "05":
                        cardView.setCardBackgroundColor(Color.parseColor("#2e6abc"));
                        positionText.setText("學生");
                        break;
                    case "06":
                        cardView.setCardBackgroundColor(Color.parseColor("#4b7c35"));
                        positionText.setText("教師");
                        break;
                    case "07":
                        cardView.setCardBackgroundColor(Color.parseColor("#7c7c7c"));
                        positionText.setText("包裹");
                        break;
                    default:
                        cardView.setVisibility(View.GONE);
                        positionText.setVisibility(View.GONE);
                        break;
                }

                if (name.equals("")) {
                    nameText.setVisibility(View.GONE);
                } else {
                    nameText.setText(name);
                }

                if (phone.equals("")) {
                    phoneLayout.setVisibility(View.GONE);
                } else {
                    phoneText.setText(phone);
                }
                if (edate.equals("")) {
                    deadlineText.setVisibility(View.GONE);
                } else {
                    if (Long.parseLong(edate.substring(0, 8)) < Long.parseLong(DateTools.currentTimestamp(8))) {
                        deadlineText.setText("人員效期：已逾期");
                        deadlineText.setBackgroundResource(R.drawable.pub_red_stroke);
                        deadlineText.setTextColor(Color.parseColor("#F73E4A"));
                    } else {
                        deadlineText.setText(String.format("人員效期：%s", DateTools.formatDate(edate, "YYY/MM/dd")));
                        deadlineText.setBackgroundResource(R.drawable.pub_green_stroke2);
                        deadlineText.setTextColor(Color.parseColor("#1fb28b"));
                    }
                }

                // A positive value is success and shows msg, or a generic success text when msg is
                // empty; zero, including a missing value that onSuccess2 read as "0", shows the
                // retry text.
                if (value > 0) {
                    if (msg.equals("")) {
                        contentText.setText("操作成功");
                    } else {
                        contentText.setText(msg);
                    }
                } else {
                    contentText.setText("操作失敗，請重新嘗試");
                }

                // Auto-closes after four seconds. Each tick shows the remaining milliseconds
                // divided by 1000 with truncation, so 3500 ms left shows 3.
                new CountDownTimer(4000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        timeTxt.setText(String.format("%s秒後返回模組首頁", millisUntilFinished / 1000));
                    }

                    @Override
                    public void onFinish() {
                        dialog.dismiss();
                    }
                }.start();

                // An empty owner_data hides the holder rows and leaves only the message and
                // countdown.
                if (ownerData.length() == 0) {
                    dataLinear.setVisibility(View.GONE);
                }
                classifyLinear.setVisibility(View.GONE);
                btnLinear.setVisibility(View.GONE);
                btnText.setVisibility(View.GONE);
            } else {
                // Negative value: the lookup failed to match a case, so only msg and a close link
                // are shown, with the photo and holder data hidden.
                dialog.show();

                contentText.setText(msg);

                SpannableString spannableString = new SpannableString("關閉");
                spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#868686")), 0, spannableString.length(), 0);
                btnText.setText(spannableString);
                btnText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                imageView.setVisibility(View.GONE);
                dataLinear.setVisibility(View.GONE);
                btnLinear.setVisibility(View.GONE);
                classifyLinear.setVisibility(View.GONE);
                countLinear.setVisibility(View.GONE);
            }
        }
    }

    // collects the characters sent by a card scanner until Enter, then looks the card up
    private DialogInterface.OnKeyListener createKeyListener() {
        // Each dialog gets its own listener, so each has its own barcode buffer that starts empty.
        return new DialogInterface.OnKeyListener() {
            String barcode = "";

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only key-down events with a hardware scan code count, and the Num Lock key is
                // ignored.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getScanCode() > 0 && event.getKeyCode() != KeyEvent.KEYCODE_NUM_LOCK) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        AppLog.debug("CardDialog", "barcode = " + barcode);

                        // The collected text goes through requestCard, so a repeat scan of the
                        // same card within 10 seconds sends nothing.
                        requestCard(barcode);
                        // Cleared before the next scan so characters of two cards never join.
                        barcode = "";

                        Vibrator vibrator = (Vibrator) GuardCardDialog.getActivity(GuardCardDialog.this).getApplication().getSystemService(Context.VIBRATOR_SERVICE);
                        // A 100 ms vibration confirms that Enter was read, even when the throttle
                        // skipped the lookup.
                        vibrator.vibrate(100);
                    } else {
                        AppLog.debug("GuardAddVisitor", "dispatchKeyEvent: " + event);
                        // A key with no character gives 0 and is skipped.
                        char incomingCharacter = (char) event.getUnicodeChar();
                        if (incomingCharacter != 0) {
                            barcode += incomingCharacter;
                        }
                    }
                }
                // Returning false leaves the key event unconsumed, so the dialog's own key
                // handling still runs.
                return false;
            }
        };
    }

    /**
     * Creates the single instance on first use and returns the same object afterwards.
     */
    public static GuardCardDialog getInstance() {
        if (instance == null) {
            instance = new GuardCardDialog();
        }
        return instance;
    }

    /**
     * Opens the package checklist for one holder. Confirming sends a guard update with classify
     * "07" and the chosen package ids, and cancelling just closes it.
     */
    private void showPackageDialog(JSONObject owner, JSONArray pkgData) throws JSONException {
        View view = LayoutInflater.from(this.activity).inflate(R.layout.dialog_guard_package, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setCancelable(true);
        builder.setView(view);

        final AlertDialog dialog = builder.create();

        TextView title = view.findViewById(R.id.title);
        CheckBox allCheckBox = view.findViewById(R.id.allCheckBox);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        AlleTextView cancelText = view.findViewById(R.id.cancelText);
        AlleTextView confirmText = view.findViewById(R.id.confirmText);

        // Every package starts unchecked. This writes into the same JSONArray that came from the
        // card reply, so earlier choices never carry over.
        for (int i = 0; i < pkgData.length(); i++) {
            JSONObject object = pkgData.optJSONObject(i);
            object.put("check", false);
        }

        // The adapter works on pkgData itself, so row checkbox changes land in these same JSON
        // objects that getCheckedIds later reads.
        GuardPackageAdapter packageAdapter = new GuardPackageAdapter(activity, pkgData);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(packageAdapter);

        // Title shows the package count in orange, e.g. three packages give the count 3 inside the
        // "not collected" sentence.
        SpannableString spannableString = new SpannableString(String.valueOf(pkgData.length()));
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#f87d23")), 0, spannableString.length(), 0);
        title.setText(TextUtils.concat("共", spannableString, "件包裹未領取"));

        // Checking select-all marks every package, and unchecking it clears every package,
        // including rows ticked one by one.
        allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                packageAdapter.setAllChecked(isChecked);
            }
        });

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.confirmText) {
                    String pkgIds = packageAdapter.getCheckedIds();

                    // With nothing ticked, confirm returns before dismiss, so the checklist stays
                    // open.
                    if (pkgIds.equals("")) {
                        return;
                    }

                    updateGuard(owner, "07", pkgIds);
                }
                dialog.dismiss();
            }
        };
        cancelText.setOnClickListener(listener);
        confirmText.setOnClickListener(listener);

        // Scanning a new card also works while the checklist is open.
        dialog.setOnKeyListener(createKeyListener());

        dialog.show();
    }

    /**
     * Not cancelable, so only the confirm button closes it.
     */
    private void showErrorDialog(String title, String msg) {
        new android.app.AlertDialog.Builder(this.activity).setTitle(title).setMessage(msg).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Entry point: stores the activity every dialog needs, then sends the lookup for the given
     * card key.
     */
    public void start3(Activity activity, String rfid) {
        this.activity = activity;
        this.requestCard(rfid);
    }

    /**
     * Replaces the storage-method name map used when checklist rows are bound.
     */
    public void setStorageMethodNames(HashMap value) {
        storageMethodNames = value;
    }

    /**
     * Replaces the package-type name map used when checklist rows are bound.
     */
    public void setPkgTypeNames(HashMap value) {
        pkgTypeNames = value;
    }

    /**
     * Replaces the reason list sent to the visitor-registration screen.
     */
    public void setReasonData(JSONArray value) {
        reasonData = value;
    }

    /**
     * Sends the card lookup, whose reply reaches onSuccess2 or onFailure under the name "getCard".
     * Example: card A at 0 s is sent, A again at 4 s is skipped, B at 5 s is sent and becomes
     * lastRfid, and A at 6 s is sent because it differs from B.
     */
    protected void requestCard(String rfid) {
        try {
            // the same card is looked up again only after 10 seconds
            if ((SystemClock.elapsedRealtime() - lastScanTime) >= 10000 || !rfid.equals(lastRfid)) {
                lastRfid = rfid;
                // Both values update only when a request is actually sent, so a skipped repeat
                // does not extend the wait.
                lastScanTime = SystemClock.elapsedRealtime();
                JSONObject para = new JSONObject();
                para.put("rfid_key16", rfid);
                ApiRequest3 cardReq = new ApiRequest3(this);
                cardReq.request("getCard", this.config.getTargetUrlBase(), "web-guard/service/oauth_data/card/select", para, this.config.getAccessToken());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a guard update for the holder. The reply reaches onSuccess2 as "setGuard", and
     * showCard then shows the result.
     */
    protected void updateGuard(JSONObject owner, String classify, String pkgIds) {
        try {
            // Writes into the owner object itself, the card row from the earlier reply, and then
            // sends that object as the request parameters.
            owner.put("classify", classify);
            // With a null pkgIds, JSONObject.put removes the pkg_ids key, so a non-package update
            // carries no package ids.
            owner.put("pkg_ids", pkgIds);
            ApiRequest3 guardReq = new ApiRequest3(this);
            guardReq.request("setGuard", this.config.getTargetUrlBase(), "web-guard/service/oauth_data/guard/update", owner, this.config.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(String ApiName, String ReturnCode, JSONObject Returns, JSONArray Datas) {
        AppLog.debug("CardDialog", "ApiName = " + ApiName + " returnCode = " + ReturnCode + " para = " + Datas + " extra = " + Returns);
        JSONObject rec0;
        switch (ApiName) {
            case "getCard":
                this.showCard(Datas, Returns, -1);
                break;
            case "setGuard":
                rec0 = Datas.optJSONObject(0) == null ? new JSONObject() : Datas.optJSONObject(0);
                // A missing value or missing first row reads as "0", which showCard shows as a
                // failed operation.
                int value = Integer.parseInt(rec0.has("value") ? rec0.optString("value") : "0");
                this.showCard(Datas, Returns, value);
                break;
        }
    }

    @Override
    public void onFailure(String ApiName, String ReturnCode, JSONObject error) {
        AppLog.debug("CardDialog", "ApiName = " + ApiName + " returnCode = " + ReturnCode + " para = " + error);

        try {

            String msg = error.has("message") ? error.getString("message") : this.activity.getString(R.string.unkoown_error);
            // Keeps the text after the first colon. For "E01:Not found" that is "Not found"; with
            // no colon, indexOf gives -1, so the whole message stays.
            msg = msg.substring(msg.indexOf(":") + 1);
            this.showErrorDialog(this.activity.getString(R.string.error), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * List adapter over the package JSONArray it is given. The checked state lives in each
     * object's "check" field rather than in the views, so it survives row recycling.
     */
    public class GuardPackageAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private final JSONArray data;

        public GuardPackageAdapter(Context context, JSONArray data) {
            this.inflater = LayoutInflater.from(context);
            this.data = data;
        }

        @Override
        public int getItemCount() {
            return data.length();
        }

        /**
         * Joins the ids of checked packages with commas in list order. Ids 3 checked, 5 unchecked
         * and 8 checked give "3,8"; none checked gives an empty string.
         */
        public String getCheckedIds() {
            String result = "";

            for (int i = 0; i < data.length(); i++) {
                JSONObject object = data.optJSONObject(i);
                boolean check = object.optBoolean("check");
                // optInt gives 0 when an item has no id.
                int id = object.optInt("id");

                if (check) {
                    if (result.equals("")) {
                        result = String.valueOf(id);
                    } else {
                        result = String.format("%s,%s", result, id);
                    }
                }
            }
            return result;
        }

        /**
         * Sets "check" on every item, then notifyDataSetChanged rebinds the visible rows so their
         * checkboxes match.
         */
        public void setAllChecked(Boolean checked) {
            for (int i = 0; i < this.data.length(); i++) {
                try {
                    JSONObject object = data.optJSONObject(i);
                    object.put("check", checked);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            this.notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            JSONObject object = this.data.optJSONObject(position);

            PackageViewHolder viewHolder = (PackageViewHolder) holder;

            String cometime = object.has("come_time") ? object.optString("come_time") : "";
            String pkgtype = object.has("pkg_type") ? object.optString("pkg_type") : "";
            String storageMethod = object.has("pkg_storage_method") ? object.optString("pkg_storage_method") : "";
            boolean check = object.optBoolean("check");

            // The old listener is removed first; otherwise setChecked on a recycled holder would
            // fire it and write this state into the row it showed before.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(check);

            // Without a storage method the label is the type name only; otherwise it is the type
            // name followed by the storage method name in brackets.
            if (storageMethod.equals("")) {
                viewHolder.checkBox.setText((CharSequence) getPkgTypeNames(GuardCardDialog.this).get(pkgtype));
            } else {
                viewHolder.checkBox.setText(String.format("%s(%s)", getPkgTypeNames(GuardCardDialog.this).get(pkgtype), getStorageMethodNames(GuardCardDialog.this).get(storageMethod)));
            }
            // The arrival time is formatted as month/day hour:minute followed by the delivered
            // text.
            viewHolder.contentText.setText(DateTools.formatDate(cometime, "MM/dd HH:mm 送達"));

            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        // Writes the new state back into the item for the position this row was
                        // bound to, which getCheckedIds reads on confirm.
                        getItems(GuardPackageAdapter.this).optJSONObject(position).put("check", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent for layout params but not attached; RecyclerView attaches
            // it itself.
            View view = this.inflater.inflate(R.layout.dialog_guard_package_list, parent, false);
            return new PackageViewHolder(view);
        }

        /**
         * Holds the checkbox, whose text is the package name, and the arrival-time line for one
         * row.
         */
        class PackageViewHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;
            AlleTextView contentText;

            PackageViewHolder(View view) {
                super(view);
                checkBox = view.findViewById(R.id.checkBox);
                contentText = view.findViewById(R.id.content);
            }
        }

        /**
         * Gives the row listeners access to the adapter's backing array.
         */
        static JSONArray getItems(GuardPackageAdapter adapter) {
            return adapter.data;
        }
    }

    /**
     * Accessor used by the anonymous listeners to reach the stored activity.
     */
    static Activity getActivity(GuardCardDialog guardCardDialog) {
        return guardCardDialog.activity;
    }

    /**
     * Accessor for the storage-method name map, used while binding checklist rows.
     */
    static HashMap getStorageMethodNames(GuardCardDialog guardCardDialog) {
        return guardCardDialog.storageMethodNames;
    }

    /**
     * Accessor for the package-type name map, used while binding checklist rows.
     */
    static HashMap getPkgTypeNames(GuardCardDialog guardCardDialog) {
        return guardCardDialog.pkgTypeNames;
    }

    /**
     * Accessor for the reason list, used by the visitor-registration listener.
     */
    static JSONArray getReasonData(GuardCardDialog guardCardDialog) {
        return guardCardDialog.reasonData;
    }

    /**
     * Opens the package checklist on the given instance for the given owner and packages.
     */
    static void openPackageDialog(GuardCardDialog guardCardDialog, JSONObject owner, JSONArray pkgData) throws JSONException {
        guardCardDialog.showPackageDialog(owner, pkgData);
    }

}
