/*
 * Fourth profile step: the user types or rolls a nickname, which is posted to the "xq" endpoint;
 * on success it is stored locally and MainActivity starts in a fresh task. The field starts with
 * any nickname already saved in user_info. The next button stays disabled while a request is
 * pending, and showFailure re-enables it on every failure path. Back presses are swallowed, so
 * this screen is left only through a successful save.
 */
package com.callalix.app.ui.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dtflys.forest.Forest;
import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;

/**
 * 第四步：昵称
 */
public class ProfileStep4Activity extends AppCompatActivity {

    private static final String[] NICKNAME_HEADS = {"快乐的", "安静的", "温柔的", "阳光的", "勇敢的", "可爱的"};
    private static final String[] NICKNAME_TAILS = {"小鹿", "白云", "海豚", "星星", "橙子", "清风"};

    private EditText etNickname;
    private Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_step4);

        etNickname = findViewById(R.id.et_nickname);
        btnNext = findViewById(R.id.btn_next);
        etNickname.setText(getSharedPreferences("user_info", MODE_PRIVATE).getString("nickname", ""));

        findViewById(R.id.btn_random_nickname).setOnClickListener(v -> {
            Random random = new Random();
            // Picks one of six heads and one of six tails, giving 36 combinations; for example,
            // indexes 2 and 4 give "温柔的星星".
            etNickname.setText(NICKNAME_HEADS[random.nextInt(NICKNAME_HEADS.length)]
                    + NICKNAME_TAILS[random.nextInt(NICKNAME_TAILS.length)]);
        });
        btnNext.setOnClickListener(v -> {
            // Trimmed first, so input made only of spaces counts as empty.
            String nickname = etNickname.getText().toString().trim();
            if (TextUtils.isEmpty(nickname)) {
                Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
                return;
            }
            // Disabled before the request so that a second tap cannot send a second save.
            btnNext.setEnabled(false);
            saveNickname(nickname);
        });
    }

    /** Saves the nickname, then the profile is complete and the main screen opens. */
    private void saveNickname(String nickname) {
        SharedPreferences pref = getSharedPreferences("user_info", MODE_PRIVATE);
        Forest.post(ApiConfig.getApiUrl("xq"))
                .addBody("act", "save")
                .addBody("nickname", nickname)
                .addBody("access_token", pref.getString("access_token", ""))
                .async()
                .onSuccess((data, request, response) -> {
                    try {
                        // A reply without "data" or "success", or decrypted text that is not JSON,
                        // ends in the JSONException branch below.
                        String decrypted = AESDecryption.safeDecrypt(new JSONObject(data.toString()).getString("data"));
                        JSONObject result = new JSONObject(decrypted);
                        if (result.getInt("success") == 1) {
                            pref.edit().putString("nickname", nickname).apply();
                            runOnUiThread(() -> {
                                Intent intent = new Intent(this, MainActivity.class);
                                // Clearing the task drops the earlier login and profile screens,
                                // so back from the main screen does not return to them.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            });
                        } else {
                            // optString gives "" when the server sends no msg, so this toast can
                            // be blank.
                            showFailure(result.optString("msg"));
                        }
                    } catch (JSONException e) {
                        showFailure("解析响应失败");
                    }
                })
                .onError((ex, request, response) -> showFailure("网络请求失败"))
                .execute();
    }

    private void showFailure(String message) {
        runOnUiThread(() -> {
            btnNext.setEnabled(true);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onBackPressed() {
        // 禁止返回
    }
}
