/*
 * Static helpers for the API client: request signing, null stripping of response arrays, host keys
 * for the client cache, short API names for logs and status-code error texts. cleanNulls passes
 * org.json arrays through Jackson trees so removeNullNodes can edit them in place, then converts
 * them back.
 */
package api.client;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import app.date.DateTools;

import crypto.HmacBuilder;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import jsonutil.JsonCanonicalizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public abstract class ApiUtils {
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * If the array cannot be read into a tree, the original array is returned unchanged.
     */
    public static JSONArray cleanNulls(JSONArray array) {
        JsonNode tree = toTree(array);
        if (tree != null && tree.isArray()) {
            JsonNode cleaned = removeNullNodes(tree);
            return toJsonArray(cleaned);
        }
        return array;
    }

    /**
     * HMAC-SHA256 over the given bytes with the key set here; the digest's text form is whatever
     * HmacBuilder returns.
     */
    private static String hmacSha256(byte[] payload) {
        HmacBuilder hmac = HmacBuilder.create();
        hmac.algorithm("HmacSHA256")
                .key("HMAC_SECRET_KEY_PLACEHOLDER")
                .init()
                .update(payload);
        return hmac.digest();
    }

    /** host[:port], the key certificate binding and the client cache use (as RetryTask's other callers pass it). */
    public static String getHost2(String url) {
        try {
            return new URL(url).getAuthority();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Worked: 500 and 503 map to the server-error text, 401 to auth failure, 404 to the
     * network-error text, and any code below 400 to a fixed fallback.
     */
    public static String getErrorMessage(int errorCode) {
        Context ctx = App.getContext();
        if (errorCode >= 500) {
            return ctx.getString(R.string.api_server_error);
        } else if (errorCode == 401) {
            return ctx.getString(R.string.api_auth_fail);
        } else if (errorCode >= 400) {
            return ctx.getString(R.string.api_network_error);
        } else {
            return "網路連線異常，請稍後再試。";
        }
    }

    // Last path segment without the query, prefixed with its parent segment for generic CRUD endpoints.
    public static String getApiName(String url) {
        int lastSlash = url.lastIndexOf('/');
        int q = url.indexOf('?', lastSlash);
        String last;
        if (q != -1) {
            last = url.substring(lastSlash + 1, q);
        } else {
            last = url.substring(lastSlash + 1);
        }
        // Worked: ".../student/select?x=1" gives "student/select" (matched case-insensitively),
        // while ".../login?x=1" gives "login".
        boolean isApiName = last.matches("(?i)^(select|update|insert|delete|save)$");
        if (isApiName) {
            int secondLastSlash = url.lastIndexOf('/', lastSlash - 1);
            if (secondLastSlash != -1) {
                return url.substring(secondLastSlash + 1, lastSlash) + "/" + last;
            }
        }
        return last;
    }

    private static JsonNode toTree(JSONArray array) {
        try {
            return mapper.readTree(array.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static JSONArray toJsonArray(JsonNode node) {
        try {
            return new JSONArray(mapper.writeValueAsString(node));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Copies the parameters without any old signature, adds send_time and signs their canonical JSON.
    public static JSONObject signRequest(JSONObject params) throws JSONException {
        Iterator<String> keys = params.keys();
        JSONObject newParams;
        newParams = new JSONObject();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equalsIgnoreCase("signature")) continue;
            Object value = params.get(key);
            newParams.put(key, value);
        }
        // Added after the copy, so any incoming send_time is overwritten; the timestamp is part of
        // the signed content.
        String send_time = DateTools.currentTimestamp(14);
        newParams.put("send_time", send_time);
        // The canonical form keeps the signature independent of the key order the JSONObject
        // happens to iterate in.
        String canonicalJson = JsonCanonicalizer.canonicalize(newParams);
        String signature = hmacSha256(canonicalJson.getBytes(StandardCharsets.UTF_8));
        // Added last, so the signature is never part of its own input.
        newParams.put("signature", signature);
        return newParams;
    }

    /**
     * Recurses through objects and arrays. Null fields are removed from objects, but null elements
     * inside arrays stay, since they are returned unchanged.
     */
    private static JsonNode removeNullNodes(JsonNode node) {
        if (node.isObject()) {
            ObjectNode objNode = (ObjectNode) node;
            Iterator<Map.Entry<String, JsonNode>> iterator = objNode.fields();
            while (iterator.hasNext()) {
                Map.Entry<String, JsonNode> entry = iterator.next();
                JsonNode value = entry.getValue();
                if (value.isNull()) {
                    // Removing through the iterator lets fields be dropped while they are being
                    // walked.
                    iterator.remove();
                } else {
                    objNode.set(entry.getKey(), removeNullNodes(value));
                }
            }
            return objNode;
        } else if (node.isArray()) {
            ArrayNode arrNode = (ArrayNode) node;
            for (int j = 0; j < arrNode.size(); j++) {
                arrNode.set(j, removeNullNodes(arrNode.get(j)));
            }
            return arrNode;
        }
        return node;
    }
}
