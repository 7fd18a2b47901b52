/*
 * Shows the signed-in user's card and a QR code, and lets the user copy the nid, save the card as
 * an image or send it to WeChat. Nickname, nid and avatar come from the "user_info" preferences.
 * generateQrcode encodes a share URL carrying the Base64 of nid and draws the app logo in a white
 * frame at its centre. Saving and sharing both call generateScreenshot, which hides the toolbar,
 * both buttons and the copy icon, then draws and crops the content view. restoreHiddenViews must
 * run afterwards to show those views again. Saving first passes a storage permission check, and on
 * one device brand an explanatory dialog comes before that.
 */
package com.callalix.app.ui.profile;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.callalix.app.R;
import com.callalix.app.ui.dialog.CommonDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class QcodeActivity extends AppCompatActivity {
    private ImageView ivAvatar, ivQrcode, ivCopyUsernameId;
    private TextView tvNickname, tvUsernameNid;
    /**
     * Created and registered with APP_ID in onCreate, before any click handler can send through
     * it.
     */
    private IWXAPI api;
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Request code used by both permission branches and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Used only on the branch below API 33 in verifyStoragePermissions. There both permissions are
     * requested in one call.
     */
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_IMAGES
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qcode);

        // 初始化微信API
        api = WXAPIFactory.createWXAPI(this, APP_ID);
        api.registerApp(APP_ID);

        initViews();
        setupUserInfo();
        setupClickListeners();
        // setupUserInfo and generateQrcode each read the preferences themselves. Neither depends
        // on the other's result.
        generateQrcode();
    }

    private void initViews() {
        ivAvatar = findViewById(R.id.iv_avatar);
        tvNickname = findViewById(R.id.tv_nickname);
        ivQrcode = findViewById(R.id.iv_qrcode);
        tvUsernameNid = findViewById(R.id.tv_username_nid);
        ivCopyUsernameId = findViewById(R.id.iv_copy_username_id);
    }

    private void setupUserInfo() {
        // 从 SharedPreferences 获取用户信息
        SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
        String nickname = prefs.getString("nickname", "未知用户");
        String avatarUrl = prefs.getString("avatar_url", "");
        String nid = prefs.getString("nid", "");

        tvNickname.setText(nickname);
        tvUsernameNid.setText(nid);

        // 使用 Glide 加载头像
        if (!avatarUrl.isEmpty()) {
            Glide.with(this)
                    .load(avatarUrl)
                    .placeholder(R.drawable.default_avatar)
                    .into(ivAvatar);
        }
    }

    private void setupClickListeners() {
        // A tap anywhere on the toolbar view closes the screen, not just on a navigation icon.
        findViewById(R.id.toolbar).setOnClickListener(v -> finish());
        ivCopyUsernameId.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the displayed text, which is the stored nid or an empty string when none is
            // saved.
            ClipData clip = ClipData.newPlainText("仙侣号", tvUsernameNid.getText().toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "仙侣号已复制", Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.btn_save_image).setOnClickListener(v -> {
            // On the one brand matched here, the user first sees a purpose dialog. Allow continues
            // into verifyStoragePermissions, and Cancel does nothing.
            if ("huawei".equalsIgnoreCase(Build.BRAND.toLowerCase())) {
                CommonDialog commonDialog = new CommonDialog(this);
                commonDialog.setTitle("权限使用目的说明");
                commonDialog.setContent("保存二维码需要访问您的存储空间权限，用于将二维码图片保存到相册，是否允许？");
                commonDialog.setNegativeButtonText("取消");
                commonDialog.setPositiveButtonText("允许");
                commonDialog.setOnDialogButtonClickListener(new CommonDialog.OnDialogButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        verifyStoragePermissions();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });
                commonDialog.show();
            } else {
                verifyStoragePermissions();
            }

        });

        findViewById(R.id.btn_share_wechat).setOnClickListener(v -> {
            // 从 SharedPreferences 获取用户信息
            SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
            String nid = prefs.getString("nid", "");
            String nickname = prefs.getString("nickname", "");
            String avatarUrl = prefs.getString("avatar_url", "");

            String title = nickname + "的二维码";
            String description = "扫码添加" + nickname + "为好友";
            String link = "callalix://user/" + nid;

            shareToWechat(title, description, link, avatarUrl);
        });
    }

    private void verifyStoragePermissions() {
        // API 33 and above checks READ_MEDIA_IMAGES, and older versions check
        // WRITE_EXTERNAL_STORAGE. If the permission is already held, saving starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 13.0及其以上版本
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                // The outcome arrives in onRequestPermissionsResult under
                // REQUEST_WRITE_EXTERNAL_STORAGE.
                requestPermissions(
                        new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                        REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                saveImageToGallery();
            }
        } else {
            // 其他版本
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(PERMISSIONS_STORAGE, REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                saveImageToGallery();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            // Only the first result is read, so on the older path the WRITE_EXTERNAL_STORAGE grant
            // decides, and a denial there ends without any message. On API 33 and above saving
            // through MediaStore needs no permission, so it goes ahead whatever the result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                saveImageToGallery();
            }
        }
    }

    // 生成截图
    private Bitmap generateScreenshot(View rootView) {
        // A null root gives null. Both callers treat null as failure: a toast when saving, a
        // silent return when sharing.
        if (rootView == null) return null;
        
        // 获取需要隐藏的视图
        View toolbar = rootView.findViewById(R.id.toolbar);
        View btnSave = rootView.findViewById(R.id.btn_save_image);
        View btnShare = rootView.findViewById(R.id.btn_share_wechat);
        View iconCopy = rootView.findViewById(R.id.iv_copy_username_id);
        
        // 隐藏指定视图
        toolbar.setVisibility(View.INVISIBLE);
        btnSave.setVisibility(View.INVISIBLE);
        btnShare.setVisibility(View.INVISIBLE);
        iconCopy.setVisibility(View.INVISIBLE);
        
        // 获取提示文字的位置和高度
        TextView tipText = rootView.findViewById(R.id.tv_qrcode_tip);
        int[] tipLocation = new int[2];
        tipText.getLocationOnScreen(tipLocation);
        // Screen-space y of the tip's bottom edge. For example, a top at 1500 and a height of 60
        // give 1560.
        int tipBottom = tipLocation[1] + tipText.getHeight();
        
        // 创建截图
        Bitmap screenshot = Bitmap.createBitmap(
                rootView.getWidth(),
                rootView.getHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(screenshot);
        // The whole content view is drawn at its own size in ARGB_8888, so the bitmap is width ×
        // height × 4 bytes before cropping.
        rootView.draw(canvas);
        
        // 裁剪截图：跳过顶部 100 像素，高度取提示文字底部减 60
        Bitmap croppedScreenshot = Bitmap.createBitmap(
                screenshot,
                0,
                100,
                rootView.getWidth(),
                tipBottom - 60
        );
        // The full capture is freed at once. Callers own the cropped bitmap and must recycle it.
        screenshot.recycle();
        
        return croppedScreenshot;
    }

    /**
     * Writes the bitmap as a JPEG through MediaStore into Pictures. The finally block recycles any
     * non-null bitmap passed in, so a caller must not use it again after this call.
     */
    private void saveImageToGallery(Bitmap screenshot) {
        if (screenshot == null) {
            Toast.makeText(this, "生成截图失败", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // 保存图片
            String filename = "qrcode_" + System.currentTimeMillis() + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            Uri uri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
            );

            // If insert or openOutputStream returns null, nothing is written and no message is
            // shown.
            if (uri != null) {
                OutputStream outputStream = getContentResolver().openOutputStream(uri);
                if (outputStream != null) {
                    // Quality 100 is the highest JPEG setting, so the QR modules stay sharp for
                    // scanning.
                    screenshot.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();
                    Toast.makeText(this, "已保存到相册", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } finally {
            // 执行内存回收
            if (screenshot != null && !screenshot.isRecycled()) {
                screenshot.recycle();
            }
        }
    }

    /**
     * post runs the capture on the UI thread after pending layout and drawing. The hidden views
     * are restored in the same runnable once the save attempt is over.
     */
    private void saveImageToGallery() {
        View rootView = findViewById(android.R.id.content);
        rootView.post(() -> {
            Bitmap screenshot = generateScreenshot(rootView);
            saveImageToGallery(screenshot);
            // 恢复可见性
            restoreHiddenViews(rootView);
        });
    }

    private void generateQrcode() {
        try {
            // 从 SharedPreferences 获取用户信息
            SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
            String nid = prefs.getString("nid", "");
            String nickname = prefs.getString("nickname", "");
            String avatarUrl = prefs.getString("avatar_url", "");

            // Without a nid the QR ImageView keeps whatever the layout set.
            if (nid.isEmpty()) {
                return; // 如果没有用户ID，不生成二维码
            }

            // 构建包含用户信息的 JSON 数据
            JSONObject qrData = new JSONObject();
            qrData.put("nid", nid);
            qrData.put("nickname", nickname);
            qrData.put("avatar", avatarUrl);

            // 二维码内容：分享链接，nid 经 Base64 编码
            String qrContent = "http://www.app.example/u/?op=share&nid=" + Base64.encodeToString(nid.getBytes(), Base64.NO_WRAP);

            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // Level H recovers about 30% damaged modules. That margin is what lets the centred
            // logo cover part of the code and still scan.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A margin of 1 module keeps the quiet zone around the code narrow.
            hints.put(EncodeHintType.MARGIN, 1);

            // 生成二维码
            QRCodeWriter writer = new QRCodeWriter();
            // Width and height are read back from the returned matrix below rather than assumed to
            // be 400.
            BitMatrix bitMatrix = writer.encode(qrContent, BarcodeFormat.QR_CODE, 400, 400, hints);

            // 创建黑白二维码位图
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            Bitmap qrcodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Dark modules become opaque black and light ones opaque white, one setPixel
                    // per pixel: 160,000 calls at 400×400.
                    qrcodeBitmap.setPixel(x, y, bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }

            // 加载 logo
            Bitmap logo = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo);
            if (logo != null) {
                // logo 大小设置
                int logoSize = Math.min(width, height) / 5;
                logo = Bitmap.createScaledBitmap(logo, logoSize, logoSize, true);

                // 创建带白色背景的 logo
                Bitmap positionLogoBg = Bitmap.createBitmap(
                        logo.getWidth() + 8,
                        logo.getHeight() + 8,
                        Bitmap.Config.ARGB_8888
                );
                Canvas logoBgCanvas = new Canvas(positionLogoBg);
                logoBgCanvas.drawColor(Color.WHITE);
                logoBgCanvas.drawBitmap(logo, 4, 4, null);

                // 将 logo 添加到二维码中心
                Bitmap finalBitmap = qrcodeBitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(finalBitmap);
                // With a 400 side and an 88 patch, (400 − 88) / 2 = 156 puts the patch's top-left
                // at (156, 156), exactly centred.
                float centerX = (width - positionLogoBg.getWidth()) / 2.0F;
                float centerY = (height - positionLogoBg.getHeight()) / 2.0F;
                canvas.drawBitmap(positionLogoBg, centerX, centerY, null);

                // 显示最终的二维码图片
                ivQrcode.setImageBitmap(finalBitmap);

            } else {
                ivQrcode.setImageBitmap(qrcodeBitmap);
            }
        } catch (Exception e) {
            // Any failure here, such as an encoding or JSON error, is only logged, and the view
            // keeps its previous image.
            e.printStackTrace();
        }
    }

    // 用于分享到微信的方法
    private void shareToWechat(String title, String description, String link, String avatarUrl) {
        View rootView = findViewById(android.R.id.content);
        
        rootView.post(() -> {
            // 生成截图
            Bitmap screenshot = generateScreenshot(rootView);
            if (screenshot == null) {
                return;
            }

            // 创建微信图片对象
            WXImageObject imgObj = new WXImageObject(screenshot);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            // 设置缩略图
            Bitmap thumbBmp = Bitmap.createScaledBitmap(screenshot, 150, 150, true);
            msg.thumbData = bmpToByteArray(thumbBmp, true);

            // 发送请求
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            // WXSceneSession sends to a chat rather than to the timeline.
            req.scene = SendMessageToWX.Req.WXSceneSession;

            // If WeChat is not installed, only a toast appears. The capture, recycling and restore
            // still run.
            if (api != null && api.isWXAppInstalled()) {
                api.sendReq(req);
            } else {
                Toast.makeText(this, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
            }

            // 释放资源
            if (screenshot != null && !screenshot.isRecycled()) {
                screenshot.recycle();
            }
            // 恢复可见性
            restoreHiddenViews(rootView);
        });
    }

    /**
     * Fetches imgUrl as a 100×100 bitmap through Glide's blocking get on a background thread.
     * Then, on the UI thread, it sets that bitmap as the thumbnail when it loaded and sends the
     * message through sendMessageToWX either way.
     */
    private void initNetWorkImage(IWXAPI msgApi, Context mContext, String imgUrl, String shareTo, WXMediaMessage msg) {
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    return Glide.with(mContext)
                            .asBitmap()
                            .load(imgUrl)
                            .submit(100, 100)
                            .get();
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    try {
                        msg.thumbData = bmpToByteArray(bitmap, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                sendMessageToWX(msg, shareTo);
            }
        }.execute();

    }

    private void sendMessageToWX(WXMediaMessage msg, String shareTo) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // Only the exact string "weChat" selects a chat. Any other value posts to the timeline.
        req.scene = shareTo.equals("weChat") ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

        if (api != null && api.isWXAppInstalled()) {
            api.sendReq(req);
        } else {
            Toast.makeText(this, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendShareRequest(WXMediaMessage msg) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is a bare millisecond timestamp, with no type prefix.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // A type is prefixed to the current milliseconds: "img" at 42 ms gives "img42". null gives
        // just "42".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            // Recycling after compress is fine because the encoded bytes are already in output.
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 恢复隐藏的视图
    private void restoreHiddenViews(View rootView) {
        // Each lookup is null-checked, so a layout lacking one of the ids still restores the
        // others. These are the same four views hidden in generateScreenshot.
        if (rootView != null) {
            View toolbar = rootView.findViewById(R.id.toolbar);
            View btnSave = rootView.findViewById(R.id.btn_save_image);
            View btnShare = rootView.findViewById(R.id.btn_share_wechat);
            View iconCopy = rootView.findViewById(R.id.iv_copy_username_id);

            if (toolbar != null) toolbar.setVisibility(View.VISIBLE);
            if (btnSave != null) btnSave.setVisibility(View.VISIBLE);
            if (btnShare != null) btnShare.setVisibility(View.VISIBLE);
            if (iconCopy != null) iconCopy.setVisibility(View.VISIBLE);
        }
    }

}
