/*
 * Builds MainActivity only after SchoolServer is running and every school in AppDataManager points
 * at its url, so any school request the activity sends during setup reaches that local server. The
 * main looper is then drained twice around a pause. Next the decor view is walked for its texts,
 * re-laid out at its current size and drawn into an ARGB bitmap, and the server is stopped last.
 */
package com.dalmero.parentupp.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.ProviderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import schoolserver.SchoolServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test: runs the app's launcher activity under Robolectric
 * with the school server stand-in, prints the texts on screen and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp", shadows = {AppTestSupport.RealTabHost.class, AppTestSupport.RealTabSpec.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        SchoolServer server = SchoolServer.start();
        AppDataManager appState = AppDataManager.getInstance();
        appState.init(RuntimeEnvironment.getApplication());
        // getSchools yields plain Objects here; each one is cast to ProviderInfo, so any other
        // element type would throw ClassCastException.
        for (Object school : appState.getSchools()) {
            ((ProviderInfo) school).setAddress(server.url());
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tasks posted to the paused main looper run only when it is idled. The sleep gives work
        // on other threads, such as a reply from the server, time to post its callbacks, and the
        // second idle runs them; without it, results posted during the sleep would not show on
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        printTexts(root);
        // Measuring and laying out again at the window's own size gives every view its final
        // bounds before drawing; a zero width or height would make createBitmap throw
        // IllegalArgumentException.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/main-screen.png");
        server.stop();
    }

    // Depth-first, parent before children: a view that is INVISIBLE or GONE cuts off its whole
    // subtree, and every visible TextView with non-empty text is printed, Buttons and EditTexts
    // included since they extend TextView.
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
