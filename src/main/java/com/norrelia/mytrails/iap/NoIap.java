/*
 * Purchase screen without in-app billing: it shows dialog 123 on creation and ignores purchase
 * requests.
 */
package com.norrelia.mytrails.iap;

import android.os.Bundle;

public class NoIap extends PurchaseActivity
{
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		showDialog (123);
	}

	@Override
	public void completePurchase(String productId) {}
}
