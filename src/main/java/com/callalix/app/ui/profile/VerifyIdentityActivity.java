/*
 * Collects a real name and an ID card number, checks them on the device, and confirms them with
 * the server. Once they pass, it shows a consent dialog, then a camera-based face capture. The
 * Next button is enabled only while both fields are non-empty and the agreement box is checked. A
 * click runs local validation and then an async POST. Success opens the consent dialog; agreeing
 * checks camera permission and opens a full-screen dialog driven by FaceRecognitionHelper. Each
 * photo taken is compressed and uploaded as a multipart request, and any server refusal is stored
 * in photoRejection. When capture completes, that field decides between the success and failure
 * screens. Paths that stop the flow early, such as declining, a denied permission or cancelling,
 * re-enable the Next button, which is disabled once the first request starts.
 */
package com.callalix.app.ui.profile;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.FaceRecognitionHelper;
import com.callalix.app.utils.ImageCompressor;
import com.callalix.app.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen's state lives in the view fields and in photoFile and photoRejection, which carry
 * data from the camera and network callbacks back to the completion handler.
 */
public class VerifyIdentityActivity extends AppCompatActivity {

    private EditText etName;
    private EditText etIdCard;
    private CheckBox cbAgree;
    private Button btnNext;
    private ImageView ivBack;
    /**
     * Kept as a field, not a local, so the listener callbacks built in showFaceRecognitionDialog
     * can dismiss it after the method has returned.
     */
    private Dialog faceRecognitionDialog;

    // 请求相机权限的请求码
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
    /**
     * A new helper is created each time the face dialog is shown; the field only points at the
     * latest one.
     */
    private FaceRecognitionHelper faceRecognitionHelper;
    // 存储最近拍摄的照片文件
    private File photoFile;
    /** The message of a face photo that the server refused; set off the main thread. */
    private volatile String photoRejection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_identity);

        // Views must be bound before listeners are attached, since setupListeners dereferences
        // every field that initViews fills.
        initViews();
        setupListeners();
    }

    private void initViews() {
        etName = findViewById(R.id.et_name);
        etIdCard = findViewById(R.id.et_id_card);
        cbAgree = findViewById(R.id.cb_agree);
        btnNext = findViewById(R.id.btn_next);
        ivBack = findViewById(R.id.iv_back); // 初始化返回箭头
    }

    private void setupListeners() {
        // 返回箭头点击事件
        ivBack.setOnClickListener(v -> finish()); // 点击返回箭头时关闭当前Activity

        // 监听输入框变化
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateNextButtonState();
            }
        };

        // One watcher serves both fields, so an edit in either recomputes the button state from
        // all three inputs.
        etName.addTextChangedListener(textWatcher);
        etIdCard.addTextChangedListener(textWatcher);

        // 监听同意协议勾选状态
        cbAgree.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updateNextButtonState();
        });

        // 下一步按钮点击事件
        btnNext.setOnClickListener(v -> {
            validateIdentityInfo();
        });
    }

    /**
     * 更新"下一步"按钮的启用状态
     */
    private void updateNextButtonState() {
        // Trimming makes whitespace-only input count as empty. This only gates the button; name
        // and number format are checked later, on click.
        boolean isNameValid = !TextUtils.isEmpty(etName.getText().toString().trim());
        boolean isIdCardValid = !TextUtils.isEmpty(etIdCard.getText().toString().trim());
        boolean isAgreed = cbAgree.isChecked();

        // The button is enabled only when all three conditions hold; it is recomputed on every
        // text edit and checkbox change.
        btnNext.setEnabled(isNameValid && isIdCardValid && isAgreed);
    }

    /**
     * 身份证号验证（格式、出生日期及校验码）
     * @param idCard 身份证号
     * @return 是否有效
     */
    private boolean checkIdCard(String idCard) {
        // 验证格式：18位，前17位为数字，最后一位可以是数字或X/x
        if (!idCard.matches("^\\d{17}[\\dXx]$")) {
            // The pattern fixes the length at 18 characters, so the fixed substring and charAt
            // offsets below cannot go out of range.
            return false;
        }

        // 验证出生日期
        try {
            // Characters 6 to 13 hold the birth date as YYYYMMDD; for "19900215" this gives year
            // 1990, month 2, day 15.
            String birthdate = idCard.substring(6, 14);
            int year = Integer.parseInt(birthdate.substring(0, 4));
            int month = Integer.parseInt(birthdate.substring(4, 6));
            int day = Integer.parseInt(birthdate.substring(6, 8));

            // Years outside 1900 to 2100 are rejected before the day-per-month checks, which only
            // cap the day for February and the 30-day months.
            if (year < 1900 || year > 2100) return false;
            if (month < 1 || month > 12) return false;
            if (day < 1 || day > 31) return false;

            // 验证日期合法性
            if (month == 2) {
                // 闰年判断
                boolean isLeapYear = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
                // For example, 2000 is divisible by 400 and allows February 29, while 1900 is
                // divisible by 100 but not 400 and rejects it.
                if (day > (isLeapYear ? 29 : 28)) {
                    return false;
                }
            } else if (month == 4 || month == 6 || month == 9 || month == 11) {
                if (day > 30) {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }

        // 验证校验码（18位）
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        // The remainder of the weighted sum indexes this array to give the expected last
        // character.
        char[] checkCodes = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

        int sum = 0;
        // Only the first 17 digits are weighted; getNumericValue turns '0' to '9' into 0 to 9, and
        // the pattern already guarantees digits here.
        for (int i = 0; i < 17; i++) {
            sum += Character.getNumericValue(idCard.charAt(i)) * weights[i];
        }

        // Worked example: a weighted sum of 189 gives 189 % 11 = 2, so the last character must be
        // 'X'.
        int mod = sum % 11;
        // Uppercasing lets a lowercase 'x' in the input match the 'X' entry.
        char lastChar = Character.toUpperCase(idCard.charAt(17));
        return lastChar == checkCodes[mod];
    }

    /**
     * 验证中国姓氏是否合法
     * 包括百家姓、单姓和复姓
     *
     * @param name 姓名
     * @return 是否为合法姓氏
     */
    private boolean isValidSurname(String name) {
        // 百家姓及其他常见姓氏列表
        String[] surnames = {
                "佐", "迪", "卡", "子", "可", "闪", "铁", "覃", "兰",
                "曲", "芦", "麦", "苟", "隋", "丛", "苑", "迟", "邝", "官",
                "南", "原", "栗", "谌", "粟", "冼", "楼", "盘", "位", "仝",
                "豆", "朴", "练", "漆", "晋", "初", "门", "敬", "普", "鹿",
                "邸", "辜", "阿", "母", "修", "鲜", "战", "玉", "银", "宾",
                "呼", "揭", "尉", "冶", "斯", "檀", "衣", "信", "展", "智",
                "奉", "植", "尧", "闭", "由", "亓", "尘", "来", "五", "纳",
                "腾", "区", "但", "赫", "卿", "闫", "楚", "随", "仲孙",
                "公孙", "申屠", "太叔", "单于", "淳于", "濮阳",
                "宗政", "公冶", "澹台", "公羊", "尉迟", "皇甫",
                "赫连", "东方", "闻人", "诸葛", "夏侯", "欧阳",
                "上官", "司马", "万俟", "司寇", "亓官", "司空",
                "司徒", "闾丘", "鲜于", "慕容", "长孙", "宇文",
                "钟离", "令狐", "闫法", "晋楚", "谷粱", "宰父",
                "夹谷", "拓跋", "公良", "壤驷", "乐正", "漆雕",
                "公西", "巫马", "端木", "颛孙", "子车", "呼延",
                "南门", "东郭", "百里", "段干", "微生", "羊舌",
                "西门", "东门", "左丘", "梁丘", "南宫", "佟", "阳",
                "爱", "年", "笪", "谯", "哈", "墨", "赏", "伯", "佴", "佘",
                "牟", "商", "琴", "有", "后", "况", "亢", "缑", "帅", "岳",
                "海", "归", "钦", "涂", "鄢", "汝", "督", "仉", "辕", "轩",
                "公", "桓", "益", "盖", "逯", "权", "竺", "游", "红", "荆",
                "後", "查", "相", "蒯", "关", "巢", "丰", "须", "鞠", "养",
                "乜", "沙", "毋", "曾", "空", "饶", "简", "那", "阚", "辛",
                "訾", "冷", "融", "敖", "勾", "晁", "聂", "厍", "巩", "师",
                "隆", "夔", "越", "蔚", "利", "沃", "殳", "欧", "东", "阙",
                "禄", "广", "寇", "文", "国", "匡", "弘", "满", "耿", "都",
                "步", "衡", "居", "暨", "终", "庾", "廖", "戈", "慎", "易",
                "古", "向", "容", "鱼", "艾", "宦", "习", "茹", "连", "慕",
                "充", "阎", "瞿", "柴", "晏", "庄", "别", "温", "农", "尚",
                "浦", "郏", "冀", "燕", "扈", "边", "通", "寿", "牛", "濮",
                "桂", "桑", "璩", "舄", "雍", "郦", "宰", "冉", "堵", "扶",
                "申", "姬", "逄", "劳", "贡", "谭", "翟", "党", "莘", "闻",
                "双", "苍", "能", "胥", "欎", "阴", "乔", "池", "蒙", "屠",
                "蔺", "卓", "赖", "籍", "咸", "索", "鄂", "从", "邰", "蒲",
                "怀", "白", "宿", "印", "薄", "蓟", "黎", "郜", "韶", "司",
                "幸", "叶", "龙", "束", "詹", "景", "刘", "符", "武", "祖",
                "戎", "厉", "钭", "甘", "暴", "栾", "仇", "宁", "宫", "伊",
                "仲", "秋", "仰", "班", "郗", "全", "蓬", "宓", "侯", "车",
                "谷", "山", "隗", "牧", "弓", "巴", "焦", "乌", "巫", "富",
                "段", "井", "松", "糜", "邴", "汲", "靳", "储", "羿", "芮",
                "封", "家", "麴", "甄", "惠", "於", "羊", "荀", "翁", "荣",
                "陆", "裴", "滑", "邢", "嵇", "程", "龚", "钮", "吉", "崔",
                "石", "左", "诸", "包", "洪", "杭", "单", "郁", "邓", "贲",
                "宣", "丁", "宗", "应", "解", "干", "缪", "裘", "房", "经",
                "莫", "卢", "管", "昝", "柯", "支", "万", "虞", "霍", "凌",
                "胡", "樊", "田", "蔡", "夏", "高", "骆", "邱", "徐", "钟",
                "刁", "林", "盛", "梅", "郭", "颜", "童", "江", "危", "娄",
                "路", "贾", "强", "麻", "季", "席", "闵", "蓝", "阮", "杜",
                "梁", "董", "祝", "项", "屈", "舒", "纪", "熊", "庞", "茅",
                "宋", "谈", "戴", "成", "伏", "计", "臧", "明", "贝", "米",
                "狄", "禹", "毛", "祁", "汪", "湛", "邵", "姚", "尹", "萧",
                "穆", "和", "黄", "平", "孟", "顾", "卜", "元", "余", "伍",
                "康", "齐", "卞", "皮", "傅", "时", "于", "乐", "常", "安",
                "邬", "郝", "毕", "罗", "殷", "滕", "汤", "倪", "贺", "雷",
                "薛", "岑", "廉", "费", "唐", "史", "鲍", "酆", "柳", "袁",
                "任", "俞", "方", "花", "凤", "苗", "马", "昌", "韦", "鲁",
                "郎", "彭", "范", "奚", "葛", "潘", "苏", "云", "章", "窦",
                "水", "柏", "喻", "邹", "谢", "戚", "姜", "陶", "魏", "金",
                "华", "严", "曹", "孔", "张", "施", "吕", "何", "许", "尤",
                "秦", "朱", "杨", "韩", "沈", "蒋", "卫", "褚", "陈", "冯",
                "王", "郑", "吴", "周", "李", "孙", "钱", "赵"};

        // 首先检查单字姓
        if (name.length() > 0) {
            // Only the first character is compared here, so only the single-character entries in
            // the list can match in this loop.
            String singleSurname = name.substring(0, 1);
            for (String surname : surnames) {
                if (surname.equals(singleSurname)) {
                    return true;
                }
            }
        }

        // 然后检查复姓
        if (name.length() >= 2) {
            // Two-character prefixes are compared only against entries longer than one character.
            String doubleSurname = name.substring(0, 2);
            for (String surname : surnames) {
                if (surname.length() > 1 && surname.equals(doubleSurname)) {
                    return true;
                }
            }
        }

        // 再检查三字复姓
        if (name.length() >= 3) {
            String tripleSurname = name.substring(0, 3);
            for (String surname : surnames) {
                if (surname.length() > 2 && surname.equals(tripleSurname)) {
                    return true;
                }
            }
        }

        // Reached when no prefix matches, and also for an empty name, which skips every branch.
        return false;
    }

    /**
     * 校验姓名是否只包含中文
     * @param name 姓名
     * @return 是否只包含中文
     */
    private boolean isChineseNameOnly(String name) {
        // 使用正则表达式检查是否只包含中文字符
        return name.matches("^[\\u4e00-\\u9fa5]+$");
    }

    /**
     * Checks run in a fixed order: Chinese-only characters, length of at least two, known surname,
     * then the ID card. The first failure shows a toast and returns without disabling the button.
     */
    private void validateIdentityInfo() {
        String name = etName.getText().toString().trim();
        String idCard = etIdCard.getText().toString().trim();

        // 验证姓名是否只包含中文
        if (!isChineseNameOnly(name)) {
            Toast.makeText(this, "请输入正确的真实姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        // 验证姓名
        if (name.length() < 2 ) {
            Toast.makeText(this, "请输入正确的真实姓名", Toast.LENGTH_SHORT).show();
            return;
        }

        // 验证姓氏是否合法
        if (!isValidSurname(name)) {
            Toast.makeText(this, "请输入正确的真实姓名", Toast.LENGTH_SHORT).show();
            return;
        }

        // 验证身份证号
        if (!checkIdCard(idCard)) {
            // The rejected ID number is written to the debug log before the toast.
            Logger.d("VerifyIdentityActivity", "身份证号验证失败: " + idCard);
            Toast.makeText(this, "请输入正确的身份证号码", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled while the request is in flight so repeat clicks cannot send duplicate
        // submissions. Each failure outcome below re-enables it, while success moves on to the
        // consent dialog instead.
        btnNext.setEnabled(false);

        SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
        // Falls back to an empty token when none is stored; the request is still sent with it.
        String accessToken = sharedPreferences.getString("access_token", "");

        // The call is asynchronous; both callbacks hand their UI work to runOnUiThread before
        // touching views.
        Forest.post(ApiConfig.getApiUrl("member"))
                .addBody("act", "verify")
                .addBody("access_token", accessToken)
                .addBody("realname", name)
                .addBody("idcard", idCard)
                .async()
                .onSuccess((data, request, response) -> {
                    try {
                        // 解析加密的响应数据
                        JSONObject encryptedRes = new JSONObject(data.toString());
                        // The response wraps an encrypted "data" string, which is decrypted into
                        // JSON carrying success and msg fields.
                        String encryptedData = encryptedRes.getString("data");
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);

                        // 打印解密后的数据到控制台
                        Logger.d("VerifyIdentityActivity", "身份证验证响应数据: " + decryptedData);

                        JSONObject jsonObject = new JSONObject(decryptedData);
                        // getInt and getString throw JSONException when a key is missing, which
                        // lands in the parse-error branch and re-enables the button.
                        int success = jsonObject.getInt("success");
                        String msg = jsonObject.getString("msg");

                        runOnUiThread(() -> {
                            // Only a value of exactly 1 counts as success; any other value shows
                            // the server's msg text.
                            if (success == 1) {
                                // 显示授权声明对话框
                                showAuthorizationDialog();
                            } else {
                                Toast.makeText(VerifyIdentityActivity.this, msg, Toast.LENGTH_SHORT).show();
                                // 请求失败，重新启用按钮
                                btnNext.setEnabled(true);
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(() -> {
                            Toast.makeText(VerifyIdentityActivity.this, "数据解析错误", Toast.LENGTH_SHORT).show();
                            btnNext.setEnabled(true);
                        });
                    }
                })
                .onError((e, request, response) -> {
                    Logger.e("VerifyIdentityActivity", "身份证验证请求失败: " + e.getMessage());
                    runOnUiThread(() -> {
                        Toast.makeText(VerifyIdentityActivity.this, "网络请求失败: " + e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                        btnNext.setEnabled(true);
                    });
                })
                .execute();
    }

    private void showAuthorizationDialog() {
        // The consent dialog sits between the server check and the camera step; only its agree
        // button leads on to face capture.
        Dialog dialog = new Dialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_authorization, null);
        dialog.setContentView(view);

        // 设置对话框宽度为屏幕宽度的80%
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // The width is 80 percent of the screen, so a 1080-pixel-wide display gives an
            // 864-pixel dialog.
            layoutParams.width = (int) (displayMetrics.widthPixels * 0.8);
            window.setAttributes(layoutParams);
            // Replaces the window's default background with a transparent one.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // 设置对话框不可取消
        dialog.setCanceledOnTouchOutside(false);
        // Back presses and outside touches cannot close it, so the user must choose a button, and
        // each button takes care of the Next button state.
        dialog.setCancelable(false);

        Button btnThinking = view.findViewById(R.id.btn_thinking);
        Button btnAgree = view.findViewById(R.id.btn_agree);

        btnThinking.setOnClickListener(v -> {
            // Declining closes the dialog and allows a new submission, which repeats the server
            // check from the start.
            dialog.dismiss();
            // 重新启用下一步按钮
            btnNext.setEnabled(true);
        });

        btnAgree.setOnClickListener(v -> {
            dialog.dismiss();
            // 检查相机权限
            checkCameraPermissionAndShowFaceRecognition();
        });

        dialog.show();

        Logger.d("VerifyIdentityActivity", "显示授权声明对话框");
    }

    private void checkCameraPermissionAndShowFaceRecognition() {
        // When permission is missing, the request's answer arrives later in
        // onRequestPermissionsResult, which either opens the face dialog or re-enables the button.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 申请相机权限
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST_CODE);
        } else {
            // 已有权限，显示人脸识别对话框
            showFaceRecognitionDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array is treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 相机权限已获得，显示人脸识别对话框
                showFaceRecognitionDialog();
            } else {
                // 相机权限被拒绝
                Toast.makeText(this, "需要相机权限才能进行人脸识别", Toast.LENGTH_SHORT).show();
                // 重新启用下一步按钮
                btnNext.setEnabled(true);
            }
        }
    }
    private void showFaceRecognitionDialog() {
        // 创建全屏对话框
        faceRecognitionDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_face_recognition, null);
        faceRecognitionDialog.setContentView(dialogView);

        // 设置对话框不可取消
        faceRecognitionDialog.setCanceledOnTouchOutside(false);
        faceRecognitionDialog.setCancelable(false);

        // 获取视图
        TextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
        FrameLayout cameraPreview = dialogView.findViewById(R.id.camera_preview);
        TextView tvCountdown = dialogView.findViewById(R.id.tv_countdown);
        TextView tvFaceHint = dialogView.findViewById(R.id.tv_face_hint);

        // 取消按钮点击事件
        tvCancel.setOnClickListener(v -> {
            faceRecognitionDialog.dismiss();
            // 重新启用下一步按钮
            btnNext.setEnabled(true);
        });

        // 创建相机预览
        SurfaceView surfaceView = new SurfaceView(this);
        // The SurfaceView is placed inside the preview frame and handed to the helper, which uses
        // it for the camera preview.
        cameraPreview.addView(surfaceView);

        // 存储拍摄的照片文件
        List<File> photoFiles = new ArrayList<>();

        // 初始化人脸识别助手
        faceRecognitionHelper = new FaceRecognitionHelper(this, surfaceView, tvCountdown);

        // 设置人脸提示文本框
        faceRecognitionHelper.setFaceHintTextView(tvFaceHint);

        // 设置参数
        faceRecognitionHelper.setCountdownDuration(5000); // 5秒倒计时
        faceRecognitionHelper.setMaxPhotoCount(3); // 最多拍摄3张照片
        faceRecognitionHelper.setPhotoInterval(2000); // 2秒间隔

        // The helper reports each photo, an error, or completion through this listener. Completion
        // reads photoRejection, which the uploads started in onPhotoTaken may have set.
        faceRecognitionHelper.setOnFaceRecognitionListener(new FaceRecognitionHelper.OnFaceRecognitionListener() {
            @Override
            public void onPhotoTaken(File photoFile) {
                // The newest photo becomes the shared photoFile, which the upload method reads and
                // may replace with a compressed copy.
                VerifyIdentityActivity.this.photoFile = photoFile;
                photoFiles.add(photoFile); // 存储照片文件
                // The 3 here mirrors setMaxPhotoCount(3), so both must change together to keep the
                // hint logic consistent.
                int remaining = 3 - photoFiles.size();
                if (remaining > 0) {
                    // 还有剩余照片，继续拍摄
                    runOnUiThread(() -> {
                        tvFaceHint.setText("请眨眨眼睛"); // 持续提示
                    });
                }
                // 上传照片并验证身份证
                uploadPhotoAndVerifyIdentity();
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {

                    Toast.makeText(VerifyIdentityActivity.this, error, Toast.LENGTH_SHORT).show();
                    // When the error contains the message checked here, the dialog stays open; any
                    // other error closes it. Both branches re-enable the Next button.
                    if(error.contains("当前设备不支持人脸检测，无法认证")){
                        // 重新启用按钮
                        btnNext.setEnabled(true);
                    }else{
                        // 关闭对话框
                        faceRecognitionDialog.dismiss();
                        // 重新启用按钮
                        btnNext.setEnabled(true);
                    }
                });
            }
            @Override
            public void onAllPhotosTaken() {
                runOnUiThread(() -> {
                    // 所有照片拍摄完成，关闭对话框并跳转到成功页面
                    // A photo the server refused opens the failure screen with its reason instead.
                    faceRecognitionDialog.dismiss();

                    // The target screen depends on the refusal recorded when this runs: with none,
                    // the success screen opens; otherwise the failure screen opens with the
                    // server's message.
                    Intent intent = new Intent(VerifyIdentityActivity.this,
                            photoRejection == null ? VerifySuccessActivity.class : VerifyFailActivity.class);
                    // On the success path the extra is null.
                    intent.putExtra("verify_bz", photoRejection);
                    startActivity(intent);
                    if (photoRejection == null) {
                        // RESULT_OK is set only on success; the failure path finishes with the
                        // default result.
                        setResult(RESULT_OK);
                    }
                    finish();
                });
            }
        });

        // 显示对话框
        faceRecognitionDialog.show();
        Logger.d("VerifyIdentityActivity", "显示人脸识别对话框");

    }

    // 使用Multipart form-data实现文件上传
    private void uploadPhotoAndVerifyIdentity() {


        // Name and ID are read again from the fields, which the user cannot edit while the
        // full-screen dialog covers them.
        String name = etName.getText().toString().trim();
        String idCard = etIdCard.getText().toString().trim();

        SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
        String accessToken = sharedPreferences.getString("access_token", "");

        // 创建OkHttpClient
        OkHttpClient client = new OkHttpClient();

        try {
            // 在上传前压缩图片
            Logger.d("VerifyIdentityActivity", "原始图片大小: " + (photoFile.length() / 1024) + "KB");

            // Compresses at quality 100 with a 720-pixel size limit; when the compressor returns
            // null, the uncompressed photo is uploaded.
            File compressedFile = ImageCompressor.compressImageFile(VerifyIdentityActivity.this, photoFile, 100, 720); // 使用100质量和720px尺寸

            if (compressedFile != null) {
                Logger.d("VerifyIdentityActivity", "压缩后图片大小: " + (compressedFile.length() / 1024) + "KB");
                // Overwrites the shared photoFile, so later reads see the compressed copy rather
                // than the camera's file.
                photoFile = compressedFile;
            }


            // 创建Multipart请求体
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("act", "verify")
                    .addFormDataPart("access_token", accessToken)
                    .addFormDataPart("realname", name)
                    .addFormDataPart("idcard", idCard)
                    .addFormDataPart("photo", photoFile.getName(),
                            RequestBody.create(MediaType.parse("image/jpeg"), photoFile))
                    .build();

            // 创建请求
            Request request = new Request.Builder()
                    .url(ApiConfig.getApiUrl("member"))
                    .post(requestBody)
                    .build();

            // 发送请求
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.e("VerifyIdentityActivity", "实名认证请求失败: " + e.getMessage());
                    // A network failure only shows a toast; it does not set photoRejection, so it
                    // does not by itself send the flow to the failure screen.
                    runOnUiThread(() -> {
                        Toast.makeText(VerifyIdentityActivity.this, "网络请求失败: " + e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx status closes the response and shows its status code; only 2xx
                    // bodies are parsed.
                    if (response.isSuccessful()) {
                        try {
                            String responseData = response.body().string();
                            JSONObject jsonRes = new JSONObject(responseData);
                            
                            // 解密data字段
                            String encryptedData = jsonRes.getString("data");
                            String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                            
                            JSONObject jsonObject = new JSONObject(decryptedData);
                            int success = jsonObject.getInt("success");
                            String msg = jsonObject.getString("msg");
                            // Only a refusal is recorded; a later accepted photo does not clear an
                            // earlier refusal.
                            if (success != 1) {
                                // Written on the OkHttp callback thread and read on the UI thread
                                // in onAllPhotosTaken, which is why the field is volatile.
                                photoRejection = msg;
                                runOnUiThread(() -> {
                                    Toast.makeText(VerifyIdentityActivity.this, msg, Toast.LENGTH_SHORT).show();
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            runOnUiThread(() -> {
                                Toast.makeText(VerifyIdentityActivity.this, "数据解析错误", Toast.LENGTH_SHORT).show();
                            });
                        }
                    } else {
                        response.close();
                        runOnUiThread(() -> {
                            Toast.makeText(VerifyIdentityActivity.this, "网络请求失败: " + response.code(),
                                    Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            });

        } catch (Exception e) {
            // Catches failures from compression, file access and request building before anything
            // is sent; the flow is not stopped and capture carries on.
            Logger.e("VerifyIdentityActivity", "创建请求失败: " + e.getMessage());
            Toast.makeText(this, "创建请求失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
