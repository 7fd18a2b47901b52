/*
 * Hosts the app's bottom-navigation screen and turns incoming requests into screens or dialogs. A
 * deep link, the extras of a push click, or a payload saved in shared preferences can open a
 * post's comments or a private chat. Push events arrive from both PushServiceManager and
 * InternalPushService, and each is shown as a dialog fragment. onCreate registers the push
 * listeners before the privacy check, and it sets up the layout, navigation, push services and
 * login check only after consent. Fragments can call the public methods to change the tab badges,
 * hide the bar or reach the push service.
 */
package com.callalix.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.callalix.app.manager.NavigationHandler;
import com.callalix.app.manager.PermissionManager;
import com.callalix.app.manager.UIManager;
import com.callalix.app.service.InternalPushService;
import com.callalix.app.service.PushServiceManager;
import com.callalix.app.ui.dialog.ChatPushDialogFragment;
import com.callalix.app.ui.dialog.InternalPushDialogFragment;
import com.callalix.app.ui.login.LoginDialogActivity;
import com.callalix.app.ui.login.ProfileStep1Activity;
import com.callalix.app.ui.callalix.CommentsDialogFragment;
import com.callalix.app.utils.LocationUtils;
import com.callalix.app.utils.ShareUtils;

import org.json.JSONObject;

/**
 * Implements PushListener so InternalPushService can call back directly. The anonymous
 * PushMessageListener in onCreate sends events to the same two private handlers, so both routes
 * behave alike.
 */
public class MainActivity extends AppCompatActivity implements InternalPushService.PushListener {

    private static final String TAG = "MainActivity";

    /**
     * Assigned only in initMainActivity, so it stays null when onCreate returns early at the
     * privacy check.
     */
    private BottomNavigationView bottomNav;
    private FragmentContainerView navHostFragment;

    // 核心管理器
    private PermissionManager permissionManager;
    private UIManager uiManager;
    private NavigationHandler navigationHandler;
    private PushServiceManager pushServiceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化管理器
        permissionManager = PermissionManager.getInstance(this);
        uiManager = UIManager.getInstance();
        navigationHandler = NavigationHandler.getInstance();
        pushServiceManager = PushServiceManager.getInstance(this);

        // 设置推送消息监听器
        pushServiceManager.setPushMessageListener(new PushServiceManager.PushMessageListener() {
            @Override
            public void onPushReceived(JSONObject pushData) {
                handlePushReceived(pushData);
            }

            @Override
            public void onChatMessageReceived(JSONObject pushData, boolean isInForeground) {
                handleChatMessageReceived(pushData, isInForeground);
            }
        });

        // 设置内部推送服务监听器
        InternalPushService pushService = pushServiceManager.getInternalPushService();
        // The internal service gets both the activity reference and the listener. onResume sets
        // the reference again and onDestroy clears it.
        if (pushService != null) {
            pushService.setMainActivity(this);
            pushService.setPushListener(this);
        }

        // 检查隐私政策
        if (!permissionManager.isPrivacyAgreed()) {
            permissionManager.checkAndShowPrivacyPolicyDialog(this);
            return;
        }

        // 处理深度链接
        handleDeepLink(getIntent());

        // 隐私政策已同意，初始化主界面
        initMainActivity();
    }

    /**
     * 检查深度链接
     */
    private void handleDeepLink(Intent intent) {
        // Plain launches carry no data URI and end here.
        if (intent == null || intent.getData() == null) {
            return;
        }

        Uri uri = intent.getData();
        // 处理 callalix://aid?id={aid}
        if ("callalix".equals(uri.getScheme()) && "aid".equals(uri.getHost())) {
            String aid = uri.getQueryParameter("id");
            if (aid != null && !aid.isEmpty()) {
                // 延迟显示，确保Activity和FragmentManager都已准备好
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // 检查Activity是否仍然有效
                    if (isFinishing() || isDestroyed()) {
                        Log.w(TAG, "Activity已销毁，取消显示DialogFragment");
                        return;
                    }

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    if (fragmentManager != null && !fragmentManager.isDestroyed()) {
                        try {
                            CommentsDialogFragment dialogFragment = CommentsDialogFragment.newInstance(aid);
                            // show() can throw if the state has already been saved. The catch logs
                            // this instead of crashing.
                            dialogFragment.show(fragmentManager, "CommentsDialog");
                        } catch (Exception e) {
                            Log.e(TAG, "显示DialogFragment失败", e);
                        }
                    } else {
                        Log.w(TAG, "FragmentManager已销毁，取消显示DialogFragment");
                    }
                }, 500);
            }
        }
    }

    /**
     * 初始化主界面
     */
    private void initMainActivity() {
        // The layout must be set before the findViewById calls and before initNavigation, which
        // hands navHostFragment and bottomNav to NavigationHandler.
        setContentView(R.layout.activity_main);
        bottomNav = findViewById(R.id.nav_view);
        navHostFragment = findViewById(R.id.nav_host_fragment);

        // initNavigation also handles any saved push payload, so the NavController must be created
        // there first.
        initNavigation();
        initUI();

        // 初始化推送服务
        initPushServices();

        // 处理Intent
        handleIntent();

        // 检查用户登录状态
        checkUserLogin();

        // 推送点击启动时携带的参数
        openFromExtras(getIntent());
    }

    /**
     * 检查用户登录状态
     */
    private void checkUserLogin() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
            // The empty default means a missing token counts the same as logged out.
            String token = sharedPreferences.getString("access_token", "");
            // Logged out opens the login screen and leaves the push SDK uninitialised. Logged in
            // first checks the profile, then initialises the SDK each time this path runs.
            if (token.isEmpty()) {
                Log.d(TAG, "用户未登录，跳转到登录页面");
                Intent loginIntent = new Intent(this, LoginDialogActivity.class);
                startActivity(loginIntent);
            } else {
                // 用户已登录，继续初始化主界面
                Log.d(TAG, "用户已登录，继续初始化主界面");
                // 检查用户性别信息，如果为空则跳转到资料填写页面
                checkUserSexAndRedirect();

                ((MyApplication) getApplication()).initGetui();

            }
        } catch (Exception e) {
            Log.e(TAG, "检查用户登录状态失败", e);
        }
    }

    /**
     * 检查并请求定位权限，权限获取成功后调用getCurrentLocation
     */
    private void checkAndRequestLocationPermission() {
        // Request code LocationUtils.PERMISSION_REQUEST_CODE must match the one checked in
        // onRequestPermissionsResult. The notification permission is requested only once location
        // is granted, either here or in that callback.
        LocationUtils locationUtils = LocationUtils.getInstance(this);

        if (!locationUtils.hasLocationPermission()) {
            // 申请定位权限
            ActivityCompat.requestPermissions(this,
                    LocationUtils.LOCATION_PERMISSIONS,
                    LocationUtils.PERMISSION_REQUEST_CODE); // 定位权限请求码
        } else {
             // 已有定位权限，直接获取定位
             getCurrentLocation();
            
             // 定位权限通过后，申请通知权限
             permissionManager.requestNotificationPermission(this);
        }
    }

    /**
     * 获取当前定位
     */
    private void getCurrentLocation() {
        LocationUtils locationUtils = LocationUtils.getInstance(this);
        // Both callback branches only log. The coordinates are not stored here.
        locationUtils.getCurrentLocation(new LocationUtils.LocationCallback() {
            @Override
            public void onLocationResult(double latitude, double longitude) {
                Log.d(TAG, "位置获取成功: " + latitude + ", " + longitude);
            }

            @Override
            public void onLocationError(String error) {
                Log.e(TAG, "位置获取失败: " + error);
            }
        }, true);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LocationUtils.PERMISSION_REQUEST_CODE) { // 定位权限请求结果
            // Only the first grant result decides. An empty array, as when the request is
            // cancelled, counts as denied, so no location or notification request follows.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 定位权限通过，获取当前定位
                getCurrentLocation();
                
                // 定位权限通过后，申请通知权限
                permissionManager.requestNotificationPermission(this);
            } else {
                Log.d(TAG, "位置权限被拒绝");
            }
        }
    }

    private void initNavigation() {
        // 使用NavigationHandler初始化导航
        navigationHandler.initNavController(navHostFragment, bottomNav, getSupportFragmentManager());
        
        // 处理推送payload
        handlePayload();
    }

    private void initUI() {
        // 使用UIManager设置UI组件
        uiManager.setupStatusBar(this, true);
        uiManager.setupBottomNavigation(bottomNav);
        // Badges start at zero and are updated later through updateBottomNavBadges.
        uiManager.setupMessageBadge(bottomNav, 0, 0, 0);

    }
    
    /**
     * 初始化推送服务
     */
    private void initPushServices() {
        pushServiceManager.initPushServices();
    }

    /**
     * 处理Intent
     */
    private void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // 处理推送消息
            pushServiceManager.handlePushMessage(intent);
        }
        
        // 深度链接已由 onCreate 的 handleDeepLink 处理，这里不再重复打开

        // 处理导航Intent
        navigationHandler.handleNavigationIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent.
        setIntent(intent);

        // 使用推送服务管理器处理消息
        pushServiceManager.handlePushMessage(intent);

        // 处理深度链接
        handleDeepLink(intent);

        openFromExtras(intent);
    }

    /**
     * Opens what a push click put in the intent: the post of "aid", or else the chat with "nid"
     * and "nickname". Runs for a click that starts the app and for one that reaches it running.
     */
    private void openFromExtras(Intent intent) {
        if (intent != null) {
            String nid = intent.getStringExtra("nid");
            String aid = intent.getStringExtra("aid"); // 评论id
            String nickname = intent.getStringExtra("nickname");

            // 处理评论跳转
            if (aid != null && !aid.isEmpty()) {
                // 延迟跳转，确保主界面已经加载完成
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Runs 1000 ms later. If the NavController is still null then, the jump is
                    // dropped without a log. Navigating to the callalix tab first puts the comments
                    // page on top of it.
                    NavController navController = navigationHandler.getNavController();
                    if (navController != null) {
                        //先跳转到先旅屏
                        navController.navigate(R.id.navigation_callalix);
                        // 传递aid参数到评论页面
                        Bundle args = new Bundle();
                        args.putString("aid", aid);
                        //跳转到评论页面
                        navController.navigate(R.id.navigation_comments, args);
                    }
                }, 1000); // 延迟1秒，确保导航控制器已经初始化
            }
            // 处理私信聊天
            else if (nid != null && nickname != null) {
                ShareUtils.startPrivateMessage(getSupportFragmentManager(), nid, nickname, "");
            }
        }
    }

    @Override
    public void onBackPressed() {
        NavController navController = navigationHandler.getNavController();
        if (navController != null && navController.getCurrentDestination() != null) {
            int currentDestinationId = navController.getCurrentDestination().getId();

            // 当前在主要页面时，使用默认返回行为
            if (currentDestinationId == R.id.navigation_callalix ||
                    currentDestinationId == R.id.navigation_xiangyuan ||
                    currentDestinationId == R.id.navigation_douyin ||
                    currentDestinationId == R.id.navigation_message ||
                    currentDestinationId == R.id.navigation_profile) {

                super.onBackPressed();
                return;
            }
        }

        // 其他情况使用默认返回行为
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so a payload saved while the app was in the background is used on
        // return.
        handlePayload();

        // 确保内部推送服务知道MainActivity的存在
        InternalPushService pushService = pushServiceManager.getInternalPushService();
        if (pushService != null) {
            // Sets the reference again in case it was cleared while another activity was in front.
            pushService.setMainActivity(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 清理内部推送服务的引用（不停止服务本身）
        InternalPushService pushService = pushServiceManager.getInternalPushService();
        if (pushService != null) {
            // Clears the service's reference so it no longer points at a destroyed activity. The
            // service itself keeps running.
            pushService.setMainActivity(null);
        }

        // 释放推送服务管理器资源
        pushServiceManager.release();
    }

    // 实现InternalPushService.PushListener接口
    @Override
    public void onPushReceived(JSONObject pushData) {
        handlePushReceived(pushData);
    }

    @Override
    public void onChatMessageReceived(JSONObject pushData, boolean isInForeground) {
        handleChatMessageReceived(pushData, isInForeground);
    }

    /**
     * 处理推送接收
     */
    private void handlePushReceived(JSONObject pushData) {
        try {
            // 创建并显示推送弹窗
            InternalPushDialogFragment dialogFragment = InternalPushDialogFragment.newInstance(pushData);
            // show() commits right away and can throw after onSaveInstanceState. That failure is
            // caught and logged.
            dialogFragment.show(getSupportFragmentManager(), "InternalPushDialog");
        } catch (Exception e) {
            Log.e(TAG, "显示推送弹窗失败", e);
        }
    }

    /**
     * 处理聊天消息接收
     */
    private void handleChatMessageReceived(JSONObject pushData, boolean isInForeground) {
        try {
            // 检查当前是否在消息页面
            NavController navController = navigationHandler.getNavController();
            // While the message tab is current, chat pushes are dropped silently, with no dialog
            // and no sound.
            if (navController != null && navController.getCurrentDestination() != null &&
                navController.getCurrentDestination().getId() == R.id.navigation_message) {
                // 如果在消息页面，不显示推送弹窗
                Log.d(TAG, "当前在消息页面，不显示推送弹窗");
                return;
            }

            // 创建并显示聊天消息推送弹窗
            ChatPushDialogFragment dialogFragment = ChatPushDialogFragment.newInstance(pushData);
            // This overload commits the given transaction itself.
            dialogFragment.show(getSupportFragmentManager().beginTransaction(), "ChatPushDialog");
            
            // 标志为true时播放提示音
            if (isInForeground) {
                // 2 is any value other than 1, so it plays the message sound.
                playNotificationSound(2);
            }
        } catch (Exception e) {
            Log.e(TAG, "显示聊天消息推送弹窗失败", e);
        }
    }
    
    /**
     * 播放通知声效
     * @param pushSound 1=推荐通知，其他=留言通知
     */
    public void playNotificationSound(int pushSound) {
        MediaPlayer mediaPlayer = null;
        try {
            mediaPlayer = new MediaPlayer();
            // pushSound 1 picks the first asset. Every other value picks audio/message.mp3.
            if(pushSound == 1) {
                String assetPath = "audio/tuijian.mp3";
                try (AssetFileDescriptor afd = getAssets().openFd(assetPath)) {
                    // try-with-resources closes the descriptor once setDataSource has read it, and
                    // the player keeps its own reference.
                    mediaPlayer.setDataSource(afd);
                }
            }else{
                String assetPath = "audio/message.mp3";
                try (AssetFileDescriptor afd = getAssets().openFd(assetPath)) {
                    mediaPlayer.setDataSource(afd);
                }
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            // prepare() is synchronous and finishes before start().
            mediaPlayer.prepare();
            mediaPlayer.start();

            // 播放完成后释放资源
            mediaPlayer.setOnCompletionListener(mp -> mp.release());
        } catch (Exception e) {
            Log.e(TAG, "播放通知声效失败", e);
            // On any failure the player is released at once, because the completion listener may
            // never have been set.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        }
    }

    private void checkUserSexAndRedirect() {
        SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
        String token = sharedPreferences.getString("access_token", "");
        String sex = sharedPreferences.getString("sex", "");
        String nickname = sharedPreferences.getString("nickname", "");
        String province = sharedPreferences.getString("province", "");
        
         // 已登录但资料不完整，跳转到ProfileStep1Activity完善资料
            if (!token.isEmpty() && sex.equals("")) {
                Log.d(TAG, "用户资料注册不完整，跳转到资料填写页面");
                Intent profileIntent = new Intent(this, ProfileStep1Activity.class);
                startActivity(profileIntent);
            }

    }

    // 公共方法供Fragment调用
    public void updateBottomNavBadges(int messages, int callalix) {
        // 使用UIManager更新消息角标
        uiManager.updateMessageBadge(bottomNav, R.id.navigation_message, messages);
        uiManager.updateMessageBadge(bottomNav, R.id.navigation_callalix, callalix);
    }

    public void setBottomNavVisibility(boolean visible) {
        // 设置底部导航可见性
        if (visible) {
            // GONE also frees the bar's layout space, unlike INVISIBLE.
            bottomNav.setVisibility(View.VISIBLE);
        } else {
            bottomNav.setVisibility(View.GONE);
        }
    }

    // 获取内部推送服务实例（供Fragment或Child Activity使用）
    public InternalPushService getInternalPushService() {
        // May be null, as the null checks elsewhere in this activity allow.
        return pushServiceManager.getInternalPushService();
    }
//处理保存的推送payload
    private  void handlePayload() {

        SharedPreferences sf = getSharedPreferences("MixPushPrefs", Context.MODE_PRIVATE);
        // An empty default means nothing was saved.
        String payloadStr = sf.getString("last_payload","");
        if(!payloadStr.equals("")) {
            try {

                JSONObject data = new JSONObject(payloadStr);
                // optString returns the given default for missing keys, so absent fields become
                // empty strings.
                String nickname =data.optString("nickname", "");
                String nid = data.optString("nid", "");
                String redirectUrl = data.optString("link", "");
                String aid = data.optString("aid", "");

                // 处理私信聊天
                if (!nid.equals("") && aid.equals("")) {
                    ShareUtils.startPrivateMessage(getSupportFragmentManager(), nid, nickname, redirectUrl);
                }
                // 处理评论跳转
                else if (!aid.equals("")) {
                    // 延迟跳转，确保主界面已经加载完成
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        NavController navController = navigationHandler.getNavController();
                        if (navController != null) {
                            //先跳转到先旅屏
                            navController.navigate(R.id.navigation_callalix);
                            // 传递aid参数到评论页面
                            Bundle args = new Bundle();
                            args.putString("aid", aid);
                            //跳转到评论页面
                            navController.navigate(R.id.navigation_comments, args);
                        } else {
                            Log.e(TAG, "navController未初始化，无法跳转到评论页面");
                        }
                    }, 1000); // 延迟1秒，确保导航控制器已经初始化
                }
            }catch(Exception e) {
                Log.e(TAG, "处理payload失败", e);
            }  finally {
                // 清除已处理的payload，避免重复处理
                sf.edit().remove("last_payload").apply();
            }

        }

    }

}
