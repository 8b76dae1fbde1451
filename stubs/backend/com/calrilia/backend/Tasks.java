// Stand-in for the app's backend (test/launcher use only): tasks, applications (接单), bids (投标) and task proof pictures.
package com.calrilia.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.calrilia.backend.Backend.ok;
import static com.calrilia.backend.Store.s;

class Tasks {
    /** States in which a normal task takes applications (and in which an applicant may upload proof). */
    static final List<String> OPEN = Arrays.asList("发布中", "审核任务人员未通过", "待任务重复处理");
    static final String TENDER = "招标";
    static final String TENDERING = "招标中";
    static final String PENDING = "待审批";

    static void routes(Map<String, Backend.Api> m) {
        m.put("hgb/service/rwTask/getZuixinFabuzhongRwListForWX", Tasks::list);
        m.put("hgb/service/rwTaskApply/jiedanForWX", Tasks::apply);
        m.put("hgb/service/rwTaskTouBiao/toubiaoClickForWX", Tasks::bidClick);
        m.put("hgb/service/rwTaskTouBiao/toubiaoSubmitForWX", Tasks::bidSubmit);
        m.put("hgb/service/rwTaskApply/getApplyRwListForWX", Tasks::applied);
        m.put("hgb/service/rwTaskProcess/getYiJiedanAndLishiRwListForWX", Tasks::history);
        m.put("hgb/service/rwTaskProcess/saveTaskZhanshiImgForWX", Tasks::saveProof);
    }

    private static JsonObject list(Req r) {
        List<JsonObject> rows = Store.search(r.store.rows("tasks"), r.opt("search_columName"), "taskName", "taskNo", "taskType", "catalogName");
        return ok(Store.page(Store.sorted(rows, "createDate", true), r, 10));
    }

    private static JsonObject task(Req r, String id) {
        JsonObject t = r.store.byId("tasks", id);
        if (t == null) throw Fail.param("任务不存在");
        return t;
    }

    private static JsonObject applicationOf(Req r, JsonObject user, String taskId) {
        for (JsonObject a : r.store.where("taskApplies", "userId", s(user, "id"))) if (s(a, "taskId").equals(taskId)) return a;
        return null;
    }

    private static JsonObject apply(Req r) {
        JsonObject user = r.user();
        JsonObject t = task(r, r.need("id", "任务id"));
        if (TENDER.equals(s(t, "taskType"))) throw Fail.param("招标任务请通过投标参与");
        if (!OPEN.contains(s(t, "taskState"))) throw Fail.param("该任务当前为" + s(t, "taskState") + ",不能接单");
        if (applicationOf(r, user, s(t, "id")) != null) throw Fail.param("您已申请过该任务");
        JsonObject a = new JsonObject();
        a.addProperty("id", Store.newId());
        a.addProperty("taskId", s(t, "id"));
        a.addProperty("userId", s(user, "id"));
        a.addProperty("applyState", PENDING);
        a.addProperty("picNames", "");
        a.addProperty("picPaths", "");
        a.addProperty("createDate", Store.now());
        a.addProperty("lastUpdateDate", Store.now());
        r.store.insert("taskApplies", a);
        return ok(a.deepCopy());
    }

    private static JsonObject tenderTask(Req r) {
        JsonObject t = task(r, r.need("rwTaskId", "任务id"));
        if (!TENDER.equals(s(t, "taskType")) || !TENDERING.equals(s(t, "taskState"))) throw Fail.param("该任务不在招标中");
        return t;
    }

    /** The user's bid on the task, created (状态 填写中) when there is none; refused once submitted. */
    private static JsonObject openBid(Req r, JsonObject user, JsonObject t) {
        JsonObject bid = null;
        for (JsonObject b : r.store.where("taskBids", "userId", s(user, "id"))) if (s(b, "taskId").equals(s(t, "id"))) bid = b;
        if (bid != null && "已提交".equals(s(bid, "bidState"))) throw Fail.param("您已对该任务投过标");
        if (bid == null) {
            bid = new JsonObject();
            bid.addProperty("id", Store.newId());
            bid.addProperty("taskId", s(t, "id"));
            bid.addProperty("userId", s(user, "id"));
            bid.addProperty("bidState", "填写中");
            bid.addProperty("createDate", Store.now());
            r.store.insert("taskBids", bid);
        }
        return bid;
    }

    private static JsonObject bidClick(Req r) {
        JsonObject user = r.user();
        return ok(openBid(r, user, tenderTask(r)).deepCopy());
    }

    private static JsonObject bidSubmit(Req r) {
        JsonObject user = r.user();
        JsonObject t = tenderTask(r);
        String ryslqk = r.need("ryslqk", "人员数量");
        String zzsm = r.need("zzsm", "资质说明");
        JsonObject bid = openBid(r, user, t);
        bid.addProperty("ryslqk", ryslqk);
        bid.addProperty("zzsm", zzsm);
        bid.addProperty("bidState", "已提交");
        bid.addProperty("submitDate", Store.now());
        return ok(bid.deepCopy());
    }

    /** The state the applicant sees: the application's own state when it has one, else the task's. */
    private static String shownState(JsonObject a, JsonObject t) {
        return s(a, "applyState").isEmpty() ? s(t, "taskState") : s(a, "applyState");
    }

    private static JsonObject applied(Req r) {
        JsonObject user = r.user();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject a : Store.sorted(r.store.where("taskApplies", "userId", s(user, "id")), "createDate", true)) {
            JsonObject t = r.store.byId("tasks", s(a, "taskId"));
            if (t == null) continue;
            JsonObject row = new JsonObject();
            row.addProperty("id", s(t, "id"));
            row.addProperty("applyId", s(a, "id"));
            row.addProperty("taskName", s(t, "taskName"));
            row.addProperty("taskNo", s(t, "taskNo"));
            row.addProperty("catalogName", s(t, "catalogName"));
            row.addProperty("taskType", s(t, "taskType"));
            row.addProperty("taskState", shownState(a, t));
            row.addProperty("isTaskZhanshi", t.get("isTaskZhanshi") == null ? 0 : t.get("isTaskZhanshi").getAsInt());
            row.addProperty("createDate", s(a, "createDate"));
            rows.add(row);
        }
        return ok(Store.page(rows, r, 10));
    }

    /** Accepted applications (已审批通过) and applications on finished tasks. */
    private static JsonObject history(Req r) {
        JsonObject user = r.user();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject a : Store.sorted(r.store.where("taskApplies", "userId", s(user, "id")), "lastUpdateDate", true)) {
            JsonObject t = r.store.byId("tasks", s(a, "taskId"));
            if (t == null || !("已审批通过".equals(s(a, "applyState")) || "已完成".equals(s(t, "taskState")))) continue;
            JsonObject row = new JsonObject();
            row.addProperty("id", s(t, "id"));
            row.addProperty("taskName", s(t, "taskName"));
            row.addProperty("taskNo", s(t, "taskNo"));
            row.addProperty("lastUpdateDate", s(a, "lastUpdateDate"));
            rows.add(row);
        }
        return ok(Store.page(rows, r, 10));
    }

    private static JsonObject saveProof(Req r) {
        JsonObject user = r.user();
        String taskId = r.need("taskId", "任务id");
        if (!r.need("receiverId", "receiverId").equals(s(user, "id"))) throw Fail.auth("receiverId与当前登录用户不一致");
        JsonObject t = task(r, taskId);
        JsonObject a = applicationOf(r, user, taskId);
        if (a == null) throw Fail.param("您未申请该任务");
        if (t.get("isTaskZhanshi") == null || t.get("isTaskZhanshi").getAsInt() != 1) throw Fail.param("此任务不需要上传任务证明");
        String state = shownState(a, t);
        if (PENDING.equals(state)) throw Fail.param("您的申请还未通过审批,请通过审批后上传任务证明");
        if (!OPEN.contains(state)) throw Fail.param("此流程节点不允许上传或者修改任务证明");
        a.addProperty("picNames", r.need("picNames", "任务证明材料"));
        a.addProperty("picPaths", r.need("picPaths", "任务证明材料路径"));
        a.addProperty("zhanshiDate", Store.now());
        a.addProperty("lastUpdateDate", Store.now());
        return ok(null);
    }
}
