/*
 * Shows a server-rendered dashboard page in a WebView. When the view is created it builds the page
 * address from the session's target base, a fixed module path and the current user's school
 * number. It loads that address with a Bearer Authorization header taken from the session's access
 * token, and the WebView is destroyed together with the fragment's view.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.statistic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.core.AppGlobals;
import app.core2.AccountManager;

import user.UserInfo;

import java.util.HashMap;
import java.util.Map;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The "statistic_new" tab: the school's big-data dashboard page of the target server, shown in a
 * WebView with the user's Bearer token.
 */
public class BigDataFragment extends Fragment {

    private WebView webView;

    public static BigDataFragment newInstance() {
        return new BigDataFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_big_data, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppGlobals session = AppGlobals.getInstance();
        UserInfo userInfo = AccountManager.getInstance(requireContext()).getCurrentUser();
        webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps links followed from the page inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + session.getAccessToken());
        // The header goes only with this first request. With school number 123 the address is the
        // target base followed by module/bigdata/home/123.
        webView.loadUrl(session.getTargetUrlBase() + "module/bigdata/home/" + userInfo.getSchoolNo(), headers);
    }

    @Override
    public void onDestroyView() {
        if (webView != null) webView.destroy();
        super.onDestroyView();
    }
}
