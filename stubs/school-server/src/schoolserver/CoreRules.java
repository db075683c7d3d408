// Stand-in for the school's web API: the core part's own rules (the pages of the school's RWD programs).
package schoolserver;

import java.util.Map;

/** The core part's calls whose generic answer falls short. */
final class CoreRules implements Rules {

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        if (r.path.startsWith("web-rwd/")) return rwdPage(api, r.path.substring("web-rwd/".length()));
        if (r.path.equals("web-app_program/rest/service/agency") && "agency_device".equals(Api.str(r.para.get("method")))) {
            return agencyDevice(api, r);
        }
        if (r.method.equals("GET")) {
            Api.Reply file = fileAreaFile(api, r.path);
            if (file != null) return file;
        }
        if (r.path.endsWith("scss/webapi/userdevice/insert")) {
            r.para.put("update_time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date())); // the server stamps a registration
            // a device that registers again (its encrypted deviceid, for the same app) takes its own row
            for (Map<String, Object> d : api.rows("userdevice")) {
                if (!Api.present(d.get("enc_deviceid")) || !d.get("enc_deviceid").equals(r.para.get("enc_deviceid")) || !Api.str(d.get("appid")).equals(Api.str(r.para.get("appid")))) continue;
                r.para.put("id", d.get("id"));
                return Api.json(200, Api.value(api.update("userdevice", r.para), d.get("id")));
            }
        }
        if (t == null) return null;
        // a photo uploaded for a teacher or a student is that school's
        if (r.multipart && r.path.matches(".*/app_(tea|std)_pic_upload/save")) {
            r.para.put("schno", Api.str(api.role(t).get("schno")));
            return api.generic(r, t);
        }
        if (r.path.endsWith("oauth_data/personal_photo/select")) return photo(api, r);
        return null;
    }

    /**
     * The photo of the person the encrypted param names (schno with teaid, stdid or solid): the
     * latest one uploaded for them, valid for a day; none gives a blank uuid.
     */
    private static Api.Reply photo(Api api, Api.Req r) {
        Map<String, Object> who = decrypt(api, Api.str(r.para.get("param")));
        String uuid = "";
        String table = who.containsKey("teaid") ? "app_tea_pic_upload" : "app_std_pic_upload";
        String key = who.containsKey("teaid") ? "teaid" : who.containsKey("stdid") ? "stdid" : "solid";
        for (Map<String, Object> row : api.rows(table)) {
            if (!Api.str(row.get(key.equals("solid") ? "stdid" : key)).equals(Api.str(who.get(key)))) continue;
            if (Api.present(who.get("schno")) && !Api.str(row.get("schno")).equals(Api.str(who.get("schno")))) continue;
            uuid = Api.str(row.get("uuid"));
        }
        String expire = java.time.LocalDateTime.now().plusDays(1).format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
        return Api.json(200, Api.ok(new java.util.ArrayList<>(), Api.map("uuid", uuid, "expire_time", expire)));
    }

    /** The app's AES param, with the key the school shares with the app (app_secret). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> decrypt(Api api, String param) {
        if (param.isEmpty() || api.rows("app_secret").isEmpty()) return new java.util.LinkedHashMap<>();
        Map<String, Object> secret = api.rows("app_secret").get(0);
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
                    new javax.crypto.spec.SecretKeySpec(Api.str(secret.get("enc_key")).getBytes(java.nio.charset.StandardCharsets.UTF_8), "AES"),
                    new javax.crypto.spec.IvParameterSpec(Api.str(secret.get("enc_iv")).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            String plain = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(param)), java.nio.charset.StandardCharsets.UTF_8);
            return (Map<String, Object>) Json.parse(plain);
        } catch (Exception e) {
            throw new Api.Fail(400, "0x1400: 參數無法解讀");
        }
    }

    /**
     * The platform's agency check: the app's registered agency devices (rows of agency_device with
     * its deviceid and appid); one whose row allows it (is_alle) may switch between the formal and test sites.
     */
    private static Api.Reply agencyDevice(Api api, Api.Req r) {
        java.util.List<Object> found = new java.util.ArrayList<>();
        boolean alle = false;
        for (Map<String, Object> row : api.rows("agency_device")) {
            if (!Api.present(r.para.get("deviceid")) || !Api.str(row.get("deviceid")).equals(Api.str(r.para.get("deviceid")))) continue;
            if (!Api.str(row.get("appid")).equals(Api.str(r.para.get("appid")))) continue;
            found.add(row);
            alle |= "1".equals(Api.str(row.get("is_alle")));
        }
        return Api.json(200, Api.ok(found, Api.map("is_alle", alle)));
    }

    /** A file of a module's file area, fetched at the path its row gives (the app adds it to the target base). */
    private static Api.Reply fileAreaFile(Api api, String path) {
        for (Map<String, Object> row : api.rows("web-download/download")) {
            byte[] bytes = path.equals(Api.str(row.get("file_path"))) ? api.file(Api.str(row.get("uuid"))) : null;
            if (bytes == null) continue;
            Api.Reply rep = new Api.Reply();
            rep.status = 200;
            rep.type = "application/octet-stream";
            rep.disposition = "attachment; filename = " + java.net.URLEncoder.encode(Api.str(row.get("file_name")), java.nio.charset.StandardCharsets.UTF_8);
            rep.body = bytes;
            return rep;
        }
        return null;
    }

    /** The page of an RWD program the app shows in its web view: the program's name and description. */
    private static Api.Reply rwdPage(Api api, String name) {
        for (Map<String, Object> p : api.rows("program")) {
            if (!name.equals(Api.str(p.get("program_name_en")))) continue;
            String title = Api.str(p.get("program_name"));
            return Api.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body><h3>" + title + "</h3><p>" + Api.str(p.get("description")) + "</p></body></html>");
        }
        return Api.json(404, Api.map("status", "fail", "message", "0x1404: 查無此程式"));
    }
}
