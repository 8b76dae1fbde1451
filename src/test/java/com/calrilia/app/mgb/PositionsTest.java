/*
 * Drives the positions screens through the main activity: the positions tab with paging on
 * pull-up, refresh on pull-down and search, applying from a position's detail screen, and the list
 * of applied positions reached from home. openPositionsTab clicks the tab and waits for the first
 * page of ten rows before any row is read. Each test then checks row texts and the backend store's
 * "positionApplies" array, which applied() filters by user and which the last test seeds before
 * the main activity starts.
 */
package com.calrilia.app.mgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.calrilia.app.mgb.fragment.PositionFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Positions: the positions tab with paging and search, applying from a row, and the applied positions from home.
 */
public class PositionsTest extends AppHarness {

    private static void pullUpAtEnd(View layout, RecyclerView list) {
        // Scrolling to the last item and waiting until the list cannot scroll further down makes
        // the upward drag of 400 act as a pull-up at the end rather than a plain scroll, so it
        // loads the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> !list.canScrollVertically(1));
        drag(layout, -400);
    }

    private static View positionsPage(MainActivity main) {
        return fragment(main, PositionFragment.class).requireView();
    }

    private static RecyclerView openPositionsTab(MainActivity main) {
        main.findViewById(R.id.main_tab_item_position).performClick();
        RecyclerView list = positionsPage(main).findViewById(R.id.layout_recyclerview);
        // Waiting for ten rows means the first page's request has answered before callers read any
        // row.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        return list;
    }

    @Test
    public void positionsTabPagesRefreshesAndSearches() {
        MainActivity main = startMain();
        RecyclerView list = openPositionsTab(main);
        View refresh = positionsPage(main).findViewById(R.id.mRefreshLayout);
        assertEquals(Arrays.asList("绿化工", "2020-05-12", "3人", "园林绿化", "1-3年", "初中及以下"), texts(row(list, 0)));
        // Once the next page arrives, seen must hold a single notice, "inserted 10+2", so the two
        // new rows were appended after the first ten rather than the list being rebuilt.
        List<String> seen = notices(list.getAdapter());
        pullUpAtEnd(refresh, list);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals(Collections.singletonList("inserted 10+2"), seen);
        assertEquals("保洁员", texts(row(list, 11)).get(0));
        list.scrollToPosition(0);
        // The list must be at its top so the downward drag is taken as a refresh, which reloads
        // only the first page and drops the count from 12 back to 10.
        waitFor(() -> !list.canScrollVertically(-1));
        drag(refresh, 400);
        waitFor(() -> list.getAdapter().getItemCount() == 10);

        EditText search = positionsPage(main).findViewById(R.id.position_et);
        // Clicking the search field starts the search; with the field empty it only shows a toast.
        search.performClick();
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        search.setText("物流");
        search.performClick();
        // The query "物流" narrows the list to two rows.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("仓库管理员", texts(row(list, 1)).get(0));
    }

    @Test
    public void applyFromARowIsRecordedOnceOnly() throws Exception {
        JsonObject user = loginPerson();
        MainActivity main = startMain();
        RecyclerView list = openPositionsTab(main);
        row(list, 0).performClick();
        PositionItemActivity item = follow(main, PositionItemActivity.class);
        waitFor(() -> texts(item).contains("园林绿化/绿化工"));
        assertTrue(texts(item).containsAll(Arrays.asList("示例园林工程有限公司", "负责园区绿植修剪与浇灌。")));
        apply(item);
        // A successful application closes the detail screen.
        waitFor(item::isFinishing);
        assertEquals("投递成功！", ShadowToast.getTextOfLatestToast());
        // The first row's position is stored as "p12".
        assertTrue(applied(user).contains("p12"));

        // p02 was applied for already: the backend refuses and the screen stays
        PositionItemActivity again = start(PositionItemActivity.class,
                new android.content.Intent(main, PositionItemActivity.class).putExtra("id", "p02").putExtra("ck", 0));
        // The store already holds an application to "p02" for this user, so the backend refuses it
        // and the detail screen stays open.
        apply(again);
        assertEquals("您已投递过该职位", dialogMessage());
        assertFalse(again.isFinishing());
        // Two entries remain: the existing "p02" and the new "p12". The refused attempt added
        // none.
        assertEquals(2, applied(user).size());
    }

    /** 投递, then 确定 in the confirm dialog (its button message waits behind the next frame). */
    private static void apply(PositionItemActivity item) {
        item.findViewById(R.id.save_btn).performClick();
        assertEquals("确定应聘该职位吗?", dialogMessage());
        // The confirm dialog is captured before its button is clicked, so the wait watches that
        // same dialog close even if another dialog, such as a refusal, becomes the latest.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !confirm.isShowing());
    }

    /**
     * Collects the position ids of every "positionApplies" entry whose userId equals the user's
     * id, in store order, keeping duplicates.
     */
    private List<String> applied(JsonObject user) {
        List<String> ids = new java.util.ArrayList<>();
        for (JsonElement a : backend.store().getAsJsonArray("positionApplies")) {
            JsonObject o = a.getAsJsonObject();
            if (o.get("userId").getAsString().equals(user.get("id").getAsString())) ids.add(o.get("zhiweiId").getAsString());
        }
        return ids;
    }

    @Test
    public void investedPositionsArePagedAndOpenReadOnly() throws Exception {
        JsonObject user = loginPerson();
        JsonArray applies = backend.store().getAsJsonArray("positionApplies");
        // Seeds p01 to p12 but skips p02, which the store already holds for this user: 11 new
        // entries plus that one make 12, enough for a page of ten and a second page of two.
        for (int i = 1; i <= 12; i++) {
            if (i == 2) continue;
            JsonObject a = new JsonObject();
            a.addProperty("id", "t" + i);
            // For example, i = 7 gives id "t7", position "p07" and create date "2020-07-07
            // 10:00:00".
            a.addProperty("zhiweiId", String.format("p%02d", i));
            a.addProperty("userId", user.get("id").getAsString());
            a.addProperty("createDate", String.format("2020-07-%02d 10:00:00", i));
            applies.add(a);
        }
        MainActivity main = startMain();
        main.findViewById(R.id.home_tv_invested_information).performClick();
        InvestedInfoActivity invested = follow(main, InvestedInfoActivity.class);
        RecyclerView list = invested.findViewById(R.id.layout_recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        // Rows on this screen end with the "查看" button text.
        assertEquals(Arrays.asList("绿化工", "2020-05-12", "3人", "园林绿化", "1-3年", "初中及以下", "查看"), texts(row(list, 0)));
        List<String> seen = notices(list.getAdapter());
        pullUpAtEnd(invested.findViewById(R.id.mRefreshLayout), list);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals(Collections.singletonList("inserted 10+2"), seen);
        assertEquals("仓库管理员", texts(row(list, 11)).get(0));

        // The last row's "查看" button opens that position's detail screen, which hides the apply
        // button here.
        row(list, 11).findViewById(R.id.chakan).performClick();
        PositionItemActivity item = follow(invested, PositionItemActivity.class);
        waitFor(() -> texts(item).contains("物流运输/仓库管理员"));
        assertEquals(View.GONE, item.findViewById(R.id.save_btn).getVisibility());
    }
}
