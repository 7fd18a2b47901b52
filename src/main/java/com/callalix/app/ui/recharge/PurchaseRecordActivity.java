/*
 * Screen that fetches the signed-in user's purchase history from the server and lists it. onCreate
 * tints the status bar, sets the layout, and runs initViews before loadPurchaseRecords, because
 * the request's callbacks use the adapter and views created there. loadPurchaseRecords posts the
 * stored access token, decrypts the response's data field with AESDecryption, and parses it into
 * PurchaseRecord objects. On the UI thread it then swaps them into the records list shared with
 * the adapter. Parse and network failures end in a toast and leave the list as it was.
 */
package com.callalix.app.ui.recharge;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseRecordActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private PurchaseRecordAdapter adapter;
    /**
     * This is the same list instance the adapter holds. It is only changed on the UI thread,
     * followed by notifyDataSetChanged.
     */
    private List<PurchaseRecord> records = new ArrayList<>();
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.purple_500));

        setContentView(R.layout.activity_purchase_record);

        initViews();
        loadPurchaseRecords();

    }



    private void initViews() {
        recyclerView = findViewById(R.id.recycler_view);
        tvEmpty = findViewById(R.id.tv_empty);

        // 返回按钮
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        // 设置RecyclerView
        adapter = new PurchaseRecordAdapter(records);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void loadPurchaseRecords() {
        // 从SharedPreferences获取accessToken
        SharedPreferences prefs = getSharedPreferences("user_info", MODE_PRIVATE);
        // A missing token yields the empty default, which stops the load below before any request
        // is sent.
        String accessToken = prefs.getString("access_token", "");

        if (accessToken.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // 使用Forest网络框架
        Forest.post(ApiConfig.getApiUrl("jifen_ls"))
                .addBody("act", "log_buy")
                .addBody("access_token", accessToken)
                .async() // 异步执行
                .onSuccess((result, request, response) -> {
                    try {
                        // The outer JSON object carries an encrypted data string. After decryption
                        // it is another object with an integer success flag and a data array of
                        // records.
                        String encryptedData = new JSONObject(result.toString()).getString("data");

                        Log.d("PurchaseRecordActivity", "loadPurchaseRecords: "+encryptedData);
                        // 解密响应内容
                        String jsonResponse = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject jsonObject = new JSONObject(jsonResponse);

                        Log.d("PurchaseRecordActivity", "loadPurchaseRecords: "+jsonResponse);
                        int success = jsonObject.getInt("success");
                        // Any value other than 1 leaves the list untouched.
                        if (success == 1) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            // Records are collected in a separate list off the UI thread, so the
                            // adapter never sees a partly filled list. A missing key in any item
                            // throws, and the whole batch is dropped through the catch below.
                            List<PurchaseRecord> newRecords = new ArrayList<>();

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject item = dataArray.getJSONObject(i);
                                PurchaseRecord record = new PurchaseRecord(
                                        item.getString("order_no"),
                                        item.getString("pname"),
                                        item.getString("price"),
                                        item.getString("from"),
                                        item.getString("status"),
                                        item.getString("create_time")
                                );
                                newRecords.add(record);
                            }

                            // 在主线程更新UI
                            runOnUiThread(() -> {
                                // Clearing before adding replaces the rows rather than appending,
                                // so a repeated load does not duplicate them.
                                records.clear();
                                records.addAll(newRecords);
                                adapter.notifyDataSetChanged();
                                // An empty array shows the empty-state text and hides the list,
                                // and a non-empty one does the reverse, so only one of the two is
                                // visible.
                                if (records.isEmpty()) {
                                    tvEmpty.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                } else {
                                    tvEmpty.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            runOnUiThread(() -> {
                            });
                        }
                    } catch (Exception e) {
                        // Catches JSON errors and any exception thrown by decryption, and reports
                        // them only as a toast.
                        Log.e("PurchaseRecordActivity", "解析购买记录失败", e);
                        runOnUiThread(() -> Toast.makeText(PurchaseRecordActivity.this, "解析数据失败", Toast.LENGTH_SHORT).show());
                    }
                })
                .onError((e, request, response) -> {
                    Log.e("PurchaseRecordActivity", "获取购买记录失败", e);
                    runOnUiThread(() -> Toast.makeText(PurchaseRecordActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show());
                })
                .execute(); // 执行请求
    }

}
