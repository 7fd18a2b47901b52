package com.callalix.app.ui.profile;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dtflys.forest.Forest;
import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.ui.common.AvatarOptionsBottomSheetFragment;
import com.callalix.app.ui.dialog.CommonDialog;
import com.callalix.app.ui.follow.FollowListActivity;
import com.callalix.app.ui.follow.FollowerListActivity;
import com.callalix.app.ui.member.SpaceFragment;
import com.callalix.app.ui.profile.adapter.ProfileMenuAdapter;
import com.callalix.app.ui.profile.model.ProfileMenuItem;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.ImageUploader;
import com.callalix.app.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the signed-in user's profile header and menu. The user counts as logged in when the "nid"
 * key exists in the "user_info" preferences. The header reads cached values from those preferences
 * plus the counts and verify fields filled by the last myinfo response.
 */
public class ProfileFragment extends Fragment {
    private static final int REQUEST_ACCOUNT_SECURITY = 1003;
    private static final int REQUEST_CAMERA = 1001;
    private static final int REQUEST_ALBUM = 1002;
    private static final int REQUEST_CROP = 1003;
    private static final int REQUEST_SETTINGS = 1004;

    private ImageView ivAvatar;
    private TextView tvUsername;
    private TextView tvUserId;
    private ImageView ivCopyUsernameId;
    private TextView tvUsernameId;
    private TextView tvUsernameNid;

    private RecyclerView rvMenu;
    private Button btnQuickLogin;
    private ProfileMenuAdapter menuAdapter;
    // 动态数据变量
    private String gz_count, bgz_count, lookme_count, verify,verify_bz;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews must run first. It binds rvMenu and ivAvatar, which initMenuData and
        // setupClickListeners use without null checks. Its call to updateUserInfo works here
        // because getView() already returns the inflated view.
        initViews(view);
        initMenuData();
        setupClickListeners();
        // The receiver registered here is unregistered in onDestroyView, so both follow the view's
        // lifetime rather than the fragment's.
        registerLoginSuccessReceiver();
        // 加载用户信息和认证状态
        if (isLoggedIn()) {
            // Fetch only when a nid exists and the stored token is non-empty. The response
            // refreshes the header through updateUserInfo.
            SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            String access_token = prefs.getString("access_token", "");
            if (!TextUtils.isEmpty(access_token)) {
                my_info(access_token,false);
            }
        }
    }

    private void handleBlacklistClick() {
        if (!isLoggedIn()) {
            showLoginDialog();
            return;
        }

        Intent intent = new Intent(getActivity(), BlockListActivity.class);
        startActivity(intent);
    }

    private void handleFavoriteClick() {
        if (!isLoggedIn()) {
            showLoginDialog();
            return;
        }

        Intent intent = new Intent(getActivity(), FavoriteListActivity.class);
        startActivity(intent);
    }


    private View avatarOverlay;
    private android.view.View avatarOverlayBg;
    private TextView tvAvatarReviewStatus;
    private void initViews(View view) {
        ivAvatar = view.findViewById(R.id.iv_avatar);
        tvUsername = view.findViewById(R.id.tv_username);
        tvUserId = view.findViewById(R.id.tv_user_id);
        rvMenu = view.findViewById(R.id.rv_menu);
        btnQuickLogin = view.findViewById(R.id.btn_quick_login);
        tvUsernameId = view.findViewById(R.id.tv_username_id);
        tvUsernameNid = view.findViewById(R.id.tv_username_nid);
        ivCopyUsernameId = view.findViewById(R.id.iv_copy_username_id);
        // 头像蒙层
        avatarOverlay = view.findViewById(R.id.avatar_overlay);
        avatarOverlayBg = view.findViewById(R.id.avatar_overlay_bg);
        tvAvatarReviewStatus = view.findViewById(R.id.tv_avatar_review_status);
        // 监听蒙层点击，触发头像点击
        if (avatarOverlay != null) {
            // Tapping the overlay reuses the avatar's click handler, so the same login check and
            // avatar picker apply.
            avatarOverlay.setOnClickListener(v -> {
                if (ivAvatar != null) ivAvatar.performClick();
            });
        }

        // 访客数
        view.findViewById(R.id.ll_view_count).setOnClickListener(v -> {
            // 跳转到VisitorListActivity
            Intent intent = new Intent(getContext(), VisitorListActivity.class);
            startActivity(intent);
        });
        // 关注数
        view.findViewById(R.id.ll_guanzhu).setOnClickListener(v -> {
            if (!isLoggedIn()) {
                showLoginDialog();
                return;
            }
            Intent intent = new Intent(getContext(), FollowListActivity.class);
            startActivity(intent);
        });
        
        // 粉丝数
        view.findViewById(R.id.ll_fans).setOnClickListener(v -> {
            if (!isLoggedIn()) {
                showLoginDialog();
                return;
            }
            Intent intent = new Intent(getContext(), FollowerListActivity.class);
            startActivity(intent);
        });
        // 初始化并设置编辑按钮点击事件
        ImageView btnEdit = view.findViewById(R.id.iv_edit);
        if (btnEdit != null) {
            btnEdit.setOnClickListener(v -> {
                if (!isLoggedIn()) {
                    showLoginDialog();
                    return;
                }
                showEditNicknameDialog();

            });
        }

        // 初始化设置按钮
        ImageButton btnSetting = view.findViewById(R.id.btn_setting);
        if (btnSetting != null) {
            btnSetting.setOnClickListener(v -> {
                // 跳转到设置页面
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // The settings result comes back through onActivityResult, which refreshes the
                // header on RESULT_OK.
                startActivityForResult(intent, REQUEST_SETTINGS);
            });
        }

        if (btnQuickLogin != null) {
            btnQuickLogin.setOnClickListener(v -> showLoginDialog());
        }

        // 设置RecyclerView
        rvMenu.setLayoutManager(new LinearLayoutManager(getContext()));
        rvMenu.setOverScrollMode(View.OVER_SCROLL_NEVER);

        updateUserInfo();

        // 初始状态下根据登录状态显示或隐藏编辑按钮
        if (btnEdit != null) {
            btnEdit.setVisibility(isLoggedIn() ? View.VISIBLE : View.GONE);
        }
    }
    


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request that returns RESULT_OK triggers a refresh, whatever its request code,
        // including the identity upload started with code 2.
        if (resultCode == Activity.RESULT_OK) {
            SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            String access_token = prefs.getString("access_token", "");
            // updateUserInfo below runs at once with cached values, and my_info calls it again
            // when its response arrives.
            if (!TextUtils.isEmpty(access_token)) {
                // 获取最新用户信息和认证状态
                my_info(access_token,false);
            }
            // 刷新UI显示
            updateUserInfo();
        }
    }

    /**
     * Renders the header from the "user_info" preferences and the last myinfo fields. It is called
     * repeatedly (view creation, resume, login broadcast, results), so each branch sets its
     * visibilities explicitly.
     */
    private void updateUserInfo() {
        // 初始化头像审核状态控件
        tvAvatarReviewStatus = getView().findViewById(R.id.tv_avatar_review_status);

        View btnEdit = getView() != null ? getView().findViewById(R.id.iv_edit) : null;
        ImageView ivVerify = getView() != null ? getView().findViewById(R.id.iv_verify) : null;
        if (isLoggedIn()) {
            // 从头部信息卡片获取控件并设置动态数据
            TextView tvFollowCount = getView().findViewById(R.id.tv_follow_count);
            TextView tvFansCount = getView().findViewById(R.id.tv_fans_count);
            TextView tvViewCount = getView().findViewById(R.id.tv_view_count);

            // These fields stay null until the first successful myinfo response, and a TextView
            // shows null as empty text.
            tvFollowCount.setText(gz_count);
            tvFansCount.setText(bgz_count);
            tvViewCount.setText(lookme_count);

            // 从SharedPreferences加载用户信息
            SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            String nickname = prefs.getString("nickname", "");
            String nid = prefs.getString("nid", "");
            String sex = prefs.getString("sex", "");

            // 正常头像/性别头像逻辑
            String avatarUrl = prefs.getString("avatar_url", "");
            String avatarSh = prefs.getString("avatar_sh", "");
            // A pending avatar in avatar_sh takes precedence over avatar_url and shows the review
            // label. my_info stores "" there when nothing is pending.
            if (avatarSh != null && !avatarSh.equals("")) {
                tvAvatarReviewStatus.setVisibility(View.VISIBLE);
                avatarUrl = avatarSh;
            } else {
                tvAvatarReviewStatus.setVisibility(View.GONE);
            }
            Glide.with(this)
                    .load(avatarUrl)
                    .error(R.drawable.default_avatar)
                    .into(ivAvatar);
            // 蒙层状态
            if (avatarUrl != null && (avatarUrl.contains("boy") || avatarUrl.contains("girl"))) {
                if (avatarOverlay != null) avatarOverlay.setVisibility(View.VISIBLE);
                if (avatarOverlayBg != null) avatarOverlayBg.setVisibility(View.VISIBLE);
            } else {
                if (avatarOverlay != null) avatarOverlay.setVisibility(View.GONE);
                if (avatarOverlayBg != null) avatarOverlayBg.setVisibility(View.GONE);
            }

            tvUsername.setText(nickname);
            tvUserId.setText("仙侣号: " + nid);
            tvUsernameNid.setText(nid);

            // 编辑按钮
            if (btnEdit != null) {
                btnEdit.setVisibility(View.VISIBLE);
            }
            if (ivCopyUsernameId != null) {
                ivCopyUsernameId.setVisibility(View.VISIBLE);
            }

            // 控制实名认证标识显示
            if (ivVerify != null) {
                // verify为1：已实名认证，显示标识；其他状态：隐藏标识
                if (verify != null && "1".equals(verify)) {
                    ivVerify.setVisibility(View.VISIBLE);
                } else {
                    ivVerify.setVisibility(View.GONE);
                }
            }

            // 隐藏一键登录按钮
            if (btnQuickLogin != null) {
                btnQuickLogin.setVisibility(View.GONE);
            }

        } else {
            // 未登录状态
            tvUsername.setText("未登录");
            tvUserId.setText("");
            tvUsernameNid.setText("");
            ((TextView) getView().findViewById(R.id.tv_follow_count)).setText("");
            ((TextView) getView().findViewById(R.id.tv_fans_count)).setText("");
            ((TextView) getView().findViewById(R.id.tv_view_count)).setText("");
            Glide.with(this).load(R.drawable.default_avatar).into(ivAvatar);
            if (tvAvatarReviewStatus != null) tvAvatarReviewStatus.setVisibility(View.GONE);
            if (ivCopyUsernameId != null) ivCopyUsernameId.setVisibility(View.GONE);

            // 隐藏需要登录后才显示的控件
            if (btnEdit != null) {
                btnEdit.setVisibility(View.GONE);
            }
            if (ivVerify != null) {
                ivVerify.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Requests act "myinfo" and sends the stored manufacturer and push id with it. The reply's
     * "data" field is decrypted and parsed as JSON, and only success == 1 changes any state. When
     * openVerifyScreen is true, the verification screen opens after the refresh, using the verify
     * value from this response.
     */
    private void my_info(String access_token, Boolean openVerifyScreen) {
        // 获取保存的设备信息
        SharedPreferences devicePrefs = getContext().getSharedPreferences("device_info", Context.MODE_PRIVATE);
        String phoneCom = devicePrefs.getString("phone_com", "");      // 制造商
        String pushId = devicePrefs.getString("phone_push_id", "");     // 推送ID

        Log.d("ProfileFragment", "提交设备信息 - 制造商: " + phoneCom + ", 推送ID: " + pushId);

        Forest.post(ApiConfig.getApiUrl("xq"))
                .addBody("act", "myinfo")
                 .addBody("access_token", access_token)
                 .addBody("phone_com", phoneCom)        // 制造商
                .addBody("phone_push_id", pushId)       // 推送ID
                .async()
                .onSuccess((data, req, res) -> {
                    try {
                        // 获取加密的响应数据
                        String encryptedData = new JSONObject(data.toString()).getString("data");
                        // 解密数据
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject json = new JSONObject(decryptedData);
                        int success = json.getInt("success");

                        if (success == 1) {
                            JSONObject user = json.getJSONObject("data");
                            // 解析基础状态
                            verify = user.getString("verify");
                            gz_count = user.getString("gz_count");
                            bgz_count = user.getString("bgz_count");
                            lookme_count = user.getString("lookme_count");

                            // 只在verify为"-1"时解析验证消息
                            if ("-1".equals(verify) && user.has("verify_bz")) {
                                verify_bz = user.getString("verify_bz");
                            }else{
                                verify_bz = "";
                            }
                            // 保存用户基本信息到SP
                            if (getActivity() != null) {
                                SharedPreferences.Editor edit = getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
                                // 在SharedPreferences中也保存verify值
                                edit.putString("verify", verify);
                                edit.putString("nickname", user.getString("nickname"));
                                edit.putString("avatar_sh", user.getString("avatar_sh"));
                                // A later putString on the same key wins, so an empty or literal
                                // "null" avatar_sh is stored as "". updateUserInfo treats that as
                                // no pending avatar.
                                if (TextUtils.isEmpty(user.getString("avatar_sh")) || "null".equals(user.getString("avatar_sh"))) {
                                    edit.putString("avatar_sh", "");
                                }

                                edit.putString("avatar_url", user.getString("avatar"));
                                // completion_rate arrives as a string and is stored as an int for
                                // initMenuData. For example, "75" becomes 75 and the menu shows
                                // "完成度: 75%".
                                edit.putInt("profile_completion", Integer.parseInt(user.getString("completion_rate")));
                                edit.apply();
                            }

                            if (getActivity() != null) {
                                // View work is posted to the main thread with runOnUiThread, and
                                // runs only while the page's view is still there.
                                getActivity().runOnUiThread(() -> {
                                    if (getView() == null) {
                                        return;
                                    }
                                    updateUserInfo();
                                    initMenuData(); // 完成度随新资料刷新
                                    // 根据认证状态进行页面跳转
                                    if (openVerifyScreen) {
                                        navigateBasedOnVerifyStatus(verify);
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        // Parse failures are only logged, and the header keeps its previous
                        // values.
                        Log.e("ProfileFragment", "解析my_info响应失败", e);
                    }
                })
                .onError((error, req, res) -> Log.e("ProfileFragment", "my_info请求失败", error))
                .execute();
    }

    private void checkVerifyStatusAndNavigate(String access_token) {
        if (TextUtils.isEmpty(access_token)) {
            showLoginDialog();
            return;
        }

        // 先获取最新用户信息（不再跳转）
        my_info(access_token,false);

        // 然后直接使用已保存的verify值进行跳转
        if (verify != null) {
            navigateBasedOnVerifyStatus(verify);
        }
    }

    // 根据认证状态进行页面跳转
    private void navigateBasedOnVerifyStatus(String verify) {
        // "0" and any unlisted value open the identity upload with request code 2, whose RESULT_OK
        // is handled in onActivityResult. "2" opens the success screen without the message extra.
        // A null verify would throw NullPointerException in this switch, and my_info passes only
        // values read with getString.
        switch (verify) {
            case "0": // 未认证 - 跳转到身份证上传页面
                // 跳转到VerifyIdentityActivity进行身份证上传
                Intent verifyIntent = new Intent(getActivity(), VerifyIdentityActivity.class);
                startActivityForResult(verifyIntent, 2);
                break;
            case "1": // 已认证 - 跳转到成功页面
                Intent successIntent = new Intent(getActivity(), VerifySuccessActivity.class);
                // 传递提示信息
                String successMessage = "恭喜您已通过实名认证!";
                successIntent.putExtra("verify_message", successMessage);
                startActivity(successIntent);
                break;
            case "2": // 待认证
                Intent pendingIntent = new Intent(getActivity(), VerifySuccessActivity.class);
                startActivity(pendingIntent);
                break;
            case "-1": // 审核未通过 - 跳转到失败页面
                Intent failIntent = new Intent(getActivity(), VerifyFailActivity.class);
                // 传递失败原因
                if (verify_bz != null && !verify_bz.isEmpty()) {
                    failIntent.putExtra("verify_bz", verify_bz);
                }
                startActivity(failIntent);
                break;
            default: // 其他状态 - 跳转到身份证上传页面
                Intent defaultIntent = new Intent(getActivity(), VerifyIdentityActivity.class);
                startActivityForResult(defaultIntent, 2);
                break;
        }
    }

    private void handleAppointmentClick() {
        if (!isLoggedIn()) {
            showLoginDialog();
            return;
        }

        Intent intent = new Intent(getActivity(), AppointmentListActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a fresh item list and adapter on every call. It runs from onViewCreated, onResume, the
     * login broadcast and my_info's reply, so the completion label follows the latest stored profile_completion,
     * which defaults to 0.
     */
    private void initMenuData() {
        List<ProfileMenuItem> menuItems = new ArrayList<>();
        String prefix="完成度: 0%";
        if (isLoggedIn()) {
            // 从SharedPreferences获取实际的资料完成度
            SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            int completionRate = prefs.getInt("profile_completion", 0);
            prefix = "完成度: " + completionRate + "%";
        }
        // 检查登录状态并显示相应的完成度

        String completionText = isLoggedIn() ? "完成度: " + getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE).getInt("profile_completion", 0) + "%" : prefix;
        // Only the first item carries a right-hand label.
        menuItems.add(new ProfileMenuItem("我的资料", 0, true, completionText));
        menuItems.add(new ProfileMenuItem("我的动态", 0, true));
        menuItems.add(new ProfileMenuItem("实名认证", 0, true));
        menuItems.add(new ProfileMenuItem("灵石充值", 0, true));
        menuItems.add(new ProfileMenuItem("加热订单", 0, true));
        menuItems.add(new ProfileMenuItem("我的关注", 0, true));
        menuItems.add(new ProfileMenuItem("我的收藏", 0, true));
        // 如果已登录，隐藏一键登录按钮
        if (isLoggedIn() && btnQuickLogin != null) {
            btnQuickLogin.setVisibility(View.GONE);
        }

        menuAdapter = new ProfileMenuAdapter(menuItems);
        rvMenu.setAdapter(menuAdapter);

        menuAdapter.setOnItemClickListener(position -> {
            if (!isLoggedIn()) {
                showLoginDialog();
                return;
            }

            // 根据位置进行页面跳转
            String nid = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("nid", "");
            int totalItems = menuAdapter != null ? menuAdapter.getItemCount() : 0;
            // Positions follow the order in which items are added above. Reordering that list
            // means changing these cases to match.
            switch (position) {
                case 0: // 我的资料
                    Intent profileIntent = new Intent(getActivity(), com.callalix.app.ui.xiangyuan.EditProfileDetailActivity.class);
                    startActivity(profileIntent);
                    break;
                case 1: // 我的动态
                    // The member space opens as a dialog fragment keyed by the stored nid.
                    SpaceFragment.newInstance(nid).show(getChildFragmentManager(), "SpaceFragment");
                    break;
                case 2: // 实名认证
                    // 跳转到实名认证页面
                    if (isLoggedIn()) {
                        String access_token = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("access_token","");
                        // openVerifyScreen true opens the verification screen only after a
                        // successful refresh. If the request or the parse fails, nothing opens.
                        my_info(access_token,true);
                    } else {
                        showLoginDialog();
                    }
                    break;
                case 3: // 灵石充值
                    Intent lingshiIntent = new Intent(getActivity(), com.callalix.app.ui.recharge.StoneRechargeActivity.class);
                    startActivity(lingshiIntent);
                    break;
                case 4: // 加热订单
                    Intent heatOrderIntent = new Intent(getActivity(), com.callalix.app.ui.recharge.HeatDeliveryRecordActivity.class);
                    startActivity(heatOrderIntent);
                    break;
                case 5: // 我的关注
                    Intent followIntent = new Intent(getActivity(), FollowListActivity.class);
                    startActivity(followIntent);
                    break;
                case 6: // 我的收藏
                    Intent favoriteIntent = new Intent(getActivity(), FavoriteListActivity.class);
                    startActivity(favoriteIntent);
                    break;
                case 7: // 黑名单
                    Intent blockIntent = new Intent(getActivity(), BlockListActivity.class);
                    startActivity(blockIntent);
                    break;
                case 8: // 退出登录
                    SharedPreferences.Editor editor = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
                    editor.clear();
                    editor.apply();

                    // 清除推送服务数据
                    if (getActivity() instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) getActivity();

                        // 清除推送信息
                        if (mainActivity.getInternalPushService() != null) {
                            mainActivity.getInternalPushService().clearPushInfo();
                        }

                    }

                    updateUserInfo();
                    initMenuData(); // 刷新菜单项显示
                    Toast.makeText(getContext(), "已退出登录", Toast.LENGTH_SHORT).show();

                 break;
                case 9: // 注销账号

                    new android.app.AlertDialog.Builder(getContext())
                            .setTitle("注销账号")
                            .setMessage("请谨慎操作，注销账号将清除所有数据，不可恢复，是否确定注销？")
                            .setPositiveButton("确定", (dialog, which) -> deleteAccount())
                            .setNegativeButton("取消", null)
                            .show();
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Only the key's presence counts, not its value. Clearing user_info, as account deletion does,
     * is what makes this false.
     */
    private boolean isLoggedIn() {
        SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return prefs.contains("nid");
    }

    // 显示登录对话框
    private void showLoginDialog() {
        Intent intent = new Intent(getActivity(), com.callalix.app.ui.login.LoginDialogActivity.class);
        startActivity(intent);
    }
    /**
     * Called from both onStart and onResume, so the status and navigation bar colours are restored
     * whenever this tab becomes visible again.
     */
    private void setDark() {
        // 设置状态栏字体颜色为深色（黑色字体、图标）
        UIUtils.setStatusBarTextColor(this, true);
        // 设置状态栏颜色为背景色
        UIUtils.setStatusBarColor(this, Color.parseColor("#EB78C5"));
        // 设置底部导航栏颜色
        UIUtils.setNavBarColor(this, Color.parseColor("#FFFFFF"));
    }
    @Override
    public void onStart() {
        super.onStart();
        setDark();
    }
    @Override
    public void onResume() {
        super.onResume();

        // 确保在Fragment恢复时也设置状态栏样式
        setDark();

        // 重新初始化菜单以确保在页面恢复后完成度显示正确
        initMenuData();
        
        // 更新用户信息显示
        updateUserInfo();
    }

    private BroadcastReceiver loginSuccessReceiver;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 注销广播接收器
        if (loginSuccessReceiver != null) {
            requireActivity().unregisterReceiver(loginSuccessReceiver);
        }
    }
    
    // 注册登录成功广播接收器
    private void registerLoginSuccessReceiver() {
        loginSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 登录成功后立即更新用户信息和UI
                updateUserInfo();
                // 重新初始化菜单以确保完成度信息正确显示
                initMenuData();
            }
        };
        
        IntentFilter filter = new IntentFilter("com.callalix.app.LOGIN_SUCCESS");
        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this receiver.
        requireActivity().registerReceiver(loginSuccessReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void setupClickListeners() {
        // 头像点击事件，弹出选择框
        ivAvatar.setOnClickListener(v -> {
            if (!isLoggedIn()) {
                showLoginDialog();
                return;
            }
            // The picker opens only after the explanation step, which is shown on some brands and
            // skipped on others.
            showPermissionExplanationDialog(() -> {
                AvatarOptionsBottomSheetFragment bottomSheet = AvatarOptionsBottomSheetFragment.newInstance();
                bottomSheet.setOnAvatarSelectedListener(new AvatarOptionsBottomSheetFragment.OnAvatarSelectedListener() {
                    @Override
                    public void onAvatarSelected(Uri imageUri) {
                        // 处理用户选择的头像
                        handleAvatarUpload(imageUri);
                    }
                });
                bottomSheet.show(getChildFragmentManager(), "AvatarOptionsBottomSheet");
            });
        });
        // When the user is logged in, tapping the name does nothing.
        tvUsername.setOnClickListener(v -> {
            if (!isLoggedIn()) {
                showLoginDialog();
            }
        });

        // 复制用户ID点击事件
        ivCopyUsernameId.setOnClickListener(v -> {
            if (!isLoggedIn()) {
                showLoginDialog();
                return;
            }
            // 从SharedPreferences获取用户ID并复制到剪切板
            SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            String nid = prefs.getString("nid", "");
            // When nid is empty, nothing is copied and no toast appears.
            if (!TextUtils.isEmpty(nid)) {
                // 复制到剪切板
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("仙侣号", nid);
                clipboard.setPrimaryClip(clip);
                
                // 显示复制成功提示
                Toast.makeText(getContext(), "仙侣号已复制", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 显示编辑昵称对话框
    private void showEditNicknameDialog() {
        // 创建自定义对话框
        Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_edit_nickname);

        // 设置对话框宽度
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // The dialog takes 80% of the screen width; on a 1080 px wide screen that is 864 px.
        layoutParams.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.8);

        dialog.getWindow().setAttributes(layoutParams);
        SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String nickname = prefs.getString("nickname", "");
        // 初始化控件
        EditText etNickname = dialog.findViewById(R.id.et_nickname);
        Button btnCancel = dialog.findViewById(R.id.btn_cancel);
        Button btnConfirm = dialog.findViewById(R.id.btn_confirm);

        // 设置当前昵称
        etNickname.setText(nickname);
        // Places the cursor after the current nickname.
        etNickname.setSelection(nickname.length());

        // 设置取消按钮点击事件
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // 设置确认按钮点击事件
        btnConfirm.setOnClickListener(v -> {
            String newNickname = etNickname.getText().toString().trim();
            // The input is trimmed first, so a whitespace-only name is rejected too.
            if (TextUtils.isEmpty(newNickname)) {
                Toast.makeText(getContext(), "昵称不能为空", Toast.LENGTH_SHORT).show();
                return;
            }

            // 调用API更新昵称
            updateNickname(newNickname, dialog);
        });

        dialog.show();
    }

    // 更新昵称
    private void updateNickname(String newNickname, Dialog dialog) {
        // 显示加载提示
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("正在修改...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // 获取用户token
        SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String access_token = prefs.getString("access_token", "");

        Forest.post(ApiConfig.getApiUrl("xq"))
                .addBody("act", "save")
                .addBody("access_token", access_token)
                .addBody("nickname", newNickname)
                .async()
                .onSuccess((data, req, res) -> {
                    // 隐藏加载提示
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    try {
                        // 获取加密的响应数据
                        String encryptedData = new JSONObject(data.toString()).getString("data");
                        // 解密数据
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject json = new JSONObject(decryptedData);
                        int success = json.getInt("success");

                        if (success == 1) {
                            // 修改成功，更新SP中的昵称
                            if (getActivity() != null) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("nickname", newNickname);
                                editor.apply();

                                // 刷新UI
                                getActivity().runOnUiThread(() -> {
                                    tvUsername.setText(newNickname);
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    Toast.makeText(getContext(), "昵称修改成功", Toast.LENGTH_SHORT).show();
                                });
                            }
                        } else {
                            // 修改失败，显示错误信息
                            String errorMsg = json.optString("msg", "修改失败，请稍后重试");
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    } catch (JSONException e) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "修改失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                })
                .onError((error, req, res) -> {
                    // 隐藏加载提示
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                        });
                    }
                })
                .execute();
    }
    // 注销账号
    private void deleteAccount() {
        // Sends act "del" to the member endpoint. On success == 1 all local user data is cleared;
        // any other success value leaves local data and shows nothing.
        if (!isLoggedIn()) {
            return;
        }

        SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String access_token = prefs.getString("access_token", "");

        // 显示加载提示
        Toast.makeText(getContext(), "正在注销账号...", Toast.LENGTH_SHORT).show();

        Forest.post(ApiConfig.getApiUrl("member"))
                .addBody("act", "del")
                .addBody("access_token", access_token)
                .async()
                .onSuccess((data, req, res) -> {
                    try {
                        // 获取加密的响应数据
                        String encryptedData = new JSONObject(data.toString()).getString("data");
                        // 解密数据
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject json = new JSONObject(decryptedData);
                        int success = json.getInt("success");

                        if (success == 1) {
                            // 删除成功，清除本地数据
                            SharedPreferences.Editor editor = prefs.edit();
                            // clear() removes nid as well, so isLoggedIn turns false and
                            // updateUserInfo renders the logged-out state.
                            editor.clear();
                            editor.apply();

                            // 刷新UI
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    updateUserInfo();
                                    initMenuData(); // 刷新菜单项显示
                                    Toast.makeText(getContext(), "账号已注销", Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .onError((error, req, res) -> {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "注销失败: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        });
                    }
                })
                .execute();
    }

    /**
     * Stores the uploaded URL in avatar_sh, marking it as pending review. updateUserInfo keeps
     * showing it with the review label until a myinfo response replaces avatar_sh. An upload error
     * is shown in a toast.
     */
    private void handleAvatarUpload(Uri imageUri) {
        Log.e("uploadAvatar", "开始上传");
        SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String access_token = prefs.getString("access_token", "");
        
        ImageUploader.uploadAvatar(getContext(), imageUri, access_token, new ImageUploader.UploadCallback() {
            @Override
            public void onSuccess(String imageUrl) {
                // 保存头像审核URL到SharedPreferences
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("avatar_sh", imageUrl);
                editor.apply();

                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (getView() == null) {
                        return;
                    }
                    // 刷新头像显示
                    Glide.with(getContext())
                            .load(imageUrl)
                            .error(R.drawable.default_avatar)
                            .into(ivAvatar);
                    // 隐藏蒙层
                    if (avatarOverlay != null) avatarOverlay.setVisibility(View.GONE);
                    if (avatarOverlayBg != null) avatarOverlayBg.setVisibility(View.GONE);
                    // 显示审核状态
                    tvAvatarReviewStatus.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void onError(String error) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() ->
                        Toast.makeText(activity, "头像上传失败: " + error, Toast.LENGTH_SHORT).show());
            }
        });
    }

    // 显示权限说明对话框
    private void showPermissionExplanationDialog(Runnable onPermissionGranted) {
        // Only devices whose Build.BRAND matches "huawei", ignoring case, see the explanation
        // first; on all others the callback runs at once. Cancelling closes the dialog without
        // running it.
        if ("huawei".equalsIgnoreCase(Build.BRAND.toLowerCase())) {
            CommonDialog dialog = new CommonDialog(getContext());
            dialog.setTitle("权限使用目的说明")
                   .setContent("上传头像需要申请存储、相机权限，上传头像为了更新您的个人资料头像，是否允许？")
                   .setNegativeButtonText("取消")
                   .setPositiveButtonText("允许")
                   .setOnDialogButtonClickListener(new CommonDialog.OnDialogButtonClickListener() {
                       @Override
                       public void onPositiveClick() {
                           if (onPermissionGranted != null) {
                               onPermissionGranted.run();
                           }
                       }

                       @Override
                       public void onNegativeClick() {
                           // 用户取消授权
                       }
                   });
            dialog.show();
        } else {
            if (onPermissionGranted != null) {
                onPermissionGranted.run();
            }
        }
    }
}
