// Stand-in for Google Sign-In (no registry serves Play services auth): the signed-in account is the
// device's first Google account (AccountManager type com.google), and none when it has none.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class GoogleSignIn {
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length == 0 ? null : new GoogleSignInAccount(accounts[0]);
    }
}
