/*
 * Drives the app's error-dialog handling with JSON error envelopes from the harness's local HTTP
 * server, since the backend itself produces only a few of these types. The first test walks a
 * table of exception type, message, expected title and expected message. For each row it restores
 * the logged-in user, opens IntroductionActivity so its request gets the envelope, checks the
 * dialog, confirms it, and then checks whether the login screen was started and the user cleared.
 * The second test answers every request with an HTML page and expects an error dialog on each
 * request path it walks: two screens, two home actions and logout. loginAs posts straight to the
 * backend's own URL, so logging in still works after serveAnswers has redirected the app.
 */
package com.calrilia.app.mgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.calrilia.app.mgb.consts.User;
import com.calrilia.app.mgb.fragment.HomeFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * Each error envelope type BaseActivity.errorResult knows shows its dialog; the session ones log
 * the user out and open the login screen. The envelopes come from the local server of serveAnswers,
 * since the stand-in backend raises only a few of these types.
 */
public class ErrorEnvelopeTest extends AppHarness {
    /**
     * Builds {"code":…,"error":{"type":…,"message":…,"child":…}} as text. Gson keeps insertion
     * order, so code comes before error. A null child leaves the key out. A non-null child is
     * parsed, so it must be valid JSON text; that is how the nested envelope in the table is
     * passed. Example: envelope(409, "X", "m", null) gives
     * {"code":409,"error":{"type":"X","message":"m"}}.
     */
    private static String envelope(int code, String type, String message, String child) {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("message", message);
        if (child != null) error.add("child", JsonParser.parseString(child));
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.add("error", error);
        return o.toString();
    }

    @Test
    public void everyErrorTypeShowsItsDialog() throws Exception {
        // The user object is kept so each round can put it back, since the session rows clear it.
        JsonObject user = loginPerson();
        serveAnswers();
        // Prefixes that keep the table rows short.
        String fw = "com.calrilia.framework.", web = "org.springframework.web.client.";
        String noInstance = "No instances available for hgb-service";
        // Each row holds the exception type, the message, the expected title and the expected
        // message. Rows titled 会话失效 must also log out. In the first row the message is a JSON
        // array of field errors, and they are expected numbered and joined with CRLF.
        String[][] cases = {
                {"org.springframework.web.bind.MethodArgumentNotValidException",
                        "[{\"field\":\"phone\",\"defaultMessage\":\"手机号不能为空\"},{\"field\":\"password\",\"defaultMessage\":\"密码不能为空\"}]",
                        "参数错误", "1. 手机号不能为空\r\n2. 密码不能为空\r\n"},
                {fw + "core.exception.ParameterValidException", "rwTask:任务已满员", "逻辑校验错误", "任务已满员"},
                {fw + "core.exception.ParameterValidException", "header:companyUserToken不能为空", "会话失效", "请重新登录!"},
                {fw + "core.exception.AuthException", "auth:账号与登录身份不符", "身份认证错误", "账号与登录身份不符"},
                {fw + "core.exception.PermissionException", "无权访问", "会话失效", "请重新登录!"},
                {fw + "app.zuul.core.exception.TokenInvalidException", "令牌失效", "会话失效", "请重新登录!"},
                {"org.springframework.data.redis.RedisConnectionFailureException", "Redis:127.0.0.1:6379", "请求超时", "redis连接问题127.0.0.1:6379"},
                {"com.netflix.hystrix.exception.HystrixRuntimeException", "timeout:errorPrefix=serviceInstance:hgb-service",
                        "请求超时", "hgb-service 服务正忙,请稍后重试"},
                {web + "HttpClientErrorException", "500:Internal Server Error", "服务校验错误(409)", "手机号已注册"},
                {web + "HttpServerErrorException", "500:服务内部错误", "服务校验错误(500)", "服务内部错误"},
                {web + "RestClientException", "503:服务维护中", "服务校验错误(503)", "服务维护中"},
                {"java.lang.IllegalStateException", noInstance, "请求超时", "hgb-service 服务暂不可用,请稍后重试"},
                {"org.springframework.retry.RetryException", noInstance, "请求超时", "hgb-service 服务暂不可用,请稍后重试"},
                {"com.netflix.client.ClientException", noInstance, "请求超时", "hgb-service 服务暂不可用,请稍后重试"},
                {"java.lang.NullPointerException", "NPE:空指针", "服务错误", "空指针"},
        };
        for (String[] c : cases) {
            // The envelope code is the message's leading three digits when it has them, else 500.
            // For example, "503:服务维护中" gives 503, while "无权访问" and "NPE:空指针" give 500.
            int code = Integer.parseInt(c[1].matches("\\d{3}:.*") ? c[1].substring(0, 3) : "500");
            // Only the HttpClientErrorException row gets a child: a 502 wrapper around a 409
            // ParameterValidException. The expected title 服务校验错误(409) and the expected message
            // 手机号已注册 match that innermost envelope (its message without the "hgb:" prefix), not
            // the outer "500:Internal Server Error".
            String child = c[0].endsWith("HttpClientErrorException")
                    ? envelope(502, c[0], "502:gateway", envelope(409, "ParameterValidException", "hgb:手机号已注册", null)) : null;
            // The server reads the volatile answer on its own thread for each request, so setting
            // it before the screen starts is enough.
            answer = envelope(code, c[0], c[1], child);
            // A session row in an earlier round clears the user, so the login is restored every
            // round.
            User.setUser(RuntimeEnvironment.getApplication(), user);
            // A fresh screen per row makes its request meet this round's envelope.
            IntroductionActivity screen = start(IntroductionActivity.class);
            // The type name is the assertion message, so a failure names its row.
            assertEquals(c[0], c[3], dialogMessage());
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(c[0], c[2], shadowOf(shown).getTitle().toString());
            // The logout and redirect checked below are expected only after the dialog is
            // confirmed.
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Session rows are told apart by their title alone.
            if (c[2].equals("会话失效")) {
                // A null intent is mapped to null so that a missing redirect fails the assertion
                // rather than throwing a NullPointerException.
                assertEquals(c[0], LoginActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
                assertNull(User.getUser());
            } else {
                // Any other error leaves the screen in place and keeps the user.
                assertNull(c[0], next);
                assertEquals(user, User.getUser());
            }
        }
    }

    /**
     * Waits for a showing alert and returns its title; the message from dialogMessage is dropped.
     */
    private static String alertTitle() {
        dialogMessage();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** A body that is not JSON, such as a gateway's error page, ends in an error dialog on every request path. */
    @Test
    public void bodyThatIsNotJsonShowsAnErrorDialog() throws Exception {
        // Login and the home page's first loads happen before serveAnswers, so home holds real
        // tasks before every later request gets HTML.
        JsonObject user = loginPerson();
        MainActivity main = startMain();
        waitFor(() -> texts(main).contains("小区外墙清洗"));
        // The answer is set before the server starts, so no request reads a null answer.
        answer = "<html><body>502 Bad Gateway</body></html>";
        serveAnswers();

        // Both screens make a request as they open.
        start(IntroductionActivity.class);
        assertEquals("服务错误", alertTitle());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        start(AgreementActivity.class, new Intent(RuntimeEnvironment.getApplication(), AgreementActivity.class).putExtra("type", 1));
        assertEquals("服务错误", alertTitle());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        HomeFragment home = fragment(main, HomeFragment.class);
        // For each home action, the first click confirms the dialog the action shows, and only
        // after that is the error alert expected.
        home.jieDan("t12");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("服务错误", alertTitle());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        home.bidding("t05");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("服务错误", alertTitle());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // Logout on the My tab is confirmed first; the failed parse then shows in the alert title.
        main.findViewById(R.id.main_tab_item_my).performClick();
        main.findViewById(R.id.my_loginout_btn).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(alertTitle().contains("MalformedJsonException"));
        // The user stays logged in because the logout request never got a usable answer.
        assertEquals(user, User.getUser());
    }
}
