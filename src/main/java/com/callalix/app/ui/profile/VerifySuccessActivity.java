/*
 * Shows the identity check success screen, where both the back icon and the finish button only
 * close it. setSuccessMessage runs after initViews because it writes to the views that initViews
 * binds.
 */
package com.callalix.app.ui.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.callalix.app.R;

public class VerifySuccessActivity extends AppCompatActivity {
    private ImageView ivBack;
    private Button btnFinish;
    private TextView tvSuccessMessage;
    private TextView tv_success_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_success);

        initViews();
        setupListeners();
        setSuccessMessage();
    }

    private void initViews() {
        ivBack = findViewById(R.id.iv_back);
        btnFinish = findViewById(R.id.btn_finish);
        tvSuccessMessage = findViewById(R.id.tv_success_message);
        tv_success_title = findViewById(R.id.tv_success_title);
    }

    private void setupListeners() {
        ivBack.setOnClickListener(v -> finish());
        btnFinish.setOnClickListener(v -> {
            // 完成按钮也直接关闭页面
            finish();
        });
    }

    private void setSuccessMessage() {
        String message = getIntent().getStringExtra("verify_message");
        // With a non-empty verify_message extra, the message becomes the title, the subtitle is
        // blanked and the button is relabelled. With no message, the layout's own texts stay.
        if (!TextUtils.isEmpty(message) && tvSuccessMessage != null) {
            tv_success_title.setText(message);
            tvSuccessMessage.setText("");
            btnFinish.setText("返回");
        }
    }
}
