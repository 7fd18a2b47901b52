package com.callalix.app.ui.profile;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.callalix.app.R;

/**
 * 我的预约. The server keeps no appointments, so the screen shows its empty state; the profile
 * tab's handleAppointmentClick is the only code that opens it, and no menu item calls that.
 */
public class AppointmentListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_list);
        Toolbar toolbar = findViewById(R.id.toolbar_appointment_list);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
    }
}
