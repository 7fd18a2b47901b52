/*
 * Lets a logged-in user write feedback text, attach up to three images and post it all to the
 * feedback API. Picked image Uris and their uploaded URLs live in two index-aligned lists.
 * llImageContainer mirrors them with one preview per image, followed by a single trailing add tile
 * while under the cap. Submitting validates the text and token, uploads the images strictly one
 * after another through FileUploader, then sends a multipart form. The response carries an
 * encrypted data field, which is decrypted and parsed for success and msg.
 */
package com.callalix.app.ui.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.callalix.app.R;
import com.callalix.app.ui.dialog.CommonDialog;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.FileUploader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {
    /**
     * Distinct request codes let onActivityResult and onRequestPermissionsResult tell the image
     * pick apart from the permission request.
     */
    private static final int REQUEST_IMAGE_PICK = 1001;
    private static final int REQUEST_PERMISSION = 1002;
    /**
     * Cap on attached images, enforced only by withholding the add tile once the count reaches it.
     */
    private static final int MAX_IMAGES = 3;
    
    private EditText etFeedbackContent;
    private Button btnSubmit;
    private LinearLayout llImageContainer;
    private ProgressDialog progressDialog;
    
    /**
     * Parallel to selectedImageUris: index i holds the uploaded URL for the Uri at i, or an empty
     * placeholder until that image is uploaded.
     */
    private List<String> selectedImageUrls = new ArrayList<>(); // 存储上传后的图片URL
    /**
     * Order matches the preview views at the start of llImageContainer; the delete handler relies
     * on this to turn a view index into a list index.
     */
    private List<Uri> selectedImageUris = new ArrayList<>(); // 存储选择的图片URI
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        
        initViews();
        setupToolbar();
        setupClickListeners();
    }
    
    private void initViews() {
        etFeedbackContent = findViewById(R.id.et_feedback_content);
        btnSubmit = findViewById(R.id.btn_submit);
        llImageContainer = findViewById(R.id.ll_image_container);
        
        // Not cancelable, so it stays up while uploads or the request run; the upload failure,
        // network failure, response and parse paths each dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("提交中...");
        progressDialog.setCancelable(false);
        
        // 初始添加图片添加按钮
        addImageAddButton();
    }
    
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());
        
        TextView tvTitle = findViewById(R.id.tv_toolbar_title);
        tvTitle.setText("意见反馈");
    }
    
    private void setupClickListeners() {
        btnSubmit.setOnClickListener(v -> submitFeedback());
    }
    
    /**
     * Appends the add tile at the end of the container and never at or above the cap, so it always
     * sits after the previews.
     */
    private void addImageAddButton() {
        // 检查当前已选择的图片数量
        if (selectedImageUris.size() >= MAX_IMAGES) {
            return;
        }
        
        View addButtonView = getLayoutInflater().inflate(R.layout.item_image_add, llImageContainer, false);
        ImageView ivAdd = addButtonView.findViewById(R.id.iv_add);
        ivAdd.setOnClickListener(v -> {
            // 检查权限
            if ("huawei".equalsIgnoreCase(Build.BRAND.toLowerCase())) {
                new CommonDialog(this)
                .setTitle("权限使用目的说明")
                .setContent("上传图片需要访问您的存储空间权限，上传图片为了方便我们更好地了解问题的原因，是否允许？")
                .setNegativeButtonText("取消")
                .setPositiveButtonText("允许")
                .setOnDialogButtonClickListener(new CommonDialog.OnDialogButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        if (checkPermissions()) {
                            openImagePicker();
                        } else {
                            requestPermissions();
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                        // 取消操作
                    }
                })
                .show(); 
            } else {
                if (checkPermissions()) {
                    openImagePicker();
                } else {
                    requestPermissions();
                }
            }
        });
        
        llImageContainer.addView(addButtonView);
    }
    
    /**
     * Adds one picked image: the trailing tile is removed, the preview and a placeholder URL are
     * appended, and the tile is re-added only while under the cap.
     */
    private void addImagePreview(Uri imageUri) {
        View imageView = getLayoutInflater().inflate(R.layout.item_image_preview, llImageContainer, false);
        ImageView ivPreview = imageView.findViewById(R.id.iv_preview);
        ImageView ivDelete = imageView.findViewById(R.id.iv_delete);
        
        // 加载图片
        Glide.with(this)
                .load(imageUri)
                .centerCrop()
                .into(ivPreview);
        
        // 设置删除按钮
        ivDelete.setOnClickListener(v -> {
            // The view index equals the list index because previews precede the tile. A view
            // already removed gives -1 and is ignored.
            int index = llImageContainer.indexOfChild(imageView);
            if (index >= 0 && index < selectedImageUris.size()) {
                selectedImageUris.remove(index);
                selectedImageUrls.remove(index);
                llImageContainer.removeView(imageView);
                // 如果还没达到最大数量，重新添加添加按钮
                if (selectedImageUris.size() < MAX_IMAGES) {
                    // 确保添加按钮存在
                    if (llImageContainer.getChildCount() == selectedImageUris.size()) {
                        // Equal counts mean no tile exists, which only happens after the list was
                        // full. For example, deleting one of three previews leaves 2 children and
                        // 2 Uris, so the tile comes back. When the tile is present, the child
                        // count is one higher and nothing is added.
                        addImageAddButton();
                    }
                }
            }
        });
        
        // 移除添加按钮
        if (llImageContainer.getChildCount() > selectedImageUris.size()) {
            // More children than Uris means the tile is present as the last child, so it is
            // removed and the new preview lands before it. For example, with two images there are
            // 3 children against 2 Uris.
            llImageContainer.removeViewAt(llImageContainer.getChildCount() - 1);
        }
        
        // 添加图片预览
        selectedImageUris.add(imageUri);
        selectedImageUrls.add(""); // 占位，后续上传时更新
        llImageContainer.addView(imageView);
        
        // 重新添加添加按钮（如果还没到达最大数量）
        if (selectedImageUris.size() < MAX_IMAGES) {
            // After the third image the size equals MAX_IMAGES and no tile is added back, so no
            // further image can be picked.
            addImageAddButton();
        }
    }
    
    /**
     * API level TIRAMISU and above checks READ_MEDIA_IMAGES; older levels check
     * READ_EXTERNAL_STORAGE. requestPermissions asks for the same permission on each branch, so
     * the two methods must stay in step.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }
    
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_MEDIA_IMAGES},
                    REQUEST_PERMISSION);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);
        }
    }
    
    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_IMAGE_PICK);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == REQUEST_PERMISSION) {
            // Only the first result is checked because exactly one permission is requested; an
            // empty result array counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            } else {
                Toast.makeText(this, "需要存储权限才能选择图片", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Takes only the single Uri from getData, so each pick adds at most one image; a cancelled
        // pick or missing data adds nothing.
        if (requestCode == REQUEST_IMAGE_PICK && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                addImagePreview(uri);
            }
        }
    }
    
    /**
     * Validates before showing the progress dialog. Blank or whitespace-only text, or a missing
     * token, stops with a toast and sends nothing.
     */
    private void submitFeedback() {
        String content = etFeedbackContent.getText().toString().trim();
        
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 获取access_token
        SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
        // Read at every submit, so a token stored after this screen opened is still used.
        String accessToken = sharedPreferences.getString("access_token", "");
        
        if (TextUtils.isEmpty(accessToken)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        
        progressDialog.show();
        
        // 如果有图片，先上传图片
        if (!selectedImageUris.isEmpty()) {
            uploadImagesAndSubmit(content, accessToken);
        } else {
            submitFeedbackToServer(content, accessToken);
        }
    }
    
    /**
     * Resets the URL list to one empty placeholder per Uri. This discards URLs from an earlier
     * failed attempt and gives set(index, ...) a slot to write for every image.
     */
    private void uploadImagesAndSubmit(String content, String accessToken) {
        // 清空之前的URL列表
        selectedImageUrls.clear();
        
        // 初始化URL列表（与URI列表同步）
        for (int i = 0; i < selectedImageUris.size(); i++) {
            selectedImageUrls.add("");
        }
        
        uploadImageAtIndex(0, content, accessToken);
    }
    
    /**
     * Uploads one image, then recurses from the success callback to the next index, so uploads run
     * one at a time in list order and reaching the end submits the form. With two images: index 0
     * uploads, then 1, then index 2 >= 2 submits. A failure ends the chain, so the form is never
     * sent with a partial image set.
     */
    private void uploadImageAtIndex(int index, String content, String accessToken) {
        if (index >= selectedImageUris.size()) {
            // 所有图片上传完成，提交反馈
            submitFeedbackToServer(content, accessToken);
            return;
        }
        
        Uri imageUri = selectedImageUris.get(index);
        FileUploader.UploadParams params = new FileUploader.UploadParams();
        params.bz = "反馈";
        
        FileUploader.uploadFile(this, imageUri, params, new FileUploader.UploadCallback() {
            @Override
            public void onSuccess(String fileUrl) {
                // 将上传后的URL保存到对应位置
                selectedImageUrls.set(index, fileUrl);
                // 上传下一张图片
                uploadImageAtIndex(index + 1, content, accessToken);
            }
            
            @Override
            public void onFailure(String error) {
                progressDialog.dismiss();
                Toast.makeText(FeedbackActivity.this, "图片上传失败: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Builds a fresh OkHttpClient with 30-second connect, read and write timeouts for this one
     * request, then posts the multipart form to the feedback URL from ApiConfig.
     */
    private void submitFeedbackToServer(String content, String accessToken) {
        // 创建OkHttpClient，配置超时
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        
        // 构建multipart请求体
        MultipartBody.Builder requestBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("access_token", accessToken)
                .addFormDataPart("content", content);
        
        // 添加图片文件URL
        for (String imageUrl : selectedImageUrls) {
            // Empty placeholders are skipped, so with no images the form holds only access_token
            // and content; each uploaded URL becomes its own part under the repeated name file[].
            if (!TextUtils.isEmpty(imageUrl)) {
                requestBuilder.addFormDataPart("file[]", imageUrl);
            }
        }
        
        MultipartBody requestBody = requestBuilder.build();
        
        Request request = new Request.Builder()
                .url(ApiConfig.getApiUrl("feedback"))
                .post(requestBody)
                .build();
        
        // enqueue runs the call off the main thread and calls back on an OkHttp worker thread, so
        // every dialog and toast change is posted through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(FeedbackActivity.this, "网络错误: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String responseText = response.body().string();
                    Log.d("FeedbackActivity", "Response: " + responseText);
                    
                    JSONObject jsonResponse = new JSONObject(responseText);
                    
                    // 获取data字段并解密
                    String encryptedData = jsonResponse.getString("data");
                    // The payload must be decrypted before parsing. A missing data field, or
                    // plaintext that is not JSON, throws JSONException and ends in the
                    // parse-failure toast.
                    String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                    
                    // 解析JSON数据
                    JSONObject jsonData = new JSONObject(decryptedData);
                    // Success requires an integer success field equal to 1, and a missing field
                    // also throws JSONException; msg replaces the default text for both outcomes.
                    boolean success = jsonData.getInt("success") == 1;
                    String message = success ? jsonData.optString("msg", "反馈提交成功") : jsonData.optString("msg", "提交失败");
                    
                    runOnUiThread(() -> {
                        progressDialog.dismiss();
                        if (success) {
                            Toast.makeText(FeedbackActivity.this, message, Toast.LENGTH_SHORT).show();
                            // Only a successful submission closes the screen; on failure the typed
                            // text and attached images stay in place.
                            finish();
                        } else {
                            Toast.makeText(FeedbackActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                    
                } catch (JSONException e) {
                    runOnUiThread(() -> {
                        progressDialog.dismiss();
                        Toast.makeText(FeedbackActivity.this, "解析响应失败", Toast.LENGTH_SHORT).show();
                    });
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        progressDialog.dismiss();
                        Toast.makeText(FeedbackActivity.this, "读取响应失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }
}
