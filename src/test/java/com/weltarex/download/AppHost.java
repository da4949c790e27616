/*
 * Shared start-up for the tests: start() sets up the stub server, the Robolectric media player,
 * the task executor and AppUpdater's base URL, and only then builds MainActivity, because onCreate
 * already starts the config check. idle() runs everything queued on the main looper, so tests call
 * it after each action to see the results of tasks and posted messages.
 */
package com.weltarex.download;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weltarex.download.update.AppUpdater;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Starts the app as it runs here: the stub services on this machine, the phone's media player
 * stand-in, then MainActivity from the launcher.
 */
final class AppHost {
        /**
         * Relative to the directory the tests run in.
         */
        static final File STUB_DATA = new File("stubs/data");
        /** Length of every song that the media player stand-in knows. */
        static final int SONG_MS = 200000;

        static MainActivity start(File stubData) throws IOException {
                StubServer.start(stubData);
                // The device: stream URLs and files that exist play; any other source fails as a
                // missing file does on a phone.
                ShadowMediaPlayer.setMediaInfoProvider(source -> {
                        String name = ReflectionHelpers.getField(source, "dataSource");
                        return name.startsWith("http://") || new File(name).isFile()
                                ? new ShadowMediaPlayer.MediaInfo(SONG_MS, 0) : null;
                });
                // Tasks run where they are started; their results wait for the main looper.
                ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
                // checkForUpdate appends the config's hidden path to this.
                AppUpdater.baseUrl = "http://localhost/";
                // setup() runs create, start, resume and visible, so the Search tab and the config
                // task are live when it returns; the idle after it delivers the task's result.
                MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
                idle();
                return activity;
        }

        static void idle() {
                shadowOf(Looper.getMainLooper()).idle();
        }
}
