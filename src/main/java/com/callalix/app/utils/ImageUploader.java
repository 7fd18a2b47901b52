/*
 * Uploads an avatar picture in three steps. It copies the picture behind a content Uri into a
 * cache file, posts that file with act=save and the access token as a multipart form to the
 * "member" API, and parses the reply asynchronously. The reply's "data" string goes through
 * AESDecryption.safeDecrypt and is read as JSON. A success of 1 hands the avatar URL to onSuccess;
 * any other outcome goes to onError. Network results arrive on OkHttp's background thread, so
 * callers must switch to the UI thread themselves.
 */
package com.callalix.app.utils;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ImageUploader {
    /**
     * One client is shared by every upload, so its connection pool and threads are reused across
     * calls.
     */
    private static final OkHttpClient client = new OkHttpClient();
    
    public interface UploadCallback {
        void onSuccess(String avatarUrl);
        void onError(String error);
    }
    
    public static void uploadAvatar(Context context, Uri imageUri, String accessToken, UploadCallback callback) {
        try {
            // 将Uri转换为File
            File imageFile = uriToFile(context, imageUri);
            // uriToFile returns null when copying fails with an IOException; no request is sent in
            // that case, and the error is reported on the caller's thread.
            if (imageFile == null) {
                callback.onError("无法获取图片文件");
                return;
            }
            
            // 构建请求体
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("act", "save")
                    .addFormDataPart("access_token", accessToken)
                    .addFormDataPart("avatar_upfile", imageFile.getName(),
                        RequestBody.create(MediaType.parse("image/jpeg"), imageFile))
                    .build();
            
            // The endpoint comes from ApiConfig under the "member" key, the same one the location
            // report uses.
            Request request = new Request.Builder()
                    .url(ApiConfig.getApiUrl("member"))
                    .post(requestBody)
                    .build();
            
            // enqueue returns at once; everything below runs later, when the request finishes.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    callback.onError("上传失败：" + e.getMessage());
                }
                
                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    try {
                        // Every step of the parse is inside one try, so a missing body, malformed
                        // outer JSON, a missing key or a decrypted text that is not JSON all end
                        // in the same generic parse error.
                        String responseData = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseData);
                        String encryptedData = jsonResponse.getString("data");
                        String decryptedResponse = AESDecryption.safeDecrypt(encryptedData);
                        
                        JSONObject responseObj = new JSONObject(decryptedResponse);
                        int success = responseObj.getInt("success");
                        
                        // For example, a decrypted reply {"success":1,"data":{"avatar":"..."}}
                        // passes the nested avatar string to onSuccess.
                        if (success == 1) {
                            JSONObject data = responseObj.getJSONObject("data");
                            String avatarUrl = data.getString("avatar");
                            callback.onSuccess(avatarUrl);
                        } else {
                            // A failure reply must carry "msg"; without it getString throws and
                            // the catch below reports the generic parse error instead.
                            String message = responseObj.getString("msg");
                            callback.onError("上传失败：" + message);
                        }
                    } catch (Exception e) {
                        callback.onError("解析响应失败");
                    }
                }
            });
        } catch (Exception e) {
            // Catches anything thrown while building or enqueuing the request and reports it with
            // the exception's message.
            callback.onError("上传失败：" + e.getMessage());
        }
    }
    
    /**
     * Every call writes the same file name in the external cache directory, so a later call
     * overwrites an earlier call's copy.
     */
    private static File uriToFile(Context context, Uri uri) {
        try {
            File file = new File(context.getExternalCacheDir(), "temp_avatar.jpg");
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
                 FileOutputStream outputStream = new FileOutputStream(file)) {
            
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1 KiB chunks until read returns -1; the file is returned only after
                // try-with-resources has closed both streams.
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
            }
            
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
