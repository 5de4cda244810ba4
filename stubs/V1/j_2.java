// Stand-in for the Play services Task (obfuscated name kept, as the code uses it): a task that is
// already complete, successful or not.
package V1;

import android.app.Activity;

public class j_2 {
    private final boolean successful;

    public j_2(boolean successful) {
        this.successful = successful;
    }

    /** addOnCompleteListener: the task is complete, so the listener hears at once. */
    public j_2 c(Activity activity, e_2 listener) {
        listener.a(this);
        return this;
    }

    /** isSuccessful */
    public boolean q() {
        return successful;
    }
}
