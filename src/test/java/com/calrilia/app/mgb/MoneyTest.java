/*
 * Exercises the social-insurance and tax screens against the backend's stored tables. It covers
 * calculators that load per-city limits and rates, order creation, paginated order lists, adapter
 * notifications and the pay-result screen. Tests read the backend store before and after an action
 * to find new rows in insuranceOrders, insuranceMonths, taxOrders and payOrders, and some tests
 * add copied rows to it before a screen opens. Each pay action ends in the NO_WECHAT toast, and
 * the tests wait for that toast before reading the stored orders. The helpers at the end open
 * screens from home, fill and submit the calculator, pick items in list dialogs, drag the refresh
 * layout and copy seed rows.
 */
package com.calrilia.app.mgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.calrilia.app.mgb.adapter.InsuranceOrderAdapter;
import com.calrilia.app.mgb.adapter.InsuranceOrderItemAdapter;
import com.calrilia.app.mgb.adapter.TaxationOrderAdapter;
import com.calrilia.app.mgb.wxapi.WXPayEntryActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class MoneyTest extends AppHarness {
    /**
     * The toast each pay action is waited for; it shows after the order request in these tests.
     */
    private static final String NO_WECHAT = "未安装微信，不能发起支付！";

    @Test
    public void insuranceCalculatorLoadsLimitsPerCityAndComputesBreakdown() throws Exception {
        // fromHome logs in, so the screen loads its limits for a logged-in user.
        MyInsuranceActivity a = fromHome(R.id.home_tv_my_insurance, MyInsuranceActivity.class);
        // The default city shows a lower base limit of 5360 and an upper limit of 28221.
        waitFor(() -> text(a, R.id.insurance_tv_zgjs).equals("28221元"));
        assertEquals("北京市-北京市", text(a, R.id.insurance_tv_city));
        assertEquals("5360元", text(a, R.id.insurance_tv_zdjs));

        // Choosing a city takes two list dialogs: a province index, then a city index within it.
        // Picking 2 then 1 gives 广东省 and its second city 深圳市, whose limits are 2200 and 25044.
        a.findViewById(R.id.insurance_layout_city).performClick();
        pick(2);
        pick(1);
        assertEquals("广东省-深圳市", text(a, R.id.insurance_tv_city));
        waitFor(() -> text(a, R.id.insurance_tv_zdjs).equals("2200元"));
        assertEquals("25044元", text(a, R.id.insurance_tv_zgjs));

        // In the result at base 10000, texts not ending in 元 are dropped. The last of the nine is
        // the sum of the eight before it: 800+30+20+50+200+20+500+150 = 1770.
        calculate(a, "10000");
        waitFor(() -> a.findViewById(R.id.insurance_layout_result).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("800.00元", "30.00元", "20.00元", "50.00元", "200.00元", "20.00元", "500.00元", "150.00元", "1770.00元"),
                texts(a.findViewById(R.id.insurance_layout_result)).stream().filter(t -> t.endsWith("元")).collect(Collectors.toList()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.wycb_btn).getVisibility());
    }

    @Test
    public void baseOutsideLimitsIsRefusedWithoutRequestAndLimitsAreInclusive() throws Exception {
        loginPerson();
        MyInsuranceActivity a = start(MyInsuranceActivity.class);
        // Also waits until no dialog is showing, so the dialog count below starts from a settled
        // state.
        waitFor(() -> text(a, R.id.insurance_tv_zgjs).equals("28221元") && !ShadowDialog.getLatestDialog().isShowing());
        // Cases: empty, one cent under the lower limit 5360, and one cent over the upper limit
        // 28221.
        for (String bad : new String[]{"", "5359.99", "28221.01"}) {
            int shown = ShadowDialog.getShownDialogs().size();
            calculate(a, bad);
            assertEquals("请输入正确基数", dialogMessage());
            // Exactly one more dialog (the error alert) means no other dialog, and so no request,
            // was opened for the bad value.
            assertEquals("no request for '" + bad + "'", shown + 1, ShadowDialog.getShownDialogs().size());
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals(View.GONE, a.findViewById(R.id.insurance_layout_result).getVisibility());
        // Both limits are accepted. Both totals are 24.9% of their base: 5360 × 0.249 = 1334.64
        // and 28221 × 0.249 ≈ 7027.03.
        calculate(a, "5360");
        waitFor(() -> text(a, R.id.insurance_tv_result_count).equals("1334.64元"));
        calculate(a, "28221");
        waitFor(() -> text(a, R.id.insurance_tv_result_count).equals("7027.03元"));
    }

    @Test
    public void cityGroupingPairsEachProvinceWithItsOwnCities() throws Exception {
        loginPerson();
        // The cities of each province, in the province order of the first dialog.
        String[][] cities = {{"北京市"}, {"上海市"}, {"广州市", "深圳市"}, {"南京市", "苏州市"}};
        // Both calculators share the city layout ids, so the same walk runs on each.
        for (Class<? extends Activity> cls : Arrays.asList(MyInsuranceActivity.class, MyTaxationActivity.class)) {
            Activity a = start(cls);
            waitFor(() -> text(a, R.id.insurance_tv_city).equals("北京市-北京市"));
            for (int k = 0; k < cities.length; k++) {
                a.findViewById(R.id.insurance_layout_city).performClick();
                // The first dialog always lists the four provinces. After pick(k), the second
                // lists only that province's cities. The last city is picked and must end the
                // label.
                assertEquals(Arrays.asList("北京市", "上海市", "广东省", "江苏省"), choices());
                pick(k);
                assertEquals(cls.getSimpleName(), Arrays.asList(cities[k]), choices());
                pick(cities[k].length - 1);
                assertTrue(text(a, R.id.insurance_tv_city).endsWith("-" + cities[k][cities[k].length - 1]));
            }
        }
    }

    @Test
    public void insuranceOrderTotalsPeriodAndCreatesUnpaidOrder() throws Exception {
        MyInsuranceActivity a = fromHome(R.id.home_tv_my_insurance, MyInsuranceActivity.class);
        waitFor(() -> text(a, R.id.insurance_tv_zdjs).equals("5360元"));
        calculate(a, "5360");
        waitFor(() -> a.findViewById(R.id.wycb_btn).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.wycb_btn).performClick();
        // Monthly cost at base 5360, the same 1334.64 as the lower-limit total.
        assertEquals("1334.64元/月", text(a, R.id.insurance_tv_yjfy));

        // Paying before a period is chosen is refused with a toast.
        a.findViewById(R.id.pay_btn).performClick();
        assertEquals("请选择缴费标准", ShadowToast.getTextOfLatestToast());

        // payCount = yj + count × sum, for two periods
        double[][] periods = {{2, 180 + 1334.64 * 12}, {0, 60 + 1334.64 * 3}};
        // Each pair is a dialog index and an expected total, checked to within 0.005. Index 2 (12
        // months) gives 180 + 16015.68 = 16195.68. Index 0 (3 months) gives 60 + 4003.92 =
        // 4063.92. The 3-month choice is picked last, so it is the one ordered.
        for (double[] p : periods) {
            a.findViewById(R.id.insurance_layout_jfbz).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals(Arrays.asList("3个月", "6个月", "12个月"), choices());
            pick((int) p[0]);
            assertEquals(p[1], Double.parseDouble(text(a, R.id.insurance_tv_zje).replace("元", "")), 0.005);
        }
        assertEquals("60元", text(a, R.id.insurance_tv_yj));

        // Sizes are read before paying so the new rows can be found by index.
        int orders = backend.store().getAsJsonArray("insuranceOrders").size();
        int months = backend.store().getAsJsonArray("insuranceMonths").size();
        a.findViewById(R.id.pay_btn).performClick();
        waitFor(() -> NO_WECHAT.equals(ShadowToast.getTextOfLatestToast()));
        JsonArray all = backend.store().getAsJsonArray("insuranceOrders");
        assertEquals(orders + 1, all.size());
        JsonObject order = all.get(orders).getAsJsonObject();
        // The new order holds the 3-month total, the base with two decimals, yjId yj1 and the
        // unpaid status.
        assertEquals("4063.92 5360.00 yj1 未支付", str(order, "bxZongJe") + " " + str(order, "txCbJsje") + " " + str(order, "yjId") + " " + str(order, "ddStatus"));
        // One month row per month of the chosen 3-month period.
        assertEquals(months + 3, backend.store().getAsJsonArray("insuranceMonths").size());
        JsonObject pay = lastPayOrder();
        // A pay order of the same amount goes with it.
        assertEquals("社保订单 4063.92 未支付", str(pay, "kind") + " " + str(pay, "totalFee") + " " + str(pay, "payState"));
    }

    @Test
    public void insuranceOrdersPageAndBackPayAMonthInArrears() throws Exception {
        // Five copies of order 1, with new order numbers and dates from 2021-01-01 to 2021-01-05.
        JsonArray orders = backend.store().getAsJsonArray("insuranceOrders");
        for (int i = 1; i <= 5; i++) orders.add(copy(orders.get(1), "x" + i, "ddHao", "BX-X" + i, "createDate", "2021-01-0" + i + " 10:00:00"));
        JsonArray months = backend.store().getAsJsonArray("insuranceMonths");
        // Eight month copies, with ids m0 to m7 and months 2021-01 to 2021-08.
        for (int i = 0; i < 8; i++) months.add(copy(months.get(0), "m" + i, "cbNyYue", "2021-0" + (i + 1)));
        InsuranceOrderActivity list = fromHome(R.id.home_tv_insurance_order, InsuranceOrderActivity.class);
        RecyclerView rv = list.findViewById(R.id.layout_recyclerview);
        // A page holds five orders, newest first, so BX-X5 leads.
        waitFor(() -> rv.getAdapter().getItemCount() == 5);
        assertTrue(texts(row(rv, 0)).contains("BX-X5"));

        orders.add(copy(orders.get(1), "x6", "ddHao", "BX-X6", "createDate", "2021-02-01 10:00:00"));
        // A downward pull refreshes: X6 moves to the top and the count stays 5, so the refresh
        // replaces the first page.
        pull(list, 600);
        waitFor(() -> texts(row(rv, 0)).contains("BX-X6"));
        assertEquals(5, rv.getAdapter().getItemCount());
        // Scrolling to the last row first makes the upward pull load more; the list then shows all
        // 8 stored orders, the oldest last.
        rv.scrollToPosition(4);
        pull(list, -600);
        waitFor(() -> rv.getAdapter().getItemCount() == 8);
        assertTrue(texts(row(rv, 7)).contains("BX202003150001"));

        // The oldest order opens its months, 12 on the first page and 14 after loading more.
        row(rv, 7).performClick();
        InsuranceOrderItemActivity item = follow(list, InsuranceOrderItemActivity.class);
        RecyclerView mv = item.findViewById(R.id.layout_recyclerview);
        waitFor(() -> mv.getAdapter().getItemCount() == 12);
        mv.scrollToPosition(11);
        pull(item, -600);
        waitFor(() -> mv.getAdapter().getItemCount() == 14);

        // A settled month hides its arrears status, while row 3 (2020-07) shows 885.00 owed and a
        // back-pay button.
        assertEquals(View.GONE, row(mv, 0).findViewById(R.id.order_arrearsStatus).getVisibility());
        View arrears = row(mv, 3);
        assertTrue(texts(arrears).containsAll(Arrays.asList("2020-07", "欠费金额：", "885.00元", "补缴")));
        arrears.findViewById(R.id.bj_btn).performClick();
        waitFor(() -> NO_WECHAT.equals(ShadowToast.getTextOfLatestToast()));
        JsonObject pay = lastPayOrder();
        // The back-pay order refers to order bx01 and month m04. The stored month keeps 欠费, since
        // paying has only been started.
        assertEquals("社保补缴 bx01-m04 885.00 未支付", str(pay, "kind") + " " + str(pay, "refId") + " " + str(pay, "totalFee") + " " + str(pay, "payState"));
        assertEquals("欠费", str(months.get(3).getAsJsonObject(), "arrearsStatus"));
    }

    @Test
    public void taxCalculatorComputesFromCityRowsAndCreatesUnpaidOrder() throws Exception {
        // The default city has five tax rows.
        MyTaxationActivity a = fromHome(R.id.home_tv_my_taxation, MyTaxationActivity.class);
        ViewGroup rows = a.findViewById(R.id.insurance_layout_nsbl);
        waitFor(() -> rows.getChildCount() == 5);
        assertEquals("北京市-北京市", text(a, R.id.insurance_tv_city));

        // Calculating with no amount is refused.
        a.findViewById(R.id.calculation_btn).performClick();
        assertEquals("请输入正确金额", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // Picks 2 then 0 choose 广东省-广州市, which has four rates.
        a.findViewById(R.id.insurance_layout_city).performClick();
        pick(2);
        pick(0);
        waitFor(() -> rows.getChildCount() == 4);
        assertEquals(Arrays.asList("增值税", "1%", "城市维护建设税", "0.07%", "教育费附加", "0.03%", "个人所得税", "0.8%"), texts(rows));

        type(a, R.id.insurance_tv_je, "10000");
        a.findViewById(R.id.calculation_btn).performClick();
        // Four rates sum to 1 + 0.07 + 0.03 + 0.8 = 1.9%, and 10000 × 1.9% = 190.00.
        waitFor(() -> text(a, R.id.insurance_tv_zdjs).equals("190.00元"));

        a.findViewById(R.id.pay_btn).performClick();
        waitFor(() -> NO_WECHAT.equals(ShadowToast.getTextOfLatestToast()));
        JsonArray orders = backend.store().getAsJsonArray("taxOrders");
        JsonObject order = orders.get(orders.size() - 1).getAsJsonObject();
        // The order stores the city id, the input, the tax and the unpaid status.
        assertEquals("440100 10000.00 190.00 未支付", str(order, "csId") + " " + str(order, "inputMoney") + " " + str(order, "bsJe") + " " + str(order, "ddStatus"));
        JsonObject pay = lastPayOrder();
        assertEquals("税务订单 190.00 未支付", str(pay, "kind") + " " + str(pay, "totalFee") + " " + str(pay, "payState"));
    }

    @Test
    public void taxOrdersListAndLoadMore() throws Exception {
        JsonArray orders = backend.store().getAsJsonArray("taxOrders");
        // Four copies dated 2021-03-01 to 2021-03-04, so SW-T4 is newest and leads the first page
        // of five.
        for (int i = 1; i <= 4; i++) orders.add(copy(orders.get(1), "t" + i, "ddHao", "SW-T" + i, "ddSj", "2021-03-0" + i + " 09:00:00"));
        TaxationOrderActivity list = fromHome(R.id.home_tv_taxation_order, TaxationOrderActivity.class);
        RecyclerView rv = list.findViewById(R.id.layout_recyclerview);
        waitFor(() -> rv.getAdapter().getItemCount() == 5);
        assertTrue(texts(row(rv, 0)).containsAll(Arrays.asList("SW-T4", "2021-03-04", "未支付", "81.00元")));
        rv.scrollToPosition(4);
        // Loading more brings a sixth row, the oldest and already paid.
        pull(list, -600);
        waitFor(() -> rv.getAdapter().getItemCount() == 6);
        assertTrue(texts(row(rv, 5)).containsAll(Arrays.asList("SW202004100001", "2020-04-10", "已支付", "486.00元")));
    }

    @Test
    public void orderListsAnsweredWithoutResultOrRowsShowNoError() throws Exception {
        loginPerson();
        // Login first, because it posts to the backend directly; serveAnswers then redirects the
        // screens' requests.
        serveAnswers();
        Intent months = new Intent(RuntimeEnvironment.getApplication(), InsuranceOrderItemActivity.class).putExtra("id", "bx01");
        // A null result and a missing result must both be handled without an error alert on each
        // list screen.
        for (String body : new String[]{"{\"code\":200,\"result\":null}", "{\"code\":200}"}) {
            answer = body;
            assertNoErrorShown(start(InsuranceOrderActivity.class));
            assertNoErrorShown(start(InsuranceOrderItemActivity.class, months));
            assertNoErrorShown(start(TaxationOrderActivity.class));
        }
        // A result with a total but no rows is checked only on the tax list.
        answer = "{\"code\":200,\"result\":{\"total\":0}}";
        assertNoErrorShown(start(TaxationOrderActivity.class));
    }

    @Test
    public void amountsThatDoNotParseGetTheInvalidInputDialog() throws Exception {
        // "." is not a number, and must get the same dialog as an out-of-range value.
        loginPerson();
        MyInsuranceActivity insurance = start(MyInsuranceActivity.class);
        waitFor(() -> text(insurance, R.id.insurance_tv_zgjs).equals("28221元"));
        calculate(insurance, ".");
        assertEquals("请输入正确基数", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        MyTaxationActivity tax = start(MyTaxationActivity.class);
        waitFor(() -> ((ViewGroup) tax.findViewById(R.id.insurance_layout_nsbl)).getChildCount() == 5);
        type(tax, R.id.insurance_tv_je, ".");
        tax.findViewById(R.id.calculation_btn).performClick();
        assertEquals("请输入正确金额", dialogMessage());
    }

    @Test
    public void taxPayAfterPickingAnotherCityAsksToCalculateAgain() throws Exception {
        loginPerson();
        MyTaxationActivity a = start(MyTaxationActivity.class);
        ViewGroup rows = a.findViewById(R.id.insurance_layout_nsbl);
        waitFor(() -> rows.getChildCount() == 5);
        type(a, R.id.insurance_tv_je, "10000");
        a.findViewById(R.id.calculation_btn).performClick();
        // At base 10000 the default city's tax is 486.00.
        waitFor(() -> text(a, R.id.insurance_tv_zdjs).equals("486.00元"));
        a.findViewById(R.id.insurance_layout_city).performClick();
        pick(2);
        pick(0);
        waitFor(() -> rows.getChildCount() == 4);

        // The count proves below that no tax order is added.
        int orders = backend.store().getAsJsonArray("taxOrders").size();
        a.findViewById(R.id.pay_btn).performClick();
        // Waits until the screen reports no open dialog, then expects the alert asking to
        // calculate again.
        waitFor(() -> a.getDialogInt() == 0);
        assertEquals("请先计算税额", dialogMessage());
        assertEquals(orders, backend.store().getAsJsonArray("taxOrders").size());
    }

    @Test
    public void appendedPagesAreReportedAsInsertedRows() {
        Context c = RuntimeEnvironment.getApplication();
        // The adapters are built on their own, without a screen.
        TaxationOrderAdapter tax = new TaxationOrderAdapter(c);
        InsuranceOrderAdapter orders = new InsuranceOrderAdapter(c);
        InsuranceOrderItemAdapter months = new InsuranceOrderItemAdapter(c);
        // notices records only ranged inserts and changes. A whole-set notice, which setData may
        // send, would not appear, so the only expected entry is addData's "inserted 3+3": three
        // rows after the first three.
        List<List<String>> seen = Arrays.asList(notices(tax), notices(orders), notices(months));
        // Each call gets its own deep copy, so no two calls share an array.
        JsonArray page = JsonParser.parseString("[{}, {}, {}]").getAsJsonArray();
        tax.setData(page.deepCopy());
        tax.addData(page.deepCopy());
        orders.setData(page.deepCopy());
        orders.addData(page.deepCopy());
        months.setData(page.deepCopy());
        months.addData(page.deepCopy());
        assertEquals(Collections.nCopies(3, Collections.singletonList("inserted 3+3")), seen);
    }

    @Test
    public void payResultShowsOutcomeOfErrCodeAndCloses() {
        // Each errCode with the toast it must produce.
        String[][] cases = {{"0", "支付完成"}, {"-2", "您已取消支付"}, {"-1", "支付发生错误，请重试"}};
        for (String[] c : cases) {
            // The response is packed into a bundle with the SDK's message token and sent to
            // WXPayEntryActivity through the SDK. That start is then taken from the application
            // and run.
            PayResp resp = new PayResp();
            resp.errCode = Integer.parseInt(c[0]);
            resp.prepayId = "wx0001";
            Bundle bundle = new Bundle();
            resp.toBundle(bundle);
            bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
            MMessageActV2.Args args = new MMessageActV2.Args();
            args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
            args.targetClassName = WXPayEntryActivity.class.getName();
            args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
            args.bundle = bundle;
            assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
            WXPayEntryActivity a = start(WXPayEntryActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // The screen closes right after its toast.
            assertTrue(a.isFinishing());
        }
    }

    // ---- helpers ----

    private <T extends Activity> T fromHome(int id, Class<T> cls) throws Exception {
        // Logs in, opens home, taps the shortcut and follows the started activity.
        loginPerson();
        MainActivity main = startMain();
        main.findViewById(id).performClick();
        return follow(main, cls);
    }

    private static void calculate(Activity a, String amount) {
        // Types the base and presses calculate; both calculators use these ids.
        type(a, R.id.insurance_tv_jishu, amount);
        a.findViewById(R.id.calculation_btn).performClick();
    }

    /** Waits until the screen's requests are answered; no error dialog may have opened. */
    private static void assertNoErrorShown(BaseActivity a) {
        // The screen's dialog counter at 0 marks its requests as answered. A null latest alert
        // means no alert opened at any point in this test.
        waitFor(() -> a.getDialogInt() == 0);
        assertNull(a.getClass().getSimpleName(), ShadowAlertDialog.getLatestAlertDialog());
    }

    private static List<String> choices() {
        // The items of the latest alert's list, as strings, in order.
        ListAdapter adapter = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) out.add(adapter.getItem(i).toString());
        return out;
    }

    private static void pick(int item) {
        // Runs the looper after the click, so the next dialog or request is started before the
        // caller checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the refresh layout by dy pixels (down: refresh, up: load more) and lets go. */
    private static void pull(Activity a, int dy) {
        // Frames are paused, so the clock is advanced first and the layout settles before the
        // drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        drag(a.findViewById(R.id.mRefreshLayout), dy);
    }

    private static JsonObject copy(JsonElement row, String id, String... fields) {
        // A deep copy with a new id and overridden fields. fields must alternate name and value.
        JsonObject o = row.getAsJsonObject().deepCopy();
        o.addProperty("id", id);
        for (int i = 0; i < fields.length; i += 2) o.addProperty(fields[i], fields[i + 1]);
        return o;
    }

    private JsonObject lastPayOrder() {
        // The newest pay order is the last element; an empty table throws.
        JsonArray pays = backend.store().getAsJsonArray("payOrders");
        return pays.get(pays.size() - 1).getAsJsonObject();
    }

    private static String str(JsonObject o, String field) {
        // A missing field throws, which fails the test.
        return o.get(field).getAsString();
    }
}
