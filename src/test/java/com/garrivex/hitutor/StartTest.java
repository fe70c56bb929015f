/*
 * Starts the app the way the launcher would and saves a picture of its first screen. The stub
 * server is configured first, then the manifest's launcher activity is resolved through the
 * package manager and built by Robolectric. Native graphics mode makes drawing the decor view
 * produce real pixels.
 */
package com.garrivex.hitutor;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.core.StubServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: the stub server, then the manifest's launcher, whose first screen is saved
 * to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test public void launcherShowsTheSignInScreen() throws Exception {
        // The application must know the server before the launcher activity is created.
        DemoApplication.Companion.configure(StubServer.url(), "demo-app");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that matches MAIN and LAUNCHER in this package. Which class
        // that is comes from the manifest, not from this test.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity first = Robolectric.buildActivity(launcherClass, main).setup().get();

        assertEquals(View.VISIBLE, first.findViewById(R.id.signInButton).getVisibility());
        View root = first.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view. A zero width or height would make
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, so the target folder must already exist
        // when the test runs.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
