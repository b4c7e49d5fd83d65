/*
 * Android activity on the Marmalade loader that decides at creation whether this build is a demo
 * and, if so, loads a demo starter class from an APK shipped in the assets. It forwards lifecycle
 * events and string commands to that starter. onCreate stores the activity statically and sets the
 * demo flag. startDemo then prepares the starter and calls launchGame, which waits for start()
 * before telling native code which mode to run. Two volatile flags record start and finish
 * requests for later checks.
 */
package com.jalrorel.game;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderActivity;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Application extends LoaderActivity {

    /**
     * Set by stop(), cleared by each onStart; finishDemo calls setFinish only if a stop request
     * has not since been cleared.
     */
    private static volatile boolean toFinish = false;
    /**
     * launchGame loops until this is true; start() and the non-demo branch of startDemo set it,
     * and nothing resets it.
     */
    private static volatile boolean toStart = false;

    private static boolean build_is_demo;
    /**
     * Stays null until startDemo creates the starter.
     */
    private static Object inst;
    private static Class demoClass;
    public final static int DEMO_UNLOCK = 1;
    public static com.ideaworks3d.marmalade.LoaderActivity m_Activity;

    /**
     * Only DEMO_UNLOCK is handled, returning the native result boxed as a Boolean; any other code
     * gives null.
     */
    public Object act(int a, Object arg) {
        switch (a) {
        case DEMO_UNLOCK:
            return nativeDemoUnlock();
        default:
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("HCGame", "START APP!!!!!!!!!!!!!!");

        super.onCreate(savedInstanceState);
        // Must be set before setIsDemo, which reads the assets through this reference.
        m_Activity = this;

        setIsDemo();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (inst == null) {
            Log.v("RoR.onResume", "\tDEMO!!!\t\tinst==null");
        } else {
            // the demo starter receives its commands through equals()
            inst.equals("onResume");
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void start() {
        Log.e("HCGame", "----> Application::start");
        toStart = true;
    }

    public void stop() {
        toFinish = true;
    }

    public void finishDemo() {
        if (toFinish)
            setFinish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        toFinish = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private static void launchGame() {
        // Polls every 200 ms and ignores interrupts, so the calling thread stays here until
        // start() is called.
        while (toStart == false) {
            try {
                Thread.sleep(200);
            } catch (java.lang.InterruptedException e) {
            }
        }

        if (build_is_demo)
            setDemo();
        else
            setNotDemo();
    }

    public static void forDemo(String s) {
        // Does nothing at all in a non-demo build.
        if (build_is_demo) {
            if (s.equals("is_demo")) {

                try {
                    inst.equals("is_demo");
                    // After the starter gets "is_demo", native code is switched to full mode.
                    setNotDemo();
                } catch (SecurityException e) {
                }
            } else {
                try {
                    inst.equals(s);
                } catch (Exception e) {
                }
            }
        }
    }

    public void startDemo() {
        Log.v("startDemo()", "\tDEMO!!!\t\t\tstartDemo Beg");

        if (build_is_demo) {
            try {
                File dir = m_Activity.getDir("demo_files", Context.MODE_PRIVATE);
                File loc = new File(dir, "RorDemo.apk");

                // The APK is copied out of the "dapk" asset once; later launches reuse the file in
                // the private directory.
                if (!loc.exists()) {
                    byte[] buf = new byte[4096];
                    InputStream input = m_Activity.getAssets().open("dapk");
                    FileOutputStream output = new FileOutputStream(loc);

                    int read;
                    while ((read = input.read(buf)) > 0) {
                        output.write(buf, 0, read);
                    }

                    input.close();
                    output.flush();
                    output.close();
                    output.flush();
                }

                // The same private directory receives the optimized dex output, and the app's own
                // class loader is the parent.
                demoClass = new DexClassLoader(
                        loc.getAbsolutePath(), dir.getAbsolutePath(), null, m_Activity.getClass().getClassLoader())
                        .loadClass("com.jalrorel.demo.AndroidDemoStarter");

                inst = demoClass.newInstance();

                // Hands the activity to the starter.
                inst.equals(m_Activity);

            } catch (Exception e) {
                Log.v("startDemo()", "\tDEMO!!!\t\t\tcatch");
                e.printStackTrace();
                // Any failure while loading the starter ends the whole process.
                System.exit(1);
            }

            launchGame();

        } else {
            toStart = true;
            launchGame();
        }
        Log.v("startDemo()", "\tDEMO!!!\t\t\tstartDemo End");
    }

    public static void setIsDemo() {
        try {
            InputStream input = m_Activity.getAssets().open("noflip.png");
            // An asset that is present marks a demo build; open throws when the asset is missing,
            // and the catch then sets false.
            build_is_demo = (input != null);
            input.close();
        } catch (Exception e) {
            build_is_demo = false;
        }

        Log.v("setIsDemo()", "\tDEMO!!!\t\t\t" + (build_is_demo ? "build_is_demo=true" : "build_is_demo=false"));
    }

    public static native void setDemo();

    public static native void setNotDemo();

    public static native void setFinish();

    public static native boolean nativeDemoUnlock();
};
