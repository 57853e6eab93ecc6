package com.daldavel.module.inapp;

/**
 * The data a billing hands to the game's callback with a result.
 */
public class InAppCallback {
    /** One product of the store's product list (result type 1). */
    public static class ItemList {
        /**
         * Plain public fields; any the billing leaves unset reach the callback as null.
         */
        public String productID;
        public String formattedString;
        public String localizedTitle;
        public String localizedDescription;
        public String currencyCode;
    }

    /** The reason of a failed result (type 3): who reported it, its code and message. */
    public static class ErrorStateValue {
        public String market;
        public String code;
        public String message;

        /**
         * Values are stored as given, nulls included.
         */
        public ErrorStateValue(String market, String code, String message) {
            this.market = market;
            this.code = code;
            this.message = message;
        }
    }
}
