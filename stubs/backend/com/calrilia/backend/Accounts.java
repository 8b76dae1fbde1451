// Stand-in for the app's backend (test/launcher use only): accounts, sessions, registration and passwords.
package com.calrilia.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import static com.calrilia.backend.Backend.ok;
import static com.calrilia.backend.Store.s;

class Accounts {
    static void routes(Map<String, Backend.Api> m) {
        m.put("zuul/company/login", Accounts::login);
        m.put("zuul/company/logout", Accounts::logout);
        m.put("hgb/service/sysUserExt/modifyPasswordForWX", Accounts::modifyPassword);
        m.put("hgb/service/sysUserExt/wangjimimaForWX", Accounts::resetPassword);
        m.put("hgb/service/sysUserExt/getUserUpdateForWX", Accounts::getUserUpdate);
        m.put("hgb/service/sysUserExt/updateForWX", Accounts::update);
        m.put("hgb/service/sysUserExt/registerForWX", Accounts::register);
        m.put("hgb/service/sysOrgExt/register", Accounts::registerEnterprise);
    }

    private static JsonObject login(Req r) {
        String phone = r.need("phone", "手机号").trim();
        String password = r.need("password", "密码");
        JsonObject acc = r.store.first("accounts", "phone", phone);
        if (acc == null || !s(acc, "password").equals(password)) throw Fail.param("账号或密码错误");
        String token = Store.newId();
        r.store.sessions().addProperty(token, s(acc, "id"));
        JsonObject user = new JsonObject();
        user.addProperty("loginToken", token);
        for (String f : new String[]{"id", "userRealname", "sex", "phone", "email", "type", "orgName"}) user.addProperty(f, s(acc, f));
        return ok(user);
    }

    private static JsonObject logout(Req r) {
        String token = r.json != null && r.json.has("token") && r.json.get("token").isJsonPrimitive() ? r.json.get("token").getAsString() : r.token;
        if (token.trim().isEmpty() || !r.store.sessions().has(token)) throw Fail.param("登录已失效,无需退出");
        r.store.sessions().remove(token);
        return ok(new JsonPrimitive("退出成功"));
    }

    private static JsonObject modifyPassword(Req r) {
        JsonObject acc = r.user();
        String password = checkPassword(r.need("password", "新密码"));
        // The app sends only the new password; an old password is checked when a caller sends one.
        if (r.params.containsKey("oldPassword") && !s(acc, "password").equals(r.opt("oldPassword"))) throw Fail.param("原密码错误");
        acc.addProperty("password", password);
        return ok(null);
    }

    private static JsonObject resetPassword(Req r) {
        String phone = r.need("phone", "手机号").trim();
        String idCard = r.need("idCard", "证件号码").trim();
        String password = checkPassword(r.need("password", "新密码"));
        JsonObject acc = r.store.first("accounts", "phone", phone);
        if (acc == null) throw Fail.param("该手机号未注册");
        if (!s(acc, "idCard").equalsIgnoreCase(idCard)) throw Fail.param("手机号与证件号码不匹配");
        acc.addProperty("password", password);
        return ok(null);
    }

    private static JsonObject getUserUpdate(Req r) {
        JsonObject acc = r.user();
        JsonObject o = new JsonObject();
        for (String f : new String[]{"id", "phone", "userRealname", "email", "sex", "ext1", "ext2", "ext3", "idType", "idCard", "picname", "picpath"}) {
            o.addProperty(f, s(acc, f));
        }
        StringBuilder urls = new StringBuilder();
        for (String p : s(acc, "picpath").split(",", -1)) {
            if (urls.length() > 0) urls.append(',');
            urls.append(p.isEmpty() || p.startsWith("http") ? p : r.store.filesPrefix + p);
        }
        o.addProperty("httpUrlPicPath", urls.toString());
        return ok(o);
    }

    private static JsonObject update(Req r) {
        JsonObject acc = r.user();
        JsonObject fields = personFields(r);
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) acc.add(e.getKey(), e.getValue());
        String sex = r.need("sex", "性别");
        if (!sex.equals("男") && !sex.equals("女")) throw Fail.param("性别只能是男或女");
        acc.addProperty("sex", sex);
        acc.addProperty("lastUpdateDate", Store.now());
        return ok(null);
    }

    private static JsonObject register(Req r) {
        JsonObject fields = personFields(r);
        String phone = r.need("phone", "手机号").trim();
        if (!phone.matches("1\\d{10}")) throw Fail.param("手机号格式不正确");
        String password = checkPassword(r.need("password", "密码"));
        if (!password.equals(r.opt("password2"))) throw Fail.param("两次密码输入不一致");
        if (r.store.first("accounts", "phone", phone) != null) throw Fail.param("该手机号已注册");
        JsonObject acc = new JsonObject();
        acc.addProperty("id", Store.newId());
        acc.addProperty("type", r.opt("type").isEmpty() ? "geren" : r.opt("type"));
        acc.addProperty("phone", phone);
        acc.addProperty("password", password);
        acc.addProperty("sex", "");
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) acc.add(e.getKey(), e.getValue());
        acc.addProperty("createDate", Store.now());
        r.store.insert("accounts", acc);
        return ok(null);
    }

    /** The registration fields shared by registerForWX and updateForWX, validated. */
    private static JsonObject personFields(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("userRealname", r.need("fullname", "姓名").trim());
        String email = r.need("email", "邮箱").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw Fail.param("邮箱格式不正确");
        o.addProperty("email", email);
        String idType = r.need("idType", "证件类型");
        String idCard = r.opt("idCard").trim();
        if (idType.equals("身份证") && !idCard.matches("\\d{17}[\\dXx]")) throw Fail.param("身份证号码格式不正确");
        o.addProperty("idType", idType);
        o.addProperty("idCard", idCard);
        o.addProperty("ext1", r.need("ext1", "银行卡号").trim());
        o.addProperty("ext2", r.need("ext2", "开户行").trim());
        o.addProperty("ext3", r.need("ext3", "开户行地址").trim());
        String names = r.opt("picNames"), paths = r.opt("picPaths");
        if (count(names) < 3 || count(names) != count(paths)) throw Fail.param("请上传3张证件照片");
        o.addProperty("picname", names);
        o.addProperty("picpath", paths);
        return o;
    }

    private static JsonObject registerEnterprise(Req r) {
        JsonObject org = new JsonObject();
        org.addProperty("id", Store.newId());
        String[][] fields = {{"orgName", "企业名称"}, {"addr", "注册地址"}, {"regAmount", "注册资本"}, {"legalPerson", "法定代表人"},
                {"fax", "传真"}, {"offTe", "办公电话"}, {"orgCategory", "企业类别"}};
        for (String[] f : fields) org.addProperty(f[0], r.need(f[0], f[1]).trim());
        if (r.store.first("orgs", "orgName", s(org, "orgName")) != null) throw Fail.param("该企业已注册");
        String names = r.opt("picname"), paths = r.opt("picpath");
        if (count(names) > 4 || count(names) != count(paths)) throw Fail.param("最多上传4张资质图片");
        org.addProperty("picname", names);
        org.addProperty("picpath", paths);
        JsonObject user = r.token.isEmpty() ? null : r.store.userForToken(r.token);
        org.addProperty("userId", s(user, "id"));
        org.addProperty("createDate", Store.now());
        r.store.insert("orgs", org);
        return ok(null);
    }

    private static int count(String commaList) {
        int n = 0;
        for (String p : commaList.split(",")) if (!p.trim().isEmpty()) n++;
        return n;
    }

    private static String checkPassword(String password) {
        if (!password.matches("[A-Za-z0-9]{6,16}")) throw Fail.param("密码须为6-16位数字字母组合");
        return password;
    }
}
