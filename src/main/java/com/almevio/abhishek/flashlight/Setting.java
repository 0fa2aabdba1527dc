/*
 * Three switches on the settings screen each mirror one boolean in the app's private preferences
 * file. Each switch shows the stored value, or the default passed here while the key has never
 * been written, and writes every toggle straight back under the same key. The defaults must match
 * the reader's, or an untouched switch would show a state other than the one in effect.
 */
package com.almevio.abhishek.flashlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Sets the preferences that MainActivity reads, with the same defaults that it uses.
 */
public class Setting extends AppCompatActivity {

    /**
     * Null until onCreate assigns it, so bindSwitch may only run after that assignment.
     */
    SharedPreferences sharedPreferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Same file name and mode as the tests' preferences(), so both read and write one store.
        sharedPreferences = this.getSharedPreferences(
                "com.almevio.abhishek.flashlight", Context.MODE_PRIVATE);

        bindSwitch(R.id.switchShowProgressBar, "showProgressBar", true);
        bindSwitch(R.id.switchPlayBuzzer, "playBuzzer", true);
        bindSwitch(R.id.switchTurnOnFlashLightOnStart, "turnOnFlashLightOnStart", false);
    }

    /*The switch shows the stored value and writes each change back under the same key.*/
    private void bindSwitch(int id, final String key, boolean defaultValue) {
        Switch option = findViewById(id);
        // The key stays absent until the first toggle, so the default decides what a new install
        // shows.
        option.setChecked(sharedPreferences.getBoolean(key, defaultValue));
        option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(key, isChecked);
                // commit writes synchronously, so a MainActivity started right after a toggle
                // already sees the new value.
                editor.commit();
            }
        });
    }
}
