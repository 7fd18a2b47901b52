/*
 * Asks the user to confirm deleting the account: "think again" just closes the screen, while
 * confirm posts act=del with the stored access token to the member endpoint. The button stays
 * disabled while the request runs and is re-enabled on any failure. On success, every user_info
 * preference is wiped and the login screen starts in a new task.
 */
package com.callalix.app.ui.profile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.ui.login.LoginDialogActivity;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import org.json.JSONObject;

/**
 * 注销账号：说明注销的后果，确认后通过 member/del 注销，"再想想"返回上一页。
 */
public class AccountCancelActivity extends AppCompatActivity {
    private Button btnConfirmCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_cancel);

        btnConfirmCancel = findViewById(R.id.btn_confirm_cancel);
        Button btnThinkAgain = findViewById(R.id.btn_think_again);

        btnThinkAgain.setOnClickListener(v -> finish());
        btnConfirmCancel.setOnClickListener(v -> cancelAccount());
    }

    private void cancelAccount() {
        SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
        String accessToken = prefs.getString("access_token", "");
        btnConfirmCancel.setEnabled(false);

        Forest.post(ApiConfig.getApiUrl("member"))
                .addBody("act", "del")
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, request, response) -> {
                    // These are assigned in both try and catch, so they are not effectively final;
                    // the copies below are what the UI lambda captures.
                    String message;
                    boolean success;
                    try {
                        JSONObject json = new JSONObject(AESDecryption.safeDecrypt(
                                new JSONObject(data.toString()).getString("data")));
                        success = json.getInt("success") == 1;
                        // When msg is missing, the fallback depends on the result; for example,
                        // success 1 with no msg toasts "账号已注销".
                        message = json.optString("msg", success ? "账号已注销" : "注销失败");
                    } catch (Exception e) {
                        success = false;
                        message = "解析响应失败";
                    }
                    boolean cancelled = success;
                    String text = message;
                    runOnUiThread(() -> {
                        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
                        if (cancelled) {
                            onAccountCancelled(prefs);
                        } else {
                            btnConfirmCancel.setEnabled(true);
                        }
                    });
                })
                .onError((ex, request, response) -> runOnUiThread(() -> {
                    Toast.makeText(this, "注销失败: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    btnConfirmCancel.setEnabled(true);
                }))
                .execute();
    }

    /** The account is gone: local data is cleared and the login screen replaces every screen. */
    private void onAccountCancelled(SharedPreferences prefs) {
        // clear() also removes the access token, so later requests from the app carry no stored
        // token.
        prefs.edit().clear().apply();
        Intent intent = new Intent(this, LoginDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
