/*
 * Contract for a purchase backend: start with a listener and key, request purchases, finish
 * transactions, then stop.
 */
package com.jalrorel.abilling;

public interface IPurchaseManager {

	boolean addPurchase(String prodId, int quantity);

	void finishTransaction(Object transaction);

	boolean start(IPurchaseEventListener listener, String aGooglePayKey);

	void stop();

	boolean isStarted();
}
