/*
 * Robolectric tests of MainActivity as seen through its main WebView, its swipe-refresh layout,
 * and the intents, permission requests, downloads and dialogs it produces. setUp launches the
 * activity with a plain main intent and caches the WebViewClient and WebChromeClient that
 * MainActivity installed. Each test then calls those clients directly instead of loading real
 * pages. The helpers build launch intents, fake resource requests and window-open messages, and
 * they run the main looper's queued work. start and request are public static because
 * DeviceTokenTest reuses them.
 */
package com.zenmevio.app.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;
import android.widget.TextView;

import com.zenmevio.app.R;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The page the activity must open when it gets no usable push link.
     */
    private static final String HOME = "http://localhost:3000/";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadow;
    private WebViewClient client;
    private WebChromeClient chrome;
    private SwipeRefreshLayout refresh;

    @Before
    public void setUp() {
        activity = start(null);
        webView = activity.findViewById(R.id.mainWebView);
        shadow = shadowOf(webView);
        client = shadow.getWebViewClient();
        chrome = shadow.getWebChromeClient();
        refresh = activity.findViewById(R.id.swiperefresh);
    }

    /**
     * setup() takes the activity through create, start and resume. A non-null linkUrl goes into
     * the link_url extra, as a tapped push message carries it.
     */
    public static MainActivity start(String linkUrl) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (linkUrl != null) {
            intent.putExtra("link_url", linkUrl);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * No page is really loaded, so the URL last passed to the main WebView is read from its
     * shadow.
     */
    static String openedUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.mainWebView)).getLastLoadedUrl();
    }

    /**
     * A dynamic proxy answers getUrl with the parsed url and every other method with false. It
     * therefore only fits the interface's boolean methods, and the code under test may call
     * nothing else on it.
     */
    public static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : false);
    }

    /**
     * Runs the tasks queued on the main looper, such as posted runnables and broadcast deliveries,
     * which otherwise stay pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Besides the start page, supportMultipleWindows must be on, because without it
     * onCreateWindow, which the pop-up tests rely on, is never called.
     */
    @Test
    public void launchOpensHomeWithItsSettings() {
        assertEquals(HOME, shadow.getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.supportMultipleWindows());
        assertEquals(activity.getResources().getColor(R.color.colorPrimary), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void pushLinkOpensOnlyANetworkUrl() {
        // A network link is loaded as given, while a file link falls back to HOME.
        assertEquals("https://example.org/news", openedUrl(start("https://example.org/news")));
        assertEquals(HOME, openedUrl(start("file:///sdcard/news.html")));
    }

    @Test
    public void refreshReloadsAndFollowsThePageLoad() throws Exception {
        shadow.pushEntryToHistory("https://net.example/feed");
        // The layout has no getter for its refresh listener and a swipe can't be simulated here,
        // so the listener is read from the private mListener field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertEquals("https://net.example/feed", shadow.getLastLoadedUrl());

        // While a page loads, the layout is disabled. Finishing the load stops the spinner and
        // enables the layout again.
        refresh.setRefreshing(true);
        client.onPageStarted(webView, "https://net.example/feed", null);
        assertFalse(refresh.isEnabled());
        client.onPageFinished(webView, "https://net.example/feed");
        assertFalse(refresh.isRefreshing());
        assertTrue(refresh.isEnabled());

        refresh.setRefreshing(true);
        // A failed load, here a connection error, must stop the spinner too, or it would spin
        // forever.
        client.onReceivedError(webView, request("https://net.example/feed"), new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return "offline";
            }
        });
        assertFalse(refresh.isRefreshing());
    }

    /**
     * The first back press closes an open pop-up, removing it from the main WebView and destroying
     * it, even though history could go back. Only the second press calls goBack.
     */
    @Test
    public void backClosesPopUpFirstThenGoesBack() throws Exception {
        WebView popUp = openPopUp();
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(0, webView.getChildCount());
        assertTrue(shadowOf(popUp).wasDestroyCalled());
        assertEquals(0, shadow.getGoBackInvocations());

        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
    }

    /**
     * A move event makes the activity ask the page, through evaluateJavascript, whether the
     * scroll-desactivated class is on its body. A "true" answer disables refresh.
     */
    @Test
    public void touchAtTopAsksPageForBurgerMenuAndHoldsRefreshWhileOpen() {
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
        assertEquals("$(\"body.scroll-desactivated\").length == 1", shadow.getLastEvaluatedJavascript());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(refresh.isEnabled());

        ValueCallback<String> asked = shadow.getLastEvaluatedJavascriptCallback();
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A later touch must send a new question with a new callback, and a "false" answer enables
        // refresh again.
        assertNotSame(asked, shadow.getLastEvaluatedJavascriptCallback());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(refresh.isEnabled());
    }

    /**
     * The download listener first only requests WRITE_EXTERNAL_STORAGE. The file is enqueued only
     * after a granted result, with the source URL and a destination in the Download folder named
     * after the last path segment, here report.pdf.
     */
    @Test
    public void downloadAsksForStorageThenEnqueuesAndTellsWhenDone() {
        shadow.getDownloadListener().onDownloadStart("https://net.example/files/report.pdf", "agent", null, "application/pdf", 10);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("https://net.example/files/report.pdf", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/report.pdf"));

        // The completion broadcast is delivered only after idling. The activity is then expected
        // to show hb_download_file in a Snackbar on myCoordinatorLayout.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        TextView message = activity.findViewById(R.id.myCoordinatorLayout).findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.hb_download_file), message.getText().toString());
    }

    @Test
    public void uploadHandsBackPickedFileOrPhotoAndNothingOnCancel() {
        List<Uri[]> received = new ArrayList<>();
        // Returning true means the activity takes over the callback. It must also start a chooser
        // for a result.
        assertTrue(chrome.onShowFileChooser(webView, received::add, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A picked file comes back as the result data and reaches the callback as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/7")));
        assertEquals("content://files/7", received.get(0)[0].toString());

        // For the photo round, a camera activity answering IMAGE_CAPTURE is registered, the
        // Pictures folder is created for the image file, and MediaScanner is installed as the
        // media provider.
        ComponentName camera = new ComponentName("camera.example", "camera.example.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        chrome.onShowFileChooser(webView, received::add, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_OK with no data means the camera wrote the photo, so the callback gets the file
        // the activity created, a file: URI named img_*.jpg.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(received.get(1)[0].toString().matches("file:.*/img_.*\\.jpg"));

        chrome.onShowFileChooser(webView, received::add, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelling hands null to the callback. A further result afterwards must not call the
        // callback again, so received keeps three entries.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(received.get(2));
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(3, received.size());
    }

    /** The device's media provider, which registers the camera's file as the system does for apps targeting SDK 28. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Every call, whatever its method, returns the same content URI under EXTRA_STREAM. The
         * other operations return null or 0.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return scanned;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The scheme or extension decides the handling: mailto opens SENDTO, tel opens DIAL, and .pdf
     * or .mp3 opens VIEW with a PDF or any-audio type. Each of these overrides the load. An
     * ordinary page returns false and starts nothing.
     */
    @Test
    public void mailPhonePdfAndMp3LinksOpenTheirApps() {
        assertOpens("mailto:team@net.example", Intent.ACTION_SENDTO, null);
        assertOpens("tel:+15551234", Intent.ACTION_DIAL, null);
        assertOpens("https://net.example/guide.pdf", Intent.ACTION_VIEW, "application/pdf");
        assertOpens("https://net.example/talk.mp3", Intent.ACTION_VIEW, "audio/*");
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://net.example/feed")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Checks that the load was taken over and that the next started intent carries the expected
     * action, the whole URL as data, and the MIME type or null.
     */
    private void assertOpens(String url, String action, String type) {
        assertTrue(client.shouldOverrideUrlLoading(webView, request(url)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(url, started.getDataString());
        assertEquals(type, started.getType());
    }

    /**
     * The hbnative aroundme link starts AroundMeActivity with NetworkHost set to the current
     * page's scheme and host, without its path. AroundMeActivity then loads that host plus
     * "/aroundme" and requests fine location.
     */
    @Test
    public void aroundMeOpensTheAroundMePageOfTheCurrentHost() {
        shadow.pushEntryToHistory("https://net.example/feed");
        assertTrue(client.shouldOverrideUrlLoading(webView, request("hbnative://aroundme")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AroundMeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://net.example", started.getStringExtra("NetworkHost"));

        AroundMeActivity aroundMe = Robolectric.buildActivity(AroundMeActivity.class, started).setup().get();
        // AroundMeActivity sets a bare WebView as its content view, so that WebView is the first
        // child of android.R.id.content.
        WebView page = (WebView) ((ViewGroup) aroundMe.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://net.example/aroundme", shadowOf(page).getLastLoadedUrl());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(aroundMe).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Opens a window from the page; link is the href under focus, as Chromium hands it with the view's handler. */
    private WebView.WebViewTransport openWindow(String link) throws Exception {
        // For the length of one onCreateWindow call, the WebView's private provider is swapped for
        // a proxy, so the activity's requestFocusNodeHref and getHandler calls can be answered
        // here.
        Field field = WebView.class.getDeclaredField("mProvider");
        field.setAccessible(true);
        WebViewProvider provider = (WebViewProvider) field.get(webView);
        WebViewProvider.ViewDelegate delegate = provider.getViewDelegate();
        ClassLoader loader = WebView.class.getClassLoader();
        // getHandler returns the handler it is given, so a message the activity builds goes back
        // to that handler. Every other call goes to the real delegate.
        Object handing = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewProvider.ViewDelegate.class},
                (proxy, method, args) -> method.getName().equals("getHandler") ? args[0] : method.invoke(delegate, args));
        field.set(webView, Proxy.newProxyInstance(loader, new Class<?>[]{WebViewProvider.class}, (proxy, method, args) -> {
            if (method.getName().equals("requestFocusNodeHref")) {
                ((Message) args[0]).getData().putString("url", link);
            }
            return method.getName().equals("getViewDelegate") ? handing : method.invoke(provider, args);
        }));
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // With no link, the activity must accept the window (true) and place a pop-up WebView in
        // the transport. With a link, it must return false and use the embedded browser instead.
        assertEquals(link == null, chrome.onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        // The real provider is put back before idling, so the work posted during the call runs
        // against the normal WebView.
        field.set(webView, provider);
        idle();
        return transport;
    }

    /**
     * A window without a link must become a pop-up WebView added as the main WebView's first
     * child.
     */
    private WebView openPopUp() throws Exception {
        WebView popUp = openWindow(null).getWebView();
        assertSame(popUp, webView.getChildAt(0));
        return popUp;
    }

    /**
     * Starting a load in the pop-up must remove the pop-up from the main WebView and show the
     * HBBrowserAlertDialog fragment, which is returned so it can be inspected.
     */
    private DialogFragment loadInPopUp(String url) throws Exception {
        WebView popUp = openPopUp();
        shadowOf(popUp).getWebViewClient().onPageStarted(popUp, url, null);
        idle();
        assertEquals(0, webView.getChildCount());
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HBBrowserAlertDialog");
    }

    /**
     * A depth-first search, needed because the dialog's WebView sits inside AlertDialog's own
     * layout. It returns null when the tree has no WebView.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void popUpLoadingAPageOrWindowWithLinkOpensOneEmbeddedBrowserAtATime() throws Exception {
        DialogFragment browser = loadInPopUp("https://other.example/event");
        WebView page = findWebView(browser.getDialog().getWindow().getDecorView());
        assertEquals("https://other.example/event", shadowOf(page).getLastLoadedUrl());

        // While the browser is open, a second pop-up load must reuse the same fragment rather than
        // stack another.
        assertSame(browser, loadInPopUp("https://other.example/second"));

        ((AlertDialog) browser.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(MainActivity.isEmbeddedBrowserOpen);
        openWindow("https://other.example/third");
        DialogFragment next = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HBBrowserAlertDialog");
        assertEquals("https://other.example/third", shadowOf(findWebView(next.getDialog().getWindow().getDecorView())).getLastLoadedUrl());
        // Dismissing also clears the static isEmbeddedBrowserOpen flag, so it is not left set
        // after the test.
        next.dismiss();
        idle();
    }

    /**
     * Both when a page becomes visible and when it finishes, the activity sets
     * window.mobile_option by loading a javascript: URL. The first URL is a plain assignment and
     * the second wraps it in a function. Both list aroundme as the only option.
     */
    @Test
    public void eachPageIsToldTheNativeOptions() {
        client.onPageCommitVisible(webView, "https://net.example/feed");
        assertEquals("javascript:window.mobile_option = ['aroundme']", shadow.getLastLoadedUrl());
        client.onPageFinished(webView, "https://net.example/feed");
        assertEquals("javascript:(function() { window.mobile_option = ['aroundme']})()", shadow.getLastLoadedUrl());
    }
}
