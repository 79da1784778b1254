/*
 * Follows the app's start path: Loading hands over to Login, a user login opens Main, and Main
 * shows Home in its tab. Each screen is saved as a numbered PNG.
 */
package cn.veldarel.dyugps2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.veldarel.dyugps2.activity.Home;
import cn.veldarel.dyugps2.activity.Loading;
import cn.veldarel.dyugps2.activity.Login;
import cn.veldarel.dyugps2.activity.Main;

/** The README's start command: from the launcher activity Loading to Login, then into the app. */
public class StartApp extends PlatformTest {

    @Test
    public void startsAtLoadingThenLoginThenMain() throws Exception {
        Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
        saveScreen(loading, "1-loading");
        // Moves the main looper's clock on by a second, so work Loading posted with a delay of up
        // to that long gets run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent toLogin = nextStarted(loading);
        assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());

        Login login = Robolectric.buildActivity(Login.class, toLogin).setup().get();
        saveScreen(login, "2-login");

        Intent toMain = login(0, "fleetadmin", "admin2024");
        assertEquals(Main.class.getName(), toMain.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, toMain).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        saveScreen(main, "3-main");
        // getCurrentActivity gives the activity of Main's current tab.
        assertEquals(Home.class, main.getCurrentActivity().getClass());
    }
}
