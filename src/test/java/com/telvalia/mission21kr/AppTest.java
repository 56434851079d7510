package com.telvalia.mission21kr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What every job's test shares: a logged-in church, the stand-in server (stubs/) and the taps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String CHURCH = "http://127.0.0.1/church/";

    /** As LoginActivity leaves it after a good login. */
    @Before
    public void loggedIn() {
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF1", 0).edit()
                .putString("loginid", "pastor").putString("ccode", "C001").commit();
    }

    /** Idles the main looper until the condition holds: the server answers on other threads. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Opens the screen that `from` started last, as Android would. */
    static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The member row the server holds, as the list screens hand it on in "object". */
    static Element member(String perNum) throws Exception {
        return rows("SearchPersonNumber.php?churchcode=C001&personcode=" + perNum).get(0);
    }

    static Intent withMember(Class<? extends Activity> screen, String perNum) throws Exception {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("object", member(perNum));
    }

    /** Reads the server's rows directly: what it holds now. */
    static List<Element> rows(String call) throws Exception {
        try (InputStream in = new URL(CHURCH + call).openStream()) {
            return new ArrayList<>(new SAXBuilder().build(in).getRootElement().getChildren());
        }
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** The texts a list shows in the view `id` of each row. */
    static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    static void tapRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
    }
}
