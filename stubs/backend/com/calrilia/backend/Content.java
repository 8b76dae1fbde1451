// Stand-in for the app's backend (test/launcher use only): banners, agreements, notices and news, the update check,
// and the three picture uploads (stored in memory and served back under /files/).
package com.calrilia.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

import static com.calrilia.backend.Backend.ok;
import static com.calrilia.backend.Store.s;

class Content {
    static void routes(Map<String, Backend.Api> m) {
        m.put("hgb/service/hgbComm/getImgArrayForWx", Content::banners);
        m.put("hgb/service/rwXieyi/getMxForWX", Content::agreement);
        m.put("hgb/service/rwNotice/getShouyeRwNoticeListForWX", Content::homeNotices);
        m.put("hgb/service/rwNotice/getZixunSearchForWX", Content::news);
        m.put("hgb/service/rwNotice/getRwNoticeForWX", Content::notice);
        m.put("hgb/service/rwNotice/getFirstRwNoticeForWX", Content::firstOfColumn);
        m.put(Backend.UPDATE_PATH, Content::update);
        m.put("hgb/service/sysUserExt/uploadToFastDFSForWX", Content::uploadRegistrationPicture);
        m.put("hgb/service/sysOrgExt/uploadPicForWX", Content::uploadTaskPicture);
        m.put("hgb/service/zpJianliHdzs/uploadHdzsPicToFastDFS0ForWX", Content::uploadCertificate);
    }

    private static JsonObject banners(Req r) {
        return ok(r.store.table("banners").deepCopy());
    }

    private static JsonObject agreement(Req r) {
        List<JsonObject> rows = r.store.where("agreements", "typeName", r.need("typeName", "typeName"));
        if (rows.isEmpty()) throw Fail.param("暂无该类型的服务协议");
        return ok(Store.array(rows));
    }

    /** Notices of a column, newest first, with the text fields the screens read always present. */
    private static List<JsonObject> column(Req r, String columnName) {
        return Store.sorted(r.store.where("notices", "columnName", columnName), "newsTime", true);
    }

    private static JsonObject view(JsonObject notice) {
        JsonObject o = notice.deepCopy();
        for (String f : new String[]{"title", "content", "newsTime", "promulgator", "picPath", "picName"}) o.addProperty(f, s(notice, f));
        return o;
    }

    private static JsonArray views(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject n : rows) a.add(view(n));
        return a;
    }

    private static JsonObject homeNotices(Req r) {
        return ok(views(column(r, "通知")));
    }

    private static JsonObject news(Req r) {
        List<JsonObject> rows = Store.search(column(r, "资讯"), r.opt("search_zixunName"), "title", "content");
        JsonArray page = new JsonArray();
        for (JsonElement e : Store.page(rows, r, 10)) page.add(view(e.getAsJsonObject()));
        JsonObject o = new JsonObject();
        o.addProperty("total", rows.size());
        o.add("records", page);
        return ok(o);
    }

    private static JsonObject notice(Req r) {
        JsonObject n = r.store.byId("notices", r.need("id", "资讯id"));
        if (n == null) throw Fail.param("资讯不存在");
        return ok(view(n));
    }

    private static JsonObject firstOfColumn(Req r) {
        List<JsonObject> rows = column(r, r.need("search_columnName", "search_columnName"));
        if (rows.isEmpty()) throw Fail.param("暂无内容");
        return ok(view(rows.get(0)));
    }

    /** result = absolute URL of the newer package when the seeded versionCode is above nowBanbenHao, else "". */
    private static JsonObject update(Req r) {
        long now = r.amount("nowBanbenHao", "nowBanbenHao").longValue();
        JsonObject u = r.store.root.getAsJsonObject("update");
        boolean newer = u != null && u.get("versionCode").getAsLong() > now && !s(u, "apkName").isEmpty();
        return ok(new JsonPrimitive(newer ? r.store.filesPrefix + "apk/" + s(u, "apkName") : ""));
    }

    // ---- uploads ----

    /** Stores the "file" part under dir/<new name> and records it in "uploads". */
    private static JsonObject save(Req r, String dir, JsonObject user) {
        if (r.file == null || r.file.bytes.length == 0) throw Fail.param("请选择要上传的文件");
        String original = r.file.fileName;
        int dot = original.lastIndexOf('.');
        String ext = dot >= 0 ? original.substring(dot).toLowerCase() : ".jpg";
        String name = Store.newId().substring(0, 20) + ext;
        String type = ext.equals(".png") ? "image/png" : ext.equals(".gif") ? "image/gif" : ext.equals(".webp") ? "image/webp"
                : ext.equals(".jpg") || ext.equals(".jpeg") ? "image/jpeg" : r.file.contentType;
        r.store.putFile(dir + name, r.file.bytes, type);
        JsonObject rec = new JsonObject();
        rec.addProperty("id", Store.newId());
        rec.addProperty("name", name);
        rec.addProperty("path", dir + name);
        rec.addProperty("originalName", original);
        rec.addProperty("size", r.file.bytes.length);
        rec.addProperty("contentType", type);
        rec.addProperty("userId", s(user, "id"));
        rec.addProperty("createDate", Store.now());
        r.store.insert("uploads", rec);
        return rec;
    }

    /** Registration pictures (no login needed): top-level id plus result.picNames / groupUrl (path under /files/). */
    private static JsonObject uploadRegistrationPicture(Req r) {
        JsonObject user = r.token.isEmpty() ? null : r.store.userForToken(r.token);
        JsonObject rec = save(r, "group1/M00/", user);
        JsonObject result = new JsonObject();
        result.addProperty("picNames", s(rec, "name"));
        result.addProperty("groupUrl", s(rec, "path"));
        result.addProperty("httpUrl", r.store.filesPrefix + s(rec, "path"));
        JsonObject o = ok(result);
        o.addProperty("id", s(rec, "id"));
        return o;
    }

    /** Task proof pictures: httpUrl = prefix + picNames, so the app sends the prefix back as picPaths. */
    private static JsonObject uploadTaskPicture(Req r) {
        JsonObject rec = save(r, "task/", r.user());
        JsonObject result = new JsonObject();
        result.addProperty("picNames", s(rec, "name"));
        result.addProperty("httpUrl", r.store.filesPrefix + s(rec, "path"));
        return ok(result);
    }

    /** Certificate picture: shown by the app from filePath + fileName. */
    private static JsonObject uploadCertificate(Req r) {
        JsonObject rec = save(r, "hdzs/", r.user());
        JsonObject result = new JsonObject();
        result.addProperty("fileName", s(rec, "name"));
        result.addProperty("filePath", r.store.filesPrefix + "hdzs/");
        return ok(result);
    }
}
