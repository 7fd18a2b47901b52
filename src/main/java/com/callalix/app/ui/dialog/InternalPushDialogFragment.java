/*
 * Shows a pushed member profile at the top of a dimmed screen and closes it after eight seconds
 * unless the user acts first. The profile JSON is passed as a string argument, parsed in onCreate,
 * and displayed by onViewCreated, which binds views, wires clicks, fills fields and starts the
 * timer. Tapping the card or the chat button cancels the timer, opens a private chat through
 * ShareUtils with the member's nid and the tag user_tj, and dismisses; the close button cancels
 * and dismisses. Optional fields with empty values are hidden rather than shown blank.
 */
package com.callalix.app.ui.dialog;

import android.app.Dialog;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.callalix.app.R;
import com.callalix.app.utils.ShareUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

/**
 * 内部推送对话框Fragment
 * 显示推送的用户信息，8秒自动消失
 */
public class InternalPushDialogFragment extends DialogFragment {
    
    private static final String TAG = "InternalPushDialog";
    /**
     * Bundle key under which newInstance stores the profile as a JSON string for onCreate to
     * parse.
     */
    private static final String ARG_MEMBER_DATA = "member_data";
    private static final int AUTO_DISMISS_DELAY = 8000; // 8秒自动消失
    
    /**
     * Stays null when there are no arguments or parsing fails, and then populateUserData and
     * startChat do nothing.
     */
    private JSONObject memberData;
    private Handler dismissHandler;
    private Runnable dismissRunnable;
    
    // UI组件
    private CircleImageView ivAvatar;
    private TextView tvNickname;
    private TextView tvGenderAge;
    private TextView tvHeight;
    private TextView tvZhiye;
    private TextView tvCity;
    private ImageView ivVerify;
    private ImageButton btnClose;
    private Button btnChat;
    
    /**
     * A null memberData throws a NullPointerException on toString here.
     */
    public static InternalPushDialogFragment newInstance(JSONObject memberData) {
        InternalPushDialogFragment fragment = new InternalPushDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MEMBER_DATA, memberData.toString());
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false); // 禁止取消对话框
        
        if (getArguments() != null) {
            try {
                String memberDataString = getArguments().getString(ARG_MEMBER_DATA);
                // A null or malformed string throws and leaves memberData null; the handler below
                // is still created for the timer.
                memberData = new JSONObject(memberDataString);
            } catch (Exception e) {
                Log.e(TAG, "解析用户数据失败", e);
                dismiss();
            }
        }
        
        dismissHandler = new Handler(Looper.getMainLooper());
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // This uses the superclass dialog and keeps its default window flags apart from the added
        // dim, so unlike the chat strip it does not pass outside touches through.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        if (dialog.getWindow() != null) {
            // requestFeature must run before the content view from onCreateView is attached.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            
            // 背景变暗
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Dims the screen behind the window to 0.6 on a scale of 0 (none) to 1 (fully dark).
            dialog.getWindow().setDimAmount(0.6f); // 设置背景变暗程度
            
            // 在顶部显示，不遮挡中间内容
            android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.TOP;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(params);
        }
        
        return dialog;
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_internal_push, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        initViews(view);
        setupClickListeners();
        populateUserData();
        startAutoDismissTimer();
    }
    
    private void initViews(View view) {
        ivAvatar = view.findViewById(R.id.iv_avatar);
        tvNickname = view.findViewById(R.id.tv_nickname);
        tvGenderAge = view.findViewById(R.id.tv_gender_age);
        tvHeight = view.findViewById(R.id.tv_height);
        tvZhiye = view.findViewById(R.id.tv_zhiye);
        tvCity = view.findViewById(R.id.tv_city);
        ivVerify = view.findViewById(R.id.tv_verify);
        btnClose = view.findViewById(R.id.btn_close);
        btnChat = view.findViewById(R.id.btn_chat);
    }
    
    private void setupClickListeners() {
        btnClose.setOnClickListener(v -> { 
            // Cancels first so the queued task doesn't call dismiss a second time; onDestroy would
            // also remove it.
            cancelAutoDismissTimer();
            dismiss(); 
        });
        
        // The timer is cancelled, then startChat runs while getActivity() still returns the host,
        // and dismiss comes last.
        View.OnClickListener chatClickListener = v -> {
            cancelAutoDismissTimer();
            startChat();
            dismiss();
        };
        
        // 点击整个弹窗或聊天按钮都进入聊天
        getView().setOnClickListener(chatClickListener);
        btnChat.setOnClickListener(chatClickListener);
    }
    
    private void populateUserData() {
        if (memberData == null) return;
        
        try {
            // 加载头像
            String avatarUrl = memberData.optString("avatar", "");
            if (!avatarUrl.isEmpty() && getContext() != null) {
                Glide.with(getContext())
                    .load(avatarUrl)
                    .error(R.drawable.default_avatar)
                    .into(ivAvatar);
            }
            
            // 设置昵称
            String nickname = memberData.optString("nickname", "未知用户");
            tvNickname.setText(nickname);
            
            // 设置性别年龄
            String gender = memberData.optString("sex", "");
            String age = memberData.optString("age", "");
            // Both sex and age must be present, yet only the age is shown: an age of "25" becomes
            // "25岁"; if either is missing, the view is hidden.
            if (!gender.isEmpty() && !age.isEmpty()) {
                tvGenderAge.setText(age + "岁");
                tvGenderAge.setVisibility(View.VISIBLE);
            } else {
                tvGenderAge.setVisibility(View.GONE);
            }
            
            // 设置身高
            String height = memberData.optString("tall", "");
            // A tall value of "170" is shown as "170cm"; an empty value hides the view.
            if (!height.isEmpty()) {
                tvHeight.setText(height + "cm");
                tvHeight.setVisibility(View.VISIBLE);
            } else {
                tvHeight.setVisibility(View.GONE);
            }
            
            // 设置职业
            String zhiye = memberData.optString("zhiye", "");
            if (!zhiye.isEmpty()) {
                tvZhiye.setText(zhiye);
                tvZhiye.setVisibility(View.VISIBLE);
            } else {
                tvZhiye.setVisibility(View.GONE);
            }
            
            // 设置城市
            String city = memberData.optString("city", "");
            if (!city.isEmpty()) {
                tvCity.setText(city);
                tvCity.setVisibility(View.VISIBLE);
            } else {
                tvCity.setVisibility(View.GONE);
            }
            
            // 设置实名认证
            String verify = memberData.optString("verify", "");
            // The badge appears only on an exact match of the verified-status string; any other
            // value, including a missing key, hides it.
            if (!verify.isEmpty() && verify.equals("已实名")) {
                ivVerify.setImageResource(R.drawable.verify);
                ivVerify.setVisibility(View.VISIBLE);
            } else {
                ivVerify.setVisibility(View.GONE);
            }
            
        } catch (Exception e) {
            // An exception part-way through leaves the later fields as the layout defined them.
            Log.e(TAG, "填充用户数据失败", e);
        }
    }
    
    private void startAutoDismissTimer() {
        dismissRunnable = () -> {
            // Skips the dismiss if the fragment is no longer attached when the delay ends. The app may
            // be in the background by then, with its state saved.
            if (isAdded() && !isDetached()) {
                dismissAllowingStateLoss();
            }
        };
        // The task is posted on the main looper, so it runs on the UI thread AUTO_DISMISS_DELAY ms
        // after the view is set up.
        dismissHandler.postDelayed(dismissRunnable, AUTO_DISMISS_DELAY);
    }
    
    private void cancelAutoDismissTimer() {
        if (dismissHandler != null && dismissRunnable != null) {
            // removeCallbacks does nothing if the task has already run.
            dismissHandler.removeCallbacks(dismissRunnable);
        }
    }
    
    private void startChat() {
        try {
            if (getActivity() != null && memberData != null) {
                // The target id comes from the nid key; an empty id skips the navigation, but the
                // caller still dismisses.
                String otherNid = memberData.optString("nid", "");
                String otherUserName = memberData.optString("nickname", "未知用户");
                memberData.optString("link", "");
                
                if (!otherNid.isEmpty()) {
                    // 使用ShareUtils启动私信页面
                    ShareUtils.startPrivateMessage(getActivity().getSupportFragmentManager(),
                        otherNid, otherUserName, memberData.optString("avatar", ""), "user_tj");
                    // The log line goes out only after startPrivateMessage returns without
                    // throwing.
                    Log.d(TAG, "启动聊天页面: " + otherUserName + "(" + otherNid + ")");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "启动聊天页面失败", e);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending auto-dismiss if the fragment is destroyed before the delay ends.
        cancelAutoDismissTimer();
    }
}
