/*
 * Splash screen that shows activity_start, then opens MainActivity and finishes itself so it is
 * not kept on the back stack. It waits 3000 ms first, unless MainActivity.exiting is true, in
 * which case it forwards at once.
 */
package com.ixtavik.cutpasteerasebgchanger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class StartActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        if (!MainActivity.exiting) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    startActivity(new Intent(StartActivity.this, MainActivity.class));

                    finish();
                }
            }, 3000);
        } else {
            startActivity(new Intent(StartActivity.this, MainActivity.class));

            finish();
        }


    }
}
