// Stand-in for the app's backend (test/launcher use only): provinces/cities, insurance (社保) rules, breakdown and orders,
// tax rules, tax amount and orders, and the WeChat pre-order fields. Nothing is ever marked paid.
package com.calrilia.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static com.calrilia.backend.Backend.ok;
import static com.calrilia.backend.Store.money;
import static com.calrilia.backend.Store.num;
import static com.calrilia.backend.Store.s;

class Money {
    private static final BigDecimal CENT = new BigDecimal("0.01");
    private static final Random RANDOM = new Random();
    /** Breakdown item (getBaseCount field / area rate name) → field of the monthly row. */
    private static final Map<String, String> MONTH_FIELD = new LinkedHashMap<>();

    static {
        MONTH_FIELD.put("yanglaobx", "yalbxJe");
        MONTH_FIELD.put("shiyebx", "sybxJe");
        MONTH_FIELD.put("gsbx", "gsbxJe");
        MONTH_FIELD.put("shengyubx", "shengyubxJe");
        MONTH_FIELD.put("yiliaobx", "yilbxJe");
        MONTH_FIELD.put("dbyiliaobx", "dbylJe");
        MONTH_FIELD.put("gjj", "gjjJe");
        MONTH_FIELD.put("canbaoj", "canbaojJe");
    }

    static void routes(Map<String, Backend.Api> m) {
        m.put("hgb/service/sysDq/getShengAndShi", Money::provinces);
        m.put("hgb/service/hbxYueGzb/getAreaBilieById", Money::areaLimits);
        m.put("hgb/service/hbxYueGzb/getBaseCount", Money::baseCount);
        m.put("hgb/service/hbxYjDzb/getAll", Money::periods);
        m.put("hgb/service/hbxCbDdxx/unifiedOrder", Money::insuranceOrder);
        m.put("hgb/service/hbxCbDdxx/getDdxxForWX", Money::insuranceOrders);
        m.put("hgb/service/hbxCbYjfqk/list", Money::months);
        m.put("hgb/service/hbxCbDdxx/payUnifiedOrder", Money::payArrears);
        m.put("hgb/service/areaRule/getAreaRuleList", Money::taxRules);
        m.put("hgb/service/payOrder/getTaxesMoney", Money::taxAmount);
        m.put("hgb/service/payOrder/payment", Money::taxOrder);
        m.put("hgb/service/payOrder/getUserOrder", Money::taxOrders);
    }

    /** Provinces that have cities, and their cities grouped in province order (the app pairs the groups by position). */
    private static JsonObject provinces(Req r) {
        JsonArray sheng = new JsonArray(), shi = new JsonArray();
        for (JsonObject p : r.store.rows("sheng")) {
            List<JsonObject> cities = r.store.where("shi", "parentId", s(p, "id"));
            if (cities.isEmpty()) continue;
            sheng.add(p.deepCopy());
            for (JsonObject c : cities) shi.add(c.deepCopy());
        }
        JsonObject o = new JsonObject();
        o.add("sheng", sheng);
        o.add("shi", shi);
        return ok(o);
    }

    // ---- insurance ----

    private static JsonObject areaLimits(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject a : r.store.where("insuranceAreas", "dqId", r.need("id", "地区id"))) {
            JsonObject o = new JsonObject();
            for (String f : new String[]{"id", "dqId", "dqName", "zgjs", "zdjs"}) o.add(f, a.get(f));
            out.add(o);
        }
        return ok(out);
    }

    private static JsonObject area(Req r, String dqId) {
        JsonObject a = r.store.first("insuranceAreas", "dqId", dqId);
        if (a == null) throw Fail.param("该地区暂未开通参保服务");
        return a;
    }

    /** The monthly amount per item (base × the area's rate) and their sum under "count"; the base must be within the area's limits. */
    private static Map<String, BigDecimal> breakdown(JsonObject area, BigDecimal base) {
        BigDecimal min = num(area, "zdjs"), max = num(area, "zgjs");
        if (base.compareTo(min) < 0 || base.compareTo(max) > 0) {
            throw Fail.param("缴费基数须在" + min.toPlainString() + "元至" + max.toPlainString() + "元之间");
        }
        Map<String, BigDecimal> out = new LinkedHashMap<>();
        BigDecimal count = BigDecimal.ZERO;
        for (Map.Entry<String, JsonElement> e : area.getAsJsonObject("rates").entrySet()) {
            BigDecimal v = base.multiply(e.getValue().getAsBigDecimal()).setScale(2, RoundingMode.HALF_UP);
            out.put(e.getKey(), v);
            count = count.add(v);
        }
        out.put("count", count);
        return out;
    }

    private static JsonObject baseCount(Req r) {
        JsonObject area = area(r, r.need("id", "地区id"));
        JsonObject o = new JsonObject();
        for (Map.Entry<String, BigDecimal> e : breakdown(area, r.amount("jishu", "缴费基数")).entrySet()) o.addProperty(e.getKey(), money(e.getValue()));
        return ok(o);
    }

    /** Payment periods (缴费标准) offered in the area: label jfZq, service fee yj, number of months sum. */
    private static JsonObject periods(Req r) {
        String dqId = r.need("id", "地区id");
        List<JsonObject> rows = new ArrayList<>();
        if (r.store.first("insuranceAreas", "dqId", dqId) != null) {
            for (JsonObject p : r.store.rows("yjDzb")) if (s(p, "dqId").isEmpty() || s(p, "dqId").equals(dqId)) rows.add(p);
        }
        return ok(Store.totalRows(rows.size(), Store.array(rows)));
    }

    private static JsonObject insuranceOrder(Req r) {
        JsonObject user = r.user();
        JsonObject area = area(r, r.need("dqId", "参保城市"));
        BigDecimal base = r.amount("txCbJsje", "缴费基数");
        Map<String, BigDecimal> parts = breakdown(area, base);
        JsonObject period = r.store.byId("yjDzb", r.need("yjId", "缴费标准"));
        if (period == null) throw Fail.param("缴费标准不存在");
        int months = period.get("sum").getAsInt();
        BigDecimal count = parts.get("count");
        BigDecimal insurance = count.multiply(new BigDecimal(months));
        BigDecimal total = insurance.add(num(period, "yj"));
        if (r.amount("totalFee", "支付金额").subtract(total).abs().compareTo(CENT) >= 0) throw Fail.param("订单金额不正确,应为" + money(total) + "元");

        YearMonth start = YearMonth.now().plusMonths(1);
        JsonObject o = new JsonObject();
        o.addProperty("id", Store.newId());
        o.addProperty("userId", s(user, "id"));
        o.addProperty("ddHao", orderNo("BX"));
        o.addProperty("dqId", s(area, "dqId"));
        o.addProperty("dqName", s(area, "dqName"));
        o.addProperty("yjId", s(period, "id"));
        o.addProperty("bxJfzq", s(period, "jfZq"));
        o.addProperty("bxSxyf", start.atDay(1).toString());
        o.addProperty("shixsj", start.plusMonths(months - 1).atEndOfMonth().toString());
        o.addProperty("arrearsStatus", "未缴费");
        o.addProperty("bxZongJe", money(total));
        o.addProperty("yongjinJe", money(num(period, "yj")));
        o.addProperty("zzjfJe", money(insurance));
        o.addProperty("txCbJsje", money(base));
        o.addProperty("bxMeiyueJe", money(count));
        o.addProperty("ddStatus", "未支付");
        o.addProperty("createDate", Store.now());
        for (int i = 0; i < months; i++) {
            JsonObject row = new JsonObject();
            row.addProperty("id", Store.newId());
            row.addProperty("cbDdxxId", s(o, "id"));
            row.addProperty("cbNyYue", start.plusMonths(i).toString());
            for (Map.Entry<String, String> f : MONTH_FIELD.entrySet()) {
                BigDecimal v = parts.get(f.getKey());
                row.addProperty(f.getValue(), money(v == null ? BigDecimal.ZERO : v));
            }
            row.addProperty("yuejiaoZongJe", money(count));
            row.addProperty("arrearsStatus", "待缴费");
            row.addProperty("arrearsAmount", "0.00");
            r.store.insert("insuranceMonths", row);
        }
        JsonObject pay = prepay(r, user, "社保订单", s(o, "id"), total);
        o.addProperty("prepayid", s(pay, "prepayid"));
        r.store.insert("insuranceOrders", o);
        return ok(pay);
    }

    private static JsonObject insuranceOrders(Req r) {
        List<JsonObject> rows = Store.sorted(r.store.where("insuranceOrders", "userId", s(r.user(), "id")), "createDate", true);
        return ok(Store.totalRows(rows.size(), Store.page(rows, r, 5)));
    }

    private static JsonObject months(Req r) {
        JsonObject user = r.user();
        JsonObject order = r.store.byId("insuranceOrders", r.need("search_cbDdxxId", "订单id"));
        if (order == null || !s(order, "userId").equals(s(user, "id"))) throw Fail.param("订单不存在");
        List<JsonObject> rows = Store.sorted(r.store.where("insuranceMonths", "cbDdxxId", s(order, "id")), "cbNyYue", false);
        return ok(Store.totalRows(rows.size(), Store.page(rows, r, 12)));
    }

    private static JsonObject payArrears(Req r) {
        JsonObject user = r.user();
        JsonObject month = r.store.byId("insuranceMonths", r.need("id", "缴费记录id"));
        JsonObject order = month == null ? null : r.store.byId("insuranceOrders", s(month, "cbDdxxId"));
        if (order == null || !s(order, "userId").equals(s(user, "id"))) throw Fail.param("缴费记录不存在");
        if (!"欠费".equals(s(month, "arrearsStatus"))) throw Fail.param("该月份无需补缴");
        BigDecimal owed = num(month, "arrearsAmount");
        if (r.amount("totalFee", "补缴金额").subtract(owed).abs().compareTo(CENT) >= 0) throw Fail.param("补缴金额不正确,应为" + money(owed) + "元");
        JsonObject pay = prepay(r, user, "社保补缴", s(month, "id"), owed);
        month.addProperty("prepayid", s(pay, "prepayid"));
        return ok(pay);
    }

    // ---- tax ----

    private static JsonObject taxRules(Req r) {
        return ok(Store.array(r.store.where("taxRules", "csId", r.need("csId", "城市id"))));
    }

    /** inputMoney × the sum of the city's rates (nsBl like "3%"). */
    private static BigDecimal tax(Req r, String csId, BigDecimal input) {
        List<JsonObject> rules = r.store.where("taxRules", "csId", csId);
        if (rules.isEmpty()) throw Fail.param("该城市暂未开通税务代办");
        if (input.signum() <= 0) throw Fail.param("金额须大于0");
        BigDecimal rate = BigDecimal.ZERO;
        for (JsonObject rule : rules) rate = rate.add(new BigDecimal(s(rule, "nsBl").replace("%", "").trim()).movePointLeft(2));
        return input.multiply(rate).setScale(2, RoundingMode.HALF_UP);
    }

    private static JsonObject taxAmount(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("totalFee", money(tax(r, r.need("csId", "城市id"), r.amount("inputMoney", "金额"))));
        return ok(o);
    }

    private static JsonObject taxOrder(Req r) {
        JsonObject user = r.user();
        String csId = r.need("csId", "城市id");
        if (r.opt("totalFee").trim().isEmpty()) throw Fail.param("请先计算税额");
        BigDecimal input = r.amount("inputMoney", "金额");
        BigDecimal total = tax(r, csId, input);
        if (r.amount("totalFee", "税额").subtract(total).abs().compareTo(CENT) >= 0) throw Fail.param("税额不正确,请重新计算");
        JsonObject o = new JsonObject();
        o.addProperty("id", Store.newId());
        o.addProperty("userId", s(user, "id"));
        o.addProperty("ddHao", orderNo("SW"));
        o.addProperty("ddSj", Store.now());
        o.addProperty("ddStatus", "未支付");
        o.addProperty("bsJe", money(total));
        o.addProperty("csId", csId);
        o.addProperty("inputMoney", money(input));
        JsonObject pay = prepay(r, user, "税务订单", s(o, "id"), total);
        o.addProperty("prepayid", s(pay, "prepayid"));
        r.store.insert("taxOrders", o);
        return ok(pay);
    }

    private static JsonObject taxOrders(Req r) {
        List<JsonObject> rows = Store.sorted(r.store.where("taxOrders", "userId", s(r.user(), "id")), "ddSj", true);
        return ok(Store.totalRows(rows.size(), Store.page(rows, r, 5)));
    }

    // ---- WeChat pre-order ----

    private static String orderNo(String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", RANDOM.nextInt(10000));
    }

    /** Records an unpaid pre-order (payOrders) and answers the fields the app hands to WeChat, signed with the seed key. */
    private static JsonObject prepay(Req r, JsonObject user, String kind, String refId, BigDecimal total) {
        JsonObject wx = r.store.root.getAsJsonObject("wechat");
        String tradeType = r.opt("tradeType").isEmpty() ? "app" : r.opt("tradeType");
        JsonObject rec = new JsonObject();
        rec.addProperty("id", Store.newId());
        // The prepay id is assembled locally from the current time and a random id and is never
        // requested from WeChat Pay, which issues real prepay ids through its unified-order API,
        // so the signed fields returned here cannot open an actual WeChat payment.
        rec.addProperty("prepayid", "wx" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + Store.newId().substring(0, 16));
        rec.addProperty("kind", kind);
        rec.addProperty("refId", refId);
        rec.addProperty("userId", s(user, "id"));
        rec.addProperty("totalFee", money(total));
        rec.addProperty("tradeType", tradeType);
        rec.addProperty("payState", "未支付");
        rec.addProperty("createDate", Store.now());
        r.store.insert("payOrders", rec);

        Map<String, String> f = new LinkedHashMap<>();
        f.put("appid", s(wx, "appid"));
        f.put("noncestr", Store.newId());
        f.put("package", "Sign=WXPay");
        f.put("partnerid", s(wx, "partnerid"));
        f.put("prepayid", s(rec, "prepayid"));
        f.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder plain = new StringBuilder();
        JsonObject out = new JsonObject();
        for (Map.Entry<String, String> e : f.entrySet()) {
            plain.append(e.getKey()).append('=').append(e.getValue()).append('&');
            out.addProperty(e.getKey(), e.getValue());
        }
        plain.append("key=").append(s(wx, "key"));
        out.addProperty("sign", md5(plain.toString()));
        return out;
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
