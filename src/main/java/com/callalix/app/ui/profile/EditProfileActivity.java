/*
 * Shows and edits the signed-in user's nickname, gender, birth date and avatar, with a local
 * "user_info" SharedPreferences store acting as a cache between the screen and the server. On
 * create, the views are bound and listeners attached, then a "member"/"info" request refreshes the
 * cache. loadUserInfo fills the views from that cache, whether the request succeeds or fails. Once
 * listeners are live, a non-empty nickname edit, a gender pick or a confirmed birth date calls
 * saveProfile, which posts all three fields plus an age to the "xq" endpoint. Avatar changes pass
 * through a permission check, a bottom-sheet picker and FileUploader, then a "member"/"save"
 * request. Each reply is JSON whose "data" string is decrypted by AESDecryption.safeDecrypt into a
 * second JSON carrying a "success" flag.
 */
package com.callalix.app.ui.profile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.ui.common.AvatarOptionsBottomSheetFragment;
import com.callalix.app.ui.dialog.CommonDialog;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.FileUploader;

import java.io.InputStream;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class EditProfileActivity extends AppCompatActivity {
    private ImageView ivAvatar;
    private EditText etNickname;
    private RadioGroup rgGender;
    private TextView tvBirth;
    /**
     * Request code passed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult, so that a grant leads straight to the avatar picker.
     */
    private static final int REQUEST_PERMISSION = 1002;
    /**
     * Loaded from the cached "avatar_url" in loadUserInfo and replaced by the uploaded file's URL
     * when an upload succeeds.
     */
    private String currentAvatarUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // The order matters: the listeners and the fetch callbacks use the view fields that
        // initViews assigns.
        initViews();
        setupListeners();
        // The fields stay empty until this request answers, because loadUserInfo runs only from
        // its callbacks.
        fetchUserInfo();  // 在后台获取用户信息
    }

    private void fetchUserInfo() {
        // 从本地获取 access_token
        SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
        // With no stored token the request is still sent, carrying an empty token.
        String accessToken = prefs.getString("access_token", "");

        // 从服务器获取最新用户信息
        Forest.post(ApiConfig.getApiUrl("member"))
                .addBody("act", "info")
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, req, res) -> {
                    try {
                        String responseStr = data.toString();
                        JSONObject jsonResponse = new JSONObject(responseStr);
                        String encryptedData = jsonResponse.getString("data");
                        // The outer response wraps an encrypted payload; the decrypted text is
                        // parsed again to reach the success flag and the profile data.
                        String decryptedStr = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject resultJson = new JSONObject(decryptedStr);

                        // When success is not 1 the cache is left unchanged, but loadUserInfo
                        // still runs below, so the previously cached values are shown.
                        if (resultJson.getInt("success") == 1) {
                            JSONObject dataJson = resultJson.getJSONObject("data");
                            
                            // 更新 SharedPreferences 中的用户信息
                            SharedPreferences.Editor editor = prefs.edit();
                            // getString throws when any of the four keys is missing, which jumps
                            // to the catch before apply, so nothing from a partial reply is
                            // stored.
                            editor.putString("nickname", dataJson.getString("nickname"));
                            editor.putString("sex", dataJson.getString("sex"));
                            editor.putString("birth", dataJson.getString("birth"));
                            editor.putString("avatar_url", dataJson.getString("avatar"));
                            editor.apply();
                        }
                        // 在主线程更新 UI
                        runOnUiThread(() -> loadUserInfo());
                    } catch (Exception e) {
                        Log.e("mm", "获取用户信息失败: " + e.getMessage());
                        // 即使出错，也尝试加载本地缓存的用户信息
                        runOnUiThread(() -> loadUserInfo());
                    }
                })
                .onError((e, req, res) -> {
                    // A transport failure takes the same fallback as a parse failure: the views
                    // are filled from whatever the cache already holds.
                    Log.e("mm", "获取用户信息失败: " + e.getMessage());
                    // 即使出错，也尝试加载本地缓存的用户信息
                    runOnUiThread(() -> loadUserInfo());
                })
                .execute();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Closing by the navigation icon still delivers any RESULT_OK set earlier by a successful
        // save.
        toolbar.setNavigationOnClickListener(v -> finish());

        ivAvatar = findViewById(R.id.iv_avatar);
        etNickname = findViewById(R.id.et_nickname);
        rgGender = findViewById(R.id.rg_gender);
        tvBirth = findViewById(R.id.tv_birth);
    }

    private void loadUserInfo() {
        // A reply may arrive after the screen was left; Glide refuses a destroyed activity.
        if (isDestroyed()) {
            return;
        }
        // The views are filled only from the cache, never directly from the server reply, so
        // server data and local edits share one source.
        SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
        String nickname = prefs.getString("nickname", "");
        String sex = prefs.getString("sex", "");
        String birth = prefs.getString("birth", "");
        currentAvatarUrl = prefs.getString("avatar_url", "");

        // 暂时移除监听器
        etNickname.clearFocus();
        // Without detaching, the programmatic check below would fire the gender listener and post
        // the values that were just loaded straight back to the server.
        rgGender.setOnCheckedChangeListener(null);  // 移除监听器

        // The nickname TextWatcher is already attached, so a non-empty cached nickname reaches
        // saveProfile here. On a first load no gender is checked yet, so saveProfile returns
        // early.
        etNickname.setText(nickname);
        // A stored sex other than these two exact strings leaves the group's current selection
        // unchanged.
        if ("男".equals(sex)) {
            rgGender.check(R.id.rb_male);
        } else if ("女".equals(sex)) {
            rgGender.check(R.id.rb_female);
        }
        tvBirth.setText(birth);

        // 重新设置监听器
        rgGender.setOnCheckedChangeListener((group, checkedId) -> {
            // A checkedId of -1 (selection cleared) finds no view, so clearing the group does not
            // trigger a save.
            RadioButton selectedButton = findViewById(checkedId);
            if (selectedButton != null) {
                saveProfile();
            }
        });

        // 加载头像
        Glide.with(this)
                .load(currentAvatarUrl)
                .error(R.drawable.default_avatar)
                .into(ivAvatar);
    }

    private void setupListeners() {
        ivAvatar.setOnClickListener(v -> {
            // Only on devices whose brand is huawei, ignoring case, does an explanation dialog
            // come before the permission check; other devices go straight to the check.
            if ("huawei".equalsIgnoreCase(android.os.Build.BRAND.toLowerCase())) {
                new CommonDialog(this)
                        .setTitle("权限使用目的说明")
                        .setContent("上传头像需要访问您的存储空间权限，用于选择和上传您的头像图片，是否允许？")
                        .setNegativeButtonText("取消")
                        .setPositiveButtonText("允许")
                        .setOnDialogButtonClickListener(new CommonDialog.OnDialogButtonClickListener() {
                            @Override
                            public void onPositiveClick() {
                                // After "Allow" the flow is the same as the non-Huawei branch
                                // below.
                                if (checkPermissions()) {
                                    showAvatarOptions();
                                } else {
                                    requestPermissions();
                                }
                            }

                            @Override
                            public void onNegativeClick() {
                                // 用户取消，不执行任何操作
                            }
                        })
                        .show();
            } else {
                if (checkPermissions()) {
                    showAvatarOptions();
                } else {
                    requestPermissions();
                }
            }
        });

        // 修改生日点击事件
        tvBirth.setOnClickListener(v -> showDatePicker());

        // A save request goes out after each edit whose trimmed text is not empty, so typing a
        // name sends one request per keystroke; clearing the field sends nothing.
        etNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String nickname = s.toString().trim();
                if (!nickname.isEmpty()) {
                    saveProfile();
                }
            }
        });
    }

    private void showAvatarOptions() {
        // The chosen image Uri flows from the sheet to uploadAvatar; the sheet is shown under a
        // fixed tag in the support fragment manager.
        AvatarOptionsBottomSheetFragment bottomSheet = AvatarOptionsBottomSheetFragment.newInstance();
        bottomSheet.setOnAvatarSelectedListener(new AvatarOptionsBottomSheetFragment.OnAvatarSelectedListener() {
            @Override
            public void onAvatarSelected(Uri imageUri) {
                uploadAvatar(imageUri);
            }
        });
        bottomSheet.show(getSupportFragmentManager(), "AvatarOptionsBottomSheet");
    }

    private boolean checkPermissions() {
        // Android 13 (TIRAMISU) and later use READ_MEDIA_IMAGES; earlier versions use
        // READ_EXTERNAL_STORAGE. requestPermissions must ask for the same permission.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void requestPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                    REQUEST_PERMISSION);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // Only one permission is requested, so the first result decides. An empty result
            // array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showAvatarOptions();
            } else {
                Toast.makeText(this, "需要存储权限才能选择图片", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 显示日期选择器
    private void showDatePicker() {
        View view = getLayoutInflater().inflate(R.layout.dialog_date_picker, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        NumberPicker pickerYear = view.findViewById(R.id.picker_year);
        NumberPicker pickerMonth = view.findViewById(R.id.picker_month);
        NumberPicker pickerDay = view.findViewById(R.id.picker_day);
        Button btnConfirm = view.findViewById(R.id.btn_confirm);

        // 设置年月日选择器的值
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // With current year C the year list runs from C-18 down to C-60 (43 entries), so index 0
        // is the youngest allowed birth year.
        int maxYear = currentYear - 18;        // 最小18岁
        int minYear = currentYear - 60;        // 最大60岁
        
        // 计算年份数组
        String[] years = new String[maxYear - minYear + 1];
        for (int i = 0; i < years.length; i++) {
            years[i] = String.valueOf(maxYear - i);  // 从大到小排序
        }
        
        pickerYear.setMinValue(0);
        pickerYear.setMaxValue(years.length - 1);
        pickerYear.setDisplayedValues(years);

        String[] months = new String[12];
        for (int i = 0; i < months.length; i++) {
            // Zero-padded to two digits, as are the days, so the confirmed text takes the form
            // yyyy-MM-dd, the form the parsing below expects.
            months[i] = String.format("%02d", i + 1);
        }
        pickerMonth.setMinValue(0);
        pickerMonth.setMaxValue(months.length - 1);
        pickerMonth.setDisplayedValues(months);

        // 设置默认值
        String currentBirth = tvBirth.getText().toString();
        int defaultYearIndex = 0;
        int defaultMonthIndex = 0;
        int defaultDayIndex = 0;

        // A stored date is split on '-' and mapped back to picker indexes; parsing throws unless
        // it has at least three numeric parts.
        if (!currentBirth.isEmpty()) {
            try {
                String[] dateParts = currentBirth.split("-");
                int year = Integer.parseInt(dateParts[0]);
                int month = Integer.parseInt(dateParts[1]);
                int day = Integer.parseInt(dateParts[2]);
                // Because the years are listed in descending order, the index is maxYear minus the
                // year; for example, birth year C-20 gives index 2. Years outside the range are
                // clamped to the nearest end.
                defaultYearIndex = maxYear - year;     // 从最大年份减去出生年
                defaultMonthIndex = month - 1;
                // The day index is not range-checked here; updateDayPicker falls back to day 01
                // when it exceeds the chosen month.
                defaultDayIndex = day - 1;
                
                // 确保年份在有效范围内
                if (defaultYearIndex < 0) {
                    defaultYearIndex = 0;  // 如果年龄小于18岁
                } else if (defaultYearIndex >= years.length) {
                    defaultYearIndex = years.length - 1;  // 如果年龄大于60岁
                }
            } catch (Exception e) {
                Log.e("mm", "解析生日失败: " + e.getMessage());
            }
        }

        // Year and month are set before the day list is built, so the day count matches the
        // preselected month.
        pickerYear.setValue(defaultYearIndex);
        pickerMonth.setValue(defaultMonthIndex);

        // 设置日期选择器
        updateDayPicker(pickerDay,
                Integer.parseInt(years[defaultYearIndex]),
                defaultMonthIndex + 1,
                defaultDayIndex);

        // 添加滚动变化监听器
        pickerYear.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Changing the year rebuilds the day list and keeps the current day index when it
            // still fits; this matters for February, which has 29 days only in leap years.
            int year = Integer.parseInt(years[newVal]);
            int month = pickerMonth.getValue() + 1;
            updateDayPicker(pickerDay, year, month, pickerDay.getValue());
        });

        pickerMonth.setOnValueChangedListener((picker, oldVal, newVal) -> {
            int year = Integer.parseInt(years[pickerYear.getValue()]);
            // For example, day index 30 (the 31st) followed by a switch to April (30 days) resets
            // the day to 01.
            int month = newVal + 1;
            updateDayPicker(pickerDay, year, month, pickerDay.getValue());
        });

        // The dialog is created before the confirm listener so that the lambda can dismiss it.
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        btnConfirm.setOnClickListener(v -> {
            String year = years[pickerYear.getValue()];
            String month = months[pickerMonth.getValue()];
            // The day index is zero-based, so index 4 becomes "05".
            String day = String.format("%02d", pickerDay.getValue() + 1);
            String birth = String.format("%s-%s-%s", year, month, day);
            tvBirth.setText(birth);
            // saveProfile reads the birth date from tvBirth, so the text must be set first.
            saveProfile();
            dialog.dismiss();
        });

        dialog.show();
    }

    // 更新日期选择器中的日期
    private void updateDayPicker(NumberPicker dayPicker, int year, int month, int currentDay) {
        // The calendar is set to day 1 of the target month (month is 1-based here, Calendar's is
        // 0-based) so that a current date of, say, the 31st cannot roll the calendar into the next
        // month before the maximum is read.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, 1);
        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        String[] days = new String[maxDay];
        for (int i = 0; i < maxDay; i++) {
            days[i] = String.format("%02d", i + 1);
        }

        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(maxDay - 1);
        dayPicker.setDisplayedValues(days);
        
        // 确保当前选中的日期在有效范围内
        if (currentDay >= 0 && currentDay < maxDay) {
            dayPicker.setValue(currentDay);
        } else {
            dayPicker.setValue(0);
        }
    }

    private void uploadAvatar(Uri imageUri) {
        try {
            // 获取图片尺寸
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating a bitmap, which
            // is why a fresh stream is opened for the size.
            options.inJustDecodeBounds = true;
            InputStream input = getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(input, null, options);
            input.close();

            // 获取文件大小
            InputStream sizeInput = getContentResolver().openInputStream(imageUri);
            // The size sent is whatever available() reports on a newly opened stream.
            long size = sizeInput.available();
            sizeInput.close();

            // The size and the height and width from the bounds pass are handed over as strings,
            // along with two fixed values.
            FileUploader.UploadParams uploadParams = new FileUploader.UploadParams(
                    String.valueOf(size),
                    String.valueOf(options.outHeight),
                    String.valueOf(options.outWidth),
                    "0",
                    "头像"
            );

            FileUploader.uploadFile(this, imageUri, uploadParams, new FileUploader.UploadCallback() {
                @Override
                public void onSuccess(String fileUrl) {
                    currentAvatarUrl = fileUrl;
                    // 使用当前时间戳作为缓存标识，强制刷新Glide缓存
                    String fileUrl_time = fileUrl + "?" + System.currentTimeMillis();
                    if (!isDestroyed()) {
                        Glide.with(EditProfileActivity.this)
                                .load(fileUrl_time)
                                .error(R.drawable.default_avatar)
                                .into(ivAvatar);
                    }
                    // 上传成功后更新服务器上的头像
                    updateAvatar(fileUrl);
                }

                @Override
                public void onFailure(String error) {
                    Toast.makeText(EditProfileActivity.this, "上传头像失败：" + error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            Log.e("mm", "获取图片信息失败: " + e.getMessage());
            Toast.makeText(this, "获取图片信息失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the uploaded avatar URL on the server through the member endpoint; on success it also
     * records a timestamped copy locally and marks the screen's result as changed.
     */
    private void updateAvatar(String avatarUrl) {
        // 从本地获取 access_token
        SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
        String accessToken = prefs.getString("access_token", "");

        Forest.post(ApiConfig.getApiUrl("member"))
                .addBody("act", "save")
                .addBody("avatar", avatarUrl)
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, req, res) -> {
                    try {
                        String responseStr = data.toString();
                        JSONObject jsonResponse = new JSONObject(responseStr);
                        String encryptedData = jsonResponse.getString("data");
                        String decryptedStr = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject resultJson = new JSONObject(decryptedStr);

                        if (resultJson.getInt("success") == 1) {
                            // 更新本地存储的头像URL
                            String fileUrl_time = avatarUrl + "?" + System.currentTimeMillis();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("avatar_sh", fileUrl_time);
                            editor.apply();

                            // 在主线程更新UI
                            runOnUiThread(() -> {
                                if (!isDestroyed()) {
                                    Glide.with(EditProfileActivity.this)
                                            .load(fileUrl_time)
                                            .error(R.drawable.default_avatar)
                                            .into(ivAvatar);
                                }
                                // RESULT_OK lets the launching screen know that profile data
                                // changed once this activity finishes.
                                setResult(RESULT_OK);
                            });
                        }
                    } catch (Exception e) {
                        Log.e("mm", "更新头像失败: " + e.getMessage());
                    }
                })
                .onError((e, req, res) -> {
                    runOnUiThread(() -> {
                        Toast.makeText(EditProfileActivity.this, "更新头像失败", Toast.LENGTH_SHORT).show();
                    });
                })
                .execute();
    }

    /**
     * Sends nickname, gender and birth date together on every trigger, even when only one of them
     * changed.
     */
    private void saveProfile() {
        // 获取当前输入的数据
        String nickname = etNickname.getText().toString().trim();
        int selectedGenderId = rgGender.getCheckedRadioButtonId();
        
        // 确保有选中的性别
        if (selectedGenderId == -1) {
            return;  // 如果没有选中性别，直接返回，不保存
        }
        
        RadioButton selectedGenderButton = findViewById(selectedGenderId);
        if (selectedGenderButton == null) {
            return;  // 如果找不到选中的按钮，直接返回
        }
        
        // The sex value sent and cached is the checked button's label; loadUserInfo re-selects a
        // button only when that text is exactly 男 or 女.
        String gender = selectedGenderButton.getText().toString();
        String birth = tvBirth.getText().toString();

        // 验证昵称
        if (nickname.isEmpty()) {
            Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
            return;
        }

        // 从本地获取 access_token
        SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
        String accessToken = prefs.getString("access_token", "");

        // 计算年龄
        AtomicInteger age = new AtomicInteger(0);
        if (!birth.isEmpty()) {
            try {
                String[] dateParts = birth.split("-");
                int birthYear = Integer.parseInt(dateParts[0]);
                Calendar calendar = Calendar.getInstance();
                // The age is the current year minus the birth year, ignoring month and day; for
                // example, birth year C-25 gives 25. An empty or unparsable date sends 0.
                age.set(calendar.get(Calendar.YEAR) - birthYear);
            } catch (Exception e) {
                Log.e("mm", "计算年龄失败: " + e.getMessage());
            }
        }

        // Profile fields go to the "xq" endpoint, while reading the profile and saving the avatar
        // use "member".
        Forest.post(ApiConfig.getApiUrl("xq"))
                .addBody("act", "save")
                .addBody("nickname", nickname)
                .addBody("sex", gender)
                .addBody("birth", birth)
                .addBody("age", String.valueOf(age.get()))
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, req, res) -> {
                    try {
                        String responseStr = data.toString();
                        JSONObject jsonResponse = new JSONObject(responseStr);
                        String encryptedData = jsonResponse.getString("data");
                        String decryptedStr = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject resultJson = new JSONObject(decryptedStr);

                        // The cache is written only after the server confirms, so a failed save
                        // leaves the previous values for the next loadUserInfo.
                        if (resultJson.getInt("success") == 1) {
                            // 更新本地存储的用户信息
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("nickname", nickname);
                            editor.putString("sex", gender);
                            editor.putString("birth", birth);
                            editor.putString("age", String.valueOf(age.get()));
                            editor.apply();

                            // 在主线程显示成功消息并设置返回结果
                            runOnUiThread(() -> {
                                Toast.makeText(EditProfileActivity.this, "资料修改成功", Toast.LENGTH_SHORT).show();
                                // This marks the result as changed for the launching screen, as
                                // the avatar path does.
                                setResult(RESULT_OK);
                            });
                        }
                    } catch (Exception e) {
                        Log.e("mm", "保存资料失败: " + e.getMessage());
                    }
                })
                .onError((e, req, res) -> {
                    runOnUiThread(() -> {
                        Toast.makeText(EditProfileActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                    });
                })
                .execute();
    }
}
