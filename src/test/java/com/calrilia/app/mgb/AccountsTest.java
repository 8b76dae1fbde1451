package com.calrilia.app.mgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.GridLayout;

import com.calrilia.app.mgb.consts.User;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

/** Issue 4: login, logout, session expiry, registration, passwords, registration info, the "my" page. */
public class AccountsTest extends AppHarness {
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void noUser() {
        User.setUser(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void loginShowsTheUserOnMyPage() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_et_phone, "13800000001");
        type(login, R.id.login_et_psd, "abc123");
        login.findViewById(R.id.login_btn).performClick();
        waitFor(login::isFinishing);
        MainActivity main = ready(follow(login, MainActivity.class));
        main.findViewById(R.id.main_tab_item_my).performClick();
        assertTrue(texts(main).containsAll(Arrays.asList("张三", "男", "13800000001")));
        assertTrue(backend.store().getAsJsonObject("sessions").has(User.token));
        // The next login screen offers the account that logged in last.
        LoginActivity again = start(LoginActivity.class);
        assertEquals("13800000001", text(again, R.id.login_et_phone));
        assertEquals("abc123", text(again, R.id.login_et_psd));
    }

    @Test
    public void loginRefusals() {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入正确的手机号!", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        type(login, R.id.login_et_phone, "13800000001");
        type(login, R.id.login_et_psd, "wrong123");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("账号或密码错误", dialogMessage());
        assertEquals("逻辑校验错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(login.isFinishing());
        assertNull(User.getUser());
    }

    @Test
    public void logoutDropsTheSession() throws Exception {
        String token = loginPerson().get("loginToken").getAsString();
        MainActivity main = startMain();
        main.findViewById(R.id.main_tab_item_my).performClick();
        main.findViewById(R.id.my_loginout_btn).performClick();
        assertEquals("您确定要退出登录吗？", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> User.getUser() == null);
        assertFalse(backend.store().getAsJsonObject("sessions").has(token));
        assertTrue(main.isFinishing());
        follow(main, LoginActivity.class);
    }

    @Test
    public void expiredOrMissingSessionLeadsToLogin() throws Exception {
        loginPerson();
        backend.store().getAsJsonObject("sessions").entrySet().clear();
        ChangeRegActivity reg = start(ChangeRegActivity.class);
        assertEquals("请重新登录!", dialogMessage());
        assertEquals("会话失效", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> User.getUser() == null);
        follow(reg, LoginActivity.class);

        MainActivity main = startMain();
        main.findViewById(R.id.main_tab_item_my).performClick();
        assertEquals("您未登录，请先登录！", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(main::isFinishing);
        follow(main, LoginActivity.class);
    }

    @Test
    public void personalRegistrationFromHome() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.home_join).performClick();
        AgreementActivity agreement = follow(main, AgreementActivity.class);
        waitFor(() -> text(agreement, R.id.agreement_tv_title).equals("个人用户服务协议"));
        agreement.findViewById(R.id.agreement_btn_agree).performClick();
        PerRegActivity reg = follow(agreement, PerRegActivity.class);
        fillPerson(reg, "13900000009");
        for (int i = 0; i < 3; i++) addPhoto(reg);
        assertEquals(3, ((GridLayout) reg.findViewById(R.id.tu_layout)).getChildCount());
        reg.findViewById(R.id.register_btn).performClick();
        waitFor(reg::isFinishing);
        assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(3, account("13900000009").get("picname").getAsString().split(",").length);
        assertNotNull(loginAs("13900000009", "pass1234"));
    }

    @Test
    public void personalRegistrationRefusals() throws Exception {
        PerRegActivity reg = start(PerRegActivity.class);
        fillPerson(reg, "13800000001");
        type(reg, R.id.register_et_email, "wang@example");
        reg.findViewById(R.id.register_btn).performClick();
        assertEquals("请输入有效邮箱!", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        type(reg, R.id.register_et_email, "wang@example.com");
        type(reg, R.id.register_et_id_card, "11010119900101123");
        reg.findViewById(R.id.register_btn).performClick();
        assertEquals("请填写正确18位身份证号码！", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        type(reg, R.id.register_et_id_card, "11010119900101567X");
        for (int i = 0; i < 3; i++) addPhoto(reg);
        reg.findViewById(R.id.register_btn).performClick();
        assertEquals("该手机号已注册", dialogMessage());
        assertFalse(reg.isFinishing());
    }

    @Test
    public void enterpriseRegistrationFromLogin() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.login_tv_enterprise_reg).performClick();
        AgreementActivity refused = follow(login, AgreementActivity.class);
        refused.findViewById(R.id.agreement_btn_disagree).performClick();
        follow(refused, MainActivity.class);

        login.findViewById(R.id.login_tv_enterprise_reg).performClick();
        AgreementActivity agreement = follow(login, AgreementActivity.class);
        waitFor(() -> text(agreement, R.id.agreement_tv_title).equals("企业用户服务协议"));
        agreement.findViewById(R.id.agreement_btn_agree).performClick();
        EnterpriseRegActivity reg = follow(agreement, EnterpriseRegActivity.class);
        type(reg, R.id.register_et_company_name, "新建劳务有限公司");
        type(reg, R.id.register_et_reg_address, "示例市新区1号");
        type(reg, R.id.register_et_reg_capital, "100万元");
        type(reg, R.id.register_et_legal_per, "王五");
        type(reg, R.id.register_et_fax, "0755-12345678");
        type(reg, R.id.register_et_phone, "13900000008");
        for (int i = 0; i < 4; i++) addPhoto(reg);
        assertEquals(4, ((GridLayout) reg.findViewById(R.id.tu_layout)).getChildCount());
        reg.findViewById(R.id.register_btn).performClick();
        waitFor(reg::isFinishing);
        assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
        JsonObject org = storeRow("orgs", "orgName", "新建劳务有限公司");
        assertEquals(4, org.get("picpath").getAsString().split(",").length);
        assertEquals("劳务", org.get("orgCategory").getAsString());
    }

    @Test
    public void forgotPasswordFromLogin() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.login_tv_forget).performClick();
        ForgetPsdActivity forget = follow(login, ForgetPsdActivity.class);
        type(forget, R.id.register_et_phone, "13800000001");
        type(forget, R.id.register_et_id_card, "110101199001011234");
        type(forget, R.id.register_et_new_psd, "new456");
        type(forget, R.id.register_et_repeat_psd, "new456");
        forget.findViewById(R.id.save_btn).performClick();
        waitFor(forget::isFinishing);
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        assertNull(loginAs("13800000001", "abc123"));
        assertNotNull(loginAs("13800000001", "new456"));
    }

    @Test
    public void changePasswordFromMyPage() throws Exception {
        loginPerson();
        MainActivity main = startMain();
        main.findViewById(R.id.main_tab_item_my).performClick();
        main.findViewById(R.id.tv_xtgl_xgmm).performClick();
        ChangePsdActivity change = follow(main, ChangePsdActivity.class);
        type(change, R.id.register_et_new_psd, "onlyletters");
        type(change, R.id.register_et_repeat_psd, "onlyletters");
        change.findViewById(R.id.save_btn).performClick();
        assertEquals("请填写6-16位数字字母组合密码！", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("abc123", account("13800000001").get("password").getAsString());

        type(change, R.id.register_et_new_psd, "letters789");
        type(change, R.id.register_et_repeat_psd, "letters789");
        change.findViewById(R.id.save_btn).performClick();
        waitFor(change::isFinishing);
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("letters789", account("13800000001").get("password").getAsString());
    }

    @Test
    public void changeRegistrationInfoFromMyPage() throws Exception {
        loginPerson();
        MainActivity main = startMain();
        main.findViewById(R.id.main_tab_item_my).performClick();
        main.findViewById(R.id.tv_xtgl_xgzcxx).performClick();
        ChangeRegActivity reg = follow(main, ChangeRegActivity.class);
        waitFor(() -> text(reg, R.id.change_et_name).equals("张三"));
        GridLayout grid = reg.findViewById(R.id.tu_layout);
        assertEquals(3, grid.getChildCount());
        grid.getChildAt(0).findViewById(R.id.register_image_del).performClick();
        addPhoto(reg);
        type(reg, R.id.change_et_email, "zs@example.org");
        reg.findViewById(R.id.save_btn).performClick();
        waitFor(reg::isFinishing);
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        JsonObject acc = account("13800000001");
        assertEquals("zs@example.org", acc.get("email").getAsString());
        String names = acc.get("picname").getAsString();
        assertFalse(names.contains("id1.png"));
        assertTrue(names.contains("id2.png") && names.contains("id3.png") && names.split(",").length == 3);
    }

    @Test
    public void changeRegistrationWithFewerThanThreePicturesOffersTheAddTile() throws Exception {
        loginPerson();
        account("13800000001").addProperty("picname", "id1.png,id2.png");
        account("13800000001").addProperty("picpath", "seed/id1.png,seed/id2.png");
        ChangeRegActivity reg = start(ChangeRegActivity.class);
        waitFor(() -> text(reg, R.id.change_et_name).equals("张三"));
        assertEquals(3, ((GridLayout) reg.findViewById(R.id.tu_layout)).getChildCount());
        addPhoto(reg);
        reg.findViewById(R.id.save_btn).performClick();
        waitFor(reg::isFinishing);
        assertEquals(3, account("13800000001").get("picname").getAsString().split(",").length);
    }

    private void fillPerson(PerRegActivity reg, String phone) {
        type(reg, R.id.register_et_name, "王小明");
        type(reg, R.id.register_et_phone, phone);
        type(reg, R.id.register_et_psd, "pass1234");
        type(reg, R.id.register_et_repeat_psd, "pass1234");
        type(reg, R.id.register_et_email, "wang@example.com");
        type(reg, R.id.register_et_bank_card, "6222020200998877665");
        type(reg, R.id.register_et_bank_deposit, "示例银行新区支行");
        type(reg, R.id.register_et_bank_address, "示例市新区2号");
        type(reg, R.id.register_et_id_card, "11010119900101567X");
    }

    /** Picks a new image through the screen's add tile and waits for its upload. */
    private void addPhoto(Activity activity) throws Exception {
        GridLayout grid = activity.findViewById(R.id.tu_layout);
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.register_add).performClick();
        File image = tmp.newFile();
        Files.write(image.toPath(), PNG);
        int toasts = ShadowToast.shownToastCount();
        pickImage(activity, image);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
    }

    private JsonObject account(String phone) {
        return storeRow("accounts", "phone", phone);
    }
}
