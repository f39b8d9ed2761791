/*
 * Shows a small video window on top of other apps, built from the playlist stored in
 * PlayerPreferences and started at the list index and millisecond position given by the start
 * intent. onStartCommand first closes any window already open, then adds the overlay, builds an
 * ExoPlayer over the list and wires the close and expand buttons. Every exit ends in closePlayer,
 * which saves the current item and position before releasing the player and removing the view: the
 * close button, the end of the list, expand, or the service being destroyed.
 */
package com.bl.music.downloads.classes;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.bl.music.downloads.R;
import com.bl.music.downloads.activity.HDMXPlayerPlayer;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;

import unnamed.HistoryDatabase;
import unnamed.PlayerPreferences;
import unnamed.VideoItem;

/**
 * The popup player: keeps the player's list playing in a small window over other apps. Closing
 * or expanding it stores the position in history and preferences, as the full player does.
 */
public class HDMXPlayerFloatingService extends Service {

    private WindowManager windowManager;
    private View floatingView;
    /**
     * Set when a window's player is built and cleared by closePlayer; onStartCommand and onDestroy
     * test it so that they only close a window that is still open.
     */
    private ExoPlayer player;
    /**
     * Must stay in the same order as the media items built from it, because closePlayer looks up
     * the path by the player's current item index.
     */
    private ArrayList<VideoItem> playlist;
    private PlayerPreferences sharedPrefs;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The player hands over "v_position" (the list index) and "video_duration" (the position in
     * ms); the list itself is the one it saved to preferences.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while a window is showing saves and removes the old one first, so only
        // one overlay and one player exist at a time.
        if (player != null) {
            closePlayer();
        }
        sharedPrefs = new PlayerPreferences(this);
        playlist = sharedPrefs.getPlaylist();
        int index = intent.getIntExtra("v_position", 0);
        long position = intent.getLongExtra("video_duration", 0);
        try {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            floatingView = LayoutInflater.from(this).inflate(R.layout.hdmxplayerfloating_window, null);
            // Sizes are in dp: at density 2.0 the window is 560 by 320 px and sits 200 px below
            // the top.
            float density = getResources().getDisplayMetrics().density;
            // TYPE_APPLICATION_OVERLAY is required for app overlays from Build.VERSION_CODES.O on,
            // and TYPE_PHONE is used before it; FLAG_NOT_FOCUSABLE keeps key input with the app
            // underneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    (int) (280 * density), (int) (160 * density),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START;
            params.y = (int) (100 * density);
            windowManager.addView(floatingView, params);

            ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
            for (VideoItem item : playlist) {
                mediaItems.add(MediaItem.fromUri(Uri.parse(item.getUrl())));
            }
            player = new ExoPlayer.Builder(this).build();
            ((PlayerView) floatingView.findViewById(R.id.floating_player_view)).setPlayer(player);
            // For example, index 2 with position 45000 opens the third video 45 s in.
            player.setMediaItems(mediaItems, index, position);
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (playbackState == Player.STATE_ENDED) {
                        stopSelf();
                    }
                }
            });
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }

        floatingView.findViewById(R.id.imb_floating_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();
            }
        });
        floatingView.findViewById(R.id.imb_floating_expand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentIndex = player.getCurrentMediaItemIndex();
                closePlayer();
                Intent playerIntent = new Intent(HDMXPlayerFloatingService.this, HDMXPlayerPlayer.class);
                playerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // These extras tell the full player that it is taking over from this window, and
                // at which list index.
                playerIntent.putExtra("FROM", "popUp");
                playerIntent.putExtra("video_position_service", currentIndex);
                startActivity(playerIntent);
                // player is already null here, so the onDestroy that follows skips a second close.
                stopSelf();
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Saves where playback stopped, so that the full player resumes there (from history when
     * expanded, from preferences when reopened without extras), then removes the window.
     */
    private void closePlayer() {
        // Only the saving is inside the try, so a failure there, such as an index outside
        // playlist, still releases the player and removes the window.
        try {
            int index = player.getCurrentMediaItemIndex();
            long position = player.getCurrentPosition();
            long duration = player.getDuration();
            String path = playlist.get(index).getPath();
            sharedPrefs.setLastIndex(index);
            sharedPrefs.setLastPath(path);
            sharedPrefs.setLastPosition(position);
            // The percent is a whole number: 30000 ms of 120000 ms gives 25, and an unknown or
            // zero duration gives 0 rather than dividing by it.
            new HistoryDatabase(this).saveProgress(path, position,
                    duration > 0 ? (int) (position * 100 / duration) : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        player.release();
        player = null;
        windowManager.removeView(floatingView);
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            closePlayer();
        }
        super.onDestroy();
    }
}
