package ru.lanmezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import ru.lanmezo.stub.CarServer;

/**
 * The README's run command: starts the car-server stand-in, points the app at it and launches the app
 * as the launcher does (App, then MainActivity, then the screen it opens), prints what the screen shows
 * and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static void main(String[] args) {
        // runClasses still honours the RobolectricTestRunner annotation, so the Android
        // environment is set up even when started from main; the exit code is 0 only if every test
        // passed.
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        CarServer server = TestEnv.server();
        System.out.println("car server stand-in: " + server.url());
        // setup() drives the activity through create, start and resume, and the ACTION_MAIN intent
        // matches what the launcher sends.
        Activity screen = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Robolectric records a started activity instead of launching it, so the next screen has
        // to be built by hand. When MainActivity starts nothing, next stays null and MainActivity
        // itself is the screen shown.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        Intent next = started != null ? started.intent : null;
        if (next != null)
            screen = Robolectric.buildActivity(ContainerActivity.class, next).setup().get();
        // Runs the work posted to the main looper, so that content filled in later is in place
        // before the screen is printed and drawn.
        TestEnv.idle();
        View root = screen.getWindow().getDecorView();
        System.out.println("screen: " + screen.getClass().getSimpleName()
                + (next != null ? " with " + next.getStringExtra("Class") : ""));
        print(root);
        // The decor view is not attached to a real window, so it gets an exact size and layout
        // here; otherwise its views would have no size to draw into.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target folder does not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
        server.shutdown();
    }

    static void print(View view) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Text takes precedence over the hint, so an empty field whose hint is "Login" prints as
        // "[Login]". Views that are not TextViews print nothing themselves, but their children are
        // still visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        else if (view instanceof TextView && ((TextView) view).getHint() != null)
            System.out.println("  [" + ((TextView) view).getHint() + "]");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
