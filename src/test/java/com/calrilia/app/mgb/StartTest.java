/*
 * Drives the app's launch path under Robolectric against the harness's backend. It covers the
 * splash screen's storage permission and update check, the alerts it shows when the backend offers
 * a newer version or cannot be reached, and MainActivity's tabs and home page. The splash helper
 * grants storage first so the splash goes straight to its check; the permission test calls start
 * directly to reach the permission screen instead. Tests that need a user call loginPerson before
 * MainActivity starts. Tests that change the backend do so before the splash starts, since its
 * dialogs are read right after starting.
 */
package com.calrilia.app.mgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.calrilia.app.mgb.view.NoScrollViewPager;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * The start of the app: the launcher's update check against the backend, then MainActivity and its four tabs.
 */
public class StartTest extends AppHarness {

    private Activity splash() {
        // Without this grant, the splash starts PermissionActivity instead of checking for an
        // update.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return start(SplashActivity.class);
    }

    @Test
    public void splashChecksForUpdateThenMainShowsHomeFromBackend() {
        Activity splash = splash();
        // peek leaves the started intent in place so follow can take it and build MainActivity.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = follow(splash, MainActivity.class);
        // Both titles come from the backend's data, so seeing them proves the home page was filled
        // over the network, not just laid out.
        waitFor(() -> texts(main).contains("小区外墙清洗") && texts(main).contains("关于平台实名认证的通知"));
        // The notice line and the banner must each hold something once the data arrives.
        assertTrue(((TextView) main.findViewById(R.id.home_tv_message_top)).getText().length() > 0);
        assertTrue(((android.view.ViewGroup) main.findViewById(R.id.home_banner)).getChildCount() > 0);
    }

    @Test
    public void tabsSwitchThePages() throws Exception {
        loginPerson();
        MainActivity main = startMain();
        NoScrollViewPager pager = main.findViewById(R.id.main_pager);
        int[] tabs = {R.id.main_tab_item_work, R.id.main_tab_item_position, R.id.main_tab_item_my, R.id.main_tab_item_home};
        // pages[i] is the pager index that tab i must select. Home comes last so that every click
        // moves the pager away from its current page.
        int[] pages = {1, 2, 3, 0};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // A condition that is already true just gives the click's posted work one pass of
            // waiting before the pager is read.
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
        // Nothing was started, so the splash stays on the dialog instead of going on to
        // MainActivity.
        assertTrue(shadowOf(splash).peekNextStartedActivity() == null);
    }

    @Test
    public void unreachableBackendShowsTimeoutAlert() {
        // With the backend stopped before the splash starts, the update check cannot connect.
        backend.stop();
        splash();
        assertEquals("网络连接失败，请检查！", dialogMessage());
        // The title is checked as well as the message, because the failed download alert shows the
        // same message.
        assertEquals("请求超时", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void tabsStillReachTheirPagesAfterTheScreenIsRecreated() throws Exception {
        loginPerson();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ready(first.get());
        Bundle state = new Bundle();
        // Saving state and then destroying the activity, before building a new one from the
        // bundle, plays out a configuration change.
        first.saveInstanceState(state).pause().stop().destroy();
        MainActivity main = ready(Robolectric.buildActivity(MainActivity.class).setup(state).get());
        main.findViewById(R.id.main_tab_item_my).performClick();
        // my_xm_tv shows the stored user's name, which proves the recreated activity's tab reached
        // its page.
        assertEquals("张三", text(main, R.id.my_xm_tv));
    }

    @Test
    public void storageDeniedOnceIsAskedForAgain() {
        Activity splash = start(SplashActivity.class);
        follow(splash, PermissionActivity.class);
        // Two PermissionActivity starts are followed in turn, and the second one's request is the
        // one answered here.
        Activity request = follow(splash, PermissionActivity.class);
        String[] asked = shadowOf(request).getLastRequestedPermission().requestedPermissions;
        // With a rationale marked for each permission, the denial does not count as permanent, so
        // asking again is allowed.
        for (String p : asked) shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        // There are two denied results, one for each storage permission asked.
        request.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The splash starting a PermissionActivity again is the new request.
        assertEquals(PermissionActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedUpdateDownloadClosesItsProgressAndSaysSo() throws Exception {
        offerNewerVersion();
        Activity splash = splash();
        AlertDialog progress = updateWhileBackendIsDown();
        assertEquals("网络连接失败，请检查！", dialogMessage());
        // The failed download must close its progress dialog; pressing OK on the alert then
        // finishes the splash.
        assertFalse(progress.isShowing());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
    }
}
