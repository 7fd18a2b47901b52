/*
 * Lets the user pick an age and a height with two sliders, shows the chosen values, and enables
 * the next button once both sliders have been dragged. Slider progress is offset into real values,
 * with age starting at 18 and height at 150 cm. Two flags track whether each slider was touched,
 * since progress 0 is also a valid choice. On tap, the values go into the user_info preferences,
 * an asynchronous save is sent, and ProfileStep3Activity starts. The subtitle depends on the
 * gender stored by the first step.
 */
package com.callalix.app.ui.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.utils.ApiConfig;

/**
 * 第二步：年龄和身高选择
 */
public class ProfileStep2Activity extends AppCompatActivity {

    private static final String TAG = "ProfileStep2Activity";

    // UI组件
    private TextView tvSubtitle;
    private TextView tvAgeValue;
    private TextView tvHeightValue;
    private SeekBar seekbarAge;
    private SeekBar seekbarHeight;
    private Button btnNext;

    // 数据
    private int selectedAge = 0;
    private int selectedHeight = 0;

    // 标志位：记录用户是否已经选择过
    private boolean hasAgeSelected = false;
    private boolean hasHeightSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_step2);

        initViews();
        setupListeners();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        tvSubtitle = findViewById(R.id.tv_subtitle);
        tvAgeValue = findViewById(R.id.tv_age_value);
        tvHeightValue = findViewById(R.id.tv_height_value);
        seekbarAge = findViewById(R.id.seekbar_age);
        seekbarHeight = findViewById(R.id.seekbar_height);
        btnNext = findViewById(R.id.btn_next);

        // 从SharedPreferences获取性别信息
        SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
        // Reads the code written by the first step; with any other value, including a missing one,
        // the layout's own subtitle is kept.
        String gender = sharedPreferences.getString("gender", "");

        // 根据性别显示不同的副标题
        if ("male".equals(gender)) {
            tvSubtitle.setText("填好更好匹配对应女生");
        } else if ("female".equals(gender)) {
            tvSubtitle.setText("填好更好匹配对应男生");
        }

        // 初始化滑动条
        seekbarAge.setMax(42); // 18-60岁
        seekbarAge.setProgress(0); // 初始位置在最左边

        seekbarHeight.setMax(50); // 150-200cm
        seekbarHeight.setProgress(0); // 初始位置在最左边

        // 初始化显示文本
        tvAgeValue.setText("岁");
        // Only the units are shown until a value is picked, matching the unset state.
        tvHeightValue.setText("cm");

        // 初始状态下一步按钮为未激活
        btnNext.setEnabled(false);
    }

    /**
     * 设置监听器
     */
    private void setupListeners() {
        // 年龄滑动条监听
        seekbarAge.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic progress changes are ignored, so only a real drag marks the value
                // as chosen.
                if (fromUser) {
                    // Example: progress 7 gives 25, and the maximum of 42 gives 60.
                    selectedAge = progress + 18; // 从18岁开始
                    tvAgeValue.setText(selectedAge + "岁");

                    // 标记年龄已选择
                    hasAgeSelected = true;

                    // 检查两个设置
                    updateNextButtonState();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 开始拖动
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Logs once per drag, after the last progress change has set selectedAge.
                Log.d(TAG, "选择年龄: " + selectedAge);
            }
        });

        // 身高滑动条监听
        seekbarHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Example: progress 20 gives 170 cm, and the maximum of 50 gives 200 cm.
                    selectedHeight = progress + 150; // 从150cm开始
                    tvHeightValue.setText(selectedHeight + "cm");

                    // 标记身高已选择
                    hasHeightSelected = true;

                    // 检查两个设置
                    updateNextButtonState();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 开始拖动
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "选择身高: " + selectedHeight);
            }
        });

        // 下一步按钮
        btnNext.setOnClickListener(v -> {
            SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
            sharedPreferences.edit()
                    .putInt("age", selectedAge)
                    .putInt("height", selectedHeight)
                    .apply();
            // The values go to the server as strings, and the height is sent under the field name
            // tall.
            member_save(selectedAge + "", selectedHeight + "");
            // 跳转到第三步
            Intent intent = new Intent(ProfileStep2Activity.this, ProfileStep3Activity.class);
            // The save runs asynchronously, and the next screen opens without waiting for it.
            startActivity(intent);
        });
    }

    /**
     * 更新下一步按钮状态
     */
    private void updateNextButtonState() {
        // 只有当用户既设置了身高又设置了年龄时，才激活按钮
        boolean shouldActivate = hasAgeSelected && hasHeightSelected;

        // 更新按钮背景
        if (shouldActivate) {
            // The drawable and the enabled state change together, so the look always matches
            // whether the button responds.
            btnNext.setBackground(ContextCompat.getDrawable(this, R.drawable.button_primary_active));
        } else {
            btnNext.setBackground(ContextCompat.getDrawable(this, R.drawable.button_primarys));
        }

        // The flags are never reset, so once both are set the button stays enabled for the life of
        // this screen.
        btnNext.setEnabled(shouldActivate);
    }

    /**
     * Posts with the stored access token or an empty string. Both callbacks are empty, so a
     * failure is not reported.
     */
    private void member_save(String age, String height) {
        SharedPreferences pref = getSharedPreferences("user_info", MODE_PRIVATE);
        String access_token = pref.getString("access_token", "");
        Forest.post(ApiConfig.getApiUrl("xq"))
                .addBody("act", "save")
                .addBody("age", age)
                .addBody("tall", height)
                .addBody("access_token", access_token)
                .async()
                .onSuccess((data, request, response) -> { })
                .onError((ex, request, response) -> { })
                .execute();
    }

}
