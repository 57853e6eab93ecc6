// Stand-in for SK planet's IAP plugin (dodo) PaymentParams: what one payment asks for.
package com.skplanet.dodo.helper;

public class PaymentParams {
    private final String appId;
    private final String productId;
    private final String tid;

    private PaymentParams(Builder builder) {
        appId = builder.appId;
        productId = builder.productId;
        tid = builder.tid;
    }

    public String getProductId() {
        return productId;
    }

    public static class Builder {
        private final String appId;
        private final String productId;
        private String tid;

        public Builder(String appId, String productId) {
            this.appId = appId;
            this.productId = productId;
        }

        public Builder addTid(String tid) {
            this.tid = tid;
            return this;
        }

        public PaymentParams build() {
            return new PaymentParams(this);
        }
    }
}
