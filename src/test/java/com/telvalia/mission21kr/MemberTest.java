package com.telvalia.mission21kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MemberTest extends AppTest {

    private static void assertStarted(Activity from, String action, String data) {
        // getNextStartedActivity takes the intent off the queue, so each check sees the next
        // screen the card started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(action, next.getAction());
        assertEquals(data, next.getDataString());
    }

    private static void assertAlert(Activity from, String title) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(title, shadowOf(alert).getTitle().toString());
        // Closes the dialog so the next button can be tested, then checks that no call or SMS
        // started anyway.
        alert.dismiss();
        assertNull(shadowOf(from).getNextStartedActivity());
    }

    /** Job 6: details, the family without the member himself, call home, call mobile, SMS. */
    @Test
    public void memberCardShowsFamilyAndCallsAndTexts() throws Exception {
        MemberInfoActivity card = start(MemberInfoActivity.class, withMember(MemberInfoActivity.class, "1"));
        assertEquals("김철수", text(card, R.id.memberinfo_name));
        assertEquals("장로", text(card, R.id.memberinfo_jikbun));
        assertEquals("서울특별시 강남구 테헤란로 123", text(card, R.id.memberinfo_add2));
        ListView family = card.findViewById(R.id.family_list);
        waitFor("the family", () -> family.getAdapter().getCount() > 0);
        // The member himself is not in his family list; only the other two family members are.
        assertEquals(Arrays.asList("이영희", "김민수"), column(family, R.id.name));
        assertEquals(Arrays.asList("권사", "청년"), column(family, R.id.jikbun));
        assertEquals(Arrays.asList("010-3333-4444", "010-5555-6666"), column(family, R.id.mobile));

        tap(card, R.id.btninfo01);
        assertStarted(card, Intent.ACTION_DIAL, "tel:02-5555-1234");
        tap(card, R.id.btninfo02);
        assertStarted(card, Intent.ACTION_DIAL, "tel:010-1111-2222");
        tap(card, R.id.btninfo03);
        assertStarted(card, Intent.ACTION_VIEW, "sms:010-1111-2222");
    }

    /** Rule: numbers of 10 characters or fewer get the error dialog on every call/SMS button. */
    @Test
    public void shortNumbersShowTheErrorDialog() throws Exception {
        MemberInfoActivity card = start(MemberInfoActivity.class, withMember(MemberInfoActivity.class, "5"));
        for (int button : new int[] {R.id.btninfo01, R.id.btninfo02, R.id.btninfo03}) {
            tap(card, button);
            assertAlert(card, "전화번호 오류");
        }
    }

    /** Job 7: cancel keeps the old values; confirm saves and shows the reloaded member. */
    @Test
    public void editsAMemberAndCancels() throws Exception {
        String oldEmail = member("6").getChildText("EMAIL");
        Activity card = start(MemberInfoActivity.class, withMember(MemberInfoActivity.class, "6"));
        tap(card, R.id.btn_memberinfo);
        Activity edit = follow(card);
        ((EditText) edit.findViewById(R.id.memberinfo_edit_email)).setText("cancelled@example.com");
        tap(edit, R.id.memberinfo_edit_cancel);
        assertEquals("취소되었습니다.", ShadowToast.getTextOfLatestToast());
        // Cancelling returns by starting the card again, and the card must still show the old
        // e-mail.
        card = follow(edit);
        assertEquals(oldEmail, text(card, R.id.memberinfo_email));

        tap(card, R.id.btn_memberinfo);
        Activity edit2 = follow(card);
        long n = System.nanoTime();
        // Both parts of the number stay in 1000-9999. For example, n = 123456789 gives 1000 + 3789
        // and 1000 + 17636684 % 9000 = 6684, so the number is "02-4789-6684".
        String email = "de" + n + "@example.com", home = "02-" + (1000 + n % 9000) + "-" + (1000 + n / 7 % 9000);
        ((EditText) edit2.findViewById(R.id.memberinfo_edit_email)).setText(email);
        ((EditText) edit2.findViewById(R.id.memberinfo_edit_homenum)).setText(home);
        tap(edit2, R.id.memberinfo_edit_confirm);
        // Saving reloads the member before the card opens, so the test waits for that start.
        waitFor("the reloaded member", () -> shadowOf(edit2).peekNextStartedActivity() != null);
        Activity saved = follow(edit2);
        assertEquals(email, text(saved, R.id.memberinfo_email));
        assertEquals(home, text(saved, R.id.memberinfo_homenum));
    }

    /** Job 8: a picture from the gallery is uploaded and becomes the member's face, served by the photo server. */
    @Test
    public void changesTheFacePhoto() throws Exception {
        Activity edit = start(MemberInfoEditActivity.class, withMember(MemberInfoEditActivity.class, "6"));
        tap(edit, R.id.member_photo_edit_name);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        // Sends the picker's result straight back, as if the user had chosen the picture.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, Gallery.pick());
        // The uploaded file is stored under the picked file's name with a leading underscore.
        String name = "_" + new File(Gallery.picture).getName();
        waitFor("the new face", () -> {
            try {
                // member() throws checked exceptions, so the lambda rethrows them unchecked.
                return member("6").getChildText("FaceImagePath").endsWith("/" + name);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        URL face = new URL(member("6").getChildText("FaceImagePath"));
        // A 200 response means the photo server serves the new picture.
        assertEquals(200, ((HttpURLConnection) face.openConnection()).getResponseCode());
    }

    /** Job 8: a picked picture without a file path, or one that is no image, is refused and the screen stays. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a phone does: no bitmap from a file that is no image
    public void refusesAPictureItCannotUse() throws Exception {
        Activity edit = start(MemberInfoEditActivity.class, withMember(MemberInfoEditActivity.class, "6"));
        for (boolean noPath : new boolean[] {true, false}) {
            tap(edit, R.id.member_photo_edit_name);
            Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
            Intent picked = Gallery.pick();
            // With no path there is no file to read. Otherwise the file is overwritten with text,
            // so decoding it yields no bitmap.
            if (noPath) Gallery.picture = null;
            else Files.write(Paths.get(Gallery.picture), "no image".getBytes());
            shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, picked);
            assertEquals("사진 업데이트 실패", ShadowToast.getTextOfLatestToast());
        }
        // Exactly two toasts, one for each refused pick, so nothing else was shown.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /** Job 9: short address alert; no map app: store page; map app: route from here to the geocoded address. */
    @Test
    public void routesToTheAddress() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A fixed GPS fix that becomes the route's start point, sp.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.4979);
        here.setLongitude(127.0276);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Activity shortAddress = start(MemberInfoActivity.class, withMember(MemberInfoActivity.class, "5"));
        tap(shortAddress, R.id.tabButton5);
        // Member 5's address is too short, so the alert comes up and no map is opened.
        assertAlert(shortAddress, "주소 오류");

        Activity card = start(MemberInfoActivity.class, withMember(MemberInfoActivity.class, "1"));
        tap(card, R.id.tabButton5);
        // With no map app installed, member 1's address leads to the app's store page instead of a
        // route.
        assertStarted(card, Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=net.daum.android.map");

        installMapApp();
        for (Class<? extends Activity> type : MEMBER_SCREENS) {
            Activity screen = start(type, withMember(type, "1").putExtra("id", "1")); // visit 1 is member 1's family's
            Intent[] route = new Intent[1];
            // The tap is repeated inside the wait because the route's end point only exists once
            // the geocoder has answered. Earlier taps start nothing.
            waitFor("the geocoder's answer", () -> { // until then a tap starts no route
                tap(screen, R.id.tabButton5);
                route[0] = shadowOf(screen).getNextStartedActivity();
                return route[0] != null;
            });
            assertEquals(Intent.ACTION_VIEW, route[0].getAction());
            // The screen's name is the assertion message, so a failure shows which screen went
            // wrong. The end point, ep, is the geocoded address of member 1.
            assertEquals(type.getSimpleName(), "daummaps://route?sp=37.4979,127.0276&ep=37.5006,127.0364&by=CAR", route[0].getDataString());
        }
    }

    /** The screens with the map tab; each asks the geocoder over https. */
    private static final List<Class<? extends Activity>> MEMBER_SCREENS = Arrays.asList(MemberInfoActivity.class,
            MemberInfoEditActivity.class, VisitActivity.class, VisitAddActivity.class, VisitInfoActivity.class,
            VisitInfoEditActivity.class, AttendActivity.class, AttendAddActivity.class, AttendDetailActivity.class,
            Pic_View_Person.class);

    private static void installMapApp() {
        // Registering a package under the map app's name makes the screens find it installed and
        // build a route rather than a store link.
        PackageInfo map = new PackageInfo();
        map.packageName = "net.daum.android.map";
        map.applicationInfo = new ApplicationInfo();
        map.applicationInfo.packageName = map.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(map);
    }

    /** Job 9 on every member screen with no location fix: no route with a missing end, but a notice. */
    @Test
    public void routeNeedsBothEnds() throws Exception {
        installMapApp();
        for (Class<? extends Activity> type : MEMBER_SCREENS) {
            // This test sets no last-known location, so no screen has a start point.
            Activity screen = start(type, withMember(type, "1").putExtra("id", "1"));
            // Clears earlier toasts so that the notice checked below comes from this tap.
            ShadowToast.reset();
            tap(screen, R.id.tabButton5);
            assertNull(type.getSimpleName(), shadowOf(screen).getNextStartedActivity());
            assertEquals("위치를 확인하지 못했습니다. 잠시 후 다시 시도해주세요.", ShadowToast.getTextOfLatestToast());
        }
    }
}
