/*
 * Shows the videos of one folder, picked by the "mName" extra, as a RecyclerView list or
 * three-column grid, and lets the user play, share, rename, delete, inspect or hide them. onCreate
 * builds state in a fixed order: it finds the views, creates the fields, reads the SD-card volume
 * name, loads the folder's videos from VideoLoader, adds VideoScanner data to them, and then
 * inserts header rows into the same videoList handed to the adapter. A long press enters action
 * mode, where checkbox taps fill selectedItems for batch actions, while the bottom-sheet row menu
 * acts on a single position. Files on the volume named by storageRoot are changed through a
 * persisted document-tree grant requested with code 99. A pending flag plus saved paths or fields
 * carry each operation across that round trip. Hiding renames a file to a dot-prefixed name and
 * appends it to the locked list kept by PlayerPreferences.
 */
package com.bl.music.downloads.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bl.music.downloads.R;
import com.bl.music.downloads.classes.AppClass;
import com.bl.music.downloads.classes.HDMXPlayerFloatingService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.AppUtils;
import unnamed.BottomSheetFragment;
import unnamed.ItemClickListener;
import unnamed.PlayerPreferences;
import unnamed.StorageHelper;
import unnamed.VideoAdapter;
import unnamed.VideoItem;
import unnamed.VideoLoader;
import unnamed.VideoScanner;

public class HDMXPlayerVideoList extends AppCompatActivity implements BottomSheetFragment.Listener, ItemClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Row types stored on each VideoItem: tile rows for list mode (1) and grid mode (4), one
     * header row (2) and divider rows (3). The grid span lookups give types 2 and 3 all three
     * columns.
     */
    private static final int ITEM_TYPE_TILE = 1;
    private static final int ITEM_TYPE_HEADER_LIST = 2;
    private static final int ITEM_TYPE_HEADER_DIVIDER = 3;
    private static final int ITEM_TYPE_GRID_TILE = 4;
    /**
     * Layout modes. The chosen value is saved through PlayerPreferences and read back into
     * viewMode by initFields.
     */
    private static final int MODE_LIST = 0;
    private static final int MODE_GRID = 1;

    /**
     * Both flags are set to true by initFields and are not set back to false anywhere in this
     * class.
     */
    public static boolean isInitialized;
    public static boolean isReady;

    private ArrayList<VideoItem> videoList;
    private ArrayList<String> fileNames;
    private RecyclerView recyclerView;
    private VideoAdapter adapter;
    private ImageView viewToggleButton;
    private TextView toolbarTitle;
    private ImageView moreButton;
    private String folderName;
    private ArrayList<VideoItem> folderVideos;
    private ArrayList<VideoItem> allVideos;
    private RelativeLayout normalToolbar;
    private RelativeLayout actionModeLayout;
    private ImageView closeActionButton;
    private ImageView deleteButton;
    private ImageView moreActionButton;
    /**
     * Counter shown in the action-mode title. toggleSelection keeps it in step with selectedItems,
     * and exitActionMode resets both together.
     */
    private int selectedCount = 0;
    public boolean isActionMode = false;
    private ArrayList<VideoItem> selectedItems;
    private VideoScanner videoScanner;
    private AppUtils helper;
    private TextView selectedCountText;
    /**
     * Receives every tile list built by loadVideos and is pruned to the rows still shown before
     * each click lookup. Header rows never enter it, because loadVideos caches its list before
     * setupRecyclerView inserts headers.
     */
    private ArrayList<VideoItem> cachedList;
    private ImageView backButton;
    private LinearLayoutManager linearLayoutManager;
    private Toolbar toolbar;
    private ArrayList<VideoItem> lockedList;
    private ImageView hideButton;
    /**
     * Hidden path of the file most recently renamed by renameToHidden or moveDocumentToHidden. It
     * is read right after the rename to build the locked entry.
     */
    private String pathLocked;
    /**
     * Items of the current hide batch. It is cleared at the start of moveToPrivateFolder, then
     * filled either before the tree-permission prompt or as each rename succeeds.
     */
    private ArrayList<VideoItem> pendingList;
    /**
     * Running total of divider rows inserted by addListHeaders and addGridHeaders. Every insertion
     * adds one and nothing in this class resets it, so each view toggle raises it further.
     */
    public static int headerCount;
    private PlayerPreferences prefsManager;
    private StorageHelper storageHelper;
    /**
     * Set when an SD-card hide or delete must wait for the tree grant. handlePendingPermission
     * runs at most one pending operation per grant, and the hint dialog's cancel button clears
     * both flags plus the rename flag.
     */
    private boolean awaitingMovePermission, awaitingDeletePermission;
    private ArrayList<String> selectedPaths;
    /**
     * Paths waiting for the grant in a deferred delete. The list is cleared when the hint dialog
     * opens for a new batch and replayed one path at a time after the grant.
     */
    private ArrayList<String> deletePath = new ArrayList<>();

    private ProgressBar progressBar;

    private TextView multiCountText;
    private TextView fileTypeText;
    private TextView locationText;
    private TextView nameText;
    private TextView sizeText;
    private TextView multiSizeText;
    private TextView multiTitleText;
    private TextView dateText;
    private LinearLayout multipleLayout;
    private LinearLayout singleLayout;
    private TextView propTitleText;
    private File currentFile;
    private int viewMode;
    private boolean isFirstResume;
    private AlertDialog deleteDialog;
    private AlertDialog sdCardDialog;
    private View propertiesView;
    private AlertDialog singleDialog;
    private AlertDialog multipleDialog;

    /**
     * Rename arguments kept in fields so that a rename waiting on the tree grant can be finished
     * later from handlePendingPermission.
     */
    private String oldPath;
    private boolean awaitingRenamePermission;
    private String newName;
    /**
     * Target file set by buildRenamedFile or renameFileInPlace and read afterward to scan the new
     * path.
     */
    private File renamedFile;
    private String parentPath;
    /**
     * Last volume name computed by extractRoot. It is returned unchanged when canonicalizing
     * throws.
     */
    private String rootName;
    /**
     * Volume name of the first storage root, set only when an SD card is present. While it is
     * null, equalsIgnoreCase against it returns false, so every file takes the direct java.io
     * path.
     */
    private String storageRoot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdmxplayeractivity_video_list);

        isFirstResume = true;
        // Order matters here. loadFolderFromIntent writes the title view found by findViews and
        // fills lists created by initFields, loadVideos needs the folderVideos it produced, and
        // setupRecyclerView inserts headers into the list loadVideos built. Any exception skips
        // the remaining steps and only a toast appears.
        try {
            setupToolbar();
            findViews();
            initFields();
            loadStorageRoot();
            setupMoreButton();
            loadFolderFromIntent();
            loadVideos();
            setupRecyclerView();
            setupToolbarListeners();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    public void loadStorageRoot() {
        if (AppUtils.hasSdCard(this)) {
            // Keeps the volume segment of the first root. A path "/storage/XXXX-XXXX/..." splits
            // into "", "storage", "XXXX-XXXX", so index 2 is the name that extractRoot results are
            // later compared against.
            storageRoot = HDMXPlayerMainActivity.getStorageRoots(this)[0].split(Pattern.quote("/"))[2];
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupMoreButton() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(view);
            }
        });
    }

    private void showPopupMenu(View view) {
        // The themed wrapper styles the popup. The anchor view's id decides below which menu
        // resource is inflated.
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(this, R.style.PopupMenu), view);

        // Force the popup to show item icons through its internal helper
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            // If the reflective lookup fails, the menu still opens, just without forced icons.
            e.printStackTrace();
        }

        popupMenu.setOnMenuItemClickListener(this);
        MenuInflater inflater = popupMenu.getMenuInflater();

        // The toolbar's more button gets the list menu and the action-mode more button gets the
        // action menu. onMenuItemClick handles the items of both.
        if (view.getId() == R.id.img_toolbarList_more) {
            inflater.inflate(R.menu.hdmxplayermenu_list, popupMenu.getMenu());
        } else if (view.getId() == R.id.img_tbVideoList_actionMore) {
            inflater.inflate(R.menu.hdmxplayermenu_action, popupMenu.getMenu());
        }

        popupMenu.show();
    }

    private void showMoreOptions() {
    }


    /**
     * Returns the third path segment of the parent of fullPath after symlinks are resolved. For
     * "/storage/XXXX/Movies/a.mp4" the parent "/storage/XXXX/Movies" splits into "", "storage",
     * "XXXX", and index 2 gives "XXXX"; internal storage under "/storage/emulated/0" gives
     * "emulated". moveToPrivateFolder passes a folder and renameItem passes a file, and for files
     * inside a subfolder both yield the volume name.
     */
    public String extractRoot(String fullPath) {
        try {
            File file = new File(fullPath);
            File cFile = file.getCanonicalFile();
            fullPath = cFile.getParent();
            rootName = fullPath.split(Pattern.quote("/"))[2];
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rootName;
    }

    private void loadVideos() {
        videoList.clear();
        videoScanner = new VideoScanner(this);

        // fileNames is not cleared between loads, so repeat loads append the same paths again.
        // This leaves the contains test below unaffected.
        for (int i = 0; i < videoScanner.getVideos().size(); i++) {
            fileNames.add(videoScanner.getVideos().get(i).getFullPath());
        }

        // Without scanner results, every folder entry becomes a bare tile. Otherwise, scanner data
        // with the same full path supplies folder index, size, duration and position, and entries unknown to
        // the scanner get zeros.
        if (fileNames.isEmpty()) {
            for (int i = 0; i < folderVideos.size(); i++) {
                VideoItem video = new VideoItem();
                video.setName(folderVideos.get(i).getPath());
                video.setDate(folderVideos.get(i).getSize());
                video.setPath(folderVideos.get(i).getPath());
                video.setType(ITEM_TYPE_TILE);
                videoList.add(video);
            }
        } else {
            for (int i = 0; i < folderVideos.size(); i++) {
                String path = folderVideos.get(i).getPath();
                // A path the scanner knows is matched again against the scanner's items to copy
                // their data. The break keeps one row per folder entry even if the scanner lists
                // the path twice.
                if (fileNames.contains(path)) {
                    for (VideoItem item : videoScanner.getVideos()) {
                        if (item.getFullPath() != null && item.getFullPath().equals(folderVideos.get(i).getPath())) {
                            VideoItem video = new VideoItem();
                            video.setFolderIndex(item.getFolderIndex());
                            video.setName(item.getFullPath());
                            video.setPath(item.getFullPath());
                            video.setSize(item.getSize());
                            video.setDuration(item.getDuration());
                            video.setPosition(item.getPosition());
                            video.setDate(folderVideos.get(i).getSize());
                            video.setType(ITEM_TYPE_TILE);
                            videoList.add(video);
                            break;
                        }
                    }
                } else {
                    VideoItem video = new VideoItem();
                    video.setName(path);
                    video.setSize(0);
                    video.setPosition(0);
                    video.setPath(path);
                    video.setDate(folderVideos.get(i).getSize());
                    video.setFolderIndex(0);
                    video.setType(ITEM_TYPE_TILE);
                    videoList.add(video);
                }
            }
        }

        // Each built list is appended to cachedList, so the cache grows with every reload until
        // findPositionInCache prunes it.
        addToCache(videoList);
    }

    /**
     * Maps an adapter position to an index in cachedList, which holds tile rows only. After a
     * first load in list mode, with the header at index 1, tapping position 3 reads the third tile
     * and returns 2, so header rows are skipped in the count.
     */
    public int findPositionInCache(int clickPosition) {
        String path = "";

        if (videoList != null && !videoList.isEmpty() && clickPosition < videoList.size()) {
            VideoItem item = videoList.get(clickPosition);
            path = item.getPath();
        }

        // Returns the first cached entry whose path matches, ignoring case, among the entries
        // still shown (rows deleted, hidden or replaced by a reload are dropped first). Falls back
        // to 0 when the position is out of range or nothing matches.
        if (cachedList != null) {
            cachedList.retainAll(videoList);
            for (int i = 0; i < cachedList.size(); i++) {
                VideoItem cached = cachedList.get(i);
                if (path.equalsIgnoreCase(cached.getPath())) {
                    return i;
                }
            }
        }

        return 0;
    }

    private void addToCache(ArrayList<VideoItem> videoList) {
        cachedList.addAll(videoList);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Turns grid tiles back into list tiles. Header and divider rows keep their own types.
     */
    public void markListTiles() {
        for (int i = 0; i < videoList.size(); i++) {
            if (videoList.get(i).getType() == ITEM_TYPE_GRID_TILE) {
                videoList.get(i).setType(ITEM_TYPE_TILE);
            }
        }
    }

    /**
     * setupRecyclerView calls this for grid mode because loadVideos creates every tile as
     * ITEM_TYPE_TILE.
     */
    public void markGridTiles() {
        for (int i = 0; i < videoList.size(); i++) {
            if (videoList.get(i).getType() == ITEM_TYPE_TILE) {
                videoList.get(i).setType(ITEM_TYPE_GRID_TILE);
            }
        }
    }

    private void setupToolbarListeners() {
        viewToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // viewMode picks the branch and is switched with it. The choice is stored with
                // prefsManager and read back as viewMode by initFields on the next launch. Header
                // rows are rebuilt before the type change; markListTiles and markGridTiles touch
                // only tile rows.
                if (viewMode == MODE_GRID) {
                    viewMode = MODE_LIST;
                    addListHeaders();
                    markListTiles();
                    prefsManager.setViewMode(MODE_LIST);
                    viewToggleButton.setImageResource(R.drawable.ic_view_list);
                    linearLayoutManager = new LinearLayoutManager(HDMXPlayerVideoList.this);
                    recyclerView.setLayoutManager(linearLayoutManager);
                } else {
                    viewMode = MODE_GRID;
                    addGridHeaders();
                    markGridTiles();
                    prefsManager.setViewMode(MODE_GRID);
                    viewToggleButton.setImageResource(R.drawable.ic_view_grid);
                    GridLayoutManager layoutManager = new GridLayoutManager(HDMXPlayerVideoList.this, 3);
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // Header and divider rows span all three columns and tiles take one
                            // each, so tiles fill rows of three between full-width rows.
                            int itemType = adapter.getItemViewType(position);
                            if (itemType == ITEM_TYPE_HEADER_LIST || itemType == ITEM_TYPE_HEADER_DIVIDER) {
                                return 3;
                            } else {
                                return 1;
                            }
                        }
                    });
                    layoutManager.setOrientation(GridLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(layoutManager);
                }
                // Header rows were added or removed in place, so the whole data set is refreshed
                // rather than single items.
                adapter.notifyDataSetChanged();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        moreActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(view);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog();
            }
        });

        closeActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitActionMode();
            }
        });


        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The hide button acts on selectedItems. The position given here is read only when
                // the row menu has set hideRequested.
                showLockDialog(0);
            }
        });

    }

    /**
     * Set by the row menu's hide item so that handleHideRequest locks that one row instead of the
     * action-mode selection. It is cleared when consumed or by the lock dialog's cancel button.
     */
    private boolean hideRequested;

    /**
     * In the single-row case, selectedItems is replaced by that row, so moveToPrivateFolder always
     * receives a list. Any exception, such as a position past the list's end, is only printed.
     */
    private void handleHideRequest(int position) {
        try {
            if (hideRequested) {
                hideRequested = false;
                if (selectedItems != null) {
                    selectedItems.clear();
                    selectedItems.add(videoList.get(position));
                    moveToPrivateFolder(selectedItems);
                }
            } else {
                if (selectedItems != null && !selectedItems.isEmpty()) {
                    moveToPrivateFolder(selectedItems);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first item's volume decides the path for the whole batch. Items on the SD volume go
     * through the tree grant, and all others are renamed directly with java.io.
     */
    private void moveToPrivateFolder(ArrayList<VideoItem> items) {
        pendingList.clear();
        if (items != null && !items.isEmpty()) {
            File file = new File(items.get(0).getPath());
            parentPath = String.valueOf(file.getParentFile());
            if (extractRoot(parentPath).equalsIgnoreCase(storageRoot)) {
                lockWithPermission(items);
            } else {
                for (int i = 0; i < items.size(); i++) {
                    // Each successful rename is recorded in the locked list from
                    // PlayerPreferences, which is read fresh and saved back for every item so
                    // earlier entries stay. A rename that returns false skips its item without a
                    // message.
                    if(renameToHidden(new File(items.get(i).getPath()))) {
                        pendingList.add(items.get(i));
                        helper.scanFile(items.get(i).getPath(), HDMXPlayerVideoList.this);
                        VideoItem lockedItem = new VideoItem();
                        lockedItem.setSize(items.get(i).getSize());
                        lockedItem.setPath(pathLocked);
                        lockedItem.setName(new File(pathLocked).getName());
                        lockedList.clear();
                        lockedList = prefsManager.getLockedList();
                        lockedList.add(lockedItem);
                        prefsManager.saveLockedList(lockedList);
                        progressBar.setVisibility(View.VISIBLE);
                        // Each success posts its own delayed refresh with the shared pendingList.
                        // The loop finishes on this thread before any posted refresh runs, so
                        // every refresh sees all items moved in this batch.
                        refreshListWith(pendingList);
                        AppUtils.showSnackbar(HDMXPlayerVideoList.this, recyclerView, "Videos is Locked, watch in at private folder");
                    }
                }
            }
        }
    }

    /**
     * Confirming deletes the selection, while cancelling leaves action mode and drops the
     * selection.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(HDMXPlayerVideoList.this);
        deleteDialog.setTitle(R.string.delete_dialog);
        deleteDialog.setMessage(R.string.delete_message);

        deleteDialog.setPositiveButton(R.string.del, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSelected();
            }
        });

        deleteDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitActionMode();
            }
        });

        deleteDialog.create().show();
    }

    @SuppressLint("WrongConstant")
    private void deleteSelected() {
        // exitActionMode runs only after every path has been tried. Direct deletes and immediately
        // granted tree deletes therefore still see the selection in adapter.refresh and in the
        // snackbar count, whereas a deferred tree delete runs after the selection is cleared.
        if (selectedItems.isEmpty()) {
            Toast.makeText(HDMXPlayerVideoList.this, "No video selected, no video delete", Toast.LENGTH_SHORT).show();
        } else {
            for (int i = 0; i < selectedItems.size(); i++) {
                deleteVideoFile(selectedItems.get(i).getFullPath());
            }
        }
        exitActionMode();
    }

    /**
     * Missing files and directories are skipped. A plain File.delete is tried first, and only when
     * it returns false does deletion fall back to the document tree.
     */
    private void deleteVideoFile(String fullPath) {
        try {
            File file = new File(fullPath);
            if (file.exists()) {
                if (!file.isDirectory()) {
                    if (file.delete()) {
                        helper.scanFile(fullPath, HDMXPlayerVideoList.this);
                        adapter.refresh(selectedItems);
                    } else {
                        deleteViaDocumentTree(fullPath);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When any grant is persisted, only the first one is compared with the saved tree URI, and a
     * mismatch leaves the file in place without prompting. When there is no grant, the path is
     * queued and the hint dialog asks for one.
     */
    private void deleteViaDocumentTree(String fullPath) {
        List<UriPermission> permissions = getContentResolver().getPersistedUriPermissions();
        if (permissions.size() > 0) {
            if (isRootPermitted(permissions)) {
                deleteDocument(this, permissions.get(0).getUri(), fullPath);
            }
        } else {
            awaitingDeletePermission = true;
            // Videos deleted together share one hint and are all deleted after the grant.
            if (sdCardDialog == null || !sdCardDialog.isShowing()) {
                deletePath.clear();
                showSdCardHintDialog();
            }
            deletePath.add(fullPath);
        }
    }

    /**
     * Shared prompt for delete, hide and rename. The yes button opens the tree picker, and cancel
     * clears all three pending flags so that a later grant triggers nothing. Both listeners read
     * sdCardDialog, which is assigned before any click can happen.
     */
    private void showSdCardHintDialog() {
        View view = getLayoutInflater().inflate(R.layout.hdmxplayerhint_sdcard_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView yesButton = view.findViewById(R.id.tv_sdcard_hint_yes);
        TextView cancelButton = view.findViewById(R.id.tv_sdcard_hint_cancel);
        builder.setView(view);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestTreePermission();
                sdCardDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View view) {
                awaitingMovePermission = awaitingDeletePermission = awaitingRenamePermission = false;
                sdCardDialog.dismiss();
                Toast.makeText(HDMXPlayerVideoList.this, "Failed", Toast.LENGTH_SHORT).show();
            }
        });

        sdCardDialog = builder.create();
        sdCardDialog.show();

    }

    /**
     * Request code 99 is the only code onActivityResult handles.
     */
    private void requestTreePermission() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, 99);
    }

    /**
     * Resets the selection and the counter together and swaps the toolbars back.
     * notifyDataSetChanged then rebinds every row while isActionMode is false.
     */
    private void exitActionMode() {
        selectedItems.clear();
        selectedCount = 0;
        isActionMode = false;
        normalToolbar.setVisibility(View.VISIBLE);
        actionModeLayout.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar_videoList);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for code 99 that carries a tree URI continues. A URI that
        // StorageHelper does not accept as SD card reopens the picker at once, so the user is
        // asked again until an SD-card tree is chosen or the picker is cancelled.
        if (resultCode == RESULT_OK) {
            if (requestCode == 99) {
                if (data != null) {
                    Uri treeUri = data.getData();
                    if (treeUri != null) {
                        if (storageHelper.isSdCardUri(treeUri)) {
                            // The grant is persisted before the pending operation runs, so
                            // hasTreePermission and isRootPermitted pass for later operations.
                            persistUriPermission(data);
                            handlePendingPermission(treeUri);
                        } else {
                            requestTreePermission();
                            AppUtils.showSnackbar(this, recyclerView, "please select SDCARD");
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks delete first, then move, then rename, and clears the matching flag before the
     * operation runs, so one grant resumes at most one operation.
     */
    private void handlePendingPermission(Uri treeUri) {
        if (awaitingDeletePermission) {
            awaitingDeletePermission = false;
            for (String path : deletePath) {
                deleteDocument(this, treeUri, path);
            }
            // The action mode's selection is gone by now, so the list is reloaded.
            loadFolderVideos();
            loadVideos();
            setupRecyclerView();
        } else if (awaitingMovePermission) {
            awaitingMovePermission = false;
            // pendingList kept the batch through the permission round trip, after exitActionMode
            // cleared selectedItems.
            lockDocuments(new ArrayList<>(pendingList), treeUri);
        } else if (awaitingRenamePermission) {
            awaitingRenamePermission = false;
            // The rename uses the tree URI saved in preferences, which persistUriPermission has
            // just written from this same grant, together with the path and name kept in fields.
            renameDocument(Uri.parse(prefsManager.getTreeUri()), oldPath, newName);
        }
    }

    private void renameDocument(Uri treeUri, String oldPath, String newName) {
        DocumentFile docFile = DocumentFile.fromTreeUri(this, treeUri);
        String root = new File(oldPath).getPath();
        String[] folders = root.split("\\/");
        // Path segments after /storage/<volume>/ are looked up inside the granted tree
        for (int i = 3; i < folders.length; i++) {
            if (docFile != null) {
                docFile = docFile.findFile(folders[i]);
            }
        }
        // A path segment missing from the tree leaves docFile null, and the rename is then skipped
        // without a message.
        if (docFile != null) {
            applyRename(docFile, oldPath, newName);
        }
    }

    /**
     * Reloads the folder one second after the media scan request, on the thread that created the
     * Handler. It then hides the progress bar that the caller showed.
     */
    public void refreshAfterRename() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFolderVideos();
                loadVideos();
                setupRecyclerView();
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                AppUtils.showSnackbar(HDMXPlayerVideoList.this, recyclerView, "Video is Renamed");
            }
        }, 1000);
    }

    /**
     * Hands the moved items to the adapter's refresh one second later and hides the progress bar
     * shown by moveToPrivateFolder.
     */
    public void refreshListWith(final ArrayList<VideoItem> pendingList) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.refresh(pendingList);
                progressBar.setVisibility(View.GONE);
            }
        }, 1000);
    }


    /**
     * Only the file name changes inside the tree. buildRenamedFile also stores the full target in
     * renamedFile, and the scan then reads that field.
     */
    private void applyRename(DocumentFile docFile, String oldPath, String newName) {
        if (docFile.renameTo(buildRenamedFile(docFile, oldPath, newName).getName())) {
            helper.scanFile(renamedFile.getAbsolutePath(), HDMXPlayerVideoList.this);
            progressBar.setVisibility(View.VISIBLE);
            refreshAfterRename();
        }
    }

    /**
     * Uses the text after the last dot of the old path as the extension: "/x/a.b.mp4" renamed to
     * "clip" gives "/x/clip.mp4" in the same folder.
     */
    private File buildRenamedFile(DocumentFile docFile, String oldPath, String newName) {
        String[] ext = oldPath.split("\\.");
        String extension = ext[ext.length - 1];
        renamedFile = new File(new File(oldPath).getParent(), newName + "." + extension);
        return renamedFile;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isFirstResume) {
            isFirstResume = false;
        }
    }

    /**
     * Builds a new adapter over videoList for the current mode, rebuilding the headers first so
     * the adapter and the span lookup see the final rows. List mode needs no tile re-marking,
     * because loadVideos creates every tile as ITEM_TYPE_TILE, while grid mode converts them.
     */
    private void setupRecyclerView() {
        if (viewMode == MODE_GRID) {
            addGridHeaders();
            markGridTiles();
            adapter = new VideoAdapter(videoList, this, false);
            GridLayoutManager layoutManager = new GridLayoutManager(HDMXPlayerVideoList.this, 3);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Same spans as the toggle's grid branch: header and divider rows take the
                    // full width, tiles one column.
                    int itemType = adapter.getItemViewType(position);
                    if (itemType == ITEM_TYPE_HEADER_LIST || itemType == ITEM_TYPE_HEADER_DIVIDER) {
                        return 3;
                    } else {
                        return 1;
                    }
                }
            });
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        } else if (viewMode == MODE_LIST) {
            addListHeaders();
            adapter = new VideoAdapter(videoList, this, true);
            linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);
        }
        // The view cache is sized to the whole list, header rows included, so rows scrolled off
        // screen stay bound instead of being rebound.
        recyclerView.setItemViewCacheSize(videoList.size());
        recyclerView.setAdapter(adapter);
        // Taps and long presses reach this activity through ItemClickListener, as onItemClick and
        // onItemLongClick.
        adapter.setItemListener(this);
    }


    /**
     * Inserts one header at index 1 and a divider at indices 4, 9, 14 and so on. The loop reads
     * the size on every pass, so it also visits inserted rows. A divider is inserted at i and
     * pushes the current row to i + 1, where the next pass counts it. With 10 tiles the result is
     * 13 rows, with dividers at 4 and 9, and lists of one row get nothing.
     */
    private void addListHeaders() {
        removeAllHeaders();

        if (videoList != null) {
            if (videoList.size() > 1) {
                // This local counter shadows the static field, which is reached below through the
                // class name.
                int headerCount = 0;
                for (int i = 0; i < videoList.size(); i++) {
                    if (i == 1) {
                        VideoItem headerItem = new VideoItem();
                        headerItem.setType(ITEM_TYPE_HEADER_LIST);
                        videoList.add(1, headerItem);
                    }
                    headerCount++;

                    if (headerCount == 5) {
                        HDMXPlayerVideoList.headerCount++;
                        VideoItem video = new VideoItem();
                        video.setType(ITEM_TYPE_HEADER_DIVIDER);
                        videoList.add(i, video);
                        headerCount = 0;
                    }
                }

            }
        }
    }

    /**
     * With ten or more tiles, the header sits at index 3 and dividers at 10, 20, 30 and so on. The
     * first three tiles fill one row, six tiles then fill two rows before the first divider, and
     * nine tiles, three full rows, separate the later dividers. Fewer than four tiles get no
     * header.
     */
    private void addGridHeaders() {
        removeAllHeaders();
        if (videoList != null) {

            if (videoList.size() > 1) {
                int headerCount = 1;
                int offSet = 0;
                for (int i = 0; i < videoList.size(); i++) {
                    if (i == 3) {
                        VideoItem headerItem = new VideoItem();
                        headerItem.setType(ITEM_TYPE_HEADER_LIST);
                        videoList.add(3, headerItem);
                    }
                    offSet++;
                    // The first divider comes after 11 items, the following ones every 10
                    if (headerCount == 1) {
                        if (offSet == 11) {
                            headerCount = 2;
                            HDMXPlayerVideoList.headerCount++;
                            VideoItem video = new VideoItem();
                            video.setType(ITEM_TYPE_HEADER_DIVIDER);
                            videoList.add(i, video);
                            offSet = 0;
                        }
                    } else {
                        if (offSet == 10) {
                            HDMXPlayerVideoList.headerCount++;
                            VideoItem video = new VideoItem();
                            video.setType(ITEM_TYPE_HEADER_DIVIDER);
                            videoList.add(i, video);
                            offSet = 0;
                        }
                    }
                }

            }
        }
    }

    /**
     * A folder is selected only when the intent has extras and FROM equals "main_page", ignoring
     * case. Otherwise folderName stays null and nothing is loaded here.
     */
    private void loadFolderFromIntent() {
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            if (intent.getStringExtra("FROM").equalsIgnoreCase("main_page")) {
                folderName = intent.getStringExtra("mName");
                toolbarTitle.setText(folderName);
                loadFolderVideos();
            }
        }
    }

    /**
     * Refetches every video through VideoLoader into allVideos. It keeps the entries whose folder
     * name equals folderName, ignoring case, and whose file still exists on disk.
     */
    private void loadFolderVideos() {
        allVideos.clear();
        folderVideos.clear();
        new VideoLoader().fetchVideos(HDMXPlayerVideoList.this, allVideos);

        if (allVideos != null) {
            if (!allVideos.isEmpty() && !folderName.isEmpty()) {
                for (int i = 0; i < allVideos.size(); i++) {
                    if (folderName.equalsIgnoreCase(allVideos.get(i).getFolderName())) {
                        folderVideos.add(allVideos.get(i));
                    }
                }

                for (int i = 0; i < folderVideos.size(); i++) {
                    if (!new File(folderVideos.get(i).getPath()).exists()) {
                        folderVideos.remove(i);
                        // Stepping back one index revisits the row that shifted into the removed
                        // slot.
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Must run before any loading step. viewMode is read from preferences here, which restores the
     * last chosen layout.
     */
    private void initFields() {
        isReady = true;
        isInitialized = true;

        prefsManager = new PlayerPreferences(this);

        fileNames = new ArrayList<>();
        videoList = new ArrayList<>();
        folderVideos = new ArrayList<>();
        allVideos = new ArrayList<>();

        selectedItems = new ArrayList<>();
        helper = new AppUtils();
        lockedList = new ArrayList<>();
        storageHelper = new StorageHelper();
        selectedPaths = new ArrayList<>();
        pendingList = new ArrayList<>();
        viewMode = prefsManager.getViewMode();
        cachedList = new ArrayList<>();
    }


    private void findViews() {
        recyclerView = findViewById(R.id.rv_videoList);
        viewToggleButton = findViewById(R.id.img_toolbar);
        toolbarTitle = findViewById(R.id.tv_toolbar);
        moreButton = findViewById(R.id.img_toolbarList_more);
        normalToolbar = findViewById(R.id.rl_toolBarVideoList);
        actionModeLayout = findViewById(R.id.rl_toolBarVideoList_actionMode);
        closeActionButton = findViewById(R.id.img_toolBarVideoList_actionClose);
        deleteButton = findViewById(R.id.img_tbVideoList_actionDelete);
        moreActionButton = findViewById(R.id.img_tbVideoList_actionMore);
        backButton = findViewById(R.id.img_tbList_back);
        selectedCountText = findViewById(R.id.tv_tbSelected);
        hideButton = findViewById(R.id.img_tbVideoList_hideMultiple);
        progressBar = findViewById(R.id.pb_videoList);
        findPropertyViews();
    }

    private void findPropertyViews() {
        // Inflated once without a parent and reused by every properties dialog.
        // showSingleProperties and showMultiProperties detach it from the previous dialog before
        // reuse.
        propertiesView = getLayoutInflater().inflate(R.layout.hdmxplayerdialog_properties, null);
        multipleLayout = propertiesView.findViewById(R.id.ll_proDiaMul_layout);
        singleLayout = propertiesView.findViewById(R.id.ll_propDialog_video);
        nameText = propertiesView.findViewById(R.id.tv_propDialog_valueName);
        locationText = propertiesView.findViewById(R.id.tv_propDialog_valueLocation);
        dateText = propertiesView.findViewById(R.id.tv_propDialog_valueDate);
        sizeText = propertiesView.findViewById(R.id.tv_propDialog_valueSize);
        propTitleText = propertiesView.findViewById(R.id.tv_propDialog_title);
        fileTypeText = propertiesView.findViewById(R.id.tv_propDialog_file_type);
        multiTitleText = propertiesView.findViewById(R.id.tv_propDialogMultiple_title);
        multiCountText = propertiesView.findViewById(R.id.tv_propDialMultiValueContain);
        multiSizeText = propertiesView.findViewById(R.id.tv_propDialMultiValueSize);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Compares the class name of each running service reported by ActivityManager with
     * HDMXPlayerFloatingService.
     */
    private boolean isFloatingServiceRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (HDMXPlayerFloatingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemClick(View view, int pos) {
        // A row tap leaves action mode and stops the floating player service if it is running. It
        // then opens the player at the tapped video's index in cachedList.
        if (view.getId() == R.id.cv_row_videoList) {

            exitActionMode();

            if (isFloatingServiceRunning(this)) {
                Intent service = new Intent(HDMXPlayerVideoList.this, HDMXPlayerFloatingService.class);
                stopService(service);
            }

            int position = findPositionInCache(pos);
            openPlayer(position);

        } else if (view.getId() == R.id.img_row_more_videoList) {
            Bundle bundle = new Bundle();
            BottomSheetFragment bottomSheetFragment = new BottomSheetFragment();
            bundle.putString("FROM", "video_list");
            bundle.putString("name", videoList.get(pos).getFullPath());
            bundle.putInt("click_position", pos);
            bottomSheetFragment.setArguments(bundle);
            bottomSheetFragment.show(getSupportFragmentManager(), "bottom_view_video_list");
        } else if (view.getId() == R.id.img_toolbarList_more) {
            showMoreOptions();
        }
    }

    private void openPlayer(int position) {
        Intent intent = new Intent(HDMXPlayerVideoList.this, HDMXPlayerPlayer.class);
        // videoList travels with its header rows included. ArrayList is Serializable, so this
        // resolves to the Serializable overload of putExtra.
        intent.putExtra("video_list", videoList);
        intent.putExtra("video_position", position);
        intent.putExtra("FROM", "videoList");
        AppClass.launchWithAd(this, intent);
    }

    /**
     * Walks backward so that removals never shift rows not yet visited. Lists of one row are left
     * alone, as the inserters add nothing to them.
     */
    @SuppressLint("WrongConstant")
    private void removeAllHeaders() {
        try {
            if (videoList != null) {
                if (videoList.size() > 1) {
                    for (int i = videoList.size() - 1; i >= 0; i--) {
                        if (videoList.get(i).getType() == ITEM_TYPE_HEADER_LIST) {
                            videoList.remove(i);
                        } else if (videoList.get(i).getType() == ITEM_TYPE_HEADER_DIVIDER) {
                            videoList.remove(i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "some error remove", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The pressed position is not used. Action mode opens with no row selected, and rows are then
     * picked through toggleSelection.
     */
    @Override
    public void onItemLongClick(View view, int pos) {
        enterActionMode();
    }


    private void enterActionMode() {
        try {
            isActionMode = true;
            normalToolbar.setVisibility(View.GONE);
            actionModeLayout.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    @Override
    public void onMenuItemAction(String item, int clickPosition) {
        try {
            if (item.equalsIgnoreCase("hide")) {
                hideRequested = true;
                showLockDialog(clickPosition);
            } else if (item.equalsIgnoreCase("properties")) {
                showSingleProperties(getPropertyValues(clickPosition));
            } else if (item.equalsIgnoreCase("rename_video_list")) {
                String name = getNameForRename(clickPosition);
                showRenameDialog(clickPosition, name);
            } else if (item.equalsIgnoreCase("share_video")) {
                shareVideo(clickPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    private String getNameForRename(int position) {
        String name = new File(videoList.get(position).getFullPath()).getName();
        return StorageHelper.cleanFileName(name);
    }

    /**
     * Even a single video is shared through the multiple-send intent.
     */
    private void shareVideo(int clickPosition) {
        ArrayList<String> list = new ArrayList<>();
        list.add(getVideoPath(clickPosition));

        shareFiles(list);
    }

    private String getVideoPath(int clickPosition) {
        return videoList.get(clickPosition).getPath();
    }

    /**
     * The field starts with the name from getNameForRename. The typed text is checked only later,
     * in renameVideo.
     */
    private void showRenameDialog(int position, String name) {
        final EditText input;
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            input = new EditText(this);
            input.setText(name);
            builder.setView(input);

            builder.setTitle("Rename to");
            builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    renameVideo(input.getText().toString(), position);
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(HDMXPlayerVideoList.this, "Cancel", Toast.LENGTH_SHORT).show();
                }
            });

            builder.create().show();

        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }

    }

    private void renameVideo(String name, int position) {
        try {
            String path = videoList.get(position).getPath();
            String selectedName = videoList.get(position).getFullPath();
            // Blank input is ignored, as is a name equal, ignoring case, to the item's full path.
            if (name.trim().length() != 0 && !name.equalsIgnoreCase(selectedName)) {
                renameItem(path, name);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("RENAME_ERROR", "Err:" + e.getMessage());
            AppUtils.showToast(this, "Some error occurs");
        }

    }

    /**
     * Files on the SD volume are renamed through the tree grant, and all other files with
     * File.renameTo.
     */
    private void renameItem(String path, String name) {
        if (extractRoot(path).equalsIgnoreCase(storageRoot)) {
            renameAfterPermission(path, name);
        } else {
            renameLocalFile(path, name);
        }
    }

    /**
     * Path and name are saved first, so a rename waiting on the grant can resume in
     * handlePendingPermission.
     */
    private void renameAfterPermission(String path, String name) {
        oldPath = path;
        newName = name;

        if (hasTreePermission()) {
            renameDocument(Uri.parse(prefsManager.getTreeUri()), path, name);
        } else {
            awaitingRenamePermission = true;
            requestRenamePermission();
        }
    }

    private void requestRenamePermission() {
        showSdCardHintDialog();
    }

    /**
     * True only when at least one grant is persisted and the first one is the tree saved in
     * preferences.
     */
    private boolean hasTreePermission() {
        List<UriPermission> permissions = getContentResolver().getPersistedUriPermissions();
        return permissions.size() > 0 && isRootPermitted(permissions);
    }

    /**
     * Same extension rule as buildRenamedFile: "/x/a.mp4" with name "clip" becomes "/x/clip.mp4"
     * in the same folder.
     */
    private boolean renameFileInPlace(String path, String name) {
        String[] ext = path.split("\\.");
        String extension = ext[ext.length - 1];
        String newName = name + "." + extension;
        File oldFile = new File(path);
        if (oldFile.exists()) {
            renamedFile = new File(oldFile.getParent(), newName);
        }
        return oldFile.renameTo(renamedFile);
    }

    /**
     * On success the new path is scanned and the list reloads after a second. On failure a
     * snackbar appears and the list is unchanged.
     */
    private void renameLocalFile(String path, String name) {
        if (renameFileInPlace(path, name)) {
            helper.scanFile(renamedFile.getAbsolutePath(), HDMXPlayerVideoList.this);
            progressBar.setVisibility(View.VISIBLE);
            refreshAfterRename();
        } else {
            AppUtils.showSnackbar(HDMXPlayerVideoList.this, recyclerView, "Some error occurs");
        }
    }


    /**
     * Values are ordered name, location, date, size, which is the order fillSingleProperties reads
     * them in. The name comes from the full path and the other three from the stored path.
     */
    private String[] getPropertyValues(int clickPosition) {
        String fileName;
        String location;
        String size;
        String date;

        File file = new File(videoList.get(clickPosition).getFullPath());
        fileName = file.getName();
        location = getAbsolutePathOf(videoList.get(clickPosition).getPath());
        date = getLastModifiedDate(videoList.get(clickPosition).getPath());
        size = getFormattedSize(videoList.get(clickPosition).getPath());

        return new String[]{fileName, location, date, size};
    }

    /**
     * File.lastModified returns 0 for a missing file, so such a file shows the epoch date in the
     * default locale's date format.
     */
    private String getLastModifiedDate(String path) {
        File file = new File(path);
        Date lastModified = new Date(file.lastModified());
        return DateFormat.getDateInstance().format(lastModified);
    }

    private String getAbsolutePathOf(String path) {
        return new File(path).getAbsolutePath();
    }

    /**
     * A missing file has length 0 and is shown as zero bytes, formatted by Formatter for the
     * current locale.
     */
    private String getFormattedSize(String path) {
        File file = new File(path);
        return Formatter.formatFileSize(HDMXPlayerVideoList.this, file.length());
    }


    /**
     * OK hides first and then leaves action mode, so handleHideRequest and its callees read
     * selectedItems before exitActionMode clears it. Cancel also clears hideRequested, so a later
     * hide-button tap acts on the selection.
     */
    private void showLockDialog(final int position) {
        try {
            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
            deleteDialog.setTitle(R.string.lock_conform);
            deleteDialog.setMessage(R.string.lock_conform_desc);
            deleteDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleHideRequest(position);
                    exitActionMode();
                }
            });

            deleteDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideRequested = false;
                    // The field, not the builder variable of the same name, holds the dialog being
                    // shown.
                    HDMXPlayerVideoList.this.deleteDialog.dismiss();
                    exitActionMode();
                }
            });

            this.deleteDialog = deleteDialog.create();
            this.deleteDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * Mirrors deleteViaDocumentTree. With a matching first grant the files move at once. With no
     * grant at all, the batch is copied into pendingList, which exitActionMode leaves intact, and
     * the hint dialog asks for access. A persisted grant that does not match does nothing.
     */
    private void lockWithPermission(ArrayList<VideoItem> items) {
        List<UriPermission> permissions = getContentResolver().getPersistedUriPermissions();
        if (permissions.size() > 0) {
            if (isRootPermitted(permissions)) {
                lockDocuments(items, permissions.get(0).getUri());
            }
        } else {
            awaitingMovePermission = true;
            pendingList.addAll(items);
            showSdCardHintDialog();
        }
    }

    /**
     * Moves each item to its hidden name through the granted tree. pendingList receives each item
     * that resolves.
     */
    private void lockDocuments(ArrayList<VideoItem> items, Uri uri) {

        // The walk reassigns docFile, so each item restarts from the tree root and descends
        // through the path segments after "/storage/<volume>/". Items whose path cannot be
        // resolved in the tree are skipped.
        for (int i = 0; i < items.size(); i++) {

            DocumentFile docFile = DocumentFile.fromTreeUri(this, uri);

            File file = new File(items.get(i).getPath());

            long size = items.get(i).getSize();

            String root = file.getPath();
            String[] folders = root.split("\\/");
            for (int j = 3; j < folders.length; j++) {
                if (docFile != null) {
                    docFile = docFile.findFile(folders[j]);
                }
            }

            if (docFile != null) {
                pendingList.add(items.get(i));
                moveDocumentToHidden(new File(items.get(i).getPath()), docFile, items.get(i).getPath(), size);
            }
        }

    }

    /**
     * Prefixes a dot to the name in the same folder, so "a.mp4" becomes ".a.mp4". On success the
     * old path is scanned and the whole folder is reloaded after each file, not once per batch.
     */
    private void moveDocumentToHidden(File actualFile, DocumentFile docFile, String oldPath, long size) {
        String parent = actualFile.getParent();
        String name = actualFile.getName();
        pathLocked = new File(parent, "." + name).getPath();
        String finalName = pathLocked.substring(pathLocked.lastIndexOf("/") + 1);

        // finalName equals "." + name, because DocumentFile.renameTo takes a display name, not a
        // path.
        if (docFile.renameTo(finalName)) {
            helper.scanFile(oldPath, HDMXPlayerVideoList.this);

            VideoItem lockedItem = new VideoItem();
            lockedItem.setSize(size);
            lockedItem.setPath(pathLocked);
            lockedItem.setName(new File(pathLocked).getName());
            lockedList.clear();
            lockedList = prefsManager.getLockedList();
            lockedList.add(lockedItem);
            prefsManager.saveLockedList(lockedList);
            loadFolderVideos();
            loadVideos();
            setupRecyclerView();
            adapter.notifyDataSetChanged();
            AppUtils.showSnackbar(HDMXPlayerVideoList.this, selectedCountText, "Video is locked");
        }
    }

    /**
     * Renames within the same folder to a dot-prefixed name, turning "/x/a.mp4" into "/x/.a.mp4".
     * The new path goes into pathLocked for moveToPrivateFolder to read right after.
     */
    public boolean renameToHidden(File oldPath) {
        File newPath = null;
        if (oldPath.exists()) {
            String parent = oldPath.getParent();
            String name = oldPath.getName();
            newPath = new File(parent, "." + name);
            pathLocked = newPath.getPath();
        }
        return oldPath.renameTo(newPath);
    }


    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returning false for any other id leaves that item to other handlers.
        switch (menuItem.getItemId()) {
            case R.id.action_list_select:
                enterActionMode();
                return true;
            case R.id.action_list_action_properties:
                showProperties();
                return true;
            case R.id.action_list_action_share:
                shareSelected();
                return true;
            default:
                return false;
        }
    }

    private void shareSelected() {
        try {
            ArrayList<String> list = getSelectedPaths();

            if (list != null) {
                shareFiles(list);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }

    }


    /**
     * Each path becomes a content URI from the FileProvider whose authority is the package name.
     * getUriForFile throws when no configured provider path covers a file, and the catch turns
     * that into a toast.
     */
    private void shareFiles(ArrayList<String> list) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("video/*");

            ArrayList<Uri> contentUris = new ArrayList<>();

            for (String path : list) {
                File file = new File(path);
                Uri uri = FileProvider.getUriForFile(this, getPackageName(), file);
                contentUris.add(uri);
            }

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, contentUris);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }


    /**
     * Returns the selectedPaths field itself, cleared and refilled on each call. With no selection
     * it is empty; it is never null once initFields has run.
     */
    private ArrayList<String> getSelectedPaths() {
        selectedPaths.clear();
        if (selectedItems != null) {
            if (!selectedItems.isEmpty()) {
                for (int i = 0; i < selectedItems.size(); i++) {
                    selectedPaths.add(selectedItems.get(i).getPath());
                }
            }
        }
        return selectedPaths;
    }

    /**
     * One selected video gets the single-file dialog, built from the same four values as
     * getPropertyValues. Two or more get the count plus the sum of their File.length values, so
     * three videos show "3" and their combined size formatted by Formatter.
     */
    private void showProperties() {
        try {
            int selectedSize;
            String size;

            if (selectedItems != null && !selectedItems.isEmpty()) {
                selectedSize = selectedItems.size();
                if (selectedSize < 2) {
                    String fileName;
                    String location;
                    String date;

                    File file = new File(selectedItems.get(0).getFullPath());
                    fileName = file.getName();
                    size = getFormattedSize(selectedItems.get(0).getPath());
                    location = getAbsolutePathOf(selectedItems.get(0).getPath());
                    date = getLastModifiedDate(selectedItems.get(0).getPath());

                    showSingleProperties(new String[]{fileName, location, date, size});
                } else {
                    long totalSize = 0;
                    for (int i = 0; i < selectedItems.size(); i++) {
                        totalSize += new File(selectedItems.get(i).getPath()).length();
                    }
                    size = String.valueOf(selectedSize);
                    String totalSizeText = Formatter.formatFileSize(HDMXPlayerVideoList.this, totalSize);
                    showMultiProperties(new String[]{size, totalSizeText});
                }
            } else {
                AppUtils.showSnackbar(HDMXPlayerVideoList.this, recyclerView, "No Video Selected");
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    private void showMultiProperties(String[] multiValues) {
        fillMultiProperties(multiValues);

        AlertDialog.Builder multiPropDialog = new AlertDialog.Builder(this);

        // A View can have only one parent, so the shared properties view is detached from the
        // earlier dialog before it is set again.
        if (propertiesView.getParent() != null) {
            ((ViewGroup) propertiesView.getParent()).removeView(propertiesView);
        }

        multiPropDialog.setView(propertiesView);

        multiPropDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                multipleDialog.dismiss();
            }
        });

        multipleDialog = multiPropDialog.create();
        multipleDialog.show();
    }

    /**
     * Switches the shared view to its multi-file section and fills count, then size, in the order
     * showProperties builds them.
     */
    private void fillMultiProperties(String[] multiValues) {
        singleLayout.setVisibility(View.GONE);
        multipleLayout.setVisibility(View.VISIBLE);

        multiTitleText.setText(R.string.prop_multi_dialog);
        multiCountText.setText(multiValues[0]);
        multiSizeText.setText(multiValues[1]);
    }

    private void showSingleProperties(String[] single) {
        try {
            fillSingleProperties(single);

            AlertDialog.Builder singlePropDialog = new AlertDialog.Builder(this);

            if (propertiesView.getParent() != null) {
                ((ViewGroup) propertiesView.getParent()).removeView(propertiesView);
            }

            singlePropDialog.setView(propertiesView);

            singlePropDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    singleDialog.dismiss();
                }
            });
            singleDialog = singlePropDialog.create();
            singleDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * Index 0, the file name, fills both the title and the name field.
     */
    private void fillSingleProperties(String[] single) {
        singleLayout.setVisibility(View.VISIBLE);
        multipleLayout.setVisibility(View.GONE);
        fileTypeText.setText(R.string.file_type_prop);
        propTitleText.setText(single[0]);
        nameText.setText(single[0]);
        locationText.setText(single[1]);
        dateText.setText(single[2]);
        sizeText.setText(single[3]);
    }

    /**
     * The checkbox's current state decides the action. Checked adds the row and raises the counter
     * by one; unchecked removes the row, matched by equals, and lowers it by one.
     */
    public void toggleSelection(View view, int position) {
        CheckBox box = (CheckBox) view;
        if (box.isChecked()) {
            selectedItems.add(videoList.get(position));
            selectedCount++;
            updateSelectedCount(selectedCount);
        } else {
            selectedItems.remove(videoList.get(position));
            selectedCount--;
            updateSelectedCount(selectedCount);
        }
    }

    /**
     * MessageFormat applies the locale's digit grouping, so 1234 shows as "1,234 items selected"
     * in English locales.
     */
    public void updateSelectedCount(int count) {
        if (count == 0) {
            selectedCountText.setText(R.string.zero_item);
        } else {
            selectedCountText.setText(MessageFormat.format("{0}  items selected", count));
        }
    }

    /**
     * Resolves fullPath inside the granted tree by walking the segments after
     * "/storage/<volume>/", as renameDocument does, then deletes it. On success the old path is
     * scanned and the snackbar shows selectedItems.size() as its count.
     */
    public void deleteDocument(Context context, Uri treeUri, String fullPath) {
        DocumentFile docFile = DocumentFile.fromTreeUri(context, treeUri);

        String root = new File(fullPath).getPath();
        String[] folders = root.split("\\/");

        for (int i = 3; i < folders.length; i++) {
            if (docFile != null) {
                docFile = docFile.findFile(folders[i]);
            }
        }

        if (docFile != null && docFile.delete()) {
            helper.scanFile(fullPath, HDMXPlayerVideoList.this);
            adapter.refresh(selectedItems);
            AppUtils.showSnackbar(this, recyclerView, selectedItems.size() + " video is Deleted");
        }
    }

    /**
     * Stores the tree URI string for isRootPermitted and takes read and write permission that
     * persists across restarts, so getPersistedUriPermissions lists it later.
     */
    private void persistUriPermission(Intent data) {
        Uri treeUri = data.getData();
        prefsManager.saveTreeUri(treeUri.toString());
        getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Compares only the first persisted grant, by exact string match with the saved URI. get(0)
     * throws on an empty list, so every caller checks the size first.
     */
    public boolean isRootPermitted(List<UriPermission> permissions) {
        return permissions.get(0).getUri().toString().equals(prefsManager.getTreeUri());
    }
}
