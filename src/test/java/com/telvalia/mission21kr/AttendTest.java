/*
 * Drives the attendance screens against a live server and checks what they list, add and delete.
 * Each test starts a screen, waits until the server's answer shows in a list, acts on it, and then
 * checks both the screen and the server's own rows. The private helpers turn list rows and server
 * rows into the same "name service date" string, so a record written by one side can be looked up
 * on the other. Records that a test writes itself get a unique name or a random old date, so other
 * data cannot match them.
 */
package com.telvalia.mission21kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AttendTest extends AppTest {

    /** Taps datebtn and picks a day far from today; returns it as yyyy-MM-dd. */
    private static String pickFarDay(Activity screen) {
        // Opens the date picker, then runs the main looper so that the shown dialog fragment is
        // committed before it is looked up by its tag.
        tap(screen, R.id.datebtn);
        shadowOf(Looper.getMainLooper()).idle();
        // The offset is 0 to 35999 days, so the day falls between 1900-01-01 and mid-1998, well
        // before today and away from any dated test data. The fragment must implement
        // OnDateSetListener or the cast fails. Months are 0-based there, so March goes in as 2.
        LocalDate day = LocalDate.of(1900, 1, 1).plusDays(ThreadLocalRandom.current().nextInt(36000));
        ((DatePickerDialog.OnDateSetListener) screen.getFragmentManager().findFragmentByTag("datePicker"))
                .onDateSet(null, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        return day.toString();
    }

    /** What each row of an attendance list shows: "name service date". */
    private static List<String> shown(ListView list) {
        // Reads three columns and joins them by row index, which assumes all three have the same
        // length. A row comes out like "a1 주일예배 1950-03-04".
        List<String> names = column(list, R.id.attend_item_name), services = column(list, R.id.attend_item_prayname);
        List<String> dates = column(list, R.id.attend_item_date), rows = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) rows.add(names.get(i) + " " + services.get(i) + " " + dates.get(i));
        return rows;
    }

    /** The server's attendance rows as "name service date" ("-" for the call's failure). */
    private static List<String> held(String call) {
        try {
            // Builds each string in the same format as shown(), so server rows and list rows can
            // be compared directly.
            return rows(call).stream().map(r -> r.getChildText("Per_name") + " " + r.getChildText("PrayName") + " "
                    + r.getChildText("attendDay")).collect(Collectors.toList());
        } catch (Exception e) {
            // Any failure of the call becomes the single entry "-". It never equals a real row, so
            // a waiting condition just stays false instead of throwing.
            return List.of("-");
        }
    }

    private static String insert(String name, String service, String day) throws Exception {
        // Writes one record for person code 3, the same member whose list attendOf("3") opens.
        // Only the Korean service name is URL-encoded, because the names passed here are ASCII and
        // the day is yyyy-MM-dd.
        rows("AttendanceInsert.php?churchcode=C001&personcode=3&username=" + name + "&prayname="
                + URLEncoder.encode(service, "UTF-8") + "&attendday=" + day);
        // Returns the record in the format used by shown() and held(), so tests can wait for this
        // exact row.
        return name + " " + service + " " + day;
    }

    private static ActivityController<AttendActivity> attendOf(String perNum) throws Exception {
        // setup() takes the screen through create, start and resume, so its first load has already
        // begun when this returns.
        return Robolectric.buildActivity(AttendActivity.class, withMember(AttendActivity.class, perNum)).setup();
    }

    @Test
    public void listsAMembersAttendanceAndOpensARecord() throws Exception {
        AttendActivity attend = attendOf("1").get();
        ListView list = attend.findViewById(R.id.listView);
        // Expects member 1 to have a record for this service dated seven days before today, and
        // expects it to open as record "3".
        String seed = "김철수 수요예배 " + LocalDate.now().minusDays(7);
        waitFor("the records", () -> shown(list).contains(seed));
        // Taps the row by its position in the list that is shown now, because rows arrive in the
        // server's order.
        tapRow(list, shown(list).indexOf(seed));
        Activity detail = follow(attend);
        assertEquals(LocalDate.now().minusDays(7).toString(), text(detail, R.id.detail_date));
        assertEquals("수요예배", text(detail, R.id.detail_pray));
        assertEquals("3", detail.getIntent().getStringExtra("RecID"));
    }

    @Test
    public void addsAttendanceForAMember() throws Exception {
        ActivityController<AttendActivity> attend = attendOf("3");
        tap(attend.get(), R.id.button2);
        Activity add = follow(attend.get());
        Spinner services = add.findViewById(R.id.spinattendadd01);
        // The spinner fills from the server. Selecting before all three services have arrived
        // would pick the wrong entry or fail.
        waitFor("the services", () -> services.getCount() == 3);
        // Index 2 is the service that the expected row names.
        services.setSelection(2);
        String row = "김민수 금요기도회 " + pickFarDay(add);
        tap(add, R.id.add_ok);
        // Checked right after the tap: the add screen must stay open until the server has
        // answered.
        assertFalse("closed before the server answered", add.isFinishing());
        waitFor("the screen to close", add::isFinishing);
        assertEquals("저장되었습니다.", ShadowToast.getTextOfLatestToast());
        // The row names member 3 and the random day chosen above, so it matches only the record
        // just added.
        waitFor("the record on the server", () -> held("SearchAttendance.php?churchcode=C001&personcode=3").contains(row));
        // Pausing and resuming the list screen has to reload it; without that the new row would
        // not appear.
        attend.pause().resume();
        waitFor("the record listed", () -> shown(attend.get().findViewById(R.id.listView)).contains(row));
    }

    @Test
    public void deletesARecordFromItsDetail() throws Exception {
        // The nanoTime name makes the row unique. The old fixed date keeps it out of the
        // date-based searches that other tests use.
        String row = insert("del" + System.nanoTime(), "수요예배", "1950-03-04");
        ActivityController<AttendActivity> attend = attendOf("3");
        ListView list = attend.get().findViewById(R.id.listView);
        waitFor("the record", () -> shown(list).contains(row));
        tapRow(list, shown(list).indexOf(row));
        Activity detail = follow(attend.get());
        tap(detail, R.id.detailDelete);
        waitFor("the detail to close", detail::isFinishing);
        // Checked once, with no waiting. The record must already be gone by the time the detail
        // screen has closed.
        assertFalse(held("SearchAttendance.php?churchcode=C001&personcode=3").contains(row));
        attend.pause().resume();
        waitFor("the list without it", () -> !shown(list).contains(row));
    }

    @Test
    public void listsByDateAndServiceAndOpensAMember() {
        AttendSearchActivity search = start(AttendSearchActivity.class);
        ListView list = search.findViewById(R.id.search_resuls_list_name);
        Spinner services = search.findViewById(R.id.spinas01);
        // The search screen starts on today's date. The leading space lets the date be joined
        // straight onto "name service".
        String today = " " + LocalDate.now();
        waitFor("today's 주일예배", () -> shown(list).containsAll(List.of("김철수 주일예배" + today, "이영희 주일예배" + today)));
        // Changing the service reloads the list with no button tap.
        services.setSelection(2);
        waitFor("금요기도회", () -> shown(list).contains("박지성 금요기도회" + today));
        // Exactly one row is left, so the filter drops everything else for today.
        assertEquals(List.of("박지성"), column(list, R.id.attend_item_name));
        tapRow(list, shown(list).indexOf("박지성 금요기도회" + today));
        // Opening the member happens after a server reply, so the test waits until an activity has
        // been queued.
        waitFor("the member", () -> shadowOf(search).peekNextStartedActivity() != null);
        assertEquals("박지성", text(follow(search), R.id.memberinfo_name));
    }

    @Test
    public void deletesCheckedRecords() throws Exception {
        AttendSearchActivity search = start(AttendSearchActivity.class);
        ListView list = search.findViewById(R.id.search_resuls_list_name);
        // Waits for the first load before changing the date, so that load cannot refill the list
        // after the search below.
        waitFor("the services", () -> ((Spinner) search.findViewById(R.id.spinas01)).getCount() == 3);
        String day = pickFarDay(search);
        // Two records share the random day and service, and unique names keep them apart from any
        // others.
        List<String> mine = List.of(insert("a" + System.nanoTime(), "주일예배", day), insert("b" + System.nanoTime(), "주일예배", day));
        tap(search, R.id.attend_search_btn);
        waitFor("my records", () -> shown(list).containsAll(mine));
        // getView with no recycled view builds a fresh row for that position. Clicking its
        // checkbox only counts if the adapter keeps the checked state, and the delete button
        // relies on that state.
        for (String row : mine) list.getAdapter().getView(shown(list).indexOf(row), null, list).findViewById(R.id.checkbox).performClick();
        tap(search, R.id.delBtn);
        waitFor("the list without them", () -> shown(list).stream().noneMatch(mine::contains));
        // The same day at both ends of the range limits the server check to the one random day.
        String call = "SearchAttendList.php?churchcode=C001&keyword1=" + day + "&keyword2=" + day;
        assertTrue(held(call).stream().noneMatch(mine::contains));
    }

    @Test
    public void addsAttendanceForAGroup() throws Exception {
        AttendSearchActivity search = start(AttendSearchActivity.class);
        Spinner services = search.findViewById(R.id.spinas01);
        waitFor("the services", () -> services.getCount() == 3);
        // Index 1 is the service that the expected rows name.
        services.setSelection(1);
        String day = pickFarDay(search);
        tap(search, R.id.addBtn);
        Activity groups = follow(search);
        ListView groupList = groups.findViewById(R.id.GroupListView);
        waitFor("the groups", () -> column(groupList, R.id.groupd_name).contains("청년부"));
        tapRow(groupList, column(groupList, R.id.groupd_name).indexOf("청년부"));
        Activity members = follow(groups);
        waitFor("the members", () -> ((ListView) members.findViewById(R.id.search_resuls_list)).getAdapter().getCount() > 0);
        tap(members, R.id.allselectbtn);
        tap(members, R.id.addButton);
        // Builds the expected records from the server's members of group code 2, the group named
        // on screen. Each member gets one row for the chosen service and day.
        Set<String> expected = rows("SearchPersonGroup.php?churchcode=C001&groupcode=2").stream()
                .map(m -> m.getChildText("NAME") + " 수요예배 " + day).collect(Collectors.toSet());
        String call = "SearchAttendList.php?churchcode=C001&keyword1=" + day + "&keyword2=" + day;
        // Comparing sets ignores order. It also requires that nothing else is stored on that
        // random day, and the random day makes that unlikely.
        waitFor("a record for each member", () -> Set.copyOf(held(call)).equals(expected));
    }

    @Test
    public void keepsTheChecksAfterOpeningAMember() {
        // Starts the member picker directly from an intent carrying the three extras it reads,
        // without going through the group screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendAddListActivity.class)
                .putExtra("groupcode", "청년부").putExtra("prayname", "수요예배").putExtra("attendday", "1950-03-04");
        ActivityController<AttendAddListActivity> members = Robolectric.buildActivity(AttendAddListActivity.class, intent).setup();
        ListView list = members.get().findViewById(R.id.search_resuls_list);
        // At least two rows are needed, because row 1 is used below.
        waitFor("the members", () -> list.getAdapter().getCount() > 1);
        list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox).performClick();
        // Tapping the row opens something else. The pause and resume below then stand in for
        // coming back from it.
        tapRow(list, 1);
        members.pause().resume();
        waitFor("the members", () -> list.getAdapter().getCount() > 1);
        // The tick on row 1 has to survive the reload that follows resume.
        assertTrue("the check kept", ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox)).isChecked());
    }
}
