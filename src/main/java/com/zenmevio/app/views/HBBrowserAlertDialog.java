/*
 * Shows a given URL in a JavaScript-enabled WebView inside an alert dialog that has a single Close
 * button, acting as an embedded browser over the main page. The URL is passed to the constructor
 * and loaded in onCreateDialog. onDismiss clears the static MainActivity.isEmbeddedBrowserOpen
 * flag so that another browser may be opened.
 */
package com.zenmevio.app.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenmevio.app.activities.MainActivity;

public class HBBrowserAlertDialog extends DialogFragment {

    private String mUrl;

    public HBBrowserAlertDialog(String url) {
        mUrl = url;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(mUrl);

        return new AlertDialog.Builder(getActivity())
                .setView(webView)
                .setPositiveButton("Close", null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        MainActivity.isEmbeddedBrowserOpen = false;
    }
}
