package com.norrelia.mytrails;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The host's account manager (robolectric.properties): Robolectric's shadow answers getAuthToken,
 * but not getAuthTokenByFeatures, which on SDK 35 asks the system service. With one account of the
 * type, Android asks that account for the token; so does this.
 */
@Implements(AccountManager.class)
public class ShadowAccountManagerByFeatures extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features,
            Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback,
            Handler handler) {
        return getAuthToken(getAccountsByType(accountType)[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
    }
}
