// Stand-in for the ONE store IAP SDK (v17)'s ProductDetail: one catalogue entry.
package com.onestore.iap.api;

public class ProductDetail {
    private final String productId;
    private final String price;
    private final String title;
    private final String type;

    public ProductDetail(String productId, String price, String title, String type) {
        this.productId = productId;
        this.price = price;
        this.title = title;
        this.type = type;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
