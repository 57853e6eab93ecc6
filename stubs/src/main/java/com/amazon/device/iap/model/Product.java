// Stand-in for the Amazon Appstore SDK's Product: one catalogue entry.
package com.amazon.device.iap.model;

/**
 * Unlike the SDK's Product, it has no product type or icon URL.
 */
public final class Product {
    private final String sku;
    private final String price;
    private final String title;
    private final String description;

    public Product(String sku, String price, String title, String description) {
        this.sku = sku;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
