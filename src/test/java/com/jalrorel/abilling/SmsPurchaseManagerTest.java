/*
 * Robolectric tests for SmsPurchaseManager's SMS flow: a confirmation dialog built from the
 * product's gui fields, the SMS sent on Yes, and a purchase event once the send result arrives.
 * Events are recorded as "type product quantity state" strings, where the tests expect state 1 for
 * a completed purchase and 2 for a failed or declined one. The radio's report is delivered by
 * firing the sent PendingIntent by hand, and online confirmation runs against a local HTTP server
 * that counts requests.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.SmsManager;

import com.jalrorel.game.Application;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SmsPurchaseManagerTest {

    /**
     * Minimal valid product: id, number, text and exactly two button labels, with no online
     * confirmation URL.
     */
    private static final String PRODUCT = "productId=gold\nsmsNumber=1065\nsmsText=BUY GOLD\n"
            + "guiTitle=Gold\nguiMessage=Buy 100 gold?\nguiYesNo=Yes|No\nguiError=Not bought\n";

    private final SmsPurchaseManager manager = new SmsPurchaseManager();
    private final List<String> events = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    private Activity game;
    private HttpServer server;

    @Before
    public void launch() {
        game = Robolectric.buildActivity(Application.class).setup().get();
        // Every event must carry a non-empty purchase id; only the other four values are recorded
        // for comparison.
        manager.start(new IPurchaseEventListener() {
            @Override
            public void handlePurchaseEvent(int type, String productId, int quantity, int state, String purchaseId) {
                assertTrue(purchaseId.length() > 0);
                events.add(type + " " + productId + " " + quantity + " " + state);
            }
        }, null);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A confirming server on this machine that answers every request with body. */
    private String serve(final String body) throws Exception {
        // Port 0 picks a free port; the returned URL points at /confirm on it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/confirm", exchange -> {
            requests.incrementAndGet();
            // The length is body.length(), which equals the byte count for ASCII bodies such as
            // these digits.
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/confirm";
    }

    private static String online(String url) {
        // Appends the online confirmation fields to PRODUCT; the tests expect a confirmation to
        // succeed only when the server answers this CRC, 12345.
        return PRODUCT + "smsConfirmOnlineURL=" + url + "\nsmsConfirmOnlineCRC=12345\n"
                + "smsConfirmOnlineConnFailText=No connection.\nsmsConfirmOnlineFailText=Not confirmed.\n"
                + "smsConfirmOnlineTryAgainText=Try again?\n";
    }

    private static AlertDialog dialog() {
        // Idles the looper first so posted dialog work has run; returns null when no dialog has
        // been shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the radio: the last SMS is reported sent with resultCode. */
    private ShadowSmsManager.TextSmsParams radio(int resultCode) throws Exception {
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // Firing the sent PendingIntent with resultCode delivers the result that SmsHandler's
        // receiver reads through getResultCode.
        sms.getSentIntent().send(game, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
        return sms;
    }

    @Test
    public void purchaseBySms() throws Exception {
        // Quantity 2 shows up in the event; type 1 with state 1 marks a completed SMS purchase.
        assertTrue(manager.addPurchase(PRODUCT, 2));
        AlertDialog ask = dialog();
        assertEquals("Gold", shadowOf(ask).getTitle());
        assertEquals("Buy 100 gold?", shadowOf(ask).getMessage());
        assertEquals("Yes", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("No", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        press(DialogInterface.BUTTON_POSITIVE);
        ShadowSmsManager.TextSmsParams sms = radio(Activity.RESULT_OK);

        assertEquals("1065", sms.getDestinationAddress());
        assertEquals("BUY GOLD", sms.getText());
        assertEquals(List.of("1 gold 2 1"), events);
    }

    @Test
    public void failedSendOrNoReportsState2() throws Exception {
        manager.addPurchase(PRODUCT, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        // A generic send failure is expected to show guiError and report state 2.
        radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals("Not bought", shadowOf(dialog()).getMessage());
        assertEquals(List.of("1 gold 1 2"), events);

        manager.addPurchase(PRODUCT, 1);
        // Answering No is expected to show guiError and report the same state 2.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Not bought", shadowOf(dialog()).getMessage());
        assertEquals(List.of("1 gold 1 2", "1 gold 1 2"), events);
    }

    @Test
    public void refusedPurchasesShowNothing() throws Exception {
        // A product without smsNumber fails isValid, so addPurchase refuses it; a manager that was
        // never started refuses even a valid product.
        assertFalse(manager.addPurchase(PRODUCT.replace("smsNumber=1065\n", ""), 1));
        assertFalse(new SmsPurchaseManager().addPurchase(PRODUCT, 1));
        // Neither refusal may leave a dialog behind.
        assertNull(dialog());

        manager.addPurchase(PRODUCT, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        // Stopping between the send and its report means the late OK result must not produce an
        // event, and the stopped manager refuses new purchases.
        manager.stop();
        assertFalse(manager.addPurchase(PRODUCT, 1));
        radio(Activity.RESULT_OK);
        assertTrue(events.isEmpty());
    }

    /** Buys the product with Yes and has its SMS sent. */
    private void buy(String product) throws Exception {
        manager.addPurchase(product, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        radio(Activity.RESULT_OK);
    }

    @Test
    public void onlineConfirmation() throws Exception {
        // The server answers the expected CRC, so one request is expected to be enough and the
        // purchase completes with state 1.
        buy(online(serve("12345")));
        assertEquals(1, requests.get());
        assertEquals(List.of("1 gold 1 1"), events);
    }

    @Test
    public void unconfirmedAsksToTryAgain() throws Exception {
        String product = online(serve("999"));
        buy(product);
        // A wrong answer is expected to be retried up to three requests in all before the
        // try-again dialog shows.
        assertEquals(3, requests.get());
        assertEquals("Not confirmed. Try again?", shadowOf(dialog()).getMessage());

        press(DialogInterface.BUTTON_POSITIVE);
        // Yes on try-again makes three more requests, six in all, still without an event.
        assertEquals(6, requests.get());
        assertTrue(events.isEmpty());
        // No gives up and reports state 2.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("1 gold 1 2"), events);

        // With the server stopped the request cannot connect, so the connection-failure text is
        // expected instead.
        server.stop(0);
        buy(product);
        assertEquals("No connection. Try again?", shadowOf(dialog()).getMessage());
    }
}
