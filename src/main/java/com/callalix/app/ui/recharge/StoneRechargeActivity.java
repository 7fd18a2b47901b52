/*
 * Runs the in-app purchase screen for 灵石: the user picks one of seven fixed amounts, chooses
 * Alipay or WeChat Pay in a dialog, and on success the count is added locally and reported to the
 * "member" endpoint. The Alipay path fetches an order string from "pay_recharge" on a worker
 * thread, runs PayTask on another thread, and hands the result to mHandler on the main thread. The
 * WeChat path asks WXPayService for prepay data, keeps out_trade_no, and on onResume polls
 * wx_pay_check.php until a result arrives. Both paths share selectedAmount, currentStones, the
 * "user_info" preferences and the enabled state of btnPurchase.
 */
package com.callalix.app.ui.recharge;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alipay.sdk.app.PayTask;
import com.callalix.app.R;
import com.callalix.app.service.WXPayService;
import com.callalix.app.utils.ApiConfig;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Acts as the click listener for the back icon, the purchase-record link, the purchase button and
 * all seven amount options, so onClick dispatches on view id.
 */
public class StoneRechargeActivity extends AppCompatActivity implements View.OnClickListener {
    
    private static final String TAG = "StoneRechargeActivity";
    
    private TextView tvCurrentStones;
    private TextView tvServiceAgreement;
    private Button btnPurchase;
    private LinearLayout option6, option30, option98, option168, option388, option988, option1998;
    private WXPayService wxPayService;
    private BroadcastReceiver wxPayReceiver;
    private boolean isWXPayInProgress = false; // 标记是否正在进行微信支付
    private String currentOutTradeNo = null; // 当前订单的out_trade_no
    private int currentStones = 0; // 用户当前灵石数量
    private int selectedAmount = 0; // 当前选中的充值金额
    
    /**
     * The option view that currently has the selected background; null after a successful payment
     * resets the selection.
     */
    private LinearLayout selectedOption = null;
    
    /**
     * The Message.what value that marks an Alipay result posted to mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Set by getOrderInfoFromServer from the server's data.orderNo and read later by mHandler's
     * success path as the orderNo field and sign input.
     */
    private String currentOrderNo;
    
    /**
     * 生成签名
     */
    private String sign(String orderNo, String nid) {
        // Builds an MD5 over orderNo, nid and a fixed suffix joined by semicolons, and returns it
        // as lowercase hex; the 16-byte digest always becomes a 32-character string. Any failure
        // is rethrown unchecked, which the calling threads catch.
        try {
            // 签名原文：orderNo + ";" + nid + ";_____"
            String originStr = orderNo + ";" + nid + ";_____";
            
            // 使用MD5加密
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hashBytes = md.digest(originStr.getBytes("UTF-8"));
            
            // 转换为十六进制字符串
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                // %02x pads each byte to two digits and formats a negative byte as unsigned, so
                // (byte)-1 becomes "ff" and 10 becomes "0a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate MD5", e);
        }
    }
    
    /**
     * Bound to the main looper, so the Alipay worker thread can post its result here and views can
     * be touched safely.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SDK_PAY_FLAG) {
                Map<String, String> result = (Map<String, String>)msg.obj;
                String resultStatus = result.get("resultStatus");
                // Only resultStatus "9000" counts as success; every other value, including null,
                // takes the failure branch.
                if ("9000".equals(resultStatus)) {
                    // 支付成功
                    Toast.makeText(StoneRechargeActivity.this, "支付成功", Toast.LENGTH_SHORT).show();

                    // 将充值灵石数量添加到用户账户
                    final int rechargeAmount = selectedAmount; // 在lambda中使用final变量

                    // 在后台线程中发送成功通知到后端
                    new Thread(() -> {
                        // The server notification runs on its own thread because OkHttp's
                        // execute() blocks; any error is only printed and the local balance is
                        // still updated.
                        try {
                            // 从SharedPreferences获取access_token
                            SharedPreferences sharedPref = getSharedPreferences("user_info", Context.MODE_PRIVATE);
                            String accessToken = sharedPref.getString("access_token", "");

                            OkHttpClient client = new OkHttpClient();
                            SharedPreferences userPrefs = getSharedPreferences("user_info", Context.MODE_PRIVATE);
                            String nid = userPrefs.getString("nid", "");

                            FormBody body = new FormBody.Builder()
                                    .add("access_token", accessToken)
                                    .add("act", "purchase_android")
                                    .add("pname", "灵石" + rechargeAmount + "个")
                                    .add("price", rechargeAmount + ".00")
                                    .add("from", "android")
                                    .add("site", "仙侣")
                                    .add("orderNo", currentOrderNo)
                                    .add("nid", nid)
                                    .add("sign", sign(currentOrderNo, nid))
                                    .build();

                            Request request = new Request.Builder()
                                    .url(ApiConfig.getApiUrl("member"))
                                    .post(body)
                                    .build();

                            Response response = client.newCall(request).execute();
                            // Closing the response releases its connection; the body is never
                            // read.
                            if (response != null) {
                                response.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();

                    // The balance is raised locally and written back as an int under "point", so
                    // loadUserStones reads it directly next time; 120 stones plus a 30 purchase
                    // stores 150.
                    currentStones += rechargeAmount;
                    tvCurrentStones.setText(String.valueOf(currentStones));
                    getSharedPreferences("user_info", Context.MODE_PRIVATE)
                            .edit()
                            .putInt("point", currentStones)
                            .apply();

                    // 重置选择和购买按钮状态
                    if (selectedOption != null) {
                        selectedOption.setBackgroundResource(R.drawable.bg_recharge_option);
                        selectedOption = null;
                    }
                    selectedAmount = 0;
                    btnPurchase.setText("购买");
                } else {
                    // 支付失败
                    Toast.makeText(StoneRechargeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                }

                // 无论成功失败，都重置购买按钮状态
                btnPurchase.setEnabled(true);
            }
        }
    };
    
    /**
     * initViews must run first because loadUserStones and setupClickListeners use the fields it
     * fills. The final selectRechargeOption call makes 6 the default, so selectedAmount is never 0
     * when the screen first shows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置statusbar颜色为紫色
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.purple_500));
        
        setContentView(R.layout.activity_stone_recharge);
        
        initViews();
        loadUserStones();
        setupClickListeners();
        
        // 初始化微信支付服务
        wxPayService = new WXPayService(this, this::resetPurchaseButton);
        
        // 初始化微信支付广播接收器
        initWXPayReceiver();
        
        // 默认选中第一个选项
        selectRechargeOption(option6, 6);

        
        tvServiceAgreement = findViewById(R.id.tv_service_agreement);
        tvServiceAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServiceAgreementDialog();
            }
        });
    }

    /**
     * Shows the service agreement in a WebView inside a title-less dialog whose width is 90% of
     * the screen, so a 1080-pixel-wide display gives 972 pixels.
     */
    private void showServiceAgreementDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_service_agreement);

        // 设置dialog宽度
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Copying the current attributes first keeps the dialog's other window settings and
            // changes only the width.
            lp.copyFrom(window.getAttributes());
            lp.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.9); // 设置宽度为屏幕的90%
            window.setAttributes(lp);
        }

        // 初始化WebView和确认按钮
        WebView wvAgreement = dialog.findViewById(R.id.wv_agreement);
        Button btnConfirm = dialog.findViewById(R.id.btn_confirm);

        // 设置WebView
        wvAgreement.getSettings().setJavaScriptEnabled(true);
        wvAgreement.loadUrl("https://www.app.example/about/agreement.html");

        // 设置确认按钮点击事件
        btnConfirm.setOnClickListener(v -> {
            // The confirm button only dismisses the dialog; nothing about agreement is recorded.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });

        // 显示dialog
        dialog.show();
    }

    /**
     * Caches the balance text, purchase button and the seven option containers; the option ids map
     * one-to-one to the amounts used in onClick.
     */
    private void initViews() {
        tvCurrentStones = findViewById(R.id.tv_current_stones);
        btnPurchase = findViewById(R.id.btn_purchase);
        
        // 获取充值选项的LinearLayout容器
        option6 = findViewById(R.id.ll_option_6);
        option30 = findViewById(R.id.ll_option_30);
        option98 = findViewById(R.id.ll_option_98);
        option168 = findViewById(R.id.ll_option_168);
        option388 = findViewById(R.id.ll_option_388);
        option988 = findViewById(R.id.ll_option_988);
        option1998 = findViewById(R.id.ll_option_1998);
    }
    
    /**
     * Reads "point" as an int; if it was stored as a string, getInt throws ClassCastException and
     * the string is parsed instead, so "120" gives 120 and "abc" logs an error and gives 0.
     */
    private void loadUserStones() {
        // 从SharedPreferences获取用户的灵石数
        SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
        
        try {
            // 首先尝试以int方式获取
            currentStones = sharedPreferences.getInt("point", 0);
        } catch (ClassCastException e) {
            // 如果失败，尝试以String方式获取并转换为int
            String pointStr = sharedPreferences.getString("point", "0");
            try {
                currentStones = Integer.parseInt(pointStr);
            } catch (NumberFormatException ex) {
                // 如果转换也失败，使用默认值0
                Log.e(TAG, "无法解析point值: " + pointStr, ex);
                currentStones = 0;
            }
        }
        
        // Shows whichever value was resolved, 0 when the key is missing.
        tvCurrentStones.setText(String.valueOf(currentStones));
    }
    
    /**
     * All clickable views share this activity's onClick rather than separate listeners.
     */
    private void setupClickListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_purchase_record).setOnClickListener(this);
        btnPurchase.setOnClickListener(this);
        
        option6.setOnClickListener(this);
        option30.setOnClickListener(this);
        option98.setOnClickListener(this);
        option168.setOnClickListener(this);
        option388.setOnClickListener(this);
        option988.setOnClickListener(this);
        option1998.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.tv_purchase_record) {
            // 跳转到购买记录页面
            startActivity(new Intent(this, PurchaseRecordActivity.class));
        } else if (id == R.id.btn_purchase) {
            if (selectedAmount > 0) {
                purchaseStones(selectedAmount);
            } else {
                Toast.makeText(this, "请选择充值金额", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.ll_option_6) {
            selectRechargeOption(option6, 6);
        } else if (id == R.id.ll_option_30) {
            selectRechargeOption(option30, 30);
        } else if (id == R.id.ll_option_98) {
            selectRechargeOption(option98, 98);
        } else if (id == R.id.ll_option_168) {
            selectRechargeOption(option168, 168);
        } else if (id == R.id.ll_option_388) {
            selectRechargeOption(option388, 388);
        } else if (id == R.id.ll_option_988) {
            selectRechargeOption(option988, 988);
        } else if (id == R.id.ll_option_1998) {
            selectRechargeOption(option1998, 1998);
        }
    }
    
    /**
     * Restores the previous option's background before highlighting the new one, so at most one
     * option looks selected; tapping the same option again leaves it selected.
     */
    private void selectRechargeOption(LinearLayout selectedOp, int amount) {
        // 重置之前选中的选项
        if (selectedOption != null) {
            selectedOption.setBackgroundResource(R.drawable.bg_recharge_option);
        }
        
        // 设置当前选中的选项
        selectedOption = selectedOp;
        selectedAmount = amount;
        selectedOp.setBackgroundResource(R.drawable.bg_recharge_option_selected);
    }
    
    /**
     * Checks selectedAmount again rather than the amount argument, then defers the real work to
     * the payment-method dialog.
     */
    private void purchaseStones(int amount) {
        if (selectedAmount <= 0) {
            Toast.makeText(this, "请选择充值金额", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 显示支付方式选择对话框
        showPaymentSelectionDialog(amount);
    }
    
    /**
     * 显示支付方式选择对话框
     */
    private void showPaymentSelectionDialog(int amount) {
        // 创建支付方式选项
        PaymentMethod[] paymentMethods = {
            new PaymentMethod("支付宝支付", R.drawable.pay_zfb, "alipay"),
            new PaymentMethod("微信支付", R.drawable.pay_wx, "wechat")
        };
        
        // 创建并显示支付方式选择对话框
        PaymentMethodDialog dialog = new PaymentMethodDialog(this, "选择支付方式", paymentMethods);
        // The button is disabled before either path starts to block a second purchase; each path
        // re-enables it on failure or when it finishes.
        dialog.setOnPaymentSelectedListener(new PaymentMethodDialog.OnPaymentSelectedListener() {
            @Override
            public void onPaymentSelected(PaymentMethod paymentMethod) {
                // 禁用购买按钮，防止重复点击
                btnPurchase.setEnabled(false);
                
                // Dispatch depends on the type strings given to the PaymentMethod objects above; a
                // type matching neither leaves the button disabled.
                if ("alipay".equals(paymentMethod.getType())) {
                    // 支付宝支付
                    Log.d(TAG, "用户选择支付宝支付");
                    getOrderInfoFromServer(amount);
                } else if ("wechat".equals(paymentMethod.getType())) {
                    // 微信支付
                    Log.d(TAG, "用户选择微信支付");
                    startWXPay(amount);
                }
            }
        });
        dialog.show();
    }
    
    /**
     * Requests a signed order from "pay_recharge" on a worker thread; success requires success ==
     * 1 and msg "ok" together, then data.orderStr goes to startAlipay and data.orderNo is kept in
     * currentOrderNo.
     */
    private void getOrderInfoFromServer(int amount) {
        // 在后台线程中获取订单信息
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();

                FormBody body = new FormBody.Builder()
                        .add("pname", "灵石" + amount + "个")
                        .add("price", amount + ".00")
                        .add("from", "android")
                        .add("site", "仙侣")
                        .add("_d", "1")
                        .build();

                Request request = new Request.Builder()
                        .url(ApiConfig.getApiUrl("pay_recharge"))
                        .post(body)
                        .build();
                
                try (Response response = client.newCall(request).execute()) {
                    // A non-2xx status is turned into an exception so it reaches the same failure
                    // toast as bad JSON or missing data fields.
                    if (!response.isSuccessful()) throw new IOException("请求失败");

                    String responseBody = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseBody);
                    
                    // 检查success字段是否为1且msg字段是否为"ok"
                    if (jsonObject.optInt("success") == 1 && "ok".equals(jsonObject.optString("msg"))) {
                        // 从data对象中提取orderStr
                        String orderStr = jsonObject.getJSONObject("data").getString("orderStr");
                        // 保存orderNo到类成员变量中
                        currentOrderNo = jsonObject.getJSONObject("data").getString("orderNo");
                        
                        // 在主线程中启动支付宝支付
                        runOnUiThread(() -> {
                            // 重新启用按钮
                            btnPurchase.setEnabled(true);
                            // 调用新的支付方法
                            startAlipay(orderStr);
                        });
                    } else {
                        runOnUiThread(() -> {
                            // 重新启用按钮
                            btnPurchase.setEnabled(true);
                            Toast.makeText(StoneRechargeActivity.this, "获取订单信息失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // 重新启用按钮
                    btnPurchase.setEnabled(true);
                    Toast.makeText(StoneRechargeActivity.this, "获取订单信息失败", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }
    
    private void startAlipay1(String orderStr) {
        // 模拟支付成功结果
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000"); // 支付成功状态码
        result.put("result", ""); // 支付结果详情
        result.put("memo", ""); // 备注信息
        
        // 发送支付结果到主线程处理
        Message msg = new Message();
        msg.what = SDK_PAY_FLAG;
        msg.obj = result;
        mHandler.sendMessage(msg);
    }

    /**
     * 支付宝支付
     * @param orderInfo 服务器返回的订单信息字符串
     */
    private void startAlipay(final String orderInfo) {
        // payV2 blocks until the user finishes or leaves the payment sheet, so it runs on a new
        // thread and its result map travels to mHandler tagged with SDK_PAY_FLAG.
        Runnable payRunnable = () -> {
            // 创建支付任务
            PayTask alipay = new PayTask(StoneRechargeActivity.this);
            // 调用支付接口，获取支付结果
            Map<String, String> result = alipay.payV2(orderInfo, true);

            // 通知主线程更新UI
            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            mHandler.sendMessage(msg);
        };

        // 启动新线程发起支付请求
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    
    /**
     * 模拟微信支付成功
     */
    private void startWXPay1(int amount) {
        runOnUiThread(() -> {
            Toast.makeText(StoneRechargeActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
            // 处理支付成功后的逻辑
            handleWXPayOrderSuccess();
        });
    }

    /**
     * 启动微信支付
     */
    private void startWXPay(int amount) {
        // Needs a stored access_token; an empty one stops here with a not-logged-in toast and the
        // button re-enabled.
        Log.d(TAG, "开始微信支付流程，金额: " + amount);
        
        // 获取access_token
        String accessToken = getSharedPreferences("user_info", Context.MODE_PRIVATE)
                .getString("access_token", "");
        
        if (accessToken.isEmpty()) {
            Toast.makeText(this, "用户未登录", Toast.LENGTH_SHORT).show();
            btnPurchase.setEnabled(true);
            return;
        }
        
        // 设置微信支付进行中标志
        isWXPayInProgress = true;
        Log.d(TAG, "设置微信支付状态为进行中: " + isWXPayInProgress);
        
        // 调用微信支付接口获取支付参数
        wxPayService.getWXPayPrepayId(
                "灵石" + amount + "个",
                amount * 100, // 转换为分
                accessToken,
                response -> {
                    try {
                        // 解析支付参数
                        JSONObject jsonResponse = new JSONObject(response);
                        
                        // 保存out_trade_no
                        if (jsonResponse.has("out_trade_no")) {
                            // Saved only if the response has it; without it onResume never polls
                            // the order.
                            currentOutTradeNo = jsonResponse.getString("out_trade_no");
                            Log.d(TAG, "保存out_trade_no: " + currentOutTradeNo);
                        }
                        
                        Log.d(TAG, "获取到支付参数");
                        
                        // 直接发起微信支付，状态保持为true，等待微信回调
                        wxPayService.startWXPay(response);
                    } catch (Exception e) {
                        Log.e(TAG, "解析支付参数失败", e);
                        // 失败时重置状态
                        isWXPayInProgress = false;
                        // Toasts and button changes are posted with runOnUiThread so they run on
                        // the main thread whichever thread calls back.
                        runOnUiThread(() -> {
                            Toast.makeText(StoneRechargeActivity.this, "支付参数解析失败", Toast.LENGTH_SHORT).show();
                            btnPurchase.setEnabled(true);
                        });
                    }
                },
                error -> {
                    Log.e(TAG, "获取微信支付参数失败: " + error);
                    // 失败时重置状态
                    isWXPayInProgress = false;
                    runOnUiThread(() -> {
                        Toast.makeText(StoneRechargeActivity.this, "微信支付初始化失败: " + error, Toast.LENGTH_SHORT).show();
                        btnPurchase.setEnabled(true);
                    });
                }
        );
    }
    /**
     * 初始化微信支付广播接收器 - 已废弃
     */
    @Deprecated
    private void initWXPayReceiver() {
        Log.d(TAG, "微信支付广播接收器已废弃，跳过初始化");
        // 不再注册广播接收器
    }
    
    /**
     * 处理微信支付成功
     */
    private void handleWXPaySuccess(Intent data) {
        int resultCode = data.getIntExtra("result_code", -1);
        String resultMsg = data.getStringExtra("result_msg");
        Log.d(TAG, "微信支付回调 - result_code: " + resultCode + ", result_msg: " + (resultMsg != null ? resultMsg : ""));
        // 重置支付状态
        isWXPayInProgress = false;
        Log.d(TAG, "收到微信支付回调，重置支付状态");
        
        // 检查是否有out_trade_no，如果有则调用查询接口
        if (currentOutTradeNo != null && !currentOutTradeNo.isEmpty()) {
            Log.d(TAG, "有out_trade_no，开始查询订单状态: " + currentOutTradeNo);
            queryWXPayOrderStatus(currentOutTradeNo);
        } else {
            Log.d(TAG, "没有out_trade_no，使用原有逻辑处理");
            // 没有out_trade_no，使用原有逻辑
            runOnUiThread(() -> {
                Toast.makeText(StoneRechargeActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                handleWXPayOrderSuccess();
            });
        }
    }

    private void handleWXPayError(Intent data) {
        int errorCode = data.getIntExtra("error_code", -1);
        String errorMsg = data.getStringExtra("error_msg");
        Log.e(TAG, "微信支付失败 - error_code: " + errorCode + ", error_msg: " + (errorMsg != null ? errorMsg : ""));
        
        // errCode详细说明
        Log.e(TAG, "errCode说明: 支付错误（可能原因：签名错误、未注册APPID、项目设置APPID不正确、其他异常等）");
        
        // 重置支付状态
        isWXPayInProgress = false;
        currentOutTradeNo = null;
        Log.d(TAG, "微信支付失败，重置状态");
        
        runOnUiThread(() -> {
            Toast.makeText(StoneRechargeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
            btnPurchase.setEnabled(true);
            btnPurchase.setClickable(true);
        });
    }

    private void handleWXPayCancel(Intent data) {
        int errorCode = data.getIntExtra("error_code", -2);
        String errorMsg = data.getStringExtra("error_msg");
        Log.d(TAG, "微信支付取消 - error_code: " + errorCode + ", error_msg: " + (errorMsg != null ? errorMsg : ""));
        
        // errCode详细说明
        Log.d(TAG, "errCode说明: 用户取消（无需处理。发生场景：用户不支付了，点击取消，返回APP）");
        
        // 重置支付状态
        isWXPayInProgress = false;
        currentOutTradeNo = null;
        Log.d(TAG, "微信支付取消，重置状态");
        
        runOnUiThread(() -> {
            Toast.makeText(StoneRechargeActivity.this, "支付已取消", Toast.LENGTH_SHORT).show();
            btnPurchase.setEnabled(true);
            btnPurchase.setClickable(true);
        });
    }
    /**
     * 查询微信支付订单状态
     */
    private void queryWXPayOrderStatus(String outTradeNo) {
        // A null or empty id fails at once with the query-failed toast instead of sending a
        // request.
        if (outTradeNo == null || outTradeNo.isEmpty()) {
            Log.e(TAG, "out_trade_no为空，无法查询订单状态");
            runOnUiThread(() -> {
                Toast.makeText(StoneRechargeActivity.this, "订单查询失败", Toast.LENGTH_SHORT).show();
                btnPurchase.setEnabled(true);
            });
            return;
        }
        
        Log.d(TAG, "开始查询微信支付订单状态，out_trade_no: " + outTradeNo);
        
        // Polls wx_pay_check.php on a worker thread with out_trade_no as a query parameter, since
        // execute() blocks.
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();

                // The id is appended to the URL as it is, without encoding.
                String url = ApiConfig.getServerUrl() + "pay/wxpay/wx_pay_check.php?out_trade_no=" + outTradeNo;
                
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("查询请求失败: " + response.code());
                    }

                    String responseBody = response.body().string();
                    Log.d(TAG, "订单查询响应: " + responseBody);
                    
                    JSONObject jsonObject = new JSONObject(responseBody);
                    
                    // 判断支付结果
                    if (jsonObject.has("trade_state_desc")) {
                        String tradeState = jsonObject.getString("trade_state_desc");
                        if ("支付成功".equals(tradeState)) {
                            Log.d(TAG, "微信支付订单查询成功：支付成功");
                            // 支付成功，提交数据
                            runOnUiThread(() -> {
                                Toast.makeText(StoneRechargeActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                                handleWXPayOrderSuccess();
                            });
                        } else {
                            Log.d(TAG, "微信支付订单查询结果：未支付成功");
                            // 支付失败或超时，显示提示
                            runOnUiThread(() -> {
                                Toast.makeText(StoneRechargeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                                btnPurchase.setEnabled(true);
                            });
                        }
                    } else {
                        Log.d(TAG, "微信支付订单查询结果：未支付成功");
                        // 没有trade_state_desc字段，视为支付失败
                        runOnUiThread(() -> {
                            Toast.makeText(StoneRechargeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                            btnPurchase.setEnabled(true);
                        });
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "查询微信支付订单状态失败", e);
                // 查询失败
                runOnUiThread(() -> {
                    Toast.makeText(StoneRechargeActivity.this, "订单查询失败", Toast.LENGTH_SHORT).show();
                    btnPurchase.setEnabled(true);
                });
            }
        }).start();
    }
    
    
    /**
     * 处理微信支付成功后的订单提交
     */
    private void handleWXPayOrderSuccess() {
        // 保存当前选中的金额，避免被重置
        int purchasedAmount = selectedAmount;
        
        // 用户支付成功后，发送支付成功通知给后端
        Log.e(TAG, "发送支付成功通知到后端 ");
        new Thread(() -> {
            try {
                SharedPreferences sharedPref = getSharedPreferences("user_info", Context.MODE_PRIVATE);
                String accessToken = sharedPref.getString("access_token", "");
                String nid = sharedPref.getString("nid", "");
                
                // 使用Activity中存储的out_trade_no作为orderNo，如果没有则生成新的
                String orderNo = currentOutTradeNo != null && !currentOutTradeNo.isEmpty() ? 
                    currentOutTradeNo : "99" + System.currentTimeMillis();
                OkHttpClient client = new OkHttpClient();
                
                FormBody body = new FormBody.Builder()
                        .add("access_token", accessToken)
                        .add("act", "purchase_android")
                        .add("pname", "灵石" + purchasedAmount + "个")
                        .add("price", purchasedAmount + ".00")
                        .add("from", "android")
                        .add("site", "仙侣")
                        .add("orderNo", orderNo)
                        .add("nid", nid)
                        .add("sign", sign(orderNo, nid))
                        .build();

                Request request = new Request.Builder()
                        .url(ApiConfig.getApiUrl("member"))
                        .post(body)
                        .build();

                // Try-with-resources closes the response; only the status code is logged and the
                // body is ignored.
                try (Response response = client.newCall(request).execute()) {
                    Log.e(TAG, "发送微信支付成功通知到后端，响应状态码: " + response.code());
                }
            } catch (Exception e) {
                Log.e(TAG, "发送微信支付成功通知失败", e);
            }
        }).start();
        
        // 更新本地灵石数量（使用保存的购买金额）
        currentStones += purchasedAmount;
        tvCurrentStones.setText(String.valueOf(currentStones));
        getSharedPreferences("user_info", Context.MODE_PRIVATE)
                .edit()
                .putInt("point", currentStones)
                .apply();
        
        // 重置选择和购买按钮状态
        resetSelection();
        
        // 重新启用购买按钮
        btnPurchase.setEnabled(true);
        
        // 重置微信支付状态
        isWXPayInProgress = false;
        currentOutTradeNo = null;
        Log.d(TAG, "微信支付流程完成，重置状态");
    }
    
    /**
     * Returning from the WeChat app triggers onResume, so this is where an open order is checked;
     * the check needs both the in-progress flag and a non-empty out_trade_no.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 当Activity恢复时，检查是否有未完成的微信支付
        // 如果正在进行微信支付且有out_trade_no，主动查询订单状态
        Log.d(TAG, "onResume - 微信支付状态: " + isWXPayInProgress + ", out_trade_no: " + currentOutTradeNo);
        if (isWXPayInProgress && currentOutTradeNo != null && !currentOutTradeNo.isEmpty()) {
            Log.d(TAG, "检测到微信支付进行中，主动查询订单状态");
            queryWXPayOrderStatus(currentOutTradeNo);
        }
    }
    
    /**
     * 重置购买按钮状态
     */
    public void resetPurchaseButton() {
        btnPurchase.setEnabled(true);
        btnPurchase.setClickable(true);
    }
    
    /**
     * Clears the highlight and selectedAmount and resets the button label, so a new amount must be
     * picked before buying again.
     */
    private void resetSelection() {
        if (selectedOption != null) {
            selectedOption.setBackgroundResource(R.drawable.bg_recharge_option);
            selectedOption = null;
        }
        selectedAmount = 0;
        btnPurchase.setText("购买");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "StoneRechargeActivity销毁");
    }
    
    /**
     * Convenience launcher; it builds an explicit intent for this activity and starts it from the
     * given context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, StoneRechargeActivity.class);
        context.startActivity(intent);
    }
}
