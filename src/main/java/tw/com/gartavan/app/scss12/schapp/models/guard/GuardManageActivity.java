/*
 * Shows the signed-in user a two-column grid of guard groups fetched from the server, and takes
 * card or barcode input from an NFC reader fragment or a hardware scanner. onCreate builds the
 * views and starts the NFC reader when available. Each onResume sends a "getManage" request, and
 * onResultArray turns the returned array into grid cards. Scanned codes from both the key-event
 * path and onBarcodeScanned go through handleBarcode to GuardCardDialog. Tapping a card opens
 * GuardManageList with that card's type.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.GuardApi;
import app.core.AppGlobals;
import app.core.AppLog;
import app.guard.GuardCardDialog;
import app.listener.UploadResultListener;

import base.BaseActivity;

import app.core2.AccountManager;
import user.UserInfo;

import callback.ResultListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.NFClibs.CardReaderFragment;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class GuardManageActivity extends BaseActivity implements UploadResultListener,ResultListener {
    /**
     * Simple class name used as the log tag: everything after the last dot of the full class name,
     * so "GuardManageActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
    private AppGlobals session;
    private RecyclerView recyclerView;
    private UserInfo manager;
    private ProgressDialog progressDialog;
    /**
     * Collects the characters typed by a hardware scanner until Enter arrives; reset to empty
     * after each flush.
     */
    private String barcodeBuffer = "";
    /**
     * Copies each array element into a plain list, then installs a fresh adapter on every call, so
     * a reload replaces the whole grid. An element that is not an object becomes null in the list.
     */
    private void showGuards(JSONArray data){
        List list = new ArrayList();
        for(int i=0;i<data.length();i++){
            list.add(data.optJSONObject(i));
        }
        AppLog.debug(tag,"data = "+list);
        GuardManageActivity.GuardAdapter listItemAdapter = new GuardManageActivity.GuardAdapter( this,list);
        recyclerView.setLayoutManager( new GridLayoutManager( this, 2) );
        recyclerView.setAdapter( listItemAdapter );
    }
    private void bindViews(){
        recyclerView = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.recyclerView);
    }
    private void initData(){
    }

    /**
     * Places a CardReaderFragment, which reports back to this activity, in the NFC container only
     * when the adapter is enabled. Any exception is caught and printed, so the screen still opens
     * without NFC.
     */
    private void startNfcReader() {
        try {

            NfcAdapter nfcA = NfcAdapter.getDefaultAdapter(this);
            if (nfcA.isEnabled()) {

                FragmentManager fManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fManager.beginTransaction();
                CardReaderFragment r = new CardReaderFragment(GuardManageActivity.this);
                fragmentTransaction.replace(tw.com.gartavan.app.scss12.yunlinschapp.R.id.NFCfragment, r);
                fragmentTransaction.commitAllowingStateLoss();
                return;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts a back-button bar with the title "人員管理" into the top container. The back button calls
     * onBackClicked, which finishes the activity.
     */
    private void setupNavigationBar(){
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView( NavigationBar.createButton( GuardManageActivity.this, tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_chevron_left,
                null, null, -1, this::onBackClicked ) );
        navigationBar.setTitle("人員管理");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Object tag = fragmentManager.findFragmentById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout);
        // Adds the bar when the container is empty and replaces the existing one otherwise, so
        // only one bar is shown. commitAllowingStateLoss lets the commit run even after the
        // activity state was saved.
        if (tag == null) {
            fragmentTransaction.add(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(tw.com.gartavan.app.scss12.yunlinschapp.R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
    /**
     * A null adapter means the device has no NFC, and a disabled one does nothing. The reader is
     * started only when the adapter exists and is enabled.
     */
    private void checkNfc(){
        try {
            FrameLayout NFCfragment;

            NfcAdapter nfcA = NfcAdapter.getDefaultAdapter(this);
            if (nfcA != null) {
                if (!nfcA.isEnabled()) {
                }else {
                    NFCfragment = findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.NFCfragment);
                    startNfcReader();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Every scanned or read code, from either input path, ends up here.
     */
    private void handleBarcode(String barcode) {
        GuardCardDialog.getInstance().start3(this, barcode);
    }

    /**
     * Order matters: the progress dialog and recyclerView must exist before onResume calls
     * loadGuards, and the result later fills the grid.
     */
    private void initViews() {
        this.session = AppGlobals.getInstance();
        this.manager = AccountManager.getInstance(this).getCurrentUser();
        this.progressDialog = new ProgressDialog(this);
        this.bindViews();
        this.initData();
        this.setupNavigationBar();

        checkNfc();
    }

    private void onBackClicked(View view) {
        this.goBack();
    }

    /**
     * Always shows a modal error dialog and dismisses the loading spinner first. Any failure while
     * building the dialog is caught and printed.
     */
    @Override
    public void  onResult(JSONObject data,String apiName){
        try {
            progressDialog.dismiss();
            String message;
            if(data.has("message")){
                message = data.getString("message");
            }else{
                message = getString( tw.com.gartavan.app.scss12.yunlinschapp.R.string.unkoown_error);
            }
            // Keeps only the text after the first colon; "E1:Token expired" gives "Token expired".
            // Without a colon, indexOf returns -1, so the start is 0 and the whole message is
            // kept.
            message = message.substring(message.indexOf(":")+1);
            new AlertDialog.Builder( this )
                    .setTitle( tw.com.gartavan.app.scss12.yunlinschapp.R.string.error )
                    .setMessage( message )
                    .setCancelable(false)
                    .setPositiveButton( tw.com.gartavan.app.scss12.yunlinschapp.R.string.confirm, null )
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the loading dialog, then sends "getManage" with an empty JSON body, the stored base
     * URL and the access token. The dialog stays up until onResult or the "getManage" branch of
     * onResultArray dismisses it.
     */
    protected void loadGuards(){
        this.progressDialog.setMessage(this.getString(tw.com.gartavan.app.scss12.yunlinschapp.R.string.loading));
        this.progressDialog.show();
        try {
            JSONObject userinfo = new JSONObject();
            GuardApi apiClient = new GuardApi(this);
            apiClient.request("getManage",session.getTargetUrlBase(),userinfo,session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback path for scanned codes; it forwards straight to handleBarcode.
     */
    @Override
    public void onBarcodeScanned(String code) {
        this.handleBarcode(code);
    }

    /**
     * Logs every array result but acts only on "getManage". Any other apiName leaves the progress
     * dialog showing.
     */
    @Override
    public void onResultArray(JSONArray data, String apiName, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + apiName+" para = "+data+" extra = "+extra);

        switch (apiName) {
            case "getManage":
                progressDialog.dismiss();
                showGuards(data);
                break;
        }
    }

    public void goBack(){
        GuardManageActivity.this.finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A hardware barcode scanner types the code as key events and ends it with Enter.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Matches the back key on any action whose repeat count is 0, finishes the activity
            // and still passes the event on.
            goBack();
            return super.dispatchKeyEvent(event);
        } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getScanCode() > 0 && event.getKeyCode() != KeyEvent.KEYCODE_NUM_LOCK) {
            // Enter ends a code: the buffer is handed over and cleared, and the device vibrates
            // for 100 ms. Returning false keeps the Enter from reaching the rest of the view tree.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                AppLog.debug(tag, "barcode = " + barcodeBuffer);
                handleBarcode(barcodeBuffer);
                barcodeBuffer = "";
                Vibrator v= (Vibrator)getApplication().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);
                return false;
            } else {
                AppLog.debug("GuardAddVisitor", "dispatchKeyEvent: " + event);
                int unicodeChar = event.getUnicodeChar();
                // Keys with no printable character, such as Shift, give 0 and are skipped, so only
                // visible characters build the code.
                if (unicodeChar != 0) {
                    barcodeBuffer += (char)unicodeChar;
                }
                return super.dispatchKeyEvent(event);
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Registers with the app-wide activity stack before inflating the layout and setting up the
     * views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        this.setContentView(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.activity_guard_manage);
        this.initViews();
    }

    /**
     * Reloads the guard list every time the screen returns to the foreground, for example after
     * coming back from GuardManageList.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.loadGuards();
    }

    /**
     * Binds each JSONObject in the list to one card in the grid.
     */
    public class GuardAdapter extends RecyclerView.Adapter {
        private final List items;
        private final LayoutInflater inflater;

        public GuardAdapter(Context context, List items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = (JSONObject) this.items.get(position);
            GuardManageActivity.GuardAdapter.GuardViewHolder viewHolder = (GuardManageActivity.GuardAdapter.GuardViewHolder) holder;
            // Missing fields become empty text; "name" is shown with the suffix "人數", so a name X
            // reads "X人數".
            String titleText = item.has("name")?item.optString("name")+"人數":"";
            String typeText = item.has("type")?item.optString("type"):"";
            String countText = item.has("count")?item.optString("count"):"";
            // Only "req", "vol" and "sol" set the background, icon and button text color. Any
            // other type leaves those views unchanged.
            switch(typeText){
                case "req":
                    viewHolder.layout.setBackgroundColor(Color.parseColor("#6dc318"));
                    viewHolder.iconImg.setImageResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_guard_req);
                    viewHolder.btnText.setTextColor(Color.parseColor("#6dc318"));
                    break;
                case "vol":
                    viewHolder.layout.setBackgroundColor(Color.parseColor("#249800"));
                    viewHolder.iconImg.setImageResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_guard_vol);
                    viewHolder.btnText.setTextColor(Color.parseColor("#249800"));
                    break;
                case "sol":
                    viewHolder.layout.setBackgroundColor(Color.parseColor("#00b491"));
                    viewHolder.iconImg.setImageResource(tw.com.gartavan.app.scss12.yunlinschapp.R.drawable.icon_guard_sol);
                    viewHolder.btnText.setTextColor(Color.parseColor("#00b491"));
                    break;
            }
            viewHolder.titleText.setText(titleText);
            viewHolder.countText.setText(countText);
            // The card view inside each item is always hidden on this screen.
            viewHolder.cardView.setVisibility(View.GONE);
            // Sends the item's type, or an empty string if the item has none, to GuardManageList
            // under the extra "type".
            viewHolder.layout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GuardManageActivity.this, GuardManageList.class);
                    intent.putExtra("type", typeText);
                    startActivity(intent);
                }
            });
        }

        /**
         * Each item inflates activity_guard_list without attaching it, and RecyclerView attaches
         * it later.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = this.inflater.inflate(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.activity_guard_list, parent, false);
            return new GuardViewHolder(itemView);
        }

        /**
         * Looks up all views once per inflated item so binding does not search the layout again.
         * The title view uses an id from com.youth.banner.R.
         */
        class GuardViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView titleText, countText, btnText;
            ImageView iconImg;
            CardView cardView;
            GuardViewHolder(View itemView) {
                super(itemView);
                this.layout = itemView.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.layout);
                this.titleText = itemView.findViewById(com.youth.banner.R.id.title);
                this.countText = itemView.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.count);
                this.btnText = itemView.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.btnText);
                this.iconImg = itemView.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.iconImg);
                this.cardView = itemView.findViewById(tw.com.gartavan.app.scss12.yunlinschapp.R.id.cardView);
            }
        }
    }
}
