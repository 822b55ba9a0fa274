/*
 * Shows the "/aroundme" page of the host given in the NetworkHost extra in a WebView that is the
 * activity's whole content view, and lets that page use the device location. onCreate asks for
 * fine location when it is not yet granted, then builds and loads the WebView at once without
 * waiting for the answer. When the page later asks for geolocation, the chrome client checks the
 * permission at that moment, so a grant made in the dialog still reaches the page.
 */
package com.zenmevio.app.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AroundMeActivity extends AppCompatActivity {

    private final static int REQUEST_FINE_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_FINE_LOCATION);
        }

        WebView webView = new WebView(this);
        setContentView(webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                boolean granted = ContextCompat.checkSelfPermission(AroundMeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
                // Passing false for retain means WebView does not remember the answer, so each
                // later prompt from the page is checked again.
                callback.invoke(origin, granted, false);
            }
        });
        // A host without a trailing slash, as MainActivity passes it, gives host plus "/aroundme".
        // A missing extra gives null, and the URL becomes "null/aroundme".
        webView.loadUrl(getIntent().getStringExtra("NetworkHost") + "/aroundme");
    }
}
