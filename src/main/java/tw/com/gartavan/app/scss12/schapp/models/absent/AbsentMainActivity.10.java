package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;
import app.core.AbsentActionListener;
import app.core.AbsentRefreshListener;
import app.core.ApiErrorListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.ApiCallback;
import app.date.DateTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AbsentMainActivity extends BaseActivity implements ApiCallback, ApiErrorListener,  AbsentActionListener, AbsentRefreshListener {
    private int leaveCount = 0;
    private String sessionKey = DateTools.getDate(8);
    private boolean isLoading = false;
    private boolean dataLoaded = false;

    class AbsentLessonAdapter extends RecyclerView.Adapter {

        private final List lessons = new ArrayList();
        private boolean classDay = true;
        private final LayoutInflater inflater;

        public AbsentLessonAdapter(Context context, JSONArray args0, boolean args1) {
            inflater = LayoutInflater.from(context);
            classDay = args1;
            // Entries that fail getJSONObject are skipped, so lessons can be shorter than args0.
            // Adapter positions index this filtered list.
            for (int i = 0; i < args0.length(); i++) {
                try {
                    JSONObject jsonObject = args0.getJSONObject(i);
                    lessons.add(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            return lessons.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder args0, int args1) {
            JSONObject eachLsn = (JSONObject) lessons.get(args1);
            LessonViewHolder vh = (LessonViewHolder) args0;

            String lessonName = eachLsn.optString("lesson_name");
            String lesson = eachLsn.optString("stime");
            String lessonEnd = eachLsn.optString("etime");
            String time = String.format("%s-%s", DateTools.formatTime(lesson), DateTools.formatTime(lessonEnd));

            String teaName_new = eachLsn.optString("teaname_org");

            // Prefer the original teacher name and fall back to teaname_new when it is empty.
            if (teaName_new == null || teaName_new == ""  || teaName_new.isEmpty() ) {
                teaName_new = eachLsn.optString("teaname_new");
            }

            JSONObject set_nabsdate = eachLsn.optJSONObject("set_nabsdate");
            String ldatetime = set_nabsdate.optString("ldatetime");

            String clsname_new = eachLsn.optString("lcname_org");

            // Same fallback for the class name: lcname_org first, then lcname_new.
            if (clsname_new == null || clsname_new == "" || clsname_new.isEmpty() ) {
                clsname_new = eachLsn.optString("lcname_new");
            }

            // Example: the row title is lesson_name, classname_new and the class name joined by
            // single spaces.
            String colname = String.format("%s %s %s", lessonName, eachLsn.optString("classname_new"), clsname_new);
            String teanameJustDisplay = String.format("%s", teaName_new);
            // An empty ldatetime means no roll call has been recorded, so the button shows instead
            // of the status line.
            boolean isRollCallAble = ldatetime.equals("") ? true : false;

            String nabsdate_cdla = String.format("曠課 %d人", eachLsn.optInt("nabsdate_cdla"));

            vh.lessonText.setText(colname);
            vh.timeText.setText(time);
            vh.teacherText.setText(teanameJustDisplay);

            if(isRollCallAble) {
                vh.rollcallButton.setVisibility(View.VISIBLE);
                vh.statusLayout.setVisibility(View.GONE);
                vh.absentText.setVisibility(View.GONE);
            } else {
                vh.rollcallButton.setVisibility(View.GONE);
                vh.statusLayout.setVisibility(View.VISIBLE);
                vh.absentText.setVisibility(View.VISIBLE);
                String status = String.format("%s %s完成點名", set_nabsdate.optString("teaname"), DateTools.formatDateTime(ldatetime, false, "6"));
                vh.statusText.setText(status);
            }

            // This runs after the roll-call branch and overrides its absentText visibility. The
            // absent count shows only when it is above 0, and optInt gives 0 when the key is
            // missing.
            if(eachLsn.optInt("nabsdate_cdla") > 0) {
                vh.absentText.setVisibility(View.VISIBLE);
            } else {
                vh.absentText.setVisibility(View.GONE);
            }
            vh.absentText.setText(nabsdate_cdla);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup args0, int args1) {
            View view = inflater.inflate(R.layout.models_absent_main_lesson_item, args0, false);
            return new LessonViewHolder(view);
        }

        class LessonViewHolder extends RecyclerView.ViewHolder {
            ConstraintLayout rootLayout;
            AlleTextView lessonText;
            AlleTextView timeText;
            AlleTextView teacherText;
            AlleTextView statusText;
            AlleTextView absentText;
            LinearLayout statusLayout;
            CardView rollcallButton;

            LessonViewHolder(View args0) {
                super(args0);
                rootLayout = args0.findViewById(R.id.layout);
                lessonText = args0.findViewById(R.id.lsnText);
                timeText = args0.findViewById(R.id.lsnTimeText);
                teacherText = args0.findViewById(R.id.teanameText);
                statusText = args0.findViewById(R.id.statusText);
                absentText = args0.findViewById(R.id.absentText);
                statusLayout = args0.findViewById(R.id.statusLayout);
                rollcallButton = args0.findViewById(R.id.rollcallBtn);

                // Tapping anywhere on the row runs the roll-call handler. performClick calls the
                // listener even while the button is GONE, so rows that already have a roll call
                // open the screen too.
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 等同於 點名按鈕 巴下去
                        rollcallButton.performClick();
                    }
                });

                rollcallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A click can land while the holder is being rebound or removed, when the
                        // position is -1; ignoring it keeps lessons.get from throwing.
                        if (getAdapterPosition() < 0) return;
                        JSONObject eachLesson = (JSONObject) lessons.get(getAdapterPosition());

                        try {
                            // This changes the JSONObject held in lessons itself, so the added
                            // "name" key stays for later binds and clicks.
                            eachLesson.put("name", eachLesson.optString("lesson_name"));

                            // On a non-class day, return before setUserInfo and the intent, so
                            // nothing is launched. "name" has already been written by then.
                            if (!classDay) {
                                new android.app.AlertDialog.Builder(AbsentMainActivity.this)
                                        .setCancelable(false)
                                        .setTitle("提示")
                                        .setMessage(DateTools.formatDate(AbsentMainActivity.getRandomKey(AbsentMainActivity.this), "YYY-MM-dd(E)") + "非上課日")
                                        .setPositiveButton(R.string.confirm, null)
                                        .show();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        AppGlobals.getInstance().setUserInfo(eachLesson);

                        // "lesson" must hold an integer string. A missing key yields "" and
                        // parseInt throws NumberFormatException.
                        int lessonid = Integer.parseInt(eachLesson.optString("lesson"));
                        Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                        intent.putExtra("nowDate", AbsentMainActivity.getRandomKey(AbsentMainActivity.this));
                        intent.putExtra("classid", eachLesson.optString("clsno"));
                        intent.putExtra("auth", AbsentMainActivity.getRoleType(AbsentMainActivity.this));
                        // The second putExtra on "auth" replaces the role value, so multi-select
                        // always sends "4".
                        if (AbsentMainActivity.isMultiSelect(AbsentMainActivity.this)) {
                            intent.putExtra("auth", "4");
                        }
                        intent.putExtra("rollcall_type", "2");
                        intent.putExtra("absorder", lessonid);
                        AppLog.log(AbsentMainActivity.this.logTag, "我是 MorningAbsentClassActivity(4)");
                        // The result returns to this activity tagged with request code 11022.
                        AbsentMainActivity.this.startActivityForResult(intent, 11022);
                    }
                });
            }
        }
    }
}
