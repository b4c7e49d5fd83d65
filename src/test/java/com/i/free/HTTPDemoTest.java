/*
 * Robolectric tests for HTTPDemo's download dialog. Each test launches the game activity, answers
 * the dialog with OK and checks either the message shown when storage or network is missing, or a
 * full download from a local HTTP server that sends the archive in two parts so the progress
 * dialog can be seen mid-download. The wake lock is expected to be held while the dialog is up and
 * released when the download ends.
 */
package com.i.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.jalrorel.game.Application;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HTTPDemoTest {

    @Before
    public void launch() {
        // Set up first so that LoaderActivity.m_Activity refers to this test's activity before it
        // is copied below.
        Robolectric.buildActivity(Application.class).setup();
        // HTTPDemo takes the activity when its class loads; each test runs a new one
        HTTPDemo.myContext = LoaderActivity.m_Activity;
        // Storage is mounted by default; okNeedsStorageAndNetwork unmounts it for its first case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Opens the download dialog, checks the wake lock is already held, presses OK and returns
     * whichever dialog is latest afterwards: an error dialog, or the progress dialog when a
     * download began.
     */
    private static AlertDialog pressOk() {
        new HTTPDemo().shwoDialogDowload();
        // Idling the main looper runs posted UI work, so the dialog exists before its button is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HTTPDemo.wl.isHeld());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void okNeedsStorageAndNetwork() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With no SD card, OK is expected to stop at the storage message.
        assertEquals("本游戏需要SD卡，请插入SD卡。", shadowOf(pressOk()).getMessage());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) HTTPDemo.myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; storage is mounted again so only the network
        // check can fail.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("请检查您手机是否有网络连接。", shadowOf(pressOk()).getMessage());
    }

    @Test
    public void okDownloadsTheData() throws Exception {
        // 6000 bytes from a fixed seed give repeatable contents for the saved file to be compared
        // with.
        final byte[] data = new byte[6000];
        new Random(7).nextBytes(data);
        final CountDownLatch rest = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back below for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/247.zip", exchange -> {
            exchange.sendResponseHeaders(200, data.length);
            OutputStream out = exchange.getResponseBody();
            // The first 2000 of 6000 bytes go out before the pause, so the download is still
            // running when the dialog is checked.
            out.write(data, 0, 2000);
            out.flush();
            try {
                // the rest comes once the test has seen the progress dialog
                rest.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            out.write(data, 2000, data.length - 2000);
            exchange.close();
        });
        server.start();
        // The download reads its address from this system property.
        System.setProperty("plugin.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/247.zip");
        try {
            pressOk();
            assertTrue(HTTPDemo.pd.isShowing());
            rest.countDown();
            // Polls up to 100 times at 100 ms, about ten seconds, for the download thread to
            // release the wake lock.
            for (int i = 0; i < 100 && HTTPDemo.wl.isHeld(); i++) {
                Thread.sleep(100);
            }
            assertFalse(HTTPDemo.wl.isHeld());
            // Progress is done*100/length, so 6000 of 6000 bytes gives 100.
            assertEquals(100, HTTPDemo.pd.getProgress());
            // The dismiss is posted to the main looper, so the dialog keeps showing until the
            // looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(HTTPDemo.pd.isShowing());
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }

        File zip = new File(Environment.getExternalStorageDirectory(), "247.zip");
        File plugin = new File(Environment.getExternalStorageDirectory(), "Plugin.txt");
        assertArrayEquals(data, Files.readAllBytes(zip.toPath()));
        // Plugin.txt is created here so the check below shows deleteFile removing both files.
        assertTrue(plugin.createNewFile());
        HTTPDemo.deleteFile();
        assertFalse(zip.exists() || plugin.exists());
    }
}
