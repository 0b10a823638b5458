/*
 * Inflates the policy layout and closes the screen through finish() when the ivBack view is
 * tapped; no other state or logic lives here.
 */
package com.ixtavik.cutpasteerasebgchanger;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the privacy policy; the text comes from the layout (@string/privacy_policy).
 */
public class PrivacyPolicyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
    }
}
