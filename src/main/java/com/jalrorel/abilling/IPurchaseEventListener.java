/*
 * Callback that receives a purchase's type, product, quantity, state and identifier.
 */
package com.jalrorel.abilling;

public interface IPurchaseEventListener {

	void handlePurchaseEvent(int type, String productId, int quantity, int state, String purchaseId);
}
