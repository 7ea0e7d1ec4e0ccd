// Stand-in for the billing client: what the screens keep of a billing controller.
package app.billing;

public interface BillingInterface {
    void destroy();
}
