/*
 * Makes an editable field show bracketed emoji codes such as [emoji_1f60a] or [smile] as inline
 * pictures while the raw code stays in the text. A text watcher rescans the whole content after
 * every edit and lays an image span over each code whose picture can be loaded, first from the
 * emoji assets, then from a drawable resource of the same name. Because only spans are added,
 * getPlainText returns the codes unchanged, and insertEmoji just types a code at the cursor and
 * lets the watcher render it.
 */
package com.callalix.app.ui.callalix.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatEditText;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支持表情显示的EditText
 * 输入 [emoji_1f60a] 后自动转换为表情图片显示
 */
public class EmojiEditText extends AppCompatEditText {

    private static final String TAG = "EmojiEditText";
    /**
     * Group 2 is the name after the optional emoji_ prefix: "[emoji_1f60a]" gives "1f60a" and
     * "[smile]" gives "smile". The name cannot contain a closing bracket, so "[a][b]" yields two
     * separate matches.
     */
    private static final Pattern EMOJI_PATTERN = Pattern.compile("\\[(emoji_)?([^\\]]+)\\]");
    /**
     * Set for the whole run of processEmojis so any watcher callback raised during it is skipped
     * instead of recursing.
     */
    private boolean isProcessing = false;

    public EmojiEditText(Context context) {
        super(context);
        init();
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmojiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors call this, so every instance gets the watcher.
     */
    private void init() {
        // 添加文本变化监听器
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 不需要处理
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 不需要处理
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!isProcessing) {
                    processEmojis(s);
                }
            }
        });
    }

    private void processEmojis(Editable editable) {
        // 防止递归调用
        isProcessing = true;

        // Matching a snapshot string works because only spans are added below; the editable's
        // characters stay the same, so match offsets remain valid span positions.
        String text = editable.toString();
        Matcher matcher = EMOJI_PATTERN.matcher(text);

        // 处理每个表情
        while (matcher.find()) {
            String emojiName = matcher.group(2); // 获取表情名称(不包含括号和emoji_前缀)
            int start = matcher.start();
            int end = matcher.end();

            Log.d(TAG, "匹配到表情: [" + matcher.group(0) + "], 表情名称: " + emojiName);

            // 加载emoji图片
            Drawable drawable = loadEmojiDrawable(emojiName);
            if (drawable != null) {
                // 调整图片大小，使其适应文本大小
                int size = (int)(getTextSize() * 1.5f);
                drawable.setBounds(0, 0, size, size);

                // 替换原文本为表情图片
                ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                // Exclusive on both ends, so characters typed directly at either edge of the code
                // do not join the picture span.
                editable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Log.d(TAG, "处理表情: " + emojiName + ", 大小: " + size);
            } else {
                Log.d(TAG, "表情加载失败: " + emojiName);
            }
        }

        isProcessing = false;
    }

    /**
     * Looks for assets/emoji/<name>.png first; if opening it fails, it tries a drawable resource
     * looked up by the same name, where an id of 0 means none exists, and returns null when both
     * fail.
     */
    private Drawable loadEmojiDrawable(String emojiName) {
        try {
            // 尝试从assets加载表情图片
            InputStream inputStream = getContext().getAssets().open("emoji/" + emojiName + ".png");
            Drawable drawable = Drawable.createFromStream(inputStream, null);
            inputStream.close();
            return drawable;
        } catch (IOException e) {
            // 如果在assets中找不到，尝试从资源目录加载
            try {
                int resId = getContext().getResources()
                        .getIdentifier(emojiName, "drawable", getContext().getPackageName());
                if (resId != 0) {
                    return getContext().getDrawable(resId);
                }
            } catch (Exception ex) {
                Log.e(TAG, "加载表情资源失败: " + emojiName, ex);
            }
            Log.e(TAG, "找不到表情图片: " + emojiName);
            return null;
        }
    }

    /**
     * 获取文本内容（包含表情代码）
     */
    public String getPlainText() {
        // The returned string still contains the bracketed codes, because the pictures are spans
        // laid over them rather than replacements.
        return getText().toString();
    }

    /**
     * 在光标处插入表情
     * @param emojiName 表情名称（不包含[]）
     */
    public void insertEmoji(String emojiName) {
        // getSelectionStart is negative when there is no cursor, so insertion then goes to the
        // start of the text.
        int start = getSelectionStart();
        if (start < 0) start = 0;

        // The insert fires afterTextChanged, which turns the new code into a picture; the name is
        // wrapped without the emoji_ prefix, which the pattern treats as optional.
        getText().insert(start, "[" + emojiName + "]");
    }
}
