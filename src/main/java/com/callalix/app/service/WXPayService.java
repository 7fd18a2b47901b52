/*
 * Builds and launches WeChat app payments through the WeChat open SDK. getWXPayPrepayId posts the
 * order to the app server and decrypts the reply with AESDecryption. On success it turns the
 * returned prepay_id into a signed JSON parameter string and hands it to onSuccess. startWXPay
 * later parses that same string into a PayReq and sends it to the installed WeChat client. Signing
 * uses an RSA PKCS#8 private key read from the app's assets, and verifyPayResult checks a
 * notification's signature against a public key also read from assets.
 */
package com.callalix.app.service;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.dtflys.forest.Forest;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.WXPayUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayService {
    private static final String TAG = "WXPayService";

    private final Context context;
    /**
     * Created and registered with APP_ID in the constructor; startWXPay relies on it for both the
     * install check and sending the request.
     */
    private IWXAPI api;
    /**
     * May be null; called only after the user confirms the WeChat-not-installed dialog.
     */
    private OnWxPayNotInstalledListener listener;

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String MCH_ID = "YOUR_MERCHANT_ID";

    /**
     * Reads the whole PEM file into a buffer sized by available() and rethrows any IOException
     * unchecked; its only caller passes the text to WXPayUtils.loadPrivateKeyFromString.
     */
    private String readPrivateKeyFromAssets() {
        try {
            InputStream inputStream = context.getAssets().open("wxpay_private_key.pem");
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String privateKey = new String(buffer, "UTF-8");

            return privateKey;
        } catch (IOException e) {
            Log.e(TAG, "读取私钥文件失败", e);
            throw new RuntimeException("读取私钥文件失败", e);
        }
    }

    /**
     * Same pattern for the public key used by verifyPayResult, which catches the resulting
     * RuntimeException and returns false.
     */
    private String readPublicKeyFromAssets() {
        try {
            InputStream inputStream = context.getAssets().open("wxpay_public_key.pem");
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String publicKey = new String(buffer, "UTF-8");

            return  publicKey;
        } catch (IOException e) {
            Log.e(TAG, "读取公钥文件失败", e);
            throw new RuntimeException("读取公钥文件失败", e);
        }
    }

    public WXPayService(Context context, OnWxPayNotInstalledListener listener) {
        this.context = context;
        this.listener = listener;
        // The true flag asks the SDK to check the signature of the WeChat client it talks to;
        // registerApp must run before any sendReq.
        api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        api.registerApp(APP_ID);
    }

    /**
     * The request is asynchronous, so onSuccess and onError run on a callback thread rather than
     * the caller's; callers that touch UI must switch threads themselves.
     */
    public void getWXPayPrepayId(String description, int amount, String accessToken,
                               Consumer<String> onSuccess,
                               Consumer<String> onError) {
        Forest.post(ApiConfig.getApiUrl("wxpay"))
                .addBody("description", description)
                .addBody("amount", amount)
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, request, response) -> {
                    try {
                        JSONObject jsonData = new JSONObject(data.toString());
                        Log.d(TAG, "服务端响应: " + jsonData.toString());

                        // The server's answer arrives encrypted under data. Once decrypted, it
                        // holds success, where 1 means ok, plus msg on failure, or on success a
                        // nested data object with prepay_id and optionally out_trade_no.
                        String encryptedData = jsonData.getString("data");
                        String decryptedJson = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject decryptedData = new JSONObject(decryptedJson);
                        Log.d(TAG, "解密后的数据: " + decryptedData.toString());

                        int success = decryptedData.getInt("success");
                        if (success == 1) {
                            JSONObject innerData = decryptedData.getJSONObject("data");
                            String prepayId = innerData.getString("prepay_id");
                            Log.d(TAG, "获取prepay_id成功: " + prepayId);

                            // 生成支付参数
                            String wxPayParams = generatePaymentParams(prepayId);

                            // 如果返回了商户订单号，将其添加到支付参数中
                            if (innerData.has("out_trade_no")) {
                                // The merchant order number is merged into the parameter string so
                                // the caller keeps it with the payment fields; startWXPay ignores
                                // this extra key.
                                String outTradeNo = innerData.getString("out_trade_no");
                                JSONObject paramsJson = new JSONObject(wxPayParams);
                                paramsJson.put("out_trade_no", outTradeNo);
                                wxPayParams = paramsJson.toString();
                                Log.d(TAG, "保存out_trade_no: " + outTradeNo);
                            }

                            onSuccess.accept(wxPayParams);
                        } else {
                            String errorMsg = decryptedData.getString("msg");
                            Log.e(TAG, "获取支付参数失败: " + errorMsg);
                            onError.accept(errorMsg);
                        }
                    } catch (JSONException e) {
                        // Any JSON problem, including a missing field in the decrypted reply,
                        // reaches onError as a fixed message rather than the server's text.
                        Log.e(TAG, "解析微信支付响应数据失败", e);
                        onError.accept("数据解析错误");
                    }
                })
                .onError((ex, request, response) -> {
                    Log.e(TAG, "微信支付请求失败", ex);
                    // Transport failures reach onError with a fixed message; the exception itself
                    // is only logged.
                    onError.accept("网络请求失败");
                })
                .execute();
    }

    /**
     * Produces the seven fields that startWXPay copies into PayReq: appid, partnerid, prepay_id,
     * the constant package Sign=WXPay, a 32-character nonce, a timestamp and the RSA signature.
     */
    private String generatePaymentParams(String prepayId) {
        try {
            String appId = APP_ID;
            String partnerId = MCH_ID;
            String packageValue = "Sign=WXPay";
            String nonceStr = WXPayUtils.createNonce(32);
            String timeStamp = WXPayUtils.getCurrentTimeStamp();

            String privateKeyPem = readPrivateKeyFromAssets();
            // The returned key is discarded; sign reads the asset again and builds its own key.
            WXPayUtils.loadPrivateKeyFromString(privateKeyPem);

            // The signed text is appid, timestamp, nonce and prepay_id, each followed by a
            // newline, e.g. A\n100\nN\nP\n for those four values; a verifier must rebuild it in
            // exactly this order.
            String sign = sign(appId + "\n" + timeStamp + "\n" + nonceStr + "\n" + prepayId + "\n");

            JSONObject paymentParams = new JSONObject();
            paymentParams.put("appid", appId);
            paymentParams.put("partnerid", partnerId);
            paymentParams.put("prepay_id", prepayId);
            paymentParams.put("package", packageValue);
            paymentParams.put("noncestr", nonceStr);
            paymentParams.put("timestamp", timeStamp);
            paymentParams.put("sign", sign);

            Log.d(TAG, "生成的支付参数: " + paymentParams.toString());
            return paymentParams.toString();
        } catch (Exception e) {
            Log.e(TAG, "生成支付参数失败", e);
            throw new RuntimeException("生成支付参数失败", e);
        }
    }

    /**
     * Drops every line containing ----- and every blank line, base64-decodes the rest as a PKCS#8
     * RSA key, and signs the UTF-8 message with SHA256withRSA. Any failure prints the stack trace
     * and returns null instead of throwing.
     */
    private String sign(String message) {
        try {
            // 直接从assets读取私钥
            InputStream inputStream = context.getAssets().open("wxpay_private_key.pem");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder keyBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.contains("-----") && !line.trim().isEmpty()) {
                    keyBuilder.append(line);
                }
            }
            reader.close();

            byte[] keyBytes = Base64.decode(keyBuilder.toString(), Base64.DEFAULT);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(keySpec);

            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(message.getBytes("UTF-8"));
            byte[] signedBytes = signature.sign();
            // NO_WRAP keeps the signature free of line breaks so it travels as one JSON string
            // value.
            return Base64.encodeToString(signedBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void startWXPay(String wxPayParams) {
        Log.d(TAG, "开始发起微信支付");
        // When WeChat is missing nothing is sent. The dialog appears only if context is an
        // Activity; otherwise the method just logs and returns, and the listener is not called.
        if (!api.isWXAppInstalled()) {
            Log.e(TAG, "未安装微信客户端");
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(() -> {
                    new AlertDialog.Builder(context)
                            .setTitle("提示")
                            .setMessage("未检测到微信客户端，请先安装微信")
                            .setPositiveButton("确定", (dialog, which) -> {
                                if (listener != null) {
                                    listener.onWxPayNotInstalled();
                                }
                            })
                            .setCancelable(false)
                            .show();
                });
            }
            return;
        }

        try {
            // Expects the JSON built by generatePaymentParams; a missing key is caught below,
            // logged, and no request is sent.
            JSONObject paymentParams = new JSONObject(wxPayParams);

            PayReq req = new PayReq();
            req.appId = paymentParams.getString("appid");
            req.partnerId = paymentParams.getString("partnerid");
            req.prepayId = paymentParams.getString("prepay_id");
            req.packageValue = paymentParams.getString("package");
            req.nonceStr = paymentParams.getString("noncestr");
            req.timeStamp = paymentParams.getString("timestamp");
            req.sign = paymentParams.getString("sign");

            // 记录支付参数
            Log.d(TAG, "支付参数详情:");
            Log.d(TAG, "appId: " + req.appId);
            Log.d(TAG, "partnerId: " + req.partnerId);
            Log.d(TAG, "prepayId: " + req.prepayId);
            Log.d(TAG, "packageValue: " + req.packageValue);
            Log.d(TAG, "nonceStr: " + req.nonceStr);
            Log.d(TAG, "timeStamp: " + req.timeStamp);
            Log.d(TAG, "sign: " + req.sign);

            // true only means the request was handed to the WeChat client; the payment outcome
            // arrives later through the SDK's response callback, not through this method.
            boolean isSuccess = api.sendReq(req);
            Log.d(TAG, "sendReq结果: " + isSuccess);

            if (isSuccess) {
                Log.d(TAG, "微信支付请求已成功发送，等待微信客户端回调");
                Log.d(TAG, "用户将在微信收银台完成支付，支付结果将通过onResp回调返回");
                Log.d(TAG, "注意：支付结果回调将包含errCode参数，0-支付成功，-1-支付错误，-2-用户取消");
            } else {
                Log.e(TAG, "微信支付请求发送失败");
            }
        } catch (JSONException e) {
            Log.e(TAG, "解析支付参数失败", e);
        }
    }

    /**
     * Rebuilds appid, timestamp and nonce_str, each followed by a newline, and checks notifyData's
     * sign against that text with SHA256withRSA. String.format turns a missing map key into the
     * text null. Any exception, including a missing key file, yields false.
     */
    public boolean verifyPayResult(Map<String, String> notifyData) {
        try {
            String publicKeyPem = readPublicKeyFromAssets();
            PublicKey publicKey = WXPayUtils.loadPublicKeyFromString(publicKeyPem);

            String signatureString = String.format("%s\n%s\n%s\n",
                notifyData.get("appid"),
                notifyData.get("timestamp"),
                notifyData.get("nonce_str"));

            return WXPayUtils.verify(signatureString,
                    notifyData.get("sign"),
                    "SHA256withRSA",
                    publicKey);
        } catch (Exception e) {
            Log.e(TAG, "验证支付结果签名失败", e);
            return false;
        }
    }

    /**
     * Implemented by the caller to react after the user acknowledges that WeChat is not installed.
     */
    public interface OnWxPayNotInstalledListener {
        void onWxPayNotInstalled();
    }
}
