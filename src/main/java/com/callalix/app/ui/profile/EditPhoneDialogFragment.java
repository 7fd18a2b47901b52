/*
 * Dialog with two requests that share one reply handler. "Get code" checks the phone, disables
 * itself and posts sms/send; success starts a 60-second countdown that keeps it disabled, and
 * failure re-enables it. "Confirm" checks the phone and code, disables itself and posts
 * member/edit_phone with the access token; on success it saves the phone to user_info, tells the
 * listener and closes. onReply parses every reply, network errors included, and runs the follow-up
 * on the UI thread only while the fragment is attached.
 */
package com.callalix.app.ui.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import java.util.function.BiConsumer;

import org.json.JSONObject;

/**
 * 修改手机号弹窗：an SMS code goes to the new phone (sms/send), and member/edit_phone moves the
 * account to it. The stored "phone" follows on success.
 */
public class EditPhoneDialogFragment extends DialogFragment {

    private EditText etPhone;
    private EditText etVerificationCode;
    private Button btnGetCode;
    private Button btnConfirm;
    /**
     * Created only after a successful send; the get-code button stays disabled until it finishes,
     * so this dialog runs at most one countdown at a time.
     */
    private CountDownTimer countDownTimer;
    private OnPhoneChangedListener listener;

    public interface OnPhoneChangedListener {
        void onPhoneChanged();
    }

    public static EditPhoneDialogFragment newInstance() {
        return new EditPhoneDialogFragment();
    }

    public void setOnPhoneChangedListener(OnPhoneChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_edit_phone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etPhone = view.findViewById(R.id.et_phone);
        etVerificationCode = view.findViewById(R.id.et_verification_code);
        btnGetCode = view.findViewById(R.id.btn_get_code);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());

        btnGetCode.setOnClickListener(v -> {
            String phone = phone();
            if (phone == null) {
                return;
            }
            btnGetCode.setEnabled(false);
            Forest.post(ApiConfig.getApiUrl("sms"))
                    .addBody("act", "send")
                    .addBody("phone", phone)
                    .async()
                    .onSuccess((data, request, response) -> onReply(data, (success, message) -> {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        if (success) {
                            startCountdown();
                        } else {
                            btnGetCode.setEnabled(true);
                        }
                    }))
                    .onError((ex, request, response) -> onReply(null, (success, message) -> btnGetCode.setEnabled(true)))
                    .execute();
        });

        btnConfirm.setOnClickListener(v -> {
            String phone = phone();
            if (phone == null) {
                return;
            }
            // The code is checked only for being non-empty; its format is left to the server.
            String code = etVerificationCode.getText().toString().trim();
            if (code.isEmpty()) {
                Toast.makeText(getContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            SharedPreferences prefs = requireContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            btnConfirm.setEnabled(false);
            Forest.post(ApiConfig.getApiUrl("member"))
                    .addBody("act", "edit_phone")
                    .addBody("phone", phone)
                    .addBody("code", code)
                    .addBody("access_token", prefs.getString("access_token", ""))
                    .async()
                    .onSuccess((data, request, response) -> onReply(data, (success, message) -> {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        btnConfirm.setEnabled(true);
                        if (success) {
                            // Stores the phone read at click time, which is the number the server
                            // just accepted, not whatever the field holds now.
                            prefs.edit().putString("phone", phone).apply();
                            if (listener != null) {
                                listener.onPhoneChanged();
                            }
                            dismiss();
                        }
                    }))
                    .onError((ex, request, response) -> onReply(null, (success, message) -> btnConfirm.setEnabled(true)))
                    .execute();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the timer together with the view, so no tick writes to a destroyed button.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /** The new phone, or null (with a hint) when it is not a mainland mobile number. */
    private String phone() {
        String phone = etPhone.getText().toString().trim();
        // Eleven digits, starting with 1 and then 3–9: "13812345678" passes, "12812345678" fails
        // on the second digit, and a 10-digit number fails on length.
        if (!phone.matches("1[3-9]\\d{9}")) {
            Toast.makeText(getContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return null;
        }
        return phone;
    }

    private void startCountdown() {
        countDownTimer = new CountDownTimer(60_000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds by integer division; for example, 59999 ms left shows "59秒".
                btnGetCode.setText((millisUntilFinished / 1000) + "秒");
            }

            @Override
            public void onFinish() {
                // Makes the button usable again for a new request once the minute is up.
                btnGetCode.setEnabled(true);
                btnGetCode.setText("获取验证码");
            }
        }.start();
    }

    /**
     * Opens the server's reply (null after a network error) and hands success and its message to
     * the UI thread, while the dialog is still attached.
     */
    private void onReply(Object data, BiConsumer<Boolean, String> then) {
        boolean success = false;
        String message = "网络请求失败";
        if (data != null) {
            try {
                JSONObject json = new JSONObject(AESDecryption.safeDecrypt(
                        new JSONObject(data.toString()).getString("data")));
                success = json.getInt("success") == 1;
                // With no msg, the text falls back to "成功" or "失败" by result.
                message = json.optString("msg", success ? "成功" : "失败");
            } catch (Exception e) {
                message = "解析响应失败";
            }
        }
        // A detached fragment has no activity to post to, so the reply is dropped and the buttons
        // stay as they are.
        if (getActivity() == null) {
            return;
        }
        // Copied into new locals because success and message are reassigned above, and lambdas
        // capture only effectively final locals.
        boolean ok = success;
        String text = message;
        getActivity().runOnUiThread(() -> {
            if (data == null) {
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
            }
            // Checked again on the UI thread, since the fragment can detach between posting and
            // running; the network-error toast above still shows in that case.
            if (isAdded()) {
                then.accept(ok, text);
            }
        });
    }
}
