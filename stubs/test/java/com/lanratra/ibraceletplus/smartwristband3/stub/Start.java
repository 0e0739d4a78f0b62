/*
 * The start (test side, runs the app in Robolectric, its host here): starts the stand-in servers,
 * attaches the band stand-in, launches the launcher activity (SplashActivity) as Android would, or
 * the activity named by the system property "start", follows the activities it starts while the main looper
 * runs until the app settles, then prints the screen it lands on (activity and visible texts) and
 * saves a PNG of it under target/. The system property "picture" names an image file that the member
 * server stand-in gives to each member registering during the run.
 *
 *   mvn -q test-compile exec:exec [-Dstart=ActivityName] [-Dpicture=file]
 */
package com.lanratra.ibraceletplus.smartwristband3.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband3.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Drives the launch through JUnit from main, with Robolectric as the runner, and gives each
 * launched activity three seconds of simulated time in six half-second steps, settling service
 * starts before each step and once more at the end.
 */
public final class Start {

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            StubServers.start();
            if (!System.getProperty("picture", "").isEmpty()) {
                MemberServer.putNewMembersPicture(Files.readAllBytes(Paths.get(System.getProperty("picture"))));
            }
            BandStandIn.attach();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // read here: Robolectric loads this class again in its sandbox, where main's statics are unset
            String first = System.getProperty("start", "");
            Class<?> cls = first.isEmpty() ? SplashActivity.class : Class.forName(first.contains(".") ? first
                    : findClass(first));
            Activity activity = launch(cls, intent);
            // Unlike Android, an earlier activity is never paused or stopped when the next one
            // starts, a result asked for with startActivityForResult never comes back, and at most
            // ten further starts are followed.
            for (int i = 0; i < 10; i++) {
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null || next.getComponent() == null) {
                    break;
                }
                activity = launch(Class.forName(next.getComponent().getClassName()), next);
            }
            System.out.println("== " + activity.getClass().getName());
            dump(activity.getWindow().getDecorView());
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target", "screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot " + png.getPath());
            StubServers.stop();
        }
    }

    static Activity launch(Class<?> cls, Intent intent) {
        intent.setClassName("com.lanratra.ibraceletplus.smartwristband3", cls.getName());
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
        for (int i = 0; i < 6; i++) {
            StartedServices.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        StartedServices.settle();
        return activity;
    }

    static String findClass(String simpleName) {
        for (String pkg : new String[] {"", ".newui", ".main", ".theme.premier", ".fragment"}) {
            String name = "com.lanratra.ibraceletplus.smartwristband3" + pkg + "." + simpleName;
            try {
                Class.forName(name);
                return name;
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return simpleName;
    }

    static void dump(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        if (args.length > 0) {
            System.setProperty("start", args[0]);
        }
        Result result = new JUnitCore().run(Run.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric leaves a non-daemon main thread behind: end the JVM explicitly.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
