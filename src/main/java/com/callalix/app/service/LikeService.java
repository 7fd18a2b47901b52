/*
 * Sends a like request for one post and reports which way it went as 1 or -1, so a caller can
 * adjust a displayed count. The response uses the same encrypted data envelope as the other
 * services. A transport failure shows a short Toast through the stored Context.
 */
package com.callalix.app.service;

import android.content.Context;
import android.widget.Toast;

import com.dtflys.forest.Forest;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class LikeService {
    private final Context context;

    public LikeService(Context context) {
        this.context = context;
    }

    /**
     * onSuccess receives 1 when the inner msg equals the exact liked-success text and -1 for any
     * other msg on success.
     */
    public void likeItem(String id, String accessToken, final int position, final Consumer<Integer> onSuccess) {
        Forest.post(ApiConfig.getApiUrl("dynamic"))
            .addBody("act", "like")
            .addBody("aid", id)
            .addBody("access_token", accessToken)
            .async()
            .onSuccess((data, request, response) -> {
                try {
                    // 平台返回 {"data": "<AES加密字符串>"}，需要先解密data字段
                    org.json.JSONObject outerJson = new org.json.JSONObject(data.toString());
                    String encryptedData = outerJson.getString("data");

                    String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                    JSONObject apiResponse = new JSONObject(decryptedData);

                    // When success is not 1, or any parse step throws, no callback runs and
                    // nothing is shown.
                    if (apiResponse.getInt("success") == 1) {
                        String msg = apiResponse.getString("msg");
                        if (msg.equals("点赞成功")) {
                            onSuccess.accept(1);
                        } else {
                            onSuccess.accept(-1);
                        }
                    }
                } catch (JSONException e) {
                }
            })
            .onError((error, request, response) -> {
                // Only transport errors reach this Toast, which uses the Context given at
                // construction.
                Toast.makeText(context, "点赞失败", Toast.LENGTH_SHORT).show();
            }).execute();
    }
}
