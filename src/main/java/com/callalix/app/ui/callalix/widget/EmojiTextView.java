/*
 * Displays comment text with bracketed emoji codes drawn as inline pictures and http or https
 * addresses made clickable. setEmojiText wraps the content in a builder, lays image spans over
 * codes whose PNG exists in the emoji assets, then lays link spans over URLs, and sets the result.
 * Both passes read the same unchanged characters, so their offsets agree. Tapping a link opens the
 * in-app web view activity with the address routed through a fixed redirect prefix and shown as
 * the title.
 */
package com.callalix.app.ui.callalix.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.callalix.app.ui.profile.WebViewActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支持表情显示的TextView
 * 用于显示评论内容中的表情和链接，支持 [emoji_xxxx] 或 [xxxx] 格式
 */
public class EmojiTextView extends AppCompatTextView {

    private static final String TAG = "EmojiTextView";
    // 匹配 [emoji_xxxx] 或 [xxxx] 格式的表情
    private static final Pattern EMOJI_PATTERN = Pattern.compile("\\[(emoji_)?([^\\]]+)\\]");
    
    // 匹配 http(s)://xxx 格式的URL，遇到空白或全角空格结束
    private static final Pattern URL_PATTERN = Pattern.compile("https?://[\\S&&[^\\s\u3000]]+");
    
    /**
     * The construction context, used later to start the web view activity when a link is tapped.
     */
    private Context context;

    public EmojiTextView(Context context) {
        super(context);
        this.context = context;
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * 设置带表情和链接的文本
     * @param content 包含表情和链接的文本内容
     */
    public void setEmojiText(String content) {
        // Null or empty content clears the view and returns before any spacing or span work.
        if (content == null || content.isEmpty()) {
            setText("");
            return;
        }

        // 设置行间距
        setLineSpacing(5, 1);

        // Spans are laid over the original characters, so the displayed string still holds every
        // code and URL; emojis are handled before links.
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        
        // 处理表情
        processEmojis(builder);
        
        // 处理链接
        processUrls(builder);
        
        setText(builder);
    }

    private void processEmojis(SpannableStringBuilder builder) {
        // A snapshot string is enough because setSpan adds markup without changing characters,
        // keeping offsets in step with the builder.
        Matcher matcher = EMOJI_PATTERN.matcher(builder.toString());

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
                builder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Log.d(TAG, "处理表情: " + emojiName + ", 大小: " + size);
            } else {
                Log.d(TAG, "表情加载失败: " + emojiName);
            }
        }
    }

    private void processUrls(SpannableStringBuilder builder) {
        Matcher matcher = URL_PATTERN.matcher(builder.toString());

        // 处理每个URL
        while (matcher.find()) {
            // Link spans respond to taps only because LinkMovementMethod is set after this loop,
            // which happens even when nothing matched.
            String url = matcher.group();
            int start = matcher.start();
            int end = matcher.end();

            // 为URL添加点击事件
            ClickableURLSpan clickableSpan = new ClickableURLSpan(url);
            builder.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // 设置可点击模式
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private Drawable loadEmojiDrawable(String emojiName) {
        try {
            // 尝试从assets加载表情图片
            InputStream inputStream = getContext().getAssets().open("emoji/" + emojiName + ".png");
            Drawable drawable = Drawable.createFromStream(inputStream, null);
            inputStream.close();
            return drawable;
        } catch (IOException e) {
            // 如果表情不存在，返回null（不显示）
            Log.d(TAG, "表情图片不存在: " + emojiName);
            return null;
        }
    }

    /**
     * 自定义可点击的URL Span
     */
    private class ClickableURLSpan extends URLSpan {
        /**
         * The matched address becomes the span's own URL, read back through getURL on click.
         */
        public ClickableURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            // 使用APP内打开的方式
            Intent intent = new Intent(context, WebViewActivity.class);
            // The matched address is percent-encoded with Uri.encode and appended as the url
            // parameter of a fixed redirect address, while the unencoded address becomes the page
            // title.
            intent.putExtra("url", "https://www.redirect.example/t/to/?url=" + Uri.encode(getURL()));
            intent.putExtra("title", getURL());
            // Started from the context stored at construction.
            context.startActivity(intent);
        }
    }
}
