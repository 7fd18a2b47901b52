/*
 * Runs a phone login screen that signs in either by SMS code or by password, then stores the
 * returned profile and moves on. A send-code tap must pass the phone check and a slide
 * verification dialog; then requestVerificationCode posts to the server and startCountDown locks
 * the button for 60 seconds. A login tap checks the phone number and the agreement checkbox; if
 * the box is unchecked, a confirm dialog checks it and retries through performLogin. Both login
 * calls post asynchronously, decrypt the response's data field and write the user fields to the
 * user_info preferences. They then open the profile setup step when sex is empty, otherwise
 * MainActivity.
 */
package com.callalix.app.ui.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.dtflys.forest.Forest;
import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialogActivity extends AppCompatActivity {
    private EditText etPhone;
    private EditText etVerificationCode;
    private EditText etPassword;
    private Button btnGetCode;
    private Button btnLogin;
    private CheckBox cbAgreement;
    private TextView tvAgreement;
    private ImageView ivBack;
    private TextView tvSwitchLogin;
    /**
     * At most one timer runs: startCountDown cancels any previous one before replacing it, and
     * onDestroy cancels it so no tick touches views after the activity is gone.
     */
    private CountDownTimer countDownTimer;
    private static final int COUNT_DOWN_TIME = 60000; // 60秒
    private static final int COUNT_DOWN_INTERVAL = 1000; // 1秒间隔

    /**
     * Set when an agreement link opens its dialog and cleared when that dialog is agreed to or
     * cancelled, so repeated taps cannot stack several copies.
     */
    private boolean isAgreementDialogShown = false;
    /**
     * Public so the nested AgreementDialogFragment can clear the flag through its host activity
     * when it is agreed to or cancelled.
     */
    public void setAgreementDialogShown(boolean shown) {
        isAgreementDialogShown = shown;
    }
    /**
     * False means SMS code mode and true means password mode; tvSwitchLogin flips it, and the
     * login button and performLogin read it to pick which field and which request to use.
     */
    private boolean isPasswordLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_login);

        // initViews must run first because setupListeners dereferences every view field it fills.
        initViews();
        setupListeners();
    }

    private void initViews() {
        etPhone = findViewById(R.id.et_phone);
        etVerificationCode = findViewById(R.id.et_verification_code);
        etPassword = findViewById(R.id.et_password);
        btnGetCode = findViewById(R.id.btn_get_code);
        btnLogin = findViewById(R.id.btn_login);
        cbAgreement = findViewById(R.id.cb_agreement);
        tvAgreement = findViewById(R.id.tv_agreement);
        ivBack = findViewById(R.id.iv_back);
        tvSwitchLogin = findViewById(R.id.tv_switch_login);

        // 请求焦点，这样会触发软键盘显示
        etPhone.requestFocus();
        
        // 设置软键盘显示模式
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void setupListeners() {

        // ivBack is the only way out before a login completes, since onBackPressed does nothing.
        ivBack.setOnClickListener(v -> finish());

        // Each tap flips the mode and swaps which input is visible; the label then names the other
        // mode, so it reads as the way back. Hidden fields keep their text, so switching back
        // restores what was typed.
        tvSwitchLogin.setOnClickListener(v -> {
            isPasswordLogin = !isPasswordLogin;
            if (isPasswordLogin) {
                etVerificationCode.setVisibility(View.GONE);
                etPassword.setVisibility(View.VISIBLE);
                btnGetCode.setVisibility(View.GONE);
                tvSwitchLogin.setText("短信登录");
            } else {
                etVerificationCode.setVisibility(View.VISIBLE);
                etPassword.setVisibility(View.GONE);
                btnGetCode.setVisibility(View.VISIBLE);
                tvSwitchLogin.setText("密码登录");
            }
        });

        // The code button opens the slide check only for a number that passes isValidPhoneNumber;
        // the SMS request and countdown start from that dialog's success callback, not here.
        btnGetCode.setOnClickListener(v -> {
            String phone = etPhone.getText().toString().trim();
            if (isValidPhoneNumber(phone)) {
                showSlideVerificationDialog();
            } else {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            }
        });

        // Checks run in a fixed order: phone format, then agreement, then the field of the current
        // mode, so an unchecked box interrupts before a missing code or password is reported.
        btnLogin.setOnClickListener(v -> {
            String phone = etPhone.getText().toString().trim();
            if (!isValidPhoneNumber(phone)) {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!cbAgreement.isChecked()) {
                // The confirm dialog's agree path checks the box and reruns the same checks
                // through performLogin, so login continues without a second tap.
                showAgreementConfirmDialog();
                return;
            }
            
            if (isPasswordLogin) {
                // trim means a password of only spaces counts as empty, and leading or trailing
                // spaces of a real password are stripped before sending.
                String password = etPassword.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                loginWithPassword(phone, password);
            } else {
                String verificationCode = etVerificationCode.getText().toString().trim();
                if (TextUtils.isEmpty(verificationCode)) {
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                login(phone, verificationCode);
            }
        });

        // 设置用户协议和隐私政策的点击事件
        String agreementText = "我已阅读并同意《用户协议》和《隐私政策》";
        // Span offsets index into agreementText: 7 to 13 (end exclusive) covers the first
        // bracketed title with its brackets, and 14 to 20 the second, skipping the joining
        // character at 13. Editing the text means recomputing both ranges.
        SpannableString spannableString = new SpannableString(agreementText);

        // 用户协议点击区域 7-13
        ClickableSpan userAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The flag stops a second tap from stacking another agreement dialog; it stays set
                // until that dialog calls setAgreementDialogShown(false).
                if (isAgreementDialogShown) return;
                isAgreementDialogShown = true;
                showAgreementDialog("https://www.company.example/about/agreement.html", "用户协议");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the link without underline or shadow in the accent color instead of the
                // default link style.
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.clearShadowLayer();  // 去掉文字阴影
                ds.setColor(Color.parseColor("#FF3366")); // 修改为 #FF3366

                
            }
        };

        // 隐私政策点击区域 14-20
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Same guard as the user agreement span and the same shared flag, so only one of
                // the two pages can be open at a time.
                if (isAgreementDialogShown) return;
                isAgreementDialogShown = true;
                showAgreementDialog("https://www.company.example/about/privacy.html", "隐私政策");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.clearShadowLayer();  // 去掉文字阴影
                ds.setColor(Color.parseColor("#FF3366")); // 修改为 #FF3366

            }
        };

        // 设置不同的ClickableSpan
        spannableString.setSpan(userAgreementSpan, 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacySpan, 14, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvAgreement.setText(spannableString);
        // LinkMovementMethod is what routes taps to the ClickableSpans; without it the spans draw
        // but never fire. The transparent highlight hides the tap flash.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        tvAgreement.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Repeats the login button's checks except the agreement one, because its only caller, the
     * confirm dialog's agree path, has just checked the box. It rereads all fields, so the current
     * field values are used.
     */
    private void performLogin() {
        String phone = etPhone.getText().toString().trim();
        if (!isValidPhoneNumber(phone)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (isPasswordLogin) {
            String password = etPassword.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                return;
            }
            loginWithPassword(phone, password);
        } else {
            String verificationCode = etVerificationCode.getText().toString().trim();
            if (TextUtils.isEmpty(verificationCode)) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }
            login(phone, verificationCode);
        }
    }

    private void showSlideVerificationDialog() {
        // The listener is attached after newInstance and before show. The phone field is read
        // again at success time, so the number sent is the field's content at that moment.
        SlideVerificationDialogFragment dialog = SlideVerificationDialogFragment.newInstance();
        dialog.setOnVerificationListener(new SlideVerificationDialogFragment.OnVerificationListener() {
            @Override
            public void onVerificationSuccess() {
                String phone = etPhone.getText().toString().trim();
                requestVerificationCode(phone);
                // The countdown starts right after the request is queued and does not wait for the
                // server's answer, so the button stays locked for 60 seconds even if sending
                // fails.
                startCountDown();
                
            }

            @Override
            public void onVerificationCancelled() {
                // 用户取消验证
            }
        });
        dialog.show(getSupportFragmentManager(), "SlideVerification");
    }

    /**
     * The length check comes first, so charAt(1) is never reached on a short string; an empty
     * string fails there. Example: 13812345678 passes, 12812345678 fails on its second digit, and
     * 1381234567a fails isDigitsOnly.
     */
    private boolean isValidPhoneNumber(String phone) {
        // 中国手机号验证：
        // 1. 11位数字
        // 2. 以1开头
        // 3. 第二位数字在3-9之间
        return phone.length() == 11
                && TextUtils.isDigitsOnly(phone)
                && phone.startsWith("1")
                && phone.charAt(1) >= '3'
                && phone.charAt(1) <= '9';
    }

    private void requestVerificationCode(String phone) {
        // Posts act=send with the phone asynchronously. The reply body is JSON whose data field
        // holds an encrypted string; AESDecryption.safeDecrypt decrypts it and the result is
        // parsed again. A success of 1 means the code was sent; any other value shows the server's
        // msg.
        Forest.post(ApiConfig.getApiUrl("sms"))
                .addBody("act", "send")
                .addBody("phone", phone)
                .async()
                .onSuccess((data, request, response) -> {
                    try {
                        String encryptedData = new JSONObject(data.toString()).getString("data");

                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject jsonResponse = new JSONObject(decryptedData);

                        if (jsonResponse.getInt("success") == 1) {
                            // Callbacks post toasts through runOnUiThread so they reach the main
                            // thread whatever thread the callback runs on.
                            runOnUiThread(() ->
                                    Toast.makeText(this, "验证码已发送", Toast.LENGTH_SHORT).show());
                        } else {
                            String errorMsg = jsonResponse.optString("msg");
                            runOnUiThread(() ->
                                    Toast.makeText(this, "发送失败: " + errorMsg, Toast.LENGTH_SHORT).show());
                        }
                    } catch (JSONException e) {
                        // Only JSONException is caught: a missing data or success key, or
                        // decrypted text that is not JSON, ends here with a parse-failure toast.
                        runOnUiThread(() ->
                                Toast.makeText(this, "解析响应失败", Toast.LENGTH_SHORT).show());
                    }
                })
                .onError((ex, request, response) -> {
                    // Transport failures land here without detail, and the countdown that already
                    // started keeps running.
                    runOnUiThread(() ->
                            Toast.makeText(this, "网络请求失败", Toast.LENGTH_SHORT).show());
                })
                .execute();
    }

    private void startCountDown() {
        btnGetCode.setEnabled(false);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // onTick shows the whole seconds left by integer division, e.g. 45500 ms left shows 45;
        // onFinish re-enables the button and restores its label.
        countDownTimer = new CountDownTimer(COUNT_DOWN_TIME, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                btnGetCode.setText((millisUntilFinished / 1000) + "秒");
            }

            @Override
            public void onFinish() {
                btnGetCode.setEnabled(true);
                btnGetCode.setText("获取验证码");
            }
        }.start();
    }

    private void login(String phone, String verificationCode) {
        // 获取设备信息
        String brand = Build.BRAND.toLowerCase();
        // Brand and manufacturer are lowercased and joined with the release into the from field,
        // e.g. brand abc, manufacturer def and release 13 give android_abc_def_13.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String androidVersion = Build.VERSION.RELEASE;

        // 打印设备信息
        Log.d("LoginDialogActivity", "设备厂商: " + brand + ", 制造商: " + manufacturer + ", 安卓版本: " + androidVersion);

        // SMS login posts act=reg with phone and code to the member endpoint; the reply is
        // unwrapped the same way as the SMS send reply, by decrypting its data field.
        Forest.post(ApiConfig.getApiUrl("member"))
                .addBody("act", "reg")
                .addBody("from", "android_" + brand + "_" + manufacturer + "_" + androidVersion)
                .addBody("phone", phone)
                .addBody("code", verificationCode)
                .async()
                .onSuccess((data, request, response) -> {
                    try {
                        String responseData = data.toString();
                        String encryptedData = new JSONObject(responseData).getString("data");
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject jsonResponse = new JSONObject(decryptedData);
                        Log.d("LoginResponse", "Response success: " + jsonResponse.optInt("success"));

                        if (jsonResponse.getInt("success") == 1) {
                            // Inside the decrypted reply, data is an object. nid and access_token
                            // are required, and a missing one throws JSONException, reported as a
                            // parse failure; the other fields fall back to empty strings and point
                            // falls back to 0.
                            JSONObject userData = jsonResponse.getJSONObject("data");
                            String nid = userData.getString("nid");
                            String sex = userData.optString("sex", ""); // 使用optString处理可能缺失的字段
                            String access_token = userData.getString("access_token");
                            String avatarUrl = userData.optString("avatar", "");
                            String nickname = userData.optString("nickname", "");
                            String province = userData.optString("province", "");
                            String city = userData.optString("city", "");
                            String point = userData.optString("point", "0"); // 获取积分，默认为0

                            // 保存用户信息到 SharedPreferences
                            SharedPreferences.Editor editor = getSharedPreferences("user_info", MODE_PRIVATE).edit();
                            // apply updates the in-memory preferences at once and writes to disk
                            // in the background, so the next activity already sees these values.
                            editor.putString("nid", nid);
                            editor.putString("sex", sex);
                            editor.putString("nickname", nickname);
                            editor.putString("avatar_url", avatarUrl);
                            editor.putString("access_token", access_token);
                            editor.putString("province", province);
                            editor.putString("city", city);
                            editor.putString("point", point);
                            editor.apply();

                            // Navigation runs on the main thread: an empty sex, including one
                            // defaulted because the key was absent, sends the user to
                            // ProfileStep1Activity; otherwise MainActivity opens.
                            runOnUiThread(() -> {
                                // 判断性别是否为空，如果为空则跳转到引导页面
                                if (TextUtils.isEmpty(sex)) {
                                    Intent intent = new Intent(LoginDialogActivity.this, ProfileStep1Activity.class);
                                    startActivity(intent);
                                } else {
                                    // 检查是否从设置页面进入
                                    boolean isFromSettings = "true".equals(getIntent().getStringExtra("from_settings"));
                                    
                                    // When the screen was launched with from_settings set to the
                                    // string true, CLEAR_TOP with NEW_TASK clears the activities
                                    // above an existing MainActivity instead of stacking another
                                    // one on top.
                                    if (isFromSettings) {
                                        // 从设置页面进入，返回到MainActivity
                                        Intent intent = new Intent(LoginDialogActivity.this, MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    } else {
                                        // 正常流程
                                        startActivity(new Intent(LoginDialogActivity.this, MainActivity.class));
                                    }
                                }
                                // finish runs in every success branch, so the login screen never
                                // stays behind the next screen.
                                finish();
                            });
                        } else {
                            // Any success value other than 1 shows the server's msg, which is an
                            // empty string if the key is absent.
                            String errorMsg = jsonResponse.optString("msg");
                            runOnUiThread(() ->
                                    Toast.makeText(this, "登录失败: " + errorMsg, Toast.LENGTH_SHORT).show());
                        }
                    } catch (JSONException e) {
                        runOnUiThread(() -> Toast.makeText(this, "解析响应失败", Toast.LENGTH_SHORT).show());
                    }
                })
                .onError((ex, request, response) -> {
                    runOnUiThread(() -> Toast.makeText(this, "网络请求失败", Toast.LENGTH_SHORT).show());
                })
                .execute();
    }

    /**
     * Same flow as login but posts act=login with psw. Here sex and avatar are read with
     * getString, so a reply without them fails as a parse error. point is not written, so a value
     * stored by an earlier login stays in the preferences.
     */
    private void loginWithPassword(String phone, String password) {
        // 获取设备信息
        String brand = Build.BRAND.toLowerCase();
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String androidVersion = Build.VERSION.RELEASE;

        Log.d("LoginDialogActivity", "设备厂商: " + brand + ", 制造商: " + manufacturer + ", 安卓版本: " + androidVersion);

        Forest.post(ApiConfig.getApiUrl("member"))
                .addBody("act", "login")
                .addBody("from", "android_" + brand + "_" + manufacturer + "_" + androidVersion)
                .addBody("phone", phone)
                .addBody("psw", password)
                .async()
                .onSuccess((data, request, response) -> {
                    try {
                        String responseData = data.toString();
                        String encryptedData = new JSONObject(responseData).getString("data");
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject jsonResponse = new JSONObject(decryptedData);
                        Log.d("LoginResponse", "Response success: " + jsonResponse.optInt("success"));

                        if (jsonResponse.getInt("success") == 1) {
                            JSONObject userData = jsonResponse.getJSONObject("data");
                            String nid = userData.getString("nid");
                            String sex = userData.getString("sex");
                            String access_token = userData.getString("access_token");
                            String avatarUrl = userData.getString("avatar");
                            String nickname = userData.optString("nickname", "");
                            String province = userData.optString("province", "");
                            String city = userData.optString("city", "");

                            SharedPreferences.Editor editor = getSharedPreferences("user_info", MODE_PRIVATE).edit();
                            editor.putString("nid", nid);
                            editor.putString("sex", sex);
                            editor.putString("nickname", nickname);
                            editor.putString("avatar_url", avatarUrl);
                            editor.putString("access_token", access_token);
                            editor.putString("province", province);
                            editor.putString("city", city);
                            editor.apply();

                            runOnUiThread(() -> {
                                // Same routing as the SMS path; sex comes from getString here, so
                                // it is empty only when the server sends it empty.
                                if (TextUtils.isEmpty(sex)) {
                                    Intent intent = new Intent(LoginDialogActivity.this, ProfileStep1Activity.class);
                                    startActivity(intent);
                                } else {
                                    // 检查是否从设置页面进入
                                    boolean isFromSettings = "true".equals(getIntent().getStringExtra("from_settings"));
                                    
                                    if (isFromSettings) {
                                        // 从设置页面进入，返回到MainActivity
                                        Intent intent = new Intent(LoginDialogActivity.this, MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    } else {
                                        // 正常流程
                                        startActivity(new Intent(LoginDialogActivity.this, MainActivity.class));
                                    }
                                }
                                finish();
                            });
                        } else {
                            String errorMsg = jsonResponse.optString("msg");
                            runOnUiThread(() ->
                                    Toast.makeText(this, "登录失败: " + errorMsg, Toast.LENGTH_SHORT).show());
                        }
                    } catch (JSONException e) {
                        runOnUiThread(() -> Toast.makeText(this, "解析响应失败", Toast.LENGTH_SHORT).show());
                    }
                })
                .onError((ex, request, response) -> {
                    runOnUiThread(() -> Toast.makeText(this, "网络请求失败", Toast.LENGTH_SHORT).show());
                })
                .execute();
    }

    private void showAgreementConfirmDialog() {
        // Agreeing checks the box first so that performLogin, which skips the agreement check,
        // proceeds; disagreeing leaves the box and fields untouched.
        AgreementConfirmDialogFragment dialog = new AgreementConfirmDialogFragment();
        dialog.setOnAgreementListener(new AgreementConfirmDialogFragment.OnAgreementListener() {
            @Override
            public void onAgree() {
                cbAgreement.setChecked(true);
                performLogin();
            }

            @Override
            public void onDisagree() {
                // 不同意后不做任何操作
            }
        });
        dialog.show(getSupportFragmentManager(), "AgreementConfirmDialog");
    }

    private void showAgreementDialog(String url, String title) {
        // Shown from the span handlers after they set isAgreementDialogShown; the fragment clears
        // the flag again.
        AgreementDialogFragment dialog = AgreementDialogFragment.newInstance(url, title);
        dialog.show(getSupportFragmentManager(), "AgreementDialog");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks from updating btnGetCode after the activity is destroyed,
        // and the reference is dropped.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Left empty so the system back key does nothing here.
     */
    @Override
    public void onBackPressed() {
        // 禁用返回键
    }

    /**
     * Asks the user to accept the terms before logging in; each button reports to the listener, if
     * one is set, then dismisses.
     */
    public static class AgreementConfirmDialogFragment extends DialogFragment {

        /**
         * Held only in a field, not in the arguments, so a fragment the system recreates has no
         * listener and its buttons merely dismiss.
         */
        private OnAgreementListener listener;

        public interface OnAgreementListener {
            void onAgree();
            void onDisagree();
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_agreement_confirm, container, false);

            Button btnAgree = view.findViewById(R.id.btn_agree);
            Button btnDisagree = view.findViewById(R.id.btn_disagree);

            btnAgree.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAgree();
                }
                dismiss();
            });

            btnDisagree.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onDisagree();
                }
                dismiss();
            });

            return view;
        }

        @Override
        public void onStart() {
            super.onStart();
            // getDialog is null when the fragment is used without a dialog. Otherwise the window
            // is widened to 85 percent of the screen width, e.g. 1080 pixels gives 918, with the
            // height fitting the content.
            if (getDialog() != null) {
                Window window = getDialog().getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
            }
        }

        public void setOnAgreementListener(OnAgreementListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Shows an agreement page in a WebView under a title; agreeing dismisses it and clears the
     * host's flag, while disagreeing closes the whole app.
     */
    public static class AgreementDialogFragment extends DialogFragment {
        private static final String ARG_URL = "url";
        private static final String ARG_TITLE = "title";

        /**
         * url and title travel in the arguments Bundle, so they survive the fragment being
         * recreated, unlike constructor arguments.
         */
        public static AgreementDialogFragment newInstance(String url, String title) {
            AgreementDialogFragment fragment = new AgreementDialogFragment();
            Bundle args = new Bundle();
            args.putString(ARG_URL, url);
            args.putString(ARG_TITLE, title);
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_agreement, container, false);
            WebView webView = view.findViewById(R.id.webview_agreement);
            Button btnAgree = view.findViewById(R.id.btn_agree);
            Button btnDisagree = view.findViewById(R.id.btn_disagree);
            TextView tvTitle = view.findViewById(R.id.tv_dialog_title);

            // With no arguments the title stays as laid out and nothing loads, but the buttons
            // still work.
            if (getArguments() != null) {
                String url = getArguments().getString(ARG_URL);
                String title = getArguments().getString(ARG_TITLE);
                tvTitle.setText(title);

                // A plain WebViewClient keeps link taps inside this WebView instead of handing
                // them to an external browser.
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl(url);
            }

            // Dismissing does not trigger onCancel, so the flag is cleared here explicitly;
            // otherwise the agreement links would keep ignoring taps. The cast requires the host
            // to be LoginDialogActivity.
            btnAgree.setOnClickListener(v -> {
                dismiss();
                LoginDialogActivity activity = (LoginDialogActivity) requireActivity();
                activity.setAgreementDialogShown(false);
            });

            // finishAffinity closes this task's activities, and System.exit(0) then ends the
            // process.
            btnDisagree.setOnClickListener(v -> {
                // 不同意时直接退出
                getActivity().finishAffinity();
                System.exit(0);
            });

            return view;
        }

        @Override
        public void onStart() {
            super.onStart();
            if (getDialog() != null) {
                Window window = getDialog().getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                // Sized to 90 percent of screen width and 60 percent of screen height, e.g. 1080
                // by 2400 pixels gives 972 by 1440.
                params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
                params.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.6);
                window.setAttributes(params);
            }
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            // A back press or an outside touch cancels the dialog; the instanceof check clears the
            // flag only when the host is this activity, and does nothing without a host.
            super.onCancel(dialog);
            if (getActivity() instanceof LoginDialogActivity) {
                ((LoginDialogActivity) getActivity()).setAgreementDialogShown(false);
            }
        }
    }
}
