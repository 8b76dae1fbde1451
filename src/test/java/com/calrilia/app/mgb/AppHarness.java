package com.calrilia.app.mgb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.calrilia.app.mgb.consts.User;
import com.calrilia.backend.Backend;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: a fresh stand-in backend per test, the app pointed at it, and helpers
 * that drive the main looper while answers come back from the network thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public abstract class AppHarness {
    protected Backend backend;

    @Before
    public void startBackend() {
        hostFrames();
        use(Backend.start(0, null));
    }

    private void use(Backend started) {
        backend = started;
        System.setProperty("mgb.url", backend.baseUrl());
        System.setProperty("mgb.update.url", backend.updateUrl());
    }

    /** Restarts the backend with the seed data, but offering version 4 of the app (this is version 3). */
    protected void offerNewerVersion() throws Exception {
        backend.stop();
        File data = File.createTempFile("data", ".json");
        String seed = new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8);
        Files.write(data.toPath(), seed.replace("\"versionCode\": 3", "\"versionCode\": 4").getBytes(StandardCharsets.UTF_8));
        use(Backend.start(0, data.getAbsolutePath()));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Frames are drawn only as the clock advances, as on a device; otherwise the home page's endless
     * marquee animation keeps the looper busy for ever.
     */
    public static void hostFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started from " + from, next != null);
        assertTrue("started " + next.getComponent(), next.getComponent().getClassName().equals(expected.getName()));
        return start(expected, next);
    }

    /** The message of the newest alert dialog once one is showing. */
    public static String dialogMessage() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    public static void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        }
        return out;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Logs in through the backend's login key and stores the user as the login screen does. */
    protected JsonObject loginAs(String phone, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "zuul/company/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("phone=" + phone + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JsonObject user = JsonParser.parseString(s.next()).getAsJsonObject().getAsJsonObject("result");
            User.setUser(RuntimeEnvironment.getApplication(), user);
            return user;
        }
    }

    protected JsonObject loginPerson() throws Exception {
        return loginAs("13800000001", "abc123");
    }
}
