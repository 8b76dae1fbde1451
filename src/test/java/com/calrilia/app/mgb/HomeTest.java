/*
 * Checks the home page, and each screen it opens, against the backend's seed data. List sizes are
 * read from adapters, texts from the visible view tree, and each screen change is followed through
 * the activity that the click started. Most tests need a logged-in user for the screens they read;
 * the news and introduction tests run without one. The two update tests restart the backend
 * offering a newer version. One lets the download finish and inspects the saved file and the
 * installer intent. The other stops the backend during the update and expects a network failure
 * dialog.
 */
package com.calrilia.app.mgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calrilia.app.mgb.utils.FileUtil;
import com.calrilia.app.mgb.view.NoScrollViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipFile;

/**
 * Home and what it opens: notices, news, company introduction, customer service, about with its
 * agreement pages, and the update download from About.
 */
public class HomeTest extends AppHarness {

    /**
     * Counts adapter items, not laid-out rows, so it can be polled before layout happens.
     */
    private static int rows(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /**
     * The click goes to the row's new_layout child, not to itemView. The position must already
     * have a view holder, so callers wait for the row to be laid out first.
     */
    private static void tapRow(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.new_layout).performClick();
    }

    /**
     * Passes once every wanted text is among the visible texts; order and extra texts are ignored.
     */
    private static void waitForTexts(Activity a, String... wanted) {
        waitFor(() -> texts(a).containsAll(Arrays.asList(wanted)));
    }

    @Test
    public void homeShowsBannerTasksAndNoticesAndItsShortcutsSwitchTabs() throws Exception {
        // The login is needed for the name read on the My tab at the end.
        loginPerson();
        MainActivity main = startMain();
        RecyclerView tasks = main.findViewById(R.id.layout_zx_work);
        RecyclerView notices = main.findViewById(R.id.layout_zx_new);
        ViewGroup banner = main.findViewById(R.id.home_banner);
        // Banner, tasks and notices arrive separately, so one condition waits for all three. The
        // banner's single child is its ViewPager.
        waitFor(() -> rows(tasks) == 8 && rows(notices) == 5 && banner.getChildCount() == 1);
        assertEquals(3, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());
        waitForTexts(main, "小区外墙清洗", "园区道路标线施工", "端午节假期客服安排");
        assertEquals("关于平台实名认证的通知", text(main, R.id.home_tv_message_top));

        // The top notice and a notice row both open ZxxqActivity, showing that notice's title and
        // body.
        main.findViewById(R.id.home_tv_message_top_layout).performClick();
        ZxxqActivity top = follow(main, ZxxqActivity.class);
        waitForTexts(top, "关于平台实名认证的通知", "为保障账户安全，请尚未完成实名认证的用户尽快在“修改注册信息”中上传身份证件照片。");

        tapRow(notices, 1);
        ZxxqActivity row = follow(main, ZxxqActivity.class);
        waitForTexts(row, "端午节假期客服安排", "端午节假期期间客服热线正常值守，工作时间为9:00至17:00。");

        // The more-tasks shortcut goes to page 1 and the My shortcut to page 3. Home is selected
        // again in between because the shortcuts sit on page 0.
        NoScrollViewPager pager = main.findViewById(R.id.main_pager);
        main.findViewById(R.id.home_zxrw_more_tv).performClick();
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.main_tab_item_home).performClick();
        main.findViewById(R.id.home_tv_my).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals("张三", text(main, R.id.my_xm_tv));
    }

    @Test
    public void newsLoadsPageByPageSearchesAndOpensARow() {
        MainActivity main = startMain();
        main.findViewById(R.id.home_zxzx_more_tv).performClick();
        NewsActivity news = follow(main, NewsActivity.class);
        RecyclerView list = news.findViewById(R.id.layout_zx_new);
        View refresh = news.findViewById(R.id.mRefreshLayout);
        // The first page holds 10 rows. The list must be laid out before the scroll below can move
        // it.
        waitFor(() -> rows(list) == 10 && list.isLaidOut());
        // The observer is registered only after the first page, so it records nothing but the
        // load-more. "inserted 10+2" means two rows were appended after the first ten, with no
        // change notice for the rows already there.
        List<String> seen = notices(list.getAdapter());

        // The list is scrolled to the end first, because an upward drag there loads more.
        list.scrollBy(0, 100000);
        waitFor(() -> !list.canScrollVertically(1));
        drag(refresh, -600);
        waitFor(() -> rows(list) == 12);
        assertEquals(Collections.singletonList("inserted 10+2"), seen);
        // At the top, a downward drag refreshes, bringing the list back to a single page of 10.
        list.scrollBy(0, -100000);
        waitFor(() -> !list.canScrollVertically(-1));
        drag(refresh, 600);
        waitFor(() -> rows(list) == 10);

        // An empty search is refused with a toast.
        news.findViewById(R.id.new_btn).performClick();
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        type(news, R.id.news_et, "简历");
        news.findViewById(R.id.new_btn).performClick();
        // The search for 简历 is expected to match exactly one row, which is then laid out.
        waitFor(() -> rows(list) == 1 && list.findViewHolderForAdapterPosition(0) != null);
        waitForTexts(news, "如何写好一份求职简历");

        tapRow(list, 0);
        ZxxqActivity detail = follow(news, ZxxqActivity.class);
        waitForTexts(detail, "如何写好一份求职简历", "简历应突出与岗位相关的工作经历和技能证书，内容真实、简洁。");
    }

    @Test
    public void introductionAndCustomerServiceShowTheirNotices() {
        MainActivity main = startMain();
        main.findViewById(R.id.home_tv_introduce).performClick();
        IntroductionActivity intro = follow(main, IntroductionActivity.class);
        waitForTexts(intro, "公司简介", "平台简介", "本平台为灵活就业人员提供任务承接、职位招聘、社保代缴和税务代办等一站式服务。");

        main.findViewById(R.id.home_tv_customer).performClick();
        KfActivity kf = follow(main, KfActivity.class);
        waitForTexts(kf, "客服", "联系客服", "客服热线：400-000-0000\n服务时间：工作日9:00-18:00\n邮箱：service@example.com");
        ImageView picture = kf.findViewById(R.id.kf_iv);
        // The image arrives as a bitmap, and the assertion requires its intrinsic width to be
        // twice its height.
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
        assertEquals(2 * picture.getDrawable().getIntrinsicHeight(), picture.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void aboutShowsVersionOpensAgreementsAndFindsNoNewerVersion() throws Exception {
        // About is reached from the My tab.
        loginPerson();
        MainActivity main = startMain();
        main.findViewById(R.id.main_tab_item_my).performClick();
        main.findViewById(R.id.tv_xtgl_about).performClick();
        AboutActivity about = follow(main, AboutActivity.class);
        assertEquals("Version 1.0.0", text(about, R.id.tv_banben));

        // Titles and URLs, in the same order as ids.
        String[][] pages = {{"用户协议", "http://www.company.example/yonghuxieyi.html"}, {"隐私说明", "http://www.company.example/yinsishuoming.html"}};
        int[] ids = {R.id.yhxy, R.id.yszc};
        for (int i = 0; i < ids.length; i++) {
            about.findViewById(ids[i]).performClick();
            WebActivity web = follow(about, WebActivity.class);
            assertEquals(pages[i][0], text(web, R.id.common_title_text));
            // The WebView shadow records the last URL that the page loaded.
            assertEquals(pages[i][1], shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
        }

        // The seed data offers version 3, the app's own, so the check ends in a toast and no
        // alert.
        about.findViewById(R.id.jcxbb).performClick();
        waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
    }

    @Test
    public void aboutDownloadsTheNewerVersionAndHandsItToTheInstaller() throws Exception {
        // Restarts the backend with versionCode 4 in its seed.
        offerNewerVersion();

        AboutActivity about = start(AboutActivity.class);
        about.findViewById(R.id.jcxbb).performClick();
        assertEquals("检测到有新版本，请更新！", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // The installer intent appears once the download has finished, and only then is the
        // progress dialog inspected.
        waitFor(() -> shadowOf(about).peekNextStartedActivity() != null);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        ProgressBar bar = progress.findViewById(R.id.update_pb);
        // The bar must have a positive maximum and be full.
        assertTrue(bar.getMax() > 0 && bar.getProgress() == bar.getMax());
        assertEquals("100.00%", ((TextView) progress.findViewById(R.id.tv_update)).getText().toString());

        File apk = new File(FileUtil.getSaveFilePath(about, "downfile"), "mgb.apk");
        // The saved file's size equals the bar maximum, so the bar counts bytes.
        assertEquals(bar.getMax(), apk.length());
        // The file must be a zip whose version.txt names versionCode=4, which shows the offered
        // version was downloaded.
        try (ZipFile zip = new ZipFile(apk)) {
            String version = new Scanner(zip.getInputStream(zip.getEntry("version.txt")), "UTF-8").useDelimiter("\\A").next();
            assertTrue(version, version.contains("versionCode=4"));
        }
        // The installer gets a view intent with the package MIME type, a content URI from the
        // app's file provider with read permission granted, and About finishes.
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("content://com.calrilia.app.mgb.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/mgb.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(about.isFinishing());
    }

    @Test
    public void failedUpdateDownloadInAboutClosesItsProgressAndSaysSo() throws Exception {
        offerNewerVersion();
        AboutActivity about = start(AboutActivity.class);
        about.findViewById(R.id.jcxbb).performClick();
        // The backend is stopped after the update prompt and before it is confirmed, so the
        // download fails.
        AlertDialog progress = updateWhileBackendIsDown();
        assertEquals("网络连接失败，请检查！", dialogMessage());
        // The failure must also close the progress dialog.
        assertFalse(progress.isShowing());
    }
}
