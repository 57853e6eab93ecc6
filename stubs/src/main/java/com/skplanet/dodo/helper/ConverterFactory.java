// Stand-in for SK planet's IAP plugin (dodo) ConverterFactory: parses an answer's JSON into a Response.
package com.skplanet.dodo.helper;

import com.skplanet.dodo.pdu.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public final class ConverterFactory {
    private static final ConverterFactory CONVERTER = new ConverterFactory();

    private ConverterFactory() {
    }

    public static ConverterFactory getConverter() {
        return CONVERTER;
    }

    /** The parsed answer, or null when the text is not such JSON. */
    public Response fromJson(String json) {
        try {
            JSONObject result = new JSONObject(json).getJSONObject("result");
            Response response = new Response();
            response.result = new Response.Result();
            response.result.code = result.getString("code");
            response.result.message = result.optString("message");
            response.result.product = new ArrayList<>();
            JSONArray products = result.optJSONArray("product");
            for (int i = 0; products != null && i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                Response.Product product = new Response.Product();
                product.id = p.getString("id");
                product.name = p.optString("name");
                product.price = p.optInt("price");
                product.kind = p.optString("kind");
                JSONObject status = p.optJSONObject("status");
                if (status != null) {
                    product.status = new Response.Status();
                    product.status.code = status.optString("code");
                    product.status.message = status.optString("message");
                }
                response.result.product.add(product);
            }
            return response;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
