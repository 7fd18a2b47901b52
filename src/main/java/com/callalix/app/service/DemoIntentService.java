/*
 * Receives Getui SDK events: a tapped notification's JSON payload is turned into extras for
 * MainActivity, and a new client ID is reported to the server through ApiUtils when a login token
 * is stored, otherwise kept in preferences under pending_getui_id. The remaining callbacks only
 * log or do nothing.
 */
package com.callalix.app.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.callalix.app.MainActivity;
import com.callalix.app.utils.ApiUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** 继承 GTIntentService 接收来自个推的消息
  */
public class DemoIntentService extends GTIntentService {

  @Override
  public void onReceiveServicePid(Context context, int pid) {
  }

  @Override
  public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
    Log.d("GETUI", "onReceiveMessageData");
  }

  @Override
  public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
    Log.d("GETUI", "onNotificationMessageClicked");
    String payload = msg.getPayload();
    Log.d("GETUI", "receiver payload = " + payload);

    if (payload != null) {
      try {

        // 直接处理JSON字符串
        JSONObject json = new JSONObject(payload);
        // getString throws when nid, nickname or aid is absent, so a payload missing any of them
        // opens nothing and is only logged.
        String nid = json.getString("nid");
        String nickname = json.getString("nickname");
        String aid = json.getString("aid");
        
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("nid", nid);
        intent.putExtra("nickname", nickname);
        intent.putExtra("aid", aid);
        // NEW_TASK is required because a service context starts the activity; SINGLE_TOP lets an
        // existing top MainActivity receive the extras through onNewIntent instead of stacking a
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        context.startActivity(intent);
        
      } catch (JSONException e) {
        android.util.Log.e("GETUI", "解析通知payload数据失败", e);
      }
    }
  }

  @Override
  public void onReceiveClientId(Context context, String clientid) {
    android.util.Log.e("GETUI", "clientid = " + clientid);
    
    // 检查用户是否已登录
    SharedPreferences sp = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
    // The empty default means a missing token and an empty stored token are treated the same way.
    String accessToken = sp.getString("access_token", "");
    
    if (!accessToken.isEmpty()) {
        // 认证令牌存在，直接保存个推ID
        saveClientId(context, clientid);
    } else {
        // 认证令牌不存在，暂存个推ID
        sp.edit().putString("pending_getui_id", clientid).apply();
    }
  }
  
    /** 保存个推ClientID */
    private void saveClientId(Context context, String clientid) {
        try {
            android.util.Log.d("GETUI", "保存个推ClientID到服务器: " + clientid);
            // Any exception here is logged and dropped, so this class never retries a failed
            // report.
            ApiUtils.reportGetuiRegId(context, clientid);
        } catch (Exception e) {
            android.util.Log.e("GETUI", "保存个推ClientID失败", e);
        }
    }


  @Override
  public void onReceiveOnlineState(Context context, boolean online) {
  }

  @Override
  public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
  }

}
