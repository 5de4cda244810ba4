// Stand-in for GoogleAccountCredential (no registry serves the Android Drive client): the scopes
// and the selected account.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GoogleAccountCredential {
    private final List<String> scopes;
    private Account account;

    private GoogleAccountCredential(Collection<String> scopes) {
        this.scopes = new ArrayList<>(scopes);
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(scopes);
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        this.account = account;
        return this;
    }
}
