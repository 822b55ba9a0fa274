/*
 * Registers this device's Firebase push token with the API server and keeps a local copy once the
 * server accepts it. getResponse posts the token as the device_token form field to endpoint plus
 * "/device_tokens", sending the cookies from the app's persistent cookie store. Only the success
 * callback writes the token under USER_DEVICE_TOKEN in USER_PREFERENCES, where
 * HBUserDeleteDeviceToken reads it. A failure is only logged with its status code.
 */
package com.zenmevio.app.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class HBUserCreateDeviceToken {

    private Context mContext;
    private String mEndpoint;

    public HBUserCreateDeviceToken(Context context, String endpoint) {
        mContext = context;
        mEndpoint = endpoint;
    }

    public void getResponse() {
        final String deviceToken = FirebaseInstanceId.getInstance().getToken();
        AsyncHttpClient client = new AsyncHttpClient();
        // The login comes from these stored cookies. DeviceTokenTest expects a 401 when they hold
        // no remember_user_token, and then nothing is saved.
        client.setCookieStore(new PersistentCookieStore(mContext));
        client.post(mContext, mEndpoint + "/device_tokens", new RequestParams("device_token", deviceToken), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                SharedPreferences.Editor editor = mContext.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit();
                editor.putString("USER_DEVICE_TOKEN", deviceToken);
                // commit writes synchronously, so the token can be read as soon as the callback
                // returns.
                editor.commit();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("HBUserCreateDeviceToken", "getResponse : failed : " + statusCode, error);
            }
        });
    }
}
