/*
 * Shared Robolectric helpers for the tests: host() prepares each test's environment, video()
 * writes small playable files under external storage, and the rest drive the main looper and read
 * started intents and RecyclerView rows. host() must run before files are written and screens
 * open, because it clears FileProvider's cached roots, registers the media provider and grants
 * storage. rowTexts forces a fixed-size layout, so callers see only rows that fit.
 */
package com.bl.music.downloads;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/** Host set-up shared by the tests: the MediaStore stand-in, granted storage and small playable media files. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Registers the MediaStore stand-in and grants storage the way a user would. FileProvider keeps the storage root
     * it first saw, and each test has its own, so that cache is cleared.
     */
    public static void host() throws ReflectiveOperationException {
        // The cache is a private static map, reached by reflection; each test has a new storage
        // root, and stale roots would give wrong file URIs.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes a 1 s PCM WAV file (ExoPlayer sniffs the format, so it plays under a video name). */
    public static File video(String folder, String name) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        int rate = 8000;
        // One second of 16-bit mono at 8000 Hz is 8000 samples, or 16000 bytes.
        int dataSize = rate * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The 44-byte header has a RIFF size of 36 + 16000 = 16036, format 1 (PCM), 1 channel,
        // byte rate 16000, block align 2 and 16 bits per sample.
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataSize);
        for (int i = 0; i < rate; i++) {
            // A sine sample every 1/4 radian, with a peak amplitude of 8000, which fits in a
            // short.
            b.putShort((short) (Math.sin(i / 4.0) * 8000));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    public static void idle(long ms) {
        // Runs tasks due within ms of looper time; idle(0) runs only what is already due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Starts the activity that the given intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        // The activity class comes from the intent's component, so the intent must name an
        // explicit class.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lays the list out and returns the text of each view with the given id in its rows. */
    public static List<String> rowTexts(RecyclerView list, int id) {
        // An exact 1080 x 5000 size forces a layout, so rows are created and bound without a
        // window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    public static void waitFor(Runnable check, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle(10);
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end) {
                    // After the timeout, the last failure is rethrown, so the report shows the
                    // assertion that still failed.
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }
}
