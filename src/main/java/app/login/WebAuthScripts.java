/*
 * Builds strings for web login. One is a self-running JavaScript snippet that creates and submits
 * a hidden POST form to the secret-login endpoint; the other is a maintenance-page URL. Values
 * placed in the script pass through escapeJs so they fit inside single-quoted literals.
 */
package app.login;

import org.json.JSONObject;

public abstract class WebAuthScripts {

  /**
   * Escapes a string for safe embedding in a single-quoted JavaScript literal.
   */
  private static String escapeJs(String value) {
    // JSONObject.quote produces a double-quoted, fully-escaped JS/JSON string literal.
    // We strip the surrounding quotes and escape single quotes, since the injected code
    // uses single-quoted literals.
    return JSONObject.quote(value).replaceAll("^\"|\"$", "").replace("'", "\\'");
  }

  public static String buildSecretLoginScript(String baseUrl, String appType, String deviceId,
      String secretKey) {
    // baseUrl must end with a slash because paths are appended to it directly. appType and
    // deviceId are inserted into the query string as given, and the device values are also sent as
    // form fields.
    String webAuthUrl = String.format(
        "%sweb-auth/auth/login/TpLoginSecret?response_type=code&client_id=%s&device_os=%s&device_id=%s", baseUrl,
        appType, "android", deviceId);

    StringBuilder sb = new StringBuilder();
    sb.append("(function() {");
    sb.append("  var form = document.createElement('form');");
    sb.append("  form.method = 'POST';");
    sb.append("  form.action = '").append(escapeJs(webAuthUrl)).append("';");
    sb.append("  function addField(n, v) {");
    sb.append("    var i = document.createElement('input');");
    sb.append("    i.type = 'hidden';");
    sb.append("    i.name = n;");
    sb.append("    i.value = v;");
    sb.append("    form.appendChild(i);");
    sb.append("  }");
    sb.append("  addField('device_os', '").append(escapeJs("android")).append("');");
    sb.append("  addField('device_id', '").append(escapeJs(deviceId)).append("');");
    sb.append("  addField('app_login', 'true');");
    // The secret is sent only as a POST field and never appears in the URL.
    sb.append("  addField('secret', '").append(escapeJs(secretKey)).append("');");
    sb.append("  document.body.appendChild(form);");
    sb.append("  form.submit();");
    sb.append("})();");
    return sb.toString();
  }

  // sysmaintain
  public static String buildSysMaintainUrl(String baseUrl) {
    // baseUrl appears twice, as the prefix of the redirect path and of the returnUrl value. A base
    // of B/ gives B/web-sso/...?returnUrl=B/WebAuth.do, inserted as given.
    return String.format("%sweb-sso/rest/Redirect/login/page/sysmaintain?returnUrl=%sWebAuth.do",
        baseUrl,
        baseUrl);
  }
};
