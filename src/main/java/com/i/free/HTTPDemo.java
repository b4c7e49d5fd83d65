/*
 * Gates a data-resource download behind a blocking dialog on the static loader activity:
 * confirming checks that external storage is mounted and a network is active, then starts the
 * IEngine worker thread and shows a horizontal progress dialog, while declining, cancelling or any
 * failed check deletes the download files from external storage and exits the process. Every
 * dialog is built on the calling thread but shown through runOnUiThread, which is why builders and
 * dialogs sit in static fields the posted runnables can reach. getResult reads and clears a shared
 * static flag.
 */
package com.i.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.PowerManager;

import com.android.plugin.IEngine;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.File;

public class HTTPDemo {
	/**
	 * Captured once at class initialisation, so LoaderActivity.m_Activity must already be set
	 * before this class is first used.
	 */
	static Activity myContext = LoaderActivity.m_Activity;
	static int flag = 0;
	
	public static PowerManager pm = null;
	public static PowerManager.WakeLock wl = null;
	
	static AlertDialog.Builder builderDowload = null;
	public static AlertDialog.Builder aBuilder = null;
	public static ProgressDialog pd = null;
	
	
	/**
	 * Returns the current flag and resets it to 0, so a second call right after returns 0 unless
	 * the flag was set again in between.
	 */
	public int getResult(){
		int flag_tmp = flag;
		flag = 0;
		return flag_tmp;
	}
	
	@SuppressWarnings("deprecation")
	public void shwoDialogDowload() {
		pm = (PowerManager) myContext.getSystemService(Context.POWER_SERVICE);
		// The full wake lock is acquired on the UI thread just before the dialog is shown.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
		
		System.out.println("showDialog Dowload ======================== ");
		builderDowload = new AlertDialog.Builder(myContext);
		builderDowload.setTitle("温馨提示");
		builderDowload.setMessage("本游戏需要下载数据资源，点击确定按钮进行下载。");
		// Non-cancelable, so the back key cannot dismiss it and the user must pick one of the two
		// buttons.
		builderDowload.setCancelable(false);
		
		builderDowload.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
						// Storage is checked before connectivity, and each failed check goes to
						// showDialogL, which only offers exit, instead of starting the download.
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							ConnectivityManager  cManager= (ConnectivityManager)myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
					        NetworkInfo info = cManager.getActiveNetworkInfo();
					        if(info!=null&&info.isAvailable())
					        {
					        	// The engine thread is started before the progress dialog is
					        	// created and posted.
					        	IEngine.getInstance(myContext).IEngine_Start_Thread(myContext);
						    	showProgressDialog();
					        }else{
					        	showDialogL("请检查您手机是否有网络连接。");
					        }
						}else{
							showDialogL("本游戏需要SD卡，请插入SD卡。");
						}
					}
				});
		builderDowload.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Declining removes any leftover archive and marker file, then terminates the
				// process.
				deleteFile();
				System.exit(0);
			}
		});
				
		myContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				wl.acquire();
				System.out.println("showDialog Dowload create show ======================== ");
				builderDowload.create().show();
			}
		});	
	}
	
	
	/**
	 * Single-button message whose only action cleans up the files and exits, so every error shown
	 * through it ends the app.
	 */
	public static void showDialogL(String str) {
        aBuilder = new AlertDialog.Builder(myContext);
        aBuilder.setTitle("温馨提示");
        aBuilder.setMessage(str);
        aBuilder.setCancelable(false);
        aBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();     
                  deleteFile();
                  System.exit(0);
             }
        });

		myContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				aBuilder.create().show();		
			}
		});	
   }
	
	public void showProgressDialog(){
		pd = new ProgressDialog(myContext);
		pd.setCancelable(false);
		pd.setTitle("数据下载");
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// With a max of 100, a progress value of 50 fills half the bar.
		pd.setMax(100);
		pd.setButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				pd.cancel();
				deleteFile();
				System.exit(0);
			}
		});
		myContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pd.show();
			}
		});		
	}
	
	
	/**
	 * Removes 247.zip and Plugin.txt from the external storage root when they exist; a missing
	 * file is simply skipped.
	 */
	public static void deleteFile(){
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		File file = new File(path + "247.zip");
		if (file.exists()) {
			file.delete();
		}
		File file2 = new File(path + "Plugin.txt");
		System.out.println(file2.exists());
		if (file2.exists()) {
			file2.delete();
		}
	}	
}
