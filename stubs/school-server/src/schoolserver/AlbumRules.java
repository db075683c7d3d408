// Stand-in for the school's web API: the photo albums' own rules (albums, their photos, likes, uploads and mask requests).
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * b/album/{router}/{auth}/&lt;program&gt;/&lt;r|c|u|d&gt;/&lt;name&gt;: one set of records per thing. School albums are
 * album001_01/table1, class albums album002_01/table1, every album's photos album001_02/table1, likes
 * album901/likes (one row a photo and account), mask requests album003/table1. Counts, likes and the
 * pending requests are counted at read time. 照片管理's (web-photomgt) photos are the caller's school's; its reports mark their photo.
 */
@SuppressWarnings("unchecked")
final class AlbumRules implements Rules {
    private static final String SCHOOL = "album001_01/table1";
    private static final String CLASS = "album002_01/table1";
    private static final String PHOTOS = "album001_02/table1";
    private static final String LIKES = "album901/likes";
    private static final String APPLY = "album003/table1";

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        if (r.path.endsWith("web-photomgt/service/oauth_data/photo_report/insert") && t != null) return report(api, r, t);
        // 照片管理's list (getPicList) is the caller's school's photos
        if (r.path.endsWith("web-photomgt/service/oauth_data/photo/select") && t != null) {
            r.para.put("schno", api.role(t).get("schno"));
            return api.generic(r, t);
        }
        if (!r.path.startsWith("b/album/") || t == null) return null;
        String[] s = r.path.split("/");
        if (s.length < 3) return null;
        String call = s[s.length - 3] + "/" + s[s.length - 2] + "/" + s[s.length - 1];
        Map<String, Object> role = api.role(t);
        Map<String, Object> p = r.para;
        switch (call) {
            case "album001_01/r/form1_body1_seyear":
                return semesters(api, role);
            case "album001_01/r/table1":
                return list(api, t, albums(api, SCHOOL, role, p));
            case "album002_01/r/table1":
                return list(api, t, albums(api, CLASS, role, p));
            case "album002_01/r/form1_body1_clsno":
                return classes(api, role, p);
            case "album901/r/api9":
                return list(api, t, childAlbums(api, role));
            case "album001_m1/c/form1_body5_confirm01":
                return Api.json(200, album(api, newAlbum(api, t, SCHOOL, p)));
            case "album002_01_m1/c/form1_body6_confirm01":
                return Api.json(200, album(api, newAlbum(api, t, CLASS, p)));
            case "album001_m1/u/form1_body5_confirm02":
                return editAlbum(api, SCHOOL, p);
            case "album002_01_m1/u/form1_body6_confirm02":
                return editAlbum(api, CLASS, p);
            case "album001_01/r/form1_body1_blockCount":
                // the pending mask requests, counted for the school's staff; none pending answers no row
                long pending = "sch".equals(role.get("role")) ? api.select(APPLY, Api.map("statusTab", "1", "schno", role.get("schno"))).size() : 0;
                return Api.json(200, pending == 0 ? List.of() : List.of(Api.map("blockCount", String.valueOf(pending))));
            case "album001_02/r/table1":
            case "album002_02/r/table1":
                return photos(api, t, Api.str(p.get("uuid")));
            case "album001_02/d/table1_body7_del":
            case "album002_02/d/table1_body7_del":
                return deletePhoto(api, r);
            case "album901/r/api5":
                // an upload token: the file is then sent to /web-root/open/file/u/<token>
                return Api.json(200, Api.map("token", UUID.randomUUID().toString()));
            case "album002_02_m3/c/form2_body1_save":
                return savePhotos(api, t, p);
            case "album002_02_m2/u/form1_body3_save":
                return editPhoto(api, t, p);
            case "album901/u/api1":
            case "album901/u/api2":
                return like(api, t, Api.str(p.get("uuid")), s[s.length - 1].equals("api1"));
            case "album901/r/api3":
                return favourites(api, t);
            case "album003/c/form1_body1_apply":
                return apply(api, t, p);
            case "album003/r/table1":
                return requests(api, role, p);
            case "album003/u/table1_body8_agree":
            case "album003/u/table1_body8_disagree":
                return review(api, Api.str(p.get("uuid")), s[s.length - 1].endsWith("_agree"));
            default:
                return null;
        }
    }

    /** 照片管理's 檢舉: the report row is stored (keeping the caller's school) and marks its photo (id) reported, report "1". */
    private static Api.Reply report(Api api, Api.Req r, Api.Token t) {
        Object school = api.role(t).get("schno");
        r.para.put("schno", school);
        Api.Reply reply = api.generic(r, t);
        for (Object o : api.select("web-photomgt/photo", Api.map("id", Api.str(r.para.get("id")), "schno", school))) ((Map<String, Object>) o).put("report", "1");
        return reply;
    }

    /** The caller's user id as the app reads it (userid: a teacher's teaid, a parent's solid, a student's stdid). */
    static String me(Map<String, Object> role) {
        String who = Api.str(role.get("role"));
        return Api.str(role.get(who.equals("sch") ? "teaid" : who.equals("par") ? "solid" : "stdid"));
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** The school's terms (學年期): k is the school year and term, as the app's current term reads. */
    private static Api.Reply semesters(Api api, Map<String, Object> role) {
        List<Object> out = new ArrayList<>();
        for (Object o : api.select("bassem", Api.map("schno", role.get("schno")))) {
            Map<?, ?> sem = (Map<?, ?>) o;
            String year = Api.str(sem.get("seyear"));
            String term = Api.str(sem.get("sesem"));
            out.add(Api.map("k", year + term, "v", year + "學年度第" + term + "學期"));
        }
        return Api.json(200, out);
    }

    /** The caller's school's albums of a table in the term asked for (seyear: a school year or a year and term) and class (clsno). */
    private static List<Map<String, Object>> albums(Api api, String table, Map<String, Object> role, Map<String, Object> p) {
        String term = Api.str(p.get("seyear"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : api.select(table, Api.map("schno", role.get("schno"), "clsno", Api.str(p.get("clsno"))))) {
            Map<String, Object> a = (Map<String, Object>) o;
            String year = Api.str(a.get("seyear"));
            if (term.isEmpty() || term.equals(year) || term.equals(year + Api.str(a.get("sesem")))) out.add(a);
        }
        return out;
    }

    /** A parent's or a student's class albums: those of the child's class. */
    private static List<Map<String, Object>> childAlbums(Api api, Map<String, Object> role) {
        String cls = Api.str(role.get("stdclsno"));
        if (cls.isEmpty()) {
            for (Object o : api.select("student", Api.map("schno", role.get("schno"), "stdid", role.get("stdid")))) cls = Api.str(((Map<?, ?>) o).get("classid"));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        if (cls.isEmpty()) return out;
        for (Object o : api.select(CLASS, Api.map("schno", role.get("schno"), "clsno", cls))) out.add((Map<String, Object>) o);
        return out;
    }

    /** Albums newest first, each with its counts and cover counted from its photos now. */
    private static Api.Reply list(Api api, Api.Token t, List<Map<String, Object>> albums) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : albums) out.add(album(api, a));
        out.sort((x, y) -> Api.str(((Map<?, ?>) y).get("creTime")).compareTo(Api.str(((Map<?, ?>) x).get("creTime"))));
        return Api.json(200, out);
    }

    private static Map<String, Object> album(Api api, Map<String, Object> a) {
        Map<String, Object> v = new LinkedHashMap<>(a);
        long shown = 0;
        long blocked = 0;
        Object cover = null;
        for (Object o : api.select(PHOTOS, Api.map("albumUuid", Api.str(a.get("uuid"))))) {
            Map<?, ?> photo = (Map<?, ?>) o;
            if ("1".equals(Api.str(photo.get("photoStatus")))) {
                shown++;
                if (cover == null) cover = photo.get("fileUploadAuth");
            } else {
                blocked++;
            }
        }
        v.put("photoCount", shown);
        v.put("blockCount", blocked);
        if (cover != null) v.put("fileUploadAuth", cover);
        v.put("code", "200");
        return v;
    }

    /** The classes of the school in the term asked for: k the class id, v its name. */
    private static Api.Reply classes(Api api, Map<String, Object> role, Map<String, Object> p) {
        String term = Api.str(p.get("seyear"));
        List<Object> out = new ArrayList<>();
        for (Object o : api.select("bascls", Api.map("schno", role.get("schno")))) {
            Map<?, ?> c = (Map<?, ?>) o;
            String year = Api.str(c.get("seyear"));
            if (!term.isEmpty() && !term.equals(year) && !term.equals(year + Api.str(c.get("sesem")))) continue;
            out.add(Api.map("k", c.get("classid"), "v", c.get("classname")));
        }
        return Api.json(200, out);
    }

    private static Map<String, Object> newAlbum(Api api, Api.Token t, String table, Map<String, Object> p) {
        Map<String, Object> role = api.role(t);
        Map<String, Object> a = api.insert(table, Api.map("uuid", UUID.randomUUID().toString(), "albumName", Api.str(p.get("albumName")),
                "viewStatus", Api.present(p.get("viewStatus")) ? Api.str(p.get("viewStatus")) : "0", "schno", role.get("schno"), "seyear", role.get("seyear"), "sesem", role.get("sesem"),
                "creUser", me(role), "creUserName", api.account(t.account).get("name"), "creTime", now("yyyy-MM-dd HH:mm:ss")));
        if (table.equals(CLASS)) {
            a.put("clsno", Api.str(p.get("clsno")));
            for (Object o : api.select("bascls", Api.map("schno", role.get("schno"), "classid", Api.str(p.get("clsno"))))) {
                a.put("clsname", ((Map<?, ?>) o).get("classname"));
            }
        }
        return a;
    }

    /** An album's name and closed flag change (its uuid names it); the reply is the saved album. */
    private static Api.Reply editAlbum(Api api, String table, Map<String, Object> p) {
        for (Object o : api.select(table, Api.map("uuid", Api.str(p.get("uuid"))))) {
            Map<String, Object> a = (Map<String, Object>) o;
            if (!Api.present(p.get("uuid"))) break;
            if (Api.present(p.get("albumName"))) a.put("albumName", p.get("albumName"));
            if (Api.present(p.get("viewStatus"))) a.put("viewStatus", Api.str(p.get("viewStatus")));
            return Api.json(200, album(api, a));
        }
        throw new Api.Fail(404, "0x1404: 查無相簿");
    }

    /** An album's photos, newest first, each with its likes counted and whether the caller likes it. */
    private static Api.Reply photos(Api api, Api.Token t, String albumUuid) {
        List<Object> out = new ArrayList<>();
        if (albumUuid.isEmpty()) return Api.json(200, out);
        for (Object o : api.select(PHOTOS, Api.map("albumUuid", albumUuid))) out.add(photo(api, t, (Map<String, Object>) o));
        out.sort((x, y) -> Api.str(((Map<?, ?>) y).get("creTime")).compareTo(Api.str(((Map<?, ?>) x).get("creTime"))));
        return Api.json(200, out);
    }

    private static Map<String, Object> photo(Api api, Api.Token t, Map<String, Object> photo) {
        Map<String, Object> v = new LinkedHashMap<>(photo);
        String uuid = Api.str(photo.get("uuid"));
        v.put("likeCount", (long) api.select(LIKES, Api.map("photoUuid", uuid)).size());
        v.put("like", api.select(LIKES, Api.map("photoUuid", uuid, "account", t.account)).isEmpty() ? "0" : "1");
        if (photo.get("fileUploadAuth") instanceof List) v.put("fileUploadAuth", files(api, (List<Object>) photo.get("fileUploadAuth")));
        return v;
    }

    /** A photo's file entries, each with its stored file's size and image width and height, read from the file. */
    private static List<Object> files(Api api, List<Object> entries) {
        List<Object> out = new ArrayList<>();
        for (Object o : entries) {
            Map<String, Object> f = new LinkedHashMap<>((Map<String, Object>) o);
            byte[] bytes = api.file(Api.str(f.get("fileUploadAuthUuid")));
            if (bytes != null) {
                f.put("fileUploadAuthSize", (long) bytes.length);
                try {
                    java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes));
                    if (img != null) {
                        f.put("fileUploadAuthImgWidth", (long) img.getWidth());
                        f.put("fileUploadAuthImgHeight", (long) img.getHeight());
                    }
                } catch (java.io.IOException e) {
                    // not an image the server can read: no width or height
                }
            }
            out.add(f);
        }
        return out;
    }

    private static Api.Reply deletePhoto(Api api, Api.Req r) {
        String uuid = Api.str(r.para.get("uuid"));
        Object o = r.para.get("o");
        if (uuid.isEmpty() && o instanceof String && ((String) o).startsWith("_b_")) {
            Object v = Json.parse(new String(java.util.Base64.getUrlDecoder().decode(((String) o).substring(3).trim()), java.nio.charset.StandardCharsets.UTF_8));
            if (v instanceof Map) uuid = Api.str(((Map<?, ?>) v).get("uuid"));
        }
        if (uuid.isEmpty()) throw new Api.Fail(400, "0x1400: 未指定相片");
        long n = api.delete(PHOTOS, Api.map("uuid", uuid));
        api.delete(LIKES, Api.map("photoUuid", uuid));
        return Api.json(200, Api.map("value", n, "code", "200"));
    }

    /** The uploaded files (fileUuids, each sent under its token) become photos of the album. */
    private static Api.Reply savePhotos(Api api, Api.Token t, Map<String, Object> p) {
        String albumUuid = Api.str(p.get("albumUuid"));
        Map<String, Object> album = null;
        for (String table : List.of(SCHOOL, CLASS)) {
            for (Object o : api.select(table, Api.map("uuid", albumUuid))) album = (Map<String, Object>) o;
        }
        if (albumUuid.isEmpty() || album == null) throw new Api.Fail(404, "0x1404: 查無相簿");
        Map<String, Object> role = api.role(t);
        List<Object> made = new ArrayList<>();
        for (String file : Api.texts(p.get("fileUuids"))) {
            if (api.file(file) == null) continue;
            String time = now("yyyy-MM-dd HH:mm:ss");
            made.add(api.insert(PHOTOS, Api.map("uuid", UUID.randomUUID().toString(), "albumUuid", albumUuid, "photoStatus", "1",
                    "seyear", album.get("seyear"), "type", album.containsKey("clsno") ? "2" : "1", "creUser", me(role),
                    "creUserName", api.account(t.account).get("name"), "creUserPos", role.get("posname"), "creTime", time,
                    "viewCount", 0L, "downloadCount", 0L,
                    "fileUploadAuth", List.of(Api.map("fileUploadAuthUuid", file, "fileUploadAuthName", api.fileName(file), "lastModified", time)))));
        }
        if (made.isEmpty()) throw new Api.Fail(400, "0x1405: 沒有收到檔案");
        return Api.json(200, made);
    }

    /** A photo's name, type tag and tagged students change (its uuid names it); the reply is the saved photo. */
    private static Api.Reply editPhoto(Api api, Api.Token t, Map<String, Object> p) {
        String uuid = Api.str(p.get("uuid"));
        for (Object o : api.select(PHOTOS, Api.map("uuid", uuid))) {
            if (uuid.isEmpty()) break;
            Map<String, Object> photo = (Map<String, Object>) o;
            for (String k : List.of("picName", "tag", "personId", "personName", "stds")) {
                if (p.containsKey(k)) photo.put(k, Api.str(p.get(k)));
            }
            return Api.json(200, photo(api, t, photo));
        }
        throw new Api.Fail(404, "0x1404: 查無相片");
    }

    /** The caller likes (api1) or no longer likes (api2) a photo; the reply is the photo with its likes counted. */
    private static Api.Reply like(Api api, Api.Token t, String uuid, boolean on) {
        List<Object> found = api.select(PHOTOS, Api.map("uuid", uuid));
        if (uuid.isEmpty() || found.isEmpty()) throw new Api.Fail(404, "0x1404: 查無相片");
        Map<String, Object> mine = Api.map("photoUuid", uuid, "account", t.account);
        if (!on) api.rows(LIKES).removeIf(row -> Api.matches(row, mine));
        else if (api.select(LIKES, mine).isEmpty()) api.insert(LIKES, mine);
        return Api.json(200, photo(api, t, (Map<String, Object>) found.get(0)));
    }

    /** The photos the caller likes, with their album's name. */
    private static Api.Reply favourites(Api api, Api.Token t) {
        List<Object> out = new ArrayList<>();
        for (Object o : api.select(LIKES, Api.map("account", t.account))) {
            for (Object ph : api.select(PHOTOS, Api.map("uuid", Api.str(((Map<?, ?>) o).get("photoUuid"))))) {
                Map<String, Object> v = photo(api, t, (Map<String, Object>) ph);
                for (String table : List.of(SCHOOL, CLASS)) {
                    for (Object a : api.select(table, Api.map("uuid", Api.str(v.get("albumUuid"))))) v.put("albumName", ((Map<?, ?>) a).get("albumName"));
                }
                out.add(v);
            }
        }
        return Api.json(200, out);
    }

    /** A parent asks to mask a photo (photoUuid, applyReason): a pending request (statusTab "1"). */
    private static Api.Reply apply(Api api, Api.Token t, Map<String, Object> p) {
        String uuid = Api.str(p.get("photoUuid"));
        if (uuid.isEmpty() || api.select(PHOTOS, Api.map("uuid", uuid)).isEmpty()) throw new Api.Fail(404, "0x1404: 查無相片");
        if (!Api.present(p.get("applyReason"))) throw new Api.Fail(400, "0x1400: 請填寫申請理由");
        Map<String, Object> role = api.role(t);
        Map<String, Object> row = api.insert(APPLY, Api.map("uuid", UUID.randomUUID().toString(), "photoUuid", uuid,
                "applyReason", Api.str(p.get("applyReason")), "applyUser", me(role), "applyUserName", api.account(t.account).get("name"),
                "applyUserPos", Api.present(role.get("stdname")) ? role.get("stdname") + Api.str(role.get("relation")) : role.get("posname"),
                "applyTime", now("yyyy-MM-dd HH:mm:ss"), "statusTab", "1", "schno", role.get("schno")));
        Map<String, Object> reply = new LinkedHashMap<>(row);
        reply.put("code", "200");
        return Api.json(200, reply);
    }

    /** The mask requests of a tab (statusTab), newest first, each with its photo's and album's fields; for the school's staff. */
    private static Api.Reply requests(Api api, Map<String, Object> role, Map<String, Object> p) {
        List<Object> out = new ArrayList<>();
        if (!"sch".equals(role.get("role"))) return Api.json(200, out);
        for (Object o : api.select(APPLY, Api.map("statusTab", Api.str(p.get("statusTab")), "schno", role.get("schno")))) {
            Map<String, Object> v = new LinkedHashMap<>((Map<String, Object>) o);
            for (Object ph : api.select(PHOTOS, Api.map("uuid", Api.str(v.get("photoUuid"))))) {
                Map<?, ?> photo = (Map<?, ?>) ph;
                for (String k : List.of("picName", "stds", "fileUploadAuth", "type")) {
                    if (photo.containsKey(k)) v.put(k, photo.get(k));
                }
                for (String table : List.of(SCHOOL, CLASS)) {
                    for (Object a : api.select(table, Api.map("uuid", Api.str(photo.get("albumUuid"))))) v.put("albumName", ((Map<?, ?>) a).get("albumName"));
                }
            }
            out.add(v);
        }
        out.sort((x, y) -> Api.str(((Map<?, ?>) y).get("applyTime")).compareTo(Api.str(((Map<?, ?>) x).get("applyTime"))));
        return Api.json(200, out);
    }

    /** Agreeing masks the photo (photoStatus "2") and closes the request (statusTab "2"); disagreeing closes it as refused ("3"). */
    private static Api.Reply review(Api api, String uuid, boolean agree) {
        for (Object o : api.select(APPLY, Api.map("uuid", uuid))) {
            if (uuid.isEmpty()) break;
            Map<String, Object> row = (Map<String, Object>) o;
            row.put("statusTab", agree ? "2" : "3");
            if (agree) {
                for (Object ph : api.select(PHOTOS, Api.map("uuid", Api.str(row.get("photoUuid"))))) ((Map<String, Object>) ph).put("photoStatus", "2");
            }
            Map<String, Object> reply = new LinkedHashMap<>(row);
            reply.put("code", "200");
            return Api.json(200, reply);
        }
        throw new Api.Fail(404, "0x1404: 查無申請");
    }
}
