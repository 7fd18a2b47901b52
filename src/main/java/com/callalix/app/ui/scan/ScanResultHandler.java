/*
 * Decides what a scanned QR text means: a user-share link opens a UserProfileFragment for the
 * encoded user id, and anything else is shown as a toast. For the profile path the context must be
 * a FragmentActivity, since it supplies the fragment manager.
 */
package com.callalix.app.ui.scan;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.callalix.app.ui.xiangyuan.UserProfileFragment;

public class ScanResultHandler {

    private Context context;

    public ScanResultHandler(Context context) {
        this.context = context;
    }

    /**
     * 处理扫码结果
     * @param content 扫码内容
     */
    public void handleResult(String content) {
        if (content == null) {
            return;
        }

        // 根据不同扫码内容分发处理
        if (content.contains("/u/?op=share") && content.contains("nid=")) {
            handleUserQrCode(content);
        } else {
            handleOtherQrCode(content);
        }
    }

    /**
     * 处理其他二维码
     * @param content 二维码内容
     */
    private void handleOtherQrCode(String content) {
        // 直接显示文本内容
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * 处理用户分享的二维码
     * @param content 扫码内容
     */
    private void handleUserQrCode(String content) {
        try {
            // 提取nid参数并Base64解码
            String nid = content.split("nid=")[1].split("&")[0];
            Log.d("tmp", "qrnid:"+nid);
            byte[] decodedBytes = Base64.decode(nid, Base64.DEFAULT);
            String uid = new String(decodedBytes, "UTF-8");
            // 展示用户信息
            UserProfileFragment.newInstance(uid).show((
                    (FragmentActivity)context).getSupportFragmentManager(), "UserProfile");
        } catch (Exception e) {
            // A failed Base64 decode, a missing value after nid= or a context that is not a
            // FragmentActivity all end here with the same toast.
            Toast.makeText(context, "无法解析用户信息", Toast.LENGTH_SHORT).show();
        }
    }

}
