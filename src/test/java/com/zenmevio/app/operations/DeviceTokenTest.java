/*
 * Drives MainActivity's device-token registration and logout against ApiServer on port 3000 and
 * checks the server's token set, the persistent cookie store and USER_PREFERENCES. The server is
 * started only once per JVM through the static flag, because a second bind to the same port would
 * fail. The HTTP client's callbacks are posted to the main looper, so await sleeps and idles that
 * looper until the expected state appears.
 */
package com.zenmevio.app.operations;

import static com.zenmevio.app.activities.MainActivityTest.request;
import static com.zenmevio.app.activities.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import apistub.ApiServer;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.PersistentCookieStore;
import com.zenmevio.app.R;
import com.zenmevio.app.activities.MainActivity;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceTokenTest {

    private static final String HOME = "http://localhost:3000/";
    private static boolean serverStarted;

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private SharedPreferences preferences;
    /**
     * getInstance returns one shared instance, so this is the same token the activity sends.
     */
    private final String token = FirebaseInstanceId.getInstance().getToken();

    @Before
    public void setUp() throws Exception {
        if (!serverStarted) {
            ApiServer.start(3000);
            serverStarted = true;
        }
        activity = start(null);
        webView = activity.findViewById(R.id.mainWebView);
        client = shadowOf(webView).getWebViewClient();
        preferences = activity.getSharedPreferences("USER_PREFERENCES", MainActivity.MODE_PRIVATE);
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, and idles the main looper each time so
     * that posted callbacks run. The test fails if the condition is still false after that.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void signedInPageRegistersTheDeviceAndLogoutUnregistersIt() throws Exception {
        // The remember_user_token cookie marks the page as signed in. After the finished page, the
        // token must end up both saved locally and known to the server.
        CookieManager.getInstance().setCookie(HOME, "remember_user_token=abc");
        client.onPageFinished(webView, HOME);
        await(() -> token.equals(preferences.getString("USER_DEVICE_TOKEN", null)));
        assertTrue(ApiServer.TOKENS.contains(token));

        // Extra entries are saved so the test can check that sign-out clears the whole preferences
        // file, not just the device token.
        preferences.edit().putString("USER_ACCESS_TOKEN", "access").putString("USER_TOKEN_EXPIRE_AT", "soon").commit();
        // The sign-out link is not overridden (false), but it must still unregister the token,
        // empty the cookie store and clear the preferences.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(HOME + "sign-out")));
        await(() -> !ApiServer.TOKENS.contains(token));
        assertTrue(new PersistentCookieStore(activity).getCookies().isEmpty());
        assertTrue(preferences.getAll().isEmpty());
    }

    @Test
    public void pageWithoutRememberTokenOnlyCopiesItsCookies() {
        // Without remember_user_token, the WebView cookies are still copied into the persistent
        // store unchanged, but nothing logged under HBWebViewClient may mention
        // has_remember_user_token.
        CookieManager.getInstance().setCookie(HOME, "session=czE=");
        client.onPageFinished(webView, HOME);
        Cookie copied = new PersistentCookieStore(activity).getCookies().get(0);
        assertEquals("session", copied.getName());
        assertEquals("czE=", copied.getValue());
        assertTrue(ShadowLog.getLogsForTag("HBWebViewClient").stream().noneMatch(log -> log.msg.contains("has_remember_user_token")));
    }

    /**
     * A direct call without a login cookie gets 401 from the server, which is logged as an error
     * with that status, and no token is saved.
     */
    @Test
    public void refusedRegistrationSavesNoToken() throws Exception {
        new HBUserCreateDeviceToken(activity, activity.getString(R.string.hb_api_endpoint)).getResponse();
        await(() -> ShadowLog.getLogsForTag("HBUserCreateDeviceToken").stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains("401")));
        assertNull(preferences.getString("USER_DEVICE_TOKEN", null));
    }
}
