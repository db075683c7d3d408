/*
 * A stateless helper: build is its only entry and turns one ApiRequest's settings into an OkHttp
 * Request. It adds a Bearer header for a non-empty token and returns early for GET and DELETE.
 * Every other method gets its body from buildBody, where a file path outranks the content type.
 */
package api.client;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the OkHttp request of one ApiRequest. GET and DELETE carry payload (and params) in the
 * query, with page, size and sort when paging is set. Other methods send a body: the request
 * envelope for EXECUTE_ALLE, a form for a url-encoded content type, a multipart upload when a
 * file path is given, otherwise the params (or the payload when params are empty) as JSON.
 */
abstract class RequestBodyBuilder {

    static Request build(String baseUrl, String path, JSONObject payload, JSONObject params, int pageIndex, int pageSize,
                         List fieldList, String contentType, String accessToken, String method, String executeMode, String filePath) {
        Request.Builder builder = new Request.Builder();
        // A null or empty token sends no Authorization header at all.
        if (accessToken != null && !accessToken.isEmpty()) {
            builder.addHeader("Authorization", "Bearer " + accessToken);
        }
        String url = baseUrl + path;
        if ("GET".equals(method) || "DELETE".equals(method)) {
            StringBuilder query = new StringBuilder();
            appendQuery(query, payload);
            // Payload keys come before params keys; a key present in both appears twice in the
            // query.
            appendQuery(query, params);
            // Paging is sent only when pageSize is positive; for example, pageIndex 2 with
            // pageSize 20 adds page=2&size=20.
            if (pageSize > 0) {
                appendPair(query, "page", String.valueOf(pageIndex));
                appendPair(query, "size", String.valueOf(pageSize));
            }
            if (fieldList != null && !fieldList.isEmpty()) {
                // Fields are joined with commas before encoding, so ["name","id"] becomes
                // sort=name%2Cid.
                appendPair(query, "sort", String.join(",", fieldList));
            }
            if (query.length() > 0) {
                // A path that already holds a query, such as "list?x=1", gets the new pairs after
                // "&".
                url = url + (url.contains("?") ? "&" : "?") + query;
            }
            builder.url(url);
            if ("DELETE".equals(method)) {
                builder.delete();
            } else {
                builder.get();
            }
            return builder.build();
        }
        builder.url(url);
        // Other methods, such as POST or PUT, always get a body from buildBody.
        builder.method(method, buildBody(payload, params, contentType, executeMode, filePath));
        return builder.build();
    }

    private static RequestBody buildBody(JSONObject payload, JSONObject params, String contentType, String executeMode, String filePath) {
        if (filePath != null && !filePath.isEmpty()) {
            File file = new File(filePath);
            // The envelope name "function_name" is overwritten with "JAVA-Android" just below.
            JSONObject json = envelope(params, "file");
            try {
                json.put("name", "JAVA-Android");
                json.put("reserved", new JSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("json", json.toString())
                    .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("application/octet-stream")))
                    .build();
        }
        // Only params are sent as form fields; payload is ignored for url-encoded requests.
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            FormBody.Builder form = new FormBody.Builder();
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are converted with String.valueOf, so nested objects become JSON text and
                // JSONObject.NULL becomes "null".
                form.add(key, String.valueOf(params.opt(key)));
            }
            return form.build();
        }
        JSONObject body;
        if ("EXECUTE_ALLE".equals(executeMode)) {
            body = envelope(params, "json");
        } else {
            // Empty params fall back to payload: params {} with payload {"a":1} sends {"a":1}.
            body = params.length() > 0 ? params : payload;
        }
        return RequestBody.create(body.toString(), MediaType.parse(contentType));
    }

    private static JSONObject envelope(JSONObject params, String format) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "request");
            json.put("version", "1.0");
            json.put("format", format);
            json.put("name", "function_name");
            // para holds the params object itself, so the envelope reflects any later change to
            // that object.
            json.put("para", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static void appendQuery(StringBuilder query, JSONObject json) {
        if (json == null) {
            return;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            appendPair(query, key, String.valueOf(json.opt(key)));
        }
    }

    private static void appendPair(StringBuilder query, String key, String value) {
        try {
            // The separator goes only between pairs, so the first pair has no leading "&".
            if (query.length() > 0) {
                query.append('&');
            }
            // URLEncoder encodes a space as "+" and non-ASCII text as UTF-8 percent escapes.
            query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this path is not reached in practice.
            e.printStackTrace();
        }
    }
}
