package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.makeramen.roundedimageview.RoundedImageView;

import auth.AuthHelper;
import base.BaseActivity;
import app.core.AbsentActionListener;
import app.core.AbsentRefreshListener;
import core.ApiErrorListener;
import app.core.AppGlobals;
import app.core2.StudentRepository;
import app.date.DateTools;
import headshot.AvatarLoader;
import app.listener.ApiCallback;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import app.ui.ViewStyler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbsentMainActivity extends BaseActivity implements ApiCallback, ApiErrorListener, AbsentActionListener, AbsentRefreshListener {


    private String date = DateTools.currentTimestamp(8);
    private String sessionKey = DateTools.currentTimestamp(8);

    private boolean isLoading = false;
    private boolean dataLoaded = false;

    private ParListAdapter parListAdapter;
    private ArrayList absentItems2;




    class AbsentAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        @Override
        public int getItemCount() {
            return AbsentMainActivity.getSelectedItems(AbsentMainActivity.this).size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View type 1 is the morning summary and 2 is the roll-call header. Every other value,
            // including 0, gets the lesson layout.
            if (viewType == 1) {
                View root = inflater.inflate(R.layout.models_absent_main_morning_item, parent, false);
                return new MorningItemHolder(root);
            } else if (viewType == 2) {
                View root = inflater.inflate(R.layout.models_absent_main_rollcall_item, parent, false);
                return new RollCallItemHolder(root);
            } else {
                View root = inflater.inflate(R.layout.models_absent_main_lsn_item, parent, false);
                return new LsnItemHolder(root);
            }

        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        }

        public AbsentAdapter() {
            inflater = LayoutInflater.from(AbsentMainActivity.this);
        }


        class MorningItemHolder extends RecyclerView.ViewHolder {
            ConstraintLayout itemLayout;
            RelativeLayout arriveLayout;
            AlleTextView signText, lateText, unsignText, leaveText, inschText, absText;
            RelativeLayout leaveLayout;
            AlleTextView leaveSignText, leaveUnsignText;
            AlleTextView punchRateText;

            MorningItemHolder(@NonNull View v) {
                super(v);
                itemLayout = v.findViewById(R.id.layout);
                arriveLayout = v.findViewById(R.id.arriveLayout);
                signText = v.findViewById(R.id.signText);
                lateText = v.findViewById(R.id.lateText);
                unsignText = v.findViewById(R.id.unsignText);
                leaveText = v.findViewById(R.id.leaveText);
                inschText = v.findViewById(R.id.inschText);
                absText = v.findViewById(R.id.absText);
                leaveLayout = v.findViewById(R.id.leaveLayout);
                leaveSignText = v.findViewById(R.id.leaveSignText);
                leaveUnsignText = v.findViewById(R.id.leaveUnsignText);
                punchRateText = v.findViewById(R.id.punchRateText);
            }
        }

        class RollCallItemHolder extends RecyclerView.ViewHolder {
            AlleTextView subRollCallTitleText;
            LinearLayout anotherClassRollCallBtn;

            RollCallItemHolder(@NonNull View v) {
                super(v);
                subRollCallTitleText = v.findViewById(R.id.subRollCallTitleText);
                anotherClassRollCallBtn = v.findViewById(R.id.anotherClassRollCallBtn);
            }
        }

        class LsnItemHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            View colorBar;
            AlleTextView lsnText, lsnTimeText, lsnTime2Text, doneText, yetDivider, yetText;
            LinearLayout statLayout;
            ImageView icon;
            AlleTextView teaNameText, statusText;
            LinearLayout statusLayout;
            CardView rollcallBtn, spanBtn;
            AlleTextView spanText, divider;
            RecyclerView recyclerView;
            LinearLayout lsnInfoLayout, rollcallLayout;
            ImageView spanIcon;
            RelativeLayout spanLayout;
            AlleTextView absentText, border, newStatusText;
            CardView confirmBtn, editBtn;


            AbsentLessonAdapter nestedAdapter;


            LsnItemHolder(@NonNull View v) {
                super(v);
                itemLayout = v.findViewById(R.id.layout);
                colorBar = v.findViewById(R.id.colorbar);
                lsnText = v.findViewById(R.id.lsnText);
                lsnTimeText = v.findViewById(R.id.lsnTimeText);
                lsnTime2Text = v.findViewById(R.id.lsnTime2Text);
                doneText = v.findViewById(R.id.doneText);
                yetDivider = v.findViewById(R.id.yetDivider);
                yetText = v.findViewById(R.id.yetText);
                statLayout = v.findViewById(R.id.statLayout);
                icon = v.findViewById(com.youth.banner.R.id.icon);
                teaNameText = v.findViewById(R.id.teanameText);
                statusText = v.findViewById(R.id.statusText);
                statusLayout = v.findViewById(R.id.statusLayout);
                rollcallBtn = v.findViewById(R.id.rollcallBtn);
                spanBtn = v.findViewById(R.id.spanBtn);
                spanText = v.findViewById(R.id.spanText);
                divider = v.findViewById(R.id.divider);
                recyclerView = v.findViewById(R.id.recyclerView);
                // The nested list's layout manager is set once, when the holder is created, so it
                // is reused on every rebind of the holder.
                recyclerView.setLayoutManager(new LinearLayoutManager(AbsentMainActivity.this,
                        LinearLayoutManager.VERTICAL, false));
                lsnInfoLayout = v.findViewById(R.id.lsnInfoLayout);
                rollcallLayout = v.findViewById(R.id.rollcallLayout);
                spanIcon = v.findViewById(R.id.spanIcon);
                spanLayout = v.findViewById(R.id.spanLayout);
                absentText = v.findViewById(R.id.absentText);
                border = v.findViewById(R.id.border);
                newStatusText = v.findViewById(R.id.newStatusText);
                confirmBtn = v.findViewById(R.id.confirmBtn);
                editBtn = v.findViewById(R.id.editBtn);

                // Toggles the item's expanded state
                spanBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition() is -1 when the holder has been removed or is
                        // waiting for a layout pass, so a tap in that window is ignored rather
                        // than calling get(-1).
                        if (getAdapterPosition() >= 0) {
                            // A missing "is_span" reads as false, so the first tap expands the
                            // row. The flag lives in the shared item JSON, so it survives the
                            // holder being recycled.
                            try {
                                ((JSONObject) AbsentMainActivity.getSelectedItems(AbsentMainActivity.this).get(getAdapterPosition()))
                                        .put("is_span", !((JSONObject) AbsentMainActivity.getSelectedItems(AbsentMainActivity.this).get(getAdapterPosition())).optBoolean("is_span"));
                                // Only this row is rebound after the toggle; the rest of the list
                                // is left alone.
                                getOuterAdapter().notifyItemChanged(getAdapterPosition());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });

            }

            /**
             * Lets the anonymous click listener reach the enclosing adapter to request a rebind.
             */
            final AbsentAdapter getOuterAdapter() {
                return AbsentAdapter.this;
            }
        }
    }

    class ParListAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public ParListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ParListHolder parListHolder = (ParListHolder) holder;

            JSONObject selectedItem = (JSONObject) AbsentMainActivity.getRecordList(AbsentMainActivity.this).get(position);
            // The relation title comes from the record's "parlibno" code; the name comes from its
            // "name" field.
            String parTitle = AppGlobals.getInstance().getRelationCode(selectedItem.optString("parlibno"));
            // The gradient, radius and padding are reapplied on every bind, because holders are
            // recycled between rows.
            ViewStyler.from(AbsentMainActivity.this).gradient("#ff8b43", "#e1470e").radius(3.0F).padding(5.0F, 5.0F, 10.0F, 10.0F).applyTo(parListHolder.sendBtn);
            parListHolder.nameTitle.setText(parTitle);
            parListHolder.nameText.setText(selectedItem.optString("name"));

            // A new listener is attached on every bind and captures this position's item, so a
            // recycled holder always sends for the row it currently shows.
            parListHolder.sendBtn.setOnClickListener(new ParListClickListener(ParListAdapter.this, selectedItem));

        }

        @Override
        public int getItemCount() {
            return AbsentMainActivity.getRecordList(AbsentMainActivity.this).size();
        }



        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = inflater.inflate(R.layout.models_morning_absent_dialog_par_list_item, parent, false);
            return new ParListHolder(root);
        }

        class ParListHolder extends RecyclerView.ViewHolder {
            AlleTextView nameTitle, nameText, sendBtn;
            ParListHolder(@NonNull View v) {
                super(v);
                nameTitle = v.findViewById(R.id.nameTitle);
                nameText = v.findViewById(R.id.nameText);
                sendBtn = v.findViewById(R.id.sendBtn);
            }
        }
    }

    class AbsentStdAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public AbsentStdAdapter(Context context) {
           inflater = LayoutInflater.from(context);
           this.context = context;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AbsentStdHolder absentStdHolder = (AbsentStdHolder) holder;
            JSONObject selectedItem = (JSONObject) AbsentMainActivity.getStdItems(AbsentMainActivity.this).get(position);
            // Builds "name(class no號)", for example "A" in class "301" with number "12" gives
            // "A(301 12號)".
            String stdName = String.format("%s(%s %s號)", selectedItem.optString("name"), selectedItem.optString("classname"), selectedItem.optString("no"));
            String absLibName = selectedItem.optString("abslibname");//缺曠名稱
            int stdId = selectedItem.optInt("id");
            // The photo is loaded only for a student id that StudentRepository can find; otherwise
            // the image view is not touched on this bind.
            if (StudentRepository.getInstance(AbsentMainActivity.this).findById(stdId) != null) {
                AvatarLoader.loadStdPhoto(absentStdHolder.image, AbsentMainActivity.getAbsentModel(AbsentMainActivity.this).getSchoolCode(), stdId);
            }
            String absLib = selectedItem.optString("abslib");
            // Builds "<teacher>老師 <time>紀錄" from "con_username" and "con_time", with the time
            // formatted in style "6".
            String teaTxt = String.format("%s老師 %s紀錄", selectedItem.optString("con_username"), DateTools.formatByStyle(selectedItem.optString("con_time"), false, "6"));
            String emptyString = "";
            // A missing or non-array "lsns" leaves the lesson text empty.
            JSONArray lsns = selectedItem.optJSONArray("lsns");

            if (lsns != null) {
                // Joins the lessons with "、", so ["1","2","3"] becomes "1、2、3". An element that
                // fails to read is printed and skipped, and the join carries on with the rest.
                for (int i = 0; i < lsns.length(); i++) {
                    try {
                        String lsnItem = lsns.getString(i);
                        if (!emptyString.isEmpty()) {
                            lsnItem = String.format("%s、%s", emptyString, lsnItem);
                        }
                        emptyString = lsnItem;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The card colour is chosen from the "abslib" code, while the label shows
            // "abslibname".
            absentStdHolder.libLayout.setCardBackgroundColor(Color.parseColor(AuthHelper.colorOf(absLib)));
            absentStdHolder.nameText.setText(stdName);
            absentStdHolder.libText.setText(absLibName);
            absentStdHolder.teaText.setText(teaTxt);
            absentStdHolder.lsnText.setText(emptyString);

        }

        @Override
        public int getItemCount() {
            return AbsentMainActivity.getStdItems(AbsentMainActivity.this).size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = inflater.inflate(R.layout.models_absent_std_main_absent_item, parent, false);

            return new AbsentStdHolder(root);
        }

        class AbsentStdHolder extends RecyclerView.ViewHolder {
            RoundedImageView image;
            AlleTextView nameText, teaText, libText, lsnText, leaveText;
            CardView libLayout, leaveBtn, dataLayout, notiBtn;
            LinearLayout layout;
            AbsentStdHolder(@NonNull View v) {
                super(v);
                image = v.findViewById(R.id.image);
                nameText = v.findViewById(R.id.nameText);
                teaText = v.findViewById(R.id.teaText);
                libText = v.findViewById(R.id.libText);
                lsnText = v.findViewById(R.id.lsnText);
                leaveText = v.findViewById(R.id.leaveText);
                libLayout = v.findViewById(R.id.libLayout);
                leaveBtn = v.findViewById(R.id.leaveBtn);
                // Every row of this list hides the leave button and the data section and shows the
                // notify button. These are fixed once, when the holder is created.
                leaveBtn.setVisibility(View.GONE);
                dataLayout = v.findViewById(R.id.dataLayout);
                dataLayout.setVisibility(View.GONE);
                layout = v.findViewById(R.id.layout);
                notiBtn = v.findViewById(R.id.notiBtn);
                notiBtn.setVisibility(View.VISIBLE);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AbsentMainActivity activity = AbsentMainActivity.this;
                            // Tapping a row opens the emergency dialog with that row's student
                            // record, taken from the current stdItems list.
                            AbsentMainActivity.openEmergencyDialog(activity,
                                    (JSONObject) AbsentMainActivity.getStdItems(activity).get(getAdapterPosition()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }
    }


}
