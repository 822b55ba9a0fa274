/*
 * Hosts a WebView app shell that opens either a URL pushed in the launch intent or a home URL,
 * with swipe-to-refresh that is turned off while a page loads or while the page reports its menu
 * is open. Links the page follows go through HBWebViewClient, which hands mail, phone, PDF, audio
 * and a native "aroundme" link to other activities, and treats sign-out URLs as a logout. A page's
 * request for a new window becomes a child WebView (mPopUpWebView) inside the main one, and most
 * navigation paths destroy it first. File uploads store the page's callback, start a chooser with
 * request code FCR and answer the callback in onActivityResult. Downloads may wait for storage
 * permission before DownloadManager takes them. After each page load its cookies are copied into a
 * PersistentCookieStore, and a device token is registered when a remember_user_token cookie
 * exists.
 */
package com.zenmevio.app.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.loopj.android.http.PersistentCookieStore;
import com.zenmevio.app.R;
import com.zenmevio.app.operations.HBUserCreateDeviceToken;
import com.zenmevio.app.operations.HBUserDeleteDeviceToken;
import com.zenmevio.app.views.HBBrowserAlertDialog;

import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Listens to touches on the main WebView to decide when swipe-to-refresh may run, and receives
 * WebView download requests for both the main and popup WebViews.
 */
public class MainActivity extends AppCompatActivity implements View.OnTouchListener, DownloadListener {

    /**
     * Request code for every file chooser started here; on older devices onActivityResult ignores
     * results carrying any other code.
     */
    private final static int FCR = 1;

    private SwipeRefreshLayout mRefreshPage;
    private WebView mWebView;
    private WebView mPopUpWebView;
    /**
     * Pending upload callback for the single-Uri chooser path used below Lollipop; it is answered
     * once and then set to null.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending upload callback for onShowFileChooser; it must receive exactly one value, even null,
     * before the page can open another chooser.
     */
    private ValueCallback<Uri[]> mUploadMessageArray;
    /**
     * "file:" URI of the temp image the camera was told to write to, used when the chooser result
     * carries no data.
     */
    private String mCameraPhotoPath;

    /**
     * Shares the value 1 with FCR, but permission results arrive in onRequestPermissionsResult,
     * not onActivityResult, so the two never meet.
     */
    private int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * URL and name of a download held across the permission request so onRequestPermissionsResult
     * can resume it.
     */
    private String mFileUrl;
    private String mFilename;
    /**
     * True while the page's body has the scroll-desactivated class, as last seen by onTouch;
     * onPageFinished resets it to false.
     */
    private boolean isBurgerMenuOpen = false;
    /**
     * Static, so one flag covers every instance; openBrowser checks it and sets it to true.
     */
    public static boolean isEmbeddedBrowserOpen;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results = null;

            //Check if response is positive
            if (resultCode == RESULT_OK) {
                if (requestCode == FCR) {
                    if (data == null) {
                        //Capture Photo if no image available
                        if (mCameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }
                    } else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
            }
            // No chooser is waiting, so nothing needs an answer.
            if (null == mUploadMessageArray) {
                return;
            }
            mUploadMessageArray.onReceiveValue(results);
            // Cleared so the next onShowFileChooser does not cancel a callback that has already
            // been answered.
            mUploadMessageArray = null;
        } else {
            if (requestCode == FCR) {
                if (null == mUploadMessage) {
                    return;
                }
                // Null when the user cancelled or nothing was returned; otherwise the picked
                // content Uri.
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Listens for finished downloads so onComplete can show its Snackbar.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        mRefreshPage = findViewById(R.id.swiperefresh);

        mRefreshPage.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads whatever page is currently shown, including one reached by in-page
                // navigation.
                mWebView.loadUrl(mWebView.getUrl());
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        mWebView = findViewById(R.id.mainWebView);
        WebSettings settings = mWebView.getSettings();
        // JavaScript must be on for the jQuery query in onTouch and the javascript: URLs loaded
        // after each page.
        settings.setJavaScriptEnabled(true);
        // Without multiple-window support, onCreateWindow below would not be called for
        // target=_blank links or window.open.
        settings.setSupportMultipleWindows(true);
        settings.setDomStorageEnabled(true);

        mWebView.setOnTouchListener(this);

        mWebView.setWebViewClient(new HBWebViewClient());
        mWebView.setWebChromeClient(new HBWebViewChromeClient());
        mWebView.setDownloadListener(this);

        // Runs after both clients are set, so the first URL already goes through HBWebViewClient.
        onPushMessagePressed();
    }


    @Override
    public void onBackPressed() {
        if(mPopUpWebView != null) {
            mWebView.removeView(mPopUpWebView);
            mPopUpWebView.destroy();
            mPopUpWebView = null;
            return;
        } else if (mWebView.getVisibility() == View.VISIBLE) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return;
            }
        }

        super.onBackPressed();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is active only while the
        // activity is in the foreground.
        unregisterReceiver(onComplete);
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        mWebView.onResume();
    }

    public void onPushMessagePressed(){
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);

                if( key.equals("link_url") && value != null && !String.valueOf(value).isEmpty() && URLUtil.isNetworkUrl(String.valueOf(value))) {
                    String url = String.valueOf(value);
                    Log.d("MainActivity", "backgroundPushEnter :: Key: " + key + " Value: " + value);
                    mWebView.loadUrl(url);
                    return;
                }
            }
        }

        mWebView.loadUrl(getResources().getString(R.string.hb_webview_home_url));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Checks only when the page is scrolled to the top, where a downward drag would start a
        // refresh; evaluateJavascript needs KitKat.
        if (mWebView.getScrollY() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {


            // While the menu is thought open, each finger-down asks the page again; a "false"
            // answer turns refresh back on and clears the flag.
            if (isBurgerMenuOpen && event.getAction() == MotionEvent.ACTION_DOWN) {
                Log.d("MainActivity", "onTouch BurgerMenuOpen mWebView.getScrollY() : " + mWebView.getScrollY());
                // evaluateJavascript returns the result as a JSON string, so a jQuery match count
                // of 1 arrives as "true".
                String query = "$(\"body.scroll-desactivated\").length == 1";

                mWebView.evaluateJavascript(query, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if (s.equals("true")) {
                            mRefreshPage.setEnabled(false);
                        } else {
                            mRefreshPage.setEnabled(true);
                            isBurgerMenuOpen = false;
                        }
                    }
                });
                return false;
            } else if (!isBurgerMenuOpen && event.getAction() == MotionEvent.ACTION_MOVE) {
                Log.d("MainActivity", "onTouch BurgerMenuNotOpen mWebView.getScrollY() : " + mWebView.getScrollY());
                String query = "$(\"body.scroll-desactivated\").length == 1";
                mWebView.evaluateJavascript(query, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if (s.equals("true")) {
                            mRefreshPage.setEnabled(false);
                            isBurgerMenuOpen = true;
                        } else {
                            mRefreshPage.setEnabled(true);
                        }
                    }
                });

            }
        }

        return false;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        mFileUrl = url;

        mFilename = URLUtil.guessFileName(url, contentDisposition, mimetype);

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            downloadFile(mFilename, mFileUrl);
        }
    }

    /**
     * Closes any popup first, because a download started from a popup window would otherwise leave
     * an empty popup on top of the page. The file is saved to the public Downloads folder, a
     * notification stays after it finishes, and enqueue returns at once; completion comes back
     * through onComplete.
     */
    private void downloadFile(String filename, String url) {
        if(mPopUpWebView != null) {
            mWebView.removeView(mPopUpWebView);
            mPopUpWebView.destroy();
            mPopUpWebView = null;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        dm.enqueue(request);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            // Only one permission was requested, so only the first result is checked; if it is
            // denied, the stored download is dropped without notice.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadFile(mFilename, mFileUrl);
            }
        }
    }

    /**
     * Creates an empty file in the public Pictures folder named "img_", a yyyyMMdd_HHmmss
     * timestamp, "_", a random part added by createTempFile, and ".jpg". The random part keeps two
     * captures in the same second apart.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Shows a long Snackbar on myCoordinatorLayout for each download-complete broadcast received
     * while registered.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                View rootView = findViewById(R.id.myCoordinatorLayout);
                Snackbar mySnackBar = Snackbar.make(rootView, getResources().getString(R.string.hb_download_file), Snackbar.LENGTH_LONG);
                mySnackBar.show();
            }
        }
    };

    /**
     * WebViewClient whose old-style onReceivedError only shows a short toast.
     */
    public class Callback extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(getApplicationContext(), "Failed loading app!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chrome client for both the main and popup WebViews; it handles file uploads and new-window
     * requests.
     */
    public class HBWebViewChromeClient extends WebChromeClient {

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FCR);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
            if (mUploadMessageArray != null) {
                mUploadMessageArray.onReceiveValue(null);
            }

            mUploadMessageArray = uploadMsg;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Create the File where the photo should go
            File photoFile = null;
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e("MainActivity", "upload : Image file creation failed", ex);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The "file:" prefix lets Uri.parse in onActivityResult rebuild a file Uri
                    // from this string.
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    // Without a file to write to, the camera option is left out instead of taking
                    // a photo that cannot be returned.
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                // An empty array still gives EXTRA_INITIAL_INTENTS a value, so the chooser shows
                // only the content picker.
                intentArray = new Intent[]{};
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, FCR);

            return true;
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);

            i.addCategory(Intent.CATEGORY_OPENABLE);

            i.setType("*/*");

            startActivityForResult(
                    Intent.createChooser(i, "File Browser"),
                    FCR);

        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType,
                                    String capture) {

            mUploadMessage = uploadMsg;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);

            i.addCategory(Intent.CATEGORY_OPENABLE);

            i.setType("*/*");

            startActivityForResult(Intent.createChooser(i,
                            "File Chooser"),
                    FCR);

        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Message result = view.getHandler().obtainMessage();
            view.requestFocusNodeHref(result);
            String url = result.getData().getString("url");
            Log.d("HBWebViewChromeClient", "onCreateWindow : url : " + url);
            if(url == null) {
                // Only one popup is kept: an existing one is removed and destroyed before it is
                // replaced.
                if(mPopUpWebView != null) {
                    mWebView.removeView(mPopUpWebView);
                    mPopUpWebView.destroy();
                    mPopUpWebView = null;
                }

                mPopUpWebView = new WebView(view.getContext());
                mPopUpWebView.setWebViewClient(new HBWebViewClient());
                mPopUpWebView.setWebChromeClient(new HBWebViewChromeClient());
                WebSettings settings = mPopUpWebView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                mPopUpWebView.setDownloadListener(MainActivity.this);
                view.addView(mPopUpWebView);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(mPopUpWebView);
                resultMsg.sendToTarget();
                return true;
            } else {
                openBrowser(url);
            }

            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }
    }

    /**
     * Opens a HBBrowserAlertDialog for the URL unless the static flag shows one is already open,
     * then sets the flag.
     */
    private void openBrowser(String fullurl) {
        //If an embedded browser already opened, don't open another one.
        if(isEmbeddedBrowserOpen)
            return;

        HBBrowserAlertDialog newFragment = new HBBrowserAlertDialog(fullurl);
        newFragment.show(getSupportFragmentManager(), "HBBrowserAlertDialog");
        isEmbeddedBrowserOpen = true;
    }

    /**
     * Decides which URLs leave the WebView. Returning true stops the WebView from loading the URL;
     * false lets it load as usual.
     */
    private class HBWebViewClient extends WebViewClient {

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            Uri fullurl = request.getUrl();
            Log.i("HBWebViewClient", "shouldOverrideUrlLoading : fullurl :" + fullurl.toString());

            if(fullurl.toString().startsWith("mailto:")) {
                Intent sendMail = new Intent(Intent.ACTION_SENDTO, fullurl);
                if(mPopUpWebView != null) {
                    mWebView.removeView(mPopUpWebView);
                    mPopUpWebView.destroy();
                    mPopUpWebView = null;
                }
                startActivity(sendMail);
                return true;
            } else if (fullurl.toString().startsWith("tel:")) {
                Intent callPhone = new Intent(Intent.ACTION_DIAL, fullurl);
                if(mPopUpWebView != null) {
                    mWebView.removeView(mPopUpWebView);
                    mPopUpWebView.destroy();
                    mPopUpWebView = null;
                }
                startActivity(callPhone);
                return true;
            } else if(fullurl.toString().contains(".pdf")) {
                Intent pdf = new Intent(Intent.ACTION_VIEW);
                pdf.setDataAndType(fullurl, "application/pdf");
                try {
                    if(mPopUpWebView != null) {
                        mWebView.removeView(mPopUpWebView);
                        mPopUpWebView.destroy();
                        mPopUpWebView = null;
                    }
                    startActivity(pdf);
                    return true;
                } catch(ActivityNotFoundException e) {
                    //user does not have a pdf viewer installed
                }
            }
            if(fullurl.toString().contains(".mp3")) {
                Intent mp3 = new Intent(Intent.ACTION_VIEW);
                mp3.setDataAndType(fullurl, "audio/*");
                try {
                    if(mPopUpWebView != null) {
                        mWebView.removeView(mPopUpWebView);
                        mPopUpWebView.destroy();
                        mPopUpWebView = null;
                    }
                    startActivity(mp3);
                    return true;
                } catch(ActivityNotFoundException e) {
                    //user does not have a mp3 viewer installed
                }
            }
            if(fullurl.toString().equals("hbnative://aroundme")) {
                if(mPopUpWebView != null) {
                    mWebView.removeView(mPopUpWebView);
                    mPopUpWebView.destroy();
                    mPopUpWebView = null;
                }

                String host = Uri.parse(view.getUrl()).getHost();
                Intent myIntent = new Intent(view.getContext(), AroundMeActivity.class);
                myIntent.putExtra("NetworkHost", "https://" + host);
                startActivity(myIntent);
                return true;
            } else if (fullurl.toString().contains("/sign-out") || fullurl.toString().contains("/logout") || fullurl.toString().contains("from=logout")) {
                logout(view.getContext());
            }

            return false;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String orgUrl) {

            Uri fullurl = Uri.parse(orgUrl);

            Log.i("HBWebViewClient", "shouldOverrideUrlLoading1 :: fullurl :" + fullurl.toString());

            if(fullurl.toString().startsWith("mailto:")) {
                Intent sendMail = new Intent(Intent.ACTION_SENDTO, fullurl);
                if(mPopUpWebView != null) {
                    mWebView.removeView(mPopUpWebView);
                    mPopUpWebView.destroy();
                    mPopUpWebView = null;
                }
                startActivity(sendMail);
                return true;
            } else if (fullurl.toString().startsWith("tel:")) {
                Intent callPhone = new Intent(Intent.ACTION_DIAL, fullurl);
                if(mPopUpWebView != null) {
                    mWebView.removeView(mPopUpWebView);
                    mPopUpWebView.destroy();
                    mPopUpWebView = null;
                }
                startActivity(callPhone);
                return true;
            } else if(fullurl.toString().contains(".pdf")) {
                Intent pdf = new Intent(Intent.ACTION_VIEW);
                pdf.setDataAndType(fullurl, "application/pdf");
                try {
                    if(mPopUpWebView != null) {
                        mWebView.removeView(mPopUpWebView);
                        mPopUpWebView.destroy();
                        mPopUpWebView = null;
                    }
                    startActivity(pdf);
                    return true;
                } catch(ActivityNotFoundException e) {
                    //user does not have a pdf viewer installed
                }
            }
            if(fullurl.toString().equals("hbnative://aroundme")) {
                openAroundme(view);

                if(mPopUpWebView != null) {
                    mWebView.removeView(mPopUpWebView);
                    mPopUpWebView.destroy();
                    mPopUpWebView = null;
                }
                return true;
            } else if (fullurl.toString().contains("/sign-out") || fullurl.toString().contains("/logout") || fullurl.toString().contains("from=logout")) {
                logout(view.getContext());

                if(mPopUpWebView != null) {
                    mWebView.removeView(mPopUpWebView);
                    mPopUpWebView.destroy();
                    mPopUpWebView = null;
                }
                return false;
            }

            return false;
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            Log.i("HBWebViewClient", "onPageCommitVisible loadurl : " + url);
            view.loadUrl("javascript:window.mobile_option = ['aroundme']");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.i("HBWebViewClient", "onPageStarted loadurl : 11" + " url " + url);
            mRefreshPage.setEnabled(false);
            if(mPopUpWebView != null) {
                openBrowser(url);
                mWebView.removeView(mPopUpWebView);
                mPopUpWebView.destroy();
                mPopUpWebView = null;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.i("HBWebViewClient", "onPageFinished loadurl : 11" + url);
            // A new page starts with its menu closed, so the flag, the spinner and the refresh
            // gesture are all reset.
            isBurgerMenuOpen = false;
            mRefreshPage.setRefreshing(false);
            mRefreshPage.setEnabled(true);
            view.loadUrl("javascript:(function() { window.mobile_option = ['aroundme']})()");
            //Get the cookie from the webview
            String cookieString = CookieManager.getInstance().getCookie(url);
            if (cookieString != null) {//there are cookies!

                Boolean has_remember_user_token = false;

                String domain = Uri.parse(url).getHost();
                String[] cookieArray = cookieString.split(";");//potentially multiple cookies in this "cookieString"
                BasicClientCookie parsedCookie;//create temp cookie object for the for loop
                PersistentCookieStore persistentCookieStore = new PersistentCookieStore(view.getContext());
                // The store is emptied before the loop, so afterwards it holds only the cookies of
                // this URL, each under the finished page's host as its domain.
                persistentCookieStore.clear();
                for (String aCookieArray : cookieArray) {//loop through the cookies

                    String[] keyValue = aCookieArray.split("=", 2);//split into key/value

                    String k = keyValue[0];
                    String v = "";
                    Log.i("HBWebViewClient", "cookiekey : k" + k);
                    if(k.endsWith("remember_user_token"))
                        has_remember_user_token = true;

                    if (keyValue.length > 1)
                        v = keyValue[1];

                    parsedCookie = new BasicClientCookie(k, v);
                    parsedCookie.setDomain(domain);
                    persistentCookieStore.addCookie(parsedCookie);
                }

                // A remember_user_token cookie triggers HBUserCreateDeviceToken against the API
                // endpoint from resources, on every page finish where the cookie is present.
                if(has_remember_user_token == true) {
                    Log.i("HBWebViewClient", "has_remember_user_token : go");
                    HBUserCreateDeviceToken hbUserCreateDeviceToken = new HBUserCreateDeviceToken(view.getContext(), view.getContext().getString(R.string.hb_api_endpoint));
                    hbUserCreateDeviceToken.getResponse();
                }

            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.e("HBWebViewClient", "onReceivedError : " + error);
            mRefreshPage.setRefreshing(false);
        }

        private void openAroundme(WebView view) {
            String host = Uri.parse(view.getUrl()).getHost();
            Intent myIntent = new Intent(view.getContext(), AroundMeActivity.class);
            myIntent.putExtra("NetworkHost", "https://" + host);
            startActivity(myIntent);
        }

        /**
         * Requests deletion of the device token, empties the PersistentCookieStore and removes the
         * three stored user keys from USER_PREFERENCES. commit writes them at once, so the keys
         * are gone before this method returns.
         */
        private void logout(Context context) {

            Log.i("HBWebViewClient", "Userlogout : logout");

            HBUserDeleteDeviceToken hbUserDeleteDeviceToken = new HBUserDeleteDeviceToken(context, context.getString(R.string.hb_api_endpoint));
            hbUserDeleteDeviceToken.getResponse();

            PersistentCookieStore persistentCookieStore = new PersistentCookieStore(context);
            persistentCookieStore.clear();

            SharedPreferences sharedPreferences = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("USER_ACCESS_TOKEN");
            editor.remove("USER_TOKEN_EXPIRE_AT");
            editor.remove("USER_DEVICE_TOKEN");
            editor.commit();
        }
    }
}
