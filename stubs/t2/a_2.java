// Stand-in for GoogleAccountCredential (obfuscated name kept, as the code uses it; no registry
// serves the Android Drive client): the scopes and the selected account.
package t2;

import android.accounts.Account;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class a_2 {
    private final List<String> scopes;
    private Account account;

    private a_2(Collection<String> scopes) {
        this.scopes = new ArrayList<>(scopes);
    }

    /** usingOAuth2 */
    public static a_2 d(Context context, Collection<String> scopes) {
        return new a_2(scopes);
    }

    /** setSelectedAccount */
    public a_2 c(Account account) {
        this.account = account;
        return this;
    }
}
