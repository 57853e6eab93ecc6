// Stand-in for the ONE store IAP SDK (v17)'s IapEnum.
package com.onestore.iap.api;

public final class IapEnum {
    public enum ProductType {
        IN_APP("inapp");

        private final String type;

        ProductType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    private IapEnum() {
    }
}
