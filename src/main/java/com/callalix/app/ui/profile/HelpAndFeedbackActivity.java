/*
 * A menu screen with two rows. The feedback row starts FeedbackActivity, and the online service
 * row opens a ChatFragment dialog preset with a fixed to_nid, avatar URL and nickname. onCreate
 * finds both rows before attaching listeners, which would hit null views if the order were
 * swapped.
 */
package com.callalix.app.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.callalix.app.R;
import com.callalix.app.ui.chat.ChatFragment;

public class HelpAndFeedbackActivity extends AppCompatActivity {
    private View layoutFeedback;
    private View layoutOnlineService;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_and_feedback);
        
        initViews();
        setupToolbar();
        setupClickListeners();
    }
    
    private void initViews() {
        layoutFeedback = findViewById(R.id.layout_feedback);
        layoutOnlineService = findViewById(R.id.layout_online_service);
    }
    
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Tapping the toolbar navigation icon finishes this activity directly.
        toolbar.setNavigationOnClickListener(v -> finish());
        
        TextView tvTitle = findViewById(R.id.tv_toolbar_title);
        tvTitle.setText("帮助与反馈");
    }
    
    private void setupClickListeners() {
        layoutFeedback.setOnClickListener(v -> {
            // 跳转到意见反馈页面
            Intent intent = new Intent(HelpAndFeedbackActivity.this, FeedbackActivity.class);
            startActivity(intent);
        });
        
        // Builds a new chat dialog on each tap and passes the fixed recipient details as arguments
        // in a Bundle, not through a constructor.
        layoutOnlineService.setOnClickListener(v -> {
            ChatFragment chatFragment = new ChatFragment();
            
            // 设置聊天参数
            Bundle args = new Bundle();
            args.putString("to_nid", "99999999"); // 客服ID
            args.putString("avatar_url", "http://cdn.example/avt/66666666.jpg"); // 默认头像
            args.putString("nickname", "在线客服");
            chatFragment.setArguments(args);
            
            // 显示聊天界面
            chatFragment.show(getSupportFragmentManager(), "CustomerServiceChat");
        });
    }
}
