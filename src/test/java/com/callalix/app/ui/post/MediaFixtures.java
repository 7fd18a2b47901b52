package com.callalix.app.ui.post;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.callalix.FeedItem;
import com.callalix.app.utils.ApiConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Media for the posting, video and viewer tests: picked files, uploads, posts as the feed has them. */
public final class MediaFixtures {

    private MediaFixtures() {
    }

    /** The screen the navigation host shows. */
    public static Fragment navFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * A small picture (.png, as a file Uri) or a few bytes (.mp4, as a content Uri of the app's
     * FileProvider, which types it) in the app's cache, as the gallery hands them over. The
     * content Uri's stream is registered: Robolectric can't close a provider's file descriptor on
     * Java 17.
     */
    public static Uri file(String name) throws Exception {
        File file = write(name);
        if (name.endsWith(".png")) {
            return Uri.fromFile(file);
        }
        Uri uri = new Uri.Builder().scheme("content").authority("com.callalix.app.fileprovider")
                .path("cache/" + name).build();
        shadowOf(TestApp.context().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /** A small picture (.png), silence (.wav) or a few bytes (.mp4) in the app's cache. */
    public static File write(String name) throws Exception {
        File file = new File(TestApp.context().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (name.endsWith(".png")) {
                Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.RED);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else if (name.endsWith(".wav")) {
                out.write(silence());
            } else {
                out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
            }
        }
        return file;
    }

    /** Four seconds of silent 16-bit mono WAV: media that ExoPlayer plays under Robolectric. */
    private static byte[] silence() {
        int length = 44100 * 2 * 4;
        ByteBuffer wav = ByteBuffer.allocate(44 + length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(44100).putInt(44100 * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(length);
        return wav.array();
    }

    /** Uploads the file as the app does and answers its URL. */
    public static String upload(String token, File file) throws Exception {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("_d", "1").addFormDataPart("access_token", token)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, null))
                .build();
        Request request = new Request.Builder().url(ApiConfig.getApiUrl("upfile")).post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("data").getString("url");
        }
    }

    /** Writes a comment in the media viewer and sends it; answers once the viewer reports it sent. */
    public static void commentInViewer(Fragment viewer, String text) {
        View root = viewer.requireView();
        root.findViewById(R.id.et_comment_collapsed).performClick();
        ((TextView) root.findViewById(R.id.et_comment_expanded)).setText(text);
        root.findViewById(R.id.btn_send).performClick();
        Waits.until("the comment is sent", () -> "评论发送成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The post (dynamic show's info) as the feed's list makes it a FeedItem. */
    public static FeedItem feedItem(JSONObject post) throws Exception {
        List<String> pictures = new ArrayList<>();
        JSONArray pics = post.getJSONArray("pics_big");
        for (int i = 0; i < pics.length(); i++) {
            pictures.add(pics.getString(i));
        }
        return new FeedItem(post.getString("nickname"), post.getString("avatar"), post.getString("inputtime"),
                post.getString("content"), pictures, pictures, post.getInt("likes"), post.getInt("pl_total"),
                post.getString("videos"), post.getString("video_pic"), post.optInt("video_time"), post.getString("aid"),
                post.getString("nid"), post.getString("isLike"), post.getString("isFav"), post.getString("favs"),
                post.getString("isGz"), post.getInt("shares"));
    }
}
