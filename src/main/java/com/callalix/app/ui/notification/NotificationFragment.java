/*
 * Shows the signed-in user's notification list. It reads a settings flag and an access token from
 * SharedPreferences, posts an asynchronous list request, decrypts and parses the reply into
 * NotificationItem objects, and hands them to NotificationAdapter. The first view creation and
 * pull-to-refresh both run the same loadNotifications path. While the fragment is attached to an
 * activity, each handled outcome stops the refresh spinner and then shows either the list or the
 * empty-state layout, whose text also carries error messages. Row taps open a post detail screen
 * only for items of type "tiezi", and avatar taps open a user profile.
 */
package com.callalix.app.ui.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends Fragment {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NotificationAdapter adapter;
    /**
     * This layout is shown in place of the list when there is no data, when notifications are
     * turned off in settings, and on every error path that goes through showError.
     */
    private LinearLayout emptyStateLayout;
     private TextView emptyStateText;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 初始化视图
        recyclerView = view.findViewById(R.id.recyclerView);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        emptyStateLayout = view.findViewById(R.id.emptyStateLayout);
        emptyStateText = view.findViewById(R.id.emptyStateText);
        
        // 设置Toolbar返回按钮
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The back arrow hands off to the activity's back handling. The null check covers a tap
        // after the fragment has been detached.
        toolbar.setNavigationOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        // 设置RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is created before loadNotifications first runs, so the success callback
        // always finds a non-null adapter.
        adapter = new NotificationAdapter();
        recyclerView.setAdapter(adapter);

        // 设置RecycleView的点击事件
        adapter.setOnItemClickListener(new NotificationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(NotificationItem notification) {
                // 点击通知项，如果是贴子评论（type="tiezi"），则跳转到贴子详情
                if ("tiezi".equals(notification.getType())) {
                    // Only items of type "tiezi" lead anywhere; taps on other types do nothing.
                    // The item's relatedId, not its optional aid field, is what gets passed on.
                    navigateToPostDetail(notification.getRelatedId());
                }
            }
            
            @Override
            public void onAvatarClick(NotificationItem notification) {
                // 点击头像，显示用户详情
                showUserProfile(notification.getSenderId());
            }
        });

        // 设置下拉刷新
        swipeRefreshLayout.setOnRefreshListener(this::loadNotifications);

        // 初始加载
        loadNotifications();
    }

    /**
     * Can be called repeatedly. Each successful reply replaces the whole adapter list instead of
     * appending, so a refresh never duplicates rows.
     */
    private void loadNotifications() {
        Log.d("NotificationFragment", "loadNotifications: 开始加载通知");

        // 检查通知是否已启用
        if (getContext() != null) {
            // The flag defaults to enabled when it was never stored. When it is disabled, no
            // request is sent and the empty state appears with whatever text it already had.
            SharedPreferences prefs = getContext().getSharedPreferences("user_settings", Context.MODE_PRIVATE);
            boolean notificationEnabled = prefs.getBoolean("notification_enabled", true);
            if (!notificationEnabled) {
                swipeRefreshLayout.setRefreshing(false);
                showEmptyState();
                return;
            }
        }

        // getAccessToken returns an empty string both when the fragment is detached and when no
        // token is stored, so one isEmpty check covers both cases. This branch shows only a toast,
        // not the empty state.
        String accessToken = getAccessToken();
        if (accessToken.isEmpty()) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        Log.d("NotificationFragment", "loadNotifications: 准备发送网络请求");

        // execute returns at once and the outcome arrives later in onSuccess or onError. With a
        // 5000 ms connect timeout and up to two retries spaced 1000 ms apart, an unreachable
        // server can take the first attempt plus two more before onError fires.
        Forest.post(ApiConfig.getApiUrl("notice"))
                .addHeader("Accept", "application/json")
                .addHeader("Connection", "keep-alive")
                .connectTimeout(5000)
                .maxRetryCount(2)// 设置最大重试次数为2次
                .maxRetryInterval(1000)// 设置重试间隔为1秒
                .addBody("act", "list")
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, request, response) -> {
                    // Any JSONException inside this block goes to the catch below, including one
                    // caused by a single item missing a required key. That aborts the whole parse
                    // and shows the error state instead of skipping the bad item.
                    try {
                        Log.d("NotificationFragment", "loadNotifications onSuccess: 收到响应");
                        Log.d("NotificationFragment", "loadNotifications onSuccess data: " + data.toString());
                        
                        // 获取 data 字段
                        JSONObject responseJson = new JSONObject(data.toString());
                        if (!responseJson.has("data")) {
                            Log.e("NotificationFragment", "loadNotifications onSuccess: 响应中没有data字段");
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> showError("响应格式错误"));
                            }
                            return;
                        }

                        // 解密数据
                        String decryptedData = AESDecryption.safeDecrypt(responseJson.getString("data"));
                        // An empty decryption result is treated as a failure. Otherwise the
                        // decrypted text must itself be a JSON object with success and data keys,
                        // plus msg on failure.
                        if (decryptedData.isEmpty()) {
                            Log.e("NotificationFragment", "loadNotifications onSuccess: 解密数据为空");
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> showError("数据解密错误"));
                            }
                            return;
                        }

                        // 解析解密后的数据
                        JSONObject json = new JSONObject(decryptedData);
                        Log.d("NotificationFragment", "loadNotifications onSuccess: 解密后数据: " + json.toString());
                        
                        // success must equal 1. Any other value, such as 0, takes the else branch
                        // and shows the server's msg, or a fixed fallback when msg is absent.
                        if (json.getInt("success") == 1) {
                            JSONArray dataArray = json.getJSONArray("data");
                            List<NotificationItem> notifications = new ArrayList<>();
                            
                            // For example, a data array of three objects yields three items in
                            // server order, while an empty array yields an empty list and then the
                            // empty state.
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject item = dataArray.getJSONObject(i);
                                NotificationItem notification = new NotificationItem();
                                notification.setNoticeId(item.getString("notice_id"));
                                notification.setType(item.getString("type"));
                                notification.setRelatedId(item.getString("related_id"));
                                notification.setContent(item.getString("content"));
                                notification.setInputTime(item.getString("time"));
                                notification.setIsRead(item.getString("is_read"));
                                notification.setSenderId(item.getString("sender_id"));
                                
                                // sender is a required nested object. If it is missing,
                                // getJSONObject throws and the parse ends in the catch block.
                                JSONObject sender = item.getJSONObject("sender");
                                notification.setSenderNickname(sender.getString("nickname"));
                                notification.setSenderAvatar(sender.getString("avatar"));
                                
                                // 如果有 aid 字段，也获取它
                                if (item.has("aid")) {
                                    notification.setAid(item.getString("aid"));
                                }
                                
                                notifications.add(notification);
                            }
                            
                            // Items are built on the callback thread and only handed to the
                            // adapter inside runOnUiThread, so all adapter and view changes happen
                            // on the main thread. When the fragment is detached, getActivity is
                            // null and the parsed result is dropped.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // The list is replaced before the visibility switch, so the
                                    // RecyclerView already holds the new rows when it becomes
                                    // visible.
                                    adapter.setNotifications(notifications);
                                    swipeRefreshLayout.setRefreshing(false);
                                    
                                    // 检查是否有数据
                                    if (notifications.isEmpty()) {
                                        showEmptyState();
                                    } else {
                                        hideEmptyState();
                                    }
                                });
                            }
                        } else {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    String errorMsg = json.optString("msg", "未知错误");
                                    if (emptyStateText != null) {
                                        emptyStateText.setText(errorMsg);
                                    }
                                    showError(errorMsg);
                                });
                            }
                        }
                    } catch (JSONException e) {
                        // The empty-state text first gets the short fixed wording, and then
                        // showError overwrites it with the longer message that includes the
                        // exception text, so the longer one is what stays visible. The onError
                        // branch behaves the same way.
                        Log.e("NotificationFragment", "JSON解析错误: " + e.getMessage());
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (emptyStateText != null) {
                                    emptyStateText.setText("数据解析错误，请稍后重试");
                                }
                                showError("数据解析错误，请稍后重试: " + e.getMessage());
                            });
                        }
                    }
                })
                .onError((e, request, response) -> {
                    // This path is taken when the request itself fails, for example by timing out.
                    // A reply whose decrypted success is not 1 still arrives through onSuccess.
                    Log.e("NotificationFragment", "loadNotifications onError: " + e.getMessage());
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (emptyStateText != null) {
                                emptyStateText.setText("网络请求错误，请稍后重试");
                            }
                            showError("网络请求错误: " + e.getMessage());
                        });
                    }
                })
                .execute();
    }

    /**
     * Finds the activity's navigation host by nav_host_fragment and sends the given id in a Bundle
     * under the key aid. Nothing happens when the fragment is detached.
     */
    private void navigateToPostDetail(String aid) {
        if (getActivity() != null) {
            NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
            Bundle args = new Bundle();
            args.putString("aid", aid);
            navController.navigate(R.id.action_notificationFragment_to_postDetailFragment, args);
        }
    }

    /**
     * Shows the profile through the fragment's show method on the activity's fragment manager,
     * tagged "UserProfile". Nothing happens when the fragment is detached.
     */
    private void showUserProfile(String userId) {
        // 显示用户详情对话框
        if (getActivity() != null) {
            UserProfileFragment profileFragment = UserProfileFragment.newInstance(userId);
            profileFragment.show(getActivity().getSupportFragmentManager(), "UserProfile");
        }
    }

    /**
     * The token lives in the user_info preferences file, separate from the user_settings file that
     * holds the notification flag.
     */
    private String getAccessToken() {
        if (getContext() != null) {
            SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            return prefs.getString("access_token", "");
        }
        return "";
    }

    /**
     * Toggles only when both views were found. The list and the empty layout are switched as a
     * pair so only one of them is visible at a time.
     */
    private void showEmptyState() {
        if (emptyStateLayout != null && recyclerView != null) {
            emptyStateLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void hideEmptyState() {
        if (emptyStateLayout != null && recyclerView != null) {
            emptyStateLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every error path ends here. It first stops the spinner; then, only while a context is
     * available, it writes the message into the empty-state text and shows that layout in place of
     * the list. The adapter's previous rows are not cleared, only hidden, until the next
     * successful load replaces them.
     */
    private void showError(String message) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (getContext() != null) {
            // 显示错误消息
            if (emptyStateText != null) {
                emptyStateText.setText(message);
            }
            // 显示空状态布局
            showEmptyState();
        }
    }

}
