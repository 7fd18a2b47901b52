/*
 * A dialog fragment whose onCreateDialog returns the base DialogFragment dialog unchanged; it also
 * holds one OnEmojiSelectedListener, set through its setter, whose callback takes an emoji code
 * string.
 */
package com.callalix.app.ui.callalix;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class EmojiPickerDialogFragment extends DialogFragment {

    private OnEmojiSelectedListener listener;

    /**
     * Emoji选择回调接口
     */
    public interface OnEmojiSelectedListener {
        void onEmojiSelected(String emojiCode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    public void setOnEmojiSelectedListener(OnEmojiSelectedListener listener) {
        this.listener = listener;
    }
}
