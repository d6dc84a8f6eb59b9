/*
 * Starts the local ApiServer, points the app's api.host at it, then walks the launcher through the
 * agreement and, when it appears, the guide, to MainActivity, printing each screen's texts on the
 * way.
 */
package com.tk.daka0401;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tbk.taoquan.R;
import com.tk.daka0401.activity.GuideActivity;
import com.tk.daka0401.activity.LoadingActivity;
import com.tk.daka0401.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import apiserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the stand-in server, then the launcher under Robolectric, taken through the
 * agreement, the config and the guide to the main screen, printing what each screen shows.
 * Run on its own only: mvn test -Dtest=AppStart
 */
@Config(qualifiers = "w411dp-h891dp")
public class AppStart extends JobTestBase {

    /**
     * Replaces the base class's server start so the port comes from the api.port property (8088
     * when unset) and the address is printed.
     */
    @Override
    public void startServer() {
        server = ApiServer.start(Integer.getInteger("api.port", 8088));
        // The app reads its server address from api.host, so this must be set before any screen
        // starts.
        System.setProperty("api.host", "http://127.0.0.1:" + server.port());
        System.out.println("stand-in server on " + System.getProperty("api.host"));
    }

    private static void show(Activity a) {
        // Runs pending main-looper work first, so the printed texts include what posted tasks
        // filled in.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("=== " + a.getClass().getSimpleName() + " ===");
        System.out.println(texts(a.getWindow().getDecorView()));
    }

    @Test
    public void start() {
        LoadingActivity loading = start(LoadingActivity.class);
        show(loading);
        // Accepting the agreement leads to the next screen only after later work, so the test
        // waits for the start.
        loading.findViewById(R.id.yes).performClick();
        idleUntil(() -> shadowOf(loading).peekNextStartedActivity() != null);
        Intent next = shadowOf(loading).peekNextStartedActivity();
        Activity main;
        // The guide appears only on some starts; otherwise the loading screen goes straight to
        // MainActivity.
        if (next.getComponent().getClassName().equals(GuideActivity.class.getName())) {
            GuideActivity guide = follow(loading, GuideActivity.class);
            System.out.println("=== GuideActivity: three pages; tapping the last enters the app ===");
            androidx.viewpager.widget.ViewPager pager = guide.findViewById(R.id.banners);
            // Jumps to the third page without animation; a click on the pager there enters the
            // app.
            pager.setCurrentItem(2, false);
            shadowOf(Looper.getMainLooper()).idle();
            guide.onClick(pager);
            main = follow(guide, MainActivity.class);
        } else {
            main = follow(loading, MainActivity.class);
        }
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Waits until the home list holds more than one item, so the printout shows loaded data.
        idleUntil(() -> list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        show(main);
    }
}
