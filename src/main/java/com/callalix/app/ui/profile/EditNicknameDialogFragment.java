/*
 * Dialog for editing the nickname. It is pre-filled from the argument passed to newInstance and
 * rejects input that is empty after trimming. It posts the new nickname with the cached sex,
 * birth, a computed age and the access token to the "xq" endpoint with act=save. The decrypted
 * reply must have success == 1: only then is the nickname written to "user_info" preferences, the
 * listener called and the dialog dismissed. Every failure shows a toast and leaves the dialog open
 * for another try. The listener lives only in a field set by the host, while the starting nickname
 * travels in the arguments bundle.
 */
package com.callalix.app.ui.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * 修改昵称弹窗
 */
public class EditNicknameDialogFragment extends DialogFragment {
    
    private EditText etNickname;
    private Button btnCancel;
    private Button btnConfirm;
    
    /**
     * May be null; it is checked before use, so a save still works and dismisses without one.
     */
    private OnNicknameChangedListener listener;
    
    public interface OnNicknameChangedListener {
        void onNicknameChanged(String newNickname);
    }
    
    /**
     * The nickname goes into the arguments bundle, which the framework restores with the fragment,
     * unlike the listener field.
     */
    public static EditNicknameDialogFragment newInstance(String currentNickname) {
        EditNicknameDialogFragment fragment = new EditNicknameDialogFragment();
        Bundle args = new Bundle();
        args.putString("current_nickname", currentNickname);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No-title style with the app's dialog theme; the width is set later in onStart.
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_edit_nickname, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        initViews(view);
        setupClickListeners();
        setupInitialData();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Done in onStart because the dialog window exists by then; it stretches the dialog to
            // full width and sizes its height to the content.
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
    
    /**
     * 初始化视图组件
     */
    private void initViews(View view) {
        etNickname = view.findViewById(R.id.et_nickname);
        btnCancel = view.findViewById(R.id.btn_cancel);
        btnConfirm = view.findViewById(R.id.btn_confirm);
    }
    
    /**
     * 设置点击事件监听器
     */
    private void setupClickListeners() {
        // 取消按钮点击事件
        btnCancel.setOnClickListener(v -> dismiss());
        
        // 确认按钮点击事件
        btnConfirm.setOnClickListener(v -> {
            // Trimmed, so input made only of spaces counts as empty and is rejected below; the
            // trimmed value is what gets saved.
            String newNickname = etNickname.getText().toString().trim();
            
            if (TextUtils.isEmpty(newNickname)) {
                Toast.makeText(getContext(), "昵称不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 提交昵称
            saveNickname(newNickname);
        });
    }
    
    /**
     * 设置初始数据
     */
    private void setupInitialData() {
        if (getArguments() != null) {
            // Falls back to "" if the key is absent; the selection then puts the cursor after the
            // last character.
            String currentNickname = getArguments().getString("current_nickname", "");
            etNickname.setText(currentNickname);
            etNickname.setSelection(currentNickname.length()); // 将光标移到末尾
        }
    }
    
    /**
     * 保存昵称到服务器，成功后写入本地存储
     */
    private void saveNickname(String newNickname) {
        // With no context, for example once the fragment is detached, the save is dropped
        // silently.
        if (getContext() == null) {
            return;
        }
        SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access_token", "");
        // birth and sex are resent from the cache unchanged; only the nickname is new.
        String birth = prefs.getString("birth", "");
        String sex = prefs.getString("sex", "");

        // 计算年龄
        int age = 0;
        if (!birth.isEmpty()) {
            try {
                // Only the year part before the first "-" is used, so age is current year minus
                // birth year and ignores month and day. A non-numeric year is logged and leaves
                // age at 0, which is still sent.
                int birthYear = Integer.parseInt(birth.split("-")[0]);
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                age = currentYear - birthYear;
            } catch (Exception e) {
                Log.e("mm", "计算年龄失败: " + e.getMessage());
            }
        }

        // 确保所有请求参数都使用String类型且非null
        Forest.post(ApiConfig.getApiUrl("xq"))
                .addBody("act", "save")
                .addBody("nickname", newNickname)
                .addBody("sex", sex)
                .addBody("birth", birth)
                .addBody("age", String.valueOf(age))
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
                        // A missing "success" key or an undecryptable payload throws and ends in
                        // the catch below.
                        int success = dataObj.getInt("success");

                        if (success == 1) {
                            // 保存到本地
                            SharedPreferences.Editor editor = prefs.edit();
                            // The cache is written only after the server confirms; it uses the
                            // prefs object read before the request.
                            editor.putString("nickname", newNickname);
                            editor.apply();

                            // If the fragment has left its activity, the cache is still updated
                            // but no toast, listener call or dismiss happens.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), "昵称修改成功", Toast.LENGTH_SHORT).show();
                                    if (listener != null) {
                                        // The listener receives the trimmed value that was saved.
                                        listener.onNicknameChanged(newNickname);
                                    }
                                    dismiss();
                                });
                            }
                        } else {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // Shows the server's "msg", or a generic failure text when it
                                    // is absent; the dialog stays open.
                                    Toast.makeText(getContext(), dataObj.optString("msg", "修改失败"), Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    } catch (Exception e) {
                        // Parse and decryption errors end here with a generic toast.
                        Log.e("mm", "保存昵称失败: " + e.getMessage());
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "保存失败", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                })
                .onError((ex, request, response) -> {
                    // Network failure keeps the dialog open with the input intact.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "网络请求失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                })
                .execute();
    }
    
    /**
     * 设置昵称修改回调
     */
    public void setOnNicknameChangedListener(OnNicknameChangedListener listener) {
        // Should be set before a save completes; a reply that arrives with it unset skips the
        // callback.
        this.listener = listener;
    }
}
