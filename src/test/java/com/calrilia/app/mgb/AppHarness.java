package com.calrilia.app.mgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.calrilia.app.mgb.consts.User;
import com.calrilia.backend.Backend;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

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
import java.net.InetSocketAddress;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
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
    private HttpServer server;
    /** What the server of serveAnswers() answers to every request. */
    protected volatile String answer;

    @Before
    public void startBackend() {
        // Frames must be paused before any activity starts, so this runs ahead of the backend and
        // every test gets it.
        hostFrames();
        // Port 0 lets the system pick a free port, so each test's backend gets its own address.
        use(Backend.start(0, null));
    }

    private void use(Backend started) {
        backend = started;
        // Each restart brings a new port, so both URLs are set again every time use() runs, before
        // the next activity starts.
        System.setProperty("mgb.url", backend.baseUrl());
        System.setProperty("mgb.update.url", backend.updateUrl());
    }

    /** Restarts the backend with the seed data, but offering version 4 of the app (this is version 3). */
    protected void offerNewerVersion() throws Exception {
        // The replacement listens on a new port; use() points both URLs at it.
        backend.stop();
        File data = File.createTempFile("data", ".json");
        String seed = new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8);
        // This is a plain text replacement: it only takes effect if the seed spells the field
        // exactly as "versionCode": 3. Otherwise the backend keeps offering 3 and no update is
        // offered.
        Files.write(data.toPath(), seed.replace("\"versionCode\": 3", "\"versionCode\": 4").getBytes(StandardCharsets.UTF_8));
        use(Backend.start(0, data.getAbsolutePath()));
    }

    /** Points the app's requests at a local server that answers each one with the text in answer. */
    protected void serveAnswers() throws Exception {
        // Bound to loopback on a system-chosen port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The answer is read per request, so a test may change it between requests; it must be
            // set before the first one, since a null answer makes the handler throw.
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // An empty answer gives length 0, which HttpServer takes as chunked encoding; the body
            // is still empty.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Only mgb.url moves here; mgb.update.url keeps pointing at the backend.
        System.setProperty("mgb.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopBackend() {
        backend.stop();
        // The server exists only in tests that called serveAnswers().
        if (server != null) server.stop(0);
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
        // The deadline uses wall-clock time, not the looper's clock, because the network thread
        // answers in real time. idleFor only advances the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Advancing 20 ms also runs delayed tasks and lets the paused frames draw.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                // Gives the network thread real time to deliver its answer to the looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still passes.
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, as a launch would.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // This consumes the intent, so a second follow from the same activity sees the next start
        // or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started from " + from, next != null);
        // Only the class name is compared, not the package of the component.
        assertTrue("started " + next.getComponent(), next.getComponent().getClassName().equals(expected.getName()));
        return start(expected, next);
    }

    /** The message of the newest alert dialog once one is showing. */
    public static String dialogMessage() {
        // A dismissed dialog doesn't count. If an earlier dialog is still showing, this returns at
        // once with that dialog's message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Takes the offered update while the backend is down; returns the download's progress dialog once another alert shows. */
    protected AlertDialog updateWhileBackendIsDown() {
        assertEquals("检测到有新版本，请更新！", dialogMessage());
        // Stopping the backend before the click makes the download fail.
        backend.stop();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Right after the click the newest dialog is the download's progress dialog; the next
        // different one is the failure alert.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        return progress;
    }

    public static void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getButton is only filled once the dialog has been shown, so the latest dialog must be
        // showing.
        dialog.getButton(which).performClick();
        // Runs the work the click posted to the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden view drops its whole subtree. At the top call only the view's own visibility is
        // checked, not its parents'.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out.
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

    /** Starts MainActivity and waits until its pager has made all four pages. */
    public static MainActivity startMain() {
        return ready(start(MainActivity.class));
    }

    /** Waits for the first frame, which lays out the pager and creates its four pages. */
    public static MainActivity ready(MainActivity main) {
        // The pager creates its pages during layout, which needs a frame; these four ids are found
        // only once all pages exist.
        waitFor(() -> main.findViewById(R.id.home_tv_customer) != null && main.findViewById(R.id.task_et) != null
                && main.findViewById(R.id.position_et) != null && main.findViewById(R.id.my_loginout_btn) != null);
        return main;
    }

    /** The activity's fragment of the given class. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        // Returns the first match in the manager's order; with no match the test fails.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        throw new AssertionError(cls);
    }

    /** A finger drag over the view by dy pixels (positive = down): DOWN, four MOVEs, UP. */
    public static void drag(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        // Touches the view's centre; before layout the size is 0, so it touches (0,0).
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            // The MOVEs come 10 ms apart at dy/4 steps. For example, dy = -600 goes to -150, -300,
            // -450 and -600 from the centre; the UP follows at 50 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** The row view at the adapter position, once the list has it, scrolled to it and laid it out. */
    public static View row(RecyclerView list, int position) {
        // The row must exist in the adapter first; scrolling past the end would lay out nothing.
        waitFor(() -> list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        // The holder appears only after the next layout pass, which the looper runs inside
        // waitFor.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Records the adapter's range notifications, e.g. "inserted 10+2" for two rows added after ten. */
    public static List<String> notices(RecyclerView.Adapter<?> adapter) {
        List<String> out = new ArrayList<>();
        // Only range inserts and changes are recorded. notifyDataSetChanged() goes to onChanged()
        // and leaves no entry.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int start, int count) { out.add("inserted " + start + "+" + count); }
            @Override public void onItemRangeChanged(int start, int count) { out.add("changed " + start + "+" + count); }
        });
        return out;
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers the image selector the activity started for a result with the image; returns its intent. */
    public static Intent pickImage(Activity activity, File image) {
        // The image selector must already have been started for a result. Its answer carries the
        // chosen path as a one-element list under "select_result".
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Collections.singletonList(image.getPath()))));
        return pick;
    }

    /** The first row of the backend's table whose field has the value. */
    protected JsonObject storeRow(String table, String field, String value) {
        for (JsonElement e : backend.store().getAsJsonArray(table)) {
            JsonObject o = e.getAsJsonObject();
            // Rows without the field are skipped; value must not be null.
            if (o.has(field) && value.equals(o.get(field).getAsString())) return o;
        }
        throw new AssertionError(table + " has no " + field + "=" + value);
    }

    /** Logs in through the backend's login key and stores the user as the login screen does. */
    protected JsonObject loginAs(String phone, String password) throws Exception {
        // Logs in over HTTP directly instead of through the login screen.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "zuul/company/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            // Only the password is URL-encoded; the phone is sent as given.
            out.write(("phone=" + phone + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // "\A" makes the whole body one token. An empty body throws, and an error status makes
        // getInputStream throw.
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
