/*
 * Shows the signed-in user's account and security screen and routes each row to the dialog or
 * activity that changes that setting. fetchUserInfo posts to the "member" endpoint and decrypts
 * the reply. It caches the user fields in the "user_info" SharedPreferences, then always renders
 * through loadUserInfo, which reads only that cache. The same preferences file is the shared
 * state: it supplies the access token, the nickname that pre-fills the edit dialog and the verify
 * status that gates identity verification. Successful changes call setResult(RESULT_OK) for the
 * caller, and some also trigger a refetch.
 */
package com.callalix.app.ui.profile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.ui.common.AvatarOptionsBottomSheetFragment;
import com.callalix.app.ui.dialog.CommonDialog;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.ImageUploader;

import org.json.JSONObject;

public class AccountSecurityActivity extends AppCompatActivity {
    // 请求码
    private static final int REQUEST_EDIT_PROFILE = 1001;
    /**
     * Only this code is used to start an activity; onActivityResult refetches when it returns
     * RESULT_OK.
     */
    private static final int REQUEST_VERIFY_IDENTITY = 1002;
    
    // UI组件
    private TextView tvNid;
    private View layoutNid;
    private ImageView ivAvatar;
    private TextView tvNickname;
    /**
     * Text and colour are picked in loadUserInfo from the cached "verify" value.
     */
    private TextView tvVerifyStatus;
    /**
     * Shows the cached phone masked, or nothing when it isn't exactly 11 characters.
     */
    private TextView tvPhone;
    private View layoutAvatar;
    private View layoutNickname;
    private View layoutVerifyIdentity;
    private View layoutChangePassword;
    
    private View layoutChangePhone;
    private View layoutDeleteAccount;
    

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);
        
        // Views are bound first because the listeners and the later loadUserInfo write to these
        // fields; fetchUserInfo is asynchronous, so the labels keep their layout contents until a
        // reply or error arrives.
        initViews();
        setupToolbar();
        setupClickListeners();
        fetchUserInfo();
    }
    
    /**
     * 初始化视图组件
     */
    private void initViews() {
        tvNid = findViewById(R.id.tv_nid);
        layoutNid = findViewById(R.id.layout_nid);
        
        // 为仙侣号添加点击复制功能
        layoutNid.setOnClickListener(v -> {
            // Copies only when the label has text, so a tap before loadUserInfo has filled it, or
            // with no nid cached, does nothing.
            String nidText = tvNid.getText().toString();
            if (!nidText.isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("仙侣号", nidText);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "仙侣号已复制", Toast.LENGTH_SHORT).show();
            }
        });
        
        ivAvatar = findViewById(R.id.iv_avatar);
        tvNickname = findViewById(R.id.tv_nickname);
        tvVerifyStatus = findViewById(R.id.tv_verify_status);
        tvPhone = findViewById(R.id.tv_phone);
        layoutAvatar = findViewById(R.id.layout_avatar);
        layoutNickname = findViewById(R.id.layout_nickname);
        layoutVerifyIdentity = findViewById(R.id.layout_verify_identity);
        layoutChangePassword = findViewById(R.id.layout_change_password);

        layoutChangePhone = findViewById(R.id.layout_change_phone);
        layoutDeleteAccount = findViewById(R.id.layout_delete_account);
    }
    
    /**
     * 设置工具栏
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Set after setSupportActionBar so it replaces the action bar's own navigation handling;
        // the up arrow simply finishes the activity.
        toolbar.setNavigationOnClickListener(v -> finish());
        TextView tvToolbarTitle = findViewById(R.id.tv_toolbar_title);
        tvToolbarTitle.setText("账号与安全");
    }
    
    /**
     * 设置点击事件监听器
     */
    private void setupClickListeners() {
        // 头像点击事件
        layoutAvatar.setOnClickListener(v -> {
            // The picker opens only when showPermissionExplanationDialog runs this callback: on
            // Huawei devices after the user taps allow, elsewhere at once.
            showPermissionExplanationDialog(() -> {
                AvatarOptionsBottomSheetFragment bottomSheet = AvatarOptionsBottomSheetFragment.newInstance();
                bottomSheet.setOnAvatarSelectedListener(new AvatarOptionsBottomSheetFragment.OnAvatarSelectedListener() {
                    @Override
                    public void onAvatarSelected(Uri uri) {
                        // The picked image goes straight to the upload; nothing is shown until the
                        // upload callback fires.
                        handleAvatarUpload(uri);
                    }
                });
                bottomSheet.show(getSupportFragmentManager(), "AvatarOptionsBottomSheet");
            });
        });
        
        // 昵称点击事件
        layoutNickname.setOnClickListener(v -> {
            SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
            // Pre-filled from the cache, not from the label, so a value the dialog saved is what
            // it shows next time.
            String currentNickname = prefs.getString("nickname", "");
            
            EditNicknameDialogFragment dialog = EditNicknameDialogFragment.newInstance(currentNickname);
            dialog.setOnNicknameChangedListener(new EditNicknameDialogFragment.OnNicknameChangedListener() {
                @Override
                public void onNicknameChanged(String newNickname) {
                    tvNickname.setText(newNickname);
                    // No refetch is needed: the dialog has already written the new nickname to the
                    // cache before calling back, so the label and the cache agree.
                    setResult(RESULT_OK);
                }
            });
            dialog.show(getSupportFragmentManager(), "EditNicknameDialog");
        });
        
        // 修改密码点击事件
        layoutChangePassword.setOnClickListener(v -> {
            EditPasswordDialogFragment dialog = EditPasswordDialogFragment.newInstance();
            // A password change only reports a result to the caller; nothing on this screen
            // displays it.
            dialog.setOnPasswordChangedListener(() -> setResult(RESULT_OK));
            dialog.show(getSupportFragmentManager(), "EditPasswordDialog");
        });
        
        // 实名认证点击事件
        layoutVerifyIdentity.setOnClickListener(v -> {
            SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
            // Defaults to "0" when nothing is cached, which counts as unverified.
            String verifyStatus = prefs.getString("verify", "0");
            
            // 未认证或认证失败时允许认证
            if ("-1".equals(verifyStatus) || "0".equals(verifyStatus)) {
                // Only "-1" (failed) and "0" get through; taps on verified "1" or pending "2" are
                // ignored without feedback.
                Intent intent = new Intent(this, VerifyIdentityActivity.class);
                // Started for a result so that onActivityResult can refetch the new status.
                startActivityForResult(intent, REQUEST_VERIFY_IDENTITY);
            }
        });
        
        // 修改手机号点击事件
        layoutChangePhone.setOnClickListener(v -> {
            EditPhoneDialogFragment dialog = EditPhoneDialogFragment.newInstance();
            dialog.setOnPhoneChangedListener(() -> {
                // 手机号修改成功后重新获取用户信息
                fetchUserInfo();
                // The caller is told of the change here at once; the refetch above only updates
                // this screen.
                setResult(RESULT_OK);
            });
            dialog.show(getSupportFragmentManager(), "EditPhoneDialog");
        });
        
        // 注销账号点击事件
        layoutDeleteAccount.setOnClickListener(v -> {
            Intent intent = new Intent(this, AccountCancelActivity.class);
            // Started without a request code, so nothing on this screen refreshes when it returns.
            startActivity(intent);
        });
    }
    
    /**
     * 从API获取用户信息
     */
    private void fetchUserInfo() {
        SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
        // An empty string is sent when no token is cached.
        String accessToken = prefs.getString("access_token", "");
        
        // The reply is JSON whose "data" field is an encrypted string; AESDecryption.safeDecrypt
        // turns it into a second JSON object with "success" and the user record. Every path,
        // success, bad reply or network error, ends in loadUserInfo on the UI thread, so the
        // screen is always drawn from the cache.
        Forest.post(ApiConfig.getApiUrl("member"))
                .addBody("act", "info")
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, request, response) -> {
                    try {
                        // 解析响应JSON
                        String jsonString = data.toString();
                        JSONObject responseObj = new JSONObject(jsonString);
                        String encryptedData = responseObj.getString("data");
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject dataObj = new JSONObject(decryptedData);
                        int success = dataObj.getInt("success");
                        
                        // Any other success value leaves the cache unchanged, and the screen shows it.
                        if (success == 1) {
                            // 获取用户数据
                            JSONObject userData = dataObj.getJSONObject("data");
                            // 持久化到SharedPreferences
                            SharedPreferences.Editor editor = prefs.edit();
                            // getString throws if any field is missing, which jumps to the catch
                            // before apply, so a partial record writes nothing and the old cache
                            // is shown.
                            editor.putString("nickname", userData.getString("nickname"));
                            editor.putString("sex", userData.getString("sex"));
                            editor.putString("birth", userData.getString("birth"));
                            editor.putString("avatar_url", userData.getString("avatar"));
                            editor.putString("phone", userData.getString("phone"));
                            editor.putString("verify", userData.getString("verify"));
                            // apply writes to disk in the background, but the in-memory
                            // preferences change at once, so the loadUserInfo queued next already
                            // reads the new values.
                            editor.apply();
                        }
                        // 在主线程中刷新UI
                        runOnUiThread(() -> loadUserInfo());
                    } catch (Exception e) {
                        Log.e("mm", "获取用户信息失败: " + e.getMessage());
                        // 即使失败，也尝试从本地加载
                        runOnUiThread(() -> loadUserInfo());
                    }
                })
                .onError((ex, request, response) -> {
                    // A network failure still renders the screen, from whatever was cached
                    // earlier.
                    Log.e("mm", "获取用户信息失败: " + ex.getMessage());
                    // 网络错误时，尝试从本地加载
                    runOnUiThread(() -> loadUserInfo());
                })
                .execute();
    }
    
    /**
     * 从本地存储加载用户信息并显示
     */
    private void loadUserInfo() {
        // A reply may arrive after the screen was left; Glide refuses a destroyed activity.
        if (isDestroyed()) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
        
        String nickname = prefs.getString("nickname", "");
        String avatarUrl = prefs.getString("avatar_url", "");
        String phone = prefs.getString("phone", "");
        String verify = prefs.getString("verify", "0");
        // fetchUserInfo doesn't store "nid", so this shows whatever value an earlier step cached.
        String nid = prefs.getString("nid","");
        
        tvNid.setText(nid);
        // 加载昵称
        tvNickname.setText(nickname);
        
        // 加载头像
        Glide.with(this)
                .load(avatarUrl)
                .error(R.drawable.default_avatar)
                .into(ivAvatar);
        
        // 格式化手机号显示，中间四位隐藏
        if (phone != null && phone.length() == 11) {
            // Keeps the first three and last four digits: "13812345678" becomes "138****5678". Any
            // other length, including the empty default, clears the label.
            String formattedPhone = phone.substring(0, 3) + "****" + phone.substring(7);
            tvPhone.setText(formattedPhone);
        } else {
            tvPhone.setText("");
        }
        
        // 设置实名认证状态
        if ("1".equals(verify)) {
            // Mapping: "1" verified and "2" pending in the primary colour, "-1" failed in red;
            // anything else, including the default "0", is shown as unverified in grey.
            tvVerifyStatus.setText("已认证");
            tvVerifyStatus.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else if ("2".equals(verify)) {
            tvVerifyStatus.setText("待审核");
            tvVerifyStatus.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else if ("-1".equals(verify)) {
            tvVerifyStatus.setText("认证失败");
            tvVerifyStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        } else {
            tvVerifyStatus.setText("未认证");
            tvVerifyStatus.setTextColor(getResources().getColor(android.R.color.darker_gray));
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only RESULT_OK for one of the two request codes refetches; a cancelled or unknown result
        // leaves the screen unchanged.
        if (resultCode == RESULT_OK && (requestCode == REQUEST_EDIT_PROFILE || requestCode == REQUEST_VERIFY_IDENTITY)) {
            // 重新获取用户信息
            fetchUserInfo();
        }
    }
    
    /**
     * 处理头像上传
     */
    private void handleAvatarUpload(Uri imageUri) {

        
        // Read before the upload starts; the callback below reuses this same prefs object.
        SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
        String accessToken = prefs.getString("access_token", "");
        
    
        // 使用ImageUploader上传头像
        ImageUploader.uploadAvatar(this, imageUri, accessToken, new ImageUploader.UploadCallback() {
            @Override
            public void onSuccess(String avatarUrl) {
                // 保存上传后的头像URL
                SharedPreferences.Editor editor = prefs.edit();
                // Stored under "avatar_sh"; loadUserInfo reads "avatar_url", which only
                // fetchUserInfo writes, so a later reload shows the URL the server returns.
                editor.putString("avatar_sh", avatarUrl);
                editor.apply();
                
                // The new URL is loaded into the image directly instead of going through
                // loadUserInfo.
                runOnUiThread(() -> {
                    // 更新头像显示
                    Glide.with(AccountSecurityActivity.this)
                            .load(avatarUrl)
                            .error(R.drawable.default_avatar)
                            .into(ivAvatar);
                    // 显示成功消息
                    Toast.makeText(AccountSecurityActivity.this, "头像更新成功", Toast.LENGTH_SHORT).show();
                });
            }
            
            @Override
            public void onError(String message) {

                runOnUiThread(() -> {
                    // The uploader's message is appended to the toast as is.
                    Toast.makeText(AccountSecurityActivity.this, "头像更新失败: " + message, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
    
    /**
     * 权限使用说明弹窗
     */
    private void showPermissionExplanationDialog(Runnable onContinue) {
        // Lowercased and then compared ignoring case, so any capitalisation of the brand matches;
        // only that brand sees the explanation first.
        String brand = Build.BRAND.toLowerCase();
        if ("huawei".equalsIgnoreCase(brand)) {
            new CommonDialog(this)
                    .setTitle("权限使用目的说明")
                    .setContent("上传头像需要申请存储、相机权限，上传头像为了更新您的个人资料头像，是否允许？")
                    .setNegativeButtonText("取消")
                    .setPositiveButtonText("允许")
                    .setOnDialogButtonClickListener(new CommonDialog.OnDialogButtonClickListener() {
                        @Override
                        public void onPositiveClick() {
                            // Only the positive button continues; the negative handler is empty,
                            // so declining closes the dialog and the picker never opens.
                            if (onContinue != null) {
                                onContinue.run();
                            }
                        }

                        @Override
                        public void onNegativeClick() {
                        }
                    })
                    .show();
        } else {
            // 非华为品牌，直接继续
            if (onContinue != null) {
                // Every other brand skips the explanation and continues at once.
                onContinue.run();
            }
        }
    }
}
