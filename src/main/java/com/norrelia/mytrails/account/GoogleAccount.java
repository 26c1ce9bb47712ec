/*
 * Hosts GoogleAccountFragment as the whole content of an activity.
 */
package com.norrelia.mytrails.account;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

@TargetApi(5)
public class GoogleAccount extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug("MyTrails", "GoogleAccount: onCreate " + AppUtil.describeIntent(this.getIntent()));

		// Requested before super.onCreate, since window features must be requested before any
		// content is installed.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		MyTrailsApp.getInstance().finishCreating();
        // Only a fresh start adds the fragment. After recreation the fragment manager restores the
        // existing one, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, new GoogleAccountFragment());
            ft.commit();
        }
	}
}
