/*
 * Robolectric tests for s4eReadString, which shows a text-input dialog and hands the result to the
 * engine. The shadow captures that hand-off in a static field, so each test can see which text
 * came out: the typed text on OK or the Done key, the initial text on cancel. Tests also check
 * that flags pick the EditText input type and that null arguments or a second open dialog are
 * refused with error codes.
 */
package com.jalrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.jalrorel.game.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = s4eReadStringTest.ShadowReadString.class)
public class s4eReadStringTest {

    /** Takes the text that s4eReadString hands to the engine. */
    @Implements(s4eReadString.class)
    public static class ShadowReadString {
        /**
         * Static so the shadow instance and the test share it.
         */
        static String finished;

        @Implementation
        protected void s4eReadStringHandleFinished(String text) {
            finished = text;
        }
    }

    private final s4eReadString reader = new s4eReadString();

    @Before
    public void launch() {
        // Cleared before each test so a value left by an earlier test cannot pass an assertion.
        ShadowReadString.finished = null;
        Robolectric.buildActivity(Application.class).setup();
    }

    /**
     * Starts a read with prompt "Your name?" and initial text "Bob", idles the looper so the
     * dialog is built, and returns its EditText.
     */
    private EditText open(s4eReadString reader, int flags) {
        assertEquals(s4eReadString.ERR_NONE, reader.s4eReadStringUtf8Async("Your name?", "Bob", flags));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your name?", shadowOf(dialog).getMessage());
        // The dialog's custom view is expected to be the EditText itself.
        return (EditText) shadowOf(dialog).getView();
    }

    @Test
    public void okHandsOnTheTypedText() {
        EditText edit = open(reader, 0);
        assertEquals("Bob", edit.getText().toString());
        assertTrue(reader.s4eReadStringIsOpened());

        edit.setText("Alice");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Alice", ShadowReadString.finished);
        assertFalse(reader.s4eReadStringIsOpened());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void doneClosesAndHandsOnTheText() {
        EditText edit = open(reader, 0);
        edit.setText("Carol");
        // Done on the keyboard is expected to act like OK.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Carol", ShadowReadString.finished);
        assertFalse(reader.s4eReadStringIsOpened());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backClosesWithTheInitialText() {
        open(reader, 0).setText("Alice");
        // Cancelling drops the edit, so "Alice" is discarded and the initial "Bob" is handed on.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Bob", ShadowReadString.finished);
        assertFalse(reader.s4eReadStringIsOpened());
        // Opening again must succeed, so cancel is expected to leave the reader free for a new
        // call.
        open(reader, 0);
    }

    @Test
    public void flagsChooseTheInputType() {
        assertEquals(InputType.TYPE_CLASS_NUMBER, open(reader, s4eReadString.FLAG_NUMBER).getInputType());
        // A fresh reader is used because reader still holds the first, unclosed dialog and would
        // answer ERR_ALREADY.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                open(new s4eReadString(), s4eReadString.FLAG_PASSWORD).getInputType());
    }

    @Test
    public void badOrRepeatedCallsAreRefused() {
        assertEquals(s4eReadString.ERR_PARAM, reader.s4eReadStringUtf8Async(null, "Bob", 0));
        assertEquals(s4eReadString.ERR_PARAM, reader.s4eReadStringUtf8Async("Your name?", null, 0));
        // Refused calls are expected to show no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        open(reader, 0);
        // While a dialog is open, a second call on the same reader is refused.
        assertEquals(s4eReadString.ERR_ALREADY, reader.s4eReadStringUtf8Async("Your name?", "Bob", 0));
    }
}
