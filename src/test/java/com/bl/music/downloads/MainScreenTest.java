/*
 * Uses the main screen, its settings fragment and the privacy page as a user would, through
 * Robolectric. Each test builds a fresh HDMXPlayerMainActivity after making its videos, then
 * clicks views, menu items and dialog buttons and checks the rows, texts, stored preferences and
 * the intents the screen starts. Shared helpers come from TestSupport; find() searches a view tree
 * for a shown text, menu() runs a toolbar popup item, and started() reduces the next started
 * intent to a class name or a URL. The privacy and install-report tests serve HTTP replies on
 * WebServer.PORT.
 */
package com.bl.music.downloads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bl.music.downloads.activity.HDMXPlayerMainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;

import standin.MediaStoreProvider;
import standin.WebServer;
import unnamed.PlayerPreferences;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.bl.music.downloads.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, its settings fragment and the privacy page, used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static HDMXPlayerMainActivity main() {
        return Robolectric.buildActivity(HDMXPlayerMainActivity.class).setup().get();
    }

    /**
     * Depth-first over the view tree; returns the first TextView in child order that is shown and
     * whose text matches exactly, or null when none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the toolbar popup and runs the item by id; the short idle lets the item's effects
     * (fragment, action mode, started intent) settle.
     */
    private static void menu(Activity main, int item) {
        main.findViewById(R.id.img_toolbar_main).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle(100);
    }

    /**
     * Intents with a component give their short class name, such as
     * ".activity.HDMXPlayerPrivateFolder"; other intents give their data URL.
     */
    private static String started() {
        Intent next = nextStarted();
        return next.getComponent() != null ? next.getComponent().getShortClassName() : next.getDataString();
    }

    /**
     * Reads the int the app keeps under "isadd_indownload" in the "MyGallery" preferences; 0 when
     * nothing is stored.
     */
    private static int reportFlag() {
        return app().getSharedPreferences("MyGallery", Context.MODE_PRIVATE).getInt("isadd_indownload", 0);
    }

    @Test
    public void permissionAskedRefusalLeavesEmptyGrantFills() throws Exception {
        // No host() call here; the videos come through the provider registered under the "media"
        // authority.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        video("Movies", "a.mp4");
        Activity main = main();
        // The activity asks for storage permission when it starts; the test answers that request
        // by hand.
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        String rationale = main.getString(R.string.req_perm);
        View screen = main.getWindow().getDecorView();
        // -1 is PERMISSION_DENIED. While the system says no rationale should be shown, a refusal
        // shows no explanation text.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{-1, -1});
        idle(100);
        assertNull(find(screen, rationale));
        // Once a rationale is wanted, the same refusal shows the req_perm text on screen.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{-1, -1});
        idle(100);
        assertNotNull(find(screen, rationale));
        RecyclerView rows = main.findViewById(R.id.rv_main);
        assertEquals(0, rowTexts(rows, R.id.tv_row_folderName).size());

        shadowOf(app()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // 0 is PERMISSION_GRANTED; the grant loads the folder rows without a separate refresh.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{0, 0});
        assertEquals(asList("Movies"), rowTexts(rows, R.id.tv_row_folderName));
    }

    @Test
    public void emptyStoreShowsNoVideoTextAndPullRefreshes() throws Exception {
        host();
        Activity main = main();
        View noVideo = main.findViewById(R.id.tv_main_noVideo);
        assertTrue(noVideo.isShown());
        // The refresh layout keeps a height even when empty, so a pull is still possible.
        assertTrue(main.findViewById(R.id.srl_main).getHeight() > 0);

        video("Movies", "a.mp4");
        video("Movies", "b.mp4");
        video("Camera", "c.mp4");
        // A pull calls the listener when the spinner animation ends, which Robolectric never draws.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.srl_main))).onRefresh();
        // The refresh listener rescans and replaces the no-video text with rows.
        assertFalse(noVideo.isShown());
        RecyclerView rows = main.findViewById(R.id.rv_main);
        // Rows are in name order, and each count text comes from the number of videos in that
        // folder: one in Camera and two in Movies.
        assertEquals(asList("Camera", "Movies"), rowTexts(rows, R.id.tv_row_folderName));
        assertEquals(asList("1 videos", "2 videos"), rowTexts(rows, R.id.tv_row_folderCount));
    }

    @Test
    public void lastPlayedBarShowsStoredVideoAndTapPlays() throws Exception {
        host();
        File clip = video("Movies", "clip.mp4");
        ActivityController<HDMXPlayerMainActivity> screen = Robolectric.buildActivity(HDMXPlayerMainActivity.class).setup();
        HDMXPlayerMainActivity main = screen.get();
        View bar = main.findViewById(R.id.rl_player);
        // With nothing stored the last-played bar stays hidden.
        assertFalse(bar.isShown());
        PlayerPreferences played = new PlayerPreferences(main);
        played.setLastPath(clip.getPath());
        played.setPositionText("0:01");
        played.setDurationText("0:05");
        // Pause and resume make the screen read the stored last video, position and duration.
        screen.pause().resume();
        assertTrue(bar.isShown());
        // The title is the file name without its extension, and the time reads position/duration.
        assertEquals("clip", text(main, R.id.tv_videoTitle_main));
        assertEquals("0:01/0:05", text(main, R.id.tv_duration_main));
        ImageView thumb = main.findViewById(R.id.img_videoThumb_main);
        // The thumbnail loads off the main thread, so the test polls for up to 5 s.
        waitFor(() -> assertNotNull(thumb.getDrawable()), 5000);

        bar.performClick();
        Intent next = nextStarted();
        assertEquals(".activity.HDMXPlayerPlayer", next.getComponent().getShortClassName());
        // The bar starts the player without extras; PlayerTest shows that such a start resumes the
        // last session.
        assertNull(next.getExtras());
    }

    @Test
    public void searchFiltersIgnoringCaseAndResultPlays() throws Exception {
        host();
        video("Camera", "HOLIDAY2.mp4");
        video("Camera", "beach.mp4");
        File holiday = video("Movies", "Holiday.mp4");
        Activity main = main();
        main.findViewById(R.id.img_tbMain_OpenSearch).performClick();
        TextView field = main.findViewById(R.id.et_tbMainSearch);
        // Opening search focuses the field.
        assertTrue(field.isFocused());
        shadowOf(main).setCurrentFocus(field); // Robolectric's getCurrentFocus only reports what it is told
        field.setText("holi");
        RecyclerView results = main.findViewById(R.id.rv_search_main);
        // "holi" matches both Holiday names whatever their case and leaves out beach.
        assertEquals(asList("HOLIDAY2", "Holiday"), rowTexts(results, R.id.tv_row_searchTitle));

        results.getChildAt(1).performClick();
        Intent next = nextStarted();
        assertEquals(".activity.HDMXPlayerPlayer", next.getComponent().getShortClassName());
        // The result passes its file path with FROM "main_search" rather than a list.
        assertEquals("main_search", next.getStringExtra("FROM"));
        assertEquals(holiday.getPath(), next.getStringExtra("video_url_search"));
    }

    @Test
    public void rowLockButtonAndMenuOpenWhatTheirCodeBuilds() throws Exception {
        host();
        video("Camera", "c.mp4");
        video("Movies", "a.mp4");
        Activity main = main();
        RecyclerView rows = main.findViewById(R.id.rv_main);
        // Called only to bring the rows up before reading child 1, which is Movies.
        rowTexts(rows, R.id.tv_row_folderName);
        rows.getChildAt(1).performClick();
        Intent next = nextStarted();
        assertEquals(".activity.HDMXPlayerVideoList", next.getComponent().getShortClassName());
        assertEquals("main_page", next.getStringExtra("FROM"));
        assertEquals("Movies", next.getStringExtra("mName"));
        main.findViewById(R.id.img_tbMainPrivateFolder).performClick();
        assertEquals(".activity.HDMXPlayerPrivateFolder", started());

        menu(main, R.id.action_main_);
        // The select item turns on action mode and shows a checkbox on each row.
        assertTrue(main.findViewById(R.id.rl_tbMain_actionMode).isShown());
        rowTexts(rows, R.id.tv_row_folderName);
        assertTrue(rows.getChildAt(0).findViewById(R.id.cb_row_main).isShown());

        String store = "https://play.google.com/store/apps/";
        menu(main, R.id.more_apps);
        assertEquals(store + "developer?id=HDMX+Player", started());
        menu(main, R.id.rate);
        assertEquals("market://details?id=com.bl.music.downloads", started());
        menu(main, R.id.share);
        Intent chooser = nextStarted();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", share.getType());
        // Share wraps a text/plain intent in a chooser; its text ends with a newline and the
        // details link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + store + "details?id=com.bl.music.downloads"));
    }

    @Test
    public void privacyPolicyOnlyOnlineLoadsServerPage() throws Exception {
        host();
        Activity main = main();
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the page is not opened and a toast explains why.
        shadowOf(network).setActiveNetworkInfo(null);
        menu(main, R.id.privacy_policy);
        assertNull(nextStarted());
        assertEquals("No Internet Connection..", ShadowToast.getTextOfLatestToast());

        shadowOf(network).setActiveNetworkInfo(online);
        menu(main, R.id.privacy_policy);
        Activity page = launch(nextStarted());
        WebView web = page.findViewById(R.id.wvPrivacyPolicy);
        String url = shadowOf(web).getLastLoadedUrl();
        // From here on startActivity fails for intents no activity resolves, so the mailto link
        // must be handled inside the WebViewClient, which returns true for it.
        shadowOf(app()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:privacy@example.com"));
        // The server starts only after the page recorded its URL; the test then fetches that URL
        // and checks the page it serves.
        WebServer server = new WebServer(WebServer.PORT);
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The "\A" delimiter makes next() return the whole response body.
            assertTrue(in.useDelimiter("\\A").next().contains("<h1>Privacy Policy</h1>"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void settingsShowAndStoreModesBackClosesFirst() throws Exception {
        host();
        PlayerPreferences prefs = new PlayerPreferences(app());
        prefs.setResumeMode("start");
        Activity main = main();
        menu(main, R.id.action_main_settings);
        // The stored "start" mode is shown checked, along with automatic orientation and play
        // next.
        for (int id : new int[]{R.id.rb_settings_start, R.id.rb_settings_automatic, R.id.cb_settings_playNext}) {
            assertTrue(((CompoundButton) main.findViewById(id)).isChecked());
        }
        main.findViewById(R.id.rb_settings_resume).performClick();
        assertEquals("resume", prefs.getResumeMode());
        main.findViewById(R.id.rb_settings_ask).performClick();
        // The ask option stores "Ask" with a capital A, unlike the other resume values.
        assertEquals("Ask", prefs.getResumeMode());
        main.findViewById(R.id.rb_settings_landscape).performClick();
        assertEquals("landscape", prefs.getOrientationMode());
        main.findViewById(R.id.cb_settings_playNext).performClick();
        assertFalse(prefs.isPlayNextEnabled());

        // Back first closes the settings fragment, which removes its views, and leaves the
        // activity running.
        main.onBackPressed();
        assertNull(main.findViewById(R.id.rg_settings_resume));
        assertFalse(main.isFinishing());
    }

    @Test
    public void backAsksRateOrExitUntilRated() throws Exception {
        host();
        Activity main = main();
        main.onBackPressed();
        // Exit in the back dialog sends the user to the home screen and finishes the activity.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Exit").performClick();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(main.isFinishing());

        main = main();
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Rate opens the store page and keeps the activity open.
        find(dialog.getWindow().getDecorView(), "Rate").performClick();
        assertEquals("market://details?id=com.bl.music.downloads", started());
        assertFalse(main.isFinishing());
        // After rating, back finishes at once and shows no new dialog, so the latest dialog is
        // still the old one.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void installReportedUntilServerAnswersSuccess() throws Exception {
        host();
        HttpServer refusing = HttpServer.create(new InetSocketAddress("localhost", WebServer.PORT), 0);
        // This server answers every request with an error content, so the app must not count the
        // install as reported.
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{\"string\":{\"content\":\"error\"}}".getBytes());
            exchange.close();
        });
        refusing.start();
        main();
        // Waits up to 10 s for any log under that tag, which shows the reply was handled.
        waitFor(() -> assertFalse(ShadowLog.getLogsForTag("checkforintercourse  ").isEmpty()), 10000);
        refusing.stop(0);
        assertEquals(0, reportFlag());

        WebServer server = new WebServer(WebServer.PORT);
        try {
            main();
            // A success reply from WebServer sets the flag to 1, and the server records the
            // package name once.
            waitFor(() -> assertEquals(1, reportFlag()), 10000);
            assertEquals(asList("com.bl.music.downloads"), server.reports);
            main();
            // The sleep and idle give any extra request time to arrive; the report count staying
            // at 1 shows a set flag stops further reports.
            Thread.sleep(500);
            idle(100);
            assertEquals(1, server.reports.size());
        } finally {
            server.stop();
        }
    }
}
