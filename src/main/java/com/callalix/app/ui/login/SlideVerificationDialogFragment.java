/*
 * Dialog around a SlideVerificationView: a successful slide reports onVerificationSuccess and
 * closes the dialog, while failures and resets only change the hint and keep it open. Any other
 * way of closing reports onVerificationCancelled from onDismiss. The verified flag is what tells
 * the two kinds of closing apart.
 */
package com.callalix.app.ui.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.callalix.app.R;
import com.callalix.app.widget.SlideVerificationView;

/**
 * 滑动验证弹窗：在发送短信验证码之前，用户需把滑块拖到目标位置
 */
public class SlideVerificationDialogFragment extends DialogFragment {

    public interface OnVerificationListener {
        void onVerificationSuccess();
        void onVerificationCancelled();
    }

    private OnVerificationListener listener;
    /**
     * Set true before the success path dismisses, so onDismiss, which runs for that dismissal too,
     * does not also report a cancel.
     */
    private boolean verified;

    public static SlideVerificationDialogFragment newInstance() {
        return new SlideVerificationDialogFragment();
    }

    public void setOnVerificationListener(OnVerificationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only before the dialog is created, which is why it is called in
        // onCreate.
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_slide_verification, container, false);
        TextView hint = view.findViewById(R.id.tv_slide_hint);
        SlideVerificationView slider = view.findViewById(R.id.view_slider);
        slider.setOnVerificationListener(new SlideVerificationView.OnVerificationListener() {
            @Override
            public void onVerificationSuccess() {
                verified = true;
                if (listener != null) {
                    listener.onVerificationSuccess();
                }
                // dismissAllowingStateLoss avoids an exception if the slide completes after the
                // host has saved its state.
                dismissAllowingStateLoss();
            }

            @Override
            public void onVerificationFailed() {
                hint.setText("验证失败，请重试");
            }

            @Override
            public void onVerificationReset() {
                hint.setText("请拖动滑块完成验证");
            }
        });
        view.findViewById(R.id.iv_close).setOnClickListener(v -> dismiss());
        return view;
    }

    /** Closing the dialog without passing the check counts as cancelling it. */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!verified && listener != null) {
            listener.onVerificationCancelled();
        }
    }
}
