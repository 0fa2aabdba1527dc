/*
 * Runs a flashlight screen that turns the camera torch on and off. Below API 23 it opens the
 * legacy Camera and switches its flash mode in the parameters. From API 23 it uses
 * CameraManager.setTorchMode. The isFlashOn flag changes only in the turn-on and turn-off helpers,
 * and every switch, timer and permission callback checks it. A manual entry and ten preset buttons
 * each start a CountDownTimer that fills a progress bar every second and turns the light off when
 * it ends, and a second timer plays a tick-tock five seconds earlier. SharedPreferences hold the
 * sound, timer-panel, first-run and rating state, and onCreate assigns them before any listener or
 * onResume reads them.
 */
package com.almevio.abhishek.flashlight;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "myApp";

    ImageButton btnLED, btnSound, btnTimer, btnScreenLight,btnSetting;
    EditText textMin, textSec;
    /**
     * btn1 to btn10 are the preset auto-off buttons; each one's label text is parsed by
     * setTimerForAutoTurnOff, so the labels must read as a number, a space and a unit word.
     */
    Button btnStartManualTimer, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn10;
    ProgressBar barTimer;
    LinearLayout timerLayout;

    /**
     * Fetched once in getCamera and reused for every flash mode change, so the turn-on and
     * turn-off paths edit the same parameter object.
     */
    private Camera.Parameters params;
    /**
     * Opened only below API 23 and released in onDestroy; it stays null when Camera.open fails.
     */
    private Camera  camera;
    /**
     * Set true only after the torch call succeeds and cleared only after the off call succeeds;
     * turnOnFlash and turnOffFlash do nothing when it already matches, which makes them safe to
     * call twice.
     */
    private boolean isFlashOn;
    private boolean hasFlash;

    /*Camera2 torch control, used for API >= 23*/
    private String mCameraId;
    /**
     * Assigned in instantiate from API 21 on, but setTorchMode is only called from API 23;
     * mCameraId is the first id in the camera list and stays null if listing fails.
     */
    private CameraManager mCameraManager;

    /**
     * Every listener and lifecycle method reads this, so it must be assigned in onCreate before
     * handleOptions and before the first onResume.
     */
    SharedPreferences sharedPreferences = null;
    /**
     * Shared field that is replaced by a fresh edit() before each write, and commit() writes
     * synchronously.
     */
    SharedPreferences.Editor editor;

    /**
     * The buzzer timer, the preset timer and the manual timer; each is cancelled before it is
     * replaced, and pressing the light switch while on cancels all three.
     */
    CountDownTimer countDownTimerBuzzer = null;
    CountDownTimer countDownTimerAuto = null;
    CountDownTimer countDownTimerManual = null;
    /**
     * One reference shared by the click sound and the buzzer; each playOnOffSound call replaces
     * it, and a completion listener releases the old player.
     */
    private MediaPlayer mp;
    /**
     * Length in seconds of the current preset timer; that timer's onTick reads this field as its
     * divisor, e.g. "5 min" stores 300 and the divisor becomes 300000 ms.
     */
    int time = 0;
    Handler mHandler;

    /**
     * Request code matched in onRequestPermissionsResult to recognise the camera request.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA= 101;

    /**
     * Stays set after a denial, so a later grant from the retry dialog still turns the light on.
     */
    private boolean permissionReqBySwitch; // for permission request by the command from the switch.

    /*Ad*/
    private AdView mAdView;

    /**
     * Wires views, ads and preferences, then either shows the no-flash dialog or prepares the
     * camera, installs every listener and optionally turns the light on at launch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /* Getting ref of all the element */
        btnLED = findViewById(R.id.btnLED);
        btnScreenLight = findViewById(R.id.btnScreen);
        btnStartManualTimer = findViewById(R.id.btmStart);
        textMin = findViewById(R.id.editTextMin);
        textSec = findViewById(R.id.editTextSec);
        btn1 = findViewById(R.id.btm10sec);
        btn2 = findViewById(R.id.btm30sec);
        btn3 = findViewById(R.id.btm1min);
        btn4 = findViewById(R.id.btm3min);
        btn5 = findViewById(R.id.btm5min);
        btn6 = findViewById(R.id.btm10min);
        btn7 = findViewById(R.id.btm15min);
        btn8 = findViewById(R.id.btm30min);
        btn9 = findViewById(R.id.btm45min);
        btn10 = findViewById(R.id.btm60min);
        mHandler = new Handler(Looper.getMainLooper());
        barTimer = findViewById(R.id.barTimer);
        btnSound = findViewById(R.id.btnSound);
        btnTimer = findViewById(R.id.btnTimer);
        btnSetting = findViewById(R.id.btnSetting);
        timerLayout = findViewById(R.id.timerLayout);

        //Ads
        mAdView = findViewById(R.id.adView);
        // The banner becomes visible only once an ad has loaded and is removed from the layout
        // when loading fails.
        mAdView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            public void onAdFailedToLoad(int errorCode) {
                mAdView.setVisibility(View.GONE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        /*hide the action bar*/
        getSupportActionBar().hide();
        /*sdk >= 21*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21, hence the version check; the flag lets
            // the window paint the bar black.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(android.R.color.black));
        }

        // The file that holds every preference key read in this class.
        sharedPreferences = this.getSharedPreferences(
                "com.almevio.abhishek.flashlight", Context.MODE_PRIVATE);


        //First check if device supports hasFlash or not
        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);


        // if device doesn't support flash light
        if (!hasFlash) {
            // device doesn't support flash
            // Show alert message and close the application
            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
            // Without a flash none of the listeners below are installed, so the dialog is the only
            // thing on screen and OK closes the activity.
            alert.setTitle("Error");
            alert.setMessage("Sorry, your device doesn't support flash light!");
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // closing the application
                    finish();
                }
            });
            alert.show();
        } else {

         /* If OS< 23 then getting the refrence of the camera.*/

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Opens the legacy camera up front so the first tap does not have to; turnOnFlash
                // retries if this fails.
                getCamera();
            }

            /*get ref to the CameraManager, which exists from API 21 on*/
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Runs on API 21 and 22 too, where both the legacy camera and the manager exist,
                // but the torch paths choose by API 23, so only the legacy camera is used there.
                instantiate();
            }


            // on touch Main LIGHT button to turn on or off
            btnLED.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Below API 23 the permission is granted at install, so this check passes and
                    // no request is made; otherwise a missing permission triggers a request and
                    // the flag makes the result handler turn the light on.
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // turn on or off an light
                        if (isFlashOn) {
                            // turn off the light
                            if (countDownTimerBuzzer != null) {
                                // All three timers are cancelled before turning off, so none later
                                // fires turnOffFlash or plays the buzzer.
                                countDownTimerBuzzer.cancel();
                            }
                            if (countDownTimerAuto != null) {
                                countDownTimerAuto.cancel();
                            }
                            if (countDownTimerManual != null) {
                                countDownTimerManual.cancel();
                            }
                            turnOffFlash();
                        } else {
                            // turn on the light
                            turnOnFlash();
                            // The on image is set here rather than in turnOnFlash, once the light
                            // is on, while turnOffFlash resets it itself.
                            if (isFlashOn) {
                                btnLED.setImageResource(R.drawable.im2); // change the appearance of btn
                            }
                        }
                    } else {
                        permissionReqBySwitch = true;
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                    }
                }
            });


            /* Listener for manual input timer*/
            btnStartManualTimer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The total is minutes times 60 plus seconds, with an empty field counting as
                    // zero, e.g. "2" and "30" give 150 seconds.
                    int timeM = 0;
                    final int finalTimeM;
                    String min = textMin.getText().toString();
                    String sec = textSec.getText().toString();
                    textMin.setCursorVisible(false);
                    textSec.setCursorVisible(false);
                    Log.i(TAG, min + " | " + sec);
                    if (!"".equalsIgnoreCase(min)) {
                        timeM = Integer.parseInt(min) * 60;
                    }
                    if (!"".equalsIgnoreCase(sec)) {
                        timeM = timeM + Integer.parseInt(sec);
                    }
                    // A zero total only shows a toast; no timer starts and the light is left as it
                    // was.
                    if (0 == timeM) {
                        Toast.makeText(getApplicationContext(), "Please enter time greater than 0 Sec", Toast.LENGTH_LONG).show();
                    } else {
                        // The light is turned on if needed, and the timer starts only if it really
                        // came on, so a missing permission or a busy camera leaves everything
                        // unchanged.
                        if (!isFlashOn) {
                            turnOnFlash();
                        }
                        if (isFlashOn) {
                            if (countDownTimerManual != null) {
                                countDownTimerManual.cancel();
                            }

                            // A final copy of the total is needed because the anonymous timer
                            // reads it.
                            finalTimeM = timeM;
                            countDownTimerManual = new CountDownTimer(timeM * 1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    if (sharedPreferences.getBoolean("showProgressBar", true)) {
                                        // Percent of time left plus one, e.g. 150 s total and
                                        // 75000 ms left gives 100*75000/150000 = 50, shown as 51;
                                        // the setting is read on every tick, so turning it off
                                        // empties the bar on the next tick.
                                        long per = (((100 * millisUntilFinished) / (finalTimeM * 1000)) + 1);
                                        Log.i(TAG, millisUntilFinished + " | " + per);
                                        barTimer.setProgress((int) per);
                                    } else {
                                        Log.i(TAG, "ProgressBar is stopped from setting");
                                        barTimer.setProgress(0);
                                    }

                                }

                                public void onFinish() {
                                    Log.i(TAG, "Calling turnOffFlash() from btnStartManualTimer Listener");
                                    // The bar is cleared before turning off; turnOffFlash also
                                    // resets the switch image and re-enables all timer buttons.
                                    barTimer.setProgress(0);
                                    turnOffFlash();
                                }
                            }.start();
                            btnStartManualTimer.setBackgroundResource(R.drawable.rectangle_on_button);
                            btnLED.setImageResource(R.drawable.im2);
                            // For totals of five seconds or less the buzzer length is zero or
                            // negative, and CountDownTimer then finishes it at once, so the
                            // tick-tock starts immediately.
                            timerForBuzzer(timeM - 5);
                            //Disable all the other
                            disableOthers(1);
                        }
                    }
                }
            });

            /* On touch listener for screen light button.*/
            btnScreenLight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the screen light by action string rather than by class.
                    Intent intent = new Intent("com.almevio.abhishek.flashlight.ScreenLightActivity");
                    startActivity(intent);
                }
            });

            /*Making show cursor on the input feild of timer true as soon as user touches it and not just focus it.*/
            textMin.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    textMin.setCursorVisible(true);
                    return false;
                }
            });

            textSec.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    textSec.setCursorVisible(true);
                    return false;
                }
            });


            /* Listener for auto turn off buttons*/
            autoTurnOffBtnListener();
            handleOptions();
            // Turning on at launch reuses the same guarded path, so the switch image changes only
            // if the light really came on.
            if (sharedPreferences.getBoolean("turnOnFlashLightOnStart", false)) {
                turnOnFlash();
                if (isFlashOn) {
                    btnLED.setImageResource(R.drawable.im2); // change the appearance of btn
                }
            }
        }
    }

    /**
     * Opens the default camera only when none is held and reads its parameters once; a
     * RuntimeException, such as when the camera is already in use, is logged and camera stays
     * null.
     */
    private void getCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                if (params == null) {
                    params = camera.getParameters();
                }

            } catch (RuntimeException e) {
                Log.e("Camera Error. ", e.getMessage());
            }
        }

    }

    /**
     * Takes the first id in the camera list; a CameraAccessException is printed and leaves
     * mCameraId unset.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void instantiate(){
        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

            try {
                mCameraId = mCameraManager.getCameraIdList()[0];

            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
    }

    // Turning On flash
    private void turnOnFlash() {
        if (!isFlashOn) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.i(TAG, "In turn on flash for marsh mallow or higher");

                    turnOnFlashNewAPI();
            } else {
                if (camera == null || params == null) {
                    getCamera();
                }
                // If the camera still could not be opened, for example because another app holds
                // it, the light stays off and the method returns before the sound.
                if (camera == null || params == null) {
                    return;
                }
                Log.i(TAG, "In turn on flash lollipop or lower");
                // The torch mode is written to the parameters and applied before the preview
                // starts.
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                camera.startPreview();

                isFlashOn = true;
            }
            // play sound
            playOnOffSound(1);
        } else {
            Log.i(TAG, "Camera already turned on");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void turnOnFlashNewAPI(){
                //turn it on API>=23
        try {
            mCameraManager.setTorchMode(mCameraId, true);
            // The flag is set only when setTorchMode succeeds, as on the turn-off path.
            isFlashOn = true;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    // Turning Off flash
    private void turnOffFlash() {
        if (isFlashOn) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.i(TAG, "In turn off flash for mash mallow or higher");
                turnOffFlashNewAPI();
                // If the torch did not go off, the image and the timer buttons stay as they are.
                if (isFlashOn) {
                    return;
                }
            } else {
                // Without an opened camera there is no light to turn off, so the method returns
                // with the flag unchanged.
                if (camera == null || params == null) {
                    return;
                }
                Log.i(TAG, "In turn off flash lollipop or lower");
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                camera.stopPreview();
                isFlashOn = false;
            }

            // stop the running buzzer
            if (sharedPreferences.getBoolean("playBuzzer", true)) {
                // Stops the player only while it is still playing; once it finishes, its
                // completion listener has already released it and cleared mp.
                if (mp != null && mp.isPlaying()) {
                    mp.stop();
                    mp.release();
                    mp = null;
                }
            }
            // The click reuses mp, which is null here if the buzzer was just stopped.
            playOnOffSound(1);
            // changing button/switch image
            btnLED.setImageResource(R.drawable.im1);
            barTimer.setProgress(0);
            clearAllButtonColor();
        } else {
            Log.i(TAG, "Camera already turned off");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void turnOffFlashNewAPI(){
        try {
            mCameraManager.setTorchMode(mCameraId, false);
            // The flag is cleared only when setTorchMode succeeds.
            isFlashOn = false;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the camera permission on the very first resume only; firstRun is cleared whatever
     * the answer, so later requests come only from the switch or the retry dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //Ask for the camera permission
        if (sharedPreferences.getBoolean("firstRun", true)) {
            checkAndGetCameraPermission();
            editor = sharedPreferences.edit();
            editor.putBoolean("firstRun", false);
            editor.commit();
        }
        /* Rate this App alert dialog.*/
        int counter = sharedPreferences.getInt("counter", 0);
        Boolean rateApp = sharedPreferences.getBoolean("rateApp", true);
        if (rateApp) {
            // Counter holds the number of earlier resumes, so the dialog appears on the 12th,
            // 23rd, 34th resume and so on; the check against 11 keeps it off when counter is 0.
            if (counter >= 11 && (0 == (counter % 11))) {
                appRater();
            }
            // Counting stops once rateApp is false, so after a final choice the counter is frozen.
            editor = sharedPreferences.edit();
            editor.putInt("counter", ++counter);
            editor.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera opened below API 23 is let go, so that the screen recreated after a rotation,
        // or another app, can open it.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /*Requests the camera permission if it is not granted yet.*/
    public void checkAndGetCameraPermission() {
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    /**
     * Handles only the camera request code; other codes fall through the switch unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, turn on the light if the switch asked for it
                    if (permissionReqBySwitch) {
                        turnOnFlash();
                        if (isFlashOn) {
                            btnLED.setImageResource(R.drawable.im2); // change the appearance of btn
                        }
                        permissionReqBySwitch = false;
                    }

                } else {

                    // Checking whether user checked the “Never ask again” check box
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                    // shouldShowRequestPermissionRationale returns false after "never ask again",
                    // so no dialog appears then; otherwise OK asks again and CANCEL only closes
                    // the dialog.
                    if (showRationale) {
                        AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
                        alert_builder.setMessage("Flash Light can not be turned on without this permission. Do you want to try again?")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        checkAndGetCameraPermission();
                                    }
                                })
                                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = alert_builder.create();
                        alert.show();
                    }
                }
                return;
            }
        }
    }

    /**
     * Each button passes its own label to setTimerForAutoTurnOff, is highlighted only if the light
     * is on, then calls disableOthers with its own index plus one, which disables every later
     * preset and the manual start while earlier presets stay usable.
     */
    public void autoTurnOffBtnListener() {

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = btn1.getText().toString();
                setTimerForAutoTurnOff(s);
                //highlight the button
                if (isFlashOn) {
                    btn1.setBackgroundResource(R.drawable.rectangle_on_button);
                    btnLED.setImageResource(R.drawable.im2);
                }
                disableOthers(2);
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = btn2.getText().toString();
                setTimerForAutoTurnOff(s);
                //highlight the button
                if (isFlashOn) {
                    btn2.setBackgroundResource(R.drawable.rectangle_on_button);
                    btnLED.setImageResource(R.drawable.im2);
                }
                disableOthers(3);
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = btn3.getText().toString();
                setTimerForAutoTurnOff(s);
                //highlight the button
                if (isFlashOn) {
                    btn3.setBackgroundResource(R.drawable.rectangle_on_button);
                    btnLED.setImageResource(R.drawable.im2);
                }
                disableOthers(4);
            }
        });
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = btn4.getText().toString();
                setTimerForAutoTurnOff(s);
                //highlight the button
                if (isFlashOn) {
                    btn4.setBackgroundResource(R.drawable.rectangle_on_button);
                    btnLED.setImageResource(R.drawable.im2);
                }
                disableOthers(5);
            }
        });
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = btn5.getText().toString();
                setTimerForAutoTurnOff(s);
                //highlight the button
                if (isFlashOn) {
                    btn5.setBackgroundResource(R.drawable.rectangle_on_button);
                    btnLED.setImageResource(R.drawable.im2);
                }
                disableOthers(6);
            }
        });
        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = btn6.getText().toString();
                setTimerForAutoTurnOff(s);
                //highlight the button
                if (isFlashOn) {
                    btn6.setBackgroundResource(R.drawable.rectangle_on_button);
                    btnLED.setImageResource(R.drawable.im2);
                }
                disableOthers(7);
            }
        });
        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = btn7.getText().toString();
                setTimerForAutoTurnOff(s);
                //highlight the button
                if (isFlashOn) {
                    btn7.setBackgroundResource(R.drawable.rectangle_on_button);
                    btnLED.setImageResource(R.drawable.im2);
                }
                disableOthers(8);
            }
        });
        btn8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = btn8.getText().toString();
                setTimerForAutoTurnOff(s);
                //highlight the button
                if (isFlashOn) {
                    btn8.setBackgroundResource(R.drawable.rectangle_on_button);
                    btnLED.setImageResource(R.drawable.im2);
                }
                disableOthers(9);
            }
        });
        btn9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = btn9.getText().toString();
                setTimerForAutoTurnOff(s);
                //highlight the button
                if (isFlashOn) {
                    btn9.setBackgroundResource(R.drawable.rectangle_on_button);
                    btnLED.setImageResource(R.drawable.im2);
                }
                disableOthers(10);
            }
        });
        btn10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = btn10.getText().toString();
                setTimerForAutoTurnOff(s);
                //highlight the button
                if (isFlashOn) {
                    btn10.setBackgroundResource(R.drawable.rectangle_on_button);
                    btnLED.setImageResource(R.drawable.im2);
                }
                disableOthers(11);
            }
        });
    }

    /**
     * Splits the label on a single space, so it needs at least two words: "min" in either case
     * means minutes and any other unit means seconds, e.g. "5 min" gives 300 and "30 sec" gives
     * 30.
     */
    public void setTimerForAutoTurnOff(String s) {
        String[] arr = s.split(" ");
        if ("min".equalsIgnoreCase(arr[1])) {
            time = (Integer.parseInt(arr[0])) * 60;
        } else {
            time = (Integer.parseInt(arr[0]));
        }
        // turn on the light, if not on
        if (!isFlashOn) {
            turnOnFlash();
        }

        // execute the code only if the light is on
        if (isFlashOn) {
            // Cancelling the previous preset timer keeps two timers from racing to turn the light
            // off.
            if (countDownTimerAuto != null) {
                countDownTimerAuto.cancel();
            }
            countDownTimerAuto = new CountDownTimer(time * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    if (sharedPreferences.getBoolean("showProgressBar", true)) {
                        // Same percent-plus-one formula as the manual timer, using the field time,
                        // e.g. 30 s total and 15000 ms left shows 51.
                        long per = (((100 * millisUntilFinished) / (time * 1000)) + 1);
                        Log.i(TAG, millisUntilFinished + " | " + per);
                        barTimer.setProgress((int) per);
                    } else {
                        Log.i(TAG, "ProgressBar is stopped from setting");
                        barTimer.setProgress(0);
                    }
                }

                public void onFinish() {
                    // Turn off power
                    Log.i(TAG, "Calling turnOffFlash() from btnAutoTimer Listener");
                    barTimer.setProgress(0);
                    turnOffFlash();
                }
            }.start();

            // For a 300 s preset the buzzer timer runs 295 s.
            timerForBuzzer(time - 5);  // buzzer 5 seconds before the timer ends

        }
    }

    /**
     * Runs after every successful turn-off, restoring the off look and enabled state of all ten
     * presets and the manual start button.
     */
    public void clearAllButtonColor() {
        btn1.setBackgroundResource(R.drawable.rectangle_off_button);
        btn2.setBackgroundResource(R.drawable.rectangle_off_button);
        btn3.setBackgroundResource(R.drawable.rectangle_off_button);
        btn4.setBackgroundResource(R.drawable.rectangle_off_button);
        btn5.setBackgroundResource(R.drawable.rectangle_off_button);
        btn6.setBackgroundResource(R.drawable.rectangle_off_button);
        btn7.setBackgroundResource(R.drawable.rectangle_off_button);
        btn8.setBackgroundResource(R.drawable.rectangle_off_button);
        btn9.setBackgroundResource(R.drawable.rectangle_off_button);
        btn10.setBackgroundResource(R.drawable.rectangle_off_button);
        btnStartManualTimer.setBackgroundResource(R.drawable.rectangle_off_button);
        btn1.setEnabled(true);
        btn2.setEnabled(true);
        btn3.setEnabled(true);
        btn4.setEnabled(true);
        btn5.setEnabled(true);
        btn6.setEnabled(true);
        btn7.setEnabled(true);
        btn8.setEnabled(true);
        btn9.setEnabled(true);
        btn10.setEnabled(true);
        btnStartManualTimer.setEnabled(true);
    }

    //disable others
    public void disableOthers(int btnNo) {
        switch (btnNo) {
            case 1:
                btn1.setEnabled(false);
            case 2:
                btn2.setBackgroundResource(R.drawable.rectangle_off_button);
                btn2.setEnabled(false);
            case 3:
                btn3.setBackgroundResource(R.drawable.rectangle_off_button);
                btn3.setEnabled(false);
            case 4:
                btn4.setBackgroundResource(R.drawable.rectangle_off_button);
                btn4.setEnabled(false);
            case 5:
                btn5.setBackgroundResource(R.drawable.rectangle_off_button);
                btn5.setEnabled(false);
            case 6:
                btn6.setBackgroundResource(R.drawable.rectangle_off_button);
                btn6.setEnabled(false);
            case 7:
                btn7.setBackgroundResource(R.drawable.rectangle_off_button);
                btn7.setEnabled(false);
            case 8:
                btn8.setBackgroundResource(R.drawable.rectangle_off_button);
                btn8.setEnabled(false);
            case 9:
                btn9.setBackgroundResource(R.drawable.rectangle_off_button);
                btn9.setEnabled(false);
            case 10:
                btn10.setBackgroundResource(R.drawable.rectangle_off_button);
                btn10.setEnabled(false);
            default:
        }
        if (1 != btnNo) {
            btnStartManualTimer.setEnabled(false);
        }
    }

    /**
     * 1 plays the click and 2 plays the tick-tock, the latter only when the playBuzzer setting is
     * on; the sound setting silences both, and both settings are read at play time, so changes
     * apply to the next sound.
     */
    private void playOnOffSound(int i) {
        //check if sound on setting is on
        if (sharedPreferences.getBoolean("sound", true)) {
            if (1 == i) {
                // play sound
                mp = MediaPlayer.create(this, R.raw.click);
            } else if (2 == i) {
                // check if tics tocks is on from setting or off
                if (sharedPreferences.getBoolean("playBuzzer", true)) {
                    mp = MediaPlayer.create(this, R.raw.tick_tock);
                } else {
                    Log.i(TAG, "Buzzer is stopped from setting");
                    mp = null;
                }
            }
            // MediaPlayer.create returns null when it cannot create a player, which this check
            // also covers.
            if (mp != null) {
                // Each player releases itself when it finishes and clears mp if mp still holds it.
                // That way a later stop or isPlaying check never sees a released player, and a
                // buzzer started while the click played can still be stopped.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp1) {
                        Log.i(TAG,"Releasing Media player");
                        mp1.release();
                        if (mp == mp1) {
                            mp = null;
                        }
                    }
                });  // to stop or release the mp immeditly after playing.

                mp.start();
            }
        } else{
            Log.i(TAG, "Sound os off.");
        }

    }

    /**
     * The time parameter shadows the field; ticks are ignored and only onFinish matters, which
     * plays the buzzer through playOnOffSound(2).
     */
    public void timerForBuzzer(int time) {

        // cancel if already running
        if (countDownTimerBuzzer != null) {
            countDownTimerBuzzer.cancel();
        }
        // plays the buzzer when this timer finishes
        countDownTimerBuzzer = new CountDownTimer((time) * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // play the buzzer
                playOnOffSound(2);
            }
        }.start();
    }

    /**
     * Options are drawn from the stored state first, and each tap then flips the stored value and
     * its icon together.
     */
    public void handleOptions() {
        //for first time setting the visibility state of options from shared preferences.
        populateOptions();

        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any player that is still running is stopped after the toggle, but only while the
                // playBuzzer setting is on.
                if (sharedPreferences.getBoolean("sound", true)) {
                    editor = sharedPreferences.edit();
                    editor.putBoolean("sound", false);
                    editor.commit();
                    btnSound.setImageResource(R.drawable.sound_crossed);
                } else {
                    editor = sharedPreferences.edit();
                    editor.putBoolean("sound", true);
                    editor.commit();
                    btnSound.setImageResource(R.drawable.sound);
                }
                //stop the running buzzer
                if (sharedPreferences.getBoolean("playBuzzer", true)) {
                    if (mp != null && mp.isPlaying()) {
                        mp.stop();
                        mp.release();
                        mp = null;
                    }
                }
            }
        });
        btnTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default is true, so the timer panel starts hidden on a fresh install.
                if (sharedPreferences.getBoolean("hideTimer", true)) {
                    editor = sharedPreferences.edit();
                    editor.putBoolean("hideTimer", false);
                    editor.commit();
                    timerLayout.setVisibility(View.VISIBLE);
                    btnTimer.setImageResource(R.drawable.timer1);
                } else {
                    editor = sharedPreferences.edit();
                    editor.putBoolean("hideTimer", true);
                    editor.commit();
                    timerLayout.setVisibility(View.GONE);
                    btnTimer.setImageResource(R.drawable.timer_crossed);
                }
            }
        });
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingIntent = new Intent(getApplicationContext(), Setting.class);
                MainActivity.this.startActivity(settingIntent);
            }
        });
    }

    /**
     * Draws the sound icon and the timer panel from stored values, both of which default to true.
     */
    public void populateOptions() {
        if(sharedPreferences.getBoolean("sound", true)){
            btnSound.setImageResource(R.drawable.sound);
        }
        else{
            btnSound.setImageResource(R.drawable.sound_crossed);
        }
        if(sharedPreferences.getBoolean("hideTimer", true)) {
            btnTimer.setImageResource(R.drawable.timer_crossed);
            timerLayout.setVisibility(View.GONE);
        }
        else{
            btnTimer.setImageResource(R.drawable.timer1);
            timerLayout.setVisibility(View.VISIBLE);
        }
    }

    /*Show the App Rater Dialog after every 11th usage of the App*/
    public void appRater() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.StackedAlertDialogStyle);
        alert.setTitle("Rate This App");
        alert.setMessage("If you enjoy using this app, please take a moment to rate this app. It won't take more than 20 seconds. Thank you for your support!");

        alert.setNeutralButton("No, Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                cancelRating();

            }
        });

        alert.setNegativeButton("Remind later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
                dialog.cancel();
            }
        });

        alert.setPositiveButton("Rate it", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String appName = getApplicationContext().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
                }
                cancelRating();
            }
        });
        alert.show();

    }

    /**
     * With rateApp false, onResume neither shows the dialog nor advances the counter again.
     */
    public void cancelRating() {
        editor = sharedPreferences.edit();
        editor.putBoolean("rateApp", false);
        editor.commit();
    }

}
