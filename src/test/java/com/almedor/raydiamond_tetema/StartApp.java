/*
 * Opens each launcher activity of this package under Robolectric with native graphics and reports
 * what it shows. start asks the package manager which activities answer the launcher intent, then
 * builds and resumes each one with that intent, waits with host.settle, forces a 480 by 800
 * layout, prints the visible texts and writes a PNG named after the activity class into target/.
 * RadioServer is started on DEFAULT_PORT first and stopped at the end only if this run started it.
 */
package com.almedor.raydiamond_tetema;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does, under Robolectric: each launcher screen through its
 * launcher intent, with the radio stand-in server on its default port. Saves a screenshot of each
 * screen to target/ and prints the texts it shows. Not a test: run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        radio.RadioServer server = startRadio();
        AndroidHost host = new AndroidHost();
        // setPackage limits the query to this app's own launcher screens.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        for (ResolveInfo screen : screens) {
            // Explicit component, so each activity receives the launcher action and category it
            // would get from a launcher.
            Intent intent = new Intent(launcher).setClassName(screen.activityInfo.packageName, screen.activityInfo.name);
            // asSubclass throws ClassCastException if the resolved class is not an Activity;
            // setup() takes it through create, start and resume and makes it visible.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(screen.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            host.settle(10000);
            layOut(activity);
            String name = activity.getClass().getSimpleName();
            System.out.println("== " + name);
            printTexts(activity.getWindow().getDecorView());
            File file = new File("target", name + ".png");
            screenshot(activity.getWindow().getDecorView(), file);
            System.out.println("screenshot: " + file.getPath());
        }
        // Null means the port was busy, and a server this run did not start is left running.
        if (server != null) {
            server.stop();
        }
    }

    private static radio.RadioServer startRadio() {
        try {
            return radio.RadioServer.start(radio.RadioServer.DEFAULT_PORT);
        } catch (IOException e) {
            System.out.println("radio stand-in already running: " + e.getMessage());
            return null;
        }
    }

    private static void layOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs give the decor 480 by 800 px whatever its layout params ask; screenshot
        // sizes its bitmap from this, and Bitmap.createBitmap rejects a zero width or height.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        // An INVISIBLE or GONE view hides its whole subtree, so none of its children are visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass with text counts, buttons included; empty texts are skipped, and
        // the output follows depth-first order of the tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void screenshot(View view, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
