/*
 * Runs the app's main screen. Once read access to storage is granted, it loads every video through
 * VideoLoader and groups them into parallel folder name, path and count lists for a RecyclerView.
 * It also shows a bar for the last played video. Users can search titles, or select folders to
 * delete, lock or rename them; locking renames each video to a dot-prefixed name and records it in
 * PlayerPreferences. Paths on the removable card go through a persisted document-tree grant. When
 * no grant exists, a pending flag lets onActivityResult finish the step after the picker returns.
 */
package com.bl.music.downloads.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bl.music.downloads.R;
import com.bl.music.downloads.classes.AppClass;
import com.bl.music.downloads.classes.HDMXPlayerFloatingService;
import com.bumptech.glide.Glide;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import unnamed.AppConstants;
import unnamed.AppUtils;
import unnamed.DialogAnimation;
import unnamed.FolderAdapter;
import unnamed.FolderOptionsSheet;
import unnamed.IconVisibility;
import unnamed.ItemClickListener;
import unnamed.LockedFolder;
import unnamed.LockedFolderStore;
import unnamed.PlayerPreferences;
import unnamed.RateDialog;
import unnamed.RateDialogListener;
import unnamed.SearchVideoAdapter;
import unnamed.SettingsFragment;
import unnamed.StorageHelper;
import unnamed.VideoItem;
import unnamed.VideoLoader;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Implements the folder options sheet, the row click callbacks, and both the support and the
 * framework PopupMenu listener. A single onMenuItemClick body satisfies both popup interfaces
 * because their signatures match. Most UI state lives in fields filled by bindViews and
 * initFields, so most handlers below assume that storage permission was granted and setup has run.
 */
public class HDMXPlayerMainActivity extends AppCompatActivity implements FolderOptionsSheet.OnOptionSelectedListener,
        ItemClickListener, PopupMenu.OnMenuItemClickListener, android.widget.PopupMenu.OnMenuItemClickListener {

    /**
     * Created and loaded in onCreate before the permission check, so the banner is requested even
     * while permission is still pending.
     */
    private AdView adView;
    /**
     * Request code shared by requestStoragePermission and onRequestPermissionsResult, and also
     * checked in onActivityResult; any other code reaching the permission result counts as a
     * denial.
     */
    private int permissionRequestCode = 100;
    private RelativeLayout rootLayout;
    /**
     * True while the multi-select bar replaces the toolbar; enterActionMode sets it and
     * exitActionMode clears it.
     */
    public boolean actionMode = false;
    private FolderAdapter folderAdapter;
    private Toolbar toolbar;
    private AppUtils utils;

    private TextView noVideoText;
    private RelativeLayout playerLayout;
    private RelativeLayout actionModeLayout;
    private RelativeLayout toolbarLayout;
    private RelativeLayout searchLayout;
    private ImageView toolbarMainIcon;
    private ImageView openSearchButton;
    private ImageView searchBackButton;
    private ImageView searchCloseButton;
    private ImageView actionMoreButton;
    private ImageView closeActionButton;
    private ImageView deleteActionButton;
    private ImageView thumbnailView;
    private ImageView privateFolderButton;
    private ImageView hideMultipleButton;
    private RecyclerView.LayoutManager layoutManager;
    private TextView titleText;
    private TextView durationText;
    private TextView selectedCountText;
    private EditText searchInput;
    private RecyclerView mainRecyclerView;
    private RecyclerView searchRecycler;
    private DividerItemDecoration divider;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Number of ticked folder rows shown by updateSelectedCount; onCheckChanged moves it by one
     * per tick or untick, and exitActionMode resets it to 0.
     */
    private int selectedCount;
    /**
     * Every existing video from the last loadVideos. filterVideos searches it, updatePlayerBar and
     * syncLockedFolders match paths in it, and the lock paths pick videos from it by folder name.
     */
    private ArrayList<VideoItem> allVideos;
    private ArrayList<VideoItem> folderVideos;
    /**
     * Distinct folder names, compared ignoring case; index i here, in folderPathList and in
     * folderCounts always describes the same row of the folder list.
     */
    private ArrayList<String> folderNameList;
    private ArrayList<String> folderPathList;
    private ArrayList<LockedFolder> lockedFolders;
    private ArrayList<VideoItem> selectedVideos;
    private ArrayList<VideoItem> localVideos;
    private ArrayList<VideoItem> sdCardVideos;
    /**
     * Folder paths ticked in action mode. lockSelectedVideos rewrites them in place to folder
     * names, and exitActionMode clears the list.
     */
    private ArrayList<String> selectedPaths;
    /**
     * One text count per folder, built by buildFolderLabel in folderNameList order; empty means
     * there are no folders.
     */
    private ArrayList<String> folderCounts;
    private PlayerPreferences settings;
    private LockedFolderStore lockStore;
    private SearchVideoAdapter searchAdapter;
    private ArrayList<VideoItem> searchResults;
    /**
     * False until the first onResume after setup, so that resume doesn't repeat the player bar
     * update onCreate just made.
     */
    private boolean initialized;
    /**
     * True between openSearch and closeSearch; while set, onResume leaves the player bar alone.
     */
    private boolean searchActive;
    private FragmentManager fragmentManager;
    private ProgressBar progressBar;
    /**
     * Whether updatePlayerBar found the last played video among allVideos; closeSearch uses it to
     * bring the bar back.
     */
    private boolean hasCurrentVideo;
    private boolean storagePermissionGranted;
    /**
     * Parent folder of the last matching video in loadFolderVideos; lockVideoList reads it to
     * choose the card route or the local route for the whole list.
     */
    private String parentPath;
    /**
     * Volume name of the first removable storage root, such as "ABCD-1234", compared with
     * getStorageName results. It stays null when no card is found, and equalsIgnoreCase(null) is
     * false, so every path then takes the local route.
     */
    private String sdCardName;
    /**
     * At most one of these is set at a time, since showSdCardHint clears all three before its
     * caller sets its own; handleUriResult consumes the flag once the picker returns a card tree.
     */
    private boolean pendingLock;
    private boolean pendingDelete;
    private boolean pendingRename;
    /**
     * Card paths waiting for a tree grant; several folders deleted in one go all land here behind
     * a single hint.
     */
    private ArrayList<String> pendingDeletePath = new ArrayList<>();
    /**
     * Rename arguments kept across the picker so handleUriResult can finish a card rename.
     */
    private String pendingSourcePath;
    private String pendingNewName;
    /**
     * Target File of the latest rename, set by buildRenamedFile or renameFile and read right after
     * a successful rename to rescan the new path.
     */
    private File renamedFile;
    private StorageHelper uriChecker;
    /**
     * Shared by showLockConfirm and showLockDialog; each Cancel button dismisses whichever of the
     * two was created last.
     */
    private android.support.v7.app.AlertDialog dialog;
    /**
     * Kept so deleteWithSafPermission can tell whether a hint is already on screen and avoid
     * stacking a second one.
     */
    private android.support.v7.app.AlertDialog sdCardDialog;
    private String storageName;
    /**
     * Hidden path of the latest lock, written by hideFile or lockDocument and read immediately
     * after for the LockedFolder record.
     */
    private String lockedPath;
    /**
     * Counts permission results that arrived under an unknown request code; only the first shows
     * the snackbar.
     */
    private int permissionDenyCount = 0;

    private Dialog rateDialog;

    AlertDialog alertDialog = null;

    private AppClass app;
    private long startTime = 0;
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdmxplayeractivity_main);
        // The "isadd_indownload" flag stays 0 until recordInstall's request reports success, so
        // the report is sent again on every launch until then.
        prefs = getSharedPreferences("MyGallery", MODE_PRIVATE);
        int installRecorded = prefs.getInt("isadd_indownload", 0);
        Log.e("checkfordownload", "onCreate: download " + installRecorded);
        if (installRecorded == 0) {
            Log.e("checkfordownload", "onCreate: download");
            recordInstall();
        }
        try {
            // The banner is added to its container and loaded before the permission check, so it
            // is requested on both branches.
            adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
            LinearLayout adContainer = findViewById(R.id.adView);
            adContainer.addView(adView);
            adView.loadAd();
            // rootLayout is needed on both branches, because the permission snackbar anchors to
            // it.
            findRootLayout();
            // Setup order matters. initFields creates the lists and settings that loadVideos,
            // syncLockedFolders and updatePlayerBar read. bindViews must come before any view use,
            // and the progress bar must exist before loadVideos shows it. sdCardName is
            // known only after loadSdCardName.
            if (hasStoragePermission()) {
                // Only this branch assigns app and creates the private folder; on the request
                // path, onRequestPermissionsResult creates the folder and initAfterPermission runs
                // the rest.
                app = (AppClass) getApplicationContext();
                createPrivateFolder();
                storagePermissionGranted = true;
                setupProgressBar();
                lockStore = new LockedFolderStore(this);
                initialized = false;
                setupToolbar();
                bindViews();
                initFields();
                setupMenuButton();
                setupClickListeners();
                loadVideos();
                setupVideoList();
                updatePlayerBar();
                syncLockedFolders();
                setupSwipeRefresh();
                loadSdCardName();
                setupSearch();
            } else {
                // Setup waits for onRequestPermissionsResult, which runs initAfterPermission once
                // read access is granted.
                storagePermissionGranted = false;
                requestStoragePermission();
            }
        } catch (Exception e) {
            // A failure anywhere in setup shows one toast; views bound so far stay, and the
            // remaining steps are skipped.
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
            e.printStackTrace();
        }
    }

    /**
     * Posts the package name as form field PackageName to the URL in R.string.url_plus_one through
     * the app's Volley queue. Only a reply shaped like {"string":{"content":"success"}}, compared
     * ignoring case, sets the flag to 1. Any other reply, a JSON error or a network error only
     * logs, so the next launch tries again.
     */
    void recordInstall() {
        final String uri = getResources().getString(R.string.url_plus_one);
        StringRequest request = new StringRequest(Request.Method.POST, uri, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("checkforintercourse  ", response);
                try {
                    String content = new JSONObject(response).getJSONObject("string").getString("content");
                    if (content.equalsIgnoreCase("success")) {
                        Log.e("checkforintercourse", "onResponse: 1");
                        SharedPreferences.Editor editor = HDMXPlayerMainActivity.this.prefs.edit();
                        editor.putInt("isadd_indownload", 1);
                        editor.apply();
                    }
                } catch (JSONException e) {
                    Log.e("checkforintercourse", e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("checkforintercourse", error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("PackageName", HDMXPlayerMainActivity.this.getPackageName());
                return map;
            }
        };
        AppClass.getInstance().addRequest(request);
    }

    private void findRootLayout() {
        rootLayout = findViewById(R.id.rl_container_main);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showError() {
        AppUtils.showToast(HDMXPlayerMainActivity.this, "Some error occur");
    }

    /**
     * Takes the first root from getStorageRoots and keeps its third slash-separated part:
     * "/storage/ABCD-1234" splits into "", "storage", "ABCD-1234", so sdCardName becomes
     * "ABCD-1234". With no card the field stays as it was. If hasSdCard reports a card but
     * getStorageRoots finds none, indexing the empty array throws and the catch shows a toast.
     */
    public void loadSdCardName() {
        try {
            if (AppUtils.hasSdCard(this)) {
                String[] storageList = getStorageRoots(this);
                String sdCardRoot = storageList[0];
                String[] parts = sdCardRoot.split(Pattern.quote("/"));
                sdCardName = parts[2];
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    public String getStorageName(String videoPath) {
        try {
            File videoFile = new File(videoPath);
            File parentFile = videoFile.getCanonicalFile().getParentFile();
            String parentPath = parentFile.toString();
            // For "/storage/emulated/0/Movies/a.mp4" the parent splits into "", "storage",
            // "emulated", ..., so the result is "emulated". On a card it is the card's volume
            // name, which callers compare with sdCardName to choose the document-tree
            // route. Only IOException is caught here; when it occurs, the field keeps and returns
            // the previous call's value.
            String[] parts = parentPath.split(Pattern.quote("/"));
            storageName = parts[2];
        } catch (IOException e) {
            e.printStackTrace();
        }
        return storageName;
    }

    /**
     * For each app-specific external files directory, cuts the path at "/Android" to get its
     * volume root: "/storage/ABCD-1234/Android/data/pkg/files" gives "/storage/ABCD-1234". A root
     * is kept when the platform reports it removable (API 21 and up) or the SECONDARY_STORAGE
     * variable contains it. The order follows getExternalFilesDirs, so loadSdCardName takes the
     * first kept root.
     */
    public static String[] getStorageRoots(Context context) {
        String env = System.getenv("SECONDARY_STORAGE");
        List<String> roots = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(null)) {
            String path = dir.getPath().split("/Android")[0];
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Environment.isExternalStorageRemovable(dir))
                    || (env != null && env.contains(path))) {
                roots.add(path);
            }
        }
        return roots.toArray(new String[roots.size()]);
    }

    /**
     * Removes LockedFolderStore entries whose file path no longer equals any current video path,
     * matched exactly and case-sensitively. Each stale path's id comes from findFolderId, and one
     * reused LockedFolder carrying only that id is passed to delete. It runs after loadVideos in
     * setup, since it needs allVideos already filled.
     */
    private void syncLockedFolders() {
        ArrayList<LockedFolder> lockedList = lockStore.getAll();
        ArrayList<String> lockedPaths = new ArrayList<>();
        ArrayList<String> videoFolders = new ArrayList<>();
        for (VideoItem video : allVideos) {
            videoFolders.add(video.getPath());
        }
        for (LockedFolder item : lockedList) {
            lockedPaths.add(item.getFilePath());
        }
        LockedFolder tempItem = new LockedFolder();
        for (int i = 0; i < lockedPaths.size(); i++) {
            if (!videoFolders.contains(lockedPaths.get(i))) {
                tempItem.setId(findFolderId(lockedList, lockedPaths.get(i)));
                lockStore.delete(tempItem);
            }
        }
    }

    /**
     * Returns the id of the first entry with an exactly equal path; with duplicate paths only the
     * first id is found, and 0 comes back when nothing matches.
     */
    int findFolderId(ArrayList<LockedFolder> items, String path) {
        for (LockedFolder item : items) {
            if (item.getFilePath().equals(path)) {
                return item.getId();
            }
        }
        return 0;
    }

    /**
     * Does nothing when no last video path is stored. Otherwise it walks allVideos: each
     * non-matching video hides the bar and clears hasCurrentVideo, and the first video whose path
     * contains the stored path shows the bar and returns. The bar therefore ends up visible only
     * when a match exists; with an empty allVideos it is left as it was and hasCurrentVideo stays
     * true.
     */
    private void updatePlayerBar() {
        if (!settings.getLastVideoPath().equalsIgnoreCase("")) {
            hasCurrentVideo = true;
            String currentLink = settings.getLastVideoPath();
            for (VideoItem video : allVideos) {
                if (video.getPath() != null && video.getPath().contains(currentLink)) {
                    playerLayout.setVisibility(View.VISIBLE);
                    File videoFile = new File(settings.getLastVideoPath());
                    String name = videoFile.getName();
                    // The title is the file name up to its first dot: "my.clip.mp4" shows "my".
                    int dotIndex = name.indexOf(".");
                    titleText.setText(name.substring(0, dotIndex));
                    Glide.with(this).load(settings.getLastVideoPath()).into(thumbnailView);
                    // Shows the saved position and duration as "position/duration", both taken as
                    // stored text.
                    durationText.setText(String.format("%s/%s", settings.getPositionText(), settings.getLastDuration()));
                    return;
                } else {
                    hasCurrentVideo = false;
                    playerLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @SuppressLint("WrongConstant")
    private boolean isFloatingServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (HDMXPlayerFloatingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Swaps the toolbar for the action bar and redraws the folder list while actionMode is true.
     * It is reached by a long press on any row or by the main popup's action item.
     */
    private void enterActionMode() {
        try {
            // folderCounts has one label per folder, so empty means there is nothing to select.
            if (folderCounts.isEmpty()) {
                AppUtils.showToast(HDMXPlayerMainActivity.this, "No Folder Available");
            } else {
                actionMode = true;
                actionModeLayout.setVisibility(View.VISIBLE);
                toolbarLayout.setVisibility(View.GONE);
                folderAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Starts a new store version check on every resume. The first resume after setup only sets
     * initialized. Later ones refresh the player bar so that a video played meanwhile shows up,
     * unless search is open or permission is missing.
     */
    @Override
    public void onResume() {
        super.onResume();
        new VersionCheckTask().execute();
        try {
            if (!initialized) {
                initialized = true;
            } else if (!searchActive && storagePermissionGranted) {
                updatePlayerBar();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupMenuButton() {
        toolbarMainIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });
    }

    /**
     * The same method serves the toolbar icon and the action-mode more button: the anchor's id
     * picks the main or the action menu. Icons are forced on through the popup's private mPopup
     * helper; if that lookup fails, the menu still shows without icons.
     */
    private void showPopupMenu(View view) {
        android.widget.PopupMenu menu = new android.widget.PopupMenu(new ContextThemeWrapper(this, R.style.PopupMenu), view);
        try {
            // Force the popup to show item icons via reflection
            Field[] fields = menu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopup = field.get(menu);
                    Class<?> menuPopupClass = Class.forName(menuPopup.getClass().getName());
                    Method forceShowIcon = menuPopupClass.getMethod("setForceShowIcon", boolean.class);
                    forceShowIcon.invoke(menuPopup, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clicks from either menu reach onMenuItemClick on this activity.
        menu.setOnMenuItemClickListener(this);
        MenuInflater inflater = menu.getMenuInflater();
        if (view.getId() == R.id.img_toolbar_main) {
            inflater.inflate(R.menu.hdmxplayermenu_main, menu.getMenu());
        } else {
            inflater.inflate(R.menu.hdmxplayermenu_action, menu.getMenu());
        }
        menu.show();
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.tb_main);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onBackPressed() {
        try {
            if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            } else {
                // rateDialog is filled from R.layout.rate_us with its own Rate and Cancel
                // handlers, and the RateDialog exit handler below dismisses it as well.
                rateDialog = new Dialog(this);
                rateDialog.setCancelable(false);
                rateDialog.setContentView(R.layout.rate_us);

                SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                TextView rate = rateDialog.findViewById(R.id.rate);
                TextView exit = rateDialog.findViewById(R.id.cancel);

                exit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rateDialog.dismiss();
                        finish();
                    }
                });

                rate.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("WrongConstant")
                    @Override
                    public void onClick(View v) {
                        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        // Any non-null "rate" value stops the exit prompt from showing again;
                        // commit writes it synchronously before the store opens.
                        editor.putString("rate", "hi");
                        editor.commit();
                        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                        // These flags open the store page in a separate task and keep it out of
                        // this task's history. Without a store app, the market scheme throws
                        // ActivityNotFoundException and the web page opens instead.
                        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            startActivity(rateIntent);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }
                });
                RateDialog.Builder builder = new RateDialog.Builder(this);
                // This builder, not rateDialog, is what the check below shows; its Rate click
                // stores the same "rate" value as the custom dialog's.
                builder.setTitle("Rate us if you like the app").setHeaderColor(Color.parseColor("#ff3d00")).setMessage("Do you really want to Exit ?")
                        .setExitText("Exit").setExitColor(Color.parseColor("#ff3d00")).setRateText("Rate").setRateColor(Color.parseColor("#99ff3d00")).setAnimation(DialogAnimation.POP)
                        .setCancelable(true).setIcon(R.drawable.rate, IconVisibility.Visible).setOnRateClick(new RateDialogListener() {
                            @SuppressLint("WrongConstant")
                            @Override
                            public void onClick() {
                                SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("rate", "hi");
                                editor.commit();
                                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                try {
                                    startActivity(rateIntent);
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                }
                            }
                        }).setOnExitClick(new RateDialogListener() {
                            @Override
                            public void onClick() {
                                rateDialog.dismiss();
                                // Sends the user to the home screen before finishing, so exiting
                                // leaves the app instead of landing on another activity of this
                                // task.
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_HOME);
                                startActivity(intent);
                                finish();
                            }
                        });

                String rateValue = pref.getString("rate", null);
                if (rateValue == null) {
                    builder.show();
                } else {
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestStoragePermission() {
        // Asks for write and read together, but only when write isn't yet granted. The result
        // order matches this array, which onRequestPermissionsResult relies on.
        if (ContextCompat.checkSelfPermission(
                this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{WRITE_EXTERNAL_STORAGE,
                            READ_EXTERNAL_STORAGE}, permissionRequestCode);
        }
    }

    private boolean hasStoragePermission() {
        // Only read access gates setup, so a device with read granted but write denied goes
        // straight to setup without asking.
        return ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Resets the count, the count text and selectedPaths, and restores the toolbar. It runs after
     * every delete, lock and cancel, so those must finish reading selectedPaths first; card
     * deletes copy their paths into pendingDeletePath beforehand.
     */
    public void exitActionMode() {
        selectedCount = 0;
        actionMode = false;
        selectedCountText.setText(R.string.zero_item);
        toolbarLayout.setVisibility(View.VISIBLE);
        actionModeLayout.setVisibility(View.GONE);
        selectedPaths.clear();
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * Posts one reload to the UI queue and runs it between setRefreshing(true) and
     * setRefreshing(false), so the spinner flag is set and reset within that one task. Each call
     * queues its own reload, so deleting or locking several items reloads once per item.
     */
    public void scheduleRefresh() {
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
                reloadVideos();
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void setupSwipeRefresh() {
        // The spinner is cleared first, and the reload then runs at once on the UI thread.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(false);
                reloadVideos();
            }
        });
    }

    /**
     * Rebuilds the lists and the adapter from a fresh scan and refreshes the player bar. The
     * notify runs only when some folder exists, since setupVideoList leaves folderAdapter
     * untouched when there are none.
     */
    private void reloadVideos() {
        mainRecyclerView.removeItemDecoration(divider);
        loadVideos();
        setupVideoList();
        updatePlayerBar();
        try {
            if (folderNameList != null && !folderNameList.isEmpty()) {
                folderAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same order as onCreate's granted branch, for the same reasons; it runs from
     * onRequestPermissionsResult once read is granted.
     */
    private void initAfterPermission() {
        setupProgressBar();
        lockStore = new LockedFolderStore(this);
        initialized = false;
        setupToolbar();
        bindViews();
        initFields();
        setupMenuButton();
        setupClickListeners();
        loadVideos();
        setupVideoList();
        updatePlayerBar();
        syncLockedFolders();
        setupSwipeRefresh();
        loadSdCardName();
        setupSearch();
    }

    private void setupProgressBar() {
        // Shown at once; setupVideoList hides it again on both its paths.
        progressBar = findViewById(R.id.pb_main);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (requestCode == permissionRequestCode) {
                for (String permission : permissions) {
                    boolean shouldRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                    if (shouldRationale) {
                        showPermissionSnackbar();
                    }
                }
                // An empty grantResults, as delivered when the request is interrupted, makes these
                // index reads throw; the catch then shows the some_error toast.
                if (requestCode == permissionRequestCode && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createPrivateFolder();
                }
                if (requestCode == permissionRequestCode && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    storagePermissionGranted = true;
                    initAfterPermission();
                }
            } else {
                permissionDenyCount++;
                if (permissionDenyCount == 1) {
                    showPermissionSnackbar();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, getString(R.string.some_error));
        }
    }

    /**
     * Makes ".MyVideoPlayer" directly under the primary external storage root when it is absent;
     * an existing folder is left as is and the mkdir result isn't checked.
     */
    private void createPrivateFolder() {
        String basePath = String.valueOf(Environment.getExternalStorageDirectory());
        File folder = new File(basePath + "/.MyVideoPlayer");
        if (!folder.exists()) {
            folder.mkdir();
        }
    }

    /**
     * Stays until tapped; OK calls requestStoragePermission again, which asks only if write is
     * still missing.
     */
    private void showPermissionSnackbar() {
        try {
            Snackbar.make(rootLayout, R.string.req_perm, Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestStoragePermission();
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupClickListeners() {
        try {
            playerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The floating player service is stopped before the full player opens through
                    // launchWithAd.
                    if (isFloatingServiceRunning(HDMXPlayerMainActivity.this)) {
                        stopService(new Intent(HDMXPlayerMainActivity.this, HDMXPlayerFloatingService.class));
                    }
                    AppClass.launchWithAd(HDMXPlayerMainActivity.this, new Intent(HDMXPlayerMainActivity.this, HDMXPlayerPlayer.class));
                }
            });
            deleteActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The "action" mode deletes every path in selectedPaths once the user
                    // confirms.
                    confirmDelete("action", 0);
                }
            });
            closeActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitActionMode();
                }
            });
            actionMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupMenu(view);
                }
            });
            privateFolderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HDMXPlayerMainActivity.this, HDMXPlayerPrivateFolder.class);
                    AppClass.launchWithAd(HDMXPlayerMainActivity.this, intent);
                }
            });
            hideMultipleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Locks every ticked folder after a confirmation dialog.
                    showLockConfirm();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * Both buttons end action mode. OK first locks the videos of every ticked folder, which must
     * happen before exitActionMode clears selectedPaths.
     */
    private void showLockConfirm() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(HDMXPlayerMainActivity.this);
        builder.setTitle(R.string.lock_conform);
        builder.setMessage(R.string.lock_conform_desc);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lockSelectedVideos();
                exitActionMode();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HDMXPlayerMainActivity.this.dialog.dismiss();
                exitActionMode();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    private void lockSelectedVideos() {
        try {
            selectedVideos.clear();
            int count = 0;
            String tempPath;
            // Replace each selected path with its last path segment
            for (int i = 0; i < selectedPaths.size(); i++) {
                // Worked through for ["/a/x", "/b/y"]: the loop appends "x" and removes index 0,
                // steps back, appends "y" and removes index 0 again, and a last pass rewrites "y"
                // to itself, leaving ["x", "y"]. The count check decides when to stop stepping
                // back.
                count++;
                tempPath = selectedPaths.get(i).substring(selectedPaths.get(i).lastIndexOf("/") + 1);
                selectedPaths.add(tempPath);
                selectedPaths.remove(i);
                if (count < selectedPaths.size()) {
                    i--;
                }
            }
            // Videos are then picked by folder name with exact, case-sensitive matching, so every
            // ticked folder name also pulls in videos from other folders with the same name.
            for (int i = 0; i < allVideos.size(); i++) {
                if (selectedPaths.contains(allVideos.get(i).getFolderName())) {
                    selectedVideos.add(allVideos.get(i));
                }
            }
            // Both lists are emptied before refilling, so leftovers from an earlier lock aren't
            // locked again.
            if (localVideos != null && sdCardVideos != null) {
                sdCardVideos.clear();
                localVideos.clear();
            }
            // Videos on the card go to sdCardVideos, which handleUriResult reuses after the
            // picker; the rest are renamed directly as files.
            for (int i = 0; i < selectedVideos.size(); i++) {
                if (getStorageName(selectedVideos.get(i).getPath()).equalsIgnoreCase(sdCardName)) {
                    sdCardVideos.add(selectedVideos.get(i));
                } else {
                    localVideos.add(selectedVideos.get(i));
                }
            }
            // The card and local groups run independently, so a mixed selection locks its local
            // part at once and its card part, when no grant exists yet, only after the picker.
            if (sdCardVideos != null && !sdCardVideos.isEmpty()) {
                lockWithSaf(sdCardVideos);
            }
            if (localVideos != null && !localVideos.isEmpty()) {
                lockLocal(localVideos);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * Delete runs performAction with the given mode, while Cancel only leaves action mode.
     * "action" deletes the selection; "Bottom" deletes the folder at position, as chosen from the
     * options sheet.
     */
    private void confirmDelete(final String action, final int position) {
        try {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.delete_dialog);
            builder.setMessage(R.string.delete_message);
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    performAction(action, position);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitActionMode();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("WrongConstant")
    private void performAction(String action, int position) {
        try {
            if (action.equalsIgnoreCase("action")) {
                if (selectedPaths.isEmpty()) {
                    Toast.makeText(HDMXPlayerMainActivity.this, "No video selected, no video delete", Toast.LENGTH_SHORT).show();
                } else {
                    for (int i = 0; i < selectedPaths.size(); i++) {
                        deletePath(selectedPaths.get(i));
                    }
                }
            } else if (action.equalsIgnoreCase("Bottom")) {
                // position indexes folderPathList, which is parallel to the rows the options sheet
                // was opened from.
                deletePath(folderPathList.get(position));
            }
            exitActionMode();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * Card paths go through the document tree; every other path is removed through File and
     * followed by a queued reload.
     */
    private void deletePath(String videoPath) {
        try {
            if (getStorageName(videoPath).equalsIgnoreCase(sdCardName)) {
                deleteWithSafPermission(videoPath);
            } else {
                try {
                    File file = new File(videoPath);
                    deleteRecursive(file);
                    scheduleRefresh();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    private void deleteWithSafPermission(String videoPath) {
        try {
            List<UriPermission> perms = getContentResolver().getPersistedUriPermissions();
            // With no grant at all, the delete waits for the user to pick a tree. Folders deleted
            // together share one hint, and their paths are kept so handleUriResult can delete
            // them all after the picker returns. With a grant that doesn't match the stored URI,
            // nothing is deleted.
            if (perms.size() <= 0) {
                if (sdCardDialog == null || !sdCardDialog.isShowing()) {
                    showSdCardHint();
                }
                pendingDeletePath.add(videoPath);
                pendingDelete = true;
            } else {
                if (hasPermissionFor(perms)) {
                    // Only the first persisted grant is used.
                    UriPermission perm = perms.get(0);
                    Uri treeUri = perm.getUri();
                    deleteDocument(this, treeUri, videoPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * Opens the system folder picker; its result comes back to onActivityResult under request code
     * 99.
     */
    private void requestSdCardAccess() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 99);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    private void showSdCardHint() {
        // A new hint drops whatever an earlier hint, cancelled or left, was still waiting for;
        // callers set their pending step after this.
        pendingLock = pendingDelete = pendingRename = false;
        pendingDeletePath.clear();
        View dialogView = getLayoutInflater().inflate(R.layout.hdmxplayerhint_sdcard_dialog, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(HDMXPlayerMainActivity.this);
        TextView yesButton = dialogView.findViewById(R.id.tv_sdcard_hint_yes);
        TextView cancelTextView = dialogView.findViewById(R.id.tv_sdcard_hint_cancel);
        builder.setView(dialogView);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker starts before the hint closes; the pending flag the caller set after
                // showSdCardHint is still in place when the result arrives.
                requestSdCardAccess();
                sdCardDialog.dismiss();
            }
        });
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View view) {
                // Cancel ends action mode and reports failure; nothing is deleted, locked or
                // renamed.
                sdCardDialog.dismiss();
                exitActionMode();
                Toast.makeText(HDMXPlayerMainActivity.this, "Failed", Toast.LENGTH_SHORT).show();
            }
        });
        sdCardDialog = builder.create();
        sdCardDialog.show();
    }

    /**
     * Walks the granted tree by name from the fourth path part onward:
     * "/storage/ABCD-1234/Movies/Trip" splits into "", "storage", "ABCD-1234", "Movies", "Trip",
     * so the walk looks up "Movies" and then "Trip". It lands on the target only when the tree URI
     * is the card's root. A missing segment leaves file null, and then nothing is deleted and no
     * message shows.
     */
    @SuppressLint("WrongConstant")
    public void deleteDocument(Context context, Uri treeUri, String videoPath) {
        try {
            DocumentFile file = DocumentFile.fromTreeUri(context, treeUri);
            File videoFile = new File(videoPath);
            String videoFilePath = videoFile.getPath();
            String[] parts = videoFilePath.split("\\/");
            // Walk the tree from below the storage root to the target
            for (int i = 3; i < parts.length; i++) {
                if (file != null) {
                    file = file.findFile(parts[i]);
                }
            }
            if (file != null) {
                boolean deleted = file.delete();
                if (deleted) {
                    Toast.makeText(this, "1 Video Is Deleted", Toast.LENGTH_SHORT).show();
                    scheduleRefresh();
                }
                // The adapter is refreshed whenever the document was found, even if delete
                // returned false, using whatever selectedPaths holds at that moment.
                folderAdapter.setSelectedPaths(selectedPaths);
                folderAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes depth first and deletes only files; folders, including the starting one, stay in place,
     * emptied of whatever could be deleted. Each deleted file is rescanned so the media index
     * drops it, and the adapter is redrawn once per file.
     */
    private void deleteRecursive(File file) throws IOException {
        try {
            if (file.isDirectory()) {
                File[] contents = file.listFiles();
                for (File temp : contents) {
                    deleteRecursive(temp);
                }
            } else if (file.delete()) {
                utils.scanFile(file.getAbsolutePath(), this);
                folderAdapter.setSelectedPaths(selectedPaths);
                folderAdapter.notifyDataSetChanged();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultCode == Activity.RESULT_OK && requestCode == 99 && resultData != null) {
            Uri treeUri = resultData.getData();
            if (treeUri != null) {
                if (uriChecker.isSdCardUri(treeUri)) {
                    persistUri(resultData);
                    handleUriResult(treeUri);
                } else {
                    AppUtils.showSnackbar(this, mainRecyclerView, "Please select SDCARD");
                    requestSdCardAccess();
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == permissionRequestCode) {
                Settings.System.canWrite(this);
            }
        }
    }

    /**
     * Resumes the single pending step with the picked tree. A lock reuses sdCardVideos as it was
     * filled before the hint, and a delete replays every saved path. A rename reads the tree back
     * from settings, which persistUri has just written.
     */
    private void handleUriResult(Uri treeUri) {
        if (pendingLock) {
            pendingLock = false;
            lockWithUri(sdCardVideos, treeUri);
        } else if (pendingDelete) {
            pendingDelete = false;
            for (String path : pendingDeletePath) {
                deleteDocument(this, treeUri, path);
            }
        } else if (pendingRename) {
            pendingRename = false;
            renameDocument(Uri.parse(settings.getTreeUri()), pendingSourcePath, pendingNewName);
        }
    }

    /**
     * position indexes folderPathList. Unticking removes the first equal path, and the count moves
     * by one in either direction before the text is refreshed.
     */
    public void onCheckChanged(View view, int position) {
        try {
            boolean isChecked = ((CheckBox) view).isChecked();
            if (isChecked) {
                selectedPaths.add(folderPathList.get(position));
                selectedCount++;
                updateSelectedCount(selectedCount);
            } else {
                selectedPaths.remove(folderPathList.get(position));
                selectedCount--;
                updateSelectedCount(selectedCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * Zero shows the zero_item string. Other counts go through MessageFormat, which groups digits,
     * so 1234 shows "1,234  items selected" in an English locale.
     */
    public void updateSelectedCount(int count) {
        if (count == 0) {
            try {
                selectedCountText.setText(R.string.zero_item);
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
            }
        } else {
            selectedCountText.setText(MessageFormat.format("{0}  items selected", count));
        }
    }


    /**
     * Creates every list this class reads after setup; later methods assume all of them are
     * non-null. The fragment manager kept here is the one openSettings adds to and onBackPressed
     * pops.
     */
    private void initFields() {
        utils = new AppUtils();
        allVideos = new ArrayList<>();
        folderNameList = new ArrayList<>();
        folderPathList = new ArrayList<>();
        settings = new PlayerPreferences(this);
        selectedPaths = new ArrayList<>();
        folderVideos = new ArrayList<>();
        selectedVideos = new ArrayList<>();
        lockedFolders = new ArrayList<>();
        localVideos = new ArrayList<>();
        sdCardVideos = new ArrayList<>();
        divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        uriChecker = new StorageHelper();
        folderCounts = new ArrayList<>();
        fragmentManager = getSupportFragmentManager();
    }

    /**
     * Binds every view the screen uses, and must run before any listener setup or list update
     * touches them.
     */
    private void bindViews() {
        mainRecyclerView = findViewById(R.id.rv_main);
        swipeRefresh = findViewById(R.id.srl_main);
        toolbarMainIcon = findViewById(R.id.img_toolbar_main);
        playerLayout = findViewById(R.id.rl_player);
        titleText = findViewById(R.id.tv_videoTitle_main);
        durationText = findViewById(R.id.tv_duration_main);
        thumbnailView = findViewById(R.id.img_videoThumb_main);
        noVideoText = findViewById(R.id.tv_main_noVideo);
        actionModeLayout = findViewById(R.id.rl_tbMain_actionMode);
        toolbarLayout = findViewById(R.id.rl_tbMain);
        actionMoreButton = findViewById(R.id.img_tbMain_actionMore);
        closeActionButton = findViewById(R.id.img_tbMainAction_Close);
        deleteActionButton = findViewById(R.id.img_tbMain_actionDelete);
        selectedCountText = findViewById(R.id.tv_tbMainSelected);
        openSearchButton = findViewById(R.id.img_tbMain_OpenSearch);
        searchBackButton = findViewById(R.id.img_tbMainSearch_back);
        searchCloseButton = findViewById(R.id.img_tbMainSearch_close);
        searchLayout = findViewById(R.id.rl_tbMainSearch);
        searchInput = findViewById(R.id.et_tbMainSearch);
        searchRecycler = findViewById(R.id.rv_search_main);
        privateFolderButton = findViewById(R.id.img_tbMainPrivateFolder);
        hideMultipleButton = findViewById(R.id.img_tbMain_hideMultiple);
    }

    /**
     * The close button only clears the input, while the back button leaves search entirely.
     */
    public void setupSearch() {
        try {
            openSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSearch();
                }
            });
            searchCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchInput.setText("");
                }
            });
            searchBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeSearch();
                }
            });
            addSearchWatcher();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    private void addSearchWatcher() {
        try {
            searchInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Filtering runs only while the input has focus, so text set while focus is
                    // elsewhere doesn't open the results list.
                    if (getCurrentFocus() == searchInput) {
                        filterVideos(editable.toString());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * Keeps videos whose title contains the query ignoring case; an empty query keeps them all.
     * Each call builds a new list, adapter and layout manager, and then hides the folder list and
     * the player bar behind the results.
     */
    private void filterVideos(String query) {
        searchResults = new ArrayList<>();
        try {
            for (VideoItem video : allVideos) {
                if (video.getTitle().toLowerCase().contains(query.toLowerCase())) {
                    searchResults.add(video);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
        // layoutManager is shared with setupVideoList, which replaces it on the next reload.
        layoutManager = new LinearLayoutManager(this);
        searchAdapter = new SearchVideoAdapter(searchResults, this);
        searchRecycler.setVisibility(View.VISIBLE);
        playerLayout.setVisibility(View.GONE);
        mainRecyclerView.setVisibility(View.GONE);
        searchRecycler.setAdapter(searchAdapter);
        searchRecycler.setLayoutManager(layoutManager);
        searchAdapter.setOnItemClickListener(this);
    }

    /**
     * The text is cleared first and the search list hidden afterwards, so any filtering that
     * change triggers ends up hidden as well. The player bar returns if a last video was found,
     * and updatePlayerBar checks it again once setup is done.
     */
    private void closeSearch() {
        searchActive = false;
        swipeRefresh.setEnabled(true);
        searchInput.setText("");
        searchResults.clear();
        mainRecyclerView.setVisibility(View.VISIBLE);
        toolbarLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        searchRecycler.setVisibility(View.GONE);
        AppUtils.hideKeyboard(this);
        if (hasCurrentVideo) {
            playerLayout.setVisibility(View.VISIBLE);
        }
        if (initialized) {
            updatePlayerBar();
        }
    }

    /**
     * Swipe refresh is disabled while searching, so a pull can't reload the lists under the
     * results; onResume also skips the player bar until closeSearch clears searchActive.
     */
    private void openSearch() {
        try {
            searchActive = true;
            swipeRefresh.setEnabled(false);
            searchInput.requestFocus();
            toolbarLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            playerLayout.setVisibility(View.GONE);
            AppUtils.showKeyboard(this, searchInput);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * With no folders it shows the empty text and returns, leaving any earlier adapter attached.
     * Otherwise a new FolderAdapter and layout manager are attached on every call, and the
     * progress bar is hidden on both paths.
     */
    private void setupVideoList() {
        try {
            if (folderNameList == null || folderNameList.isEmpty()) {
                progressBar.setVisibility(View.GONE);
                noVideoText.setVisibility(View.VISIBLE);
                return;
            }
            noVideoText.setVisibility(View.GONE);
            folderAdapter = new FolderAdapter(folderNameList, folderCounts, this);
            layoutManager = new LinearLayoutManager(this);
            mainRecyclerView.setLayoutManager(layoutManager);
            mainRecyclerView.setAdapter(folderAdapter);
            folderAdapter.setOnItemClickListener(this);
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        try {
            if (view.getId() == R.id.img_row_more) {
                FolderOptionsSheet bottomSheetDialogFragment = new FolderOptionsSheet();
                Bundle bundle = new Bundle();
                bundle.putInt("pos", position);
                bundle.putString("name_file", folderNameList.get(position));
                bottomSheetDialogFragment.setArguments(bundle);
                bottomSheetDialogFragment.show(getSupportFragmentManager(), "exampleBottomSheet");
            } else if (view.getId() == R.id.cv_roe_main) {
                exitActionMode();
                try {
                    String folderName = folderNameList.get(position);
                    Intent intent = new Intent(this, HDMXPlayerVideoList.class);
                    intent.putExtra("FROM", "main_page");
                    intent.putExtra("mName", folderName);
                    AppClass.launchWithAd(this, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (view.getId() == R.id.cv_row_videoList) {
                Intent intent = new Intent(this, HDMXPlayerPlayer.class);
                intent.putExtra("FROM", "main_search");
                intent.putExtra("video_url_search", searchResults.get(position).getPath());
                AppClass.launchWithAd(this, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        enterActionMode();
    }

    /**
     * Clears all four lists and fills allVideos through VideoLoader. It then drops entries whose
     * file no longer exists, stepping the index back after each removal so the next item isn't
     * skipped.
     */
    public void loadVideos() {
        try {
            allVideos.clear();
            folderNameList.clear();
            folderPathList.clear();
            folderCounts.clear();
            progressBar.setVisibility(View.VISIBLE);
            VideoLoader videoLoader = new VideoLoader();
            videoLoader.fetchVideos(this, allVideos);
            for (int i = 0; i < allVideos.size(); i++) {
                File file = new File(allVideos.get(i).getPath());
                if (!file.exists()) {
                    allVideos.remove(i);
                    i--;
                }
            }
            for (int i = 0; i < allVideos.size(); i++) {
                int j;
                // Linear search for the folder name ignoring case, where j equal to the list size
                // means the name is new. Folders named "Movies" and "movies" thus become one row,
                // whose path is the parent of the first video seen.
                for (j = 0; j < folderNameList.size() && !folderNameList.get(j).equalsIgnoreCase(allVideos.get(i).getFolderName()); j++) {
                }
                if (j == folderNameList.size()) {
                    // folderNameList, folderPathList and folderCounts stay parallel: one index is
                    // one folder row.
                    folderNameList.add(allVideos.get(i).getFolderName());
                    File file = new File(allVideos.get(i).getPath());
                    folderPathList.add(String.valueOf(file.getParentFile()));
                }
            }

            // Adds one label per folder, in folderNameList order, to keep folderCounts parallel.
            for (String folderName : folderNameList) {
                buildFolderLabel(folderName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * Counts the folder's videos, ignoring case, and stores the count as text: three matching
     * videos give "3". A name with no videos would store ""; since names come from allVideos, each
     * has at least one.
     */
    private void buildFolderLabel(String folderName) {
        try {
            String label = "";
            int count = 1;
            for (int i = 0; i < allVideos.size(); i++) {
                if (folderName.equalsIgnoreCase(allVideos.get(i).getFolderName())) {
                    label = String.valueOf(count);
                    count++;
                }
            }
            folderCounts.add(label);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    @Override
    public void onBottomSheetAction(String action, int position) {
        try {
            if (action.equalsIgnoreCase("for_hide")) {
                showLockDialog(position);
            } else if (action.equalsIgnoreCase("properties_main")) {
                ignoreIndex(position);
            } else if (action.equalsIgnoreCase("rename_main")) {
                String currentName = getFolderName(position);
                showRenameDialog(position, currentName);
            } else if (action.equalsIgnoreCase("delete_main")) {
                deleteItem(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    private void ignoreIndex(int position) {
    }

    private void deleteItem(int position) {
        confirmDelete("Bottom", position);
    }

    private String getFolderName(int position) {
        return folderNameList.get(position);
    }

    /**
     * Prefills the current folder name; Rename passes the raw text on, and Cancel only shows a
     * toast.
     */
    private void showRenameDialog(final int position, String currentName) {
        try {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            final EditText input = new EditText(this);
            input.setText(currentName);
            builder.setView(input);
            builder.setTitle("Rename to");
            builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    performRename(input.getText().toString(), position);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @SuppressLint("WrongConstant")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(HDMXPlayerMainActivity.this, "Cancel", Toast.LENGTH_SHORT).show();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * Skips blank names and names equal to the current one ignoring case, so renaming "Movies" to
     * "movies" does nothing. The old name is taken from the path rather than from folderNameList.
     */
    private void performRename(String newName, int position) {
        try {
            String oldPath = folderPathList.get(position);
            String oldName = new File(folderPathList.get(position)).getName();
            if (newName.trim().length() != 0 && !newName.equalsIgnoreCase(oldName)) {
                renameFolder(oldPath, newName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * Routes by volume: a path whose volume name equals sdCardName goes through the document tree,
     * and any other path is renamed as a plain File.
     */
    private void renameFolder(String oldPath, String newName) {
        try {
            if (getStorageName(oldPath).equalsIgnoreCase(sdCardName)) {
                renameWithPermission(oldPath, newName);
            } else {
                renameLocalFolder(oldPath, newName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * The source and new name are saved before either branch so that a rename delayed by the
     * picker can still use them. pendingRename is set after promptSdCardAccess because the hint
     * clears all pending flags when it opens.
     */
    private void renameWithPermission(String oldPath, String newName) {
        try {
            pendingSourcePath = oldPath;
            pendingNewName = newName;
            if (hasPersistedUri()) {
                renameDocument(Uri.parse(settings.getTreeUri()), oldPath, newName);
            } else {
                promptSdCardAccess();
                pendingRename = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * Finds the folder with the same name walk as deleteDocument, from the fourth path part on; if
     * any part is missing, nothing is renamed and no message shows.
     */
    private void renameDocument(Uri treeUri, String oldPath, String newName) {
        try {
            DocumentFile file = DocumentFile.fromTreeUri(this, treeUri);
            File oldFile = new File(oldPath);
            String oldFilePath = oldFile.getPath();
            String[] parts = oldFilePath.split("\\/");
            for (int i = 3; i < parts.length; i++) {
                if (file != null) {
                    file = file.findFile(parts[i]);
                }
            }
            if (file != null) {
                applyRename(file, oldPath, newName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }


    /**
     * DocumentFile.renameTo takes only the new display name, taken from buildRenamedFile's result.
     * That call also sets renamedFile, which is rescanned on success.
     */
    private void applyRename(DocumentFile file, String oldPath, String newName) {
        try {
            File newFile = buildRenamedFile(file, oldPath, newName);
            boolean success = file.renameTo(newFile.getName());
            if (success) {
                utils.scanFile(renamedFile.getAbsolutePath(), this);
                progressBar.setVisibility(View.VISIBLE);
                refreshAfterRename();
            } else {
                AppUtils.showSnackbar(HDMXPlayerMainActivity.this, mainRecyclerView, "some Error occurs");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * Waits one second before reloading, then hides the progress bar and confirms. The Handler
     * posts to the looper of the calling thread, the UI thread here.
     */
    public void refreshAfterRename() {
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleRefresh();
                    progressBar.setVisibility(View.GONE);
                    AppUtils.showSnackbar(HDMXPlayerMainActivity.this, mainRecyclerView, "Folder is Renamed");
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * Keeps the target in the same parent folder: "/storage/ABCD-1234/Movies" renamed to "Films"
     * gives "/storage/ABCD-1234/Films". The DocumentFile argument isn't read.
     */
    private File buildRenamedFile(DocumentFile file, String oldPath, String newName) {
        File original = new File(oldPath);
        renamedFile = new File(original.getParent(), newName);
        return renamedFile;
    }

    private void promptSdCardAccess() {
        showSdCardHint();
    }

    /**
     * True only when some grant exists and the first one equals the stored tree URI; the size
     * check keeps hasPermissionFor from reading an empty list.
     */
    private boolean hasPersistedUri() {
        List<UriPermission> permissions = getContentResolver().getPersistedUriPermissions();
        return permissions.size() > 0 && hasPermissionFor(permissions);
    }

    /**
     * Same success path as applyRename: rescan the new path, show the progress bar, and reload
     * after a second.
     */
    private void renameLocalFolder(String oldPath, String newName) {
        boolean renamed = renameFile(oldPath, newName);
        if (renamed) {
            utils.scanFile(renamedFile.getAbsolutePath(), this);
            progressBar.setVisibility(View.VISIBLE);
            refreshAfterRename();
        } else {
            AppUtils.showSnackbar(HDMXPlayerMainActivity.this, mainRecyclerView, "Some error occurs");
        }
    }

    /**
     * Sets renamedFile to the sibling path with the new name when the source exists, then renames
     * with File.renameTo, which reports false rather than throwing when the rename fails.
     */
    private boolean renameFile(String oldPath, String newName) {
        File file = new File(oldPath);
        if (file.exists()) {
            renamedFile = new File(file.getParent(), newName);
        }
        return file.renameTo(renamedFile);
    }

    /**
     * Collects videos whose folder name matches the row's name ignoring case, and records the
     * parent of the last match in parentPath. It then drops files that vanished, stepping back
     * after each removal, and passes the list to lockVideoList.
     */
    private void loadFolderVideos(int position) {
        try {
            folderVideos.clear();
            String folderName = folderNameList.get(position);
            if (allVideos != null && !allVideos.isEmpty() && !folderName.isEmpty()) {
                for (int j = 0; j < allVideos.size(); j++) {
                    if (folderName.equalsIgnoreCase(allVideos.get(j).getFolderName())) {
                        folderVideos.add(allVideos.get(j));
                        File file = new File(allVideos.get(j).getPath());
                        parentPath = String.valueOf(file.getParentFile());
                    }
                }
                for (int i = 0; i < folderVideos.size(); i++) {
                    File file = new File(folderVideos.get(i).getPath());
                    if (!file.exists()) {
                        folderVideos.remove(i);
                        i--;
                    }
                }
            }
            lockVideoList(folderVideos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * OK locks every video of the folder at position; Cancel only dismisses and, unlike
     * showLockConfirm, leaves action mode as it was.
     */
    private void showLockDialog(final int position) {
        try {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.lock_conform);
            builder.setMessage(R.string.lock_conform_desc);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadFolderVideos(position);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    HDMXPlayerMainActivity.this.dialog.dismiss();
                }
            });
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * The whole list takes one route, chosen from parentPath's volume name.
     */
    private void lockVideoList(ArrayList<VideoItem> videoList) {
        try {
            if (getStorageName(parentPath).equalsIgnoreCase(sdCardName)) {
                // Copied into sdCardVideos so handleUriResult can lock the same list after
                // access is granted.
                if (videoList != null && sdCardVideos != null) {
                    sdCardVideos.clear();
                    sdCardVideos.addAll(videoList);
                }
                lockWithSaf(videoList);
            } else {
                lockLocal(videoList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * Each video is renamed to a dot-prefixed sibling: "/storage/emulated/0/Movies/trip.mp4"
     * becomes ".../Movies/.trip.mp4". On success the old path is rescanned and a LockedFolder with
     * the video id, hidden path and name ".trip.mp4" is appended to the list in settings. A video
     * id that isn't a number stops the loop with a toast, leaving earlier videos locked.
     */
    private void lockLocal(ArrayList<VideoItem> videoList) {
        for (int i = 0; i < videoList.size(); i++) {
            try {
                File originalFile = new File(videoList.get(i).getPath());
                boolean success = hideFile(originalFile);
                if (success) {
                    utils.scanFile(videoList.get(i).getPath(), this);
                    LockedFolder item = new LockedFolder();
                    item.setVideoId(Long.parseLong(videoList.get(i).getVideoId()));
                    item.setHiddenPath(lockedPath);
                    item.setName(new File(lockedPath).getName());
                    lockedFolders.clear();
                    // The stored list is read fresh for each video, so every append builds on the
                    // last saved state.
                    lockedFolders = settings.getLockedFolders();
                    lockedFolders.add(item);
                    settings.setLockedFolders(lockedFolders);
                    AppUtils.showSnackbar(HDMXPlayerMainActivity.this, mainRecyclerView, "Folder is locked");
                    // Each success shows its own snackbar and queues its own reload.
                    scheduleRefresh();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
                return;
            }
        }
    }

    private void lockWithSaf(ArrayList<VideoItem> videoList) {
        try {
            List<UriPermission> perms = getContentResolver().getPersistedUriPermissions();
            // With no grant, the lock waits for the picker and resumes from sdCardVideos in
            // handleUriResult.
            if (perms.size() <= 0) {
                showSdCardHint();
                pendingLock = true;
            } else {
                // A grant that doesn't equal the stored tree URI locks nothing and shows nothing.
                if (hasPermissionFor(perms)) {
                    UriPermission perm = perms.get(0);
                    Uri treeUri = perm.getUri();
                    lockWithUri(videoList, treeUri);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * For each video, walks the tree from its root by name from the fourth path part, as
     * deleteDocument does, and locks the document found. The id is parsed as an int here, while
     * lockLocal parses a long; a non-numeric or out-of-range id stops the remaining videos with a
     * toast.
     */
    private void lockWithUri(ArrayList<VideoItem> videoList, Uri treeUri) {
        for (int i = 0; i < videoList.size(); i++) {
            try {
                DocumentFile file = DocumentFile.fromTreeUri(this, treeUri);
                File originalFile = new File(videoList.get(i).getPath());
                int videoId = Integer.parseInt(videoList.get(i).getVideoId());
                String[] parts = originalFile.getPath().split("\\/");
                for (int j = 3; j < parts.length; j++) {
                    if (file != null) {
                        file = file.findFile(parts[j]);
                    }
                }
                if (file != null) {
                    lockDocument(originalFile, file, videoList.get(i).getPath(), videoId);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
                return;
            }
        }
    }

    /**
     * Renames the document to its dot-prefixed name within the same folder and, on success,
     * rescans the old path and appends a LockedFolder record, as lockLocal does. lockedPath keeps
     * the full hidden path, and only its last segment is passed to renameTo.
     */
    private void lockDocument(File originalFile, DocumentFile file, String originalPath, int videoId) {
        try {
            String parentPath = originalFile.getParent();
            String fileName = originalFile.getName();
            File hiddenFile = new File(parentPath, "." + fileName);
            lockedPath = hiddenFile.getPath();
            boolean success = file.renameTo(lockedPath.substring(lockedPath.lastIndexOf("/") + 1));
            if (success) {
                utils.scanFile(originalPath, this);
                LockedFolder item = new LockedFolder();
                item.setVideoId(videoId);
                item.setHiddenPath(lockedPath);
                item.setName(new File(lockedPath).getName());
                lockedFolders.clear();
                lockedFolders = settings.getLockedFolders();
                lockedFolders.add(item);
                settings.setLockedFolders(lockedFolders);
                AppUtils.showSnackbar(HDMXPlayerMainActivity.this, mainRecyclerView, "Folder is locked");
                scheduleRefresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * Builds the dot-prefixed sibling and stores it in lockedPath as a side effect; lockLocal
     * reads that field right after a successful rename.
     */
    public boolean hideFile(File file) {
        File hiddenFile = null;
        try {
            if (file.exists()) {
                String folderPath = file.getParent();
                String fileName = file.getName();
                hiddenFile = new File(folderPath, "." + fileName);
                lockedPath = hiddenFile.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
        return file.renameTo(hiddenFile);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_list_action_properties:
                return true;
            case R.id.action_list_action_share:
                return true;
            case R.id.action_main_:
                enterActionMode();
                return true;
            case R.id.action_main_settings:
                try {
                    openSettings();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
                }
                return true;

            case R.id.more_apps:
                Intent moreAppsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + AppConstants.DEVELOPER_ID));
                startActivity(moreAppsIntent);
                return true;

            case R.id.privacy_policy:
                if (AppUtils.isNetworkAvailable(this)) {
                    AppClass.launchWithAd(this, new Intent(getApplicationContext(), PrivacyPolicyActivity.class));
                } else {
                    Toast.makeText(this, "No Internet Connection..", Toast.LENGTH_SHORT).show();
                }
                return true;

            case R.id.rate:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                return true;

            case R.id.share:
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    String shareBody = "Best Android HD Video Player" + "\n" +
                            "HD Video Player is one of the most flexible and customizable video player available on Play Store" + "\n" +
                            "https://play.google.com/store/apps/details?id=" + getPackageName();
                    intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(intent, "Share Via:"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Adds the fragment over the main container and records a back stack entry, which lets
     * onBackPressed pop it before any exit prompt.
     */
    private void openSettings() {
        try {
            SettingsFragment fragment = new SettingsFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.rl_container_main, fragment);
            transaction.addToBackStack("");
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Saves the tree URI string in settings first, then takes a persistable read and write grant
     * so that access survives restarts. hasPermissionFor later compares the first persisted grant
     * with this saved string.
     */
    private void persistUri(Intent resultData) {
        try {
            Uri treeUri = resultData.getData();
            settings.setTreeUri(treeUri.toString());
            getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(HDMXPlayerMainActivity.this, "Some Error Occurs");
        }
    }

    /**
     * Compares only the first grant, by exact URI string; callers must pass a non-empty list.
     */
    public boolean hasPermissionFor(List<UriPermission> permissions) {
        String persistedPath = permissions.get(0).getUri().toString();
        String storedPath = settings.getTreeUri();
        return persistedPath.equals(storedPath);
    }

    /**
     * Fetches the store listing off the main thread and compares what it finds with "1.7" back on
     * the main thread. onResume starts a new task every time.
     */
    @SuppressLint("StaticFieldLeak")
    class VersionCheckTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            return fetchStoreVersion(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            showUpdateDialog(result);
        }

        /**
         * Loads the listing page with a 30 second timeout, a browser user agent and a referrer.
         * For each element whose text contains "Current Version", each sibling's own text
         * overwrites the result, so the last sibling of the last such element wins. A network
         * failure, or a page without that text, returns null.
         */
        protected String fetchStoreVersion(Void... voids) {
            String resultVersion = null;
            try {
                String appUrl = "https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=en";
                Document doc = Jsoup.connect(appUrl)
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; " +
                                "rv1.8.1.6) " + "Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();
                if (doc != null) {
                    for (Element element : doc.getElementsContainingText("Current Version")) {
                        if (element.siblingElements() != null) {
                            for (Element subElement : element.siblingElements()) {
                                resultVersion = subElement.ownText();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return resultVersion;
        }

        /**
         * The fetched text serves as the regular expression and "1.7" as the input. A result of
         * "1.7" matches and shows no dialog, while "1.8" or "1.7.1" shows an update dialog that
         * can't be cancelled. The two versions are logged once the check completes.
         */
        protected void showUpdateDialog(String result) {
            super.onPostExecute(result);
            try {
                assert result != null;
                if (!"1.7".matches(result)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HDMXPlayerMainActivity.this);
                    builder.setTitle("Update Is Available");
                    builder.setCancelable(false);
                    builder.setMessage("New Update Is Available On PlayStore " + "\n" + "Update App And Enjoy!");
                    builder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same store-then-web fallback as the rate buttons, with the same
                            // flags keeping the store out of this task's history.
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id="
                                                + getPackageName())));
                            }
                        }
                    });
                    builder.show();
                }
                Log.e("update", "Current version " + "1.7" + "playstore version " + result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
