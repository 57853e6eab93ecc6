// Stand-in for SK planet's IAP plugin (dodo) Response: a parsed answer (result code, message, products).
package com.skplanet.dodo.pdu;

import java.util.List;

public class Response {
    public Result result;

    public static class Result {
        public String code;
        public String message;
        public List<Product> product;
    }

    public static class Product {
        public String id;
        public String name;
        public int price;
        public String kind;
        public Status status;
    }

    public static class Status {
        public String code;
        public String message;
    }

    @Override
    public String toString() {
        return "Response(code=" + result.code + ", message=" + result.message + ", products="
                + (result.product == null ? 0 : result.product.size()) + ")";
    }
}
