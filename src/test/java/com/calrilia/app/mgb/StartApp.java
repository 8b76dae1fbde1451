/*
 * Runs the app end to end outside a device. main starts the backend on port 0 and publishes its
 * base and update URLs as system properties. It then runs the Host test through JUnit and exits
 * with 0 or 1 depending on the result. Host launches SplashActivity and follows each activity it
 * starts, idling the main looper, until MainActivity shows more than 20 texts or 30 seconds pass.
 * It then prints those texts and draws the window into a PNG. The properties are set before the
 * run so they already exist when the app starts, and the backend stops only after the run returns.
 */
package com.calrilia.app.mgb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.calrilia.backend.Backend;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a user does, with Robolectric as its host: the stand-in backend on a free local
 * port, the app pointed at it, then SplashActivity from the launcher until MainActivity shows its
 * home page. Prints the screen's texts and saves a screenshot (screen.png, or the path in -Dscreen).
 */
public class StartApp {
    public static void main(String[] args) {
        // Port 0 leaves the port choice to the backend, so its actual address must be read back
        // through baseUrl and updateUrl.
        Backend backend = Backend.start(0, null);
        System.setProperty("mgb.url", backend.baseUrl());
        System.setProperty("mgb.update.url", backend.updateUrl());
        // Host goes through JUnit because only Robolectric's runner builds the Android environment
        // that activities need.
        boolean ok = JUnitCore.runClasses(Host.class).wasSuccessful();
        backend.stop();
        // A calling script gets exit code 1 if Host failed.
        System.exit(ok ? 0 : 1);
    }

    /**
     * NATIVE graphics mode lets decor.draw render real pixels into the bitmap. The qualifiers fix
     * a 360 by 640 dp screen at xxhdpi, three pixels per dp, which gives 1080 by 1920 pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public static class Host {
        @Test
        public void run() throws Exception {
            AppHarness.hostFrames();
            Application app = RuntimeEnvironment.getApplication();
            // Storage is granted up front so the splash goes to its update check rather than to
            // the permission screen.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity current = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Real-time deadline of 30 seconds. The loop ends earlier once MainActivity holds more
            // than 20 texts, which is taken as its home page being filled.
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end && !(current instanceof MainActivity && AppHarness.texts(current).size() > 20)) {
                // Advancing the looper clock by 50 ms lets delayed posts, such as the splash's
                // timers, fire.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Intent next = shadowOf(current).getNextStartedActivity();
                if (next != null) {
                    // The next activity is built from the intent's component class, and the intent
                    // itself is passed so its extras arrive.
                    current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                }
                // The real sleep gives network replies on other threads time to land before the
                // next idle.
                Thread.sleep(50);
            }
            // Pictures arrive from the network a little later.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            System.out.println("Screen: " + current.getClass().getSimpleName());
            for (String text : AppHarness.texts(current)) System.out.println("  " + text);
            View decor = current.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so the image matches the window;
            // ARGB_8888 keeps full colour.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            String path = System.getProperty("screen", "screen.png");
            try (FileOutputStream out = new FileOutputStream(path)) {
                // PNG is lossless, so the quality argument 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + path);
        }
    }
}
