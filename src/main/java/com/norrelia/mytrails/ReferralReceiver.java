/*
 * Reads the referrer extra from an incoming broadcast and reduces any value ending in appgratis to
 * exactly that word. It then records the result both as an analytics user property and in the
 * default shared preferences under referrer.
 */
package com.norrelia.mytrails;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.norrelia.mytrails.model.Analytics;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

public class ReferralReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle b = intent.getExtras();
		Logger.debug("MyTrails","ReferralReceiver: onReceive " + AppUtil.describeBundle(b));
		// Without extras nothing is recorded, while a bundle lacking the string passes null to
		// both stores.
		if (b != null) {
			String referrer = b.getString("referrer");
			// For example, a referrer of xyz_appgratis is stored as appgratis.
			if (referrer != null && referrer.endsWith("appgratis")) {
				referrer = "appgratis";
			}
			Logger.debug("MyTrails","ReferralReceiver: onReceive " + referrer);
			Analytics.setUserProperty("referrer", referrer);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("referrer", referrer).apply();
		}
	}

}
