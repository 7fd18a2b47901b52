package com.callalix.app.ui.post;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

import java.io.InputStream;

/**
 * ImageView.setImageURI for tests: Robolectric's SDK 35 image decoder can't open a file or content
 * Uri, so the picture is read through the content resolver and shown as a bitmap.
 */
@Implements(ImageView.class)
public class ImageUriStandIn extends ShadowView {

    @RealObject
    private ImageView imageView;

    @Implementation
    protected void setImageURI(Uri uri) {
        try (InputStream in = imageView.getContext().getContentResolver().openInputStream(uri)) {
            imageView.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            imageView.setImageDrawable(null);
        }
    }
}
