/*
 * Robolectric tests for the game activity's startup in full and demo builds, with ShadowGame
 * counting the native calls. A full build reports not-demo on startDemo; a demo build, made by
 * adding a temporary zip with a dapk asset to the asset path, copies that asset to RorDemo.apk in
 * the private demo_files dir and reports demo. finishOnlyAfterStop checks that finishDemo reaches
 * the engine only after stop, and not again after a restart.
 */
package com.jalrorel.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGame.class)
public class ApplicationTest {

    /** Launches the game as Android does: the manifest's launcher activity, created, started and resumed. */
    static ActivityController<Application> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(Application.class, intent).setup();
    }

    @Before
    public void resetCounts() {
        // ShadowGame's counters are static, so they are reset here or counts would carry over
        // between tests.
        ShadowGame.demo = ShadowGame.notDemo = ShadowGame.finish = 0;
    }

    @Test
    public void launchFullBuild() throws Exception {
        Application game = launch().get();
        assertSame(game, Application.m_Activity);

        game.startDemo();

        assertEquals(1, ShadowGame.notDemo);
        assertEquals(0, ShadowGame.demo);
    }

    @Test
    public void finishOnlyAfterStop() throws Exception {
        ActivityController<Application> controller = launch();
        Application game = controller.get();

        // Before stop, finishDemo is expected not to reach the engine.
        game.finishDemo();
        assertEquals(0, ShadowGame.finish);
        game.stop();
        game.finishDemo();
        assertEquals(1, ShadowGame.finish);

        // After a second stop and a pause-stop-restart cycle, finishDemo is expected not to reach
        // the engine again, so the count stays at 1.
        game.stop();
        controller.pause().stop().restart();
        game.finishDemo();
        assertEquals(1, ShadowGame.finish);
    }

    @Test
    public void demoBuild() throws Exception {
        byte[] dapk = "demo package".getBytes();
        File zip = File.createTempFile("demo", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/noflip.png"));
            out.write(new byte[] {1});
            out.putNextEntry(new ZipEntry("assets/dapk"));
            out.write(dapk);
        }
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // addAssetPath is hidden API, so it is called by reflection to make the zip's assets/
        // entries visible to the app.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());
        Application game = launch().get();

        game.startDemo();

        File apk = new File(game.getDir("demo_files", Context.MODE_PRIVATE), "RorDemo.apk");
        assertArrayEquals(dapk, Files.readAllBytes(apk.toPath()));
        assertEquals(1, ShadowGame.demo);
        // The demo starter answers "is_demo" by throwing; the test expects forDemo to get past
        // that without reporting not-demo.
        Application.forDemo("is_demo");
        assertEquals(0, ShadowGame.notDemo);
        // DEMO_UNLOCK is expected to return the shadow's true; an unknown action code such as 2
        // gives null.
        assertEquals(Boolean.TRUE, game.act(Application.DEMO_UNLOCK, null));
        assertNull(game.act(2, null));
    }
}
