/*
 * Uploads a local file or an in-memory Bitmap as a multipart POST to the "upfile" endpoint and
 * reports the resulting URL through UploadCallback. uploadBitmap scales the Bitmap down, writes it
 * as a cache JPEG and hands it to uploadFile from the main thread. uploadFile copies the URI's
 * content into a cache file on a single-thread executor, then builds the form (token, file, size
 * and dimension fields, optional video cover) and sends it asynchronously with OkHttp. The cache
 * copies are deleted when the request ends, and every callback result is posted to the main
 * looper.
 */
package com.callalix.app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class FileUploader {
    
    /**
     * Every invocation in this class, success or failure, is posted to the main looper, so
     * implementations can touch views directly.
     */
    public interface UploadCallback {
        void onSuccess(String url);
        void onFailure(String error);
    }

    // 添加上传参数类
    public static class UploadParams {
        /**
         * All fields are strings sent verbatim as form values; the numeric ones hold "0" rather
         * than null, so the non-empty checks in uploadFile still send them.
         */
        public String fileSize;      // 文件大小
        public String height;        // 文件高度
        public String width;         // 文件宽度
        public String timeLength;    // 视频时长
        public String bz;            // 备注
        public Uri videoPicUri;      // 视频封面Uri（仅视频文件使用）

        // 默认构造函数（不含视频封面）
        public UploadParams() {
            // With these defaults, uploadFile sends file_size, height, width and time_length as
            // "0" and omits bz.
            this.fileSize = "0";
            this.height = "0";
            this.width = "0";
            this.timeLength = "0";
            this.bz = "";
            this.videoPicUri = null;
        }

        // 不含视频封面的构造函数
        public UploadParams(String fileSize, String height, String width, String timeLength, String bz) {
            // Null arguments are replaced one field at a time, e.g. new UploadParams(null, "720",
            // null, null, null) yields fileSize "0", height "720", width "0", timeLength "0" and
            // bz "".
            this.fileSize = fileSize != null ? fileSize : "0";
            this.height = height != null ? height : "0";
            this.width = width != null ? width : "0";
            this.timeLength = timeLength != null ? timeLength : "0";
            this.bz = bz != null ? bz : "";
            this.videoPicUri = null;
        }

        // 含视频封面的构造函数
        public UploadParams(String fileSize, String height, String width, String timeLength, String bz, Uri videoPicUri) {
            this.fileSize = fileSize != null ? fileSize : "0";
            this.height = height != null ? height : "0";
            this.width = width != null ? width : "0";
            this.timeLength = timeLength != null ? timeLength : "0";
            this.bz = bz != null ? bz : "";
            // videoPicUri may stay null; uploadFile adds a video_pic part only when it is set.
            this.videoPicUri = videoPicUri;
        }
    }

    /**
     * Deletes each non-null file and ignores the boolean result; null entries are allowed because
     * the cover slot is usually empty.
     */
    private static void deleteTempFiles(File... files) {
        for (File file : files) {
            if (file != null) {
                file.delete();
            }
        }
    }

    public static void uploadBitmap(Context context, Bitmap bitmap, UploadCallback callback) {
        // With null params, file_size, height and width are measured from the scaled JPEG, and bz
        // gets the fixed label set below.
        uploadBitmap(context, bitmap, null, callback);
    }

    public static void uploadBitmap(Context context, Bitmap bitmap, UploadParams params, UploadCallback callback) {
        // A fresh executor is created for each call; the shutdown in finally lets its thread end
        // once this single task completes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // 先压缩图片
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                
                // 压缩图片到1/4大小
                Bitmap compressedBitmap = Bitmap.createScaledBitmap(bitmap, width / 4, height / 4, true);
                
                // 保存压缩后的图片到临时文件
                File tempFile = new File(context.getCacheDir(), 
                                       "cover_" + System.currentTimeMillis() + ".jpg");
                // The quality-80 JPEG goes into the cache file, and the stream is closed before
                // tempFile.length() is read for the default file_size.
                FileOutputStream fos = new FileOutputStream(tempFile);
                compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();

                // 如果没有提供参数，使用默认值
                final UploadParams finalParams = params != null ? params : new UploadParams(
                        String.valueOf(tempFile.length()),
                        String.valueOf(compressedBitmap.getHeight()),
                        String.valueOf(compressedBitmap.getWidth()),
                        "0",
                        "封面"
                );

                // uploadFile is started from the main thread and runs on its own executor, so this
                // task ends right after posting.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The wrapper deletes the scaled JPEG in both outcomes before forwarding, so
                    // the caller never owns that file.
                    uploadFile(context, Uri.fromFile(tempFile), finalParams, new UploadCallback() {
                        @Override
                        public void onSuccess(String url) {
                            tempFile.delete();
                            callback.onSuccess(url);
                        }

                        @Override
                        public void onFailure(String error) {
                            tempFile.delete();
                            callback.onFailure(error);
                        }
                    });
                });
            } catch (Exception e) {
                // Scaling, file creation and JPEG-writing failures all end here, and the message
                // is forwarded to the caller on the main thread.
                Log.e("mm", "保存封面失败: " + e.getMessage());
                new Handler(Looper.getMainLooper()).post(() -> 
                    callback.onFailure("保存封面失败: " + e.getMessage()));
            } finally {
                executor.shutdown();
            }
        });
    }

    public static void uploadFile(Context context, Uri fileUri, UploadCallback callback) {
        uploadFile(context, fileUri, null, callback);
    }

    public static void uploadFile(Context context, Uri fileUri, UploadParams params, UploadCallback callback) {
        // Two tasks run on this executor. The outer task copies the source and queues the
        // request-building task before its finally calls shutdown, so the queued task still runs;
        // anything submitted after shutdown would be rejected.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                Log.d("mm", "File extension: " + fileUri.getPath().substring(fileUri.getPath().lastIndexOf(".") + 1));
                String access_token = context.getSharedPreferences("user_info", Context.MODE_PRIVATE)
                        .getString("access_token", "");
                
                // 检查文件类型
                String mimeType = context.getContentResolver().getType(fileUri);
                // A null MIME type counts as non-video, so the 30-second timeouts apply.
                boolean isVideo = mimeType != null && mimeType.startsWith("video/");
                
                // 根据文件类型设置超时时间
                int connectTimeout = isVideo ? 60 : 30; // 视频60秒，图片30秒
                // Example: a video/mp4 URI gets 60 s to connect and 120 s each to write and read,
                // while image/jpeg gets 30 s for each.
                int writeTimeout = isVideo ? 120 : 30;  // 视频120秒，图片30秒
                int readTimeout = isVideo ? 120 : 30;   // 视频120秒，图片30秒
                
                OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                    .build();

                // 获取文件扩展名时，优先从 MIME type 获取
                ContentResolver contentResolver = context.getContentResolver();
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                // A URI of type image/png yields "png"; an unknown type yields nothing usable and
                // falls through to the path suffix.
                String fileExtension = mimeTypeMap.getExtensionFromMimeType(mimeType);
                Log.d("mm", "MIME type: " + mimeType);
                Log.d("mm", "File extension1: " + fileExtension);
                
                // 如果从 MIME type 无法获取扩展名，则尝试从文件路径获取
                if (fileExtension == null || fileExtension.isEmpty()) {
                    String path = fileUri.getPath();
                    if (path != null && path.contains(".")) {
                        // Takes everything after the last dot of the whole path, so
                        // "/storage/clip.mp4" gives "mp4"; a path with no dot falls back to "jpg".
                        fileExtension = path.substring(path.lastIndexOf(".") + 1);
                        Log.d("mm", "从文件路径提取扩展名: " + fileExtension);
                    } else {
                        fileExtension = "jpg"; // 默认扩展名
                    }
                }
                InputStream inputStream = contentResolver.openInputStream(fileUri);
                // 使用 File.getName() 的哈希值作为文件名
                String fileName = new File(fileUri.getPath()).getName();
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(fileName.getBytes());
                byte[] digest = md.digest();
                // BigInteger drops leading zeros, so this hex name can be shorter than 32
                // characters. Only the last path segment is hashed; that name is what is sent,
                // while each cache copy gets its own unique file.
                String uniqueFileName = new BigInteger(1, digest).toString(16);
                Log.d("mm", "File extension2: " + fileExtension);
                // The cache copy is deleted once the request finishes.
                String uploadFileName = "upload_" + uniqueFileName + "." + fileExtension;
                File tempFile = File.createTempFile("upload_" + uniqueFileName + "_", "." + fileExtension, context.getCacheDir());
                try (InputStream sourceStream = inputStream;
                     FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = sourceStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, read);
                    }
                }

                Log.d("mm", "Uploading temp file: " + tempFile.getAbsolutePath());
                Log.d("mm", "File size: " + tempFile.length());

                // 如果没有提供参数，使用默认值
                final UploadParams finalParams = params != null ? params : new UploadParams();
                // Everything inside this block runs on the executor thread, including the cover
                // copy below. The main file was already fully copied before it.
                executor.execute(() -> {
                    // "_d" is fixed at "1". The file part carries the hashed name plus extension,
                    // not the cache file's random name, and is typed application/octet-stream
                    // whatever the real MIME type is.
                    MultipartBody.Builder requestBuilder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("_d", "1")
                        .addFormDataPart("access_token", access_token)
                        .addFormDataPart("file", uploadFileName,
                            RequestBody.create(tempFile, MediaType.parse("application/octet-stream")));

                    // 添加上传参数到请求体
                    if (finalParams.fileSize != null && !finalParams.fileSize.isEmpty()) {
                        requestBuilder.addFormDataPart("file_size", finalParams.fileSize);
                    }
                    if (finalParams.height != null && !finalParams.height.isEmpty()) {
                        requestBuilder.addFormDataPart("height", finalParams.height);
                    }
                    if (finalParams.width != null && !finalParams.width.isEmpty()) {
                        requestBuilder.addFormDataPart("width", finalParams.width);
                    }
                    if (finalParams.timeLength != null && !finalParams.timeLength.isEmpty()) {
                        requestBuilder.addFormDataPart("time_length", finalParams.timeLength);
                    }
                    // The constructors always set bz to a non-null value, so only emptiness is
                    // tested; an empty bz omits the field.
                    if (!finalParams.bz.isEmpty()) {
                        requestBuilder.addFormDataPart("bz", finalParams.bz);
                    }
                    
                    // A one-element array lets the anonymous Callback read a cover file that is
                    // assigned later inside this lambda, since lambdas may only capture
                    // effectively final locals.
                    File[] coverFileRef = new File[1];
                    // 如果有封面Uri，添加video_pic参数
                    if (finalParams.videoPicUri != null) {
                        try {
                            // 获取封面文件扩展名
                            String coverMimeType = contentResolver.getType(finalParams.videoPicUri);
                            String coverFileExtension = mimeTypeMap.getExtensionFromMimeType(coverMimeType);
                            
                            // 如果从MIME type无法获取扩展名，尝试从文件路径获取
                            if (coverFileExtension == null || coverFileExtension.isEmpty()) {
                                String coverPath = finalParams.videoPicUri.getPath();
                                if (coverPath != null && coverPath.contains(".")) {
                                    coverFileExtension = coverPath.substring(coverPath.lastIndexOf(".") + 1);
                                } else {
                                    coverFileExtension = "jpg"; // 默认扩展名
                                }
                            }
                            
                            // 打开封面Uri的输入流
                            InputStream coverInputStream = contentResolver.openInputStream(finalParams.videoPicUri);
                            
                            // 使用文件名的哈希值作为封面文件名
                            String coverFileName = new File(finalParams.videoPicUri.getPath()).getName();
                            MessageDigest coverMd = MessageDigest.getInstance("MD5");
                            coverMd.update(coverFileName.getBytes());
                            byte[] coverDigest = coverMd.digest();
                            String uniqueCoverFileName = new BigInteger(1, coverDigest).toString(16);
                            
                            // 创建临时封面文件
                            String coverUploadName = "cover_" + uniqueCoverFileName + "." + coverFileExtension;
                            File coverFile = File.createTempFile("cover_" + uniqueCoverFileName + "_", "." + coverFileExtension, context.getCacheDir());
                            // The file is stored before copying, so the request callbacks still
                            // delete a partly written cover if the copy throws.
                            coverFileRef[0] = coverFile;
                            try (InputStream coverSourceStream = coverInputStream;
                                 FileOutputStream coverOutputStream = new FileOutputStream(coverFile)) {
                            
                                // 复制封面文件内容
                                byte[] coverBuffer = new byte[1024];
                                int coverRead;
                                while ((coverRead = coverSourceStream.read(coverBuffer)) > 0) {
                                    coverOutputStream.write(coverBuffer, 0, coverRead);
                                }
                            }
                            
                            Log.d("mm", "Uploading cover file: " + coverFile.getAbsolutePath());
                            Log.d("mm", "Cover file size: " + coverFile.length());
                            
                            // 添加封面文件到请求体
                            requestBuilder.addFormDataPart("video_pic", coverUploadName,
                                RequestBody.create(coverFile, MediaType.parse("application/octet-stream")));
                        } catch (Exception e) {
                            Log.e("mm", "视频封面处理失败: " + e.getMessage());
                        }
                    }

                    MultipartBody requestBody = requestBuilder.build();

                    Request request = new Request.Builder()
                        .url(ApiConfig.getApiUrl("upfile"))
                        .post(requestBody)
                        .build();

                    // enqueue returns at once. OkHttp calls one of the two methods on its own
                    // thread, so each result is posted again to the main looper.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            deleteTempFiles(tempFile, coverFileRef[0]);
                            Log.e("mm", "Network error: " + e.getMessage());
                            new Handler(Looper.getMainLooper()).post(() ->
                                    callback.onFailure("网络错误: " + e.getMessage())
                            );
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // By the time a response arrives the body has been written, so the
                            // cache copies are no longer needed.
                            deleteTempFiles(tempFile, coverFileRef[0]);
                            try {
                                String responseData = response.body().string();
                                Log.d("mm", "Response: " + responseData);

                                JSONObject jsonObject = new JSONObject(responseData);
                                // Expects JSON like {"success":1,"data":{"url":...}}. Any other
                                // success value reports msg; a missing key, a non-JSON body or a
                                // null body ends in the catch with a fixed message.
                                if (jsonObject.getInt("success") == 1) {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    String url = data.getString("url");
                                    new Handler(Looper.getMainLooper()).post(() ->
                                            callback.onSuccess(url)
                                    );
                                } else {
                                    String msg = jsonObject.getString("msg");
                                    new Handler(Looper.getMainLooper()).post(() ->
                                            callback.onFailure(msg)
                                    );
                                }
                            } catch (Exception e) {
                                Log.e("mm", "JSON parse error: " + e.getMessage());
                                new Handler(Looper.getMainLooper()).post(() ->
                                        callback.onFailure("解析响应失败")
                                );
                            }
                        }
                    });
                });
            } catch (Exception e) {
                // Catches failures that happen before the request task is queued, such as opening
                // the URI, hashing, or creating and copying the cache file; these never reach the
                // network.
                Log.e("mm", "File upload error: " + e.getMessage());
                new Handler(Looper.getMainLooper()).post(() -> 
                    callback.onFailure("文件处理失败: " + e.getMessage()));
            } finally {
                executor.shutdown();
            }
        });
    }
}
