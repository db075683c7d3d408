/*
 * Runs a chat with the AI assistant kept in memory: messages is the list behind MessageAdapter,
 * and addMessage appends to it and scrolls to the new row. send() shows the question at once,
 * clears the input and posts it with the enabled settings. The reply arrives in onSuccess2 or
 * onFailure and is appended as an assistant row. onCreate must attach the adapter before its first
 * addMessage, which seeds the chat with the capability text.
 */
package tw.com.gartavan.app.scss12.schapp.models.ai_robot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.listener.ApiCallback;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Chat with the AI assistant: each question is sent with the user's enabled assistant settings
 * (AttachmentHelper.getEnabledSettings) and the answer is added below it. The top bar opens
 * AIChatSettingActivity.
 */
public class AIChatActivity extends BaseActivity implements ApiCallback {

    /**
     * Only addMessage writes this list; the inner adapter reads it by position, each entry holding
     * "text" and a boolean "from_user".
     */
    private final List<JSONObject> messages = new ArrayList<>();
    private RecyclerView recyclerView;
    private EditText inputEdit;

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setRightView(NavigationBar.createButton(this, R.drawable.icon_setting, null, null, -1,
                v -> startActivity(new Intent(this, AIChatSettingActivity.class))));
        // The title is read from AttachmentHelper.getRobotName when the bar is built.
        navigationBar.setTitle(AttachmentHelper.getRobotName(this));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void addMessage(String text, boolean fromUser) {
        try {
            JSONObject message = new JSONObject();
            message.put("text", text);
            message.put("from_user", fromUser);
            messages.add(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapter is looked up from the RecyclerView, so this must not run before onCreate
        // sets it.
        recyclerView.getAdapter().notifyItemInserted(messages.size() - 1);
        recyclerView.scrollToPosition(messages.size() - 1);
    }

    private void send(View v) {
        String question = inputEdit.getText().toString().trim();
        // An empty or whitespace-only input sends nothing.
        if (question.isEmpty()) return;
        inputEdit.setText("");
        // The question row is added before the request, so it appears without waiting for the
        // reply.
        addMessage(question, true);
        try {
            JSONObject para = new JSONObject();
            para.put("message", question);
            para.put("settings", AttachmentHelper.getEnabledSettings(this));
            AppGlobals session = AppGlobals.getInstance();
            // Any exception while building the request is only printed, leaving the question row
            // without a reply.
            new ApiRequest3(this).request("aiChat", session.getTargetUrlBase(), "web-ai_robot/service/oauth_data/chat/insert", para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray result) throws JSONException {
        if ("aiChat".equals(apiName)) {
            // The reply is taken from the first result row, or from extra when the result array is
            // empty; a missing "answer" key shows an empty bubble.
            JSONObject answer = result.length() > 0 ? result.getJSONObject(0) : extra;
            addMessage(answer.optString("answer"), false);
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject result) {
        String message = result.optString("message", getString(R.string.unkoown_error));
        // Text up to and including the first colon is dropped: "E01:timeout" becomes "timeout",
        // while a message without a colon stays whole because indexOf gives -1 and substring(0) is
        // the full string.
        addMessage(message.substring(message.indexOf(":") + 1), false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_chat);
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        inputEdit = findViewById(R.id.inputEdit);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new MessageAdapter(this));
        findViewById(R.id.sendBtn).setOnClickListener(this::send);
        addMessage(AttachmentHelper.getCapabilityText(this), false);
    }

    private class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
        private final Context context;

        MessageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {
            // View type 1 marks a user message and 0 an assistant message; onCreateViewHolder
            // picks the layout from it.
            return messages.get(position).optBoolean("from_user") ? 1 : 0;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = viewType == 1 ? R.layout.item_ai_chat_user : R.layout.item_ai_chat_robot;
            return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Both layouts must contain a messageText view, since one ViewHolder type serves both.
            holder.messageText.setText(messages.get(position).optString("text"));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            AlleTextView messageText;

            ViewHolder(View v) {
                super(v);
                messageText = v.findViewById(R.id.messageText);
            }
        }
    }
}
