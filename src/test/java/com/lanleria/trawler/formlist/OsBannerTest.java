/*
 * Checks the home screen's banner for an Android version below the server's minimum: it shows when
 * the app starts, hides when its right button is pressed, stays hidden when force update rebuilds
 * the screen in the same activity, and shows again once that activity is destroyed and a new one
 * started. The server process is started inside the test from an edited copy of the data, and
 * tearDown destroys it.
 */
package com.lanleria.trawler.formlist;

import android.content.Context;
import android.view.View;

import com.lanleria.trawler.R;
import com.lanleria.trawler.TestSupport;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the outdated-OS banner on the home screen, dismissed until the app is closed. */
@RunWith(RobolectricTestRunner.class)
public class OsBannerTest {
    private Process server;

    @After
    public void tearDown() {
        server.destroy();
    }

    /** The server stand-in over a copy of its data whose lists ask for an Android newer than the device's. */
    private void startServerAskingNewerOs() throws Exception {
        // Each file of stubs/server/data is copied into a fresh temp directory, so the edit below
        // leaves the shared data alone.
        Path data = Files.createTempDirectory("stub-data");
        for (File file : new File("stubs/server/data").listFiles()) Files.copy(file.toPath(), data.resolve(file.getName()));
        Path lists = data.resolve("lists.json");
        // The minimum is raised from 26 to 99 by exact text replacement; if the spacing in
        // lists.json differed, nothing would change and the banner would not show.
        Files.writeString(lists, Files.readString(lists).replace("\"app_minimum_version\": 26", "\"app_minimum_version\": 99"));
        server = TestSupport.startServer("-Dstub.data=" + data);
    }

    private static ActivityController<MainActivity> start() throws Exception {
        // The static instance field is cleared so each start builds its TrawlerServer afresh
        // rather than reusing what an earlier start left there.
        ReflectionHelpers.setStaticField(TrawlerServer.class, "instance", null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the sync and runs pending fragment transactions so the home screen's views
        // exist before they are looked up.
        TestSupport.awaitSync();
        main.get().getSupportFragmentManager().executePendingTransactions();
        return main;
    }

    @Test
    public void bannerShowsAndStaysDismissedUntilAppCloses() throws Exception {
        startServerAskingNewerOs();
        TestSupport.useStorage();
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.storeLogin(context, "skipper@example.com", "skipper1");

        ActivityController<MainActivity> first = start();
        View banner = first.get().findViewById(R.id.banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.findViewById(R.id.rightButton).performClick();
        assertEquals(View.GONE, banner.getVisibility());

        // The home screen is built again (force update): the banner stays dismissed.
        shadowOf(first.get()).clickMenuItem(R.id.action_force_update);
        TestSupport.awaitSync();
        first.get().getSupportFragmentManager().executePendingTransactions();
        assertEquals(View.GONE, first.get().findViewById(R.id.banner).getVisibility());

        // The app is closed and started again: the banner is back.
        first.pause().stop().destroy();
        ActivityController<MainActivity> second = start();
        assertEquals(View.VISIBLE, second.get().findViewById(R.id.banner).getVisibility());
    }
}
