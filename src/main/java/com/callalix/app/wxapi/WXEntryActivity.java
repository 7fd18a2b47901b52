/*
 * Receives callbacks from the WeChat SDK and turns payment results into in-app broadcasts.
 * onCreate registers the app ID with an IWXAPI instance and hands the launching intent to
 * handleIntent, which dispatches to onReq or onResp on this activity. onNewIntent does the same
 * for intents delivered to an already running instance, reusing the api field set in onCreate.
 * onResp maps the pay result code to a toast and one of three package-scoped broadcast actions,
 * then finishes the activity, as onReq does for requests.
 */
package com.callalix.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.callalix.app.utils.WXPayUtils;

/**
 * An intent that handleIntent rejects in onCreate finishes the activity at once, while one
 * rejected in onNewIntent is only logged and leaves it open.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";
    /**
     * The same value is passed to createWXAPI and registerApp and is put in the success broadcast
     * as the appid extra.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID"; // 您的 APPID

    /**
     * Assigned in onCreate and read by onNewIntent, so onNewIntent relies on onCreate having run
     * first on this instance.
     */
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "WXEntryActivity onCreate, APP_ID: " + APP_ID);
        Log.d(TAG, "当前线程: " + Thread.currentThread().getName());
        Log.d(TAG, "当前进程: " + android.os.Process.myPid());

        // 注册微信 API
        api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        // The registerApp result is only logged; intent handling continues even when it returns
        // false.
        boolean registerResult = api.registerApp(APP_ID);
        Log.d(TAG, "registerApp结果: " + registerResult);

        // Only intent handling sits in the try; an exception thrown here is logged and the
        // activity is not finished, unlike the false-result path below.
        try {
            // 记录Intent信息
            Intent intent = getIntent();
            Log.d(TAG, "获取Intent: " + intent);
            Log.d(TAG, "Intent Action: " + intent.getAction());
            Log.d(TAG, "Intent Data: " + intent.getData());
            Log.d(TAG, "Intent Extras: " + intent.getExtras());
            Log.d(TAG, "Intent Scheme: " + intent.getScheme());
            Log.d(TAG, "Intent Package: " + intent.getPackage());
            Log.d(TAG, "Intent Component: " + intent.getComponent());
            
            // getData is checked first because getAuthority and getPath are called on the Uri it
            // returns.
            if (intent.getData() != null) {
                Log.d(TAG, "Intent Data String: " + intent.getDataString());
                Log.d(TAG, "Intent Data Authority: " + intent.getData().getAuthority());
                Log.d(TAG, "Intent Data Path: " + intent.getData().getPath());
            }

            // 处理意图
            boolean handleResult = api.handleIntent(intent, this);
            Log.d(TAG, "handleIntent结果: " + handleResult);

            // A rejected intent finishes the activity here; an accepted one relies on onReq or
            // onResp calling finish.
            if (!handleResult) {
                Log.e(TAG, "handleIntent返回false，可能是Intent格式不正确");
                finish();
            }
        } catch (Exception e) {
            Log.e(TAG, "处理微信回调异常", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        Log.d(TAG, "onNewIntent: " + intent);
        Log.d(TAG, "New Intent Action: " + intent.getAction());
        Log.d(TAG, "New Intent Data: " + intent.getData());
        Log.d(TAG, "New Intent Extras: " + intent.getExtras());
        Log.d(TAG, "New Intent Scheme: " + intent.getScheme());
        Log.d(TAG, "New Intent Package: " + intent.getPackage());
        Log.d(TAG, "New Intent Component: " + intent.getComponent());
        
        if (intent.getData() != null) {
            Log.d(TAG, "New Intent Data String: " + intent.getDataString());
            Log.d(TAG, "New Intent Data Authority: " + intent.getData().getAuthority());
            Log.d(TAG, "New Intent Data Path: " + intent.getData().getPath());
        }

        // setIntent makes later getIntent calls return this newer intent instead of the launch
        // intent.
        setIntent(intent);
        boolean handleResult = api.handleIntent(intent, this);
        Log.d(TAG, "onNewIntent handleIntent结果: " + handleResult);

        if (!handleResult) {
            Log.e(TAG, "onNewIntent handleIntent返回false");
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // 微信发送的请求参数，这里暂不使用
        Log.d(TAG, "微信请求回调: " + req.getType());
        // Requests are not processed; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "微信响应回调 - 类型: " + resp.getType() + ", errCode: " + resp.errCode + ", errStr: " + resp.errStr);
        
        // 检查是否是支付响应
        if (resp.getType() == 5) { // ConstantsAPI.COMMAND_PAY_BY_WX = 5
            // The cast relies on the type check above; responses of any other type skip straight
            // to finish.
            PayResp payResp = (PayResp) resp;
            
            // 记录更详细的支付结果信息
            Log.d(TAG, "微信支付回调详细信息:");
            Log.d(TAG, "  errCode: " + payResp.errCode);
            Log.d(TAG, "  errStr: " + payResp.errStr);
            Log.d(TAG, "  openId: " + payResp.openId);
            Log.d(TAG, "  prepayId: " + payResp.prepayId);
            Log.d(TAG, "  returnKey: " + payResp.returnKey);
            
            // 添加错误码说明
            String errCodeDesc = "";
            // This switch only picks a description for the log; the switch below, with the same
            // three explicit cases, shows the toasts and sends the broadcasts.
            switch (payResp.errCode) {
                case -1:
                    errCodeDesc = "支付错误（可能的原因：签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等）";
                    break;
                case -2:
                    errCodeDesc = "用户取消（无需处理。发生场景：用户不支付了，点击取消，返回APP）";
                    break;
                case 0:
                    errCodeDesc = "支付成功";
                    break;
                default:
                    errCodeDesc = "未知错误码";
                    break;
            }
            Log.d(TAG, "errCode说明: " + errCodeDesc);
            
            switch (payResp.errCode) {
                case 0:
                    // 支付成功
                    Log.d(TAG, "微信支付成功 - errCode: " + payResp.errCode);
                    Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
                    
                    // 发送支付结果广播
                    Intent successIntent = new Intent("com.callalix.app.WECHAT_PAY_SUCCESS");
                    // The success broadcast carries result_code and result_msg plus appid, a
                    // timestamp in whole seconds and a 32-length nonce from WXPayUtils; for
                    // example a clock of 123456789 ms gives the string "123456".
                    successIntent.putExtra("result_code", payResp.errCode);
                    successIntent.putExtra("result_msg", payResp.errStr);
                    successIntent.putExtra("appid", APP_ID);
                    successIntent.putExtra("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                    successIntent.putExtra("nonce_str", WXPayUtils.createNonce(32));
                    successIntent.putExtra("sign", "default_sign");
                    // setPackage limits delivery to receivers in this app's own package; the error
                    // and cancel broadcasts do the same.
                    successIntent.setPackage(getPackageName());
                    Log.d(TAG, "发送支付成功广播: " + successIntent.getAction());
                    sendBroadcast(successIntent);
                    break;
                    
                case -1:
                    // 支付错误
                    Log.e(TAG, "微信支付错误 - errCode: " + payResp.errCode + ", 可能原因：签名错误、未注册APPID、项目设置APPID不正确等");
                    Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
                    
                    // 发送支付错误广播
                    Intent errorIntent = new Intent("com.callalix.app.WECHAT_PAY_ERROR");
                    // Error and cancel broadcasts use error_code and error_msg keys, unlike the
                    // result_code and result_msg keys on success, so a receiver must read the keys
                    // that match the action it got.
                    errorIntent.putExtra("error_code", payResp.errCode);
                    errorIntent.putExtra("error_msg", payResp.errStr);
                    errorIntent.setPackage(getPackageName());
                    Log.d(TAG, "发送支付错误广播: " + errorIntent.getAction());
                    sendBroadcast(errorIntent);
                    break;
                    
                case -2:
                    // 用户取消
                    Log.d(TAG, "用户取消微信支付 - errCode: " + payResp.errCode);
                    Toast.makeText(this, "支付已取消", Toast.LENGTH_SHORT).show();
                    
                    // 发送支付取消广播
                    Intent cancelIntent = new Intent("com.callalix.app.WECHAT_PAY_CANCEL");
                    // Cancel has its own action, so receivers can tell a user cancel apart from a
                    // failure even though both carry the same extra keys.
                    cancelIntent.putExtra("error_code", payResp.errCode);
                    cancelIntent.putExtra("error_msg", payResp.errStr);
                    cancelIntent.setPackage(getPackageName());
                    Log.d(TAG, "发送支付取消广播: " + cancelIntent.getAction());
                    sendBroadcast(cancelIntent);
                    break;
                    
                default:
                    // 其他情况
                    Log.e(TAG, "微信支付未知错误 - errCode: " + payResp.errCode + ", errStr: " + payResp.errStr);
                    Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
                    
                    // 发送通用支付错误广播
                    Intent defaultErrorIntent = new Intent("com.callalix.app.WECHAT_PAY_ERROR");
                    defaultErrorIntent.putExtra("error_code", payResp.errCode);
                    defaultErrorIntent.putExtra("error_msg", payResp.errStr);
                    defaultErrorIntent.setPackage(getPackageName());
                    sendBroadcast(defaultErrorIntent);
                    break;
            }
        }
        
        // 关闭当前Activity
        finish();
    }
}
