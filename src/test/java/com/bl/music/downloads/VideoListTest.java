/*
 * Robolectric tests of the screen that lists one folder's videos, driven through the same taps a
 * user makes. setUp writes a.mp4, b.mp4 and c.mp4 into a Movies folder. Each test then calls open,
 * which starts the main screen, taps its first folder row and launches the activity that tap
 * started, leaving that screen in list and its RecyclerView in rows. The helpers row, option,
 * menu, texts, shared and play act on that screen and read back the latest dialog, the next
 * started intent or the player's saved preferences, so they must run after open. Files checked on
 * disk and the titles shown after each step prove what each action did.
 */
package com.bl.music.downloads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bl.music.downloads.activity.HDMXPlayerMainActivity;
import com.bl.music.downloads.activity.HDMXPlayerVideoList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.Date;

import unnamed.PlayerPreferences;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

    /**
     * Prefix of the content URIs that share intents carry for videos in Movies; the expected
     * stream lists append the file names to it.
     */
    private static final String URI = "content://com.bl.music.downloads/external/Movies/";
    /**
     * Set by each open call, so reopening replaces both with the new screen.
     */
    private HDMXPlayerVideoList list;
    private RecyclerView rows;
    /**
     * The Movies folder, taken as the parent of the first video setUp writes; hidden and renamed
     * files are checked in it.
     */
    private File movies;

    @Before
    public void setUp() throws Exception {
        TestSupport.host();
        movies = TestSupport.video("Movies", "a.mp4").getParentFile();
        TestSupport.video("Movies", "b.mp4");
        TestSupport.video("Movies", "c.mp4");
    }

    /** Opens the folder from a tap on its row of the main screen. */
    private void open() throws Exception {
        // A fresh main activity on each call, so a later open reads again whatever list or grid
        // choice the previous screen saved.
        RecyclerView folders = Robolectric.buildActivity(HDMXPlayerMainActivity.class).setup().get().findViewById(R.id.rv_main);
        TestSupport.rowTexts(folders, R.id.tv_row_folderName);
        // The rowTexts call just before is kept only for its effect on the RecyclerView; its
        // result is dropped.
        folders.getChildAt(0).performClick();
        // The intent started by the folder tap goes to TestSupport.launch, and what it returns
        // becomes the screen under test.
        list = TestSupport.launch(TestSupport.nextStarted());
        rows = list.findViewById(R.id.rv_videoList);
    }

    private String titles() {
        return TestSupport.rowTexts(rows, R.id.tv_row_videoTitle).toString();
    }

    private View row(int i) {
        // Its text is dropped; the call is kept for what rowTexts does to the rows before
        // getChildAt reads one.
        titles();
        return rows.getChildAt(i);
    }

    /** The row types, each followed in the grid by its span. */
    private String types() {
        // Example from the first test: a video shows as 1 in the list, with no span, and as 41 in
        // the grid, type 4 with span 1.
        String s = "";
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            s += rows.getAdapter().getItemViewType(i);
            if (rows.getLayoutManager() instanceof GridLayoutManager) {
                s += ((GridLayoutManager) rows.getLayoutManager()).getSpanSizeLookup().getSpanSize(i);
            }
        }
        return s;
    }

    /** Taps the row, starts the player with the intent fired, and returns what it plays. */
    private String play(int row) throws Exception {
        row(row).performClick();
        // The player is started from the intent fired by the row tap, and its PlayerPreferences is
        // what the loop below polls.
        PlayerPreferences prefs = new PlayerPreferences(TestSupport.launch(TestSupport.nextStarted()));
        // The player's thread needs the looper clock to move.
        for (int i = 0; i < 1000 && prefs.getLastVideoPath().isEmpty(); i++) {
            TestSupport.idle(10);
            Thread.sleep(10);
        }
        // Example: "v12.mp4 of 10" means the player saved v12.mp4 as the last path and a playlist
        // of ten. If no path appears in 1000 rounds, the empty path yields a blank name and the
        // assertion fails.
        return new File(prefs.getLastVideoPath()).getName() + " of " + prefs.getPlaylist().size();
    }

    private void option(int row, int option) {
        // Taps the row's more icon, then passes the sheet name and option id to
        // FolderOperationsTest.sheet to pick the option.
        row(row).findViewById(R.id.img_row_more_videoList).performClick();
        FolderOperationsTest.sheet(list, "bottom_view_video_list", option);
    }

    private void menu(int item) {
        // Opens the toolbar overflow, then clicks position item in the popup's ListView; the tests
        // use 0 for properties and 1 for share.
        list.findViewById(R.id.img_tbVideoList_actionMore).performClick();
        ((ListView) shadowOf(TestSupport.app()).getLatestPopupWindow().getContentView()).performItemClick(null, item, 0);
    }

    private static String texts(int... ids) {
        String s = "";
        for (int id : ids) {
            // Each text is followed by a semicolon, so two ids give, for example, "2;32.09 kB;".
            s += ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText() + ";";
        }
        return s;
    }

    private static String shared() {
        Intent send = TestSupport.nextStarted();
        // Reads the next started intent, so each call must follow one share action; the stream
        // list prints as [uri, uri].
        return send.getAction() + " " + send.getType() + " " + send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void listOrGridIsRememberedAndTapPlaysTheFolderFromThatVideo() throws Exception {
        for (int i = 10; i < 19; i++) {
            TestSupport.video("Movies", "v" + i + ".mp4");
        }
        open();
        // Twelve videos: a, b, c and v10 to v18. The list string has 16 items: twelve of type 1,
        // one of type 2 and three of type 3. The grid string has 14 items: twelve 41 pairs, plus
        // 23 and 33, the two non-video items each spanning 3.
        String listed = "1211311113111131", grid = "4141412341414141414133414141";
        assertEquals(listed, types());
        // Each toolbar tap flips the mode, so three taps give grid, list, grid.
        for (String mode : new String[]{grid, listed, grid}) {
            list.findViewById(R.id.img_toolbar).performClick();
            assertEquals(mode, types());
        }
        // Reopening keeps the grid, and after one more tap a reopen keeps the list, so the choice
        // outlives the screen.
        open();
        assertEquals(grid, types());
        list.findViewById(R.id.img_toolbar).performClick();
        open();
        assertEquals(listed, types());
        // Deleting the rows between two separators leaves them side by side: the grid still has each once.
        row(0).performLongClick();
        row(2).findViewById(R.id.cb_row_videoList).performClick();
        row(3).findViewById(R.id.cb_row_videoList).performClick();
        list.findViewById(R.id.img_tbVideoList_actionDelete).performClick();
        FolderOperationsTest.answer(null, BUTTON_POSITIVE);
        list.findViewById(R.id.img_toolbar).performClick();
        assertEquals("414141234141414141413341", types());
        // In the grid, positions 0 to 2 are a, v10 and v11 and position 3 is the type-2 cell, so
        // position 4 plays v12 in a playlist of the ten left.
        assertEquals("v12.mp4 of 10", play(4));
    }

    @Test
    public void rowOptionsShowPropertiesRenameShareAndHide() throws Exception {
        // A fixed modification time, formatted below with the default DateFormat so the expected
        // date follows the run's locale.
        new File(movies, "a.mp4").setLastModified(1699963200000L);
        open();
        assertEquals("[00:01, 00:01, 00:01]", TestSupport.rowTexts(rows, R.id.tv_row_videoDuration).toString());
        option(0, R.id.tv_sheetVideo_properties);
        String date = DateFormat.getDateInstance().format(new Date(1699963200000L));
        assertEquals("a.mp4;" + movies + "/a.mp4;" + date + ";16.04 kB;", texts(R.id.tv_propDialog_valueName,
                R.id.tv_propDialog_valueLocation, R.id.tv_propDialog_valueDate, R.id.tv_propDialog_valueSize));
        // Row 2 is b.mp4 because row 1 is not a video. The rename field starts with the name
        // without its extension, and answering d keeps the .mp4.
        option(2, R.id.tv_sheetVideo_rename);
        assertEquals("b", ((EditText) ShadowDialog.getLatestDialog().getCurrentFocus()).getText().toString());
        FolderOperationsTest.answer("d", BUTTON_POSITIVE);
        assertEquals("[a.mp4, c.mp4, d.mp4]", titles());
        // After the rename d.mp4 sorts last, at row 3; even one shared file goes out as
        // ACTION_SEND_MULTIPLE.
        option(3, R.id.tv_sheetVideo_share);
        assertEquals(Intent.ACTION_SEND_MULTIPLE + " video/* [" + URI + "d.mp4]", shared());
        option(0, R.id.tv_sheetVideo_hide);
        FolderOperationsTest.answer(null, BUTTON_POSITIVE);
        // Hiding renames a.mp4 to .a.mp4 in the same folder, and FolderOperationsTest.hidden lists
        // it.
        assertTrue(new File(movies, ".a.mp4").exists());
        assertEquals("/.a.mp4 .a.mp4;", FolderOperationsTest.hidden(movies));
        assertEquals("[c.mp4, d.mp4]", titles());
        // The dot name drops a.mp4 from the media query, so the playlist holds only c and d, and
        // row 2 is d.
        assertEquals("d.mp4 of 2", play(2));
    }

    @Test
    public void actionModeShowsPropertiesSharesHidesAndDeletesTheCheckedVideos() throws Exception {
        open();
        // A cancelled row hide leaves the toolbar hide to the checked rows.
        option(3, R.id.tv_sheetVideo_hide);
        FolderOperationsTest.answer(null, BUTTON_NEGATIVE);
        // Rows 0 and 2 are a.mp4 and b.mp4, as the share below shows; the long press checks
        // nothing itself.
        row(0).performLongClick();
        row(0).findViewById(R.id.cb_row_videoList).performClick();
        row(2).findViewById(R.id.cb_row_videoList).performClick();
        assertEquals("2  items selected", ((TextView) list.findViewById(R.id.tv_tbSelected)).getText().toString());
        menu(0);
        // Properties for several files give the count and the summed size of the two checked
        // videos.
        assertEquals("2;32.09 kB;", texts(R.id.tv_propDialMultiValueContain, R.id.tv_propDialMultiValueSize));
        menu(1);
        assertEquals(Intent.ACTION_SEND_MULTIPLE + " video/* [" + URI + "a.mp4, " + URI + "b.mp4]", shared());
        list.findViewById(R.id.img_tbVideoList_hideMultiple).performClick();
        FolderOperationsTest.answer(null, BUTTON_POSITIVE);
        assertTrue(new File(movies, ".b.mp4").exists());
        // The cancelled hide of c.mp4 earlier left no trace: only a and b are hidden, and c stays
        // listed.
        assertEquals("/.a.mp4 .a.mp4;/.b.mp4 .b.mp4;", FolderOperationsTest.hidden(movies));
        assertEquals("[c.mp4]", titles());
        // With only c.mp4 left it sits at row 1. A single checked video makes menu(0) open the
        // one-file properties dialog instead of the summary.
        row(1).performLongClick();
        row(1).findViewById(R.id.cb_row_videoList).performClick();
        menu(0);
        assertEquals("c.mp4;", texts(R.id.tv_propDialog_valueName));
        list.findViewById(R.id.img_tbVideoList_actionDelete).performClick();
        FolderOperationsTest.answer(null, BUTTON_POSITIVE);
        assertFalse(new File(movies, "c.mp4").exists());
        assertEquals("[]", titles());
    }

    /** Answers the card hint with yes and the picker with the card's tree. */
    private void grant(Uri card) {
        // Taps yes on the card hint, then returns the card's tree URI with RESULT_OK to the picker
        // that was started for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_yes).performClick();
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(card));
    }

    @Test
    public void cardVideosAreRenamedAfterACancelledHintAndHiddenOver2GbAfterTheGrant() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(movies, "a.mp4"), "rw")) {
            // 3L << 30 is 3,221,225,472 bytes (3 GiB), past the 2 GB the test name speaks of;
            // setLength only extends the file.
            big.setLength(3L << 30);
        }
        // The first external files dir is made removable, so Movies counts as card storage.
        ShadowEnvironment.setExternalStorageRemovable(TestSupport.app().getExternalFilesDirs(null)[0], true);
        Robolectric.setupContentProvider(FolderOperationsTest.Documents.class, "com.android.externalstorage.documents");
        FolderOperationsTest.Documents.top = movies.getParentFile().getParentFile();
        // A tree URI for the card's root, with the colon after the volume name percent-encoded.
        Uri card = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        open();
        // Hiding b.mp4 at row 2 brings up the card hint, which is cancelled, so b stays as it is.
        option(2, R.id.tv_sheetVideo_hide);
        FolderOperationsTest.answer(null, BUTTON_POSITIVE);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_cancel).performClick();
        // Renaming c.mp4 at row 3 to d brings the hint again; this time the grant goes through.
        option(3, R.id.tv_sheetVideo_rename);
        FolderOperationsTest.answer("d", BUTTON_POSITIVE);
        grant(card);
        // Advances the looper before the titles are read, so the renamed d.mp4 shows.
        TestSupport.idle(1000);
        assertEquals("[a.mp4, b.mp4, d.mp4]", titles());
        // Dropping the persisted grant makes the next card operation ask again, and the second
        // grant answers it.
        list.getContentResolver().releasePersistableUriPermission(card, Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Row 0 is the 3 GiB a.mp4.
        option(0, R.id.tv_sheetVideo_hide);
        FolderOperationsTest.answer(null, BUTTON_POSITIVE);
        grant(card);
        assertEquals("/.a.mp4 .a.mp4;", FolderOperationsTest.hidden(movies));
        assertEquals("[b.mp4, d.mp4]", titles());
    }
}
