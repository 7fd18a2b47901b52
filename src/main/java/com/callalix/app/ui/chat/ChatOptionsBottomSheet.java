/*
 * Bottom sheet of actions on one chat partner: view profile, block, shield, report and cancel.
 * Block is the only action handled here. It posts to the "friend" endpoint with the stored token,
 * decrypts the reply and reports the outcome to the listener on the main thread. Profile opens a
 * profile dialog and notifies the listener. Shield and report only notify the listener. Each row
 * dismisses the sheet after acting.
 */
package com.callalix.app.ui.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dtflys.forest.Forest;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.callalix.app.R;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatOptionsBottomSheet extends BottomSheetDialogFragment {

    private static final String TAG = "mm";
    private String toNid; // 聊天对象ID

    // 回调接口
    public interface OnOptionSelectedListener {
        /**
         * blockUser calls onBlockUser then onBlockUserSuccess on success and onBlockUserFailed on
         * failure. onShieldUser, onReportUser and onViewProfile are fired from their rows.
         */
        void onBlockUser(); // 屏蔽用户
        void onBlockUserSuccess(); // 加入黑名单成功
        void onBlockUserFailed(); // 加入黑名单失败
        void onShieldUser(); // 拉黑用户
        void onReportUser(); // 举报用户
        void onViewProfile(); // 查看个人信息
    }

    /**
     * May be null. Every call site checks it, so the rows still dismiss when no listener is set.
     */
    private OnOptionSelectedListener listener;

    public static ChatOptionsBottomSheet newInstance(String toNid) {
        ChatOptionsBottomSheet fragment = new ChatOptionsBottomSheet();
        Bundle args = new Bundle();
        args.putString("to_nid", toNid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            toNid = getArguments().getString("to_nid");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Built with the fragment's theme, so a style set through setStyle applies to the sheet.
        return new BottomSheetDialog(requireContext(), getTheme());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_chat_options, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 查看个人信息
        TextView tvViewProfile = view.findViewById(R.id.tv_view_profile);
        TextView tvBlockUser = view.findViewById(R.id.tv_block_user);
        TextView tvShieldUser = view.findViewById(R.id.tv_shield_user);
        TextView tvReportUser = view.findViewById(R.id.tv_report_user);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);

        // The profile dialog is shown from the parent manager before dismiss runs, so it stays up
        // after this sheet closes.
        tvViewProfile.setOnClickListener(v -> {
            viewUserProfile();
            dismiss();
        });

        // 屏蔽用户
        tvBlockUser.setOnClickListener(v -> {
                    // The request is asynchronous and the sheet is dismissed at once. Its
                    // callbacks are posted to the main thread, so they still run after the sheet
                    // is detached.
                    blockUser();
                    dismiss();
                }
        );

        // 拉黑用户
        tvShieldUser.setOnClickListener(v -> {
            // 执行拉黑用户功能...
            if (listener != null) {
                listener.onShieldUser();
            }
            dismiss();
        });

        // 举报用户
        tvReportUser.setOnClickListener(v -> {
            // 执行举报用户功能...
            if (listener != null) {
                listener.onReportUser();
            }
            dismiss();
        });

        // 取消
        tvCancel.setOnClickListener(v -> {
            dismiss();
        });
    }

    private void blockUser() {
        // Without an attached context or an id, the tap only dismisses the sheet.
        if (getContext() == null || toNid == null) return;

        // The application context outlives this sheet, so the success toast can still show after
        // dismiss has run.
        final Context appContext = getContext().getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // 获取存储的令牌
        SharedPreferences pref = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // A missing token comes back as an empty string and stops at the toast below, before any
        // request is sent.
        String token = pref.getString("access_token", "");

        if (token.isEmpty()) {
            Toast.makeText(getContext(), "登录信息已过期", Toast.LENGTH_SHORT).show();
            return;
        }

        // 调用friend接口加入黑名单
        Forest.post(ApiConfig.getApiUrl("friend"))
                .addBody("act", "blocked")
                .addBody("rece_id", toNid)
                .addBody("access_token", token)
                .async()
                .onSuccess((data, request, response) -> {
                    boolean ok = false;
                    try {
                        // ok is true only when the decrypted inner object has success equal to 1.
                        // A JSON error is logged and leaves ok false, which is reported as a
                        // failure.
                        ok = new JSONObject(AESDecryption.safeDecrypt(new JSONObject(data.toString()).getString("data"))).getInt("success") == 1;
                    } catch (JSONException e) {
                        Log.e(TAG, "加入黑名单失败: " + e.getMessage());
                    }
                    // Copied into a final local so the posted lambda can read it.
                    boolean blocked = ok;
                    // 在UI线程中更新界面
                    mainHandler.post(() -> {
                        if (!blocked) {
                            if (listener != null) {
                                listener.onBlockUserFailed();
                            }
                            return;
                        }
                        // 显示黑名单成功消息
                        Toast.makeText(appContext, "加入黑名单成功", Toast.LENGTH_SHORT).show();
                        // 通知监听器
                        if (listener != null) {
                            // Both callbacks fire for one success, in this order.
                            listener.onBlockUser();
                            listener.onBlockUserSuccess();
                        }
                    });
                })
                .onError((e, request, response) -> {
                    Log.e(TAG, "加入黑名单失败: " + e.getMessage());

                    // 在UI线程中通知失败
                    mainHandler.post(() -> {
                        if (listener != null) {
                            listener.onBlockUserFailed();
                        }
                    });
                })
                .execute();
    }

    private void viewUserProfile() {
        if (toNid != null && !toNid.isEmpty()) {
            UserProfileFragment profileFragment = UserProfileFragment.newInstance(toNid);
            // getParentFragmentManager is the manager holding this sheet. onViewProfile fires only
            // when an id is present.
            profileFragment.show(getParentFragmentManager(), "UserProfile");

            if (listener != null) {
                listener.onViewProfile();
            }
        }
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }
}
