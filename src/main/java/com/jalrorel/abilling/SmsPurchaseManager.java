/*
 * Sells products by SMS: addPurchase validates the product id and posts a confirmation dialog to
 * the UI thread, where accepting sends the configured SMS through SmsHandler with a PurchaseInfo,
 * and declining is reported as a failed send. onMessageSendResult, the SmsHandler callback,
 * reports straight to the listener (fourth argument 1 on success, 2 on failure), or for products
 * needing online confirmation fetches a number from a URL and compares it with the configured CRC,
 * retrying up to three times and then offering a retry dialog. start must be called before
 * addPurchase, and after stop late results are ignored.
 */
package com.jalrorel.abilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

import com.jalrorel.hcsdk.Game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.GregorianCalendar;

public class SmsPurchaseManager implements SmsHandler.OnMessageSendResultListener,
                                           IPurchaseManager {

	/**
	 * Gate for addPurchase and onMessageSendResult, changed only by start and stop.
	 */
	private boolean isStarted = false;
	private IPurchaseEventListener purchaseEventListener;

	/**
	 * Travels through SmsHandler as the opaque extendedInfo and comes back into
	 * onMessageSendResult.
	 */
	private class PurchaseInfo {

		public final SmsProductId prodId;
		public int quantity;
		public String purchaseId;

		public PurchaseInfo(SmsProductId prodId, int quantity, String purchaseId) {
			this.prodId = prodId;
			this.quantity = quantity;
			this.purchaseId = purchaseId;
		}
	};

	public SmsPurchaseManager() {
	}

	@Override
	public boolean addPurchase(String prodId , final int quantity) {

		// Before start there is no listener to notify, so the request is refused with false.
		if (!isStarted) {
			Log.e(this.getClass().getName(), "Call addPurchase while Sms purchase manager is not started");
			return false;
		}

		Log.e(this.getClass().getName(), "addPurchase prodId:\n" + prodId + "\n\n");
                
		final SmsProductId smsProdId = new SmsProductId(prodId);
                
		// Invalid ids are rejected right away; true below only means the dialog was queued, and
		// the outcome arrives later through the listener.
		if (!smsProdId.isValid()) {
		Log.e(this.getClass().getName(), "addPurchase prodId is not valid\n" + prodId);
                        return false;
                }

		final Activity context = Game.getActivity();
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setTitle(smsProdId.guiTitle);
				builder.setMessage(smsProdId.guiMessage)
					.setCancelable(false)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Swallows an initial SEARCH key press (repeat count 0) so the dialog
							// ignores it; every other key gets default handling.
							return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
						}
					})
					.setPositiveButton(smsProdId.guiYesNo[0], new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							final PurchaseInfo pi = new PurchaseInfo(smsProdId, quantity,
									Long.toString(GregorianCalendar.getInstance().getTime().getTime()));
							SmsHandler.sendMessage(context, smsProdId.smsNumber, smsProdId.smsText, SmsPurchaseManager.this, pi);
							dialog.dismiss();
						}
					})
					.setNegativeButton(smsProdId.guiYesNo[1], new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							final PurchaseInfo pi = new PurchaseInfo(smsProdId, quantity,
									Long.toString(GregorianCalendar.getInstance().getTime().getTime()));
							// Declining goes through the same path as a failed SMS, so the error
							// dialog is shown and the listener gets a failure event.
							SmsPurchaseManager.this.onMessageSendResult(false, pi);
							dialog.dismiss();
						}
					});

				builder.create().show();
			}
		});
		return true;
	}

    @Override
    public void finishTransaction(Object transaction) {
    }

	@Override
	public boolean start(IPurchaseEventListener listener, String aGooglePayKey) {
		// Stores the listener and marks the manager started, returning true.
		purchaseEventListener = listener;
		isStarted = true;
		return isStarted;
	}

	@Override
	public void stop() {
		isStarted = false;
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public void onMessageSendResult(boolean success, Object extendedInfo) {

		// Results arriving after stop are dropped with a warning, and the listener is not called.
		if (!isStarted) {
			Log.w(this.getClass().getName(), "Get a purchase event notification on stopped purchase manager");
			return;
		}

		// extendedInfo must be the PurchaseInfo given to SmsHandler.sendMessage; any other object
		// throws ClassCastException here.
		PurchaseInfo pi = (PurchaseInfo)extendedInfo;

		if (success) {

			if (pi.prodId.useOnlineConfirmation()) {
				onlineConfirm(pi);
			}
			else {

				purchaseEventListener.handlePurchaseEvent(
					1, 
					pi.prodId.productId, 
					pi.quantity,
					1,
					pi.purchaseId);
			}
		}
		else {  // sms sending error

			showErrorDialog(pi.prodId.guiError);

			purchaseEventListener.handlePurchaseEvent(
				1, 
				pi.prodId.productId, 
				pi.quantity,
				2, 
				pi.purchaseId);
		}
	}

	/**
	 * A round succeeds when the response body parses as a long equal to smsConfirmOnlineCRC parsed
	 * as a long, e.g. body "12345" against configured "12345"; the listener then gets a success
	 * event and the loop stops. After three failed rounds a dialog offers retry, which calls this
	 * method again, or cancel, which sends a failure event.
	 */
	void onlineConfirm(final PurchaseInfo pi) {

		final SmsProductId spid = pi.prodId;

		try {

			final int RETRY_COUNT = 3;
			byte[] response = null;
			boolean isConfirmed = false;
			String errmsg = null;

			for (int i = 0; i < RETRY_COUNT; i++) {

				try {
					response = onlineRequest(spid.smsConfirmOnlineURL);
				}
				catch (Exception e) {
					response = null;
				}

				// A null response or an unparsable body throws into the empty catch below, so that
				// round just counts as failed.
				try {
					long serverCRC = Long.parseLong(new String(response));
                    long configFileCRC = Long.parseLong (spid.smsConfirmOnlineCRC);

					Log.v(this.getClass().getName(), "Server CRC = " + serverCRC + "; CRC = "+ configFileCRC + ";");

					if (serverCRC == configFileCRC) {
						try
						{
							purchaseEventListener.handlePurchaseEvent(
								1, 
								pi.prodId.productId, 
								pi.quantity,
								1, 
								pi.purchaseId);
							isConfirmed = true;
							break;
						}
						catch(Exception e)
						{
							// listener failure is ignored
						}
						isConfirmed = true;
					}
				}
				catch (Exception e) {
				}

				// errmsg is overwritten each failed round, so the dialog shows the reason from the
				// last one: connection failure when no body came back, mismatch otherwise.
				if (response == null) {
					errmsg = spid.smsConfirmOnlineConnFailText + " " + spid.smsConfirmOnlineTryAgainText;
				}
				else {
					errmsg = spid.smsConfirmOnlineFailText + " " + spid.smsConfirmOnlineTryAgainText;
				}
			}

			final PurchaseInfo purchaseInfo = pi;

			// Reached without confirmation only when no round produced a matching value.
			if (!isConfirmed) {

				Activity context = Game.getActivity();

				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setTitle(spid.guiTitle);
				builder.setMessage(errmsg)
					.setCancelable(false)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
						}
					})
					.setPositiveButton(spid.guiYesNo[0], new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							dialog.dismiss();
							// Retry restarts the whole three-round cycle for the same purchase and
							// purchase id.
							onlineConfirm(purchaseInfo);
						}
					})
					.setNegativeButton(spid.guiYesNo[1], new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							dialog.dismiss();

							purchaseEventListener.handlePurchaseEvent(
								1, 
								purchaseInfo.prodId.productId, 
								purchaseInfo.quantity,
								2, 
								purchaseInfo.purchaseId);
						}
					});

				builder.create().show();
			}
		}
		catch (Exception e)
		{
		}		
	}

	/**
	 * Returns the body bytes for an HTTP 200 response, or null for any other status or an
	 * IOException. When available() reports nothing buffered, the stream is read byte by byte to
	 * its end; otherwise only the reported number of bytes is read in one call.
	 */
	byte[] onlineRequest(String urlStr) {

		try {

			URL url = new URL(urlStr);

			Log.v(this.getClass().getName(), "Performe http request ....");
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Log.v(this.getClass().getName(), ".... responseCode = " + "HTTP_OK");
				urlConnection.connect();
				InputStream is = urlConnection.getInputStream();
				int responseLength = is.available();

				if (responseLength <= 0) {
					ByteArrayOutputStream baout = new ByteArrayOutputStream();
					DataOutputStream dataOut = new DataOutputStream(baout);
					int i;
					while ((i = is.read()) >= 0) {
						dataOut.write(i);
					}
					return baout.toByteArray();
				}
				else if (responseLength > 0) {
					byte[] response = new byte[responseLength];
					is.read(response, 0, response.length);
					return response;
				}
			}
			else {
				Log.v(this.getClass().getName(), ".... responseCode = " + "ERROR");
			}
		} catch (IOException e) {
		}

		return null;
	}

	/**
	 * Posts a single Ok dialog to the UI thread and returns at once, so the caller's failure event
	 * is sent without waiting for the user.
	 */
	void showErrorDialog(final String errMsg) {

		final Activity context = Game.getActivity();
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(errMsg)
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

				builder.create().show();
			}
		});
	}
}
