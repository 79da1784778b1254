package cn.veldarel.dyugps2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.veldarel.dyugps2.activity.Login;
import platform.PlatformServer;

/**
 * Base of the app's tests: a fresh platform stand-in (stubs/) per test, reached through the
 * http.proxyHost / http.proxyPort settings for every host the app names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PlatformTest {
    protected PlatformServer platform;

    @Before
    public void startPlatform() throws IOException {
        platform = PlatformServer.start(0, new File("stubs/platform-data.json"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(platform.port()));
    }

    @After
    public void stopPlatform() {
        platform.stop();
    }

    /** Runs the main looper until the supplier gives a non-null, non-false value, for up to 60 s. */
    protected static <T> T waitFor(Supplier<T> condition) {
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The next activity the given one starts, waiting for it. */
    protected static Intent nextStarted(Activity activity) {
        return waitFor(() -> shadowOf(activity).getNextStartedActivity());
    }

    /** Logs in through the Login screen on its user (tab 0) or plate (tab 1) tab; returns what it opens. */
    protected static Intent login(int tab, String name, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((TabHost) login.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        ((EditText) login.findViewById(R.id.login_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.btn_do).performClick();
        Intent next = nextStarted(login);
        assertNotNull(next);
        return next;
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    protected static void saveScreen(Activity activity, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480, height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + " -> " + file);
    }
}
