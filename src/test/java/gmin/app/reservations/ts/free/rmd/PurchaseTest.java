/*
 * Opens the purchase screen, clicks every view showing the buy label, and checks that no purchase
 * took effect. It expects the not-licensed toast, no time stored under the key ProductExpiry gives
 * for one product, and both products reported inactive by ProductExpiry.
 */
package gmin.app.reservations.ts.free.rmd;

import android.app.Application;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.ui.ProductExpiry;
import gmin.app.reservations.ts.free.PurchaseProdAct;
import gmin.app.reservations.ts.free.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The purchase screen a reminder notification opens: its billing stand-in answers unpaid, so
 * buying stamps nothing and the products stay lapsed.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Test
    public void buyingWithoutPaymentBuysNothing() {
        Application app = RuntimeEnvironment.getApplication();
        PurchaseProdAct screen = Robolectric.buildActivity(PurchaseProdAct.class).setup().get();
        ArrayList<View> buttons = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches case-insensitively on a substring, so every view whose text
        // contains the buy label is collected and clicked.
        screen.getWindow().getDecorView().findViewsWithText(buttons, app.getString(R.string.purchase_buy), View.FIND_VIEWS_WITH_TEXT);
        for (View buy : buttons) {
            buy.performClick();
        }
        assertEquals(app.getString(R.string.not_licensed_msg), ShadowToast.getTextOfLatestToast());
        // Zero is the default getLong returns when the key was never written, so this proves no
        // timestamp was stored.
        assertEquals(0, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getLong(ProductExpiry.getCssKey(), 0));
        assertFalse(ProductExpiry.isCssActive(app));
        assertFalse(ProductExpiry.isNtbcpActive(app));
    }
}
