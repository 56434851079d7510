/*
 * Checks the date-driven screens: birthdays by week, day and month, and pastoral visits by day,
 * month and quarter. Each filter is tapped in turn and the list is compared with the records
 * expected in that range. Another test calls the birthday date helpers directly with fixed dates
 * and with dates built from today.
 */
package com.telvalia.mission21kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DataSetObserver;
import android.widget.ListView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DateScreensTest extends AppTest {

    /** Job 19: this week's, today's and this month's birthdays; a row opens the member. */
    @Test
    public void birthdaysByWeekDayAndMonth() {
        BirthActivity birth = start(BirthActivity.class);
        ListView list = birth.findViewById(R.id.birth_search_resuls_list);
        waitFor("this week's birthdays", () -> list.getAdapter().getCount() > 0);
        List<String> week = column(list, R.id.listitem_pernum);
        // Members 1 and 2 have birthdays this week; members 3 and 6 do not.
        assertTrue(week.containsAll(List.of("1", "2")));
        assertFalse(week.contains("3") || week.contains("6"));
        assertEquals("검색결과: " + week.size() + " 명", text(birth, R.id.birth_text01));

        int[] loads = {0};
        // Counts each time the adapter reports a change. Waiting on the count shows that a new
        // load has finished, even when the list was never empty in between.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                loads[0]++;
            }
        });
        tap(birth, R.id.birth_today);
        // Exactly one change follows the tap. A second one would be a stray reload.
        waitFor("today's birthdays", () -> loads[0] == 1);
        assertTrue(column(list, R.id.listitem_pernum).contains("1"));
        assertFalse(column(list, R.id.listitem_pernum).contains("2"));
        tap(birth, R.id.birth_month);
        waitFor("this month's birthdays", () -> loads[0] == 2);
        List<String> month = column(list, R.id.listitem_pernum);
        assertEquals("검색결과: " + month.size() + " 명", text(birth, R.id.birth_text01));

        tapRow(list, month.indexOf("1"));
        assertEquals("김철수", text(follow(birth), R.id.memberinfo_name));
    }

    /** Job 20: a visit of today is listed by week, day, month and its quarter, not another quarter; its row opens the family. */
    @Test
    public void visitsByDateOpenTheFamily() throws Exception {
        String subject = VisitTest.addVisit("memo-20");
        SimbangActivity simbang = start(SimbangActivity.class);
        ListView list = VisitTest.listed(simbang, subject);
        int[] quarters = {R.id.fibunki, R.id.sebunki, R.id.thbunki, R.id.fobunki};
        // Quarter index 0 to 3. For example, May gives (5 - 1) / 3 = 1, which selects the second
        // quarter button.
        int quarter = (LocalDate.now().getMonthValue() - 1) / 3;
        for (int button : new int[] {R.id.tday, R.id.tmonth, quarters[quarter]}) {
            // (quarter + 2) % 4 is the quarter opposite the current one, never the current one, so
            // the visit must drop out of the list. Coming back through each button below then
            // proves that the button itself brought it back.
            tap(simbang, quarters[(quarter + 2) % 4]);
            waitFor("another quarter", () -> !column(list, R.id.visit_item_3).contains(subject));
            tap(simbang, button);
            VisitTest.listed(simbang, subject);
            // The label counts every row shown, not only the new visit.
            assertEquals("검색결과 (" + list.getAdapter().getCount() + "명 )", text(simbang, R.id.result_num));
        }

        tapRow(list, column(list, R.id.visit_item_3).indexOf(subject));
        waitFor("the member's visits", () -> shadowOf(simbang).peekNextStartedActivity() != null);
        Activity visits = follow(simbang);
        // The family's record travels to the next screen as a serialized Element in the "object"
        // extra.
        assertEquals("F001", ((Element) visits.getIntent().getSerializableExtra("object")).getChildText("FAMILY_CODE"));
        VisitTest.listed(visits, subject);

        // An empty server reply must clear the list and show the network failure toast.
        simbang.processResult("");
        assertEquals(0, list.getCount());
        assertEquals("네트워크 연결 실패", ShadowToast.getTextOfLatestToast());
    }

    /** Rules of jobs 19-20: month-day keys, solar to lunar, this week and this month. */
    @Test
    public void birthdayRanges() {
        // Pads the month: "2026-3-01" becomes "03-01".
        assertEquals("03-01", BirthActivity.CalenderUtil.to_month_day_expression("2026-3-01"));
        assertEquals("12-31", BirthActivity.CalenderUtil.to_month_day_expression("2026-12-31"));
        // Converts solar dates to lunar in order, and accepts an unpadded month as in "2026-2-16".
        assertEquals(List.of("2026-01-01", "2025-12-29", "2025-06-01"),
                BirthActivity.CalenderUtil.to_lunar(new ArrayList<>(List.of("2026-02-17", "2026-2-16", "2025-07-25"))));

        LocalDate today = LocalDate.now();
        // The week is today plus six days, both ends included.
        assertEquals(List.of(today.toString(), today.plusDays(6).toString()), BirthActivity.CalenderUtil.get_NextWeek());
        List<String> month = BirthActivity.CalenderUtil.get_ThisMonth();
        String mm = String.format("%02d-", today.getMonthValue());
        assertEquals(mm + "01", BirthActivity.CalenderUtil.to_month_day_expression(month.get(0)));
        // The last day depends on the month: in February 2026 lengthOfMonth() is 28, so the key is
        // "02-28".
        assertEquals(mm + today.lengthOfMonth(), BirthActivity.CalenderUtil.to_month_day_expression(month.get(1)));
    }
}
