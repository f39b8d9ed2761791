/*
 * Plays videos in HDMXPlayerPlayer and in the floating popup service under Robolectric, driving
 * the ExoPlayer in the PlayerView through the screen's buttons, menu, seek bar and touch swipes.
 * setUp makes two videos and adds an audio data listener that blocks writes while hold is set, so
 * a started player stays where a test put it; clearing hold lets playback run. Helpers build the
 * intent the folder list sends, start the activity, and poll with until() for up to 20 s while the
 * main looper and player threads run. The tests check the history database, PlayerPreferences and
 * the intents started. The sample videos last 1000 ms, as the duration checks show.
 */
package com.bl.music.downloads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bl.music.downloads.activity.HDMXPlayerPlayer;
import com.bl.music.downloads.classes.HDMXPlayerFloatingService;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import unnamed.HistoryDatabase;
import unnamed.PlayerPreferences;
import unnamed.VideoItem;

import static com.bl.music.downloads.TestSupport.app;
import static com.bl.music.downloads.TestSupport.idle;
import static com.bl.music.downloads.TestSupport.nextStarted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /** While set, the audio output takes no data, so a started player stays where it was put. */
    private volatile boolean hold;
    /**
     * Movies/a.mp4 and Movies/b.mp4, made again for every test.
     */
    private File a, b;
    private PlayerPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.host();
        // The listener runs on each audio write; parking in 5 ms steps while hold is true keeps
        // the write from finishing, so the player's clock does not move. hold is volatile, so a
        // change made by the test thread is seen here.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            while (hold) {
                LockSupport.parkNanos(5000000);
            }
        });
        a = TestSupport.video("Movies", "a.mp4");
        b = TestSupport.video("Movies", "b.mp4");
        prefs = new PlayerPreferences(app());
    }

    /** What the folder list sends to play these files from the given index. */
    static Intent list(int position, File... files) {
        // Only the path is set on each item; the player takes the title from it, so a.mp4 shows as
        // "a".
        ArrayList<VideoItem> items = new ArrayList<>();
        for (File f : files) {
            items.add(new VideoItem());
            items.get(items.size() - 1).setPath(f.getPath());
        }
        return new Intent(app(), HDMXPlayerPlayer.class).putExtra("FROM", "videoList")
                .putExtra("video_list", items).putExtra("video_position", position);
    }

    static HDMXPlayerPlayer start(Intent intent) {
        // The idle runs the work the activity posted while it started.
        HDMXPlayerPlayer p = Robolectric.buildActivity(HDMXPlayerPlayer.class, intent).setup().get();
        idle(0);
        return p;
    }

    static Player player(Activity p) {
        return ((PlayerView) p.findViewById(R.id.exo_player_view)).getPlayer();
    }

    static String text(Activity p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    static void click(Activity p, int id) {
        p.findViewById(id).performClick();
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Each pass advances the main looper by 50 ms and sleeps so the player threads run; the
        // final assert fails the test if the 20 s run out.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(50);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static void pauseAt(HDMXPlayerPlayer p, int ms) {
        // Pauses, then seeks as a user drag would, since fromUser is true, to ms milliseconds.
        click(p, R.id.imb_pause);
        SeekBar bar = p.findViewById(R.id.exo_progress_seek);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
    }

    static void menu(HDMXPlayerPlayer p, int item) {
        click(p, R.id.img_more_player);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    /** A touch from (x, y) to (toX, toY); the same point twice is a tap. */
    static void swipe(View v, float x, float y, float toX, float toY) {
        // All three events share time 0; a move to the start point makes a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void folderListPlaysOnToTheEndWithProgressAndBackSavesHistory() throws Exception {
        final HDMXPlayerPlayer p = start(list(0, a, b));
        assertEquals("a", text(p, R.id.tv_title));
        // With play next on, the player plays a, then b, and finishes itself at the end of the
        // list.
        until(() -> p.isFinishing());
        assertEquals(1, player(p).getCurrentMediaItemIndex());
        idle(1000);
        assertTrue(((SeekBar) p.findViewById(R.id.exo_progress_seek)).getProgress() > 0);
        // After the end, position and duration both show 0:01 for the 1000 ms video.
        assertEquals("0:01 0:01", text(p, R.id.tv_exo_position) + " " + text(p, R.id.tv_exo_duration));
        p.onBackPressed();
        VideoItem row = new HistoryDatabase(app()).getAll().get(0);
        // Back saves b at 1000 ms and 100 percent as the newest history row.
        assertEquals(b.getPath() + " 1000 100", row.getPath() + " " + row.getPosition() + " " + row.getPercent());
    }

    @Test
    public void withoutPlayNextThePlayerClosesWhenTheFirstVideoEnds() throws Exception {
        prefs.setPlayNextEnabled(false);
        final HDMXPlayerPlayer p = start(list(0, a, b));
        final boolean[] closedAtNext = {false};
        player(p).addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo old, Player.PositionInfo now, int reason) {
                // Records whether, at the automatic move to the second item, the activity was
                // already finishing.
                closedAtNext[0] = reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION && p.isFinishing();
            }
        });
        until(() -> player(p).getPlaybackState() == Player.STATE_ENDED);
        assertTrue(closedAtNext[0]);
    }

    @Test
    public void unplayableFileShowsTheErrorDialogWhoseOkClosesThePlayerAndReleasesItsSizeProbeAndSensor() throws Exception {
        File bad = new File(a.getParent(), "bad.mp4");
        // A text file with a video name, which the player cannot decode.
        Files.write(bad.toPath(), "not a video".getBytes());
        final ArrayList<ShadowMediaPlayer> probes = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> probes.add(shadow));
        ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<HDMXPlayerPlayer> run = Robolectric.buildActivity(HDMXPlayerPlayer.class, list(0, bad)).setup();
        HDMXPlayerPlayer p = run.get();
        idle(0);
        // Adding an accelerometer makes the activity register one sensor listener.
        assertEquals(1, sensors.getListeners().size());
        // Exactly one MediaPlayer is created to read the size, and it is released (END) by the
        // time the activity is up.
        assertEquals("[END]", probes.stream().map(ShadowMediaPlayer::getState).collect(Collectors.toList()).toString());
        until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Can't play this video", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(p.isFinishing());
        run.pause().stop().destroy();
        // Destroying the activity removes the sensor listener.
        assertEquals(0, sensors.getListeners().size());
    }

    @Test
    public void privateListSearchResultAndViewIntentsEachPlayWithTheirTitle() throws Exception {
        Intent hidden = list(0, TestSupport.video("Movies", ".c.mp4"));
        // The private list sends its items under "video_list_private" with FROM "private_list".
        hidden.putExtra("FROM", "private_list").putExtra("video_list_private", hidden.getSerializableExtra("video_list"));
        Intent search = new Intent(app(), HDMXPlayerPlayer.class).putExtra("FROM", "main_search")
                .putExtra("video_url_search", a.getPath());
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(b), "video/mp4");
        // The VIEW intent is pointed at whichever activity resolves it for video/mp4, as an
        // external app's request would be.
        view.setComponent(app().getPackageManager().resolveActivity(view, 0).getComponentInfo().getComponentName());
        Intent plain = new Intent(view).setDataAndType(Uri.fromFile(TestSupport.video("Movies", "d")), "video/mp4");
        Intent[] intents = {hidden, search, plain, view}; // plain: a name without a dot
        for (int i = 0; i < 4; i++) {
            final HDMXPlayerPlayer p = start(intents[i]);
            // Expected titles in order are c, a, d and b: the leading dot and the extension are
            // dropped, and "d" has no extension to drop.
            assertEquals("cadb".substring(i, i + 1), text(p, R.id.tv_title));
            until(() -> p.isFinishing());
        }
        // The last file played was b, from the VIEW intent, so it is the stored last path.
        assertEquals(b.getPath(), prefs.getLastVideoPath());
    }

    @Test
    public void partlyWatchedVideoAsksOrGoesByTheStoredModeAndNoExtrasResumesTheLastSession() throws Exception {
        hold = true;
        // b is 600 ms in at 60 percent, so starting at index 1 opens the resume dialog titled "b".
        new HistoryDatabase(app()).saveProgress(b.getPath(), 600, 60);
        HDMXPlayerPlayer p = start(list(1, a, b));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("b b", ((TextView) dialog.findViewById(R.id.tv_title_resume_dialog)).getText() + " " + text(p, R.id.tv_title));
        // Checking the box stores the choice as the resume mode, so "resume" is saved and the
        // dialog is not shown again.
        dialog.findViewById(R.id.cb_resume_dialog).performClick();
        dialog.findViewById(R.id.tv_res_resume_dialog).performClick();
        assertEquals(600, player(p).getCurrentPosition());
        assertEquals("resume", prefs.getResumeMode());

        prefs.setLastPosition(400); // where the last session stopped
        // With no extras the player reloads the last session and seeks to its stored position: b,
        // index 1, at 400 ms.
        p = start(new Intent(app(), HDMXPlayerPlayer.class));
        assertEquals("b 1 400", text(p, R.id.tv_title) + " " + player(p).getCurrentMediaItemIndex() + " " + player(p).getCurrentPosition());

        prefs.setResumeMode("Ask");
        p = start(list(1, a, b));
        ShadowDialog.getLatestDialog().findViewById(R.id.cb_resume_dialog).performClick();
        // Choosing start with the box checked stores "start", and the next start skips the dialog
        // and plays from 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_start_resume_dialog).performClick();
        assertEquals(0, player(p).getCurrentPosition());
        assertEquals("start", prefs.getResumeMode());
        p = start(list(1, a, b));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, player(p).getCurrentPosition());
    }

    @Test
    public void laterVideosOfTheLastSessionResumeFromHistoryAndADismissedDialogStillPlays() throws Exception {
        hold = true;
        File c = TestSupport.video("Movies", "c.mp4");
        new HistoryDatabase(app()).saveProgress(b.getPath(), 600, 60);
        new HistoryDatabase(app()).saveProgress(c.getPath(), 700, 70);
        // The stored session is a, b, c; with no extras the player starts at a at 400 ms.
        prefs.setPlaylist(list(0, a, b, c).getParcelableArrayListExtra("video_list"));
        prefs.setLastPosition(400); // where the last session stopped in a
        HDMXPlayerPlayer p = start(new Intent(app(), HDMXPlayerPlayer.class));
        click(p, R.id.imb_next);
        idle(0);
        // Moving on to b asks about its history and resumes at 600.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_res_resume_dialog).performClick();
        assertEquals(600, player(p).getCurrentPosition());
        idle(0);
        click(p, R.id.imb_next);
        idle(0);
        // Cancelling c's dialog still leaves playback running with the player screen shown.
        ShadowDialog.getLatestDialog().cancel();
        idle(0);
        assertTrue(player(p).getPlayWhenReady() && p.findViewById(R.id.rl_player_root).isShown());
    }

    @Test
    public void afterPlayingOnToTheNextVideoPreviousGoesBackToTheOneBefore() throws Exception {
        hold = true;
        HDMXPlayerPlayer p = start(list(0, a, b, a));
        final ExoPlayer player = (ExoPlayer) player(p);
        // Pausing at each item's end means every play click advances exactly one video.
        player.setPauseAtEndOfMediaItems(true); // so that the player rests at the end of each video
        hold = false;
        until(() -> !player.getPlayWhenReady());
        click(p, R.id.imb_play);
        until(() -> !player.getPlayWhenReady());
        assertEquals(1, player.getCurrentMediaItemIndex());
        // From the end of b, previous goes to a at index 0.
        click(p, R.id.imb_prev);
        assertEquals(0, player.getCurrentMediaItemIndex());
    }

    @Test
    public void buttonsSeekBarTapsLockScaleModesAndOrientationDriveThePlayer() throws Exception {
        hold = true;
        HDMXPlayerPlayer p = start(list(0, a, b));
        Player player = player(p);
        pauseAt(p, 500);
        assertFalse(player.getPlayWhenReady());
        assertEquals(500, player.getCurrentPosition());
        click(p, R.id.imb_play);
        assertTrue(player.getPlayWhenReady());
        click(p, R.id.imb_next);
        assertEquals(1, player.getCurrentMediaItemIndex());
        click(p, R.id.imb_prev);
        assertEquals(0, player.getCurrentMediaItemIndex());
        ArrayList<VideoItem> rows = new HistoryDatabase(app()).getAll();
        // Every change of video saves the one being left: a at 500 first, then b.
        assertEquals(a.getPath() + 500 + b.getPath(), rows.get(0).getPath() + rows.get(0).getPosition() + rows.get(1).getPath());

        View screen = p.findViewById(R.id.exo_player_view), controls = p.findViewById(R.id.lv_player_control);
        // The controls show when the player starts; one tap hides them, the next shows them, and 4
        // s without touches hides them again.
        swipe(screen, 100, 100, 100, 100);
        assertFalse(controls.isShown());
        swipe(screen, 100, 100, 100, 100);
        assertTrue(controls.isShown());
        idle(4000);
        assertFalse(controls.isShown());
        click(p, R.id.btn_lock);
        // While locked, taps do not bring the controls back; unlock shows them.
        swipe(screen, 100, 100, 100, 100);
        assertFalse(controls.isShown());
        click(p, R.id.btn_unlock);
        assertTrue(controls.isShown());
        for (String mode : new String[]{"FILL3", "CROP2", "STRETCH4", "FIT1"}) { // label and AspectRatioFrameLayout mode
            // Each tap moves to the next label and resize mode in the order listed.
            click(p, R.id.imb_full);
            assertEquals(mode, text(p, R.id.tv_player_screenScale) + ((PlayerView) screen).getResizeMode());
        }
        click(p, R.id.imb_orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
    }

    @Test
    public void swipesSetBrightnessVolumeAndPositionAndScreenshotSavesTheFrame() throws Exception {
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        hold = true;
        final HDMXPlayerPlayer p = start(list(0, a));
        until(() -> player(p).getDuration() == 1000);
        pauseAt(p, 0);
        View screen = p.findViewById(R.id.exo_player_view);
        swipe(screen, 50, 300, 50, 250);
        assertEquals("81//100.0", prefs.getBrightness()); // 50 px of the 470 px screen up from 100
        assertEquals(181 / 255f, p.getWindow().getAttributes().screenBrightness, 0.001f);
        // A newly started player applies the stored brightness to its window.
        assertEquals(181 / 255f, start(list(0, a)).getWindow().getAttributes().screenBrightness, 0.001f);
        AudioManager audio = (AudioManager) p.getSystemService(Activity.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A vertical swipe on the right side raises the music volume.
        swipe(screen, 300, 300, 300, 250);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        // A 60 px horizontal drag on this screen seeks to 60 ms, and the info text shows the new
        // and total times.
        swipe(screen, 50, 300, 110, 300);
        assertEquals(60, player(p).getCurrentPosition());
        assertEquals("00:00 / 00:01", text(p, R.id.tv_info_1));

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the shutter sound
        // MediaMetadataRetriever times are in microseconds, so 60000 is the current position of 60
        // ms.
        ShadowMediaMetadataRetriever.addFrame(a.getPath(), 60000, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        click(p, R.id.imb_play);
        click(p, R.id.imb_screenshot);
        // The screenshot is written to the "HD Video Player" folder on external storage.
        File[] shots = new File(Environment.getExternalStorageDirectory(), "HD Video Player").listFiles();
        assertEquals((byte) 0xD8, Files.readAllBytes(shots[0].toPath())[1]);
        // While the screenshot dialog shows, playback is paused; after 2 s it closes and play
        // resumes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(player(p).getPlayWhenReady());
        idle(2000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(player(p).getPlayWhenReady());
    }

    @Test
    public void shareSendsTheFileProviderUriAndEqualizerOpensOnThePlayersSession() throws Exception {
        HDMXPlayerPlayer p = start(list(0, a));
        menu(p, R.id.action_share);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The file is shared as a content URI under the app's package authority, not as a file
        // URI.
        assertEquals(Uri.parse("content://com.bl.music.downloads/external/Movies/a.mp4"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        menu(p, R.id.action_audio);
        idle(0);
        android.support.v4.app.Fragment equalizer = p.getSupportFragmentManager().findFragmentById(R.id.rl_player_root);
        ViewGroup root = p.findViewById(R.id.rl_player_root), sliders = (ViewGroup) equalizer.getView();
        // The equalizer fragment is added to the player root as its top child.
        assertEquals(sliders, root.getChildAt(root.getChildCount() - 1));
        int session = ((ExoPlayer) player(p)).getAudioSessionId();
        assertTrue(session != 0);
        // The fragment gets the player's own audio session id, which must not be 0.
        assertEquals(session, equalizer.getArguments().getInt("audio_session_id"));
        assertEquals(10, sliders.getChildCount()); // a label and a slider for each of the shadow's 5 bands
        assertTrue(sliders.getChildAt(9) instanceof SeekBar);
    }

    @Test
    public void popupAsksForTheOverlayPermissionThenPlaysTheListAndExpandsBackWhereItStopped() throws Exception {
        menu(start(list(1, a, b)), R.id.action_others);
        // Without the overlay permission the popup item opens the system overlay settings instead.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        prefs.setResumeMode("resume");
        hold = true;
        HDMXPlayerPlayer p = start(list(1, a, b));
        pauseAt(p, 500);
        menu(p, R.id.action_others);
        // The service is built from the intent the player started, so it gets the list, index and
        // position.
        Intent service = shadowOf(app()).getNextStartedService();
        ServiceController<HDMXPlayerFloatingService> popup =
                Robolectric.buildService(HDMXPlayerFloatingService.class, service).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(popup.get().getSystemService(WindowManager.class));
        View window = windows.getViews().get(windows.getViews().size() - 1);
        // The popup is added as an application overlay window.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) window.getLayoutParams()).type);
        final Player small = ((PlayerView) window.findViewById(R.id.floating_player_view)).getPlayer();
        // The popup goes on with both items from b at the 500 ms where the full player paused.
        assertEquals("2 1 500", small.getMediaItemCount() + " " + small.getCurrentMediaItemIndex() + " " + small.getCurrentPosition());
        until(() -> small.getDuration() == 1000);
        hold = false;
        // Expand stops the service, removes its window and starts the full player again.
        window.findViewById(R.id.imb_floating_expand).performClick();
        assertTrue(shadowOf(popup.get()).isStoppedBySelf());
        assertFalse(windows.getViews().contains(window));
        hold = true;
        p = start(nextStarted());
        // The full player picks up at b, index 1, at 500 ms.
        assertEquals("b 1 500", text(p, R.id.tv_title) + " " + player(p).getCurrentMediaItemIndex() + " " + player(p).getCurrentPosition());

        popup = Robolectric.buildService(HDMXPlayerFloatingService.class, service).create().startCommand(0, 1);
        // Close also stops the service.
        windows.getViews().get(windows.getViews().size() - 1).findViewById(R.id.imb_floating_close).performClick();
        assertTrue(shadowOf(popup.get()).isStoppedBySelf());
    }
}
