/*
 * Shows the privacy policy web page from AppConstants.PRIVACY_POLICY_URL in a JavaScript-enabled
 * WebView, under a progress dialog. The dialog is shown just before loadUrl and closed from
 * onPageFinished. http and https links stay inside the WebView, and links with any other scheme
 * are passed to other apps. Load errors appear as a toast with the WebView's description text.
 */
package com.bl.music.downloads.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bl.music.downloads.R;

import unnamed.AppConstants;
import android.support.v7.app.AppCompatActivity;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        progressDialog = new ProgressDialog(this);

        webView = findViewById(R.id.wvPrivacyPolicy);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Non-web links are handed to other apps.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    // Returning false lets the WebView load web links itself instead of leaving
                    // the page.
                    return false;
                }
                // Links with any other scheme, such as mailto:, are sent out as an ACTION_VIEW
                // intent; with no app for the scheme the link does nothing.
                try {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String str) {
                // The check keeps repeated onPageFinished calls, which a redirect or a later
                // navigation can cause, from dismissing an already closed dialog.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            @SuppressLint("WrongConstant")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(PrivacyPolicyActivity.this, description, Toast.LENGTH_SHORT).show();
            }
        });
        progressDialog.setMessage("Loading...");
        // Taps outside the dialog do not close it, but the back key still can, since it is not
        // made non-cancelable.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // The client and the dialog are set up before this call, so the first onPageFinished
        // always finds the dialog showing.
        webView.loadUrl(AppConstants.PRIVACY_POLICY_URL);

    }

    @Override
    public void onBackPressed() {
        // Back closes the screen at once, without stepping back through pages visited inside the
        // WebView.
        finish();
    }


}
