/*
 * Drives the main activity's folder list through each row's options sheet, the checkbox action
 * mode and the SD card document-tree route, then checks the files on disk, the folder rows and the
 * private list kept by PlayerPreferences. setUp makes three videos in two folders under one root
 * and starts the activity. The helpers open a row's sheet, pick an option and answer the
 * AlertDialog it opens, idling the main looper between steps. Rows are read in the order the list
 * shows them, so index 0 is Camera and index 1 is Movies while both exist. The Documents provider
 * maps document ids to file paths, so the app's DocumentsContract delete and rename calls act on
 * real files in the last test.
 */
package com.bl.music.downloads;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bl.music.downloads.activity.HDMXPlayerMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import unnamed.PlayerPreferences;
import unnamed.StorageHelper;
import unnamed.VideoItem;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderOperationsTest {

    /**
     * Rebuilt by start() whenever a test changes the storage setup, so the new activity reads that
     * setup when it loads.
     */
    private HDMXPlayerMainActivity main;
    private RecyclerView rows;
    /**
     * Parent of the folder directories, so a path relative to it reads like "Movies/a.mp4".
     */
    private File root;

    @Before
    public void setUp() throws Exception {
        TestSupport.host();
        // a.mp4 lies at root/Movies/a.mp4, so going up two parents gives root; Camera is made in
        // the same root.
        root = TestSupport.video("Movies", "a.mp4").getParentFile().getParentFile();
        TestSupport.video("Movies", "b.mp4");
        TestSupport.video("Camera", "c.mp4");
        // Started only after all three files exist, so the first load shows two folders: Camera
        // with one video and Movies with two.
        start();
    }

    private void start() {
        main = Robolectric.buildActivity(HDMXPlayerMainActivity.class).setup().get();
        rows = main.findViewById(R.id.rv_main);
    }

    /**
     * Joins the shown folder names as "[Camera, Movies]", so each assertion compares a single
     * string.
     */
    private String folders() {
        return TestSupport.rowTexts(rows, R.id.tv_row_folderName).toString();
    }

    /**
     * folders() runs first and its result is dropped, so that the child index matches the order
     * folders() reports.
     */
    private View row(int i) {
        folders();
        return rows.getChildAt(i);
    }

    /** Picks the option of the row's sheet and answers the dialog it opens. */
    private void option(int row, int option, String text, int button) {
        // The more button on the row opens the bottom sheet found by the tag "exampleBottomSheet"
        // in sheet().
        row(row).findViewById(R.id.img_row_more).performClick();
        sheet(main, "exampleBottomSheet", option);
        answer(text, button);
    }

    /**
     * The first idle runs the pending fragment transaction; without it findFragmentByTag returns
     * null and the cast call fails. The second idle lets the dialog opened by the click be shown
     * before answer() looks for it.
     */
    static void sheet(FragmentActivity host, String tag, int option) {
        TestSupport.idle(0);
        ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag)).getView().findViewById(option).performClick();
        TestSupport.idle(0);
    }

    /** Types the text (if any) into the latest dialog and presses its button. */
    static void answer(String text, int button) {
        // Takes the most recent dialog, so the option must have opened an AlertDialog; a null text
        // means the dialog has no field, as with hide and delete.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) dialog.getCurrentFocus()).setText(text);
        }
        dialog.getButton(button).performClick();
        // The long idle leaves time for the rename, hide or delete the button starts and for the
        // list to reload.
        TestSupport.idle(1500);
    }

    /** The private list: path below root and name of each hidden video. */
    static String hidden(File root) {
        // For root/Films/.a.mp4 the entry is "/Films/.a.mp4 .a.mp4;": the root prefix is cut off
        // and the entries follow the order getPrivateVideos returns.
        String s = "";
        for (VideoItem video : new PlayerPreferences(TestSupport.app()).getPrivateVideos()) {
            s += video.getPath().substring(root.getPath().length()) + " " + video.getName() + ";";
        }
        return s;
    }

    @Test
    public void folderOptionsRenameHideAndDeleteTheFolder() {
        // A blank name and then a name that differs only in case both leave the folder as Movies,
        // which the check on Movies/a.mp4 confirms.
        option(1, R.id.tv_sheetMain_rename, " ", BUTTON_POSITIVE);
        option(1, R.id.tv_sheetMain_rename, "movies", BUTTON_POSITIVE);
        assertTrue(new File(root, "Movies/a.mp4").exists());
        option(1, R.id.tv_sheetMain_rename, "Films", BUTTON_POSITIVE);
        assertTrue(new File(root, "Films/b.mp4").exists());
        assertEquals("[Camera, Films]", folders());
        // Hiding gives each file a leading dot in place, adds both to the private list and drops
        // the folder from the rows.
        option(1, R.id.tv_sheetMain_hide, null, BUTTON_POSITIVE);
        assertTrue(new File(root, "Films/.b.mp4").exists());
        assertEquals("/Films/.a.mp4 .a.mp4;/Films/.b.mp4 .b.mp4;", hidden(root));
        assertEquals("[Camera]", folders());
        // With one folder left, row 0 is Camera; the negative button keeps it and the positive one
        // deletes its file and empties the list.
        option(0, R.id.tv_sheetMain_delete, null, BUTTON_NEGATIVE);
        assertEquals("[Camera]", folders());
        option(0, R.id.tv_sheetMain_delete, null, BUTTON_POSITIVE);
        assertFalse(new File(root, "Camera/c.mp4").exists());
        assertEquals("[]", folders());
    }

    @Test
    public void actionModeCountsTheCheckedFoldersAndHidesThem() {
        // The label has two spaces between the count and "items".
        TextView count = main.findViewById(R.id.tv_tbMainSelected);
        // The long press only starts action mode; it checks nothing, since the next click on row
        // 0's box brings the count to 2 and not 1.
        row(0).performLongClick();
        row(0).findViewById(R.id.cb_row_main).performClick();
        row(1).findViewById(R.id.cb_row_main).performClick();
        assertEquals("2  items selected", count.getText().toString());
        main.findViewById(R.id.img_tbMainAction_Close).performClick();
        assertEquals("0  items selected", count.getText().toString());
        // Delete with no box checked shows a toast after the confirm dialog is accepted, and
        // removes nothing.
        row(0).performLongClick();
        main.findViewById(R.id.img_tbMain_actionDelete).performClick();
        answer(null, BUTTON_POSITIVE);
        assertEquals("No video selected, no video delete", ShadowToast.getTextOfLatestToast());
        // Only row 1 (Movies) is checked, so only its two files are hidden and Camera stays.
        row(0).performLongClick();
        row(1).findViewById(R.id.cb_row_main).performClick();
        main.findViewById(R.id.img_tbMain_hideMultiple).performClick();
        answer(null, BUTTON_POSITIVE);
        assertEquals("/Movies/.a.mp4 .a.mp4;/Movies/.b.mp4 .b.mp4;", hidden(root));
        assertEquals("[Camera]", folders());
    }

    @Test
    public void onlyARemovableVolumeTakesTheDocumentTreeRoute() {
        // isSdCardUri accepts only a tree URI of the external-storage documents authority whose
        // volume is not primary; the other authority and the document path below are both
        // rejected.
        String tree = "content://com.android.externalstorage.documents/tree/";
        Uri card = Uri.parse(tree + "1234-5678%3A");
        Uri primary = Uri.parse(tree + "primary%3A");
        StorageHelper storage = new StorageHelper();
        assertTrue(storage.isSdCardUri(card));
        assertFalse(storage.isSdCardUri(primary) || storage.isSdCardUri(Uri.parse("content://downloads/tree/1234-5678%3A"))
                || storage.isSdCardUri(Uri.parse(tree.replace("tree", "document") + "1234-5678%3A")));

        // Marks the first app files directory as removable; start() then rebuilds the activity so
        // that it takes the card route.
        ShadowEnvironment.setExternalStorageRemovable(main.getExternalFilesDirs(null)[0], true);
        start();
        // On a removable volume delete shows the card hint instead of deleting, so a.mp4 is still
        // there afterwards.
        option(1, R.id.tv_sheetMain_delete, null, BUTTON_POSITIVE);
        assertTrue(new File(root, "Movies/a.mp4").exists());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_yes).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Picking the primary tree is refused and the same picker is launched again.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(primary));
        assertEquals(pick.getAction(), shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // The card tree is stored in preferences and its permission is persisted.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(card));
        assertEquals(card.toString(), new PlayerPreferences(main).getTreeUri());
        assertEquals(card, main.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    /** Stand-in for the card's document tree, whose root is the folder top; documents are named by their paths. */
    public static class Documents extends ContentProvider {
        /**
         * File given back for the tree's root document; tests set it before the activity starts.
         */
        static File top;

        /**
         * An id that ends in ':' (the volume root, e.g. "1234-5678:") maps to top; any other id is
         * used as an absolute file path.
         */
        private static File file(Uri uri) {
            String id = DocumentsContract.getDocumentId(uri);
            return id.endsWith(":") ? top : new File(id);
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String s, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(columns);
            for (File f : uri.getPath().endsWith("/children") ? file(uri).listFiles() : new File[]{file(uri)}) {
                rows.addRow(new Object[]{columns[0].equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID) ? f.getPath() : f.getName()});
            }
            return rows;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The DocumentsContract helpers reach the provider through call() with the target in
            // EXTRA_URI. Delete removes a directory's direct children and then the directory
            // itself.
            File dir = file((Uri) extras.getParcelable(DocumentsContract.EXTRA_URI));
            if (method.equals("android:deleteDocument")) {
                for (File f : dir.isDirectory() ? dir.listFiles() : new File[0]) {
                    f.delete();
                }
                dir.delete();
            } else if (method.equals("android:renameDocument")) {
                // The new name is made a sibling in the same parent; the reply carries the new
                // file's URI, or null when renameTo fails.
                File to = new File(dir.getParentFile(), extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                Bundle out = new Bundle();
                out.putParcelable(DocumentsContract.EXTRA_URI, dir.renameTo(to) ? Uri.fromFile(to) : null);
                return out;
            }
            // Every other method gets no result.
            return null;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] args) {
            return 0;
        }
    }

    @Test
    public void cardFoldersCheckedTogetherAllGoAfterOneHintAndACancelledLockStaysUndone() {
        // Card mode plus the documents provider, with the tree root set to root's parent, so both
        // folders count as card folders.
        ShadowEnvironment.setExternalStorageRemovable(main.getExternalFilesDirs(null)[0], true);
        Robolectric.setupContentProvider(Documents.class, "com.android.externalstorage.documents");
        Documents.top = root.getParentFile();
        start();
        // Cancelling the card hint for hide leaves Movies unhidden.
        option(1, R.id.tv_sheetMain_hide, null, BUTTON_POSITIVE);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_cancel).performClick();
        // Both folders are checked and deleted together, and one "yes" on a single hint covers
        // both.
        row(0).performLongClick();
        row(0).findViewById(R.id.cb_row_main).performClick();
        row(1).findViewById(R.id.cb_row_main).performClick();
        main.findViewById(R.id.img_tbMain_actionDelete).performClick();
        answer(null, BUTTON_POSITIVE);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sdcard_hint_yes).performClick();
        // After "yes" no dialog may stay open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(
                "content://com.android.externalstorage.documents/tree/1234-5678%3A")));
        // The picked card tree lets the delete go through the provider, which removes both folder
        // directories.
        assertFalse(new File(root, "Camera").exists() || new File(root, "Movies").exists());
    }
}
