/*
 * Right-edge dialog that shows a chat partner's name and avatar, with switches for mute, pin and
 * block, plus entries for profile, search and report. The partner id, name and avatar come in as
 * arguments. The access token and the switch states are kept in the "user_info" preferences, keyed
 * per partner. When the view opens, an asynchronous bzinfo request starts and later rewrites all
 * three stored flags and the block switch, while the switches first show the stored values. Mute
 * and pin go through member_bz on the "member" endpoint, block goes through setBlockUser on the
 * "friend" endpoint, and each failure path sets the switch and stored flag back.
 */
package com.callalix.app.ui.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.ShareUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatInfoSideSheet extends DialogFragment {
    private static final String TAG = "ChatInfoSideSheet";
    /**
     * Partner id from the arguments. It forms the preference keys and every request body, and each
     * request method returns early when it is null.
     */
    private String toNid; // 聊天对象ID
    private String username; // 用户名
    private String avatarUrl; // 头像URL
    /**
     * Opened in onCreate only when a context is present. onViewCreated and the request callbacks
     * use it without a null check.
     */
    private SharedPreferences prefs; // 本地存储
    /**
     * Read once in onCreate with an empty-string default, so a missing token is rejected by
     * checkAccessTokenValid as empty.
     */
    private String accessToken; // 访问token

    // 本地存储键名
    private static final String PREF_MUTE = "chat_mute_";
    /**
     * Each prefix is joined with toNid, so partner "42" has the keys "chat_mute_42", "chat_pin_42"
     * and "chat_block_42".
     */
    private static final String PREF_PIN = "chat_pin_";
    private static final String PREF_BLOCK = "chat_block_";

    // 回调接口
    public interface OnChatInfoActionListener {
        /**
         * Called by setBlockUser on the main thread after the server reports success, for
         * unblocking as well as blocking.
         */
        void onUserBlocked(); // 用户被拉黑时触发
    }

    private OnChatInfoActionListener listener;
    /**
     * Only the search entry reads it. When it is null, search falls back to startActivityForResult
     * with request code 1001.
     */
    private ChatFragment chatFragment; // 保持对ChatFragment的引用

    // 新实例化方法，处理额外的参数
    public static ChatInfoSideSheet newInstance(String toNid, String username, String avatarUrl) {
        // onCreate reads these three keys back. A value that was not given stays null there, and
        // no name or avatar is shown.
        ChatInfoSideSheet fragment = new ChatInfoSideSheet();
        Bundle args = new Bundle();
        args.putString("to_nid", toNid);
        args.putString("username", username);
        args.putString("avatar_url", avatarUrl);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Shared guard for all three requests. A null or empty token shows a re-login toast and stops
     * the request before any network call.
     */
    private boolean checkAccessTokenValid() {
        if (accessToken == null || accessToken.isEmpty()) {
            Toast.makeText(getContext(), "请重新登录", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置样式为侧边栏
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SideSheetDialogStyle);
        setCancelable(true);

        // Without arguments the fields stay null, so every request method returns early.
        if (getArguments() != null) {
            toNid = getArguments().getString("to_nid");
            username = getArguments().getString("username");
            avatarUrl = getArguments().getString("avatar_url");
        }
        
        // 获取存储的accessToken值
        if (getContext() != null) {
            prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            accessToken = prefs.getString("access_token", "");
        }
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // The window is pinned to the end edge and dimming is cleared, so the screen behind stays
        // visible and undimmed while the sheet is open.
        if (window != null) {
            // 设置侧边栏展示效果
            window.setGravity(Gravity.END);
            // 设置侧边栏动画
            window.setWindowAnimations(R.style.SideSheetAnimation);
            // 取消背景变暗
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            
            // 取消全屏标志
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // 设置状态栏透明
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_chat_info_side_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // 首先调用member_bzInfo接口获取用户聊天设置信息
        member_bzInfo();
        
        // 从本地存储读取开关状态作为初始值
        isMuted = prefs.getBoolean(PREF_MUTE + toNid, false);
        // The bzinfo request above is asynchronous, so these reads see values stored on an earlier
        // visit, or false. A later reply rewrites all three keys but only moves the block switch
        // on screen.
        isPinned = prefs.getBoolean(PREF_PIN + toNid, false);
        isBlocked = prefs.getBoolean(PREF_BLOCK + toNid, false);

        // 返回按钮点击事件
        ImageButton btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> dismiss());

        // 设置用户信息
        TextView tvUsername = view.findViewById(R.id.tv_username);
        ImageView ivUserAvatar = view.findViewById(R.id.iv_user_avatar);

        if (username != null) {
            tvUsername.setText(username);
        }

        // 加载头像
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            // Glide ties the load to this fragment's lifecycle. A null or empty URL keeps the
            // layout's own image, and a failed load shows default_avatar.
            Glide.with(this)
                    .load(avatarUrl)
                    .error(R.drawable.default_avatar)
                    .circleCrop()
                    .into(ivUserAvatar);
        }

        // 查看个人信息点击事件
        LinearLayout layoutUserProfile = view.findViewById(R.id.layout_user_profile);
        layoutUserProfile.setOnClickListener(v -> viewUserProfile());

        // 消息免打扰开关
        SwitchCompat switchMute = view.findViewById(R.id.switch_mute);
        switchMute.setChecked(isMuted);
        // A programmatic setChecked does not press the switch. Because of this, the rollbacks in
        // member_bz and the bzinfo update do not send new requests.
        switchMute.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // 确保是用户手动触发的事件，而不是代码设置的
            if (switchMute.isPressed()) {
                // The local value is written without waiting for the server. member_bz rolls it
                // back if the request fails; otherwise it stays until the next bzinfo overwrites it.
                setMuteNotification(isChecked);
                // 保存到本地
                prefs.edit().putBoolean(PREF_MUTE + toNid, isChecked).apply();
            }
        });

        // 聊天置顶开关
        SwitchCompat switchPin = view.findViewById(R.id.switch_pin);
        switchPin.setChecked(isPinned);
        switchPin.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // 确保是用户手动触发的事件，而不是代码设置的
            if (switchPin.isPressed()) {
                // Request and local write happen together, as for mute. A failed "top" request
                // stores and shows the opposite value.
                setPinChat(isChecked);
                // 保存到本地
                prefs.edit().putBoolean(PREF_PIN + toNid, isChecked).apply();
            }
        });

        // 拉黑用户开关
        SwitchCompat switchBlock = view.findViewById(R.id.switch_blacklist);
        switchBlock.setChecked(isBlocked);
        // Turning the switch on asks for confirmation and changes nothing until the user agrees.
        // Turning it off calls setBlockUser(false) straight away. The stored block flag is written
        // only by bzinfo, the cancel path and failure paths.
        switchBlock.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // 确保是用户手动触发的事件，而不是代码设置的
            if (switchBlock.isPressed()) {
                if (isChecked) {
                    // 开启拉黑时显示确认对话框
                    showBlockUserDialog(true);
                } else {
                    // 关闭拉黑时直接移出黑名单
                    showUnblockUserDialog();
                }
            }
        });

        // 查找聊天内容点击事件
        LinearLayout layoutSearch = view.findViewById(R.id.layout_search_chat);
        // When chatFragment is set, that fragment opens search itself. Otherwise the intent starts
        // for result with code 1001 from the parent fragment, or from the activity if there is no
        // parent, so the reply reaches whichever one started it. The sheet is dismissed on every
        // path that passes the checks.
        layoutSearch.setOnClickListener(v -> {
                    if (getContext() != null && toNid != null && getActivity() != null) {
                        Intent intent = new Intent(getContext(), ChatSearchActivity.class);
                        intent.putExtra("to_nid", toNid);
                        intent.putExtra("username", username);
                        intent.putExtra("avatar_url", avatarUrl);

                        Fragment parentFragment = getParentFragment();
                        if (chatFragment != null) {
                            // 通知ChatFragment启动聊天搜索页面
                            Log.d(TAG, "通过ChatFragment引用启动聊天搜索");
                            chatFragment.startChatSearch();
                        } else {
                            // 备用方案：尝试直接启动
                            Log.d(TAG, "没有ChatFragment引用，尝试备用方式启动搜索");
                            if (parentFragment != null) {
                                Log.d(TAG, "通过父Fragment启动搜索页面，请求码=1001");
                                parentFragment.startActivityForResult(intent, 1001);
                            } else if (getActivity() != null) {
                                Log.d(TAG, "通过Activity启动搜索页面，请求码=1001");
                                getActivity().startActivityForResult(intent, 1001);
                            }
                        }
                        dismiss(); // 隐藏侧边栏
                    }
                });

        // 举报按钮点击事件
        LinearLayout layoutReport = view.findViewById(R.id.layout_report);
        layoutReport.setOnClickListener(v -> {
            // Report needs both id and name. A missing name skips the report without feedback.
            if (getContext() != null && toNid != null && username != null) {
                // 调用ShareUtils的举报方法
                ShareUtils.reportUser(getContext(), toNid, username);
            }
        });
    }

    // 开关状态变量
    private boolean isMuted = false;     // 消息免打扰状态
    /**
     * These start false and are overwritten from prefs in onViewCreated. They serve only as
     * initial switch states: later changes go to prefs and the switches, not back here.
     */
    private boolean isPinned = false;    // 聊天置顶状态
    private boolean isBlocked = false;   // 拉黑用户状态

    // 显示拉黑用户确认对话框
    private void showBlockUserDialog(boolean isBlocking) {
        if (getActivity() == null) return;
        
        new AlertDialog.Builder(getActivity())
                .setTitle("加入黑名单")
                .setMessage("加入黑名单，你将不再收到对方的\n消息，并且你们相互看不到对方动态的更新")
                .setPositiveButton("确定", (dialog, which) -> {
                    setBlockUser(true);
                })
                .setNegativeButton("取消", (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> {
                    // 恢复开关状态
                    View view = getView();
                    // If the sheet closed while the dialog was showing, there is no view and
                    // nothing is reset.
                    if (view != null) {
                        SwitchCompat switchBlock = view.findViewById(R.id.switch_blacklist);
                        if (switchBlock != null) {
                            switchBlock.setChecked(false);
                            prefs.edit().putBoolean(PREF_BLOCK + toNid, false).apply();
                        }
                    }
                })
                .setCancelable(true)
                .show();
    }
    
    // 取消拉黑
    private void showUnblockUserDialog() {
        // Unblocking skips confirmation and sends the request at once.
        if (getActivity() == null) return;
        
        // 无需确认窗口，直接执行移除黑名单操作
        setBlockUser(false);
    }
    
    // 通用会话管理接口
    private void member_bz(String act, boolean value) {
        // Sends only the action name, partner id and token to the "member" endpoint. The reply is
        // ignored; on an error the switch and stored flag are set back.
        if (toNid == null || !checkAccessTokenValid()) {
            return;
        }
        
        // Forest answers on its own threads. The error handler moves to the main looper before
        // touching prefs and views.
        Forest.post(ApiConfig.getApiUrl("member"))
                .addBody("act", act)
                .addBody("to_nid", toNid)
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, request, response) -> {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                        });
                    }
                })
                .onError((e, request, response) -> new Handler(Looper.getMainLooper()).post(() -> {
                    // Only "top" maps to the pin key and switch, and any other act maps to mute.
                    // Example: a failed member_bz("top", true) stores false under "chat_pin_" +
                    // toNid and unchecks switch_pin.
                    boolean pin = "top".equals(act);
                    prefs.edit().putBoolean((pin ? PREF_PIN : PREF_MUTE) + toNid, !value).apply();
                    View view = getView();
                    if (view != null) {
                        SwitchCompat sw = view.findViewById(pin ? R.id.switch_pin : R.id.switch_mute);
                        if (sw != null) {
                            sw.setChecked(!value);
                        }
                    }
                }))
                .execute();
    }
    
    // 获取聊天状态信息
    private void member_bzInfo() {
        if (toNid == null || !checkAccessTokenValid()) {
            return;
        }
        
        Forest.post(ApiConfig.getApiUrl("member"))
                .addBody("act", "bzinfo")
                .addBody("to_nid", toNid)
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, request, response) -> {
                    // The reply wraps an encrypted "data" string. After decryption it must hold
                    // success and a data object with no_notice, is_top and is_black. A missing key
                    // throws JSONException, which is caught before anything is stored.
                    try {
                        // 解析JSON响应
                        JSONObject responseObj = new JSONObject(data.toString());
                        // 获取加密的data字段内容
                        String encryptedData = responseObj.getString("data");
                        // 解密数据
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                        
                        // 解析解密后的JSON
                        JSONObject decryptedJson = new JSONObject(decryptedData);
                        int success = decryptedJson.getInt("success");
                        
                        if (success == 1) {
                            JSONObject dataObj = decryptedJson.getJSONObject("data");
                            // 获取各项开关状态
                            boolean noNotice = "1".equals(dataObj.getString("no_notice"));
                            boolean isTop = "1".equals(dataObj.getString("is_top"));
                            boolean isBlack = "1".equals(dataObj.getString("is_black"));
                            
                            // 保存到本地
                            prefs.edit()
                                    .putBoolean(PREF_MUTE + toNid, noNotice)
                                    .putBoolean(PREF_PIN + toNid, isTop)
                                    .putBoolean(PREF_BLOCK + toNid, isBlack)
                                    .apply();
                            
                            // 在主线程更新UI
                            if (getActivity() != null) {
                                // The prefs write above runs on Forest's thread before this hop.
                                // Only the block switch is refreshed here, so the new mute and pin
                                // values appear on the next open.
                                getActivity().runOnUiThread(() -> {
                                    View view = getView();
                                    if (view != null) {
                                        // 更新拉黑开关状态
                                        SwitchCompat switchBlock = view.findViewById(R.id.switch_blacklist);
                                        if (switchBlock != null) {
                                            // This setChecked is not a press, so the block
                                            // listener neither opens a dialog nor sends a request.
                                            switchBlock.setChecked(isBlack);
                                        }
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                    }
                })
                .onError((e, request, response) -> {
                })
                .execute();
    }

    // 设置聊天置顶
    private void setPinChat(boolean isPin) {
        // The act strings chosen here are the ones member_bz's error handler compares against when
        // picking which key to roll back.
        member_bz("top", isPin);
    }

    // 设置消息免打扰
    private void setMuteNotification(boolean isMute) {
        member_bz("no_notice", isMute);
    }

    // 设置拉黑/解除拉黑
    private void setBlockUser(boolean isBlock) {
        if (toNid == null || !checkAccessTokenValid()) {
            return;
        }
        
        // Uses the "friend" endpoint with rece_id rather than to_nid. On success the stored block
        // flag is not written; only failure paths write it. Forest answers on its own threads, so
        // the reply is handled on the main thread, where toasts and views may be touched.
        Handler main = new Handler(Looper.getMainLooper());
        Forest.post(ApiConfig.getApiUrl("friend"))
                .addBody("act", isBlock ? "blocked" : "unblock")
                .addBody("rece_id", toNid)
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, request, response) -> main.post(() -> {
                    try {
                        // 解析JSON响应
                        JSONObject responseObj = new JSONObject(data.toString());
                        // 获取加密的data字段内容
                        String encryptedData = responseObj.getString("data");
                        // 解密数据
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                        
                        // 解析解密后的JSON
                        JSONObject decryptedJson = new JSONObject(decryptedData);
                        // success is read from the decrypted inner object. Any exception,
                        // including a missing key, goes to the catch below, which rolls back.
                        int success = decryptedJson.getInt("success");
                        
                        if (success == 1) {
                            // 显示成功消息
                            String message = decryptedJson.optString("msg", isBlock ? "已加入黑名单" : "已移出黑名单");
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            
                            // 通知外部刷新聊天列表
                            if (listener != null) {
                                listener.onUserBlocked();
                            }
                        } else {
                            // 显示错误消息，如果没有msg字段，使用默认错误消息
                            String errorMessage = decryptedJson.optString("msg", "操作失败");
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            
                            // 恢复开关状态
                            View view = getView();
                            if (view != null) {
                                SwitchCompat switchBlock = view.findViewById(R.id.switch_blacklist);
                                if (switchBlock != null) {
                                    // Restores the state from before the request. Example: a
                                    // failed block request shows the switch unchecked and stores
                                    // false.
                                    switchBlock.setChecked(!isBlock); // 恢复到相反状态
                                    prefs.edit().putBoolean(PREF_BLOCK + toNid, !isBlock).apply();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // 解析错误，显示默认错误消息
                        Toast.makeText(getContext(), "操作失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        
                        // 恢复开关状态
                        View view = getView();
                        if (view != null) {
                            SwitchCompat switchBlock = view.findViewById(R.id.switch_blacklist);
                            if (switchBlock != null) {
                                switchBlock.setChecked(!isBlock); // 恢复到相反状态
                                prefs.edit().putBoolean(PREF_BLOCK + toNid, !isBlock).apply();
                            }
                        }
                    }
                }))
                .onError((e, request, response) -> main.post(() -> {
                    // 显示错误消息
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "操作失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                    
                    // 恢复开关状态
                    View view = getView();
                    if (view != null) {
                        SwitchCompat switchBlock = view.findViewById(R.id.switch_blacklist);
                        if (switchBlock != null) {
                            switchBlock.setChecked(!isBlock); // 恢复到相反状态
                            prefs.edit().putBoolean(PREF_BLOCK + toNid, !isBlock).apply();
                        }
                    }
                }))
                .execute();
    }

    // 查看对方个人信息
    private void viewUserProfile() {
        // getFragmentManager is the manager holding this sheet, so the profile dialog opens over
        // it while the sheet stays open.
        if (toNid != null && !toNid.isEmpty() && getFragmentManager() != null) {
            UserProfileFragment profileFragment = UserProfileFragment.newInstance(toNid);
            profileFragment.show(getFragmentManager(), "UserProfile");
        }
    }

    // 设置ChatFragment引用
    public void setChatFragment(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    // 设置回调监听器
    public void setOnChatInfoActionListener(OnChatInfoActionListener listener) {
        // Only setBlockUser calls it, and only after a success reply.
        this.listener = listener;
    }
}
