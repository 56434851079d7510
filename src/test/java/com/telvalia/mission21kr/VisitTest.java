package com.telvalia.mission21kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.time.LocalDate;

import org.jdom2.Element;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Covers member 1's visit screens for family F001: the list, adding with an SMS report, the detail
 * with delete, and editing. The helpers seed and check through the server. addVisit inserts a
 * visit directly with SimbangInsert.php, onServer looks for a subject among the family's visits,
 * and listed waits until a subject shows in the list's subject column. Subjects carry
 * System.nanoTime, so each test finds its own rows even though the server keeps inserts in memory
 * between tests.
 */
public class VisitTest extends AppTest {

    /** Puts a visit of family F001 dated today, pastor Lee, on the server; returns its unique subject. */
    static String addVisit(String memo) throws Exception {
        String subject = "visit-" + System.nanoTime();
        // Only the name is URL-encoded; subject and memo go in raw, so callers pass plain ASCII
        // such as memo-12.
        rows("SimbangInsert.php?churchcode=C001&sbcode=F001&sbname=" + URLEncoder.encode("김철수", "UTF-8")
                + "&sbpastor=Lee&sbdate=" + LocalDate.now() + "&sbsubject=" + subject + "&sbmemo=" + memo);
        return subject;
    }

    static boolean onServer(String subject) {
        try {
            // The checked exception is wrapped so that this can be used inside a waitFor
            // condition.
            return rows("getSimbangInfo.php?churchcode=C001&familycode=F001").stream()
                    .anyMatch(v -> v.getChildText("sb_subject").equals(subject));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static ListView listed(Activity visits, String subject) {
        ListView list = visits.findViewById(R.id.listView);
        // The subject column, visit_item_3, identifies a row. Date, pastor and name sit in items
        // 1, 2 and 4.
        waitFor("the visit " + subject, () -> column(list, R.id.visit_item_3).contains(subject));
        return list;
    }

    private static VisitActivity visits() throws Exception {
        return start(VisitActivity.class, withMember(VisitActivity.class, "1"));
    }

    /** Opens the visit from member 1's visit list and waits for its memo. */
    private static Activity open(String subject, String memo) throws Exception {
        VisitActivity visits = visits();
        ListView list = listed(visits, subject);
        tapRow(list, column(list, R.id.visit_item_3).indexOf(subject));
        Activity info = follow(visits);
        // Only the memo is awaited here; the callers assert the other detail fields.
        waitFor("the memo", () -> text(info, R.id.visit_content).equals(memo));
        return info;
    }

    private static void assertSmsReport(Intent sms) {
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // Both report buttons must start a view intent with the SMS MIME type and a body that
        // begins with the [심방보고] tag.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertTrue(sms.getStringExtra("sms_body").startsWith("[심방보고]"));
    }

    /** Job 10: the family's visits, and the call button dials the member. */
    @Test
    public void listsTheFamilysVisitsAndDials() throws Exception {
        VisitActivity visits = visits();
        ListView list = listed(visits, "대심방");
        int row = column(list, R.id.visit_item_3).indexOf("대심방");
        // Seeded visit 1 supplies the date of the 대심방 row. The list shows the date minus its first
        // two characters, so 2024-05-06 becomes 24-05-06.
        Element seed = rows("SimbangDetail.php?churchcode=C001&idcode=1").get(0);
        assertEquals(seed.getChildText("sb_date").substring(2), column(list, R.id.visit_item_1).get(row));
        assertEquals("박목사", column(list, R.id.visit_item_2).get(row));
        assertEquals("김철수", column(list, R.id.visit_item_4).get(row));
        assertTrue(column(list, R.id.visit_item_3).contains("새가족 심방"));
        assertFalse(column(list, R.id.visit_item_3).contains("병문안"));

        tap(visits, R.id.button);
        Intent dial = shadowOf(visits).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries member 1's number as a tel: URI and does not place the call.
        assertEquals("tel:010-1111-2222", dial.getDataString());
    }

    /** Job 11: the added visit is in the list that opens, and the SMS report starts. */
    @Test
    public void addsAVisitWithSmsReport() throws Exception {
        VisitActivity visits = visits();
        tap(visits, R.id.button2);
        Activity add = follow(visits);
        String subject = "added-" + System.nanoTime();
        ((TextView) add.findViewById(R.id.name)).setText("Kim");
        ((TextView) add.findViewById(R.id.subject)).setText(subject);
        ((TextView) add.findViewById(R.id.memo)).setText("memo-11");
        // The checkbox is ticked before saving, and the SMS report is then expected from the tap
        // on add_ok.
        tap(add, R.id.checkBox);
        tap(add, R.id.add_ok);
        // Right after the tap there is no toast yet and the screen stays open. The saved message
        // and the finish come only after the server answers, which the later waits cover.
        assertNull("saved is told only once the server answers", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // The SMS activity is already started, before the insert is seen on the server.
        assertSmsReport(shadowOf(add).getNextStartedActivity());
        waitFor("the insert", () -> onServer(subject));
        waitFor("the saved message", () -> "저장되었습니다.".equals(ShadowToast.getTextOfLatestToast()) && add.isFinishing());
        // The finished add screen leads to the list, where the text typed into the name field
        // appears in the pastor column, item 2.
        ListView list = listed(follow(add), subject);
        assertEquals("Kim", column(list, R.id.visit_item_2).get(column(list, R.id.visit_item_3).indexOf(subject)));
    }

    /** Job 12: the detail with its memo, the SMS report, and delete. */
    @Test
    public void showsReportsAndDeletesAVisit() throws Exception {
        String subject = addVisit("memo-12");
        Activity info = open(subject, "memo-12");
        // addVisit dated the visit today and named pastor Lee.
        assertEquals(LocalDate.now().toString(), text(info, R.id.visit_day));
        assertEquals("Lee", text(info, R.id.visit_name));
        assertEquals(subject, text(info, R.id.visit_subject));
        tap(info, R.id.send);
        assertSmsReport(shadowOf(info).getNextStartedActivity());

        tap(info, R.id.delete);
        // Delete ends by starting the visit list; peek leaves that intent queued for follow.
        waitFor("the visit list", () -> shadowOf(info).peekNextStartedActivity() != null);
        // 대심방 is a seeded visit, so waiting for it shows that the list has loaded before the
        // deleted subject's absence is asserted.
        ListView list = listed(follow(info), "대심방");
        assertFalse(column(list, R.id.visit_item_3).contains(subject));
        assertFalse(onServer(subject));
    }

    /** Job 13: edit subject and memo, see and hold the new values. */
    @Test
    public void editsAVisit() throws Exception {
        String subject = addVisit("memo-13");
        Activity info = open(subject, "memo-13");
        tap(info, R.id.modify);
        Activity edit = follow(info);
        assertEquals(subject, text(edit, R.id.visit_subject));
        assertEquals("memo-13", text(edit, R.id.visit_memo));
        ((TextView) edit.findViewById(R.id.visit_subject)).setText(subject + "-edited");
        ((TextView) edit.findViewById(R.id.visit_memo)).setText("memo-13-edited");
        tap(edit, R.id.edit_save);

        // Saving starts the detail screen again. Its memo is filled later, hence the separate wait
        // below.
        waitFor("the saved visit", () -> shadowOf(edit).peekNextStartedActivity() != null);
        Activity saved = follow(edit);
        assertEquals(subject + "-edited", text(saved, R.id.visit_subject));
        waitFor("the saved memo", () -> text(saved, R.id.visit_content).equals("memo-13-edited"));
        assertTrue(onServer(subject + "-edited"));
    }
}
