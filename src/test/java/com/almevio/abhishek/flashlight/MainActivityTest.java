/*
 * Each test drives MainActivity under Robolectric as a user would, through clicks on its buttons,
 * text in its fields and dialog buttons. It then checks the torch of camera "0", button images,
 * stored preferences and the sound players created. The @Before method builds a device with a
 * flash and a granted camera permission, turns the torch off, and records every MediaPlayer in
 * creation order, so counts of sounds stand for clicks and buzzers. Time moves only through
 * idle(), which advances the main looper clock, so timer tests can trace seconds exactly.
 * Preferences outlive each activity within a test, so tests seed them before startMainActivity.
 */
package com.almevio.abhishek.flashlight;

import static com.almevio.abhishek.flashlight.Launch.startMainActivity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Switch;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the app, each started as a user would on the screen that MainActivity builds,
 * then the rules that they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept as an array because it is used both to grant or deny and to compare with
     * requestedPermissions.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /**
     * The Application the activities run in, so permissions and services shadowed here apply to
     * them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /*Every sound the app creates, in order: the click, and the buzzer 5 s before a timer ends.*/
    private final List<MediaPlayer> sounds = new ArrayList<>();

    @Before
    public void device() throws Exception {
        Launch.device();
        // Puts the torch in a known off state before any test clicks.
        app.getSystemService(CameraManager.class).setTorchMode("0", false);
        // Tests that need a denial override this with denyPermissions before starting the
        // activity.
        shadowOf(app).grantPermissions(CAMERA);
        // Every player reports a 3000 ms duration and no preparation delay, so a buzzer started 5
        // s before a 10 s timer ends is still playing one second later.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Appends in creation order, so index 0 is the first click and index 1 the next sound
        // created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
    }

    private boolean torch() {
        // Reads back the state the app last set through setTorchMode for camera "0".
        return shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0");
    }

    private SharedPreferences preferences() {
        return app.getSharedPreferences("com.almevio.abhishek.flashlight", Context.MODE_PRIVATE);
    }

    private static int image(ImageButton button) {
        // Yields the resource id the drawable was built from, so assertions compare against
        // R.drawable ids instead of pixels.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static void idle(int seconds) {
        // Runs every message and delayed runnable due within the given seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idles so work posted by the click, such as a dismiss or finish, runs before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so a caller can check whether the dialog is still showing.
        return dialog;
    }

    @Test
    public void startOpensTheMainScreenWithoutActionBar() {
        MainActivity activity = startMainActivity();
        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertFalse(activity.getSupportActionBar().isShowing());
        // im1 is the image of the switch while off; im2 shows while on.
        assertEquals(R.drawable.im1, image(activity.btnLED));
        assertEquals(View.VISIBLE, activity.btnLED.getVisibility());
    }

    @Test
    public void deviceWithoutFlashShowsErrorAndOkClosesTheApp() {
        // Overrides the flash feature that @Before set, and must precede the start because the
        // error dialog appears right at launch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        MainActivity activity = startMainActivity();
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lightSwitchTurnsTheTorchOnAndOffWithAClick() {
        MainActivity activity = startMainActivity();
        activity.btnLED.performClick();
        assertTrue(torch());
        assertEquals(R.drawable.im2, image(activity.btnLED));
        // Each click creates a new player, so the count grows by one per click.
        assertEquals(1, sounds.size());
        activity.btnLED.performClick();
        assertFalse(torch());
        assertEquals(R.drawable.im1, image(activity.btnLED));
        assertEquals(2, sounds.size());
    }

    @Test
    public void switchingOffCancelsTheRunningTimers() {
        MainActivity activity = startMainActivity();
        activity.btn1.performClick(); // "10 sec"
        activity.btnLED.performClick();
        activity.btnLED.performClick();
        // Eleven seconds passes both the 10 s end and the buzzer 5 s before it; the light still on
        // and no fourth sound show that switching off cancelled both.
        idle(11);
        assertTrue(torch());
        assertEquals("on, off and on clicks, and no buzzer", 3, sounds.size());
    }

    /*The camera of a device below API 23, which one holder at a time may open.*/
    @Implements(Camera.class)
    public static class OneHolderCamera extends ShadowCamera {
        /**
         * Static, so it survives between tests and must be reset before use.
         */
        static Camera held;

        @Implementation
        protected static Camera open() {
            if (held != null) {
                // A second open while the camera is held fails, as when another app has it open.
                throw new RuntimeException("Fail to connect to camera service");
            }
            held = ShadowCamera.open(0);
            return held;
        }

        @Implementation
        protected void release() {
            super.release();
            // Clearing the holder lets the next open succeed.
            held = null;
        }
    }

    @Test
    @Config(shadows = OneHolderCamera.class)
    public void lightSwitchBelowApi23StaysOffWhileTheCameraIsBusyAndWorksAfterARotation() {
        // The app reads Build.VERSION.SDK_INT, so this plays a device on API 22.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        // Clears any holder left from an earlier test.
        OneHolderCamera.held = null;
        // Another holder takes the camera first, so the app's own open fails.
        Camera otherApp = Camera.open();
        MainActivity busy = startMainActivity();
        busy.btnLED.performClick();
        // No sound and the off image show a failed open leaves the switch off.
        assertEquals("no click while the camera is busy", 0, sounds.size());
        assertEquals(R.drawable.im1, image(busy.btnLED));
        otherApp.release();

        // recreate plays a rotation; the new instance opens the now free camera and the click sets
        // torch mode on the camera it holds.
        Robolectric.buildActivity(MainActivity.class).setup().recreate().get().btnLED.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, OneHolderCamera.held.getParameters().getFlashMode());
    }

    @Test
    public void switchWithoutPermissionAsksAndAGrantTurnsTheLightOn() {
        shadowOf(app).denyPermissions(CAMERA);
        // Marks the first run as done, so the start itself asks for nothing.
        preferences().edit().putBoolean("firstRun", false).commit();
        MainActivity activity = startMainActivity();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        activity.btnLED.performClick();
        assertFalse(torch());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.MY_PERMISSIONS_REQUEST_CAMERA, request.requestCode);
        assertArrayEquals(CAMERA, request.requestedPermissions);
        shadowOf(app).grantPermissions(CAMERA);
        // Robolectric does not deliver permission results, so the test calls the callback as the
        // system would.
        activity.onRequestPermissionsResult(request.requestCode, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(torch());
        assertEquals(R.drawable.im2, image(activity.btnLED));
    }

    @Test
    public void firstRunAsksForTheCameraAndADenialWithRationaleOffersToTryAgain() {
        shadowOf(app).denyPermissions(CAMERA);
        MainActivity activity = startMainActivity();
        PermissionsRequest firstRun = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(CAMERA, firstRun.requestedPermissions);
        // A grant that the switch did not ask for leaves the light off.
        activity.onRequestPermissionsResult(firstRun.requestCode, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(torch());

        int[] denied = {PackageManager.PERMISSION_DENIED};
        // With a rationale due, the app answers a denial with a dialog instead of staying silent.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(firstRun.requestCode, CAMERA, denied);
        assertFalse(click(DialogInterface.BUTTON_NEGATIVE).isShowing());
        // The same request object means Cancel asked for nothing new.
        assertSame(firstRun, shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(firstRun.requestCode, CAMERA, denied);
        click(DialogInterface.BUTTON_POSITIVE);
        // A new request object means the positive button asked again.
        assertNotSame(firstRun, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void manualTimerRunsForMinutesAndSecondsWithBarAndBuzzer() {
        MainActivity activity = startMainActivity();
        // One minute and five seconds give a 65 s timer.
        activity.textMin.setText("1");
        activity.textSec.setText("5");
        activity.btnStartManualTimer.performClick();
        assertTrue(torch());
        idle(30);
        // 35 s of 65 s left
        int progress = activity.barTimer.getProgress();
        // The bar shows the share left: 35 of 65 s is about 53.8 percent; the range allows for
        // where the countdown ticks fall.
        assertTrue("progress " + progress, progress >= 53 && progress <= 56);
        idle(29);
        // At 59 s, 6 s remain and only the start click exists.
        assertEquals(1, sounds.size());
        idle(2);
        // At 61 s the buzzer, due at 60 s, has been created.
        assertEquals("the buzzer 5 s before the end", 2, sounds.size());
        assertTrue(torch());
        idle(5);
        // At 66 s the 65 s timer has ended, so the light is off, the switch shows off and the bar
        // is empty.
        assertFalse(torch());
        assertEquals(R.drawable.im1, image(activity.btnLED));
        assertEquals(0, activity.barTimer.getProgress());
    }

    @Test
    public void manualTimerWithoutTimeShowsAToast() {
        MainActivity activity = startMainActivity();
        // Both fields are empty, so the start is refused with a toast and the light stays off.
        activity.btnStartManualTimer.performClick();
        assertEquals("Please enter time greater than 0 Sec", ShadowToast.getTextOfLatestToast());
        assertFalse(torch());
    }

    @Test
    public void presetTurnsTheLightOffWhenItsTimeRunsOut() {
        MainActivity activity = startMainActivity();
        activity.btn1.performClick(); // "10 sec"
        assertTrue(torch());
        // The running preset is highlighted while later presets and Start are disabled.
        assertEquals(R.drawable.rectangle_on_button, background(activity.btn1));
        assertFalse(activity.btn2.isEnabled());
        assertFalse(activity.btnStartManualTimer.isEnabled());
        idle(11);
        assertFalse(torch());
        assertEquals(R.drawable.rectangle_off_button, background(activity.btn1));
        assertTrue(activity.btn2.isEnabled());
    }

    @Test
    public void timerButtonsLockTheLaterOnesUntilTheLightGoesOff() {
        MainActivity activity = startMainActivity();
        activity.btn10.performClick(); // "60 min" locks Start alone
        // The field holds seconds: 60 minutes gives 3600.
        assertEquals(3600, activity.time);
        assertTrue(activity.btn9.isEnabled());
        assertFalse(activity.btnStartManualTimer.isEnabled());
        activity.btn2.performClick(); // "30 sec" locks btn3 to btn10 and clears their highlight
        assertEquals(30, activity.time);
        assertTrue(activity.btn1.isEnabled());
        assertFalse(activity.btn3.isEnabled());
        assertEquals(R.drawable.rectangle_off_button, background(activity.btn10));
        // With the light on, this click turns it off, which unlocks every button and clears all
        // highlights.
        activity.btnLED.performClick();
        assertTrue(activity.btn10.isEnabled());
        assertTrue(activity.btnStartManualTimer.isEnabled());
        assertEquals(R.drawable.rectangle_off_button, background(activity.btn2));
        activity.textSec.setText("20");
        activity.btnStartManualTimer.performClick(); // the manual timer locks every preset, not Start
        assertFalse(activity.btn1.isEnabled());
        assertFalse(activity.btn10.isEnabled());
        assertTrue(activity.btnStartManualTimer.isEnabled());
    }

    @Test
    public void screenLightButtonOpensTheWhiteScreenAtFullBrightness() {
        MainActivity activity = startMainActivity();
        activity.btnScreenLight.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(ScreenLightActivity.class.getName(), target.activityInfo.name);
        ScreenLightActivity light = Robolectric.buildActivity(ScreenLightActivity.class, intent).setup().get();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL,
                light.getWindow().getAttributes().screenBrightness, 0f);
        View screen = ((ViewGroup) light.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Color.WHITE, ((ColorDrawable) screen.getBackground()).getColor());
    }

    @Test
    public void soundButtonMutesTheClickAndStopsThePlayingBuzzer() {
        MainActivity activity = startMainActivity();
        activity.btn1.performClick(); // "10 sec"
        // The buzzer starts at 5 s; after 6 s its 3 s duration keeps it playing.
        idle(6);
        MediaPlayer buzzer = sounds.get(1);
        assertTrue(buzzer.isPlaying());
        activity.btnSound.performClick();
        assertFalse(buzzer.isPlaying());
        // Muting is stored under "sound", so it outlasts this activity.
        assertFalse(preferences().getBoolean("sound", true));
        assertEquals(R.drawable.sound_crossed, image(activity.btnSound));
        idle(5);
        assertFalse(torch());
        // At 11 s the light is off but no third player exists, so muting also silences the click.
        assertEquals("no click when the light goes off", 2, sounds.size());
        activity.btnSound.performClick();
        assertTrue(preferences().getBoolean("sound", false));
        assertEquals(R.drawable.sound, image(activity.btnSound));
    }

    @Test
    public void timerButtonShowsAndHidesThePanel() {
        MainActivity activity = startMainActivity();
        assertEquals(View.GONE, activity.timerLayout.getVisibility());
        assertEquals(R.drawable.timer_crossed, image(activity.btnTimer));
        activity.btnTimer.performClick();
        assertEquals(View.VISIBLE, activity.timerLayout.getVisibility());
        assertEquals(R.drawable.timer1, image(activity.btnTimer));
        // A fresh activity shows the panel too, so its visibility is stored, under hideTimer per
        // the check below.
        assertEquals(View.VISIBLE, startMainActivity().timerLayout.getVisibility());
        activity.btnTimer.performClick();
        assertEquals(View.GONE, activity.timerLayout.getVisibility());
        assertTrue(preferences().getBoolean("hideTimer", false));
    }

    @Test
    public void settingsSwitchesChangeTheMainScreen() {
        MainActivity activity = startMainActivity();
        activity.btnSetting.performClick();
        Setting setting = Robolectric.buildActivity(Setting.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Switch onStart = setting.findViewById(R.id.switchTurnOnFlashLightOnStart);
        Switch progressBar = setting.findViewById(R.id.switchShowProgressBar);
        assertFalse(onStart.isChecked());
        assertTrue(progressBar.isChecked());
        // Turns the light on at start and hides the progress bar; each toggle is committed at
        // once.
        onStart.performClick();
        progressBar.performClick();

        MainActivity next = startMainActivity();
        assertTrue(torch());
        next.btn1.performClick(); // "10 sec"
        // After 3 s of a 10 s timer the bar stays at 0 because it is switched off.
        idle(3);
        assertEquals(0, next.barTimer.getProgress());
    }

    @Test
    public void buzzerSwitchedOffInSettingsStaysSilent() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        // Flips playBuzzer from its default of true to false.
        setting.findViewById(R.id.switchPlayBuzzer).performClick();
        MainActivity activity = startMainActivity();
        activity.btn1.performClick(); // "10 sec"
        idle(6);
        // At 6 s the buzzer would be due, but only the preset's click was created.
        assertEquals("the click alone", 1, sounds.size());
    }

    @Test
    public void rateDialogAfter11ResumesOpensTheStore() {
        // A stored count of 11 is enough for the dialog to appear at start.
        preferences().edit().putInt("counter", 11).commit();
        MainActivity activity = startMainActivity();
        assertEquals("Rate This App", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=com.almevio.abhishek.flashlight"),
                shadowOf(activity).getNextStartedActivity().getData());
        // Rating stops later prompts.
        assertFalse(preferences().getBoolean("rateApp", true));
    }

    @Test
    public void rateDialogFallsBackToTheWebAndItsOtherButtons() {
        // Without a store app the web page opens.
        shadowOf(app).checkActivities(true);
        Uri page = Uri.parse("http://play.google.com/store/apps/details?id=com.almevio.abhishek.flashlight");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web page resolves, to a fake browser.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
        preferences().edit().putInt("counter", 11).commit();
        MainActivity activity = startMainActivity();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getData());

        // "Remind later" keeps the prompt; "No, Thanks" stops it and the count.
        preferences().edit().putBoolean("rateApp", true).putInt("counter", 22).commit();
        startMainActivity();
        // The negative button leaves rateApp true, so the prompt comes back.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(preferences().getBoolean("rateApp", false));
        preferences().edit().putInt("counter", 33).commit();
        startMainActivity();
        click(DialogInterface.BUTTON_NEUTRAL);
        startMainActivity();
        assertFalse(preferences().getBoolean("rateApp", true));
        // 34 means one count was added after 33 was seeded, and the start after "No, Thanks" added
        // none.
        assertEquals(34, preferences().getInt("counter", 0));
    }

    @Test
    public void adBannerShowsWhenAnAdLoadsAndGoesWhenLoadingFails() {
        AdView adView = startMainActivity().findViewById(R.id.adView);
        // No ad network runs under Robolectric, so the test calls the listener directly: a failure
        // hides the banner and a load shows it.
        adView.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        assertEquals(View.GONE, adView.getVisibility());
        adView.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, adView.getVisibility());
    }
}
