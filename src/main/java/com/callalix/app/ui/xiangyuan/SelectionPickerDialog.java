/*
 * Shows a bottom-sheet dialog with a single NumberPicker wheel over a list of string options. The
 * wheel starts on the entry equal to the current value, if any. Confirm reports the chosen index
 * and text to the listener and closes the dialog. The options array indexes both the wheel labels
 * and the result, so wheel value i always means options[i].
 */
package com.callalix.app.ui.xiangyuan;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.callalix.app.R;

/**
 * 选择对话框（使用NumberPicker滑轮）
 */
public class SelectionPickerDialog {

    private Context context;
    private String title;
    private String[] options;
    /**
     * Matched against options by exact string equality; null means no preselection.
     */
    private String currentValue;
    private AlertDialog dialog;
    private OnOptionSelectedListener listener;

    public interface OnOptionSelectedListener {
        void onOptionSelected(int position, String option);
    }

    public SelectionPickerDialog(Context context, String title, String[] options) {
        this.context = context;
        this.title = title;
        this.options = options;
        this.currentValue = null;
    }

    public SelectionPickerDialog(Context context, String title, String[] options, String currentValue) {
        this.context = context;
        this.title = title;
        this.options = options;
        this.currentValue = currentValue;
    }

    /**
     * Each call builds a new view and dialog and replaces the stored dialog, so dismiss() closes
     * only the latest one.
     */
    public void show() {
        // 创建对话框布局
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_selection_picker, null);

        // 创建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.BottomDialogStyle);
        builder.setView(view);

        // 初始化视图
        TextView tvTitle = view.findViewById(R.id.tv_title);
        ImageView ivClose = view.findViewById(R.id.iv_close);
        final NumberPicker pickerOption = view.findViewById(R.id.picker_option);
        Button btnConfirm = view.findViewById(R.id.btn_confirm);

        // 设置标题
        tvTitle.setText(title);

        // 设置选项选择器
        pickerOption.setMinValue(0);
        // At least one option is needed, since the top index is options.length - 1 and the wheel
        // runs from 0 to that index.
        pickerOption.setMaxValue(options.length - 1);
        pickerOption.setDisplayedValues(options);
        // Wrapping lets the user scroll past the last option back to the first.
        pickerOption.setWrapSelectorWheel(true);

        // 设置当前选中值
        String currentValue = getCurrentValue();
        if (currentValue != null && !currentValue.isEmpty()) {
            // If nothing matches, the wheel stays on index 0. If the same text appears twice, the
            // first copy wins because of the break.
            for (int i = 0; i < options.length; i++) {
                if (options[i].equals(currentValue)) {
                    pickerOption.setValue(i);
                    break;
                }
            }
        }

        // 确定按钮点击事件
        btnConfirm.setOnClickListener(v -> {
            int position = pickerOption.getValue();
            // The wheel only gives values from 0 to length - 1, so this index is always within the
            // array.
            String selectedOption = options[position];

            if (listener != null) {
                listener.onOptionSelected(position, selectedOption);
            }

            dismiss();
        });

        // 创建并显示对话框
        dialog = builder.create();
        // Window settings go on after create(), once the dialog's window exists.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialogAnimation);
        dialog.setCanceledOnTouchOutside(true);

        // 关闭按钮点击事件
        ivClose.setOnClickListener(v -> dismiss());

        dialog.show();
        // The full-width layout is set after show(), once the window has been laid out, so the
        // sheet spans the screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    protected String getCurrentValue() {
        return currentValue;
    }
}
