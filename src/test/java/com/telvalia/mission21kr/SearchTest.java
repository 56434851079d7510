package com.telvalia.mission21kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Runs the member searches, by name, by group and by kyogu and guyuk, from their screens through
 * to the result list, reading rows with column. The results and index helpers wait on the UI.
 * results waits until the list has any row. index waits until a spinner holds an item and then
 * gives its position for selection.
 */
public class SearchTest extends AppTest {

    private static ListView results(Activity search) {
        ListView list = search.findViewById(R.id.search_resuls_list);
        // Waits for at least one row, so this helper cannot check a search that finds nobody.
        waitFor("the search results", () -> list.getAdapter().getCount() > 0);
        return list;
    }

    private static int index(Spinner spinner, String item) {
        // A one-element array lets the lambda write the position. It stays -1 until the item
        // appears; with duplicate items, the last match wins.
        int[] at = {-1};
        waitFor(item + " in the spinner", () -> {
            for (int i = 0; i < spinner.getCount(); i++) if (item.equals(spinner.getItemAtPosition(i))) at[0] = i;
            return at[0] >= 0;
        });
        return at[0];
    }

    /** Job 3: a name part finds the members, sorted by name; a row opens the member card. */
    @Test
    public void findsMembersByNameAndOpensOne() {
        MainActivity main = start(MainActivity.class);
        ((EditText) main.findViewById(R.id.main_name)).setText("김");
        tap(main, R.id.main_search);
        Activity search = follow(main);
        ListView list = results(search);
        List<String> names = column(list, R.id.listitem);
        assertTrue(names.containsAll(Arrays.asList("김철수", "김민수")));
        assertFalse(names.contains("이영희"));
        List<String> sorted = new ArrayList<>(names);
        // String order compares UTF-16 code units. 김민수 sorts before 김철수 because 민 (U+BBFC) is
        // below 철 (U+CCA0), and the list must already be in that order.
        Collections.sort(sorted);
        assertEquals(sorted, names);

        // Tapping the row opens the member card, which must show the tapped name.
        tapRow(list, names.indexOf("김철수"));
        assertEquals("김철수", text(follow(search), R.id.memberinfo_name));
    }

    /** Job 4: the group list opens the members of 찬양대. */
    @Test
    public void findsMembersByGroup() {
        GroupActivity groups = start(GroupActivity.class);
        ListView list = groups.findViewById(R.id.GroupListView);
        // The group rows arrive after the screen starts, so the column is read again until 찬양대
        // appears.
        waitFor("the groups", () -> column(list, R.id.groupd_name).contains("찬양대"));
        tapRow(list, column(list, R.id.groupd_name).indexOf("찬양대"));
        List<String> names = column(results(follow(groups)), R.id.listitem);
        assertTrue(names.containsAll(Arrays.asList("김철수", "이영희", "최은혜")));
        assertFalse(names.contains("박지성"));
    }

    /** Job 5: kyogu then guyuk from the server lists that district's members with their numbers. */
    @Test
    public void findsMembersByDistrict() {
        GyoguyukActivity districts = start(GyoguyukActivity.class);
        Spinner kyogu = districts.findViewById(R.id.kyogu_spinner);
        kyogu.setSelection(index(kyogu, "2교구"));
        Spinner guyuk = districts.findViewById(R.id.guyuk_spinner);
        guyuk.setSelection(index(guyuk, "1구역"));
        // Idling the main looper runs the work the two selections queued, before the search is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        tap(districts, R.id.gyogu_search);
        ListView list = results(follow(districts));
        assertEquals(Arrays.asList("최은혜"), column(list, R.id.listitem));
        assertEquals(Arrays.asList("5"), column(list, R.id.listitem_pernum));
    }

    /** Job 5: after another kyogu, the search takes the guyuk the reloaded spinner shows at the same place. */
    @Test
    public void anotherKyoguSearchesTheGuyukShown() throws Exception {
        // Sets member 6's guyuk to 3구역 on the server for this test. The finally block puts back
        // 2구역, because the server keeps the change in memory for later tests.
        String move = "PersonInfoUpdateApp.php?churchcode=C001&personcode=6&guyuk=";
        rows(move + URLEncoder.encode("3구역", "UTF-8"));
        try {
            GyoguyukActivity districts = start(GyoguyukActivity.class);
            Spinner kyogu = districts.findViewById(R.id.kyogu_spinner);
            Spinner guyuk = districts.findViewById(R.id.guyuk_spinner);
            guyuk.setSelection(index(guyuk, "2구역"));
            shadowOf(Looper.getMainLooper()).idle();
            kyogu.setSelection(index(kyogu, "2교구"));
            // Waits for the reloaded guyuk spinner to contain 3구역. The position is not used; the
            // earlier selected position is expected to show it now.
            index(guyuk, "3구역");
            shadowOf(Looper.getMainLooper()).idle();
            tap(districts, R.id.gyogu_search);
            // The guyuk extra must be what the spinner shows after the reload, not the 2구역 chosen
            // before it.
            assertEquals("3구역", shadowOf(districts).getNextStartedActivity().getStringExtra("guyuk"));
        } finally {
            rows(move + URLEncoder.encode("2구역", "UTF-8"));
        }
    }
}
