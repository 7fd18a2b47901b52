/*
 * Checks a remote JSON manifest on a background thread and, when it lists a version newer than the
 * installed versionName, shows a dialog that cannot be dismissed; the dialog opens the download
 * link and then ends the process. The top-level up and down values can be overridden by an entry
 * keyed by the lowercase device brand, but only when that entry's down link is non-blank. Versions
 * are compared part by part by compareVersion. The dialog is posted to the main looper because the
 * network callback runs off the UI thread.
 */
package com.callalix.app.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dtflys.forest.Forest;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService {
    private static final String TAG = "UpdateService";
    private static final String UPDATE_URL = "https://api.updates.example/app/up.json";
    /**
     * AlertDialog needs an Activity context to be shown; when it is one, finishAffinity also
     * closes the app's task after the link opens.
     */
    private final Context context;

    public UpdateService(Context context) {
        this.context = context;
    }

    public void checkForUpdate() {
        // The request runs inside a new thread so the network call and JSON parsing stay off the
        // caller's thread.
        new Thread(() -> {
            Forest.get(UPDATE_URL)
                    .onSuccess((data, request, response) -> {
                        try {
                            JSONObject jsonData = new JSONObject(data.toString());
                            String remoteVersion = jsonData.getString("up");
                            String downloadUrl = jsonData.getString("down");

                            // 获取当前设备的品牌
                            String brand = Build.BRAND.toLowerCase();
                            Log.d(TAG, "设备厂商: " + brand);

                            // 检查是否有针对当前品牌的特殊处理
                            if (jsonData.has(brand)) {
                                // For brand abc, an entry abc with ver 2.1 and a non-blank down
                                // replaces both the version and the link; a blank down leaves the
                                // top-level values in place.
                                JSONObject brandData = jsonData.getJSONObject(brand);
                                String brandVersion = brandData.getString("ver");
                                String brandDownloadUrl = brandData.getString("down");

                                // 如果品牌特定的下载链接不为空，则使用品牌特定版本
                                if (!brandDownloadUrl.trim().isEmpty()) {
                                    remoteVersion = brandVersion;
                                    downloadUrl = brandDownloadUrl;
                                }
                            }

                            // A blank link suppresses the prompt entirely, even when a newer
                            // version is listed.
                            if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
                                Log.d(TAG, "下载链接为空，不提示更新");
                                return;
                            }

                            String currentVersion = getCurrentVersion();

                            // Only a strictly newer remote version prompts; equal or older
                            // versions do nothing.
                            if (compareVersion(currentVersion, remoteVersion) < 0) {
                                Log.d(TAG, "发现新版本，准备显示更新对话框");
                                showUpdateDialog(downloadUrl);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "版本检查数据解析错误: " + e.getMessage());
                        }
                    })
                    .onError((ex, request, response) -> {
                        Log.e(TAG, "版本检查请求错误: " + ex.getMessage());
                    })
                    .execute();
        }).start();
    }

    /**
     * Only the sign of the result matters. A leading v or V is stripped, then each dot-separated
     * part is ordered first by length and then lexically, which matches numeric order for parts
     * without leading zeros: 1.10 vs 1.9 gives 2-1=1, so 1.10 is newer. If all shared parts match,
     * more parts wins: 1.2 vs 1.2.0 gives 2-3=-1.
     */
    private int compareVersion(String currentVersion, String remoteVersion) {
        if (currentVersion == null || remoteVersion == null) {
            throw new IllegalArgumentException("版本号不能为空");
        }

        // 移除版本号前的'v'前缀
        if (currentVersion.toLowerCase().startsWith("v")) {
            currentVersion = currentVersion.substring(1);
        }
        if (remoteVersion.toLowerCase().startsWith("v")) {
            remoteVersion = remoteVersion.substring(1);
        }

        // 将版本号分割成数组
        String[] currentVersions = currentVersion.split("\\.");
        String[] remoteVersions = remoteVersion.split("\\.");

        // 比较每个部分
        int length = Math.min(currentVersions.length, remoteVersions.length);

        for (int i = 0; i < length; i++) {
            // 首先比较长度
            int result = currentVersions[i].length() - remoteVersions[i].length();
            if (result != 0) return result;

            // 长度相同时按字典序比较
            result = currentVersions[i].compareTo(remoteVersions[i]);
            if (result != 0) return result;
        }

        // 如果前面相同，比较版本号部分数量
        return currentVersions.length - remoteVersions.length;
    }

    /**
     * Returns an empty string if the package is not found; that splits into one empty part, which
     * is shorter than any non-empty remote part, so any listed version counts as newer.
     */
    private String getCurrentVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private void showUpdateDialog(String downloadUrl) {
        // 在 UI 线程中显示对话框
        new Handler(Looper.getMainLooper()).post(() -> {
            // Because setCancelable(false) is used, the update button is the only way out of the
            // dialog.
            new AlertDialog.Builder(context)
                    .setTitle("版本更新")
                    .setMessage("发现新版本，请前往下载更新")
                    .setPositiveButton("立即更新", (dialog, which) -> {
                        // After the download link opens, the task is finished and the process is
                        // killed 500 ms later, so the installed version stops running.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                        context.startActivity(intent);
                        // 关闭所有 Activity
                        if (context instanceof Activity) {
                            ((Activity) context).finishAffinity();
                        }
                        // 延迟一点时间让 Activity 先关闭
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // 结束进程
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }, 500); // 延迟500ms
                    })
                    .setCancelable(false)
                    .show();
        });
    }
}
