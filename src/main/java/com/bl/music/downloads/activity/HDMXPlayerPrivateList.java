/*
 * Shows the stored private videos in a RecyclerView that switches between a list and a
 * three-column grid, and lets the user play, delete or unlock them. onCreate reads the private
 * list from PlayerPreferences, joins it with the VideoScanner results into videoList, inserts
 * type-2 and type-3 rows, and binds a PrivateVideoAdapter; allVideos keeps the same video items so
 * a clicked row can be mapped to a player index. Unlock renames a file by dropping the first
 * character of its name, and delete removes the file; both use java.io.File directly or, for paths
 * on the SD card volume, the Storage Access Framework through a persisted tree URI. Without a
 * grant, a static flag records the pending delete or move, the hint dialog opens the tree picker,
 * and onActivityResult resumes the action through handlePendingAction. The selection, the pending
 * path and position, and these flags are shared across the steps, so the selection is kept while a
 * grant is pending.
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
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bl.music.downloads.R;
import com.bl.music.downloads.classes.AppClass;
import com.bl.music.downloads.classes.HDMXPlayerFloatingService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.PlayerPreferences;
import unnamed.AppUtils;
import unnamed.FolderItem;
import unnamed.OnVideoItemClickListener;
import unnamed.PrivateVideoAdapter;
import unnamed.StorageHelper;
import unnamed.VideoItem;
import unnamed.VideoOptionsBottomSheet;
import unnamed.VideoScanner;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * Acts as the listener for three sources: options picked in the bottom sheet arrive at
 * onDialogAction, row taps and checkbox changes arrive at onRowClick, onRowLongClick and
 * onItemCheckChanged, and popup menu choices arrive at onMenuItemClick.
 */
public class HDMXPlayerPrivateList extends AppCompatActivity implements VideoOptionsBottomSheet.OnOptionClickListener, OnVideoItemClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * pendingPath holds the path of the last delete that File.delete could not do, for retry once
     * a grant exists; rootName is the third path segment of the first storage root and stays null
     * without an SD card; folderName is the scratch result of getParentFolderName.
     */
    private String pendingPath, rootName, folderName;
    /**
     * Target of the latest rename, set by renameUnlock or renameDocument and read right after for
     * the media scan.
     */
    private File renamedFile;
    /**
     * pendingPosition indexes selectedItems, not videoList, because it comes from the loop in
     * deleteItems.
     */
    private int selectedCount = 0, viewMode, pendingPosition;
    /**
     * These flags are static, so they are shared by every instance of this activity; the
     * permission flags survive the round trip to the picker activity.
     */
    public static boolean isLoaded, videoDeleted, needsPermissionForMove, needSdCardPermission, isFirstLoad, isUnlocking;
    /**
     * Grows by one for each type-3 row inserted and is never reset here, so every layout toggle
     * adds to it again.
     */
    public static int headerCount;
    public boolean isActionMode = false;
    private ArrayList<String> videoNames;
    /**
     * videoList is the adapter's row list, including type-2 and type-3 rows; allVideos holds the
     * same video items without them; privateVideos mirrors the stored list; ownedItems and
     * otherItems split a selection by storage volume; movedItems collects rows unlocked in one
     * pass.
     */
    private ArrayList<VideoItem> videoList, selectedItems, allVideos, privateVideos, otherItems, ownedItems, movedItems;
    /**
     * Rows actually deleted in the current deleteItems pass, handed to adapter.removeItems so
     * failed or pending deletes stay visible.
     */
    private final ArrayList<VideoItem> deletedItems = new ArrayList<>();
    private ImageView moreButton, backButton, viewToggleButton, actionCloseButton, actionDeleteButton, actionMoreButton, hideMultipleButton;
    private RelativeLayout normalToolbarLayout, actionModeLayout;
    private VideoScanner mediaStore;
    private PrivateVideoAdapter adapter;
    private PlayerPreferences privateStore;
    private LinearLayoutManager linearLayoutManager;
    private TextView titleText, selectedCountText;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private AppUtils utils;
    private ArrayList<FolderItem> folderList, folderListCopy;
    private StorageHelper sdCardHelper;
    private AlertDialog hintDialog, unlockDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: findViews creates allVideos before loadItems fills it, initData creates
        // privateStore before loadPrivateVideos reads it, and the rows must exist before
        // setupAdapter binds them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdmxplayeractivity_private_list);
        try {
            findViews();
            initData();
            loadRootName();
            setupToolbar();
            loadPrivateVideos();
            setupMoreClick();
            loadItems();
            setupAdapter();
            setupClickListeners();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    public void loadRootName() {
        try {
            if (AppUtils.hasSdCard(this)) {
                // Example: a first root of /storage/vol splits on "/" into "", "storage" and
                // "vol", so rootName becomes "vol", the same segment getParentFolderName extracts
                // from file paths.
                String[] roots = HDMXPlayerMainActivity.getStorageRoots(this);
                String rootPath = roots[0];
                String[] parts = rootPath.split(Pattern.quote("/"));
                rootName = parts[2];
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    private void addAllVideos(ArrayList<VideoItem> items) {
        try {
            // Adds the same item objects that videoList holds, which lets indexInAll match them by
            // element with retainAll.
            allVideos.addAll(items);
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Maps a row position in videoList, which may include header and ad rows, to the matching
     * index in allVideos by case-insensitive path, among the videos still listed (unlocked and
     * deleted rows are dropped first). Out of range, no match or an error all give 0.
     */
    public int indexInAll(int position) {
        String clickedPath = "";
        if (videoList != null && !videoList.isEmpty()) {
            if (position < videoList.size()) {
                clickedPath = videoList.get(position).getPath();
            }
        }
        if (allVideos == null) return 0;
        // Keeps only entries that videoList still contains (by VideoItem.equals); the change to
        // allVideos persists, so unlocked and deleted rows drop out for all later lookups.
        allVideos.retainAll(videoList);
        for (int i = 0; i < allVideos.size(); i++) {
            boolean isMatch = false;
            try {
                // An empty clickedPath, from an empty list or an out-of-range position, matches
                // nothing and falls through to 0.
                isMatch = clickedPath.equalsIgnoreCase(allVideos.get(i).getPath());
            } catch (Exception e) {
                e.printStackTrace();
                showError();
                return 0;
            }
            if (isMatch) return i;
        }
        return 0;
    }

    // Inserts the view-type 2 and 3 rows used by the list layout
    private void addSeparators() {
        // Removing first lets this run again on every layout toggle without stacking extra rows.
        removeSeparators();
        if (videoList != null && videoList.size() > 1) {
            int counter = 0;
            // The bound is reread each pass, so inserted rows count toward the spacing. Example
            // with six videos V0 to V5: at i=1 a type-2 row goes to index 1, and at i=4 the
            // counter reaches 5 and a type-3 row goes to index 4, giving V0, type 2, V1, V2, type
            // 3, V3, V4, V5.
            for (int i = 0; i < videoList.size(); i++) {
                if (i == 1) {
                    VideoItem header = new VideoItem();
                    header.setViewType(2);
                    videoList.add(1, header);
                }
                counter++;
                // After the first insert a type-3 row lands every fifth loop step, in front of the
                // row then at index i.
                if (counter == 5) {
                    headerCount++;
                    VideoItem ad = new VideoItem();
                    ad.setViewType(3);
                    videoList.add(i, ad);
                    counter = 0;
                }
            }
        }
    }

    public String getParentFolderName(String filePath) {
        try {
            File file = new File(filePath);
            // Example: for /storage/vol/Movies/.a.mp4 the canonical parent is /storage/vol/Movies,
            // which splits into "", "storage", "vol", "Movies", so the result is "vol".
            String path = file.getCanonicalFile().getParent();
            String[] parts = path.split(Pattern.quote("/"));
            folderName = parts[2];
        } catch (IOException e) {
            // Only IOException is caught; on it the value left in folderName by an earlier call is
            // returned, or null on the first call.
            e.printStackTrace();
        }
        return folderName;
    }

    private void removeSeparators() {
        try {
            if (videoList != null && videoList.size() > 1) {
                // Walks from the end so removing a row does not shift the indexes still to be
                // checked.
                for (int i = videoList.size() - 1; i >= 0; i--) {
                    if (videoList.get(i).getViewType() == 2) {
                        videoList.remove(i);
                    } else if (videoList.get(i).getViewType() == 3) {
                        videoList.remove(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "some error remove", Toast.LENGTH_SHORT).show();
        }
    }

    private void removePrivateSeparators() {
        try {
            // The stored list can hold type-2 and type-3 rows because unlock saves videoList
            // itself, so they are stripped on every load.
            if (privateVideos != null && privateVideos.size() >= 1) {
                for (int i = privateVideos.size() - 1; i >= 0; i--) {
                    if (privateVideos.get(i).getViewType() == 2) {
                        privateVideos.remove(i);
                    } else if (privateVideos.get(i).getViewType() == 3) {
                        privateVideos.remove(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    private void loadPrivateVideos() {
        // Called from onCreate and again at the start of every delete, so deletions work on a
        // fresh copy of the stored list.
        privateVideos = privateStore.getPrivateVideos();
        removePrivateSeparators();
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar_videoListPrivate);
        setSupportActionBar(toolbar);
        titleText.setText(R.string.private_video);
    }

    private void findViews() {
        recyclerView = findViewById(R.id.rv_PrivateVideoList);
        viewToggleButton = findViewById(R.id.img_toolbar);
        titleText = findViewById(R.id.tv_toolbar);
        moreButton = findViewById(R.id.img_toolbarList_more);
        normalToolbarLayout = findViewById(R.id.rl_toolBarVideoList);
        actionModeLayout = findViewById(R.id.rl_toolBarVideoList_actionMode);
        actionCloseButton = findViewById(R.id.img_toolBarVideoList_actionClose);
        actionDeleteButton = findViewById(R.id.img_tbVideoList_actionDelete);
        actionMoreButton = findViewById(R.id.img_tbVideoList_actionMore);
        backButton = findViewById(R.id.img_tbList_back);
        selectedCountText = findViewById(R.id.tv_tbSelected);
        allVideos = new ArrayList<>();
        hideMultipleButton = findViewById(R.id.img_tbVideoList_hideMultiple);
    }

    private void initData() {
        isLoaded = true;
        isFirstLoad = true;
        privateStore = new PlayerPreferences(this);
        videoNames = new ArrayList<>();
        videoList = new ArrayList<>();
        privateVideos = new ArrayList<>();
        selectedItems = new ArrayList<>();
        utils = new AppUtils();
        folderList = new ArrayList<>();
        folderListCopy = new ArrayList<>();
        ownedItems = new ArrayList<>();
        otherItems = new ArrayList<>();
        sdCardHelper = new StorageHelper();
        movedItems = new ArrayList<>();
        viewMode = privateStore.getViewMode();
    }

    private void setupAdapter() {
        // viewMode 1 is the grid, 0 the list; any other saved value leaves the screen with no
        // adapter.
        if (viewMode == 1) {
            // The grid path adds rows and marks tiles before the empty check, while the list path
            // returns first; with one item neither helper inserts anything.
            addGridSeparators();
            markGridTiles();
            if (videoList == null || videoList.isEmpty()) return;
            adapter = new PrivateVideoAdapter(videoList, this, false);
            // Three spans per row; the lookup below gives type-2 and type-3 rows all three spans
            // and every tile one.
            GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type = adapter.getItemViewType(position);
                    return (type == 2 || type == 3) ? 3 : 1;
                }
            });
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
            // Cache size equals the row count, so every row view is kept instead of being rebound
            // while scrolling.
            recyclerView.setItemViewCacheSize(videoList.size());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(this);
        } else if (viewMode == 0) {
            if (videoList == null || videoList.isEmpty()) return;
            addSeparators();
            // The third argument is true for the list style, matching the getViewMode() == 0 test
            // used when the adapter is rebuilt after an SAF rename.
            adapter = new PrivateVideoAdapter(videoList, this, true);
            linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setItemViewCacheSize(videoList.size());
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(this);
        }
    }

    // Inserts the view-type 2 and 3 rows used by the grid layout
    private void addGridSeparators() {
        removeSeparators();
        if (videoList != null && videoList.size() > 1) {
            int i = 0;
            int phase = 1;
            // Example with twelve videos: at j=3 a type-2 row goes to index 3, and at j=10 the
            // counter reaches 11 and a type-3 row goes to index 10, giving three tiles, a
            // full-width type-2 row, six tiles, a full-width type-3 row and the last three tiles.
            for (int j = 0; j < videoList.size(); j++) {
                if (j == 3) {
                    VideoItem header = new VideoItem();
                    header.setViewType(2);
                    videoList.add(3, header);
                }
                i++;
                // Phase 1 spaces the first type-3 row at 11 steps; phase 2 spaces each later one
                // at 10, so the full-width rows fall at three-tile row boundaries.
                if (phase == 1) {
                    if (i == 11) {
                        headerCount++;
                        VideoItem ad = new VideoItem();
                        ad.setViewType(3);
                        videoList.add(j, ad);
                        i = 0;
                        phase = 2;
                    }
                } else {
                    if (i == 10) {
                        headerCount++;
                        VideoItem ad = new VideoItem();
                        ad.setViewType(3);
                        videoList.add(j, ad);
                        i = 0;
                    }
                }
            }
        }
    }

    private void setupMoreClick() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });
    }

    /**
     * Type 1 is the list tile and type 4 the grid tile; type-2 and type-3 rows keep their types in
     * both directions.
     */
    public void markListTiles() {
        for (int i = 0; i < videoList.size(); i++) {
            if (videoList.get(i).getViewType() == 4) {
                videoList.get(i).setViewType(1);
            }
        }
    }

    public void markGridTiles() {
        for (int i = 0; i < videoList.size(); i++) {
            if (videoList.get(i).getViewType() == 1) {
                videoList.get(i).setViewType(4);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupClickListeners() {
        try {
            viewToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (adapter != null) {
                            // The adapter's current style decides the direction, and the new mode
                            // is saved so the next onCreate opens in it.
                            if (adapter.isGridView()) {
                                addSeparators();
                                markListTiles();
                                privateStore.setViewMode(0);
                                viewToggleButton.setImageResource(R.drawable.ic_view_list);
                                linearLayoutManager = new LinearLayoutManager(HDMXPlayerPrivateList.this);
                                recyclerView.setLayoutManager(linearLayoutManager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                            } else {
                                addGridSeparators();
                                markGridTiles();
                                privateStore.setViewMode(1);
                                viewToggleButton.setImageResource(R.drawable.ic_view_grid);
                                GridLayoutManager layoutManager = new GridLayoutManager(HDMXPlayerPrivateList.this, 3);
                                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        int type = adapter.getItemViewType(position);
                                        return (type == 2 || type == 3) ? 3 : 1;
                                    }
                                });
                                layoutManager.setOrientation(GridLayoutManager.VERTICAL);
                                recyclerView.setLayoutManager(layoutManager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                            }
                            // The adapter is not rebuilt; the same adapter redraws videoList with
                            // its new rows and tile types under the new layout manager.
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            actionMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v);
                }
            });

            actionDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(false, 0);
                }
            });

            actionCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitActionMode();
                }
            });

            hideMultipleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the flag makes unlockAt unlock the whole selection rather than a
                    // single row.
                    isUnlocking = false;
                    showUnlockDialog(0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    private void showUnlockDialog(final int position) {
        // position is only used when unlocking a single row. Otherwise the current selection is
        // unlocked.
        AlertDialog.Builder builder = new AlertDialog.Builder(HDMXPlayerPrivateList.this);
        builder.setTitle(R.string.unLock);
        builder.setMessage(R.string.unlock_des);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unlockAt(position);
                exitActionMode();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Negative also leaves action mode, so the selection is dropped unless a
                // permission flag is pending.
                unlockDialog.dismiss();
                exitActionMode();
            }
        });
        unlockDialog = builder.create();
        unlockDialog.show();
    }

    private void showPopupMenu(View anchor) {
        try {
            PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(this, R.style.PopupMenu), anchor);
            // Forces the popup to show item icons
            try {
                // Looks up the private mPopup field by reflection and calls setForceShowIcon(true)
                // on it; any failure is only logged and the menu still shows, without icons.
                Field[] fields = popupMenu.getClass().getDeclaredFields();
                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object object = field.get(popupMenu);
                        Class<?> clazz = Class.forName(object.getClass().getName());
                        clazz.getMethod("setForceShowIcon", boolean.class).invoke(object, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            popupMenu.setOnMenuItemClickListener(this);
            MenuInflater inflater = popupMenu.getMenuInflater();
            // The toolbar's more icon gets the list menu; in action mode the action menu is used
            // with its first two entries hidden.
            if (anchor.getId() == R.id.img_toolbarList_more) {
                inflater.inflate(R.menu.hdmxplayermenu_list, popupMenu.getMenu());
            } else if (anchor.getId() == R.id.img_tbVideoList_actionMore) {
                inflater.inflate(R.menu.hdmxplayermenu_action, popupMenu.getMenu());
                popupMenu.getMenu().getItem(0).setVisible(false);
                popupMenu.getMenu().getItem(1).setVisible(false);
            }
            popupMenu.show();
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            // Share and properties consume the click but do nothing; unknown ids return false.
            case R.id.action_list_select:
                enterActionMode();
                return true;
            case R.id.action_list_action_share:
                return true;
            case R.id.action_list_action_properties:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void loadItems() {
        videoList.clear();
        mediaStore = new VideoScanner(this);
        // The scanner's getName() values are collected here and later compared against the stored
        // paths, so a private video matches a scanned item when its path equals that item's name.
        for (int i = 0; i < mediaStore.getVideos().size(); i++) {
            String name = mediaStore.getVideos().get(i).getName();
            videoNames.add(name);
        }
        boolean isEmpty = videoNames.isEmpty();
        // With no scanned videos, every stored private video becomes a row with only name, path
        // and video id set.
        if (isEmpty) {
            if (privateVideos != null && !privateVideos.isEmpty()) {
                for (int j = 0; j < privateVideos.size(); j++) {
                    VideoItem noContent = new VideoItem();
                    String privatePath = privateVideos.get(j).getPath();
                    String title = privateVideos.get(j).getName();
                    noContent.setName(title);
                    noContent.setPath(privatePath);
                    noContent.setVideoId(String.valueOf(privateVideos.get(j).getId()));
                    noContent.setViewType(1);
                    videoList.add(noContent);
                }
            }
        } else if (privateVideos != null && !privateVideos.isEmpty()) {
            for (int k = 0; k < privateVideos.size(); k++) {
                String privatePath = privateVideos.get(k).getPath();
                // Matched rows take duration, name, id and size from the scanned item; unmatched
                // rows keep the stored name with id 0 and duration 0.
                boolean isVideoInVideoList = videoNames.contains(privatePath);
                if (isVideoInVideoList) {
                    // Only the first matching scanned video is used
                    for (int m = 0; m < mediaStore.getVideos().size(); m++) {
                        boolean isSame = false;
                        if (mediaStore.getVideos().get(m).getName() != null) {
                            isSame = mediaStore.getVideos().get(m).getName().equals(privateVideos.get(k).getPath());
                        }
                        if (isSame) {
                            VideoItem content = new VideoItem();
                            content.setDuration(mediaStore.getVideos().get(m).getDuration());
                            content.setName(mediaStore.getVideos().get(m).getName());
                            content.setId(mediaStore.getVideos().get(m).getId());
                            content.setSize(mediaStore.getVideos().get(m).getSize());
                            content.setPath(privateVideos.get(k).getPath());
                            content.setVideoId(String.valueOf(privateVideos.get(k).getId()));
                            content.setViewType(1);
                            videoList.add(content);
                            break;
                        }
                    }
                } else {
                    VideoItem noContent = new VideoItem();
                    noContent.setName(privateVideos.get(k).getName());
                    noContent.setId(0);
                    noContent.setPath(privateVideos.get(k).getPath());
                    noContent.setVideoId(String.valueOf(privateVideos.get(k).getId()));
                    noContent.setDuration(0);
                    noContent.setViewType(1);
                    videoList.add(noContent);
                }
            }
        }
        // Called once per onCreate; allVideos is filled before any type-2 or type-3 rows are
        // inserted.
        addAllVideos(videoList);
    }

    public void onItemCheckChanged(View view, int position) {
        boolean isChecked = ((CheckBox) view).isChecked();
        if (isChecked) {
            // position indexes videoList, the adapter's row list, and selectedCount is kept in
            // step with selectedItems on every check and uncheck.
            selectedItems.add(videoList.get(position));
            selectedCount++;
            updateSelectedText(selectedCount);
        } else {
            selectedItems.remove(videoList.get(position));
            selectedCount--;
            updateSelectedText(selectedCount);
        }
    }

    public void updateSelectedText(int count) {
        if (count == 0) {
            selectedCountText.setText(R.string.zero_item);
        } else {
            // Example: a count of 3 gives "3  items selected", with the two spaces from the
            // pattern.
            selectedCountText.setText(MessageFormat.format("{0}  items selected", count));
        }
    }

    private void enterActionMode() {
        // Without rows there is nothing to select, and adapter may never have been built.
        if (videoList.isEmpty()) {
            AppUtils.showToast(HDMXPlayerPrivateList.this, "No Folder available");
        } else {
            isActionMode = true;
            normalToolbarLayout.setVisibility(View.GONE);
            actionModeLayout.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRowClick(View view, int position) {
        try {
            // Tapping the row card plays it; tapping the row's more icon opens the options sheet
            // with the row position, which comes back as pos in onDialogAction.
            if (view.getId() == R.id.cv_row_videoList) {
                boolean running = isFloatingServiceRunning(HDMXPlayerPrivateList.this);
                // The floating player service is stopped first, so it does not play alongside the
                // player opened next.
                if (running)
                    stopService(new Intent(HDMXPlayerPrivateList.this, HDMXPlayerFloatingService.class));
                exitActionMode();
                Intent intent = new Intent(HDMXPlayerPrivateList.this, HDMXPlayerPlayer.class);
                // The whole videoList, including type-2 and type-3 rows, is sent, while the start
                // index comes from allVideos through indexInAll.
                intent.putExtra("video_list_private", videoList);
                intent.putExtra("video_position_private", indexInAll(position));
                intent.putExtra("FROM", "private_list");
                AppClass.launchWithAd(HDMXPlayerPrivateList.this, intent);
            } else if (view.getId() == R.id.img_row_more_videoList) {
                Bundle bundle = new Bundle();
                VideoOptionsBottomSheet optionsSheet = new VideoOptionsBottomSheet();
                bundle.putString("FROM", "private");
                bundle.putString("name", videoList.get(position).getName());
                bundle.putInt("click_position", position);
                optionsSheet.setArguments(bundle);
                optionsSheet.show(getSupportFragmentManager(), "bottom_view_video_list");
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    private boolean isFloatingServiceRunning(Context context) {
        ActivityManager manager = null;
        try {
            manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Matches by class name among the running services reported by ActivityManager; a
            // SecurityException shows a toast and counts as not running.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (HDMXPlayerFloatingService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            AppUtils.showToast(getApplicationContext(), "Some Error Occurs");
            return false;
        }
        return false;
    }

    @Override
    public void onRowLongClick(View view, int position) {
        enterActionMode();
    }

    private void exitActionMode() {
        selectedCount = 0;
        // The selection is kept while a delete or move waits for a storage grant, because
        // handlePendingAction reads it after the picker returns.
        if (!needsPermissionForMove && !needSdCardPermission) {
            selectedItems.clear();
        }
        isActionMode = false;
        normalToolbarLayout.setVisibility(View.VISIBLE);
        actionModeLayout.setVisibility(View.GONE);
        // Redraws every row so the adapter reflects the new isActionMode value.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDialogAction(String actionId, final int pos) {
        switch (actionId) {
            case "properties_private":
                // Properties is accepted but has no action here.
                break;
            case "delete_private":
                confirmDelete(true, pos);
                break;
            case "unlock_private":
                // Marks the single-row case before the dialog, so unlockAt replaces the selection
                // with this row.
                isUnlocking = true;
                showUnlockDialog(pos);
                break;
        }
    }

    /**
     * isUnlocking is set by the per-row unlock option. In that case the clicked row replaces the
     * selection and is routed by its path. Otherwise each selected item is routed by its own path.
     */
    private void unlockAt(int position) {
        if (isUnlocking) {
            isUnlocking = false;
            if (selectedItems != null) {
                selectedItems.clear();
                selectedItems.add(videoList.get(position));
                handleSelection(selectedItems);
            }
        } else {
            // For several items each one is routed by its own volume, and mixed selections use
            // both rename paths.
            splitByOwner(selectedItems);
        }
    }

    private void splitByOwner(ArrayList<VideoItem> items) {
        ownedItems.clear();
        otherItems.clear();
        for (int i = 0; i < items.size(); i++) {
            String itemFolderName = getParentFolderName(items.get(i).getPath());
            // With no SD card rootName is null, equalsIgnoreCase is false, and every item goes to
            // the plain File rename.
            boolean sameRoot = itemFolderName.equalsIgnoreCase(rootName);
            if (sameRoot) {
                ownedItems.add(items.get(i));
            } else {
                otherItems.add(items.get(i));
            }
        }
        boolean otherItemsAvailable = otherItems != null && !otherItems.isEmpty();
        if (otherItemsAvailable) {
            // Items off the SD card volume are renamed directly with File; items on it need the
            // SAF tree grant.
            unlockFiles(otherItems);
        }
        boolean ownItemsAvailable = ownedItems != null && !ownedItems.isEmpty();
        if (ownItemsAvailable) {
            unlockWithPermission(ownedItems);
        }
    }

    private void handleSelection(ArrayList<VideoItem> targetItems) {
        if (targetItems == null || targetItems.isEmpty()) return;
        // Only the first item's volume decides the route for the whole list, which is fine here
        // because the single-row unlock passes exactly one item.
        String selectedFolder = getParentFolderName(targetItems.get(0).getPath());
        boolean sameRoot = selectedFolder.equalsIgnoreCase(rootName);
        if (sameRoot) {
            unlockWithPermission(targetItems);
        } else {
            unlockFiles(targetItems);
        }
    }

    private void unlockWithPermission(ArrayList<VideoItem> targetItems) {
        try {
            List<UriPermission> permissionList = getContentResolver().getPersistedUriPermissions();
            // The first persisted grant is used as the tree root; without one the move is recorded
            // and the hint dialog leads to the picker, after which handlePendingAction runs
            // renameWithSaf on the kept selection.
            if (permissionList.size() > 0) {
                renameWithSaf(targetItems, permissionList.get(0).getUri());
            } else {
                needsPermissionForMove = true;
                showSdCardHint();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    public void refreshAdapter(final ArrayList<VideoItem> removedItems) {
        // Removal waits one second on the thread that posts it, the main thread here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("zzz", "run: " + removedItems);
                // unlockFiles passes its shared movedItems list, so each delayed run sees every
                // item added to it by then, not only the item unlocked when it was posted.
                adapter.removeItems(removedItems);
            }
        }, 1000);
    }

    private void unlockFiles(ArrayList<VideoItem> targetItems) {
        try {
            movedItems.clear();
            for (int i = 0; i < targetItems.size(); i++) {
                File original = new File(targetItems.get(i).getPath());
                // A failed rename leaves the file, its row and the stored list unchanged.
                boolean renamed = renameUnlock(original);
                if (renamed) {
                    movedItems.add(targetItems.get(i));
                    utils.scanFile(renamedFile.getAbsolutePath(), this);
                    videoList.remove(targetItems.get(i));
                    // The stored private list is overwritten with the remaining rows, type-2 and
                    // type-3 rows included, which loadPrivateVideos strips again on the next load.
                    privateStore.savePrivateVideos(videoList);
                    refreshAdapter(movedItems);
                    AppUtils.showSnackbar(this, recyclerView, "Video is unlock");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    // Drops the first character of the hidden file name
    private boolean renameUnlock(File original) {
        // Example: .clip.mp4 in /storage/emulated/0/Movies becomes clip.mp4 in the same directory,
        // and renamedFile records the new path.
        String directory = original.getParent();
        String oldName = original.getName();
        String newName = oldName.substring(1);
        renamedFile = new File(directory, newName);
        return original.renameTo(renamedFile);
    }

    private void renameWithSaf(final ArrayList<VideoItem> targetItems, final Uri uri) {
        for (int i = 0; i < targetItems.size(); i++) {
            try {
                // Each item starts again from the tree root granted for the volume.
                DocumentFile root = DocumentFile.fromTreeUri(this, uri);
                File original = new File(targetItems.get(i).getPath());
                String path = original.getPath();
                // Example: /storage/vol/Movies/.a.mp4 splits into "", "storage", "vol", "Movies",
                // ".a.mp4"; walking from index 3 finds Movies and then .a.mp4, which assumes the
                // tree root is the volume itself.
                String[] tokens = path.split("\\/");
                for (int j = 3; j < tokens.length; j++) {
                    if (root != null) {
                        // findFile returns null when a segment is missing, and a null root skips
                        // the item.
                        root = root.findFile(tokens[j]);
                    }
                }
                if (root != null) {
                    renameDocument(new File(targetItems.get(i).getPath()), root, targetItems.get(i).getPath(), i, targetItems);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                showError();
                // Only NumberFormatException is caught here, and it abandons the remaining items.
                return;
            }
        }
    }

    private void renameDocument(File original, DocumentFile file, String originalUri, int position, ArrayList<VideoItem> targetItems) {
        try {
            String directory = original.getParent();
            String oldName = original.getName();
            String newName = oldName.substring(1);
            renamedFile = new File(directory, newName);
            // DocumentFile.renameTo takes a display name only, so the file is renamed in place
            // within its directory.
            if (file.renameTo(renamedFile.getName())) {
                utils.scanFile(renamedFile.getAbsolutePath(), this);
                // position indexes targetItems, so the row removed is the item just renamed.
                videoList.remove(targetItems.get(position));
                privateStore.savePrivateVideos(videoList);
                // A new adapter is built in the saved style after each SAF rename.
                adapter = new PrivateVideoAdapter(videoList, HDMXPlayerPrivateList.this, privateStore.getViewMode() == 0);
                recyclerView.setItemViewCacheSize(videoList.size());
                recyclerView.setAdapter(adapter);
                adapter.setOnItemClickListener(this);
                adapter.notifyDataSetChanged();
                AppUtils.showSnackbar(this, recyclerView, "Video is unlock");
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    public boolean hasPersistedUri(List<UriPermission> list) {
        // Expects a non-empty list; the caller checks the size first. The first grant counts only
        // if it equals the URI saved by persistUriPermission.
        return list.get(0).getUri().toString().equals(privateStore.getSdCardUri());
    }

    /**
     * single is true for a row chosen from the options sheet, using pos; false deletes the current
     * selection and ignores pos.
     */
    private void confirmDelete(final boolean single, final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(HDMXPlayerPrivateList.this);
        builder.setTitle(R.string.delete_dialog);
        builder.setMessage(R.string.delete_message);
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteItems(single, pos);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitActionMode();
            }
        });
        AlertDialog deleteDialog = builder.create();
        deleteDialog.show();
    }

    private void deleteItems(boolean single, int pos) {
        loadPrivateVideos();
        try {
            if (single) {
                if (selectedItems != null && privateVideos != null && !privateVideos.isEmpty()) {
                    selectedItems.clear();
                    // The row from the sheet replaces any selection, but only while the stored
                    // list is non-empty.
                    selectedItems.add(videoList.get(pos));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
            return;
        }
        boolean available = selectedItems != null && !selectedItems.isEmpty();
        if (available) {
            deletedItems.clear();
            for (int i = 0; i < selectedItems.size(); i++) {
                // i indexes selectedItems and is what deleteFile and removeFromPrivate use to find
                // the item again.
                deleteFile(selectedItems.get(i).getPath(), i);
            }
            // videoDeleted is static and set by any successful delete in the pass, so one success
            // triggers the save and adapter update.
            if (videoDeleted) {
                videoDeleted = false;
                // privateVideos has had each deleted path removed by removeFromPrivate, so saving
                // it writes the list without them.
                privateStore.savePrivateVideos(privateVideos);
                // Only the deleted rows leave the list; a failed or pending delete stays.
                adapter.removeItems(deletedItems);
                AppUtils.showSnackbar(this, recyclerView, "Video is deleted");
            }
        } else {
            Toast.makeText(this, "No video selected, no video delete", Toast.LENGTH_SHORT).show();
        }
        exitActionMode();
    }

    private void deleteFile(String path, int position) {
        try {
            File element = new File(path);
            // Directories are skipped with no record and no flag.
            if (element.isDirectory()) return;

            boolean deleted = element.delete();
            if (deleted) {
                removeFromPrivate(position);
                utils.scanFile(path, this);
                videoDeleted = true;
            } else {
                // Only the latest failed item is recorded, so when several deletes fail in one
                // pass, only the last is retried after a grant.
                pendingPosition = position;
                requestSdCardDelete(path, position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeFromPrivate(int pos) {
        // pos indexes selectedItems; the item is recorded for the adapter and every stored entry
        // with the same path, ignoring case, is removed.
        deletedItems.add(selectedItems.get(pos));
        for (int i = 0; i < privateVideos.size(); i++) {
            try {
                boolean same = privateVideos.get(i).getPath().equalsIgnoreCase(selectedItems.get(pos).getPath());
                if (same) {
                    privateVideos.remove(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError();
                return;
            }
        }
    }

    public void deleteDocument(Context context, Uri treeUri, String path, int pos) {
        DocumentFile root = DocumentFile.fromTreeUri(context, treeUri);
        File original = new File(path);
        String[] tokens = original.getPath().split("\\/");
        // Same tree walk as renameWithSaf, starting at the fourth path segment.
        for (int i = 3; i < tokens.length; i++) {
            if (root != null) {
                root = root.findFile(tokens[i]);
            }
        }
        if (root != null) {
            boolean deleted = root.delete();
            if (deleted) {
                // The adapter is not touched here; deleteItems or handlePendingAction uses
                // videoDeleted to save and update.
                utils.scanFile(path, this);
                removeFromPrivate(pos);
                videoDeleted = true;
            }
        }
    }

    private void requestSdCardDelete(String path, int pos) {
        try {
            pendingPath = path;
            List<UriPermission> persistedUris = getContentResolver().getPersistedUriPermissions();
            // No grant at all opens the hint and sets the delete flag; a grant that differs from
            // the saved URI does nothing, and the file stays.
            boolean hasSafUri = persistedUris.size() > 0;
            if (!hasSafUri) {
                needSdCardPermission = true;
                showSdCardHint();
            } else {
                if (hasPersistedUri(persistedUris)) {
                    deleteDocument(this, persistedUris.get(0).getUri(), pendingPath, pos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    private void showSdCardHint() {
        try {
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.hdmxplayerhint_sdcard_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            TextView yesButton = dialogView.findViewById(R.id.tv_sdcard_hint_yes);
            TextView cancelButton = dialogView.findViewById(R.id.tv_sdcard_hint_cancel);
            builder.setView(dialogView);
            // Declining the grant (Cancel or Back) drops the pending action and the selection kept
            // for it.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    needSdCardPermission = needsPermissionForMove = false;
                    selectedItems.clear();
                }
            });
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDocumentTree();
                    // dismiss does not fire the cancel listener, so the pending flags and
                    // selection survive until onActivityResult.
                    hintDialog.dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel, unlike dismiss, fires the cancel listener above, which clears the
                    // pending flags and selection.
                    hintDialog.cancel();
                    Toast.makeText(HDMXPlayerPrivateList.this, "Failed", Toast.LENGTH_SHORT).show();
                }
            });
            hintDialog = builder.create();
            hintDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    private void openDocumentTree() {
        // The request code 99 is the one onActivityResult checks for.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 99);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (resultCode == RESULT_OK && requestCode == 99 && resultData != null) {
            try {
                Uri treeUri = resultData.getData();
                if (treeUri == null) return;
                // A tree from any other storage is refused, and the picker reopens until an SD
                // card tree is chosen or the picker is cancelled.
                boolean isExternal = sdCardHelper.isSdCardUri(treeUri);
                if (isExternal) {
                    // The grant is saved before the pending action runs, so hasPersistedUri
                    // matches it on later deletes.
                    persistUriPermission(resultData);
                    handlePendingAction(treeUri);
                } else {
                    AppUtils.showSnackbar(this, recyclerView, "Please select SDCARD");
                    openDocumentTree();
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError();
            }
        } else if (requestCode == 99) {
            // A cancelled picker drops the pending action and the selection kept for it.
            needSdCardPermission = needsPermissionForMove = false;
            selectedItems.clear();
        }
    }

    public void showError() {
        AppUtils.showToast(this, "Some error occurs ");
    }

    private void handlePendingAction(Uri uri) {
        // Delete takes priority over move. Each flag is cleared before its action so a failure is
        // not retried on the next grant. A done delete is saved and its row dropped as in
        // deleteItems, and the selection kept for the action is cleared.
        if (needSdCardPermission) {
            needSdCardPermission = false;
            deleteDocument(this, uri, pendingPath, pendingPosition);
            if (videoDeleted) {
                videoDeleted = false;
                privateStore.savePrivateVideos(privateVideos);
                // pendingPosition indexes selectedItems, which exitActionMode kept while the grant
                // was pending, so the row removed here is the one that failed earlier.
                videoList.remove(selectedItems.get(pendingPosition));
            }
        } else if (needsPermissionForMove) {
            needsPermissionForMove = false;
            renameWithSaf(selectedItems, uri);
        }
        exitActionMode();
    }

    @SuppressLint("WrongConstant")
    private void persistUriPermission(Intent intent) {
        try {
            Uri uri = intent.getData();
            // The URI string is saved so hasPersistedUri can later compare it with the first
            // persisted grant.
            privateStore.setSdCardUri(uri.toString());
            // Taking the persistable grant keeps read and write access to the tree after the app
            // restarts.
            getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }
}
