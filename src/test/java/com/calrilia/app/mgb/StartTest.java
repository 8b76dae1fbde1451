package com.calrilia.app.mgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.TextView;

import com.calrilia.app.mgb.view.NoScrollViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * The start of the app: the launcher's update check against the backend, then MainActivity and its four tabs.
 */
public class StartTest extends AppHarness {

    private Activity splash() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return start(SplashActivity.class);
    }

    @Test
    public void splashChecksForUpdateThenMainShowsHomeFromBackend() {
        Activity splash = splash();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = follow(splash, MainActivity.class);
        waitFor(() -> texts(main).contains("小区外墙清洗") && texts(main).contains("关于平台实名认证的通知"));
        assertTrue(((TextView) main.findViewById(R.id.home_tv_message_top)).getText().length() > 0);
        assertTrue(((android.view.ViewGroup) main.findViewById(R.id.home_banner)).getChildCount() > 0);
    }

    @Test
    public void tabsSwitchThePages() throws Exception {
        loginPerson();
        MainActivity main = startMain();
        NoScrollViewPager pager = main.findViewById(R.id.main_pager);
        int[] tabs = {R.id.main_tab_item_work, R.id.main_tab_item_position, R.id.main_tab_item_my, R.id.main_tab_item_home};
        int[] pages = {1, 2, 3, 0};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            waitFor(() -> true);
            assertEquals(pages[i], pager.getCurrentItem());
        }
        // The my tab checked the login and filled the page from the stored user.
        waitFor(() -> texts(main).contains("张三"));
    }

    @Test
    public void newerVersionOnTheBackendShowsTheUpdateDialog() throws Exception {
        offerNewerVersion();
        Activity splash = splash();
        assertEquals("检测到有新版本，请更新！", dialogMessage());
        assertTrue(shadowOf(splash).peekNextStartedActivity() == null);
    }

    @Test
    public void unreachableBackendShowsTimeoutAlert() {
        backend.stop();
        splash();
        assertEquals("网络连接失败，请检查！", dialogMessage());
        assertEquals("请求超时", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
