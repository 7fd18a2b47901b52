/*
 * Shows the identity check failure screen. A non-empty reason passed in the verify_bz extra is
 * written, after a prefix, into the message view. Back closes the screen. Retry opens identity
 * verification again and closes this screen, so Back from there doesn't return here.
 */
package com.callalix.app.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.callalix.app.R;

public class VerifyFailActivity extends AppCompatActivity {
    private ImageView ivBack;
    private Button btnRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_fail);

        initViews();
        setupListeners();
    }

    private void initViews() {
        ivBack = findViewById(R.id.iv_back);
        btnRetry = findViewById(R.id.btn_retry);

        // 显示失败原因
        String failReason = getIntent().getStringExtra("verify_bz");
        // A missing or empty reason leaves the layout's own message text in place.
        if (failReason != null && !failReason.isEmpty()) {
            TextView tvFailMessage = findViewById(R.id.tv_fail_message);
            tvFailMessage.setText("原因：" + failReason);
        }
    }

    private void setupListeners() {
        ivBack.setOnClickListener(v -> finish());

        // 重试按钮点击事件 - 跳转回身份认证页面
        btnRetry.setOnClickListener(v -> {
            Intent intent = new Intent(VerifyFailActivity.this, VerifyIdentityActivity.class);
            startActivity(intent);
            finish();
        });
    }
}
