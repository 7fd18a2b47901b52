/*
 * Shows the signed-in user's conversation list and keeps it current. When the view is created, it
 * wires a RecyclerView adapter with item, delete and pin callbacks and loads the list once through
 * NetworkUtils. It then starts a main-thread Runnable that fetches the list again every 3000 ms
 * until onDestroyView or pauseTimer removes it. Both fetch paths post act=chat_list with the
 * stored access token and decrypt the response's "data" string into MessageItem rows. On the UI
 * thread they replace both the adapter's list and the fragment's messageItems copy, which delete
 * and pin read from. A "+" icon opens a popup leading to a QR-code screen or to a camera scanner
 * that needs camera permission first.
 */
package com.callalix.app.ui.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dtflys.forest.Forest;
import com.callalix.app.R;
import com.callalix.app.ui.chat.ChatFragment;
import com.callalix.app.ui.dialog.CommonDialog;
import com.callalix.app.ui.message.adapter.MessageAdapter;
import com.callalix.app.ui.message.model.MessageItem;
import com.callalix.app.ui.profile.QcodeActivity;
import com.callalix.app.ui.scan.ScanDialogFragment;
import com.callalix.app.ui.scan.ScanUtils;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.NetworkUtils;
import com.callalix.app.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the adapter's delete and pin callbacks, so swipe-row actions arrive in onDeleteClick
 * and onPinClick.
 */
public class MessageFragment extends Fragment implements MessageAdapter.OnDeleteClickListener, MessageAdapter.OnPinClickListener {

    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Fragment-side mirror of the rows the adapter shows, changed only inside runOnUiThread
     * blocks. onPinClick indexes it with adapter positions, so it must stay in the same order as
     * the adapter's list.
     */
    private List<MessageItem> messageItems = new ArrayList<>();
    private PopupWindow popupWindow;
    private ImageView ivAdd;
    /**
     * Bound to the main looper, so loadDataRunnable and each of its re-posts run on the UI thread;
     * the network calls it starts are asynchronous.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until onViewCreated builds it, which is why pauseTimer, resumeTimer and onDestroyView
     * check it before use.
     */
    private Runnable loadDataRunnable;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message,
                container, false);
    }

    /**
     * Called from both onStart and onResume so the status-bar setting is applied again each time
     * the fragment comes back to the foreground.
     */
    private void setDark(){
        UIUtils.setDark(this, false);
    }
    @Override
    public void onStart() {
        super.onStart();
        setDark();
    }

    @Override
    public void onResume() {
        super.onResume();
        setDark();
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recyclerView);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        ivAdd = view.findViewById(R.id.iv_add);

        // Both views are dereferenced later without further checks, so a layout lacking them fails
        // here at once; ivAdd is optional and is null-checked before use.
        if (recyclerView == null || swipeRefreshLayout == null) {
            throw new IllegalStateException("Required views not found in layout");
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                adapter.closeAllSwipeLayouts();
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
            return false;
        });

        adapter = new MessageAdapter();
        recyclerView.setAdapter(adapter);
        Log.d("MessageFragment", "适配器已初始化并设置到RecyclerView");
        adapter.setOnDeleteClickListener(this);
        adapter.setOnPinClickListener(this);
        // A row tap needs a stored nid. It closes swipe rows, then opens ChatFragment as a dialog
        // in the child fragment manager with the row's to_nid, avatar_url and nickname.
        adapter.setOnItemClickListener(item -> {
            Log.d("message", "onItemClick触发，item: " + item.getNid());
            if (!isLoggedIn()) {
                Log.d("message", "用户未登录");
                Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                return;
            }
            Log.d("message", "准备关闭所有SwipeLayout");
            adapter.closeAllSwipeLayouts();

            Log.d("message", "准备创建ChatFragment");
            ChatFragment chatFragment = new ChatFragment();
            Bundle bundle = new Bundle();
            bundle.putString("to_nid", item.getNid());
            bundle.putString("avatar_url", item.getAvatarUrl());
            bundle.putString("nickname", item.getName());
            chatFragment.setArguments(bundle);
            Log.d("message", "准备显示ChatDialog");
            chatFragment.show(getChildFragmentManager(), "ChatDialog");
        });

        if (ivAdd != null) {
            ivAdd.setOnClickListener(v -> showPopupMenu());
        }

        // Every callback branch in loadMessageData stops the spinner, so a pull always ends even
        // on failure.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            loadMessageData(true);
        });

        // The first load does not check login; with no stored token it sends an empty
        // access_token.
        loadMessageData(false);

        // The Runnable re-posts itself after each run, so polling goes on every 3 s whether or not
        // the previous request has returned. Only removeCallbacks stops it.
        loadDataRunnable = new Runnable() {
            @Override
            public void run() {
                loadMessageDataForTimer();
                handler.postDelayed(this, 3000);
            }
        };

        // post runs the first tick at once, so at start the one-off load and the first timer fetch
        // are both sent.
        handler.post(loadDataRunnable);
    }

    /**
     * Acts as a toggle: tapping "+" while the popup is showing only closes it.
     */
    private void showPopupMenu() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }

        View popupView = LayoutInflater.from(getContext()).inflate(R.layout.popup_menu_add, null);

        TextView tvAddFriend = popupView.findViewById(R.id.tv_add_friend);
        TextView tvScan = popupView.findViewById(R.id.tv_scan);

        // Width is 110 dp converted to pixels with the display density; at density 3.0 that is 330
        // px. The last argument makes the popup focusable, so it takes focus while open.
        popupWindow = new PopupWindow(popupView,
                110 * getResources().getDisplayMetrics().density > 0 ? (int) (110 * getResources().getDisplayMetrics().density) : 110,
                WindowManager.LayoutParams.WRAP_CONTENT,
                true);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setOutsideTouchable(true);

        tvAddFriend.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), QcodeActivity.class);
            startActivity(intent);
            popupWindow.dismiss();
        });

        tvScan.setOnClickListener(v -> {
            // On devices whose brand is huawei, a dialog explains the camera use before permission
            // is checked. Other brands go straight to the check.
            if ("huawei".equalsIgnoreCase(Build.BRAND.toLowerCase())) {
                new CommonDialog(requireContext())
                        .setTitle("权限使用目的说明")
                        .setContent("扫码功能需要使用相机权限，用于扫描二维码，是否允许？")
                        .setNegativeButtonText("取消")
                        .setPositiveButtonText("允许")
                        .setOnDialogButtonClickListener(new CommonDialog.OnDialogButtonClickListener() {
                            @Override
                            public void onNegativeClick() {
                                popupWindow.dismiss();
                            }

                            @Override
                            public void onPositiveClick() {
                                // When permission is missing, the request is made for this
                                // fragment, so the answer comes to onRequestPermissionsResult,
                                // which opens the scanner on grant.
                                if (!ScanUtils.checkCameraPermission(requireActivity())) {
                                    ScanUtils.requestCameraPermission(MessageFragment.this);
                                } else {
                                    showScanDialog();
                                }
                                popupWindow.dismiss();
                            }
                        })
                        .show();
            } else {
                if (!ScanUtils.checkCameraPermission(requireActivity())) {
                    ScanUtils.requestCameraPermission(this);
                } else {
                    showScanDialog();
                }
                popupWindow.dismiss();
            }
        });

        // Shifts the popup left so its right edge lines up with the icon's right edge. With a 330
        // px popup and a 72 px icon, dx = -(330 - 72) = -258.
        int dx = -(popupWindow.getWidth() - ivAdd.getWidth());
        popupWindow.showAsDropDown(ivAdd, dx, 0);
    }

    private void showScanDialog() {
        ScanDialogFragment scanDialog = new ScanDialogFragment();
        scanDialog.show(getChildFragmentManager(), "ScanDialog");
    }

    /**
     * Every permission result reaching this fragment goes through
     * ScanUtils.handlePermissionResult; when it returns false, the camera-needed toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (ScanUtils.handlePermissionResult(requestCode, grantResults)) {
            showScanDialog();
        } else {
            Toast.makeText(getContext(), "需要相机权限才能使用扫一扫功能", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Login is judged only by whether an "nid" key exists in user_info, not by the token.
     */
    private boolean isLoggedIn() {
        return getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE)
                .contains("nid");
    }

    /**
     * A non-numeric value other than empty or "0" becomes 1 so a badge still shows.
     */
    private int parseUnreadCount(String value) {
        // Integer.parseInt accepts signs and throws NumberFormatException on null. So "5" gives 5,
        // "-3" gives -3, null and "" give 0, and "abc" gives 1.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return (value == null || value.isEmpty() || "0".equals(value)) ? 0 : 1;
        }
    }

    /**
     * The response is JSON whose string field "data" holds an encrypted payload. Decrypted, it is
     * JSON with "success" and data.list. Any parse or decrypt exception, or success other than 1,
     * ends in the "数据加载失败" toast.
     */
    private void loadMessageData(boolean isRefresh) {
        // The token is read on each call, so a login made after the view was created is used; when
        // it is absent, an empty string is sent.
        String token = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE)
                .getString("access_token", "");

        Map<String, Object> params = new HashMap<>();
        params.put("act", "chat_list");
        params.put("access_token", token);

        NetworkUtils.loadDataWithCache(
                requireContext(),
                ApiConfig.getApiUrl("chat"),
                params,
                String.class,
                new NetworkUtils.CacheCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        try {
                            JSONObject response = new JSONObject(data.toString());
                            String responseData = response.getString("data");
                            String jsonData = AESDecryption.safeDecrypt(responseData);
                            JSONObject json = new JSONObject(jsonData);

                            // getInt throws when "success" is missing or not numeric, which sends
                            // control to the catch block rather than the else branch.
                            if (json.getInt("success") == 1 && json.has("data")) {
                                JSONArray list = json.getJSONObject("data").getJSONArray("list");
                                List<MessageItem> items = new ArrayList<>();

                                for (int i = 0; i < list.length(); i++) {
                                    JSONObject item = list.getJSONObject(i);
                                    // A missing is_read counts as read, and only the exact string
                                    // "1" marks a row read.
                                    boolean isRead = item.optString("is_read", "1").equals("1");

                                    // A missing nickname shows "未知用户". sys == 1 marks a system
                                    // row, which onDeleteClick refuses to delete. Only is_top
                                    // exactly "1" pins a row.
                                    items.add(new MessageItem(
                                            item.optString("to_nid", ""),
                                            item.optString("avatar", ""),
                                            item.optString("nickname", "未知用户"),
                                            item.optString("message", ""),
                                            item.optString("last_time", ""),
                                            parseUnreadCount(item.optString("unread_count", "0")),
                                            item.optInt("sys", 0) == 1,
                                            isRead,
                                            item.optString("is_top", "0").equals("1") // 解析是否置顶
                                    ));
                                }

                                // List updates are posted to the UI thread, and skipped entirely
                                // when the fragment is no longer attached to an activity.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        // The adapter gets the new items list, while messageItems
                                        // is refilled in place. The two are separate lists holding
                                        // the same elements.
                                        adapter.setMessageItems(items);
                                        messageItems.clear();
                                        messageItems.addAll(items);
                                        if (swipeRefreshLayout != null) {
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    });
                                }
                            } else if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), "数据加载失败", Toast.LENGTH_SHORT).show();
                                    if (swipeRefreshLayout != null) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), "数据加载失败", Toast.LENGTH_SHORT).show();
                                    if (swipeRefreshLayout != null) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // The error text from NetworkUtils is shown to the user as it is.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    }
                }
        );
    }

    /**
     * Timer variant of the fetch. It is skipped when no nid is stored, calls Forest directly,
     * never touches the refresh spinner and shows no toast. A failure leaves the current list and
     * waits for the next tick.
     */
    private void loadMessageDataForTimer() {
        if (!isLoggedIn()) {
            return;
        }
        String token = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE)
                .getString("access_token", "");

        // async() returns at once, so the 3 s timer keeps its pace even when the server is slow.
        Forest.post(ApiConfig.getApiUrl("chat"))
                .addBody("act", "chat_list")
                .addBody("access_token", token)
                .async()
                .onSuccess((data, request, response) -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(data.toString());
                        String responseData = jsonResponse.getString("data");
                        String jsonData = AESDecryption.safeDecrypt(responseData);
                        JSONObject json = new JSONObject(jsonData);

                        // A non-success reply leaves the rows currently shown unchanged.
                        if (json.getInt("success") == 1 && json.has("data")) {
                            JSONArray list = json.getJSONObject("data").getJSONArray("list");
                            List<MessageItem> items = new ArrayList<>();

                            for (int i = 0; i < list.length(); i++) {
                                JSONObject item = list.getJSONObject(i);
                                boolean isRead = item.optString("is_read", "1").equals("1");
                                String unreadCountStr = item.optString("unread_count", "0");
                                int unreadCount;
                                // Same rule as parseUnreadCount, plus a log of the odd value: "7"
                                // gives 7, "" gives 0, "n/a" gives 1.
                                try {
                                    unreadCount = Integer.parseInt(unreadCountStr);
                                } catch (NumberFormatException e) {
                                    unreadCount = (unreadCountStr == null || unreadCountStr.isEmpty() || "0".equals(unreadCountStr)) ? 0 : 1;
                                    Log.d("MessageFragment", "定时器刷新 - 未读消息数格式异常: " + unreadCountStr);
                                }

                                items.add(new MessageItem(
                                        item.optString("to_nid", ""),
                                        item.optString("avatar", ""),
                                        item.optString("nickname", "未知用户"),
                                        item.optString("message", ""),
                                        item.optString("last_time", ""),
                                        unreadCount,
                                        item.optInt("sys", 0) == 1,
                                        isRead,
                                        item.optString("is_top", "0").equals("1") // 解析是否置顶
                                ));
                            }

                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // messageItems follows too: delete and pin look items up in it.
                                    adapter.setMessageItems(items);
                                    messageItems.clear();
                                    messageItems.addAll(items);
                                });
                            }
                        }
                    } catch (Exception e) {
                        // 静默失败
                    }
                })
                .onError((exception, request, response) -> {
                })
                .execute();
    }


    /**
     * Removing the pending tick stops polling with the view. A request already in flight can still
     * return, which is why every callback checks getActivity() and swipeRefreshLayout for null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (handler != null && loadDataRunnable != null) {
            handler.removeCallbacks(loadDataRunnable);
        }
    }

    /**
     * Needs a stored nid. Uses the first row in messageItems whose nid matches; an unknown nid
     * does nothing, and a system row only gets a toast. The row stays on screen until the server
     * confirms the delete.
     */
    @Override
    public void onDeleteClick(String nid) {
        if (!isLoggedIn()) {
            return;
        }
        if (messageItems != null && !messageItems.isEmpty()) {
            MessageItem itemToDelete = null;
            for (MessageItem item : messageItems) {
                if (item.getNid().equals(nid)) {
                    itemToDelete = item;
                    break;
                }
            }
            if (itemToDelete != null) {
                if (itemToDelete.isSystem()) {
                    Toast.makeText(getContext(), "系统消息不能删除", Toast.LENGTH_SHORT).show();
                    return;
                }
                deleteConversation(nid);
            }
        }
    }


    @Override
    public void onPinClick(int position) {
        // position comes from the adapter and is used directly as an index into messageItems. It
        // must be within that list, or get throws IndexOutOfBoundsException.
        TopConversation(messageItems.get(position).getNid(),position);
        adapter.closeAllSwipeLayouts();
    }

    /**
     * Removes the pending tick only; a fetch already sent can still replace the list when it
     * returns.
     */
    public void pauseTimer() {
        if (handler != null && loadDataRunnable != null) {
            handler.removeCallbacks(loadDataRunnable);
        }
    }

    /**
     * post runs a fetch at once, and that run schedules the following ticks.
     */
    public void resumeTimer() {
        if (handler != null && loadDataRunnable != null) {
            handler.post(loadDataRunnable);
        }
    }

    /**
     * Posts act=chat_list_del with to_nid. The local list changes only when the decrypted reply
     * has success == 1. A failure reply, a parse or decrypt error, or a network error leaves the
     * list as it is and shows a toast.
     */
    private void deleteConversation(String nid) {
        String token = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE)
                .getString("access_token", "");

        Forest.post(ApiConfig.getApiUrl("chat"))
                .addBody("act", "chat_list_del")
                .addBody("access_token", token)
                .addBody("to_nid", nid)
                .async()
                .onSuccess((data, request, response) -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(data.toString());
                        String responseData = jsonResponse.getString("data");
                        String decryptedData = AESDecryption.safeDecrypt(responseData);
                        JSONObject json = new JSONObject(decryptedData);

                        boolean success = json.getInt("success") == 1;

                        if (success) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // removeIf drops every row with this nid, not just the first
                                    // one found.
                                    messageItems.removeIf(item -> item.getNid().equals(nid));
                                    // A fresh copy is handed to the adapter, so the adapter never
                                    // holds the messageItems list object itself.
                                    adapter.setMessageItems(new ArrayList<>(messageItems));
                                    Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                                });
                            }
                        } else {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    } catch (Exception e) {
                        Log.e("MessageFragment", "删除会话异常", e);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                })
                .onError((exception, request, response) -> {
                    Log.e("MessageFragment", "删除会话网络错误", exception);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "网络错误，删除失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                })
                .execute();
    }



    /**
     * Posts act=top with to_nid to the member endpoint, using the stored token or an empty string
     * when none is stored.
     */
    private void TopConversation(String nid,int position) {
        String token = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE)
                .getString("access_token", "");

        Forest.post(ApiConfig.getApiUrl("member"))

                .addBody("act", "top")
                .addBody("access_token", token)
                .addBody("to_nid", nid)
                .async()
                .onSuccess((data, request, response) -> {
                })
                .onError((exception, request, response) -> {
                })
                .execute();
    }

}
