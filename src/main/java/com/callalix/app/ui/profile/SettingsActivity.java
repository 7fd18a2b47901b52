/*
 * Runs the settings screen. It keeps a notification switch in step with the system's real
 * notification state and with a stored flag, and sends the other rows to their screens, a share
 * chooser, cache clearing or logout. onCreate makes sure channel default exists, binds the views
 * and wires the listeners. It then copies the stored flag into the switch and corrects it from the
 * system state, and onResume repeats that correction after a short delay. Every switch path writes
 * the notification_enabled key in user_settings, and the switch listener acts only on user
 * presses.
 */
package com.callalix.app.ui.profile;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.callalix.app.R;
import com.callalix.app.ui.login.LoginDialogActivity;

import java.io.File;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to pick out the account security screen's result
     * from any other.
     */
    private static final int REQUEST_ACCOUNT_SECURITY = 1001;
    private SwitchCompat switchNotification;
    private Button btnLogout;
    private View layoutAccountSecurity;
    private View layoutPrivacySettings;
    private View layoutRecommend;
    private View layoutClearCache;
    private View layoutFeedback;
    private View layoutPersonalInfoCollection;  // 个人信息收集清单
    private View layoutThirdPartyInfoCollection;  // 第三方信息收集清单
    private View layoutAbout;
    private View layoutLogout;
    /**
     * Request code whose result onRequestPermissionsResult turns into both the switch state and
     * the stored flag.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Must run before the sync below: below Android 13, isNotificationEnabled reports false
        // while channel default is missing.
        createNotificationChannel();  // 创建通知渠道
        initViews();
        setupToolbar();
        setupClickListeners();
        // loadSettings runs after setupClickListeners, so its setChecked reaches the listener,
        // which ignores it because the switch is not pressed.
        loadSettings();

        // 初始化通知开关状态
        boolean isEnabled = isNotificationEnabled();
        // The system state wins over the stored flag. For example, stored true with the permission
        // denied on Android 13 gives isEnabled false, so the switch is turned off and false is
        // saved.
        if (isEnabled != switchNotification.isChecked()) {
            switchNotification.setChecked(isEnabled);
            saveNotificationSetting(isEnabled);
        }
    }

    private void createNotificationChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel is created only when none with id default exists yet.
        if (manager.getNotificationChannel("default") == null) {
            NotificationChannel channel = new NotificationChannel(
                    "default",
                    "默认通知",
                    NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
    }

    private void initViews() {
        layoutLogout = findViewById(R.id.layout_logout);
        switchNotification = findViewById(R.id.switch_notification);
        layoutAccountSecurity = findViewById(R.id.layout_account_security);
        layoutPrivacySettings = findViewById(R.id.layout_privacy_settings);
        layoutRecommend = findViewById(R.id.layout_recommend);
        layoutClearCache = findViewById(R.id.layout_clear_cache);
        layoutFeedback = findViewById(R.id.layout_feedback);
        layoutAbout = findViewById(R.id.layout_about);
        layoutPersonalInfoCollection = findViewById(R.id.layout_personal_info_collection);
        layoutThirdPartyInfoCollection = findViewById(R.id.layout_third_party_info_collection);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's up arrow simply closes this screen.
        toolbar.setNavigationOnClickListener(v -> finish());

        // 使用自定义布局的标题
        ((TextView) findViewById(R.id.tv_toolbar_title)).setText("设置");
    }

    private void setupClickListeners() {
        // 通知开关监听
        switchNotification.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The setChecked calls made from code elsewhere in this class also fire this listener,
            // but the switch is not pressed then, so they are skipped and can't reopen the
            // dialogs.
            if (switchNotification.isPressed()) {
                if (isChecked) {

                    // Turning on without system permission opens the dialog and saves nothing. The
                    // switch stays shown on until the dialog's cancel button or the onResume sync
                    // sets it.
                    if (!isNotificationEnabled()) {
                        showNotificationPermissionDialog();
                        return;
                    }
                    saveNotificationSetting(isChecked);
                } else {
                    // Turning off saves nothing here. The stored flag changes only through this
                    // dialog's keep button, or through the onResume sync after the user comes back
                    // from system settings.
                    showKeepNotificationDialog();
                }
            }
        });


        // 账号安全
        if (layoutAccountSecurity != null) {
            layoutAccountSecurity.setOnClickListener(v -> {
                Intent intent = new Intent(this, AccountSecurityActivity.class);
                // Started for a result so that an OK from account security can be passed on in
                // onActivityResult.
                startActivityForResult(intent, REQUEST_ACCOUNT_SECURITY);
            });
        }

        // 隐私设置
        layoutPrivacySettings.setOnClickListener(v ->
                startActivity(new Intent(this, PrivacySettingsActivity.class)));

        // 推荐好友
        layoutRecommend.setOnClickListener(v -> {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.sample-app.example/app/");
            startActivity(Intent.createChooser(shareIntent, "分享仙侣"));
        });

        // 清除缓存
        layoutClearCache.setOnClickListener(v -> {
            // The toast is shown once clearCache returns, whatever was actually deleted.
            clearCache();
            Toast.makeText(this, "缓存已清除", Toast.LENGTH_SHORT).show();
        });

        // 帮助与反馈
        layoutFeedback.setOnClickListener(v ->
                startActivity(new Intent(this, HelpAndFeedbackActivity.class)));

        // 个人信息收集清单
        layoutPersonalInfoCollection.setOnClickListener(v -> {
            // Opens the in-app web page, passing the address and the page title as the url and
            // title extras.
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", "https://www.sample-app.example/about/info.html");
            intent.putExtra("title", "个人信息收集清单");
            startActivity(intent);
        });

        // 第三方信息收集清单
        layoutThirdPartyInfoCollection.setOnClickListener(v -> {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", "https://www.sample-app.example/about/sdk.html");
            intent.putExtra("title", "第三方信息收集清单");
            startActivity(intent);
        });

        // 关于仙侣
        layoutAbout.setOnClickListener(v ->
                startActivity(new Intent(this, AboutActivity.class)));

        // 退出登录
        layoutLogout.setOnClickListener(v -> logout());
    }

    private void showKeepNotificationDialog() {
        new AlertDialog.Builder(this)
                .setTitle("关闭通知")
                .setMessage("我们建议保留消息通知开启，这样您就不会错过任何重要消息")
                .setPositiveButton("保留", (dialog, which) -> {
                    // Keep puts the switch back on and saves true, undoing the user's switch-off.
                    switchNotification.setChecked(true);
                    saveNotificationSetting(true);
                })
                .setNegativeButton("去设置", (dialog, which) -> {
                    // Leaves the switch off and unsaved. onResume resyncs it from the system once
                    // the user returns.
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                })
                .show();
    }


    private void loadSettings() {
        SharedPreferences prefs = getSharedPreferences("user_settings", MODE_PRIVATE);
        // Defaults to true when the flag was never saved, so a first visit shows the switch on
        // until the system check in onCreate corrects it.
        boolean notificationEnabled = prefs.getBoolean("notification_enabled", true);
        switchNotification.setChecked(notificationEnabled);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK from account security is forwarded. This screen then hands RESULT_OK to its
        // own caller when it finishes.
        if (requestCode == REQUEST_ACCOUNT_SECURITY && resultCode == RESULT_OK) {
            // 账号安全页面返回成功时，将结果传回上一页面
            setResult(RESULT_OK);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            // An empty grantResults, as when the request is interrupted, counts as denied.
            boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            switchNotification.setChecked(isGranted);
            saveNotificationSetting(isGranted);
        }
    }

    private void saveNotificationSetting(boolean enabled) {
        SharedPreferences prefs = getSharedPreferences("user_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notification_enabled", enabled);
        // apply writes to disk in the background, while later reads in this process see the new
        // value at once.
        editor.apply();
    }

    private void clearCache() {
        // 清除外部缓存中的图片和视频目录
        File cacheDir = getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, and then nothing is
        // deleted.
        if (cacheDir != null) {
            // Only the images and videos folders are removed; other files in the cache directory
            // stay.
            deleteRecursive(new File(cacheDir, "images"));
            deleteRecursive(new File(cacheDir, "videos"));
        }
    }

    private void deleteRecursive(File fileOrDirectory) {
        // Children go first because File.delete removes a directory only when it is empty. A path
        // that doesn't exist is not a directory, and its delete just returns false.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

    private void logout() {
        // 清除登录相关信息
        SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key in user_info. user_settings is untouched, so the notification flag
        // outlives logout.
        editor.clear();
        editor.apply();

        // 跳转到登录页面
        Intent intent = new Intent(this, LoginDialogActivity.class);
        // The marker is the string true rather than a boolean, so it has to be read back as a
        // string extra.
        intent.putExtra("from_settings", "true"); // 添加标记
        // NEW_TASK with CLEAR_TASK empties the task before login starts, so Back can't reach
        // screens of the logged-out session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // 通知权限检查
    private boolean isNotificationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {  // Android 13及以上版本
            // From Android 13 only the runtime permission is checked; the app-wide toggle and the
            // channel importance are not consulted.
            return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        } else {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Below Android 13 the app-wide toggle is checked first. Channel default must then
            // exist and must not be set to none.
            if (!manager.areNotificationsEnabled()) {
                return false;
            }

            // 检查默认通知渠道，渠道不存在或被关闭时视为未开启
            NotificationChannel channel = manager.getNotificationChannel("default");  // 使用通知渠道ID
            return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
    }

    // 通知权限对话框
    private void showNotificationPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle("开启通知权限")
                .setMessage("请在系统设置中开启通知权限，以接收重要消息提醒")
                .setPositiveButton("去设置", (dialog, which) -> {
                    // Going to settings leaves the switch checked but unsaved. The onResume sync
                    // corrects both once the user returns.
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    // 开关保持关闭
                    switchNotification.setChecked(false);
                    saveNotificationSetting(false);
                })
                .show();
    }

    // 返回页面时同步通知开关状态
    @Override
    protected void onResume() {
        super.onResume();
        // 添加延时确保权限状态已更新
        new Handler().postDelayed(() -> {
            boolean isEnabled = isNotificationEnabled();
            if (isEnabled != switchNotification.isChecked()) {
                switchNotification.setChecked(isEnabled);
                saveNotificationSetting(isEnabled);
            }
        }, 100);  // 100ms延时
    }
}
