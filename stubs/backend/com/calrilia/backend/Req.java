// Stand-in for the app's backend (test/launcher use only): one decoded request (query + form/JSON/multipart fields, token, file).
package com.calrilia.backend;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

class Req {
    final Store store;
    final String token;
    final Map<String, String> params = new LinkedHashMap<>();
    JsonObject json;
    Upload file;

    static class Upload {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        Upload(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    Req(Store store, String token) {
        this.store = store;
        this.token = token == null ? "" : token.trim();
    }

    /** The field's value, "" when absent. */
    String opt(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    /** The field's value; refused when absent or blank. */
    String need(String name, String label) {
        String v = opt(name);
        if (v.trim().isEmpty()) throw Fail.param(label + "不能为空");
        return v;
    }

    /** A numeric field ("3", "1.0", "1234.50"); refused when absent or not a number. */
    BigDecimal amount(String name, String label) {
        String v = need(name, label).trim();
        try {
            return new BigDecimal(v);
        } catch (NumberFormatException e) {
            throw Fail.param(label + "格式不正确");
        }
    }

    int intParam(String name, int def) {
        String v = opt(name).trim();
        if (v.isEmpty()) return def;
        try {
            return (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw Fail.param(name + "格式不正确");
        }
    }

    /** The logged-in account for the companyUserToken header; refused (会话失效) when missing or unknown. */
    JsonObject user() {
        if (token.isEmpty()) throw Fail.token("不能为空,请先登录");
        JsonObject u = store.userForToken(token);
        if (u == null) throw Fail.token("已失效,请重新登录");
        return u;
    }
}
