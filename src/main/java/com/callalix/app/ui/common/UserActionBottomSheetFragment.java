/*
 * Shows a bottom sheet of actions about one other user: a header with avatar, name and ID, then
 * share, message, report, remark, block and a hide-content switch. The user data goes into the
 * arguments bundle in newInstance and is read back in onCreate. onViewCreated then binds the
 * views, fills them and attaches handlers, in that order. Share, message and report only notify
 * the host's listener and close. Remark, block and the switch read the access token from the
 * user_info preferences, post to the server through Forest asynchronously, and return to the UI
 * thread via the activity before touching views.
 */
package com.callalix.app.ui.common;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.dtflys.forest.Forest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.callalix.app.R;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserActionBottomSheetFragment extends BottomSheetDialogFragment {
    
    /**
     * Filled from the arguments in onCreate; they stay null when no arguments were set. userGender
     * falls back to male when its key is missing or maps to null.
     */
    private String userNid;
    private String userName;
    private String userAvatar;
    private String userGender;
    
    /**
     * View references assigned by initViews; they can only be used after onViewCreated has run.
     */
    private CircleImageView ivAvatar;
    private TextView tvUserName;
    private TextView tvUserId;
    private ImageView ivCopyUserId;
    private LinearLayout llShare;
    private LinearLayout llMessage;
    private LinearLayout llReport;
    private LinearLayout llBlock;
    private LinearLayout llRemark;
    private Switch switchNotShowContent;
    private TextView tvNotShowContent;

    /**
     * Callback supplied by the host through setOnActionClickListener. It may be null, so every use
     * is guarded and the sheet still works and dismisses without one. It is not kept in the
     * arguments, so a fragment recreated by the framework comes back without it.
     */
    private OnActionClickListener actionClickListener;
    
    /**
     * Each callback receives the target user's ID. onBlockClick and onNotShowContentSuccess fire
     * only after the decrypted reply reports success. onNotShowContentChanged fires on every
     * switch change, before any request completes.
     */
    public interface OnActionClickListener {
        void onShareClick(String userNid);
        void onMessageClick(String userNid);
        void onReportClick(String userNid);
        void onBlockClick(String userNid);
        void onNotShowContentChanged(String userNid, boolean notShow);
        void onNotShowContentSuccess(String userNid);
    }
    
    /**
     * Passes male as gender, so the hide-content label uses the masculine wording.
     */
    public static UserActionBottomSheetFragment newInstance(String userNid, String userName, String userAvatar) {
        return newInstance(userNid, userName, userAvatar, "male");
    }
    
    /**
     * Values live in the arguments bundle rather than only in fields, so they are restored when
     * the framework recreates the fragment; onCreate reads them back under the same keys.
     */
    public static UserActionBottomSheetFragment newInstance(String userNid, String userName, String userAvatar, String userGender) {
        UserActionBottomSheetFragment fragment = new UserActionBottomSheetFragment();
        Bundle args = new Bundle();
        args.putString("user_nid", userNid);
        args.putString("user_name", userName);
        args.putString("user_avatar", userAvatar);
        args.putString("user_gender", userGender);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all four fields stay null and setupData skips the avatar, name and ID.
        if (getArguments() != null) {
            userNid = getArguments().getString("user_nid");
            userName = getArguments().getString("user_name");
            userAvatar = getArguments().getString("user_avatar");
            userGender = getArguments().getString("user_gender", "male"); // 默认为男性
        }
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // Ensure the bottom sheet opens in its expanded state instead of a collapsed one
        dialog.setOnShowListener(d -> {
            // The sheet container is looked up inside the show listener; if it is not found, the
            // sheet keeps its default state.
            View bottomSheet = ((BottomSheetDialog) d).findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_user_action_bottom_sheet, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Order matters: setupData and setupClickListeners both use the fields initViews assigns,
        // and calling them earlier would throw a NullPointerException.
        initViews(view);
        setupData();
        setupClickListeners();
    }
    
    private void initViews(View view) {
        ivAvatar = view.findViewById(R.id.iv_avatar);
        tvUserName = view.findViewById(R.id.tv_user_name);
        tvUserId = view.findViewById(R.id.tv_user_id);
        ivCopyUserId = view.findViewById(R.id.iv_copy_user_id);
        llShare = view.findViewById(R.id.ll_share);
        llMessage = view.findViewById(R.id.ll_message);
        llReport = view.findViewById(R.id.ll_report);
        llBlock = view.findViewById(R.id.ll_block);
        llRemark = view.findViewById(R.id.ll_remark);
        switchNotShowContent = view.findViewById(R.id.switch_not_show_content);
        tvNotShowContent = view.findViewById(R.id.tv_not_show_content);
        
        ImageView ivClose = view.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(v -> dismiss());
    }
    
    private void setupData() {
        // The load is skipped for a null or empty URL, leaving whatever the layout shows. A failed
        // load falls back to the default avatar drawable.
        if (userAvatar != null && !userAvatar.isEmpty()) {
            Glide.with(this)
                    .load(userAvatar)
                    .error(R.drawable.default_avatar)
                    .into(ivAvatar);
        }
        
        if (userName != null && !userName.isEmpty()) {
            tvUserName.setText(userName);
        }
        
        if (userNid != null && !userNid.isEmpty()) {
            // The ID is shown after a label prefix; the copy handlers below copy the bare ID
            // without it.
            tvUserId.setText("仙侣号:" + userNid);
        }
        
        // 设置不看内容按钮文本
        if (tvNotShowContent != null) {
            // Only the exact string female picks the feminine text; male, null or any other value
            // gets the masculine one.
            if ("female".equals(userGender)) {
                tvNotShowContent.setText("不看她的内容");
            } else {
                tvNotShowContent.setText("不看他的内容");
            }
        }
    }
    
    private void setupClickListeners() {
        // Share, message and report hand the ID to the host and close at once, whether or not a
        // listener is set.
        llShare.setOnClickListener(v -> {
            if (actionClickListener != null) {
                actionClickListener.onShareClick(userNid);
            }
            dismiss();
        });
        
        llMessage.setOnClickListener(v -> {
            if (actionClickListener != null) {
                actionClickListener.onMessageClick(userNid);
            }
            dismiss();
        });
        
        llReport.setOnClickListener(v -> {
            if (actionClickListener != null) {
                actionClickListener.onReportClick(userNid);
            }
            dismiss();
        });
        
        // ---- 备注点击事件处理 ----
        llRemark.setOnClickListener(v -> {
            // The token is read on each click, so a login or logout since the sheet opened is
            // taken into account.
            SharedPreferences sharedPreferences = requireContext()
                    .getSharedPreferences("user_info", Context.MODE_PRIVATE);
            String accessToken = sharedPreferences.getString("access_token", "");
            
            // An empty token means not logged in. Because the stored default is the empty string,
            // a missing key lands here too.
            if (accessToken.isEmpty()) {
                Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 创建自定义对话框
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
            
            // 加载自定义布局
            View dialogView = LayoutInflater.from(getContext())
                    .inflate(R.layout.dialog_remark_input, null);
            builder.setView(dialogView);
            
            TextView tvDialogTitle = dialogView.findViewById(R.id.tv_dialog_title);
            EditText remarkInput = dialogView.findViewById(R.id.et_remark_input);
            Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
            Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);
            
            tvDialogTitle.setText("设置备注");
            
            // 创建对话框
            android.app.AlertDialog dialog = builder.create();
            // Touching outside does not close the dialog, so only the two buttons dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            
            // 显示对话框时让输入框获取焦点并打开键盘
            dialog.setOnShowListener(dialogInterface -> {
                // Focus and the keyboard request wait until the dialog is shown and the input is
                // on screen.
                remarkInput.requestFocus();
                // 获取输入法管理器并显示键盘
                android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager)
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(remarkInput, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
            });
            
            // 取消按钮点击事件
            btnCancel.setOnClickListener(view -> dialog.dismiss());
            
            // 确认按钮点击事件
            btnConfirm.setOnClickListener(view -> {
                // Input made only of whitespace trims to empty and is rejected without a request.
                String remark = remarkInput.getText().toString().trim();
                if (!remark.isEmpty()) {
                    // 发送设置备注请求
                    Forest.post(ApiConfig.getApiUrl("member"))
                            .addBody("act", "bz")
                            .addBody("to_nid", userNid)
                            .addBody("to_bz", remark)
                            .addBody("access_token", accessToken)
                            .async()
                            .onSuccess((data, request, response) -> {
                                // Forest callbacks may arrive after the activity is gone; in that
                                // case no toast is shown and both dialogs are left as they are.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        Toast.makeText(getContext(), "备注成功", Toast.LENGTH_SHORT).show();
                                        // Closes the remark dialog first, then the sheet through
                                        // safeDismiss.
                                        dialog.dismiss();
                                        safeDismiss();
                                    });
                                }
                            })
                            .onError((error, request, response) -> {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        // On error the remark dialog stays open with its text, so
                                        // the user can try again.
                                        Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
                                    });
                                }
                            })
                            .execute();
                } else {
                    Toast.makeText(getContext(), "请输入备注名称", Toast.LENGTH_SHORT).show();
                }
            });
            
            // 显示对话框
            dialog.show();
            // 设置对话框宽度为屏幕的0.8倍
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // Sets the dialog width to 0.8 of the screen width after show(); for example, a
            // 1080-pixel-wide screen gives 864 pixels.
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
            dialog.getWindow().setAttributes(lp);
        });
        
        // Sends act=blocked with rece_id and the token to the friend endpoint, using the same
        // login check as the remark flow.
        llBlock.setOnClickListener(v -> {
            SharedPreferences sharedPreferences = requireContext()
                    .getSharedPreferences("user_info", Context.MODE_PRIVATE);
            String accessToken = sharedPreferences.getString("access_token", "");
            
            if (accessToken.isEmpty()) {
                Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                return;
            }
            
            Forest.post(ApiConfig.getApiUrl("friend"))
                    .addBody("act", "blocked")
                    .addBody("rece_id", userNid)
                    .addBody("access_token", accessToken)
                    .async()
                    .onSuccess((data, request, response) -> {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                // A reply that reaches onSuccess can still carry a failure flag;
                                // then the sheet stays open and the host is not told.
                                if (!replySucceeded(data)) {
                                    Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Toast.makeText(getContext(), "已经将对方加入黑名单", Toast.LENGTH_SHORT).show();
                                // 加入黑名单成功后触发回调
                                if (actionClickListener != null) {
                                    // The callback runs before safeDismiss, so the host hears of
                                    // the block while the sheet is still attached.
                                    actionClickListener.onBlockClick(userNid);
                                }
                                safeDismiss();
                            });
                        }
                    })
                    .onError((error, request, response) -> {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
                            });
                        }
                    })
                    .execute();
        });
        
        // Copies the bare ID to the clipboard; tapping the ID text below does the same. Nothing
        // happens when the ID is null or empty.
        ivCopyUserId.setOnClickListener(v -> {
            if (userNid != null && !userNid.isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) requireContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("仙侣号", userNid);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), "仙侣号已复制", Toast.LENGTH_SHORT).show();
            }
        });
        
        // 点击文本也可以复制
        tvUserId.setOnClickListener(v -> {
            if (userNid != null && !userNid.isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) requireContext()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("仙侣号", userNid);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), "仙侣号已复制", Toast.LENGTH_SHORT).show();
            }
        });
        
        switchNotShowContent.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only turning the switch on sends a request; turning it off goes straight to the
            // change callback below.
            if (isChecked) {
                // 获取access token
                SharedPreferences sharedPreferences = requireContext()
                        .getSharedPreferences("user_info", Context.MODE_PRIVATE);
                String accessToken = sharedPreferences.getString("access_token", "");
                
                if (accessToken.isEmpty()) {
                    Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                    // setChecked(false) changes the state, so it calls this listener again with
                    // isChecked false. That call sends nothing but does report false to the host.
                    buttonView.setChecked(false);
                    return;
                }
                
                // 发送请求到后端
                Forest.post(ApiConfig.getApiUrl("member"))
                        .addBody("act", "no_look")
                        .addBody("to_nid", userNid)
                        .addBody("access_token", accessToken)
                        .async()
                        .onSuccess((data, request, response) -> {
                            // 请求成功后提示并关闭
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    if (!replySucceeded(data)) {
                                        Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
                                        // On a failure reply the switch is turned back off, which
                                        // again fires this listener with false and reports that to
                                        // the host.
                                        buttonView.setChecked(false);
                                        return;
                                    }
                                    Toast.makeText(getContext(), "设置成功", Toast.LENGTH_SHORT).show();
                                    if (actionClickListener != null) {
                                        actionClickListener.onNotShowContentSuccess(userNid);
                                    }
                                    // On success the sheet closes right after the host is told, so
                                    // the switch is not left visibly on.
                                    safeDismiss();
                                });
                            }
                        })
                        .onError((error, request, response) -> {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
                                    buttonView.setChecked(false);
                                });
                            }
                        })
                        .execute();
            }
            
            // Runs on every change without waiting for the server. When the switch turns on, the
            // host sees true even if the request later fails and the switch flips back.
            if (actionClickListener != null) {
                actionClickListener.onNotShowContentChanged(userNid, isChecked);
            }
        });
    }
    
    /**
     * Handlers read the field when they run, so the listener can be set before or after the sheet
     * is shown.
     */
    public void setOnActionClickListener(OnActionClickListener listener) {
        this.actionClickListener = listener;
    }

    /**
     * 安全关闭方法，检查Fragment是否仍然附加到Activity
     */
    private void safeDismiss() {
        // isAdded is false once the sheet has been closed or removed, for example when a network
        // reply arrives after the user closed it; dismiss() is then skipped.
        if (isAdded() && !isDetached() && getParentFragmentManager() != null) {
            dismiss();
        }
    }

    /**
     * True when the decrypted reply carries success 1.
     */
    private static boolean replySucceeded(Object data) {
        // Parses the response body as JSON, takes its data string, decrypts it with
        // AESDecryption.safeDecrypt and parses the result as JSON. It returns true only when
        // success equals 1, so decrypted {"success":1} gives true and {"success":0} gives false.
        // Any JSONException, such as a missing data or success field or decrypted text that is not
        // JSON, gives false.
        try {
            return new JSONObject(AESDecryption.safeDecrypt(new JSONObject(data.toString()).getString("data"))).getInt("success") == 1;
        } catch (JSONException e) {
            return false;
        }
    }
}
