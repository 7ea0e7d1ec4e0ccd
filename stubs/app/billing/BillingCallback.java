// Stand-in for the billing client: receives the purchase state.
package app.billing;

public interface BillingCallback {
    void onPremiumChecked(boolean isPro);
}
