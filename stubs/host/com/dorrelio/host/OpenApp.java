/*
 * Stand-in for the phone that opens the app: Robolectric hosts it. Each run is a fresh install of
 * the APK on a device whose external storage (target/device, where the OBB folder lies) is kept.
 * It opens the loader as the launcher icon does, prints every change of the screen and, once the
 * loader starts the Unity activity, opens it and lists the OBB folder. Then it reads commands from
 * standard input: retry (tap "Try again"), open (open the app again), quit.
 * Run by stubs/open-app; the tests open the app through open and settle too.
 */
package com.dorrelio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrelio.bootstrap.AndroidObbActivity;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OpenApp {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String locale = System.getProperty("locale", "");
        if (!locale.isEmpty()) RuntimeEnvironment.setQualifiers(locale);
        ShadowEnvironment.addExternalDir(new File("target/device").getAbsolutePath());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        Consumer<String> print = screen -> System.out.println("screen: " + screen);
        Activity app = open(print);
        for (String line = ""; line != null && !line.equals("quit"); line = input.readLine()) {
            if (line.equals("retry") && tryAgainShown(app)) {
                find(app, Button.class).performClick();
                print.accept(screen(app));
            } else if (line.equals("open")) {
                app = open(print);
            } else if (!line.isEmpty()) {
                System.out.println("Commands: retry (while Try again shows), open, quit");
                continue;
            }
            settle(app, print);
            Intent game = shadowOf(app).getNextStartedActivity();
            if (game == null) continue;
            System.out.println("started: " + game);
            Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class, game).setup().get();
            System.out.println("game screen: " + find(unity, TextView.class).getText());
            for (File file : app.getObbDir().listFiles()) {
                System.out.println("OBB folder: " + file.getName() + " " + file.length() + " bytes");
            }
        }
    }

    /**
     * Opens the loader with the launcher's intent, handing on its first screen, before the main
     * thread runs anything that the loader's worker posts, and the screen once it shows.
     */
    public static AndroidObbActivity open(Consumer<String> changes) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.dorrelio.game", AndroidObbActivity.class.getName());
        ActivityController<AndroidObbActivity> controller =
            Robolectric.buildActivity(AndroidObbActivity.class, launch).create();
        String first = screen(controller.get());
        changes.accept(first);
        AndroidObbActivity app =
            controller.start().postCreate(null).resume().visible().windowFocusChanged(true).get();
        String shown = screen(app);
        if (!shown.equals(first)) changes.accept(shown);
        return app;
    }

    /**
     * Runs the main thread until the loader finishes or shows "Try again", handing on each screen
     * that differs from the one shown when it was called.
     */
    public static String settle(Activity app, Consumer<String> changes) throws InterruptedException {
        String shown = screen(app);
        for (long end = System.currentTimeMillis() + 600_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            String screen = screen(app);
            if (!screen.equals(shown)) changes.accept(shown = screen);
            if (tryAgainShown(app) || app.isFinishing()) return screen;
        }
        throw new AssertionError("The loader did not settle: " + shown);
    }

    /** The message, the bar (indeterminate or its percent) and whether "Try again" shows. */
    public static String screen(Activity app) {
        ProgressBar bar = find(app, ProgressBar.class);
        return find(app, TextView.class).getText() + " | bar "
            + (bar.isIndeterminate() ? "indeterminate" : bar.getProgress() + "%")
            + (tryAgainShown(app) ? " | Try again shown" : "");
    }

    private static boolean tryAgainShown(Activity app) {
        return find(app, Button.class).getVisibility() == View.VISIBLE;
    }

    /** The first view of exactly this class on the activity's screen. */
    public static <T extends View> T find(Activity activity, Class<T> type) {
        return find(activity.findViewById(android.R.id.content), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (view.getClass() == type) return type.cast(view);
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            T found = find(((ViewGroup) view).getChildAt(index), type);
            if (found != null) return found;
        }
        return null;
    }
}
