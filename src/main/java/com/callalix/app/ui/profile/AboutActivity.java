/*
 * Shows the app's name in the toolbar and the installed versionName below it; the toolbar's back
 * arrow closes the screen.
 */
package com.callalix.app.ui.profile;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.callalix.app.R;

/**
 * 关于页面：显示应用版本号
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The up arrow is handled here directly instead of through onSupportNavigateUp.
        toolbar.setNavigationOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_toolbar_title)).setText("关于仙侣");

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the label reads "版本 " with nothing after it.
            version = "";
        }
        ((TextView) findViewById(R.id.tv_version)).setText("版本 " + version);
    }
}
