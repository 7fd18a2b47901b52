/*
 * Builds a non-cancelable confirmation dialog with a title, body text and two buttons, configured
 * through chained setters. The setters only store values; onCreate reads them once, so they must
 * be called before the first show, and later calls don't update the views. Each button reports to
 * the optional listener and then dismisses the dialog.
 */
package com.callalix.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.callalix.app.R;

/**
 * 通用对话框
 */
public class CommonDialog extends Dialog {

    /**
     * A null title hides the title view, and null content or button text keeps whatever the layout
     * defines.
     */
    private String title;
    private String content;
    private String positiveButtonText;
    private String negativeButtonText;
    private OnDialogButtonClickListener listener;

    /**
     * The callbacks run before dismiss, so the dialog is still showing while they execute.
     */
    public interface OnDialogButtonClickListener {
        void onPositiveClick();
        void onNegativeClick();
    }

    public CommonDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // 设置对话框不可取消
        setCancelable(false);
        
        // 加载自定义布局
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_common, null);
        // requestWindowFeature above has to come before this call, or the window rejects it.
        setContentView(view);
        
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvContent = view.findViewById(R.id.tv_content);
        Button btnNegative = view.findViewById(R.id.btn_negative);
        Button btnPositive = view.findViewById(R.id.btn_positive);
        
        // 设置标题
        if (title != null) {
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        
        // 设置内容
        if (content != null) {
            tvContent.setText(content);
        }
        
        // 设置按钮文本
        if (negativeButtonText != null) {
            btnNegative.setText(negativeButtonText);
        }
        if (positiveButtonText != null) {
            btnPositive.setText(positiveButtonText);
        }
        
        // 设置按钮点击事件
        btnNegative.setOnClickListener(v -> {
            if (listener != null) {
                listener.onNegativeClick();
            }
            // Dismisses whether or not a listener is set.
            dismiss();
        });
        
        btnPositive.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPositiveClick();
            }
            dismiss();
        });
    }

    /**
     * 设置标题
     */
    public CommonDialog setTitle(String title) {
        // This overloads Dialog.setTitle(CharSequence). A String argument selects this version,
        // which stores the text for onCreate instead of setting the window title.
        this.title = title;
        return this;
    }

    /**
     * 设置内容
     */
    public CommonDialog setContent(String content) {
        this.content = content;
        return this;
    }


    /**
     * 设置否定按钮文本
     */
    public CommonDialog setNegativeButtonText(String text) {
        this.negativeButtonText = text;
        return this;
    }

    /**
     * 设置按钮点击监听器
     */
    public CommonDialog setOnDialogButtonClickListener(OnDialogButtonClickListener listener) {
        this.listener = listener;
        return this;
    }

    public CommonDialog setPositiveButtonText(String text) {
        this.positiveButtonText = text;
        return this;
    }
}
