/*
 * Scans book barcodes with the camera and, for each new code, posts an inventory insert request
 * with the current user's school and id. Books returned in the reply go to the top of a list, the
 * count is updated, and tapping a book opens a detail screen. Scanning starts in onCreate when the
 * camera is already allowed, otherwise in onRequestPermissionsResult on a grant. onScanned filters
 * repeated codes, requestInventory sends the request, and onResultArray merges the reply into
 * books. onResult shows the server's message as a toast.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import app.api.ApiRequest2;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.listener.UploadResultListener;

import base.BaseActivity;

import headshot.PermissionChecker;

import user.UserInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Book inventory (書籍盤點): each scanned book number is checked in for this school's inventory,
 * and the books found are listed newest first. A tap on a book opens National_libInfoActivity.
 */
public class National_libActivity extends BaseActivity implements UploadResultListener {

    /**
     * The simple class name used as the log tag: the text after the last dot of the full name.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals session;
    private UserInfo userInfo;

    private DecoratedBarcodeView barcodeView;
    private AlleTextView countText;
    private RecyclerView recyclerView;
    private BookAdapter adapter;
    /**
     * A raw list of JSONObject books, written by onResultArray and read by BookAdapter, with the
     * newest entry at index 0.
     */
    private final List books = new ArrayList();
    /**
     * The last code sent, so a code held in front of the camera is sent once.
     */
    private String lastCode = "";
    /** The codes of the books taken in, so a book scanned again after another is not counted twice. */
    private final Set<String> taken = new HashSet<>();

    private void setupToolbar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("書籍盤點");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar when the container is empty, and replaces the fragment already there
        // otherwise, as when the activity is created again.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void bindViews() {
        barcodeView = findViewById(R.id.barcodeScanner);
        countText = findViewById(R.id.countText);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void onScanned(BarcodeResult result) {
        String code = result.getText();
        // lastCode drops the same code seen on consecutive frames, and taken drops codes already
        // listed. A code whose reply brought back no book never enters taken, so it can be sent
        // again once some other code has been scanned in between.
        if (code == null || code.equals(lastCode) || taken.contains(code)) return;
        // Set before the request is sent, so frames showing the same code while the request is
        // pending are dropped.
        lastCode = code;
        requestInventory(code);
    }

    private void requestInventory(String noBook) {
        JSONObject postData = new JSONObject();
        // A JSONException here is only printed, and the request still goes out with whatever
        // fields were put.
        try {
            postData.put("path", "web-national_lib/service/oauth_data/inventory/insert");
            postData.put("schno", userInfo.getSchoolNo());
            postData.put("idno", userInfo.getIdno());
            postData.put("no_book", noBook);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The apiName "inventory" is what onResultArray matches when the reply arrives.
        new ApiRequest2(this).request("inventory", session.getTargetUrlBase(), postData, session.getAccessToken());
    }

    private void updateCount() {
        countText.setText("已盤點 " + books.size() + " 本");
    }

    @Override
    public void onResult(JSONObject response, String apiName) {
        String message = response.optString("message", getString(R.string.unkoown_error));
        // Shows the text after the first colon. With no colon, indexOf gives -1, so the whole
        // message is shown. For example, "E1:Not found" shows "Not found".
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResultArray(JSONArray para, String apiName, JSONObject extraData) throws JSONException {
        AppLog.debug(className, "ApiName = " + apiName + " para = " + para);
        if ("inventory".equals(apiName)) {
            for (int i = 0; i < para.length(); i++) {
                JSONObject book = para.getJSONObject(i);
                // A book with no no_book gets lastCode, the most recent code sent. If another code
                // was sent before this reply arrived, the book is tagged with that later code.
                if (!book.has("no_book")) book.put("no_book", lastCode);
                // Set.add returns false for a code already present, so a book already listed, or
                // one repeated within the same reply, is skipped.
                if (!taken.add(book.optString("no_book"))) continue;
                // Inserting at 0 keeps the newest first. Within one reply, later elements
                // therefore end up above earlier ones.
                books.add(0, book);
            }
            // A full refresh, since every insert at the front shifts all the existing positions.
            adapter.notifyDataSetChanged();
            updateCount();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera preview follows the activity's lifecycle: it resumes here and pauses in
        // onPause.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /** The camera granted when first asked: scanning starts now, as onCreate starts it when already granted. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, and the request code is not compared.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            barcodeView.decodeContinuous(this::onScanned);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_national_lib);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        setupToolbar();
        bindViews();
        // The adapter is set up before scanning can start, because onResultArray calls
        // notifyDataSetChanged on it.
        adapter = new BookAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        updateCount();
        // When this returns false, scanning does not start here. It starts in
        // onRequestPermissionsResult once the camera is granted.
        if (PermissionChecker.checkCameraPermission(this)) {
            barcodeView.decodeContinuous(this::onScanned);
        }
    }

    private class BookAdapter extends RecyclerView.Adapter<BookAdapter.ViewHolder> {
        private final Context context;

        BookAdapter(Context context) {
            this.context = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_national_lib_book, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Each entry is a JSONObject. optString gives an empty string for a missing key, so
            // absent fields show as blank.
            JSONObject book = (JSONObject) books.get(position);
            holder.nameText.setText(book.optString("name_book"));
            holder.noText.setText(book.optString("no_book"));
            // The listener captures the book bound at this moment. Rebinding the holder to another
            // position sets a new listener with that book.
            holder.itemView.setOnClickListener(v -> {
                // Each extra is read with optString, so a key missing from the book is sent as an
                // empty string.
                Intent intent = new Intent(context, National_libInfoActivity.class);
                intent.putExtra("pic_url", book.optString("pic_url"));
                intent.putExtra("name_book", book.optString("name_book"));
                intent.putExtra("name_auth", book.optString("name_auth"));
                intent.putExtra("text_puba", book.optString("text_puba"));
                intent.putExtra("isbn", book.optString("isbn"));
                intent.putExtra("no_book", book.optString("no_book"));
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return books.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            AlleTextView noText;

            ViewHolder(View v) {
                super(v);
                nameText = v.findViewById(R.id.nameText);
                noText = v.findViewById(R.id.noText);
            }
        }
    }
}
