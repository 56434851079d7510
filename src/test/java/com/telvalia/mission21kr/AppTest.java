/*
 * Base class for Robolectric screen tests. Each test starts logged in as church C001, drives
 * screens by tapping views and list rows, and follows started intents into the next screen.
 * Helpers read the server's XML directly from CHURCH to build member extras and to check what the
 * screens show. The app's requests complete on other threads, so waitFor idles the main looper in
 * a loop until a condition holds or 15 seconds pass. Gallery answers content queries with one
 * picture path so that a pick result can be fed back to a screen.
 */
package com.telvalia.mission21kr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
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
    /**
     * Base URL for direct reads; the loopback address places the server on the test machine.
     */
    static final String CHURCH = "http://127.0.0.1/church/";

    /** As LoginActivity leaves it after a good login. */
    @Before
    public void loggedIn() {
        // Written before each test so every screen that reads ccode finds C001.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF1", 0).edit()
                .putString("loginid", "pastor").putString("ccode", "C001").commit();
    }

    /** Idles the main looper until the condition holds: the server answers on other threads. */
    static void waitFor(String what, BooleanSupplier condition) {
        // 15-second limit; the loop idles the looper, checks the condition, and then sleeps 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs callbacks posted to the main thread, e.g. HTTP success handlers, before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // fail throws an AssertionError, which is what ends the loop on timeout.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume, so requests made in onResume
        // have already been sent when this returns.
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
            // The target class comes from the intent's component name, and the same intent is
            // passed on so its extras reach the new screen.
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The member row the server holds, as the list screens hand it on in "object". */
    static Element member(String perNum) throws Exception {
        // Takes the first row of the lookup by person number, the same element shape the app
        // passes in "object".
        return rows("SearchPersonNumber.php?churchcode=C001&personcode=" + perNum).get(0);
    }

    static Intent withMember(Class<? extends Activity> screen, String perNum) throws Exception {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("object", member(perNum));
    }

    /** Reads the server's rows directly: what it holds now. */
    static List<Element> rows(String call) throws Exception {
        try (InputStream in = new URL(CHURCH + call).openStream()) {
            // The children are copied out of the parsed document's child list into a plain
            // ArrayList.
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
            // Passing a null convertView inflates a fresh row for each index, so the list need not
            // be laid out on screen.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    static void tapRow(ListView list, int position) {
        // performItemClick needs a row view, so a fresh one is built, and position also serves as
        // the row id.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
    }

    /** The phone's gallery: answers MediaStore's DATA column with a picture file the test wrote. */
    public static class Gallery extends ContentProvider {
        /**
         * Path that query returns; it is static because Robolectric creates the provider instance
         * itself.
         */
        static String picture;

        /** What the gallery hands back when the user picks a picture. */
        static Intent pick() throws Exception {
            File file = File.createTempFile("picked", ".jpg");
            // Copies the face image from stubs into a temp file, so each pick gets its own path.
            Files.copy(Paths.get("stubs/photo/person/C001/face1.jpg"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            picture = file.getPath();
            Robolectric.setupContentProvider(Gallery.class, "gallery");
            return new Intent().setData(Uri.parse("content://gallery/images/1"));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its URI or projection, returns one row holding only the DATA
            // column.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picture});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
