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
 * ImageView.setImageURI for the post editor's previews: on SDK 35 it decodes through ImageDecoder,
 * whose closing of the Uri's file descriptor fails under Robolectric on this JVM (java.io's
 * FileDescriptor.fd is not opened to it), so the picture is read through the content resolver and
 * shown as a bitmap. The other tests show no picked Uris and do without it.
 */
@Implements(ImageView.class)
public class ImageUriStandIn extends ShadowView {

    @RealObject
    private ImageView imageView;

    @Implementation
    protected void setImageURI(Uri uri) {
        try (InputStream in = imageView.getContext().getContentResolver().openInputStream(uri)) {
            imageView.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception e) { // as ImageView does with a Uri it can't read: nothing shown
            imageView.setImageDrawable(null);
        }
    }
}
