/*
 * Shows two gender cards and, on a tap of either, records the choice and moves straight on to the
 * second profile step. selectGender stores both an English code and a Chinese label in the
 * user_info preferences. It then starts an asynchronous server save through member_save and
 * launches ProfileStep2Activity without waiting for that save. Later steps read the stored gender
 * code from the same preferences file.
 */
package com.callalix.app.ui.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.utils.ApiConfig;

/**
 * 第一步：性别选择
 */
public class ProfileStep1Activity extends AppCompatActivity {

    private static final String TAG = "ProfileStep1Activity";

    // UI组件
    private CardView cardMale;
    private CardView cardFemale;
    private Button btnNext;

    // 数据
    private String selectedGender = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_step1);

        initViews();
        setupListeners();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        cardMale = findViewById(R.id.card_male);
        cardFemale = findViewById(R.id.card_female);
        btnNext = findViewById(R.id.btn_next);

        // 初始状态隐藏下一步按钮
        btnNext.setVisibility(View.GONE);
    }

    /**
     * 设置监听器
     */
    private void setupListeners() {
        // 男性卡片点击
        cardMale.setOnClickListener(v -> selectGender("male"));

        // 女性卡片点击
        cardFemale.setOnClickListener(v -> selectGender("female"));
    }

    /**
     * 选择性别
     */
    private void selectGender(String gender) {
        selectedGender = gender;

        // 更新卡片选中状态
        if ("male".equals(gender)) {
            cardMale.setCardElevation(8f);
            cardFemale.setCardElevation(0f);
        } else {
            cardMale.setCardElevation(0f);
            cardFemale.setCardElevation(8f);
        }

        Log.d(TAG, "选择性别: " + gender);

        // 立即写入本地和服务器，然后跳转
        String selectedGenderText = selectedGender.equals("male") ? "男" : "女";
        SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
        sharedPreferences.edit()
                .putString("sex", selectedGenderText)
                .putString("gender", selectedGender)
                .apply();
        member_save(selectedGenderText);
        Intent intent = new Intent(this, ProfileStep2Activity.class);
        startActivity(intent);
    }

    /**
     * Posts the label with the stored access token, or an empty string if none was stored. Both
     * callbacks are empty, so a failed save changes nothing locally and is not reported.
     */
    private void member_save(String sex) {
        SharedPreferences pref = getSharedPreferences("user_info", MODE_PRIVATE);
        String access_token = pref.getString("access_token", "");
        Forest.post(ApiConfig.getApiUrl("xq"))
                .addBody("act", "save")
                .addBody("sex", sex)
                .addBody("access_token", access_token)
                .async()
                .onSuccess((data, request, response) -> { })
                .onError((ex, request, response) -> { })
                .execute();
    }

    /**
     * Because super is not called, the back key does not finish this screen.
     */
    @Override
    public void onBackPressed() {
        // 禁止返回
    }
}
