/*
 * Shows a bottom dialog offering three actions on one member: block, report and blacklist. The
 * member JSON and a callback are fixed at construction. Each button hands the same member object
 * to its own listener method and then closes the dialog, while the close icon only dismisses. The
 * listener is optional; a null listener still lets every button close the dialog.
 */
package com.callalix.app.ui.xiangyuan;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.callalix.app.R;
import com.callalix.app.utils.Logger;

import org.json.JSONObject;

/**
 * 举报拉黑对话框
 */
public class ReportBlockDialog extends Dialog {

    /**
     * Passed through to the listener as is; the dialog never reads its fields.
     */
    private JSONObject member;

    private OnReportBlockListener listener;

    public ReportBlockDialog(Context context, JSONObject member, OnReportBlockListener listener) {
        super(context, R.style.BottomDialogStyle);
        this.member = member;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_report_block);

        Logger.d("ReportBlockDialog", "对话框创建");

        // 设置弹窗在底部
        if (getWindow() != null) {
            // Width and gravity are set here, after the content view, so the sheet spans the
            // screen and sits at the bottom.
            getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.WRAP_CONTENT);
            getWindow().setGravity(Gravity.BOTTOM);
        }

        // 获取视图
        View btnBlock = findViewById(R.id.btn_block);
        View btnReport = findViewById(R.id.btn_report);
        View btnBlacklist = findViewById(R.id.btn_blacklist);
        ImageView ivClose = findViewById(R.id.iv_close);

        // 关闭按钮点击事件
        if (ivClose != null) {
            ivClose.setOnClickListener(v -> {
                Logger.d("ReportBlockDialog", "点击关闭按钮");
                dismiss();
            });
        }

        // 屏蔽按钮点击事件
        if (btnBlock != null) {
            btnBlock.setOnClickListener(v -> {
                Logger.d("ReportBlockDialog", "点击屏蔽按钮");
                if (listener != null) {
                    listener.onBlock(member);
                }
                // The dialog is dismissed after the callback, so the listener runs while the
                // dialog is still showing.
                dismiss();
            });
        }

        // 举报按钮点击事件
        if (btnReport != null) {
            btnReport.setOnClickListener(v -> {
                Logger.d("ReportBlockDialog", "点击举报按钮");
                if (listener != null) {
                    listener.onReport(member);
                }
                dismiss();
            });
        }

        // 拉黑按钮点击事件
        if (btnBlacklist != null) {
            btnBlacklist.setOnClickListener(v -> {
                Logger.d("ReportBlockDialog", "点击拉黑按钮");
                if (listener != null) {
                    listener.onBlacklist(member);
                }
                dismiss();
            });
        }
    }

    /**
     * Callers must implement all three actions.
     */
    public interface OnReportBlockListener {
        void onBlock(JSONObject member);

        void onReport(JSONObject member);

        void onBlacklist(JSONObject member);
    }
}
