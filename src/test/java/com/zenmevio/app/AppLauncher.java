package com.zenmevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zenmevio.app.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host's part: starts MainActivity as the launcher icon does, or as a tapped push message with -Dlink_url=URL. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("link_url") != null) {
            intent.putExtra("link_url", System.getProperty("link_url"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println(shadowOf((WebView) activity.findViewById(R.id.mainWebView)).getLastLoadedUrl());
    }
}
