/*
 * Runs a full-screen dialog for writing a post made of text and picked images or a video. With a
 * non-null "aid" argument, the dialog edits an existing post, which is first loaded through the
 * "dynamic" API. Picked media, downloaded edit images and an edited post's remote video all
 * collect in selectedUris, and that list drives both the preview grid and the upload order.
 * Posting walks the list one entry at a time in uploadImagesRecursively, switching between a
 * single-thread executor for file work and the main looper for uploads, and then calls
 * sendPostRequest. The video URL, cover URL and duration fields are written by loading and
 * uploading and read by the final request, while temporary cache files are tracked in tempFiles
 * and deleted after a successful post or on destroy.
 */
package com.callalix.app.ui.post;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.ui.dialog.CommonDialog;
import com.callalix.app.ui.member.SpaceFragment;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.FileUploader;
import com.callalix.app.utils.ImageCompressor;
import com.callalix.app.utils.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create instances with newInstance so that the arguments bundle holds "showSpaceAfterPost" and
 * "aid". onCreateView, onViewCreated and sendPostRequest all read "aid" from that bundle to decide
 * between a new post and an edit.
 */
public class PostFragment extends DialogFragment {
    private static final int PICK_VIDEO = 2;
    private static final int TAKE_PHOTO = 3;

    private static final int CAMERA_PERMISSION_REQUEST = 100;
    /**
     * Request code for the media picker; onActivityResult acts only on results that carry this
     * code together with RESULT_OK.
     */
    private static final int PICK_IMAGE = 1;
    private EditText etContent;
    private Button btnPost;
    private Button btnUpload;

    private PostCallback postCallback;

    private GridLayout glPreviewContainer;
    /**
     * Ordered media for the post: content URIs from the picker, file URIs of downloaded edit
     * images and, in edit mode, the remote video URL parsed as a Uri. Preview positions and upload
     * order both follow this list.
     */
    private List<Uri> selectedUris = new ArrayList<>();
    /**
     * Checked before the picker opens and while a multi-item pick is added. A single-item pick and
     * the edit-mode downloads add entries without checking it.
     */
    private static final int MAX_IMAGES = 6;

    /**
     * Built with the no-argument constructor in onViewCreated, so it runs on the main looper. The
     * success path and every failure path remove loadingRunnable from it to stop the animation.
     */
    private Handler loadingHandler;
    private Runnable loadingRunnable;
    private int loadingState = 0; // 0: 发布中, 1: 发布中., 2: 发布中.., 3: 发布中...

    /**
     * Created lazily as a single-thread executor wherever work is queued, and recreated if it was
     * shut down. Downloads and file preparation therefore run one at a time in the order they were
     * submitted.
     */
    private ExecutorService executor; // 后台线程池

    /**
     * Wrapped as a synchronized list because background tasks add files to it while the main
     * thread clears it.
     */
    private List<File> tempFiles = Collections.synchronizedList(new ArrayList<>()); // 记录需要清理的临时文件

    // 视频URL和封面URL
    private String videoUrl = "";
    /**
     * Together with videoUrl, which is empty when the post has no video, this is sent as mp4 and
     * mp4_pic. Any selectedUris entry whose string equals videoUrl is treated as a video that is
     * already on the server.
     */
    private String videoCoverUrl = "";

    /**
     * Truncated to whole seconds: 12,750 ms of metadata becomes 12. The value is sent as
     * video_time.
     */
    private long videoDuration = 0; // 视频时长，单位：秒

    /**
     * A null aid means a new post; a non-null aid turns on edit mode and is sent as the save
     * target in place of "0".
     */
    public static PostFragment newInstance(boolean showSpaceAfterPost, String aid) {
        PostFragment fragment = new PostFragment();
        Bundle args = new Bundle();
        args.putBoolean("showSpaceAfterPost", showSpaceAfterPost);
        args.putString("aid", aid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Delegates with a null aid, so the dialog always starts a new post.
     */
    public static PostFragment newInstance(boolean showSpaceAfterPost) {
        return newInstance(showSpaceAfterPost, null);
    }

    // 设置对话框的颜色，并关闭深色状态栏
    private void setDark() {
        // Both colors are white; dark status bar styling is then turned off so that light content
        // stays readable.
        UIUtils.setDialogUI(getDialog(), Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"));
        UIUtils.setDialogDark(getDialog(), false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置全屏样式
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied here and again in onResume, so the white window styling is set whenever the
        // dialog becomes visible or returns to the foreground.
        setDark();
    }

    @Override
    public void onResume() {
        super.onResume();
        setDark();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown() refuses new work but lets tasks already queued run to completion.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        // 清理临时文件
        clearTempFiles();
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post, container, false);

        // 检查是否是编辑模式
        Bundle args = getArguments();
        // The load is asynchronous; its results are applied later on the UI thread through
        // runOnUiThread.
        if (args != null) {
            String aid = args.getString("aid");
            if (aid != null) {
                // 如果是编辑模式，加载动态内容
                loadEditContent(aid);
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(
            @NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 设置Toolbar
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        TextView tvToolbarTitle = toolbar.findViewById(R.id.tv_toolbar_title);

        // 根据是否是编辑模式设置标题
        Bundle args = getArguments();
        // Uses the same test as onCreateView: edit mode exactly when a non-null "aid" argument is
        // present.
        boolean isEditMode = args != null && args.getString("aid") != null;
        tvToolbarTitle.setText(isEditMode ? "编辑动态" : "发布动态");

        // Closing discards the draft; its cached files stay on disk until onDestroy clears them.
        toolbar.setNavigationOnClickListener(v -> dismiss());

        etContent = view.findViewById(R.id.et_content);

        btnPost = view.findViewById(R.id.btn_post);
        btnUpload = view.findViewById(R.id.btn_upload);
        glPreviewContainer = view.findViewById(R.id.gl_preview_container);

        // 初始化加载动画Handler
        loadingHandler = new Handler();
        loadingRunnable = new Runnable() {
            @Override
            public void run() {
                // Cycles 0→1→2→3→0. For example, from 3 the state becomes 0, which matches no
                // case, so the label returns to the text without dots. loadingState is never
                // reset, so a new post starts the dots from wherever the last one stopped.
                loadingState = (loadingState + 1) % 4;
                String text = "发布中";
                switch (loadingState) {
                    case 1:
                        text += ".";
                        break;
                    case 2:
                        text += "..";
                        break;
                    case 3:
                        text += "...";
                        break;
                }
                btnPost.setText(text);
                // Re-posts itself every 500 ms with no end condition; only removeCallbacks on
                // loadingHandler stops the loop.
                loadingHandler.postDelayed(this, 500);
            }
        };

        btnUpload.setOnClickListener(v -> {
            // The count covers every entry, including a video or edit images downloaded from the
            // server.
            if (selectedUris.size() >= MAX_IMAGES) {
                Toast.makeText(getContext(), "最多只能上传6张图片", Toast.LENGTH_SHORT).show();
            } else {
                pickImage();
            }
        });

        btnPost.setOnClickListener(v -> postContent());
    }

    /**
     * Refuses to open the picker once selectedUris holds a video; otherwise launches ACTION_PICK
     * for images and videos with multiple selection allowed. When the device brand is huawei, the
     * picker opens only after the user accepts an explanation dialog, and choosing cancel leaves
     * the selection unchanged.
     */
    private void pickImage() {
        boolean hasVideo = false;

        // 检查已选择的文件是否包含视频
        for (Uri uri : selectedUris) {
            // The loop does not break, but the outcome is the same: a single video anywhere in the
            // list blocks picking.
            String mimeType = getContext().getContentResolver().getType(uri);
            if (mimeType != null && mimeType.startsWith("video/")) {
                hasVideo = true;
            }
        }

        // 如果已选择了视频，不允许继续选择
        if (hasVideo) {
            Toast.makeText(getContext(), "已选择视频，不能继续上传", Toast.LENGTH_SHORT).show();
            return;
        }

        // 华为设备先弹出权限说明
        if ("huawei".equalsIgnoreCase(Build.BRAND.toLowerCase())) {
            new CommonDialog(getContext())
                    .setTitle("权限使用目的说明")
                    .setContent("上传图片或视频需要访问您的存储空间权限，上传媒体文件用于发布动态，是否允许？")
                    .setNegativeButtonText("取消")
                    .setPositiveButtonText("允许")
                    .setOnDialogButtonClickListener(new CommonDialog.OnDialogButtonClickListener() {
                        @Override
                        public void onPositiveClick() {
                            Intent pickIntent = new Intent(Intent.ACTION_PICK);
                            // 同时支持图片和视频选择
                            pickIntent.setType("image/*|video/*");
                            String[] mimeTypes = {"image/*", "video/*"};
                            // The two types are also listed in EXTRA_MIME_TYPES, where a picker
                            // can read each one separately. EXTRA_ALLOW_MULTIPLE lets a picker
                            // return several items as ClipData, which onActivityResult checks
                            // before getData.
                            pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                            pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            startActivityForResult(pickIntent, PICK_IMAGE);
                        }

                        @Override
                        public void onNegativeClick() {
                            // 用户点击取消，什么都不做
                        }
                    })
                    .show();
        } else {
            // 创建选择意图
            Intent pickIntent = new Intent(Intent.ACTION_PICK);
            // 同时支持图片和视频选择
            pickIntent.setType("image/*|video/*");
            // Builds the same intent as the dialog's positive branch, so both paths return to
            // onActivityResult under PICK_IMAGE.
            String[] mimeTypes = {"image/*", "video/*"};
            pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(pickIntent, PICK_IMAGE);
        }
    }

    /**
     * Returns a frame near the 2 ms mark, effectively the opening frame, or null on any failure.
     * Callers then show a placeholder or skip the cover. This is called on the main thread from
     * refreshImagePreview and on the executor during upload.
     */
    private Bitmap getVideoThumbnail(Uri videoUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), videoUri);
            // 获取2000微秒处最接近的帧作为封面
            return retriever.getFrameAtTime(2000L, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (Exception e) {
            Log.e("mm", "获取视频封面失败: " + e.getMessage());
            return null;
        } finally {
            try {
                // Runs in finally, so the retriever is released on the success path and on the
                // failure path alike.
                retriever.release();
            } catch (IOException e) {
                Log.e("mm", "释放retriever失败: " + e.getMessage());
            }
        }
    }

    /**
     * Reads METADATA_KEY_DURATION, which is in milliseconds, and uses integer division to get
     * seconds: "90500" gives 90. If the key is missing, Long.parseLong(null) throws, and the catch
     * returns 0.
     */
    private long getVideoDuration(Uri videoUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), videoUri);
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return Long.parseLong(durationStr) / 1000; // 转换为秒
        } catch (Exception e) {
            Log.e("mm", "获取视频时长失败: " + e.getMessage());
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.e("mm", "释放retriever失败: " + e.getMessage());
            }
        }
    }

    /**
     * Asks the provider for its OpenableColumns.SIZE column. Returns 0 when the cursor is null or
     * empty or the size is NULL. Exceptions thrown by query itself reach the caller.
     * Try-with-resources closes the cursor and accepts a null one.
     */
    private long getUriSize(Uri uri) {
        try (Cursor cursor = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        }
        return 0;
    }

    /**
     * Rebuilds the whole grid from selectedUris on each call instead of patching single views, so
     * grid positions always match list indices. For each video, a frame is decoded on the main
     * thread every time the grid is refreshed.
     */
    private void refreshImagePreview() {
        glPreviewContainer.removeAllViews();
        for (int i = 0; i < selectedUris.size(); i++) {
            Uri uri = selectedUris.get(i);
            View itemView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_image_preview, glPreviewContainer, false);

            ImageView ivPreview = itemView.findViewById(R.id.iv_preview);
            ImageView ivDelete = itemView.findViewById(R.id.iv_delete);

            if (ivPreview == null) {
                Log.e("PostFragment", "ImageView not found in item layout");
                continue;
            }

            // 判断是否是视频文件
            String mimeType = getContext().getContentResolver().getType(uri);
            // A null MIME type falls into the image branch; setImageURI then loads the Uri
            // directly.
            if (mimeType != null && mimeType.startsWith("video/")) {
                // 对于视频文件，获取视频封面
                Bitmap thumbnail = getVideoThumbnail(uri);
                if (thumbnail != null) {
                    ivPreview.setImageBitmap(thumbnail);
                } else {
                    ivPreview.setImageResource(R.drawable.ic_video_placeholder);
                }
            } else {
                // 对于图片文件，直接显示
                ivPreview.setImageURI(uri);
            }

            // Every refresh rebinds all listeners, so after a removal the captured index again
            // matches the current position of uri.
            int index = i;
            ivDelete.setOnClickListener(v -> {
                // Removing an edited post's video takes it off the post.
                if (uri.toString().equals(videoUrl)) {
                    // Clearing all three fields makes sendPostRequest send an empty mp4, an empty
                    // mp4_pic and a video_time of 0.
                    videoUrl = "";
                    videoCoverUrl = "";
                    videoDuration = 0;
                }
                selectedUris.remove(index);
                Log.d("mm", "删除媒体文件 index=" + index);
                refreshImagePreview();
            });

            glPreviewContainer.addView(itemView);
        }
    }

    /**
     * Appends the Uri and rebuilds the whole grid, so adding a six-item pick rebuilds the grid six
     * times.
     */
    private void addImagePreview(Uri imageUri) {
        selectedUris.add(imageUri);
        refreshImagePreview();
    }

    /**
     * Validates the whole pick before adding anything, so a rejected pick leaves selectedUris
     * untouched. A null MIME type counts as an image here and in the checks against the current
     * list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_IMAGE && data != null) {
                // 检查本次选择的文件类型
                boolean hasVideo = false;
                boolean hasImage = false;
                // A post carries one video (videoUrl), so a pick with several is refused.
                int videoCount = 0;
                // A multi-item pick arrives as ClipData, a single item as getData. videoCount is
                // counted only for ClipData, because a single item cannot hold two videos.
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        Uri uri = data.getClipData().getItemAt(i).getUri();
                        String mimeType = getContext().getContentResolver().getType(uri);
                        if (mimeType != null && mimeType.startsWith("video/")) {
                            hasVideo = true;
                            videoCount++;
                        } else {
                            hasImage = true;
                        }
                    }
                } else if (data.getData() != null) {
                    Uri uri = data.getData();
                    String mimeType = getContext().getContentResolver().getType(uri);
                    if (mimeType != null && mimeType.startsWith("video/")) {
                        hasVideo = true;
                    } else {
                        hasImage = true;
                    }
                }

                // 如果同时选择了视频和图片，提示用户
                if (hasVideo && hasImage) {
                    Toast.makeText(getContext(), "不能同时选择视频和图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (videoCount > 1) {
                    Toast.makeText(getContext(), "只能选择一个视频", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 检查已选择的文件是否包含视频
                boolean containsVideo = false;
                boolean containsImage = false;
                for (Uri uri : selectedUris) {
                    String mimeType = getContext().getContentResolver().getType(uri);
                    if (mimeType != null && mimeType.startsWith("video/")) {
                        containsVideo = true;
                    } else {
                        containsImage = true;
                    }
                }

                // 如果已选择了视频或图片，检查新选择的类型
                if (containsVideo && hasImage) {
                    Toast.makeText(getContext(), "不能同时上传视频和图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (containsImage && hasVideo) {
                    Toast.makeText(getContext(), "不能同时上传视频和图片", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 处理选择的文件
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        // Items beyond the cap are dropped without a message. With three entries
                        // present and five images picked, the first three are added and the last
                        // two are ignored.
                        if (selectedUris.size() < MAX_IMAGES) {
                            Uri imageUri = data.getClipData().getItemAt(i).getUri();
                            addImagePreview(imageUri);
                        }
                    }
                } else if (data.getData() != null) {
                    // Adds the item without checking the cap; btnUpload has already refused to
                    // open the picker at six entries.
                    Uri imageUri = data.getData();
                    addImagePreview(imageUri);
                }
            }
        }
    }

    /**
     * Rejects only when the trimmed text is empty and no media is selected, so a draft of just
     * spaces is refused. The access token falls back to "" when none is stored.
     */
    private void postContent() {
        String content = etContent.getText().toString().trim();
        if (content.isEmpty() && selectedUris.isEmpty()) {
            Toast.makeText(getContext(), "请输入内容或上传图片", Toast.LENGTH_SHORT).show();
            return;
        }
        // 禁用按钮并变灰
        btnPost.setEnabled(false);
        btnPost.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#CCCCCC")));
        // 启动加载动画
        loadingHandler.post(loadingRunnable);

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String accessToken = sharedPreferences.getString("access_token", "");
        // With media, the upload chain starts at index 0 with an empty URL list; without media,
        // the save request goes out at once with photos set to "".
        if (!selectedUris.isEmpty()) {
            uploadImagesRecursively(0, new ArrayList<>(), content, accessToken);
        } else {
            sendPostRequest(content, accessToken, "");
        }
    }

    /**
     * Prepares and uploads selectedUris[index], then calls itself with index + 1 only from a
     * success callback. Uploads therefore run strictly in list order, and the chain stops at the
     * first failure. Image URLs collect in uploadedUrls, while a video writes videoUrl,
     * videoCoverUrl and videoDuration instead.
     */
    private void uploadImagesRecursively(int index, List<String> uploadedUrls, String content, String accessToken) {
        if (index >= selectedUris.size()) {
            // 所有文件上传完成，发送最终请求
            String photos = String.join("|", uploadedUrls);
            Log.d("mm", "所有媒体上传完成: " + photos);
            sendPostRequest(content, accessToken, photos);
            return;
        }

        Uri uri = selectedUris.get(index);
        // An edited post's video is already on the server (videoUrl) and is kept as it is.
        if (uri.toString().equals(videoUrl)) {
            // The skip adds nothing to uploadedUrls, so the kept video reaches the server only
            // through the mp4 fields.
            uploadImagesRecursively(index + 1, uploadedUrls, content, accessToken);
            return;
        }
        // The MIME type is read on the main thread before the work moves to the executor.
        String mimeType = getContext().getContentResolver().getType(uri);

        // 确保线程池已初始化
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }

        // 在后台线程处理文件信息获取
        executor.execute(() -> {
            try {
                // 判断是否是视频文件
                if (mimeType != null && mimeType.startsWith("video/")) {
                    // File.length() returns 0 when no file exists at the Uri's path, as with a
                    // content Uri, and the size then comes from the provider. A null path makes
                    // the File constructor throw, and the outer catch handles it.
                    File file = new File(uri.getPath());
                    long fileSize = file.length() > 0 ? file.length() : getUriSize(uri);
                    // 获取视频时长
                    long videoDuration = getVideoDuration(uri);
                    // 切换回主线程
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // 视频文件不进行压缩处理
                        this.videoDuration = videoDuration;
                        // The duration computed off the main thread is copied into the field above
                        // so that sendPostRequest sends it. From the two call sites, the argument
                        // order is file size, height, width, duration and a category label; height
                        // and width are "0" for a video.
                        FileUploader.UploadParams params = new FileUploader.UploadParams(
                                String.valueOf(fileSize),
                                "0",
                                "0",
                                String.valueOf(this.videoDuration),
                                "动态"
                        );

                        Log.d("mm", "视频上传参数 - fileSize: " + params.fileSize +
                                ", timeLength: " + params.timeLength +
                                ", bz: " + params.bz);

                        // 上传视频文件
                        FileUploader.uploadFile(requireContext(), uri, params, new FileUploader.UploadCallback() {
                            @Override
                            public void onSuccess(String fullUrl) {
                                // Stored before the cover step. The chain then continues either
                                // with videoCoverUrl set or, when no frame can be taken, without a
                                // new cover.
                                videoUrl = fullUrl;
                                // 获取并上传视频封面
                                // 如果线程池未初始化，则初始化线程池
                                if (executor == null || executor.isShutdown()) {
                                    executor = Executors.newSingleThreadExecutor();
                                }
                                executor.execute(() -> {
                                    Bitmap thumbnail = getVideoThumbnail(uri);
                                    // 切换回主线程
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        if (thumbnail != null) {
                                            // The cover is sent as a bitmap with every numeric
                                            // field set to "0", unlike the video, which carries
                                            // its size and duration.
                                            FileUploader.UploadParams coverParams = new FileUploader.UploadParams(
                                                    "0",
                                                    "0",
                                                    "0",
                                                    "0",
                                                    "动态"
                                            );
                                            
                                            FileUploader.uploadBitmap(requireContext(), thumbnail, coverParams,
                                                new FileUploader.UploadCallback() {
                                                    @Override
                                                    public void onSuccess(String coverUrl) {
                                                        // The chain continues only after the cover URL is
                                                        // stored, so the next step or sendPostRequest sees
                                                        // it.
                                                        videoCoverUrl = coverUrl;
                                                        Log.d("mm", "视频上传成功: " + fullUrl + ", 封面: " + coverUrl);
                                                        // 继续上传下一个文件
                                                        uploadImagesRecursively(index + 1, uploadedUrls, content, accessToken);
                                                    }

                                                    @Override
                                                    public void onFailure(String error) {
                                                        Log.e("mm", "封面上传失败: " + error);
                                                        // Ends the chain: no later index is processed and
                                                        // sendPostRequest is not reached. The button text is
                                                        // reset and the button is enabled for another try.
                                                        loadingHandler.removeCallbacks(loadingRunnable);
                                                        btnPost.setText("发布");
                                                        btnPost.setEnabled(true);
                                                        Toast.makeText(getContext(), "封面上传失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                        } else {
                                            // A missing frame does not stop posting; videoCoverUrl
                                            // keeps whatever value it held before.
                                            Log.e("mm", "获取视频封面失败");
                                            // 即使封面获取失败，也继续上传下一个文件
                                            uploadImagesRecursively(index + 1, uploadedUrls, content, accessToken);
                                        }
                                    });
                                });
                            }

                            @Override
                            public void onFailure(String error) {
                                Log.e("mm", "视频上传失败: " + error);
                                loadingHandler.removeCallbacks(loadingRunnable);
                                btnPost.setText("发布");
                                btnPost.setEnabled(true);
                                Toast.makeText(getContext(), "视频上传失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    });
                } else {
                    // 图片文件处理
                    InputStream inputStream = null;
                    int width = 0;
                    int height = 0;

                    // 使用BitmapFactory获取图片尺寸，但避免全屏加载图片
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inJustDecodeBounds reads only the image header into outWidth and outHeight,
                    // without allocating pixels. These original dimensions are the fallback if the
                    // final file cannot be measured.
                    options.inJustDecodeBounds = true;
                    inputStream = getContext().getContentResolver().openInputStream(uri);
                    BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();

                    inputStream = getContext().getContentResolver().openInputStream(uri);
                    inputStream.available();
                    inputStream.close();

                    // 尝试获取并处理文件扩展名
                    String extension = null;
                    ContentResolver contentResolver = getContext().getContentResolver();
                    String contentMimeType = contentResolver.getType(uri);

                    // 从MIME类型获取扩展名
                    if (contentMimeType != null) {
                        extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentMimeType);
                    }

                    // 如果从MIME类型无法获取扩展名，尝试从URI路径获取
                    if (extension == null || extension.isEmpty()) {
                        // Example: a path ending in "IMG_01.heic" gives "heic"; a path with no
                        // dot, or a null path, gives "jpg".
                        String path = uri.getPath();
                        if (path != null && path.contains(".")) {
                            extension = path.substring(path.lastIndexOf(".") + 1);
                        } else {
                            extension = "jpg"; // 默认扩展名
                        }
                    }

                    // 创建临时文件，保留原始扩展名
                    File tempFile = new File(getContext().getCacheDir(), "upload_temp_" + System.currentTimeMillis() + "." + extension);
                    // Registered before anything is written, so clearTempFiles deletes even a
                    // partly written copy.
                    tempFiles.add(tempFile); // 记录临时文件

                    try {
                        // 将Uri内容复制到临时文件
                        try (InputStream in = contentResolver.openInputStream(uri);
                             FileOutputStream out = new FileOutputStream(tempFile)) {
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = in.read(buffer)) > 0) {
                                out.write(buffer, 0, length);
                            }
                        }

                        // 压缩图片到500KB以下
                        File compressedFile = ImageCompressor.compressImageFile(getContext(), tempFile, 500);
                        // When compression returns null, the uncompressed copy is uploaded as is.
                        // Otherwise both files stay in tempFiles for deletion.
                        if (compressedFile != null) {
                            Log.d("mm", "图片压缩成功: 原始大小" + (tempFile.length() / 1024) + "KB, 压缩后大小" + (compressedFile.length() / 1024) + "KB");
                            tempFiles.add(compressedFile); // 记录压缩后的临时文件
                            // 使用压缩后的文件
                            tempFile = compressedFile;
                        }
                    } catch (IOException e) {
                        Log.e("mm", "创建临时文件失败: " + e.getMessage());
                        // Rethrown so that the outer catch resets the button on the main thread
                        // and shows the failure toast.
                        throw e;
                    }

                    // 获取最终文件的尺寸信息
                    BitmapFactory.Options finalOptions = new BitmapFactory.Options();
                    finalOptions.inJustDecodeBounds = true;
                    // The uploaded file may be compressed or rescaled, so its own header is
                    // measured rather than reusing the first decode.
                    BitmapFactory.decodeFile(tempFile.getAbsolutePath(), finalOptions);
                    height = finalOptions.outHeight;
                    width = finalOptions.outWidth;

                    // These copies are needed because lambdas may only capture effectively final
                    // locals, and tempFile, width and height are all reassigned above.
                    File finalFile = tempFile;
                    int finalWidth = width;
                    int finalHeight = height;
                    // 切换回主线程
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // BitmapFactory sets outWidth and outHeight to -1 when it cannot decode a
                        // header, so the > 0 checks fall back to the original image's dimensions
                        // for both -1 and 0.
                        FileUploader.UploadParams params = new FileUploader.UploadParams(
                                String.valueOf(finalFile.length()), // 使用最终文件的大小
                                String.valueOf(finalHeight > 0 ? finalHeight : options.outHeight),
                                String.valueOf(finalWidth > 0 ? finalWidth : options.outWidth),
                                "0",
                                "动态"
                        );

                        Log.d("mm", "图片上传参数 - fileSize: " + params.fileSize +
                                ", height: " + params.height +
                                ", width: " + params.width +
                                ", bz: " + params.bz);

                        // Uploads the prepared cache file, not the picked Uri.
                        FileUploader.uploadFile(requireContext(), Uri.fromFile(finalFile), params, new FileUploader.UploadCallback() {
                            @Override
                            public void onSuccess(String fullUrl) {
                                // uploadedUrls keeps selectedUris order, minus the skipped edit
                                // video.
                                uploadedUrls.add(fullUrl);
                                Log.d("mm", "图片上传成功: " + fullUrl);
                                // 继续上传下一个文件
                                uploadImagesRecursively(index + 1, uploadedUrls, content, accessToken);
                            }

                            @Override
                            public void onFailure(String error) {
                                Log.e("mm", "图片上传失败: " + error);
                                loadingHandler.removeCallbacks(loadingRunnable);
                                btnPost.setText("发布");
                                btnPost.setEnabled(true);
                                Toast.makeText(getContext(), "图片上传失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    });
                }
            } catch (Exception e) {
                Log.e("mm", "文件信息获取失败: " + e.getMessage());
                // 切换回主线程
                new Handler(Looper.getMainLooper()).post(() -> {
                    loadingHandler.removeCallbacks(loadingRunnable);
                    btnPost.setText("发布");
                    btnPost.setEnabled(true);
                    Toast.makeText(getContext(), "文件处理失败", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Sends act=save with aid "0" for a new post, or the edited post's aid. The response JSON
     * carries a "data" string that is decrypted into JSON; a "success" value of 1 means the save
     * worked. Forest invokes the async callbacks off the UI thread, so UI work is moved with
     * runOnUiThread.
     */
    private void sendPostRequest(String content, String accessToken, String photos) {
        // 检查是否是编辑模式
        String aid = null;
        Bundle args = getArguments();
        if (args != null) {
            aid = args.getString("aid");
        }

        Forest.post(ApiConfig.getApiUrl("dynamic"))
                .addBody("act", "save")
                .addBody("aid", aid != null ? aid : "0")
                .addBody("content", content)
                .addBody("access_token", accessToken)
                .addBody("photos", photos)
                .addBody("mp4", videoUrl)
                .addBody("mp4_pic", videoCoverUrl)
                .addBody("video_time", String.valueOf(videoDuration))
                .async()
                .onSuccess((data, req, res) -> {
                    try {
                        JSONObject jsonObject = new JSONObject(data.toString());
                        String encryptedData = jsonObject.getString("data");
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);

                        JSONObject result = new JSONObject(decryptedData);
                        // Any other success value, or a missing key that throws into the catch
                        // below, counts as a failed post.
                        if (result.getInt("success") == 1) {
                            getActivity().runOnUiThread(() -> {
                                // 停止加载动画
                                loadingHandler.removeCallbacks(loadingRunnable);
                                btnPost.setText("发布");
                                btnPost.setEnabled(true);
                                // 清理临时文件
                                clearTempFiles();
                                // nid is read before dismiss() and used afterwards to decide
                                // whether to open the space view.
                                String nid = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("nid", "");
                                dismiss();
                                // 通知回调
                                if (postCallback != null) {
                                    postCallback.onPostSuccess();
                                }
                                // 检查是否需要显示个人空间弹窗
                                if (!nid.isEmpty() && getArguments() != null && getArguments().getBoolean("showSpaceAfterPost", false)) {
                                    if (!(getParentFragment() instanceof SpaceFragment)) {
                                        SpaceFragment spaceFragment = SpaceFragment.newInstance(nid);
                                        spaceFragment.show(getParentFragmentManager(), "SpaceFragment");
                                    }
                                }
                            });
                        } else {
                            getActivity().runOnUiThread(() -> {
                                // 停止加载动画
                                loadingHandler.removeCallbacks(loadingRunnable);
                                btnPost.setText("发布");
                                btnPost.setEnabled(true);
                                Toast.makeText(getContext(), "发贴失败", Toast.LENGTH_SHORT).show();
                            });
                        }
                    } catch (Exception e) {
                        // Covers parse errors in the outer JSON or the decrypted JSON, and a
                        // missing data or success key.
                        Log.e("mm", "JSON parse error: " + e.getMessage());
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                loadingHandler.removeCallbacks(loadingRunnable);
                                btnPost.setText("发布");
                                btnPost.setEnabled(true);
                                Toast.makeText(getContext(), "发贴失败", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                })
                .onError((error, req, res) -> {
                    Log.e("mm", "Network error: " + error.getMessage());
                    getActivity().runOnUiThread(() -> {
                        // 停止加载动画
                        loadingHandler.removeCallbacks(loadingRunnable);
                        btnPost.setText("发布");
                        btnPost.setEnabled(true);
                        Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show();
                    });
                })
                .execute();
    }

    // 加载待编辑的动态内容
    private void loadEditContent(String aid) {
        String accessToken = getAccessToken();
        Forest.post(ApiConfig.getApiUrl("dynamic"))
                .addBody("act", "show")
                .addBody("aid", aid)
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, req, res) -> {
                    try {
                        JSONObject jsonObject = new JSONObject(data.toString());
                        String encryptedData = jsonObject.getString("data");
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject jsonResponse = new JSONObject(decryptedData);
                        
                        if (jsonResponse.getInt("success") == 1) {
                            JSONObject dataObj = jsonResponse.getJSONObject("data");
                            JSONObject articleInfo = dataObj.getJSONObject("info");
                            
                            String content = articleInfo.getString("content");
                            // This local shares its name with the videoUrl field; below, the field
                            // is reached as this.videoUrl.
                            String videoUrl = articleInfo.getString("videos");
                            JSONArray photos_big = articleInfo.getJSONArray("pics_big");
                            
                            // 确保在主线程中更新UI
                            if (getActivity() != null) {
                                // Within this lambda, this refers to the fragment, so
                                // this.videoUrl is the field and the bare name is the local read
                                // from "videos". The video entry is added in this same runnable,
                                // while downloads post their results later, so the video precedes
                                // every downloaded image in selectedUris.
                                getActivity().runOnUiThread(() -> {
                                    etContent.setText(content);
                                    // 处理图片 - 直接使用photos_big数组中的完整URL
                                    if (photos_big.length() > 0) {
                                        try {
                                            for (int i = 0; i < photos_big.length(); i++) {
                                                String photoUrl = photos_big.getString(i);
                                                // Each download is queued on the single-thread
                                                // executor, so images join the list one by one in
                                                // array order.
                                                downloadAndCacheImage(photoUrl);
                                            }
                                        } catch (JSONException e) {
                                            Log.e("PostFragment", "图片数据处理错误", e);
                                        }
                                    }
                                    // 处理视频
                                    if (!TextUtils.isEmpty(videoUrl)) {
                                        // 保存视频URL
                                        this.videoUrl = videoUrl;
                                        // The video enters the preview only when video_pic is
                                        // present. Without that key, the field is still set and
                                        // the video is sent again on save, but it has no preview
                                        // entry to delete.
                                        if (articleInfo.has("video_pic")) {
                                            try {
                                                videoCoverUrl = articleInfo.getString("video_pic");
                                                // optLong gives 0 when video_time is absent or not
                                                // numeric.
                                                videoDuration = articleInfo.optLong("video_time");
                                                
                                                // 用视频URL创建Uri加入预览
                                                Uri videoUri = Uri.parse(videoUrl);
                                                selectedUris.add(videoUri);
                                                refreshImagePreview();
                                            } catch (JSONException e) {
                                                Log.e("PostFragment", "获取视频信息失败", e);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // 确保在主线程中显示错误
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "加载内容失败", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                })
                .onError((error, req, res) -> {
                    Log.e("PostFragment", "加载编辑内容失败", error);
                    // 确保在主线程中显示错误
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "加载内容失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                })
                .execute();
    }

    /**
     * Returns "" when the fragment is detached or when no token is stored.
     */
    private String getAccessToken() {
        if (getContext() != null) {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            return sharedPreferences.getString("access_token", "");
        }
        return "";
    }

    /**
     * Calls run one after another on the shared executor, so images are added in call order.
     * The file is named by timestamp and a random id with a .jpg extension, whatever the source
     * format.
     */
    private void downloadAndCacheImage(String imageUrl) {
        // Shares the executor with upload preparation, so a download queued during an upload waits
        // its turn.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(() -> {
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                File cacheFile;
                try {
                    connection.connect();
                    // getInputStream throws for HTTP error responses, so a failed download ends in
                    // the catch with a toast, not with an empty file.
                    try (InputStream input = connection.getInputStream()) {

                        // 创建临时文件
                        String fileName = "edit_image_" + System.currentTimeMillis() + "_" + UUID.randomUUID() + ".jpg";
                        cacheFile = new File(getContext().getCacheDir(), fileName);
                        // Added before the copy starts, so a partial file left by an interrupted
                        // download is still deleted later.
                        tempFiles.add(cacheFile);
                        try (FileOutputStream output = new FileOutputStream(cacheFile)) {

                            // 写入文件
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = input.read(buffer)) != -1) {
                                output.write(buffer, 0, bytesRead);
                            }
                        }
                    }
                } finally {
                    // Disconnects in finally, so the connection is closed whether or not the copy
                    // succeeded.
                    connection.disconnect();
                }

                // 转换为 Uri 并添加到选中列表
                if (getActivity() != null) {
                    // The Uri is added on the UI thread because selectedUris and the preview grid
                    // are changed only on that thread.
                    getActivity().runOnUiThread(() -> {
                        Uri cachedUri = Uri.fromFile(cacheFile);
                        selectedUris.add(cachedUri);
                        refreshImagePreview();
                    });
                }
            } catch (Exception e) {
                Log.e("PostFragment", "下载图片失败: " + e.getMessage());
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getContext(), "加载图片失败", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    /**
     * Deletes every tracked file that still exists and empties the list, so a second call does
     * nothing. Iteration holds the list's lock because a synchronizedList requires manual locking
     * while iterating. Downloaded edit images and compressed copies are deleted along with the
     * rest.
     */
    private void clearTempFiles() {
        if (tempFiles != null && !tempFiles.isEmpty()) {
            synchronized (tempFiles) {
                for (File file : tempFiles) {
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
                tempFiles.clear();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The loop is stopped here because btnPost belongs to the view being destroyed.
        // loadingHandler is null if onViewCreated never ran.
        super.onDestroyView();
        // 移除加载动画回调
        if (loadingHandler != null) {
            loadingHandler.removeCallbacks(loadingRunnable);
        }
    }

    /**
     * The callback's onPostSuccess runs only after a successful save, after dismiss(), so set it
     * before the dialog posts.
     */
    public void setPostCallback(PostCallback callback) {
        this.postCallback = callback;
    }

}
