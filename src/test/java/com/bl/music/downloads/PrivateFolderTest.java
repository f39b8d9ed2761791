/*
 * Robolectric tests for the private folder: a PIN gate and the list of hidden videos. The tests
 * drive screens the way a user would, by typing into the PIN field, tapping rows and sheet
 * options, and answering dialogs. They then check the intents started, the adapter rows, the
 * stored private list and the files under Movies. Videos reach the private list through the video
 * list's hide option (hide), except paths put straight into the store (store). After each UI step
 * the main looper is idled so that posted and delayed work finishes before the next assertion.
 */
package com.bl.music.downloads;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Parcel;
import android.provider.DocumentsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bl.music.downloads.activity.HDMXPlayerPlayer;
import com.bl.music.downloads.activity.HDMXPlayerPrivateFolder;
import com.bl.music.downloads.activity.HDMXPlayerPrivateList;
import com.bl.music.downloads.activity.HDMXPlayerVideoList;
import com.bl.music.downloads.customview.HDMXPlayerLockEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.PlayerPreferences;
import unnamed.VideoItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivateFolderTest {

    /**
     * setup() takes the activity through create, start and resume, so its views are ready to
     * query.
     */
    private static HDMXPlayerPrivateFolder open() {
        return Robolectric.buildActivity(HDMXPlayerPrivateFolder.class).setup().get();
    }

    /**
     * The status line is the only sign of which step the gate is on: setting, confirming or
     * entering the PIN.
     */
    private static String status(HDMXPlayerPrivateFolder gate) {
        return ((TextView) gate.findViewById(R.id.tv_private)).getText().toString();
    }

    /** Types the PIN and returns the screen the gate started, or null. */
    private static Intent enter(HDMXPlayerPrivateFolder gate, String pin) {
        ((HDMXPlayerLockEditText) gate.findViewById(R.id.et_private_pin)).setText(pin);
        // The gate reacts to the typed text itself; this returns the next started intent, so null
        // means the PIN led nowhere.
        return TestSupport.nextStarted();
    }

    /**
     * A rejected PIN starts nothing and turns the text red; after 500 ms of looper time the field
     * is empty and no longer red.
     */
    private static void assertWrongPin(HDMXPlayerPrivateFolder gate, String pin) {
        HDMXPlayerLockEditText field = gate.findViewById(R.id.et_private_pin);
        assertNull(enter(gate, pin));
        assertEquals(Color.RED, field.getCurrentTextColor());
        TestSupport.idle(500);
        assertEquals("", field.getText().toString());
        assertTrue(field.getCurrentTextColor() != Color.RED);
    }

    @Test
    public void pinIsSetConfirmedAndThenOpensThePrivateList() throws Exception {
        // Preferences are read through a separate instance, so the assertions see what the
        // activities stored.
        PlayerPreferences prefs = new PlayerPreferences(TestSupport.app());
        HDMXPlayerPrivateFolder gate = open();
        assertEquals("Set your PIN", status(gate));
        // The first PIN relaunches the gate itself rather than opening the list, and the old
        // instance finishes.
        Intent restart = enter(gate, "1234");
        assertEquals(HDMXPlayerPrivateFolder.class.getName(), restart.getComponent().getClassName());
        assertTrue(gate.isFinishing());

        // The relaunch intent carries the confirm state, which is why it is launched as-is instead
        // of through open().
        gate = TestSupport.launch(restart);
        assertEquals("Confirm your PIN", status(gate));
        gate.findViewById(R.id.img_back_privateFolder).performClick();
        // Backing out of confirmation resets the pending PIN to the string "null", so a fresh gate
        // asks to set the PIN again.
        assertEquals("null", prefs.getPendingPin());
        assertEquals("Set your PIN", status(open()));

        // The PIN is set again and the relaunch is opened, so the confirm step can be tested with
        // a mismatch.
        gate = TestSupport.launch(enter(open(), "1234"));
        // A mismatched confirmation acts like a wrong PIN and leaves the gate open for another
        // try.
        assertWrongPin(gate, "4321");
        Intent list = enter(gate, "1234");
        assertEquals(HDMXPlayerPrivateList.class.getName(), list.getComponent().getClassName());
        assertEquals("1234", prefs.getPin());
        assertEquals("null", prefs.getPendingPin());

        // Once a PIN is saved, a fresh gate skips setting and asks for the PIN, and wrong entries
        // are handled the same way.
        gate = open();
        assertEquals("Please enter your PIN", status(gate));
        assertWrongPin(gate, "0000");
        assertEquals(HDMXPlayerPrivateList.class.getName(), enter(gate, "1234").getComponent().getClassName());
    }

    @Test
    public void privateListShowsHiddenVideosPlaysUnlocksAndDeletes() throws Exception {
        List<String> names = Arrays.asList("a.mp4", "b.mp4", "c.mp4", "d.mp4", "e.mp4", "f.mp4");
        HDMXPlayerPrivateList hidden = hide(names.toArray(new String[0]));
        assertEquals(names, titles(hidden));
        // Eight adapter items for six titles: the extra entries are non-title rows between the
        // videos, and only the titles show in titles().
        assertEquals(Arrays.asList(1, 2, 1, 1, 3, 1, 1, 1), types(hidden));
        row(hidden, "b.mp4").performClick();
        Intent play = TestSupport.nextStarted();
        assertEquals("private_list", play.getStringExtra("FROM"));
        // b is the second video, so the player receives position 1.
        assertEquals(1, play.getIntExtra("video_position_private", -1));
        // The system hands the player a parcelled copy of the intent.
        Parcel parcel = Parcel.obtain();
        play.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ActivityController<HDMXPlayerPlayer> player = Robolectric.buildActivity(HDMXPlayerPlayer.class,
                Intent.CREATOR.createFromParcel(parcel)).setup();
        // The player shows the file name without its extension.
        assertEquals("b", player.get().<TextView>findViewById(R.id.tv_title).getText().toString());
        // The player is torn down so its playback does not go on into the rest of the test.
        player.pause().stop().destroy();

        // A cancelled row unlock and a closed selection leave nothing behind for the toolbar unlock.
        option(hidden, row(hidden, "e.mp4"), R.id.tv_sheet_private_unlock);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // a is checked and the selection is then closed; it must not be carried into the next
        // multiple unlock.
        check(hidden, "a.mp4");
        hidden.findViewById(R.id.img_toolBarVideoList_actionClose).performClick();
        check(hidden, "b.mp4", "c.mp4");
        hidden.findViewById(R.id.img_tbVideoList_hideMultiple).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("a.mp4", "d.mp4", "e.mp4", "f.mp4"), titles(hidden));
        // The store keeps hidden videos as dot-prefixed file names, and only b and c left it.
        assertEquals(Arrays.asList(".a.mp4", ".d.mp4", ".e.mp4", ".f.mp4"), stored());

        // This toggles the layout; the adapter then shows five items for four titles, with
        // different view types.
        hidden.findViewById(R.id.img_toolbar).performClick();
        assertEquals(Arrays.asList(4, 4, 4, 2, 4), types(hidden));
        // A new list activity shows the same types, so the chosen layout is persisted, not only
        // held in memory.
        hidden = Robolectric.buildActivity(HDMXPlayerPrivateList.class).setup().get();
        assertEquals(Arrays.asList(4, 4, 4, 2, 4), types(hidden));

        option(hidden, row(hidden, "d.mp4"), R.id.tv_sheet_private_unlock);
        answer(DialogInterface.BUTTON_POSITIVE);
        option(hidden, row(hidden, "e.mp4"), R.id.tv_sheet_private_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        // d was unlocked and e deleted through their rows; a is then deleted through the selection
        // toolbar.
        check(hidden, "a.mp4");
        hidden.findViewById(R.id.img_tbVideoList_actionDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("f.mp4"), titles(hidden));
        assertEquals(Arrays.asList(".f.mp4"), stored());
        String[] files = new File(Environment.getExternalStorageDirectory(), "Movies").list();
        Arrays.sort(files);
        // Unlocked files get their names back without the dot; deleted ones (a, e) are gone from
        // the folder; f stays hidden.
        assertEquals(Arrays.asList(".f.mp4", "b.mp4", "c.mp4", "d.mp4"), Arrays.asList(files));
        // The video list of Movies shows exactly the unlocked files.
        HDMXPlayerVideoList videos = folder();
        assertEquals(Arrays.asList("b.mp4", "c.mp4", "d.mp4"), TestSupport.rowTexts(videos.<RecyclerView>findViewById(R.id.rv_videoList), R.id.tv_row_videoTitle));
    }

    @Test
    public void rowUnlockTakesItsRowAloneAndATapPlaysTheTappedVideo() throws Exception {
        // a is checked before the row unlock, so the test shows the sheet option ignores the
        // current selection.
        HDMXPlayerPrivateList hidden = hide("a.mp4", "b.mp4", "c.mp4", "d.mp4");
        check(hidden, "a.mp4");
        option(hidden, row(hidden, "b.mp4"), R.id.tv_sheet_private_unlock);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("a.mp4", "c.mp4", "d.mp4"), titles(hidden));
        // The player drops the divider rows, so d is the third video it gets.
        row(hidden, "d.mp4").performClick();
        assertEquals(2, TestSupport.nextStarted().getIntExtra("video_position_private", -1));
    }

    @Test
    public void sdCardDeleteDeclinedKeepsNoSelectionAndGrantedIsSaved() throws Exception {
        // Two ordinary hidden videos share the list with the card video added below.
        hide("a.mp4", "b.mp4");
        // A hidden video on an SD card: the app cannot delete its /storage path, only the granted tree can.
        File sd = TestSupport.video("../sd/Movies", ".s.mp4").getParentFile().getParentFile();
        // Only the store holds the card path, so the list shows s.mp4 although no file exists at
        // that path.
        store("/storage/1234-5678/Movies/.s.mp4");
        Robolectric.setupContentProvider(FolderOperationsTest.Documents.class, "com.android.externalstorage.documents");
        // The document provider serves the card from sd, which is where the granted tree's deletes
        // land.
        FolderOperationsTest.Documents.top = sd;
        HDMXPlayerPrivateList hidden = Robolectric.buildActivity(HDMXPlayerPrivateList.class).setup().get();

        option(hidden, row(hidden, "s.mp4"), R.id.tv_sheet_private_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Declining the card hint must leave no pending selection behind.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_cancel).performClick();
        TestSupport.idle(0);
        check(hidden, "a.mp4");
        // a is checked and the selection closed, so only b is deleted next; s.mp4 stays because
        // its delete was declined.
        hidden.findViewById(R.id.img_toolBarVideoList_actionClose).performClick();
        check(hidden, "b.mp4");
        hidden.findViewById(R.id.img_tbVideoList_actionDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("a.mp4", "s.mp4"), titles(hidden));

        option(hidden, row(hidden, "s.mp4"), R.id.tv_sheet_private_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting the hint asks for a tree grant; the result below hands back the card's tree
        // URI.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_yes).performClick();
        shadowOf(hidden).receiveResult(shadowOf(hidden).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:")));
        // The delete went through the granted tree and removed the real file under sd.
        assertTrue(!new File(sd, "Movies/.s.mp4").exists());
        assertEquals(Arrays.asList("a.mp4"), titles(hidden));
        assertEquals(Arrays.asList(".a.mp4"), stored());
    }

    @Test
    public void rowsWhoseUnlockOrDeleteFailsStayListed() throws Exception {
        hide("a.mp4", "b.mp4", "c.mp4");
        // Stored on a card's root, out of the app's reach.
        store("/storage/1234-5678/.s.mp4");
        HDMXPlayerPrivateList hidden = Robolectric.buildActivity(HDMXPlayerPrivateList.class).setup().get();
        option(hidden, row(hidden, "s.mp4"), R.id.tv_sheet_private_unlock);
        answer(DialogInterface.BUTTON_POSITIVE);
        // s.mp4 stays listed after its row unlock, and it is then checked together with a.
        check(hidden, "a.mp4", "s.mp4");
        hidden.findViewById(R.id.img_tbVideoList_hideMultiple).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Only a was unlocked; the row that failed to unlock stays.
        assertEquals(Arrays.asList("b.mp4", "c.mp4", "s.mp4"), titles(hidden));
        check(hidden, "b.mp4", "s.mp4");
        hidden.findViewById(R.id.img_tbVideoList_actionDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // b was deleted and s.mp4 was kept; its delete raises the card hint.
        assertEquals(Arrays.asList("c.mp4", "s.mp4"), titles(hidden));
        // The card hint is closed so that no dialog is left open.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_cancel).performClick();
        TestSupport.idle(0);
    }

    @Test
    public void aCardUnlockOfTheLastGridVideoLeavesTheToggleGoingToTheList() throws Exception {
        hide("a.mp4");
        // The app's first external files dir is marked removable, and the provider root is the
        // external storage parent, so the unlock goes through the card grant path.
        ShadowEnvironment.setExternalStorageRemovable(TestSupport.app().getExternalFilesDirs(null)[0], true);
        Robolectric.setupContentProvider(FolderOperationsTest.Documents.class, "com.android.externalstorage.documents");
        FolderOperationsTest.Documents.top = Environment.getExternalStorageDirectory().getParentFile();
        HDMXPlayerPrivateList hidden = Robolectric.buildActivity(HDMXPlayerPrivateList.class).setup().get();
        // Switches to the grid before the unlock.
        hidden.findViewById(R.id.img_toolbar).performClick();
        option(hidden, row(hidden, "a.mp4"), R.id.tv_sheet_private_unlock);
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_yes).performClick();
        shadowOf(hidden).receiveResult(shadowOf(hidden).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:")));
        // The unlock restored the dot-free name in Movies through the granted tree.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Movies/a.mp4").exists());
        hidden.findViewById(R.id.img_toolbar).performClick();
        // With no hidden videos left, pressing the toggle stores view mode 0 instead of staying in
        // the grid.
        assertEquals(0, new PlayerPreferences(TestSupport.app()).getViewMode());
    }

    /** Adds a hidden video that only the store knows of. */
    private static void store(String path) {
        // The stored list is read and written back whole, so earlier hidden entries and divider
        // rows stay in place.
        PlayerPreferences prefs = new PlayerPreferences(TestSupport.app());
        ArrayList<VideoItem> store = prefs.getPrivateVideos();
        VideoItem item = new VideoItem();
        item.setPath(path);
        // The name is set to the full path; rows show only the part after the leading dot (s.mp4
        // for .s.mp4).
        item.setName(path);
        store.add(item);
        prefs.savePrivateVideos(store);
    }

    /** Hides the videos (written to Movies) from the video list and opens the private list. */
    private static HDMXPlayerPrivateList hide(String... names) throws Exception {
        // host() clears the FileProvider cache and grants storage before any file is written.
        TestSupport.host();
        for (String name : names) {
            TestSupport.video("Movies", name);
        }
        // The video list must see the new files; each is then hidden through its options sheet and
        // confirmed.
        HDMXPlayerVideoList videos = folder();
        for (String name : names) {
            option(videos, row(videos, R.id.rv_videoList, R.id.tv_row_videoTitle, name), R.id.tv_sheetVideo_hide);
            answer(DialogInterface.BUTTON_POSITIVE);
        }
        // A new private list is built after all the hides, so it loads the full stored list.
        return Robolectric.buildActivity(HDMXPlayerPrivateList.class).setup().get();
    }

    private static HDMXPlayerVideoList folder() throws Exception {
        // The extras open the video list for the Movies folder, as coming from the main page.
        return TestSupport.launch(new Intent(TestSupport.app(), HDMXPlayerVideoList.class)
                .putExtra("FROM", "main_page").putExtra("mName", "Movies"));
    }

    /** The row (list or grid) whose title view shows the given text. */
    private static View row(AppCompatActivity screen, int listId, int titleId, String title) {
        RecyclerView list = screen.findViewById(listId);
        // Called for its layout pass only, so that the RecyclerView has bound child views to
        // search.
        TestSupport.rowTexts(list, titleId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(titleId);
            // Only laid-out children are searched, so a title outside the 1080 x 5000 px area is
            // not found.
            if (text != null && text.getText().toString().equals(title)) return list.getChildAt(i);
        }
        // Failing here stops the test at the first missing title, instead of a null click later.
        throw new AssertionError("no row " + title);
    }

    private static View row(HDMXPlayerPrivateList screen, String title) {
        return row(screen, R.id.rv_PrivateVideoList, R.id.tv_row_private_title, title);
    }

    /** Opens the row's options sheet and picks an option. */
    private static void option(AppCompatActivity screen, View row, int optionId) {
        // Rows of both lists use the same more button id, so this helper serves the video list and
        // the private list.
        row.findViewById(R.id.img_row_more_videoList).performClick();
        // The sheet fragment appears only after the looper runs; its tag is then used to find the
        // option.
        TestSupport.idle(0);
        screen.getSupportFragmentManager().findFragmentByTag("bottom_view_video_list").getView().findViewById(optionId).performClick();
        TestSupport.idle(0);
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // 1500 ms of looper time lets delayed work after the dialog (list refresh, hint dialogs)
        // run before the next assertion.
        TestSupport.idle(1500);
    }

    /** A long press starts action mode; then the rows' check boxes are ticked. */
    private static void check(HDMXPlayerPrivateList screen, String... titles) {
        // The long press selects nothing by itself here, so every title, including the first, has
        // its check box clicked.
        row(screen, titles[0]).performLongClick();
        for (String title : titles) {
            row(screen, title).findViewById(R.id.cb_row_private).performClick();
        }
    }

    private static List<String> titles(HDMXPlayerPrivateList screen) {
        return TestSupport.rowTexts(screen.<RecyclerView>findViewById(R.id.rv_PrivateVideoList), R.id.tv_row_private_title);
    }

    private static List<Integer> types(HDMXPlayerPrivateList screen) {
        RecyclerView.Adapter adapter = screen.<RecyclerView>findViewById(R.id.rv_PrivateVideoList).getAdapter();
        List<Integer> types = new ArrayList<>();
        // Counts every adapter item, including rows that have no title view.
        for (int i = 0; i < adapter.getItemCount(); i++) types.add(adapter.getItemViewType(i));
        return types;
    }

    /** The names in the stored private list (PlayerPreferences also keeps the list's divider rows). */
    private static List<String> stored() {
        List<String> names = new ArrayList<>();
        for (VideoItem item : new PlayerPreferences(TestSupport.app()).getPrivateVideos()) {
            // Entries with no path are the divider rows and are skipped; only file names are kept,
            // so the dot prefix stays.
            if (item.getPath() != null) names.add(new File(item.getPath()).getName());
        }
        return names;
    }
}
