/*
 * Shows one image, given by URL, in a full-screen dialog loaded with Glide, and closes when the
 * image is tapped.
 */
package com.callalix.app.ui.chat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.callalix.app.R;

/**
 * 聊天图片查看：全屏显示图片，点击任意处关闭
 */
public class ImageDialog extends Dialog {

    private final String imageUrl;

    public ImageDialog(Context context, String imageUrl) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.imageUrl = imageUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_image);
        Window window = getWindow();
        if (window != null) {
            // getWindow can be null, hence the check; the window is then sized to the full screen
            // in both directions.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        ImageView imageView = findViewById(R.id.imageView);
        // Glide loads in the background, so the dialog can already be showing while the image is
        // still on its way.
        Glide.with(getContext()).load(imageUrl).into(imageView);
        imageView.setOnClickListener(v -> dismiss());
    }
}
