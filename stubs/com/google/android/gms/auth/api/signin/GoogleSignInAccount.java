// Stand-in for Google Sign-In's account (no registry serves Play services auth): a device account
// as the Sign-In stand-in hands it out.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final Account account;

    GoogleSignInAccount(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    public String getEmail() {
        return account.name;
    }

    public String getId() {
        return account.name;
    }
}
