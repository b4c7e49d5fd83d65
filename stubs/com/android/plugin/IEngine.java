/*
 * Stand-in for the data-download plug-in, which is not part of this repo. It downloads the game's
 * data archive over HTTP from the address in the system property "plugin.url" into 247.zip in
 * external storage, and shows the progress in HTTPDemo's progress dialog.
 */
package com.android.plugin;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.i.free.HTTPDemo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IEngine {

    private static IEngine instance;

    public static synchronized IEngine getInstance(Context context) {
        if (instance == null) {
            instance = new IEngine();
        }
        return instance;
    }

    public void IEngine_Start_Thread(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    private void download() {
        File file = new File(Environment.getExternalStorageDirectory(), "247.zip");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("plugin.url")).openConnection();
            long length = connection.getContentLengthLong();
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            long done = 0;
            int read;
            while ((read = input.read(buf)) > 0) {
                output.write(buf, 0, read);
                done += read;
                // the dialog is made just after this thread starts
                if (HTTPDemo.pd != null && length > 0) {
                    HTTPDemo.pd.setProgress((int) (done * 100 / length));
                }
            }
            output.close();
            input.close();
        } catch (Exception e) {
            Log.e(getClass().getName(), "download failed", e);
            HTTPDemo.showDialogL("请检查您手机是否有网络连接。");
        } finally {
            HTTPDemo.wl.release();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    HTTPDemo.pd.dismiss();
                }
            });
        }
    }
}
