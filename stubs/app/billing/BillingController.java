// Stand-in for the billing client: no store here, so it always answers "not purchased"; only a test may set a purchase.
package app.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

public class BillingController implements BillingInterface {
    private static boolean purchasedForTest;
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BillingCallback callback;

    // The view is where the real client anchored its messages; the stand-in uses a Toast.
    public BillingController(Activity activity, BillingCallback callback, View view) {
        this.activity = activity;
        this.callback = callback;
        report();
    }

    // For tests' own calls only: the app never sets a purchase.
    public static void setPurchasedForTest(boolean purchased) {
        purchasedForTest = purchased;
    }

    public void purchase() {
        if (!purchasedForTest) {
            Toast.makeText(activity, "Purchases are not available in this build.", Toast.LENGTH_LONG).show();
        }
        report();
    }

    private void report() {
        handler.post(() -> {
            if (callback != null) callback.onPremiumChecked(purchasedForTest);
        });
    }

    @Override
    public void destroy() {
        callback = null;
        handler.removeCallbacksAndMessages(null);
    }
}
