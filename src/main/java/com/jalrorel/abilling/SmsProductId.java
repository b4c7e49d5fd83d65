/*
 * Parses a product description, given as properties text, into public fields, and says whether it
 * is usable for an SMS purchase and whether it asks for online confirmation. Absent keys become
 * empty strings, so no field is null after construction.
 */
package com.jalrorel.abilling;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * A product's settings, given as java.util.Properties text: one name=value a line, each name that
 * of the field it fills. guiYesNo holds the two button labels as Yes|No.
 */
public class SmsProductId {

	public String productId;
	public String smsNumber;
	public String smsText;
	public String guiTitle;
	public String guiMessage;
	public String[] guiYesNo;
	public String guiError;
	public String smsConfirmOnlineURL;
	public String smsConfirmOnlineCRC;
	public String smsConfirmOnlineConnFailText;
	public String smsConfirmOnlineFailText;
	public String smsConfirmOnlineTryAgainText;

	public SmsProductId(String prodId) {
		Properties p = new Properties();
		try {
			// A read failure is only logged; the fields then take whatever was loaded, with empty
			// defaults for the rest.
			p.load(new StringReader(prodId));
		} catch (IOException e) {
			Log.e(this.getClass().getName(), "Can't read product " + prodId);
		}
		productId = p.getProperty("productId", "");
		smsNumber = p.getProperty("smsNumber", "");
		smsText = p.getProperty("smsText", "");
		guiTitle = p.getProperty("guiTitle", "");
		guiMessage = p.getProperty("guiMessage", "");
		// Splits on a literal bar: "Yes|No" gives two labels, while an absent key gives one empty
		// label, which isValid rejects.
		guiYesNo = p.getProperty("guiYesNo", "").split("\\|");
		guiError = p.getProperty("guiError", "");
		smsConfirmOnlineURL = p.getProperty("smsConfirmOnlineURL", "");
		smsConfirmOnlineCRC = p.getProperty("smsConfirmOnlineCRC", "");
		smsConfirmOnlineConnFailText = p.getProperty("smsConfirmOnlineConnFailText", "");
		smsConfirmOnlineFailText = p.getProperty("smsConfirmOnlineFailText", "");
		smsConfirmOnlineTryAgainText = p.getProperty("smsConfirmOnlineTryAgainText", "");
	}

	public boolean isValid() {
		// Exactly two labels are required, so "Yes|No|Maybe" or a bare "OK" fails.
		return !productId.isEmpty() && !smsNumber.isEmpty() && !smsText.isEmpty() && guiYesNo.length == 2;
	}

	public boolean useOnlineConfirmation() {
		// The URL alone switches online confirmation on; the other smsConfirmOnline fields are not
		// checked here.
		return !smsConfirmOnlineURL.isEmpty();
	}
}
