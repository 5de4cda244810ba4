package gmin.app.reservations.ts.free;

import app.ui.ProductExpiry;
import app.ui.ThemeUtils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Purchase screen, opened from the reminder notifications. Lists the products of
 * ProductExpiry with their end dates and offers to buy each one. The store is not part of this
 * build: the purchase goes to a billing stand-in, which answers unpaid, so nothing is bought and
 * no purchase stamp is written.
 */
public class PurchaseProdAct extends Activity {

    /**
     * Stand-in for the store's billing service; it has no account behind it and answers unpaid for
     * every product.
     */
    public static class BillingStandIn {
        public boolean purchase(Activity activity, String productKey) {
            return false;
        }
    }

    static BillingStandIn billing = new BillingStandIn();

    LinearLayout productList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        productList = new LinearLayout(this);
        productList.setOrientation(LinearLayout.VERTICAL);
        setContentView(productList);
        showProducts();
    }

    /**
     * One row per product key: the key, its end date when a purchase is still running, and a buy
     * button.
     */
    void showProducts() {
        productList.removeAllViews();
        SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        List keys = new ProductExpiry().getKeyList();
        for (Object k : keys) {
            final String key = (String) k;
            TextView tv = new TextView(this);
            tv.setText(key + "  " + ProductExpiry.getExpiryText(this, key, sp.getLong(key, 0)));
            productList.addView(tv);
            Button bt = new Button(this);
            bt.setText(R.string.purchase_buy);
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buy(key);
                }
            });
            productList.addView(bt);
        }
    }

    /**
     * A paid answer stamps the purchase time under the product key, which ProductExpiry reads;
     * an unpaid one only says so.
     */
    void buy(String key) {
        if (!billing.purchase(this, key)) {
            Toast.makeText(this, R.string.not_licensed_msg, Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences.Editor e = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
        e.putLong(key, System.currentTimeMillis());
        e.commit();
        showProducts();
    }
}
