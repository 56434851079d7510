package com.telvalia.mission21kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PhotoTest extends AppTest {
    /**
     * Folder of church C001's images. ChurchServer.imageUrl builds the same prefix for seeded
     * photos, so seeded and uploaded URLs compare as plain strings.
     */
    static final String PHOTOS = "http://127.0.0.1/photo/person/C001/";

    /** The picture URLs the grid shows, as tapping each photo hands them to Image_Full. */
    private static List<String> shown(Activity screen) {
        GridView grid = screen.findViewById(R.id.photo_list);
        List<String> urls = new ArrayList<>();
        // The adapter check sits in the loop condition, so a grid whose adapter is not set yet
        // gives an empty list instead of failing.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            // getNextStartedActivity removes the intent from the shadow's queue, so each click is
            // drained here and later calls start from an empty queue. A click that starts nothing
            // would give null here.
            urls.add(shadowOf(screen).getNextStartedActivity().getStringExtra("i"));
        }
        return urls;
    }

    /** Takes a picture with the button (gallery or camera, answering `result`) and confirms the "upload done" alert; returns the new photo's URL. */
    private static String upload(Activity screen, int button, Intent result) throws Exception {
        // Snapshot taken before picking, so that the new photo can be found later as the one URL
        // missing from it.
        List<String> before = shown(screen);
        tap(screen, button);
        // The button must start an activity for a result. That intent is taken off the queue and
        // answered with RESULT_OK and the given data, as the picker or camera would answer.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, result);
        waitFor("the upload alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && "업로드가 완료되었습니다."
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on the count rather than on a URL, because the new URL is not known until the
        // server has stored the file.
        waitFor("one more photo", () -> shown(screen).size() == before.size() + 1);
        List<String> added = shown(screen);
        // Set difference: with before [album1, album2] and after [new, album1, album2], only new
        // remains. Exactly one survivor is asserted.
        added.removeAll(before);
        assertEquals(1, added.size());
        return added.get(0);
    }

    /**
     * Image URLs the server lists for one person code, one per tablerow and taken from its
     * imagefile child. The tests use code 0 for the album.
     */
    private static List<String> held(String personcode) throws Exception {
        URL url = new URL("http://127.0.0.1/photo/api/photolist.php?churchcode=C001&personcode=" + personcode);
        try (InputStream in = url.openStream()) {
            List<String> urls = new ArrayList<>();
            for (Element row : new SAXBuilder().build(in).getRootElement().getChildren()) urls.add(row.getChildText("imagefile"));
            return urls;
        }
    }

    private static int status(String url) throws Exception {
        // Only the status is read, so a 404 here means the server no longer serves that image
        // path.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void uploadsToTheAlbumThenViewsAndDeletesIt() throws Exception {
        Pic_View album = start(Pic_View.class);
        waitFor("the album", () -> shown(album).containsAll(List.of(PHOTOS + "album1.jpg", PHOTOS + "album2.jpg")));
        String photo = upload(album, R.id.photo_btn, Gallery.pick());
        assertEquals(200, status(photo));

        GridView grid = album.findViewById(R.id.photo_list);
        int position = shown(album).indexOf(photo);
        // Clicking the new photo again starts Image_Full for a result, now that shown has drained
        // the earlier intents.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // peek leaves the intent queued so follow can open Image_Full from it. The intent kept
        // here is what receiveResult needs to route the delete result back.
        Intent open = shadowOf(album).peekNextStartedActivityForResult().intent;
        Activity full = follow(album);
        tap(full, R.id.delBtn);
        waitFor("Image_Full to close", full::isFinishing);
        assertEquals(3, shadowOf(full).getResultCode());
        // The album is handed the same result code 3 that Image_Full set, with no data, as the
        // platform would deliver it on return.
        shadowOf(album).receiveResult(open, 3, null);
        waitFor("the album without it", () -> !shown(album).contains(photo));
        // The photo must be gone from the album's server list, and its image path must answer 404
        // once unlinked.
        assertFalse(held("0").contains(photo));
        assertEquals(404, status(photo));
    }

    @Test
    public void uploadsToAMembersPhotos() throws Exception {
        Activity photos = start(Pic_View_Person.class, withMember(Pic_View_Person.class, "1"));
        waitFor("the member's photos", () -> shown(photos).contains(PHOTOS + "person1.jpg"));
        String photo = upload(photos, R.id.photo_btn, Gallery.pick());
        // A member upload must be filed under that member's person code only, and not in the
        // album.
        assertTrue(held("1").contains(photo));
        assertFalse(held("0").contains(photo));
    }

    @Test
    public void uploadsAMembersCameraShot() throws Exception {
        Activity photos = start(Pic_View_Person.class, withMember(Pic_View_Person.class, "1"));
        waitFor("the member's photos", () -> shown(photos).contains(PHOTOS + "person1.jpg"));
        // the camera hands back only a thumbnail, no picture URI
        Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // The camera button's result goes through the same upload path, with the 64 by 48 bitmap
        // as its only input.
        String photo = upload(photos, R.id.camera_btn, shot);
        assertTrue(held("1").contains(photo));
    }

    @Test
    public void saysSoWhenThePickedPictureHasNoFile() throws Exception {
        Pic_View album = start(Pic_View.class);
        waitFor("the album", () -> shown(album).contains(PHOTOS + "album1.jpg"));
        tap(album, R.id.photo_btn);
        Intent pick = shadowOf(album).getNextStartedActivityForResult().intent;
        Intent picked = Gallery.pick();
        // The intent is built before Gallery.picture is cleared, so the screen gets a pick result
        // but no picture. The expected answer is the alert checked below, not an upload.
        Gallery.picture = null;
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, picked);
        waitFor("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("사진을 가져올 수 없습니다.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void parsesPhotoRowsAndAnEmptyList() {
        String answer = "<root><tablerow><RECID>7</RECID><imageDate>2024-05-06 10:00:00</imageDate><imagefile>" + PHOTOS
                + "a.jpg</imagefile></tablerow><tablerow><RECID>8</RECID><imageDate>2024-05-07 11:00:00</imageDate>"
                + "<imagefile>" + PHOTOS + "b.jpg</imagefile></tablerow></root>\n";
        // Rows come back in document order, so index 1 is the RECID 8 row.
        List<ImageDate> rows = new ImageListParser().getXmlParser(answer, 0);
        assertEquals(2, rows.size());
        assertEquals("8", rows.get(1).getRecID());
        assertEquals("2024-05-07 11:00:00", rows.get(1).getImagedate());
        assertEquals(PHOTOS + "b.jpg", rows.get(1).getImagefile());
        // An empty root must give an empty list; null or an exception would fail here.
        assertTrue(new ImageListParser().getXmlParser("<root></root>\n", 0).isEmpty());
        // laid out over lines, with an escaped character in a value
        List<ImageDate> laidOut = new ImageListParser().getXmlParser(answer.replace("<t", "\n  <t").replace("<R", "\n    <R")
                .replace("<i", "\n    <i").replace("b.jpg", "b&amp;c.jpg"), 0);
        // The replacements put a newline and indent before each tablerow, RECID, imageDate and
        // imagefile start tag, and turn b.jpg into b&amp;c.jpg. The parser must therefore skip
        // whitespace between elements and decode the entity to b&c.jpg.
        assertEquals(2, laidOut.size());
        assertEquals("8", laidOut.get(1).getRecID());
        assertEquals("2024-05-07 11:00:00", laidOut.get(1).getImagedate());
        assertEquals(PHOTOS + "b&c.jpg", laidOut.get(1).getImagefile());
    }
}
