/*
 * Shows a panel of chat actions for one peer, slid in from the right edge. The peer id is passed
 * through `newInstance` arguments and read back in `onCreate`. `onCreateDialog` pins the window to
 * the end edge at full height, and `onViewCreated` wires five rows that each close the sheet after
 * acting. Viewing a profile opens a separate profile dialog. Blocking posts to the friend API with
 * the stored access token and reports the outcome to the host through the listener. Shield and
 * report only forward to the listener, and with no listener set those rows just close the sheet.
 */
package com.callalix.app.ui.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天选项侧滑栏
 * 从右侧滑出，显示聊天相关的操作选项
 */
public class ChatOptionsSideSheet extends DialogFragment {
    
    /**
     * Optional host callback; every call site checks for null, so a sheet shown without
     * `setOnOptionSelectedListener` simply dismisses on every row.
     */
    private OnOptionSelectedListener listener;
    /**
     * Peer id from the arguments; null when no arguments were set, in which case both profile and
     * block do nothing.
     */
    private String toNid;
    private static final String TAG = "mm";
    
    /**
     * `onBlockUser` is not fired on click: it and `onBlockUserSuccess` fire together, in that
     * order, only after the server confirms. `onBlockUserFailed` covers both parse failures and
     * network errors.
     */
    public interface OnOptionSelectedListener {
        void onViewProfile();
        void onBlockUser();
        void onBlockUserSuccess();  // 加入黑名单成功
        void onBlockUserFailed();   // 加入黑名单失败
        void onShieldUser();
        void onReportUser();
    }
    
    /**
     * Keeping the id in the arguments bundle instead of a constructor field lets it survive the
     * fragment being recreated by the system.
     */
    public static ChatOptionsSideSheet newInstance(String toNid) {
        ChatOptionsSideSheet fragment = new ChatOptionsSideSheet();
        Bundle args = new Bundle();
        args.putString("to_nid", toNid);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before `onCreateDialog` builds the dialog, or it has no
        // effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SideSheetDialogStyle);
        if (getArguments() != null) {
            toNid = getArguments().getString("to_nid");
        }
    }
    
    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        // 设置对话框位置为右侧
        android.view.Window window = dialog.getWindow();
        // Width wraps the content while height fills the screen, giving a full-height strip on the
        // end side.
        if (window != null) {
            window.setGravity(android.view.Gravity.END);
            window.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
            
            // 设置动画
            window.setWindowAnimations(R.style.SideSheetAnimation);
        }
        
        return dialog;
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, 
                           @Nullable ViewGroup container, 
                           @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.side_sheet_chat_options, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // 初始化选项
        TextView tvViewProfile = view.findViewById(R.id.tv_view_profile);
        TextView tvBlockUser = view.findViewById(R.id.tv_block_user);
        TextView tvShieldUser = view.findViewById(R.id.tv_shield_user);
        TextView tvReportUser = view.findViewById(R.id.tv_report_user);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        
        // 设置点击监听
        tvViewProfile.setOnClickListener(v -> {
            viewUserProfile();
            // The profile dialog is shown on the parent fragment manager, so it stays open after
            // this sheet dismisses.
            dismiss();
        });
        
        tvBlockUser.setOnClickListener(v -> {
            // `blockUser` only starts an asynchronous request, so `dismiss` runs before any result
            // arrives.
            blockUser();
            dismiss();
        });
        
        tvShieldUser.setOnClickListener(v -> {
            if (listener != null) {
                listener.onShieldUser();
            }
            dismiss();
        });
        
        tvReportUser.setOnClickListener(v -> {
            if (listener != null) {
                listener.onReportUser();
            }
            dismiss();
        });
        
        tvCancel.setOnClickListener(v -> {
            dismiss();
        });
    }
    
    /**
     * 加入黑名单
     */
    private void blockUser() {
        // Without an attached context or a peer id, the method returns without calling the
        // listener at all.
        if (getContext() == null || toNid == null) {
            return;
        }
        
        // Captured now because, once the sheet is dismissed and detached, `getActivity` returns
        // null.
        final android.app.Activity activity = getActivity();
        // 获取用户信息
        SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // An empty default means a missing token is handled the same as an expired one.
        String accessToken = prefs.getString("access_token", "");
        
        if (accessToken.isEmpty()) {
            Toast.makeText(getContext(), "登录信息已过期", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 调用API加入黑名单
        Forest.post(ApiConfig.getApiUrl("friend"))
            .addBody("act", "blocked")
            .addBody("rece_id", toNid)
            .addBody("access_token", accessToken)
            .async()
            .onSuccess((data, request, response) -> {
                // The reply is parsed twice: the outer JSON's `data` string is decrypted, parsed
                // again, and counts as success only if `success` equals 1. A `JSONException`
                // leaves `ok` false.
                boolean ok = false;
                try {
                    ok = new JSONObject(AESDecryption.safeDecrypt(new JSONObject(data.toString()).getString("data"))).getInt("success") == 1;
                } catch (JSONException e) {
                    Log.e(TAG, "加入黑名单失败: " + e.getMessage());
                }
                // Copied into an effectively final local so the UI-thread lambda can read it.
                boolean blocked = ok;
                // The request finishes after the click handler has already dismissed the sheet.
                // Results reach the host through the activity captured before the request, and
                // listener calls are posted to the UI thread. A reply without success 1 counts
                // as a failure.
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (!blocked) {
                            if (listener != null) {
                                listener.onBlockUserFailed();
                            }
                            return;
                        }
                        Toast.makeText(activity, "加入黑名单成功", Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onBlockUser();
                            listener.onBlockUserSuccess();
                        }
                    });
                }
            })
            .onError((ex, request, response) -> {
                // Transport failures take this path and are reported to the listener on the UI
                // thread.
                Log.e(TAG, "加入黑名单失败: " + ex.getMessage());
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (listener != null) {
                            listener.onBlockUserFailed();
                        }
                    });
                }
            })
            .execute();
    }
    
    /**
     * 查看用户详情
     */
    private void viewUserProfile() {
           // A null or empty id opens nothing and skips the `onViewProfile` callback.
           if(toNid == null || toNid.isEmpty()) return;
        
        // 创建用户详情页面Fragment
        UserProfileFragment userProfileFragment = UserProfileFragment.newInstance(toNid);
        
        // 显示用户详情页面
        userProfileFragment.show(getParentFragmentManager(), "UserProfile");
        
        if (listener != null) {
            listener.onViewProfile();
        }
    }
    
    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }
}
