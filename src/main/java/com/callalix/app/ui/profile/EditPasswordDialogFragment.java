/*
 * Dialog that sends an old and a new password to the member endpoint with act=edit_psw. The new
 * password must be at least six characters; the old one is sent as typed, even when empty. While
 * the request runs the confirm button is disabled; showResult re-enables it and toasts the
 * outcome, and on success it also notifies the listener and closes. The encrypted reply is parsed
 * on the callback thread, and only the UI work is posted to the activity.
 */
package com.callalix.app.ui.profile;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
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

import org.json.JSONObject;

/**
 * 修改密码弹窗。A user who signed up by SMS code has no password yet and leaves the old one
 * empty; once a password is set, the server asks for it.
 */
public class EditPasswordDialogFragment extends DialogFragment {

    private EditText etOldPassword;
    private EditText etPassword;
    private Button btnConfirm;
    /**
     * May stay null; every use checks it first.
     */
    private OnPasswordChangedListener listener;

    public interface OnPasswordChangedListener {
        void onPasswordChanged();
    }

    public static EditPasswordDialogFragment newInstance() {
        return new EditPasswordDialogFragment();
    }

    public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_edit_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etOldPassword = view.findViewById(R.id.et_old_password);
        etPassword = view.findViewById(R.id.et_password);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        btnConfirm.setOnClickListener(v -> {
            // Not trimmed, so spaces count toward the length and are sent as part of the password.
            String password = etPassword.getText().toString();
            // The length is counted in chars: "12345" is refused and "123456" passes.
            if (password.length() < 6) {
                Toast.makeText(getContext(), "密码至少6位", Toast.LENGTH_SHORT).show();
                return;
            }
            savePassword(etOldPassword.getText().toString(), password);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The dialog's window exists only once the dialog is shown, so the size is set here:
            // full screen width, with height wrapping the content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void savePassword(String oldPassword, String password) {
        String accessToken = requireContext().getSharedPreferences("user_info", Context.MODE_PRIVATE)
                .getString("access_token", "");
        btnConfirm.setEnabled(false);
        Forest.post(ApiConfig.getApiUrl("member"))
                .addBody("act", "edit_psw")
                .addBody("old_psw", oldPassword)
                .addBody("psw", password)
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, request, response) -> {
                    String message;
                    boolean success;
                    try {
                        JSONObject json = new JSONObject(AESDecryption.safeDecrypt(
                                new JSONObject(data.toString()).getString("data")));
                        success = json.getInt("success") == 1;
                        // With no msg, the text falls back by result; for example, success 1 alone
                        // toasts "密码已修改".
                        message = json.optString("msg", success ? "密码已修改" : "修改失败");
                    } catch (Exception e) {
                        success = false;
                        message = "解析响应失败";
                    }
                    showResult(success, message);
                })
                .onError((ex, request, response) -> showResult(false, "网络请求失败"))
                .execute();
    }

    /** Closes on success; on failure (e.g. a wrong old password) the dialog stays for another try. */
    private void showResult(boolean success, String message) {
        // A detached fragment has no activity to post to, so the result is dropped without a toast
        // and the button stays disabled.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            // Re-enabled in both outcomes so that a failed attempt can be retried.
            btnConfirm.setEnabled(true);
            if (success) {
                if (listener != null) {
                    listener.onPasswordChanged();
                }
                dismiss();
            }
        });
    }
}
