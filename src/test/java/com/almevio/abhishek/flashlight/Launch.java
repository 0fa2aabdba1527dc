package com.almevio.abhishek.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (mvn test -Dtest=Launch): Robolectric plays a device with a camera and a
 * flash, MainActivity starts from the launcher intent, and a screenshot of its screen is saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /*A device with camera "0", which has a flash.*/
    static void device() {
        Application app = RuntimeEnvironment.getApplication();
        // MainActivity checks this feature at start. Without it, the app shows its error dialog
        // instead of the main screen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Camera "0" is the one whose torch the tests switch and read.
        shadowOf(app.getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    /*MainActivity as Android starts it: from the launcher intent that the manifest declares.*/
    static MainActivity startMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is resolved from the manifest's launcher entry and is null if the package
        // declares none.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start and resume to visible, so anything shown
        // at start already exists on return.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void start() throws Exception {
        device();
        Activity activity = startMainActivity();
        View screen = activity.getWindow().getDecorView();
        // The decor view only has a size after setup() has laid it out. NATIVE graphics mode makes
        // draw() paint real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which is the module directory
        // under mvn, so the file lands in target.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the main screen: " + file.getAbsolutePath());
    }
}
