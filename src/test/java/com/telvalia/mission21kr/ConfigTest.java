/*
 * Checks the settings screen: the version and login id it shows, the browser intent from its web
 * button, and the store version check, which updates the label and saves the version to
 * preferences. A second test checks that the version lookup returns an empty string for a package
 * the store does not know.
 */
package com.telvalia.mission21kr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConfigTest extends AppTest {

    @Test
    public void showsVersionAndLoginOpensWebAndChecksTheStore() {
        ConfigActivity config = start(ConfigActivity.class);
        assertEquals("현재버전: 1.0", text(config, R.id.tv_version));
        assertEquals("pastor", text(config, R.id.logid));

        tap(config, R.id.mobileweb);
        Intent web = shadowOf(config).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://www.church-portal.example"), web.getData());

        // Mode 0 is MODE_PRIVATE, and "PREF1" is the file where the check stores "versionp".
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PREF1", 0);
        tap(config, R.id.vcehck);
        waitFor("the store's version", () -> "최신버전: 1.0 ( 최신버전 사용중 )".equals(text(config, R.id.tv_version)));
        assertEquals("1.0", prefs.getString("versionp", null));
    }

    @Test
    public void storeVersionIsEmptyForAnUnknownPackage() {
        // nanoTime makes the package name one that cannot exist.
        assertEquals("", new MarketVersionChecker().getMarketVersion("example.unknown" + System.nanoTime()));
    }
}
