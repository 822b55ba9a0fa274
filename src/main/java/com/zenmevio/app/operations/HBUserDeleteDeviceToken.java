/*
 * Unregisters from the API server the push token that HBUserCreateDeviceToken saved. getResponse
 * reads USER_DEVICE_TOKEN from USER_PREFERENCES and sends DELETE to endpoint plus
 * "/device_tokens/" plus the encoded token, with the persistent cookies. The outcome is only
 * logged. The saved preference is left as it is here.
 */
package com.zenmevio.app.operations;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.Header;

public class HBUserDeleteDeviceToken {

    private Context mContext;
    private String mEndpoint;

    public HBUserDeleteDeviceToken(Context context, String endpoint) {
        mContext = context;
        mEndpoint = endpoint;
    }

    public void getResponse() {
        String deviceToken = mContext.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getString("USER_DEVICE_TOKEN", null);
        // No saved token means registration never succeeded on this device, so there is nothing to
        // unregister and no request is sent.
        if (deviceToken == null) {
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        //The store is read now: logout clears the saved cookies right after this call
        client.setCookieStore(new PersistentCookieStore(mContext));
        // Uri.encode escapes characters such as '/' and ':', so the whole token stays one path
        // segment.
        client.delete(mContext, mEndpoint + "/device_tokens/" + Uri.encode(deviceToken), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i("HBUserDeleteDeviceToken", "getResponse : removed");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("HBUserDeleteDeviceToken", "getResponse : failed : " + statusCode, error);
            }
        });
    }
}
