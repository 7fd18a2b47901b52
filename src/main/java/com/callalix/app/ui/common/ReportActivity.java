/*
 * Lets a logged-in user report another user by choosing one fixed reason. start passes the
 * target's nid and name as intent extras, and onCreate closes the screen at once when the nid is
 * missing. It then sets up the toolbar and adds one radio button per reportOptions entry. Pressing
 * the report button reads the checked option's text and posts it with the stored access token. The
 * button stays disabled while the request is pending and is re-enabled only on error.
 */
package com.callalix.app.ui.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.utils.ApiConfig;

public class ReportActivity extends AppCompatActivity {

    private static final String EXTRA_USER_NID = "user_nid";
    private static final String EXTRA_USER_NAME = "user_name";
    
    private RadioGroup radioGroup;
    private Button btnReport;
    
    private String userNid;
    private String userName;
    
    // 举报类型选项
    private final String[] reportOptions = {
        "发布不当的内容或信息",
        "传播色情资源、引导私下交易",
        "侵犯权益",
        "未成年相关",
        "冒充他人",
        "涉嫌欺诈",
        "危害人身安全",
        "网络暴力",
        "直播违规",
        "我不喜欢这个账号及内容",
        "以上没有我想举报的类型"
    };

    public static void start(Context context, String userNid, String userName) {
        Intent intent = new Intent(context, ReportActivity.class);
        intent.putExtra(EXTRA_USER_NID, userNid);
        intent.putExtra(EXTRA_USER_NAME, userName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        // 获取传入的参数
        userNid = getIntent().getStringExtra(EXTRA_USER_NID);
        userName = getIntent().getStringExtra(EXTRA_USER_NAME);

        // A null or empty nid leaves nothing to report, so the screen ends before any views are
        // wired.
        if (userNid == null || userNid.isEmpty()) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initViews();
        setupToolbar();
        setupRadioGroup();
        setupClickListeners();
    }

    private void initViews() {
        radioGroup = findViewById(R.id.radio_group_report);
        btnReport = findViewById(R.id.btn_report);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("举报");
        }
        
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void setupRadioGroup() {
        // The option texts themselves are sent as the report content, so changing a label changes
        // what the server receives.
        for (int i = 0; i < reportOptions.length; i++) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(reportOptions[i]);
            // A generated id is unique within the layout, which lets RadioGroup track the checked
            // button and lets findViewById locate it at submission.
            radioButton.setId(View.generateViewId());
            // These values are raw pixels, not dp, so the spacing varies with screen density.
            radioButton.setPadding(0, 68, 0, 68);
            radioButton.setTextSize(16);
            radioButton.setTextColor(getResources().getColor(android.R.color.black));
            radioGroup.addView(radioButton);
        }
    }

    private void setupClickListeners() {
        btnReport.setOnClickListener(v -> {
            int selectedId = radioGroup.getCheckedRadioButtonId();
            // RadioGroup returns -1 when no button is checked.
            if (selectedId == -1) {
                Toast.makeText(this, "请选择举报类型", Toast.LENGTH_SHORT).show();
                return;
            }

            RadioButton selectedRadioButton = findViewById(selectedId);
            String selectedReason = selectedRadioButton.getText().toString();
            
            submitReport(selectedReason);
        });
    }

    private void submitReport(String reason) {
        SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
        String accessToken = prefs.getString("access_token", "");
        
        // Without a stored token the request is not sent and the button stays enabled.
        if (accessToken.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button keeps repeated taps from sending duplicate reports while the
        // request is pending.
        btnReport.setEnabled(false);
        btnReport.setText("提交中...");

        Forest.post(ApiConfig.getApiUrl("member"))
                .addBody("act", "jubao")
                .addBody("to_nid", userNid)
                .addBody("content", reason)
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, request, response) -> {
                    // The response body is not read: reaching onSuccess counts as accepted, and
                    // the screen closes.
                    runOnUiThread(() -> {
                        Toast.makeText(this, "举报成功，等待官方审核", Toast.LENGTH_SHORT).show();
                        finish();
                    });
                })
                .onError((ex, request, response) -> {
                    // Restores the button's enabled state and label so the user can retry with the
                    // same selection.
                    runOnUiThread(() -> {
                        Toast.makeText(this, "举报失败，请重试", Toast.LENGTH_SHORT).show();
                        btnReport.setEnabled(true);
                        btnReport.setText("举报");
                    });
                })
                .execute();
    }
}
