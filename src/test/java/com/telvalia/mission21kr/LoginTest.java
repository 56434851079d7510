/*
 * Checks the login flow and the main menu. A good login stores the church code and opens the main
 * menu, from which the settings screen logs out back to the login screen. A wrong password shows
 * an alert and opens nothing. Each menu button must open its own screen.
 */
package com.telvalia.mission21kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTest {

    /**
     * Types the id and password into the login screen and taps login; the result comes later,
     * after the server replies.
     */
    private LoginActivity login(String id, String password) {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.loginid)).setText(id);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        tap(login, R.id.login_btn);
        return login;
    }

    @Test
    public void logsInThenLogsOutFromSettings() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PREF1", 0);
        // Clearing first means the church code checked below can only come from this login.
        prefs.edit().clear().commit();

        LoginActivity login = login("pastor", "1234");
        waitFor("the main menu", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("C001", prefs.getString("ccode", ""));
        Activity main = follow(login);
        assertTrue(main instanceof MainActivity);

        tap(main, R.id.main_config);
        Activity config = follow(main);
        assertEquals("pastor", text(config, R.id.logid));
        tap(config, R.id.logout);
        Intent next = shadowOf(config).getNextStartedActivity();
        // Logging out must start the login screen again.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsAnAlertAndStays() {
        LoginActivity login = login("pastor", "wrong");
        waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("로그인 오류", shadowOf(alert).getTitle().toString());
        // No next screen was queued, so a failed login stays on the login screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void mainMenuOpensEveryFeature() {
        MainActivity main = start(MainActivity.class);
        int[] buttons = {R.id.main_group, R.id.main_gyoguyuk, R.id.main_birth, R.id.main_simbang,
                R.id.main_attend, R.id.main_album, R.id.main_config};
        // Paired with buttons by index, so both arrays must keep the same length and order.
        Class<?>[] screens = {GroupActivity.class, GyoguyukActivity.class, BirthActivity.class, SimbangActivity.class,
                AttendSearchActivity.class, Pic_View.class, ConfigActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            tap(main, buttons[i]);
            assertEquals(screens[i].getName(), follow(main).getClass().getName());
        }
    }
}
