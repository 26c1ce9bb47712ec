package com.norrelia.mytrails.account;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.e_2;
import androidx.fragment.app.u;

import com.norrelia.mytrails.MyTrailsApp;
import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

@TargetApi(5)
public class GoogleAccount extends e_2 {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug("MyTrails", "GoogleAccount: onCreate " + AppUtil.describeIntent(this.getIntent()));

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		MyTrailsApp.getInstance().finishCreating();
        u ft = J().i();
        ft.b(android.R.id.content, new GoogleAccountFragment());
        ft.i();
	}
}
