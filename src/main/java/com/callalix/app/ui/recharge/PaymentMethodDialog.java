/*
 * Shows a bottom-anchored dialog that lists payment methods, lets the user pick one, and reports
 * the pick through OnPaymentSelectedListener when the confirm button is pressed. show() inflates
 * the layout, connects a PaymentMethodAdapter to a RecyclerView, and keeps the chosen index in
 * selectedPosition. The adapter's item clicks update that index, and the confirm handler reads it.
 * The listener is read at click time, so it can be set before or after show().
 */
package com.callalix.app.ui.recharge;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;

public class PaymentMethodDialog {

    private Context context;
    private String title;
    private PaymentMethod[] paymentMethods;
    private Dialog dialog;
    private PaymentMethodAdapter adapter;
    /**
     * Index into paymentMethods of the current choice, where -1 means none. It stays -1 when the
     * array is empty, so confirm then just closes the dialog.
     */
    private int selectedPosition = -1;

    // 接口定义
    public interface OnPaymentSelectedListener {
        void onPaymentSelected(PaymentMethod paymentMethod);
    }

    private OnPaymentSelectedListener listener;

    public PaymentMethodDialog(Context context, String title, PaymentMethod[] paymentMethods) {
        this.context = context;
        this.title = title;
        this.paymentMethods = paymentMethods;
    }

    /**
     * Each call creates a fresh Dialog and adapter and replaces the stored dialog reference, so
     * dismiss() only acts on the latest one.
     */
    public void show() {
        // 创建底部对话框
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_payment_method, null);
        dialog = new Dialog(context, R.style.BottomDialogStyle);
        dialog.setContentView(view);

        // 初始化视图
        TextView tvTitle = view.findViewById(R.id.tv_title);
        ImageView ivClose = view.findViewById(R.id.iv_close);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        Button btnConfirm = view.findViewById(R.id.btn_confirm);

        // 设置标题
        tvTitle.setText(title);

        // 初始化RecyclerView
        adapter = new PaymentMethodAdapter(paymentMethods);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // 设置默认选中第一个
        if (paymentMethods.length > 0) {
            // With three methods, index 0 is preselected, so pressing confirm without tapping any
            // row still reports paymentMethods[0].
            selectedPosition = 0;
            adapter.setSelectedPosition(0);
        }

        // 设置选择监听
        adapter.setOnItemClickListener(new PaymentMethodAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, PaymentMethod method) {
                // The dialog's own index and the adapter's are updated together, so the reported
                // method matches the one the adapter was told is selected.
                selectedPosition = position;
                adapter.setSelectedPosition(position);
            }
        });

        // 确认按钮点击
        btnConfirm.setOnClickListener(v -> {
            // The dialog closes whether or not a method is reported.
            if (selectedPosition != -1 && listener != null) {
                listener.onPaymentSelected(paymentMethods[selectedPosition]);
            }
            dismiss();
        });

        // 设置对话框显示在底部
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.BottomDialogAnimation);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        dialog.setCanceledOnTouchOutside(true);
        ivClose.setOnClickListener(v -> {
                    dismiss();
                }
        );
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setOnPaymentSelectedListener(OnPaymentSelectedListener listener) {
        this.listener = listener;
    }
}
