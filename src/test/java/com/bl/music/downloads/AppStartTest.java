/*
 * Checks the splash timing and the folder list of the main screen under Robolectric. It seeds
 * three videos in two folders through TestSupport and confirms that a splash left with back and
 * destroyed never starts the main screen. It then shows that a new splash starts the main screen
 * after 4900 ms and by 5100 ms, and finally launches that intent and reads the folder rows.
 */
package com.bl.music.downloads;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.bl.music.downloads.activity.HDMXPlayerMainActivity;
import com.bl.music.downloads.activity.SplashScreen;
import com.bl.music.downloads.classes.AppClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashOpensMainScreenListingEachFolderWithItsCount() throws Exception {
        TestSupport.host();
        TestSupport.video("Movies", "a.mp4");
        TestSupport.video("Movies", "b.mp4");
        TestSupport.video("Camera", "c.mp4");
        assertTrue(TestSupport.app() instanceof AppClass);

        ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup();
        // The first splash is left with back and destroyed, and idling past the delay must still
        // start nothing.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        TestSupport.idle(5100);
        assertEquals(null, TestSupport.nextStarted());

        Robolectric.buildActivity(SplashScreen.class).setup();
        // Nothing has started at 4900 ms; 200 ms more, at 5100 ms in total, brings the main-screen
        // intent.
        TestSupport.idle(4900);
        assertEquals(null, TestSupport.nextStarted());
        TestSupport.idle(200);
        Intent next = TestSupport.nextStarted();
        assertEquals(HDMXPlayerMainActivity.class.getName(), next.getComponent().getClassName());

        HDMXPlayerMainActivity main = TestSupport.launch(next);
        RecyclerView rows = main.findViewById(R.id.rv_main);
        // Folders come out in alphabetical order, and counts read "N videos" even for a single
        // video.
        assertEquals(Arrays.asList("Camera", "Movies"), TestSupport.rowTexts(rows, R.id.tv_row_folderName));
        assertEquals(Arrays.asList("1 videos", "2 videos"), TestSupport.rowTexts(rows, R.id.tv_row_folderCount));
    }
}
