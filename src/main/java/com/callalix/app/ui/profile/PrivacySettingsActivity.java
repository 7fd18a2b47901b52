/*
 * Shows two privacy switches and a link to the block list. The personalized-recommendation switch
 * is local only: it is read from the "privacy_settings" preferences (default on) and written back
 * on every toggle. The profile-public switch mirrors the server's no_see field.
 * loadProfilePublicStatus posts act=setting_info with the stored access token, decrypts the
 * reply's data string and sets the switch. Each user toggle then posts act=setting, and any
 * failure flips the switch back. Both server paths detach and re-attach the same listener around
 * every programmatic change, so only user toggles send requests.
 */
package com.callalix.app.ui.profile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 隐私设置Activity
 */
public class PrivacySettingsActivity extends AppCompatActivity {

    // UI组件
    private SwitchCompat switchPersonalizedRecommendation;
    private SwitchCompat switchProfilePublic;
    private View layoutMyBlacklist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_settings);

        // Listeners are attached before loadSettings runs. Restoring the recommendation switch
        // therefore fires its listener, which just rewrites the stored value. The profile switch
        // is only set from the server with its listener detached.
        initViews();
        setupToolbar();
        setupClickListeners();
        loadSettings();
    }

    private void initViews() {
        switchPersonalizedRecommendation = findViewById(R.id.switch_personalized_recommendation);
        switchProfilePublic = findViewById(R.id.switch_profile_public);
        layoutMyBlacklist = findViewById(R.id.layout_my_blacklist);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        
        // The navigation icon finishes directly. onOptionsItemSelected also handles the home id,
        // so either route closes the screen.
        toolbar.setNavigationOnClickListener(v -> finish());

        // 设置标题
        TextView titleView = toolbar.findViewById(R.id.tv_toolbar_title);
        titleView.setText("隐私设置");
    }

    private void setupClickListeners() {
        switchPersonalizedRecommendation.setOnCheckedChangeListener((buttonView, isChecked) -> {
            savePersonalizedRecommendationSetting(isChecked);
        });
        
        switchProfilePublic.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // 设置资料公开状态
            setProfilePublicStatus(isChecked);
        });

        layoutMyBlacklist.setOnClickListener(v -> {
            Intent intent = new Intent(this, BlockListActivity.class);
            startActivity(intent);
        });
    }

    private void loadSettings() {
        // 从SharedPreferences加载隐私设置
        SharedPreferences prefs = getSharedPreferences("privacy_settings", MODE_PRIVATE);
        // Defaults to true, so a user who never toggled sees recommendations enabled.
        boolean personalizedRecommendation = prefs.getBoolean("personalized_recommendation", true);
        switchPersonalizedRecommendation.setChecked(personalizedRecommendation);
        
        // 加载资料公开状态（需要网络请求）
        loadProfilePublicStatus();
    }

    /**
     * 保存个性化推荐设置
     */
    private void savePersonalizedRecommendationSetting(boolean enabled) {
        SharedPreferences prefs = getSharedPreferences("privacy_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("personalized_recommendation", enabled);
        // apply writes to disk in the background. The new value is already visible to the next
        // getBoolean on these preferences.
        editor.apply();
    }

    /**
     * 加载用户资料公开状态
     */
    private void loadProfilePublicStatus() {
        // 获取access_token
        SharedPreferences userPrefs = getSharedPreferences("user_info", MODE_PRIVATE);
        String accessToken = userPrefs.getString("access_token", "");
        
        // With no token no request is made, and the switch keeps the checked state the layout gave
        // it.
        if (accessToken.isEmpty()) {
            Log.e("PrivacySettings", "用户未登录，无法加载资料公开状态");
            return;
        }
        
        // The request is asynchronous, so the switch is only ever touched inside runOnUiThread
        // from the callbacks.
        Forest.post(ApiConfig.getApiUrl("member"))
                .addBody("act", "setting_info")
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, request, response) -> {
                    try {
                        // The reply is a JSON wrapper whose data string is passed to
                        // AESDecryption.safeDecrypt. The result is parsed as a second JSON object
                        // holding success, msg and data.
                        JSONObject encryptedResponse = new JSONObject(data.toString());
                        String encryptedData = encryptedResponse.getString("data");
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject jsonObject = new JSONObject(decryptedData);
                        if (jsonObject.getInt("success") == 1) {
                            JSONObject responseData = jsonObject.getJSONObject("data");
                            
                            // 从no_see字段读取隐私设置
                            // no_see=0 表示公开，no_see=1 表示隐私
                            String noSee = responseData.optString("no_see", "0");
                            // A missing no_see counts as "0", which is public. Any other value,
                            // expected or not, shows as private.
                            boolean isPublic = "0".equals(noSee);
                            
                            runOnUiThread(() -> {
                                // 临时移除监听器，避免在加载状态时触发API调用
                                switchProfilePublic.setOnCheckedChangeListener(null);
                                switchProfilePublic.setChecked(isPublic);
                                // 重新设置监听器
                                switchProfilePublic.setOnCheckedChangeListener((buttonView, isChecked) -> {
                                    setProfilePublicStatus(isChecked);
                                });
                            });
                        } else {
                            // On a failure code the switch stays as it was, and the user sees
                            // nothing.
                            Log.e("PrivacySettings", "获取资料公开状态失败: " + jsonObject.optString("msg"));
                        }
                    } catch (JSONException e) {
                        // Thrown when the wrapper, the decrypted text or its data object doesn't
                        // parse or lacks a required key. The switch is left unchanged.
                        Log.e("PrivacySettings", "解析资料公开状态失败", e);
                    }
                })
                .onError((error, request, response) -> {
                    Log.e("PrivacySettings", "加载资料公开状态网络错误", error);
                })
                .execute();
    }

    /**
     * 设置用户资料公开状态
     */
    private void setProfilePublicStatus(boolean isPublic) {
        // 获取access_token
        SharedPreferences userPrefs = getSharedPreferences("user_info", MODE_PRIVATE);
        String accessToken = userPrefs.getString("access_token", "");
        
        if (accessToken.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Public maps to no_see "0" and private to "1", the same mapping the load path reads.
        String noSee = isPublic ? "0" : "1";
        
        Forest.post(ApiConfig.getApiUrl("member"))
                .addBody("act", "setting")
                .addBody("no_see", noSee)
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, request, response) -> {
                    // ok stays false if parsing throws, so a malformed reply is handled like a
                    // refusal from the server.
                    boolean ok = false;
                    try {
                        JSONObject encryptedResponse = new JSONObject(data.toString());
                        String decryptedData = AESDecryption.safeDecrypt(encryptedResponse.getString("data"));
                        JSONObject jsonObject = new JSONObject(decryptedData);
                        // optInt gives 0 for a missing success key, which also counts as failure.
                        ok = jsonObject.optInt("success") == 1;
                        if (!ok) {
                            Log.e("PrivacySettings", "设置资料公开状态失败: " + jsonObject.optString("msg"));
                        }
                    } catch (JSONException e) {
                        Log.e("PrivacySettings", "解析设置结果失败", e);
                    }
                    // Copied into a local that is never reassigned, because the lambda below
                    // cannot capture ok, which is assigned twice.
                    boolean saved = ok;
                    runOnUiThread(() -> {
                        if (saved) {
                            Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "设置失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            switchProfilePublic.setOnCheckedChangeListener(null);
                            // The user just moved the switch to isPublic, so !isPublic restores
                            // the earlier state. The listener is off during the revert so it
                            // doesn't post another request.
                            switchProfilePublic.setChecked(!isPublic);
                            switchProfilePublic.setOnCheckedChangeListener((buttonView, isChecked) -> {
                                setProfilePublicStatus(isChecked);
                            });
                        }
                    });
                })
                .onError((error, request, response) -> {
                    // A network error reverts the switch in the same detach, set, re-attach order
                    // as a refused request.
                    runOnUiThread(() -> {
                        Toast.makeText(this, "设置失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        // 恢复开关状态
                        switchProfilePublic.setOnCheckedChangeListener(null);
                        switchProfilePublic.setChecked(!isPublic);
                        switchProfilePublic.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            setProfilePublicStatus(isChecked);
                        });
                    });
                })
                .execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up button that setupToolbar enables.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
