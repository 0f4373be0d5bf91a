/*
 * A Robolectric test that looks up the app's launch intent, then builds and fully sets up the
 * activity class it names. It clicks the settings button and runs pending main-looper work so the
 * fragment gets attached and laid out. It then draws the whole decor view into an ARGB bitmap and
 * writes it out as a PNG. It has no assertions and fails only if a step throws.
 */
package com.valsano.perfectplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.valsano.pp.R;

/**
 * Starts the app from its LAUNCHER intent, opens settings and saves target/settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.valsano.pp");
        // The activity class is taken from the launch intent, not named in the test, so the test
        // follows whichever activity the manifest launches.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        activity.findViewById(R.id.settings).performClick();
        // Runs the queued fragment transaction; without this the image would show only the player.
        shadowOf(activity.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Ends any running drawable transitions so the image shows their end state.
        root.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or opening the file throws.
        try (FileOutputStream out = new FileOutputStream("target/settings.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Settings screen saved to target/settings.png");
    }
}
