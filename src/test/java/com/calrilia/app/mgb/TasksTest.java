/*
 * Tests the task flows against the harness's backend store. It covers the task list's paging,
 * refresh and search, the accept and bid buttons on the home and task rows, the user's own
 * applications with their proof-photo upload, and the history list. Tests set up rows through
 * storeRow and backend.store() before acting, then read the store back to check what the app sent.
 * Where serveAnswers is called, the answer field gives the screen a fixed reply body. Helpers
 * reduce a list to one comparable string of button text, colour and tap message; they also drag
 * lists to refresh or load more and feed freshly drawn images to the picker.
 */
package com.calrilia.app.mgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrilia.app.mgb.consts.User;
import com.calrilia.app.mgb.fragment.HomeFragment;
import com.calrilia.app.mgb.fragment.TaskFragment;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.IntFunction;

import javax.imageio.ImageIO;

public class TasksTest extends AppHarness {
    /**
     * Each constant is a state button's colour as six hex digits, in the form states prints it,
     * followed by the dialog message a tap opens.
     */
    private static final String ACCEPT = "1692FA确定接受此订单吗?", BID = "1692FA确定投标吗?";

    /**
     * Holds the images that pick writes; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void taskListPagesRefreshesAndSearches() {
        TaskFragment f = fragment(tasksTab(), TaskFragment.class);
        RecyclerView rv = f.requireView().findViewById(R.id.layout_recyclerview);
        // The first page holds 10 rows. seen collects the adapter's change notices from this point
        // on.
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        List<String> seen = notices(rv.getAdapter());
        pull(f.requireView().findViewById(R.id.mRefreshLayout), rv, true);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
        // Loading more must give one insert of 2 rows at position 10, not a reload of the whole
        // list.
        assertEquals(Collections.singletonList("inserted 10+2"), seen);
        // Row 11, the last of the 12, comes from the second page.
        assertEquals("写字楼日常保洁", ((TextView) row(rv, 11).findViewById(R.id.task_name)).getText().toString());
        pull(f.requireView().findViewById(R.id.mRefreshLayout), rv, false);
        // Refreshing returns the list to the first page of 10.
        waitFor(() -> rv.getAdapter().getItemCount() == 10);

        EditText search = f.requireView().findViewById(R.id.task_et);
        search.performClick();
        // Tapping an empty search box shows a toast instead of searching.
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        search.setText("家政");
        search.performClick();
        // Searching for the entered word narrows the list to 3 rows, led by a task also seen on
        // the home page.
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals("小区外墙清洗", ((TextView) row(rv, 0).findViewById(R.id.task_name)).getText().toString());
    }

    @Test
    public void bothTaskAdaptersFollowStateRules() {
        MainActivity a = startMain();
        RecyclerView home = fragment(a, HomeFragment.class).requireView().findViewById(R.id.layout_zx_work);
        RecyclerView tasks = fragment(a, TaskFragment.class).requireView().findViewById(R.id.layout_recyclerview);
        // Home shows 8 tasks and the task tab 10, so both adapters are checked against the same
        // rows.
        waitFor(() -> home.getAdapter().getItemCount() == 8 && tasks.getAdapter().getItemCount() == 10);
        String open = "申请中" + ACCEPT + ";";
        // The expected rows in order are four open tasks, one in progress, one done, one ended and
        // one tender. The done and ended rows are grey 999999 and open no dialog, so nothing
        // follows their colour.
        assertEquals(open + open + open + open + "进行中FDBB44;已完成999999;已结束999999;招标中" + BID + ";",
                states(home, i -> row(home, i).findViewById(R.id.task_state)));
        int blue = R.drawable.task_cz_bg_shenqing, grey = R.drawable.task_cz_bg_yiwancheng;
        // Backgrounds follow the same rows: shenqing for open and tender rows, fenpei for the one
        // in progress, yiwancheng for done and ended.
        int[] bg = {blue, blue, blue, blue, R.drawable.task_cz_bg_fenpei, grey, grey, blue};
        for (int i = 0; i < 8; i++) {
            assertEquals(bg[i], shadowOf(row(home, i).findViewById(R.id.task_state).getBackground()).getCreatedFromResId());
        }
        // The task tab's rows, bound one after another through a single holder, must read as fresh
        // rows do. An open row bound after a grey or tender row must not keep that row's colour,
        // text or tap.
        assertEquals(open + open + open + open + "进行中FDBB44;已完成999999;已结束999999;招标中" + BID + ";招标中" + BID + ";" + open,
                states(tasks, rebound(tasks)));
        // Home rows rebound through one holder must give the same string as its laid-out rows
        // above.
        assertEquals(open + open + open + open + "进行中FDBB44;已完成999999;已结束999999;招标中" + BID + ";", states(home, rebound(home)));
    }

    /** One holder rebound row after row, as the list recycles its rows while scrolling and searching. */
    private static IntFunction<TextView> rebound(RecyclerView rv) {
        // View type 0 serves every row. The holder is never attached to the list, so only
        // bindViewHolder changes its views.
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        return i -> {
            rv.getAdapter().bindViewHolder(h, i);
            return h.itemView.findViewById(R.id.task_state);
        };
    }

    @Test
    public void acceptTaskFromBothTabsOrLogin() throws Exception {
        // With no stored user, a tap still asks for confirmation; the relogin alert comes after
        // OK, and its own OK opens LoginActivity.
        User.setUser(RuntimeEnvironment.getApplication(), null);
        MainActivity out = tasksTab();
        RecyclerView rv = fragment(out, TaskFragment.class).requireView().findViewById(R.id.layout_recyclerview);
        row(rv, 0).findViewById(R.id.task_state).performClick();
        assertEquals("确定接受此订单吗?", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("请重新登录!", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());

        loginPerson();
        MainActivity a = tasksTab();
        RecyclerView tasks = fragment(a, TaskFragment.class).requireView().findViewById(R.id.layout_recyclerview);
        RecyclerView home = fragment(a, HomeFragment.class).requireView().findViewById(R.id.layout_zx_work);
        // Accepting from the task tab's first row and from the home tab's second row must both
        // reach the backend.
        for (View button : new View[]{row(tasks, 0).findViewById(R.id.task_state), row(home, 1).findViewById(R.id.task_state)}) {
            button.performClick();
            assertEquals("确定接受此订单吗?", dialogMessage());
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
            assertEquals("接单成功！", dialogMessage());
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        }
        // The two accepts stored applications for t12 and t11, awaiting approval and tied to the
        // logged-in user.
        assertEquals("待审批", storeRow("taskApplies", "taskId", "t12").get("applyState").getAsString());
        assertEquals("u1001", storeRow("taskApplies", "taskId", "t11").get("userId").getAsString());
        a.findViewById(R.id.home_tv_task_received).performClick();
        MyTaskActivity mine = follow(a, MyTaskActivity.class);
        // The accepted tasks then appear by name in the user's own task list.
        waitFor(() -> texts(mine).containsAll(Arrays.asList("小区外墙清洗", "家用空调安装")));
    }

    @Test
    public void bidOnTenderOrGetRefused() throws Exception {
        loginPerson();
        MainActivity a = tasksTab();
        RecyclerView rv = fragment(a, TaskFragment.class).requireView().findViewById(R.id.layout_recyclerview);
        // The row's view is taken before t04 is ended in the store. It therefore still offers a
        // bid that the backend refuses.
        View closed = row(rv, 8).findViewById(R.id.task_state);
        storeRow("tasks", "id", "t04").addProperty("taskState", "已结束");
        closed.performClick();
        assertEquals("确定投标吗?", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("该任务不在招标中", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // After the refusal, no tender screen opens.
        assertTrue(shadowOf(a).peekNextStartedActivity() == null);

        row(rv, 7).findViewById(R.id.task_state).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Row 7 is still a tender, so confirming opens TenderInfoActivity once the reply arrives.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        TenderInfoActivity t = follow(a, TenderInfoActivity.class);
        EditText count = t.findViewById(R.id.tender_tv_rysl), quals = t.findViewById(R.id.tender_tv_zzsm);
        // The last dialog shown before saving. The assertSame below proves that neither refused
        // form opened a request's progress dialog.
        Dialog lastShown = ShadowDialog.getLatestDialog();
        quals.setText("三级资质");
        t.findViewById(R.id.save_btn).performClick();
        assertEquals("请输入人员数量", ShadowToast.getTextOfLatestToast());
        count.setText("12");
        // A single space counts as empty qualifications.
        quals.setText(" ");
        t.findViewById(R.id.save_btn).performClick();
        assertEquals("请输入资质说明", ShadowToast.getTextOfLatestToast());
        assertSame("a request's progress dialog showed", lastShown, ShadowDialog.getLatestDialog());
        quals.setText("三级资质");
        t.findViewById(R.id.save_btn).performClick();
        // A complete form is sent and the screen finishes; the stored bid then holds the state,
        // the count and the text as entered.
        waitFor(t::isFinishing);
        assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());
        JsonObject bid = storeRow("taskBids", "taskId", "t05");
        assertEquals("已提交 12 三级资质", bid.get("bidState").getAsString() + " " + bid.get("ryslqk").getAsString() + " " + bid.get("zzsm").getAsString());
    }

    @Test
    public void myApplicationsShowStatesAndFollowTapRules() throws Exception {
        loginPerson();
        MainActivity a = startMain();
        a.findViewById(R.id.home_tv_task_received).performClick();
        MyTaskActivity m = follow(a, MyTaskActivity.class);
        RecyclerView rv = m.findViewById(R.id.layout_recyclerview);
        // The user's four applications, in the order names lists them.
        waitFor(() -> rv.getAdapter().getItemCount() == 4);
        int red = m.getColor(R.color.red), green = m.getColor(R.color.green);
        String[] names = {"快递包裹分拣", "写字楼日常保洁", "商场开业活动礼仪", "客户资料数据录入"};
        String[] states = {"待审批", "发布中", "已审批通过", "已审批通过"};
        // taps holds the dialog each row's tap opens, or null where the tap opens the photo upload
        // instead. The first two states are red and the last two green.
        String[] taps = {"您的申请还未通过审批,请通过审批后上传任务证明!", null, "此任务不需要上传任务证明", "此流程节点不允许上传或者修改任务证明"};
        for (int i = 0; i < 4; i++) {
            View r = row(rv, i);
            TextView state = r.findViewById(R.id.home_rw_taskState);
            assertEquals(names[i], ((TextView) r.findViewById(R.id.home_rw_taskName)).getText().toString());
            assertEquals(states[i], state.getText().toString());
            assertEquals(i < 2 ? red : green, state.getCurrentTextColor());
            r.performClick();
            if (taps[i] == null) {
                // The row with no dialog opens RwImageActivity for task t01.
                assertEquals("t01", follow(m, RwImageActivity.class).getIntent().getStringExtra("taskId"));
            } else {
                assertEquals(taps[i], dialogMessage());
                clickDialogButton(AlertDialog.BUTTON_POSITIVE);
            }
        }
    }

    @Test
    public void myApplicationsLoadMoreAndRowsWithoutUploadFlag() throws Exception {
        loginPerson();
        // Ten copies of a01 plus the user's four applications make 14 rows: a first page of 10,
        // then 4 more.
        copyApplication("a01", "m");
        MyTaskActivity m = start(MyTaskActivity.class);
        RecyclerView rv = m.findViewById(R.id.layout_recyclerview);
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        List<String> seen = notices(rv.getAdapter());
        pull(m.findViewById(R.id.mRefreshLayout), rv, true);
        waitFor(() -> rv.getAdapter().getItemCount() == 14);
        assertEquals(Collections.singletonList("inserted 10+4"), seen);

        serveAnswers();
        // A reply row with only id, name and state must still give the tap a dialog rather than
        // break it.
        answer = "{\"code\":200,\"result\":[{\"id\":\"t01\",\"taskName\":\"快递包裹分拣\",\"taskState\":\"发布中\"}]}";
        MyTaskActivity bare = start(MyTaskActivity.class);
        row(bare.findViewById(R.id.layout_recyclerview), 0).performClick();
        assertEquals("此任务不需要上传任务证明", dialogMessage());
    }

    @Test
    public void proofUploadAnsweredWithAnErrorPageShowsServiceError() throws Exception {
        serveAnswers();
        // The upload's reply is an HTML error page instead of JSON.
        answer = "<html>502 Bad Gateway</html>";
        RwImageActivity a = start(RwImageActivity.class, new Intent(RuntimeEnvironment.getApplication(), RwImageActivity.class).putExtra("taskId", "t01"));
        pick(a, "first.png");
        // Waits past the progress dialog for the alert that follows it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("服务错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // The grid keeps only its single starting child, so the failed image was not added.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.tu_layout)).getChildCount());
    }

    @Test
    public void proofPhotosUploadRemoveAndSave() throws Exception {
        loginPerson();
        RwImageActivity a = start(RwImageActivity.class, new Intent(RuntimeEnvironment.getApplication(), RwImageActivity.class).putExtra("taskId", "t01"));
        a.findViewById(R.id.save_btn).performClick();
        // Saving with no photos is refused before any request is made.
        assertEquals("请上传任务证明材料！", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        ViewGroup grid = a.findViewById(R.id.tu_layout);
        pick(a, "first.png");
        waitFor(() -> grid.getChildCount() == 2);
        pick(a, "second.png");
        waitFor(() -> grid.getChildCount() == 3);
        // Deleting the first photo removes it at once, leaving second.png and the starting child.
        grid.getChildAt(0).findViewById(R.id.register_image_del).performClick();
        assertEquals(2, grid.getChildCount());
        a.findViewById(R.id.save_btn).performClick();
        waitFor(a::isFinishing);
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        JsonObject proof = storeRow("taskApplies", "id", "a01");
        // Only the kept photo's stored name is saved, and its path ends in the task folder.
        assertEquals(storeRow("uploads", "originalName", "second.png").get("name").getAsString(), proof.get("picNames").getAsString());
        assertTrue(proof.get("picPaths").getAsString().endsWith("/task/"));
    }

    @Test
    public void historyListsAcceptedTasksPaged() throws Exception {
        loginPerson();
        // Ten copies of a03 give the history list more than one page: 10 rows first, 12 after
        // loading more.
        copyApplication("a03", "h");
        MainActivity a = startMain();
        a.findViewById(R.id.home_tv_historical_mission).performClick();
        HistoryTaskActivity h = follow(a, HistoryTaskActivity.class);
        RecyclerView rv = h.findViewById(R.id.layout_recyclerview);
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        // A row's first five texts are the name, then the labelled number and the labelled time.
        assertEquals(Arrays.asList("客户资料数据录入", "编号", "RW2020060007", "时间", "2020-06-20 17:30:00"), texts(row(rv, 0)).subList(0, 5));
        assertEquals("商场开业活动礼仪", ((TextView) row(rv, 1).findViewById(R.id.home_rw_taskName)).getText().toString());
        pull(h.findViewById(R.id.mRefreshLayout), rv, true);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
    }

    /** Ten copies of the application, ids prefix1 to prefix10, last updated on 2020-05-11 to 2020-05-20. */
    private void copyApplication(String id, String prefix) {
        for (int i = 1; i <= 10; i++) {
            // deepCopy leaves the source row untouched while the copy's id and date are
            // overwritten.
            JsonObject apply = storeRow("taskApplies", "id", id).deepCopy();
            apply.addProperty("id", prefix + i);
            // For i from 1 to 10, 10 + i is always two digits, so the day needs no padding.
            apply.addProperty("lastUpdateDate", "2020-05-" + (10 + i) + " 08:00:00");
            // The copy goes straight into the store's array, so the backend serves it along with
            // the existing rows.
            backend.store().getAsJsonArray("taskApplies").add(apply);
        }
    }

    private static MainActivity tasksTab() {
        MainActivity a = startMain();
        // The work tab shows the task list, and TaskFragment is looked up from this activity.
        a.findViewById(R.id.main_tab_item_work).performClick();
        return a;
    }

    /** Each row's state button: text, colour and the message of the dialog a tap opens. */
    private static String states(RecyclerView rv, IntFunction<TextView> button) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            TextView b = button.apply(i);
            // The latest dialog before the click is kept so that only a dialog this tap opened
            // counts.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            b.performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The colour is masked to its RGB bits and printed as six hex digits; for example
            // 0xFF1692FA becomes 1692FA.
            out.append(b.getText()).append(String.format("%06X", b.getCurrentTextColor() & 0xFFFFFF))
                    .append(d != before ? shadowOf(d).getMessage() : "").append(';');
            // Dismissing keeps this dialog from lingering under the next row's tap; when nothing
            // new opened, the earlier one is closed.
            if (d != null) d.dismiss();
        }
        return out.toString();
    }

    /** Drags the list at its bottom upwards (load more) or at its top downwards (refresh). */
    private static void pull(View layout, RecyclerView rv, boolean up) {
        // The edge row is looked up first, the last one when loading more and the first when
        // refreshing, so the drag starts at that end.
        row(rv, up ? rv.getAdapter().getItemCount() - 1 : 0);
        // A negative distance drags upward.
        drag(layout, up ? -500 : 500);
        // Idling runs the refresh or load-more work that the drag posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the image selector the screen's add button opens with a new small image. */
    private void pick(Activity a, String name) throws Exception {
        // newFile fails if the name was already used in this test, so each picked image needs its
        // own name.
        File file = tmp.newFile(name);
        // An 8 by 8 PNG of zero pixels, small enough to upload quickly.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        a.findViewById(R.id.register_add).performClick();
        // The add button opens the selector, and pickImage answers it with this file.
        pickImage(a, file);
    }
}
