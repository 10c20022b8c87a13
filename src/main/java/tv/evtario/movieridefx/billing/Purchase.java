/*
 * Immutable record of one owned item, identified only by its SKU string.
 */
package tv.evtario.movieridefx.billing;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
