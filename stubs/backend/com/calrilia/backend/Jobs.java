// Stand-in for the app's backend (test/launcher use only): positions, applications with the résumé, the résumé header,
// its five sections (one generic table CRUD) and the picker enums.
package com.calrilia.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.calrilia.backend.Backend.ok;
import static com.calrilia.backend.Store.s;

class Jobs {
    /** A résumé table: its fields as {name, label} or {name, label, "date"|"opt"}. */
    static class Table {
        final String name;
        final String[][] fields;

        Table(String name, String[][] fields) {
            this.name = name;
            this.fields = fields;
        }

        /** Copies the fields from the request into the row; required ones must be non-blank, dates "yyyy-MM…". */
        void fill(JsonObject row, Req r) {
            JsonObject values = new JsonObject();
            List<String> dates = new ArrayList<>();
            for (String[] f : fields) {
                String kind = f.length > 2 ? f[2] : "";
                String v = kind.equals("opt") ? r.opt(f[0]) : r.need(f[0], f[1]);
                if (kind.equals("date")) {
                    v = v.trim();
                    if (!v.matches("\\d{4}-\\d{2}.*")) throw Fail.param(f[1] + "格式不正确");
                    dates.add(v.substring(0, 7));
                }
                values.addProperty(f[0], v);
            }
            if (dates.size() == 2 && dates.get(0).compareTo(dates.get(1)) > 0) throw Fail.param("开始时间不能晚于结束时间");
            for (String[] f : fields) row.add(f[0], values.get(f[0]));
        }

        String firstDate() {
            for (String[] f : fields) if (f.length > 2 && f[2].equals("date")) return f[0];
            return "id";
        }
    }

    static final Table HEADER = new Table("resumes", new String[][]{{"name", "姓名"}, {"sex", "性别"}, {"birthday", "出生年月", "date"},
            {"firstJobTime", "参加工作时间", "date"}, {"currentAddress", "现居住地"}, {"phone", "联系方式"}, {"email", "邮箱"},
            {"qzzt", "求职状态"}, {"qwzw", "期望职位"}, {"xzyq", "薪资要求"}, {"gzxz", "工作性质"}, {"zwpj", "自我评价", "opt"}});

    static void routes(Map<String, Backend.Api> m) {
        m.put("hgb/service/zpZhiwei/getZhiweiListForWX", Jobs::positions);
        m.put("hgb/service/zpZhiwei/getZpZhiweixiangqingForWX", Jobs::position);
        m.put("hgb/service/zpTjl/touajianliForWX", Jobs::applyPosition);
        m.put("hgb/service/zpZhiwei/getYitouzhiweiListForWX", Jobs::appliedPositions);
        m.put("hgb/service/zpJianli/getByUserIdForWX", Jobs::resumeOfUser);
        m.put("hgb/service/zpJianli/getByIdForWX", Jobs::resumeById);
        m.put("hgb/service/zpJianli/addZpJianliForWX", Jobs::addResume);
        m.put("hgb/service/zpJianli/updateZpJianliForWX", Jobs::updateResume);
        m.put("hgb/service/sysEnumExt/getListData", Jobs::listData);
        m.put("hgb/service/sysEnum/list", Jobs::enumList);
        section(m, new Table("gzjl", new String[][]{{"companyName", "公司名称"}, {"sshy", "所属行业"}, {"zwmc", "职位名称"},
                        {"startData", "开始时间", "date"}, {"endData", "结束时间", "date"}, {"sqyx", "税前月薪"}, {"gzms", "工作描述"}}),
                "hgb/service/zpJianliGzjl/", "getGzjlByUserIdForWX", "getGzjlByIdForWX", "saveZpJianliGzjlForWX", "deleteGzjlForWX");
        section(m, new Table("jyjl", new String[][]{{"schooleName", "学校名称"}, {"xl", "学历"}, {"sftz", "是否统招"}, {"sxzy", "所学专业"},
                        {"startDate", "开始时间", "date"}, {"endDate", "结束时间", "date"}}),
                "hgb/service/zpJianliJyjl/", "getJyjlByJianliIdForWX", "getJyjlByIdForWX", "saveZpJianliJyjlForWX", "deleteJyjlForWX");
        section(m, new Table("xmjl", new String[][]{{"xmmc", "项目名称"}, {"startDate", "开始时间", "date"}, {"endDate", "结束时间", "date"},
                        {"xmms", "项目描述"}}),
                "hgb/service/zpJianliXmjl/", "getXmjlByJianliIdForWx", "getXmjlByIdForWX", "saveZpJianliXmjlForWX", "deleteXmjlForWX");
        section(m, new Table("pxjl", new String[][]{{"pxjg", "培训机构"}, {"startDate", "开始时间", "date"}, {"endDate", "结束时间", "date"},
                        {"pxkc", "培训课程"}}),
                "hgb/service/zpJianliPxjl/", "getPxjlByJianLiIdForWX", "getPxjlByIdForWX", "saveZpJianliPxjlForWX", "deletePxjlForWX");
        section(m, new Table("hdzs", new String[][]{{"zsmc", "证书名称"}, {"hdsj", "获得时间", "date"}, {"fileName", "证书图片", "opt"},
                        {"filePath", "证书图片路径", "opt"}}),
                "hgb/service/zpJianliHdzs/", "getHdzslByJianliIdForWx", "getHdzsByIdForWX", "saveZpJianliHdzsForWX", "deleteHdzsForWX");
    }

    // ---- positions ----

    private static JsonObject positions(Req r) {
        List<JsonObject> rows = Store.search(r.store.rows("positions"), r.opt("search_columName"), "zwmc", "zwlb", "orgName");
        return ok(Store.page(Store.sorted(rows, "createDate", true), r, 10));
    }

    private static JsonObject position(Req r) {
        JsonObject p = r.store.byId("positions", r.need("id", "职位id"));
        if (p == null) throw Fail.param("职位不存在");
        return ok(p.deepCopy());
    }

    private static JsonObject applyPosition(Req r) {
        JsonObject user = r.user();
        JsonObject p = r.store.byId("positions", r.need("zhiweiId", "职位id"));
        if (p == null) throw Fail.param("职位不存在");
        JsonObject resume = resumeOf(r, user);
        if (resume == null) throw Fail.param("请先创建简历");
        for (JsonObject a : r.store.where("positionApplies", "userId", s(user, "id"))) {
            if (s(a, "zhiweiId").equals(s(p, "id"))) throw Fail.param("您已投递过该职位");
        }
        JsonObject a = new JsonObject();
        a.addProperty("id", Store.newId());
        a.addProperty("zhiweiId", s(p, "id"));
        a.addProperty("userId", s(user, "id"));
        a.addProperty("jianliId", s(resume, "id"));
        a.addProperty("createDate", Store.now());
        r.store.insert("positionApplies", a);
        return ok(a.deepCopy());
    }

    private static JsonObject appliedPositions(Req r) {
        JsonObject user = r.user();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject a : Store.sorted(r.store.where("positionApplies", "userId", s(user, "id")), "createDate", true)) {
            JsonObject p = r.store.byId("positions", s(a, "zhiweiId"));
            if (p != null) rows.add(p);
        }
        return ok(Store.page(rows, r, 10));
    }

    // ---- résumé header ----

    private static JsonObject resumeOf(Req r, JsonObject user) {
        return r.store.first("resumes", "userId", s(user, "id"));
    }

    private static JsonObject ownResume(Req r, JsonObject user, String id) {
        JsonObject resume = r.store.byId("resumes", id);
        if (resume == null || !s(resume, "userId").equals(s(user, "id"))) throw Fail.param("简历不存在");
        return resume;
    }

    private static JsonObject resumeOfUser(Req r) {
        JsonObject user = r.user();
        if (!r.need("userId", "userId").equals(s(user, "id"))) throw Fail.auth("不能查看他人的简历");
        JsonObject resume = resumeOf(r, user);
        return ok(resume == null ? null : resume.deepCopy());
    }

    private static JsonObject resumeById(Req r) {
        return ok(ownResume(r, r.user(), r.need("id", "简历id")).deepCopy());
    }

    private static JsonObject addResume(Req r) {
        JsonObject user = r.user();
        if (resumeOf(r, user) != null) throw Fail.param("您已创建过简历");
        JsonObject row = new JsonObject();
        row.addProperty("id", Store.newId());
        row.addProperty("userId", s(user, "id"));
        HEADER.fill(row, r);
        row.addProperty("createDate", Store.now());
        r.store.insert(HEADER.name, row);
        return ok(row.deepCopy());
    }

    private static JsonObject updateResume(Req r) {
        JsonObject row = ownResume(r, r.user(), r.need("id", "简历id"));
        HEADER.fill(row, r);
        row.addProperty("lastUpdateDate", Store.now());
        return ok(row.deepCopy());
    }

    // ---- the five résumé sections: list (of the session's résumé), get, save (add or change by id), delete ----

    private static void section(Map<String, Backend.Api> m, final Table t, String base, String list, String get, String save, String delete) {
        m.put(base + list, r -> {
            JsonObject resume = resumeOf(r, r.user());
            List<JsonObject> rows = resume == null ? new ArrayList<JsonObject>() : r.store.where(t.name, "jianliId", s(resume, "id"));
            rows = Store.sorted(rows, t.firstDate(), true);
            return ok(Store.totalRows(rows.size(), Store.array(rows)));
        });
        m.put(base + get, r -> ok(ownRow(r, t, r.need("id", "id")).deepCopy()));
        m.put(base + save, r -> {
            JsonObject resume = resumeOf(r, r.user());
            if (resume == null) throw Fail.param("请先创建简历");
            String jianliId = r.opt("jianliId").trim();
            if (!jianliId.isEmpty() && !jianliId.equals(s(resume, "id"))) throw Fail.param("简历不存在");
            String id = r.opt("id").trim();
            JsonObject row = id.isEmpty() ? new JsonObject() : ownRow(r, t, id);
            t.fill(row, r);
            if (id.isEmpty()) {
                row.addProperty("id", Store.newId());
                row.addProperty("jianliId", s(resume, "id"));
                row.addProperty("createDate", Store.now());
                r.store.insert(t.name, row);
            }
            return ok(row.deepCopy());
        });
        m.put(base + delete, r -> {
            r.store.delete(t.name, ownRow(r, t, r.need("id", "id")));
            return ok(null);
        });
    }

    private static JsonObject ownRow(Req r, Table t, String id) {
        JsonObject resume = resumeOf(r, r.user());
        JsonObject row = r.store.byId(t.name, id);
        if (row == null || resume == null || !s(row, "jianliId").equals(s(resume, "id"))) throw Fail.param("记录不存在");
        return row;
    }

    // ---- enums ----

    private static JsonObject listData(Req r) {
        String parent = s(r.store.root, "listDataParentId");
        return ok(Store.array(r.store.where("enums", "parentId", parent)));
    }

    private static JsonObject enumList(Req r) {
        List<JsonObject> rows = r.store.where("enums", "parentId", r.need("parentId", "parentId"));
        JsonArray a = Store.array(rows);
        return ok(Store.totalRows(a.size(), a));
    }
}
