/*
 * Runs an asynchronous text prompt for native code: s4eReadStringUtf8Async checks its arguments,
 * refuses while a prompt is open, then posts a dialog holding an EditText to the UI thread and
 * returns at once. The result goes back through the native s4eReadStringHandleFinished: the typed
 * text on Ok or on the editor's done or enter action, and the initial text on cancel. The volatile
 * isOpened flag is cleared on each of those paths and tells callers whether a prompt is still
 * showing.
 */
package com.jalrorel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.jalrorel.hcsdk.Game;

public class s4eReadString {
	/**
	 * Bit flags that can be combined, but the number flag wins over the text variations, which are
	 * tried in the order password, email, url.
	 */
	public static final int FLAG_PASSWORD  = 1<<0;
	public static final int FLAG_EMAIL     = 1<<1;
	public static final int FLAG_URL       = 1<<2;
	public static final int FLAG_NUMBER    = 1<<3;

	public static final int ERR_NONE       = 0;
	public static final int ERR_PARAM      = 1;
	public static final int ERR_ALREADY    = 3;
	
	/**
	 * Written by the calling thread and by UI-thread callbacks; volatile makes each write visible
	 * to the other thread.
	 */
	volatile public boolean isOpened = false;		
	
	public int s4eReadStringUtf8Async(final String  message, final String  initialText, final int flags) {
		
		Log.v(this.getClass().getName(), "s4eReadStringUtf8Async (" + message + ", " + initialText + ", " + flags + ")");

		// check parameters 
		if ((message == null) || (initialText == null)) {
			// A null message or initial text is rejected before the open flag is touched.
			return ERR_PARAM;	
		}
	
		// check if already opened
		else if(isOpened) {
			return ERR_ALREADY;					
		}
		
		
		// run edit box
		else 
		{
			// Set before posting, so a second call made before the UI runnable runs still gets
			// ERR_ALREADY.
			isOpened = true;
			Game.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() 
				{
					showAlertWithTextField(message, initialText, flags);												
				}
				
			});
			
			return ERR_NONE;
		}
		
	}
	
	public boolean s4eReadStringIsOpened() {
		
		return isOpened;
		
	}	
	
	private void showAlertWithTextField(final String message, String initialText, final int flags)
	{ 
		final EditText textField = new EditText(Game.getActivity());
		
        int inputType;

        // For example, flags 9 (password and number) give a plain number field, and flags 3
        // (password and email) give a text password field, since only the first matching variation
        // is applied.
        if ((flags & FLAG_NUMBER) != 0)
        {
                inputType = InputType.TYPE_CLASS_NUMBER;
        }
        else
        {
                inputType = InputType.TYPE_CLASS_TEXT;

                if ((flags & FLAG_PASSWORD) != 0)
                {
                        inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
                else if ((flags & FLAG_EMAIL) != 0)
                {
                        inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                }
                else if ((flags & FLAG_URL) != 0)
                {
                        inputType |= InputType.TYPE_TEXT_VARIATION_URI;
                }                
        }
        
        textField.setInputType(inputType);		
		
		textField.setText(initialText);
		
		final AlertDialog alertDialog = new AlertDialog.Builder(Game.getActivity())
			    .setMessage(message)
			    .setView(textField)			    
			    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	
			        	InputMethodManager imm = (InputMethodManager)Game.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			            imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
			            
			            isOpened = false;
			            
			            s4eReadStringHandleFinished(textField.getText().toString());			            	
			        }
			    })
			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
			        public void onCancel(DialogInterface dialog) {
			        	InputMethodManager imm = (InputMethodManager)Game.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			            imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
			            isOpened = false;
			            // Cancelling, for example with the back key, hands back the original text
			            // unchanged.
			            s4eReadStringHandleFinished(initialText);
			        }
			    })
			    .show();
		
		isOpened = true;

		textField.setOnEditorActionListener(new OnEditorActionListener() 
		{

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				boolean handled = false;
				
		        // The done action or the Enter key closes the prompt like Ok; dismiss() does not
		        // fire the cancel listener, so the native callback runs only once.
		        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
		        {
		        	InputMethodManager imm = (InputMethodManager)Game.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		                imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);

		                alertDialog.dismiss();

		                isOpened = false;

		                s4eReadStringHandleFinished(textField.getText().toString());
			        
	            handled = true;
	        }								
	        
	        return handled;
							
			}
		});
		
		InputMethodManager imm = (InputMethodManager)Game.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		// Forces the soft keyboard open so typing can start at once; each close path hides it
		// again.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}
	
	/**
	 * Implemented natively and called on the UI thread each time a prompt closes, with either the
	 * typed text or the initial text.
	 */
	public native void s4eReadStringHandleFinished(String text);
}
