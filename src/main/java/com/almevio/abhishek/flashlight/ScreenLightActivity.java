package com.almevio.abhishek.flashlight;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

/**
 * The screen itself is the light: plain white at full brightness until the user goes back.
 */
public class ScreenLightActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View light = new View(this);
        light.setBackgroundColor(Color.WHITE);
        setContentView(light);

        /*hide the action bar*/
        getSupportActionBar().hide();
        // The override applies to this window alone, so the system brightness is left as it was
        // once the user goes back. Changing the field does nothing until setAttributes hands the
        // parameters back to the window.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(layoutParams);
    }
}
