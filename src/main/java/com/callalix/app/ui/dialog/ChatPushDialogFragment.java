/*
 * Shows an incoming chat message as a borderless strip pinned to the top of the screen that leaves
 * the rest of the app usable, and closes it after five seconds. The JSON payload travels through
 * the fragment arguments as a string and is parsed back in onCreate. onViewCreated then binds the
 * views, wires the clicks, fills in the avatar, nickname and message, and starts the timer, in
 * that order. Tapping the strip clears a stored unread count and opens a private chat through
 * ShareUtils before closing, while the close button just closes; the pending timer task is removed
 * in onDestroy.
 */
package com.callalix.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.callalix.app.R;
import com.callalix.app.utils.ShareUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

public class ChatPushDialogFragment extends DialogFragment {
    
    private static final String TAG = "ChatPushDialog";
    /**
     * Bundle key under which newInstance stores the payload as a JSON string and onCreate reads it
     * back.
     */
    private static final String ARG_CHAT_DATA = "chat_data";
    /**
     * Delay in milliseconds before the runnable posted by startAutoDismissTimer closes the dialog.
     */
    private static final int AUTO_DISMISS_DELAY = 5000; // 5秒自动消失
    
    /**
     * Stays null when there are no arguments or parsing fails, and then populateChatData and
     * navigateToChatFragment do nothing.
     */
    private JSONObject chatData;
    /**
     * Main-looper handler created in onCreate; it and dismissRunnable must both be set for
     * cancelAutoDismissTimer to remove anything.
     */
    private Handler dismissHandler;
    private Runnable dismissRunnable;
    
    // UI组件
    private CircleImageView ivAvatar;
    private TextView tvNickname;
    private TextView tvMessage;
    private ImageButton btnClose;
    
    /**
     * The payload is stored as a string because a Bundle can't hold a JSONObject. Arguments
     * survive fragment re-creation, so onCreate re-parses it each time. A null chatData throws a
     * NullPointerException here.
     */
    public static ChatPushDialogFragment newInstance(JSONObject chatData) {
        ChatPushDialogFragment fragment = new ChatPushDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CHAT_DATA, chatData.toString());
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Neither back nor a touch outside closes the dialog through the cancel path; it ends via
        // the close button, a tap on the strip, or the timer.
        setCancelable(false); // 禁止取消对话框
        
        if (getArguments() != null) {
            try {
                String chatDataString = getArguments().getString(ARG_CHAT_DATA);
                // A null or malformed string makes this constructor throw, so chatData stays null;
                // the handler below is still created, so the timer code has one to post to.
                chatData = new JSONObject(chatDataString);
            } catch (Exception e) {
                Log.e(TAG, "解析聊天数据失败", e);
                dismiss();
            }
        }
        
        dismissHandler = new Handler(Looper.getMainLooper());
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A plain Dialog subclass is built here instead of the superclass dialog so that
        // onBackPressed can be overridden to ignore the back key.
        Dialog dialog = new Dialog(requireContext()) {
            @Override
            public void onBackPressed() {
                // 禁用返回键关闭对话框
            }
        };
        
        if (dialog.getWindow() != null) {
            // requestFeature must run before any content view is set, and the content from
            // onCreateView is attached later.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            
            // 设置窗口属性，在顶部显示且不阻断用户操作
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.TOP;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            
            // 设置为非模态，不阻断用户操作
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                          WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                          WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                          WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                          WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            
            // 确保对话框不会变成模态
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setDimAmount(0.0f); // 不显示背景遮罩
            
            // The flags above replace the window's existing ones rather than adding to them.
            // FLAG_NOT_FOCUSABLE leaves focus and key input with the app below, and
            // FLAG_NOT_TOUCH_MODAL passes touches outside the strip through. setAttributes applies
            // them together with the top gravity and the size.
            dialog.getWindow().setAttributes(params);
        }
        
        return dialog;
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root of this layout is what getView() returns later, and it is used as the tap
        // target that opens the chat.
        return inflater.inflate(R.layout.dialog_chat_push, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Views must be bound before the listeners and the data code use the fields, and the timer
        // starts once the content has been filled in.
        initViews(view);
        setupClickListeners();
        populateChatData();
        startAutoDismissTimer();
    }
    
    private void initViews(View view) {
        ivAvatar = view.findViewById(R.id.iv_chat_avatar);
        tvNickname = view.findViewById(R.id.tv_chat_nickname);
        tvMessage = view.findViewById(R.id.tv_chat_message);
        btnClose = view.findViewById(R.id.btn_chat_close);
    }
    
    private void setupClickListeners() {
        btnClose.setOnClickListener(v -> {
            // Closes without opening the chat; the queued timer task stays until onDestroy removes
            // it.
            dismiss();
        });
        
        // A tap on the root outside the close button opens the chat first and then dismisses, so
        // the navigation runs while the fragment still has its activity.
        getView().setOnClickListener(v -> {
            navigateToChatFragment();
            dismiss();
        });
    }
    
    private void populateChatData() {
        if (chatData == null) return;
        
        try {
            // 加载头像
            String avatarUrl = chatData.optString("avatar", "");
            // The avatar is loaded only when a URL is present and the fragment still has a
            // context; otherwise the layout's own image stays. A failed load shows default_avatar.
            if (!avatarUrl.isEmpty() && getContext() != null) {
                Glide.with(getContext())
                    .load(avatarUrl)
                    .error(R.drawable.default_avatar)
                    .into(ivAvatar);
            }
            
            // 设置昵称
            String nickname = chatData.optString("nickname", "未知用户");
            // A missing nickname falls back to a fixed placeholder, and a missing message leaves
            // the text empty.
            tvNickname.setText(nickname);
            
            // 设置消息内容
            String message = chatData.optString("message", "");
            tvMessage.setText(message);
            
        } catch (Exception e) {
            Log.e(TAG, "填充聊天数据失败", e);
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
        // removeCallbacks does nothing if the task has already run, so this can be called at any
        // point.
        if (dismissHandler != null && dismissRunnable != null) {
            dismissHandler.removeCallbacks(dismissRunnable);
        }
    }
    
    private void navigateToChatFragment() {
        try {
            if (getActivity() != null && chatData != null) {
                // The conversation target is read from the to_nid key. An empty value skips both
                // the unread reset and the navigation, but the click handler still dismisses.
                String fromNid = chatData.optString("to_nid", "");
                String fromName = chatData.optString("nickname", "");
                String fromAvatar = chatData.optString("avatar", "");
                
                if (!fromNid.isEmpty()) {
                    // 清除聊天未读数缓存
                    SharedPreferences prefs = getActivity().getSharedPreferences("push_info", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Resets the stored unread count in the push_info preferences before opening
                    // the chat; apply writes asynchronously.
                    editor.putInt("last_chat_unread_count", 0);
                    editor.apply();
                    
                    // 使用ShareUtils启动私信页面
                    ShareUtils.startPrivateMessage(getActivity().getSupportFragmentManager(), 
                        fromNid, fromName, fromAvatar);
                    Log.d(TAG, "显示聊天页面: " + fromNid);
                }
            }
        } catch (Exception e) {
            // Failures are only logged, and the caller's dismiss still follows.
            Log.e(TAG, "显示聊天页面失败", e);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending auto-dismiss so it cannot fire after the fragment is destroyed.
        cancelAutoDismissTimer();
    }
}
