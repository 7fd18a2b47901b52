/*
 * Shows a bottom-sheet dialog with two NumberPicker wheels for choosing a minimum and a maximum of
 * a numeric range, such as an age span. The dialog runs in one of two modes, chosen by the
 * constructor: the int mode returns the chosen numbers, and the third constructor turns on a mode
 * that adds a "不限" (no limit) entry. That entry is the value min - 1 on both wheels and is
 * reported as the string "不限". The show() method builds the views, wires listeners that keep the
 * minimum from passing the maximum, and on confirm calls the listener that matches the mode. The
 * caller sets that listener before the user confirms.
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

import androidx.annotation.NonNull;

import com.callalix.app.R;

public class RangePickerDialog {

    private Context context;
    private String title;
    private String unit;
    private int minValue;
    private int maxValue;
    /**
     * currentMinValue and currentMaxValue are only the starting positions of the wheels; the
     * user's later choices are read from the pickers, not written back here.
     */
    private int currentMinValue;
    private int currentMaxValue;
    private AlertDialog dialog;
    private OnRangeSelectedListener listener;
    /**
     * Set only by the third constructor; it decides both the wheel layout in show() and which
     * listener confirm calls.
     */
    private boolean hasUnlimitedOption = false;
    private OnRangeWithUnlimitedSelectedListener unlimitedListener;

    public interface OnRangeSelectedListener {
        void onRangeSelected(int minValue, int maxValue);
    }

    public interface OnRangeWithUnlimitedSelectedListener {
        void onRangeSelected(String minValue, String maxValue);
    }

    public RangePickerDialog(Context context, String title, String unit, int minValue, int maxValue) {
        this.context = context;
        this.title = title;
        this.unit = unit;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.currentMinValue = minValue;
        this.currentMaxValue = maxValue;
    }

    /**
     * The start values are not checked against minValue..maxValue, so callers must keep minValue
     * <= currentMinValue <= currentMaxValue <= maxValue.
     */
    public RangePickerDialog(Context context, String title, String unit, int minValue, int maxValue, int currentMinValue, int currentMaxValue) {
        this.context = context;
        this.title = title;
        this.unit = unit;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.currentMinValue = currentMinValue;
        this.currentMaxValue = currentMaxValue;
    }

    /**
     * minDisplay and maxDisplay are labels as a caller would get them back from confirm. "不限" maps
     * to min - 1, a numeric string is parsed, and anything else falls back to the bound. For
     * example, with min 18 and max 60, "25" gives 25 and "abc" gives 18 as the minimum.
     */
    public RangePickerDialog(Context context, String title, String unit, int min, int max, String minDisplay,
                             String maxDisplay) {
        this.context = context;
        this.title = title;
        this.unit = unit;
        this.minValue = min;
        this.maxValue = max;
        this.hasUnlimitedOption = true;

        if ("不限".equals(minDisplay)) {
            this.currentMinValue = min - 1; // 使用min-1表示不限
        } else {
            try {
                this.currentMinValue = Integer.parseInt(minDisplay);
            } catch (NumberFormatException e) {
                this.currentMinValue = min;
            }
        }
        if ("不限".equals(maxDisplay)) {
            this.currentMaxValue = min - 1; // 使用min-1表示不限
        } else {
            try {
                this.currentMaxValue = Integer.parseInt(maxDisplay);
            } catch (NumberFormatException e) {
                this.currentMaxValue = max;
            }
        }
    }

    /**
     * Builds a new view and dialog on each call and stores the dialog in the field, so dismiss()
     * acts on the most recent one.
     */
    public void show() {
        // 创建对话框布局
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_range_picker_new, null);

        // 创建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.BottomDialogStyle);
        builder.setView(view);

        // 初始化视图
        TextView tvTitle = view.findViewById(R.id.tv_title);
        ImageView ivClose = view.findViewById(R.id.iv_close);
        final NumberPicker pickerMin = view.findViewById(R.id.picker_min);
        final NumberPicker pickerMax = view.findViewById(R.id.picker_max);
        TextView tvMinLabel = view.findViewById(R.id.tv_min_label);
        TextView tvMaxLabel = view.findViewById(R.id.tv_max_label);
        Button btnConfirm = view.findViewById(R.id.btn_confirm);

        // 设置标题
        tvTitle.setText(title);

        // 设置最小值选择器
        if (hasUnlimitedOption) {
            // Both wheels start one step below minValue so that index 0 of the label array lines
            // up with the "不限" entry.
            pickerMin.setMinValue(minValue - 1);
            pickerMin.setMaxValue(maxValue);
            pickerMin.setValue(currentMinValue);
            pickerMin.setWrapSelectorWheel(false);
            pickerMin.setDisplayedValues(generateDisplayValuesWithUnlimited(minValue, maxValue, unit));

            pickerMax.setMinValue(minValue - 1);
            pickerMax.setMaxValue(maxValue);
            pickerMax.setValue(currentMaxValue);
            pickerMax.setWrapSelectorWheel(false);
            pickerMax.setDisplayedValues(generateDisplayValuesWithUnlimited(minValue, maxValue, unit));
        } else {
            pickerMin.setMinValue(minValue);
            pickerMin.setMaxValue(maxValue);
            pickerMin.setValue(currentMinValue);
            pickerMin.setWrapSelectorWheel(false);
            pickerMin.setDisplayedValues(generateDisplayValues(minValue, maxValue, unit));

            // 设置最大值选择器（动态更新）
            pickerMax.setMinValue(minValue);
            pickerMax.setMaxValue(maxValue);
            pickerMax.setValue(currentMaxValue);
            pickerMax.setWrapSelectorWheel(false);
            pickerMax.setDisplayedValues(generateDisplayValues(minValue, maxValue, unit));
        }

        // 监听最小值变化，自动调整最大值滚轮
        if (hasUnlimitedOption) {
            pickerMin.setOnValueChangedListener((picker, oldVal, newVal) -> {
                // The ordering rule is skipped whenever either wheel is on "不限", because min - 1
                // is a marker and not a real bound.
                if (newVal != minValue - 1 && pickerMax.getValue() != minValue - 1) {
                    if (newVal > pickerMax.getValue()) {
                        pickerMax.setValue(newVal);
                    }
                }
            });
            pickerMax.setOnValueChangedListener((picker, oldVal, newVal) -> {
                if (newVal != minValue - 1 && pickerMin.getValue() != minValue - 1) {
                    if (newVal < pickerMin.getValue()) {
                        pickerMin.setValue(newVal);
                    }
                }
            });
        } else {
            pickerMin.setOnValueChangedListener((picker, oldVal, newVal) -> {
                if (newVal > pickerMax.getValue()) {
                    pickerMax.setValue(newVal);
                }
                // Narrows the max wheel so it cannot scroll below the new minimum. For example, a
                // minimum of 25 makes the max wheel run from 25 to maxValue.
                updateMaxPickerValues(pickerMax, newVal, maxValue, unit);
            });

            pickerMax.setOnValueChangedListener((picker, oldVal, newVal) -> {
                if (newVal < pickerMin.getValue()) {
                    pickerMin.setValue(newVal);
                }
            });

            // Applies the same narrowing once at start, so the max wheel already matches the
            // initial minimum.
            updateMaxPickerValues(pickerMax, currentMinValue, maxValue, unit);
        }

        // 确定按钮点击事件
        btnConfirm.setOnClickListener(v -> {
            if (hasUnlimitedOption) {
                // Maps the min - 1 marker back to "不限" so the caller gets labels and not internal
                // numbers.
                String minDisplay = pickerMin.getValue() == minValue - 1 ? "不限" : String.valueOf(pickerMin.getValue());
                String maxDisplay = pickerMax.getValue() == minValue - 1 ? "不限" : String.valueOf(pickerMax.getValue());

                if (unlimitedListener != null) {
                    unlimitedListener.onRangeSelected(minDisplay, maxDisplay);
                }
            } else {
                int selectedMinValue = pickerMin.getValue();
                int selectedMaxValue = pickerMax.getValue();

                if (listener != null) {
                    listener.onRangeSelected(selectedMinValue, selectedMaxValue);
                }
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

    @NonNull
    private String[] generateDisplayValues(int minValue, int maxValue, String unit) {
        int range = maxValue - minValue + 1;
        String[] displayValues = new String[range];

        for (int i = 0; i < range; i++) {
            int value = minValue + i;
            displayValues[i] = value + unit;
        }
        return displayValues;
    }

    @NonNull
    private String[] generateDisplayValuesWithUnlimited(int minValue, int maxValue, String unit) {
        // With 18 to 20, range is 2 and the array has 4 slots: "不限" then 18, 19 and 20. That
        // matches picker values 17 to 20.
        int range = maxValue - minValue;
        String[] displayValues = new String[range + 2];
        displayValues[0] = "不限";
        for (int i = 0; i < range + 1; i++) {
            int value = minValue + i;
            displayValues[i + 1] = value + unit;
        }
        return displayValues;
    }

    /**
     * The minValue parameter shadows the field and is the new lower bound taken from the min
     * wheel, not the dialog's overall minimum.
     */
    private void updateMaxPickerValues(NumberPicker pickerMax, int minValue, int maxValue, String unit) {
        // 保存当前值
        int currentValue = pickerMax.getValue();

        // 重置显示值以避免异常
        pickerMax.setDisplayedValues(null);
        // The new bounds are set only after the old labels are cleared, because the old array has
        // the wrong length for the new range.
        pickerMax.setMinValue(minValue);
        pickerMax.setMaxValue(maxValue);

        // 重新设置显示值
        int range = maxValue - minValue + 1;
        String[] newDisplayValues = new String[range];

        for (int i = 0; i < range; i++) {
            int value = minValue + i;
            newDisplayValues[i] = value + unit;
        }

        pickerMax.setDisplayedValues(newDisplayValues);

        // 恢复值，确保不小于新的最小值
        pickerMax.setValue(Math.max(currentValue, minValue));
    }

    private void updateMaxPickerValuesWithUnlimited(NumberPicker pickerMax, int minValue, int maxValue, String unit) {
        int currentValue = pickerMax.getValue();
        pickerMax.setDisplayedValues(null);
        pickerMax.setMinValue(minValue - 1);
        pickerMax.setMaxValue(maxValue);
        pickerMax.setDisplayedValues(generateDisplayValuesWithUnlimited(minValue, maxValue, unit));
        if (currentValue < minValue) {
            pickerMax.setValue(minValue - 1);
        } else {
            pickerMax.setValue(currentValue);
        }
    }

    public void setOnRangeSelectedListener(OnRangeSelectedListener listener) {
        this.listener = listener;
    }

    public void setOnRangeWithUnlimitedSelectedListener(OnRangeWithUnlimitedSelectedListener listener) {
        this.unlimitedListener = listener;
    }
}
