/*
 * Runs the app under Robolectric: it copies a folder of videos into emulated external storage,
 * starts SplashScreen, idles past the splash delay and launches the main activity the splash
 * started. It then prints each folder row's name and count, or the no-video text when there are no
 * rows. TestSupport's host, idle, launch and rowTexts helpers do the stepping.
 */
package com.bl.music.downloads;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bl.music.downloads.activity.HDMXPlayerMainActivity;
import com.bl.music.downloads.activity.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

/**
 * Starts the app in its host, Robolectric: copies the folder given as -Dvideos=DIR to external storage, launches
 * SplashScreen through AppClass, grants storage, lets the splash pass and prints the main screen's rows.
 * Run: mvn -q test -Dtest=AppRun -Dvideos=DIR (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        // Without -Dvideos, the current directory is copied.
        Path source = Paths.get(System.getProperty("videos", "."));
        // The files are copied before the app starts, so they are already on storage when it reads
        // them.
        copy(source, Environment.getExternalStorageDirectory().toPath());
        TestSupport.host();
        Robolectric.buildActivity(SplashScreen.class).setup();
        // 5000 ms lets the splash delay pass; AppStartTest shows the main screen starts between
        // 4900 and 5100 ms.
        TestSupport.idle(5000);
        HDMXPlayerMainActivity main = TestSupport.launch(TestSupport.nextStarted());
        RecyclerView rows = main.findViewById(R.id.rv_main);
        // Names and counts come from the same rows in the same order, so index i pairs them.
        List<String> names = TestSupport.rowTexts(rows, R.id.tv_row_folderName);
        List<String> counts = TestSupport.rowTexts(rows, R.id.tv_row_folderCount);
        System.out.println("Main screen for " + source.toAbsolutePath() + ":");
        if (names.isEmpty()) {
            System.out.println("  " + ((TextView) main.findViewById(R.id.tv_main_noVideo)).getText());
        }
        for (int i = 0; i < names.size(); i++) {
            System.out.println("  " + names.get(i) + "  (" + counts.get(i) + ")");
        }
    }

    private static void copy(Path source, Path target) throws IOException {
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The relative path is turned into a string before resolving, so it resolves
                // within the target's file system.
                File to = target.resolve(source.relativize(path).toString()).toFile();
                // Files.walk visits a directory before its contents, so mkdirs runs before any
                // file inside it is copied. Files.copy throws if the target file already exists.
                if (path.toFile().isDirectory()) {
                    to.mkdirs();
                } else {
                    Files.copy(path, to.toPath());
                }
            }
        }
    }
}
