/*
 * Shows a bottom-anchored dialog with a fixed grid of emoji. Tapping one passes the character to
 * the registered listener and then closes the dialog. The fragment itself serves as the adapter's
 * click listener, and `onEmojiClick` is the single path from a tap to the caller.
 */
package com.callalix.app.ui.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;
import com.callalix.app.ui.chat.adapter.EmojiAdapter;

import java.util.ArrayList;
import java.util.List;

public class   EmojiPickerDialogFragment extends DialogFragment implements EmojiAdapter.OnEmojiClickListener {

    private RecyclerView recyclerView;
    private EmojiAdapter emojiAdapter;
    private OnEmojiSelectedListener listener;

    public interface OnEmojiSelectedListener {
        void onEmojiSelected(String emoji);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the window size and position inside `onCreateView`, which relies on the dialog
        // already existing when the fragment is shown as a dialog.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setGravity(android.view.Gravity.BOTTOM);
        return inflater.inflate(R.layout.dialog_emoji_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.rv_emoji);

        // With 7 columns, the 11 fixed emoji fill one full row of 7 and a second row of 4.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 7));
        List<String> emojis = generateDummyEmojis();
        emojiAdapter = new EmojiAdapter(emojis);
        emojiAdapter.setOnEmojiClickListener(this);
        recyclerView.setAdapter(emojiAdapter);
    }

    @Override
    public void onEmojiClick(String emoji) {
        if (listener != null) {
            listener.onEmojiSelected(emoji);
        }
        dismiss();
    }

    /**
     * Returns a new list of 11 emoji on each call, in display order.
     */
    private List<String> generateDummyEmojis() {
        List<String> emojis = new ArrayList<>();
        emojis.add("😀");
        emojis.add("😂");
        emojis.add("😍");
        emojis.add("😊");
        emojis.add("😭");
        emojis.add("👍");
        emojis.add("👎");
        emojis.add("❤️");
        emojis.add("💔");
        emojis.add("🌟");
        emojis.add("🎉");
        return emojis;
    }

    public void setOnEmojiSelectedListener(OnEmojiSelectedListener listener) {
        this.listener = listener;
    }
}
