/*
 * A bottom sheet that offers share, messaging and moderation actions for a post or a user profile.
 * newInstance packs the share text, link, image URL, page type and post JSON into the arguments,
 * and onCreate unpacks them into fields. onViewCreated then binds the views, wires the click
 * handlers and fetches the chat list, which fills a row of recent contacts. Each action goes to
 * one of four places: a listener set by the host, ShareUtils, WeChat through its SDK (fetching a
 * 100x100 thumbnail first when an image URL is given), or a Forest POST that reads the access
 * token from the "user_info" preferences.
 */
package com.callalix.app.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.dtflys.forest.Forest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.callalix.app.R;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.NetworkUtils;
import com.callalix.app.utils.ShareUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareActionBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * App id given to WXAPIFactory.createWXAPI and registerApp in both WeChat send paths.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private OnActionClickListener actionClickListener;
    private OnShareClickListener shareClickListener;
    private TextView tvTitle;
    private ImageView ivClose;
    private LinearLayout llWechat;
    private LinearLayout  llWechatMoment;
    private LinearLayout llChat;
    private LinearLayout llHot;
    private LinearLayout llReport;
    private LinearLayout llBlock;

    private LinearLayout llCopyUrl;

    private LinearLayout llChatUsersContainer;

    /**
     * Read from the "aid" key of postInfo in onCreate; it stays null if post_info fails to parse.
     */
    private String aid;
    private String shareTitle;
    private String shareContent;
    private String shareUrl;
    private String shareImageUrl;
    /**
     * These three are overwritten for each accepted chat-list entry, so after loading they hold
     * the last non-system contact.
     */
    private String userAvatar;
    private String userName;
    private String userNid;
    private JSONObject postInfo;
    private String pageType;
    // 聊天用户视图列表
    private List<LinearLayout> chatUserViews = new ArrayList<>();
    /**
     * Assigned only by sendShareRequest(WXMediaMessage), each time it runs.
     */
    private IWXAPI api; // 微信API实例


    /**
     * When set, this replaces the built-in WeChat friend share for the WeChat button; the Moments
     * button does not consult it.
     */
    public interface OnShareClickListener {
        void onWechatShare(String title, String content, String url, String imageUrl);
    }

    /**
     * Of these methods, this class itself calls only onHotClick, passing the post's aid.
     */
    public interface OnActionClickListener {
        void onHotClick(String aid);
        void onReportClick(String nid);
        void onBlockClick(String nid);
        void onPrivateMessageClick(String latestMessageId, String userName, String userAvatar);
    }

    /**
     * tiezi_info must be non-null because its toString() is stored; pageType "tiezi" or "user"
     * later decides what copy-link and contact sharing send.
     */
    public static ShareActionBottomSheetFragment newInstance(String title, String content, String url, String imageUrl, String pageType, JSONObject tiezi_info) {
        ShareActionBottomSheetFragment fragment = new ShareActionBottomSheetFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        args.putString("url", url);
        args.putString("image_url", imageUrl);
        args.putString("page_type", pageType);
        args.putString("post_info", tiezi_info.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            shareTitle = getArguments().getString("title");
            shareContent = getArguments().getString("content");
            shareUrl = getArguments().getString("url");
            shareImageUrl = getArguments().getString("image_url");
            pageType = getArguments().getString("page_type");
            String postInfoStr = getArguments().getString("post_info");

            // If the JSON fails to parse, the error is logged and postInfo and aid stay null.
            try {
                postInfo = new JSONObject(postInfoStr);
                aid = postInfo.optString("aid");
            } catch (JSONException e) {
                Log.e("ShareActionBottomSheet", "解析postInfo失败", e);
            }
        }
    }

    @NonNull
@Override
@SuppressLint("RestrictedApi")
public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The show listener runs once the dialog's layout exists, which is when the
        // design_bottom_sheet container can be found; forcing STATE_EXPANDED shows the full sheet
        // instead of its collapsed peek height.
        bottomSheetDialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            // 获取BottomSheet容器
            View bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // 获取BottomSheetBehavior（控制展开/折叠状态）
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                // 关键：设置默认状态为展开，显示全部高度
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    return bottomSheetDialog;
}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_share_action_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews must run first because setupClickListeners and the chat-list callback both use
        // the view fields it assigns.
        initViews(view);
        setupClickListeners();
        loadChatList();
    }

    private void initViews(View view) {
        tvTitle = view.findViewById(R.id.tv_title);
        ivClose = view.findViewById(R.id.iv_close);
        llWechat = view.findViewById(R.id.ll_wechat);
        llWechatMoment = view.findViewById(R.id.ll_wechat_moment);
        llChat = view.findViewById(R.id.ll_chat);
        llHot = view.findViewById(R.id.ll_hot);
        llReport = view.findViewById(R.id.ll_report);
        llBlock = view.findViewById(R.id.ll_block);
        llCopyUrl = view.findViewById(R.id.ll_copyurl);
        llChatUsersContainer = view.findViewById(R.id.ll_chat_users_container);
    }

    /**
     * Each handler except the block confirmation dismisses the sheet right after starting its
     * work, without waiting for any network result.
     */
    private void setupClickListeners() {
        // 关闭按钮
        ivClose.setOnClickListener(v -> dismiss());

        // 热门按钮点击事件
        llHot.setOnClickListener(v -> {
            if (actionClickListener != null) {
                actionClickListener.onHotClick(aid);
            }
            dismiss();
        });

        // 微信按钮点击事件
         llWechat.setOnClickListener(v -> {
            if (shareClickListener != null) {
                // 如果设置了自定义监听器，使用监听器处理
                shareClickListener.onWechatShare(shareTitle, shareContent, shareUrl, shareImageUrl);
            } else {
                // 否则使用默认实现
                shareToWechat(shareTitle, shareContent, shareUrl, shareImageUrl);
            }
            dismiss();
        });

        llWechatMoment.setOnClickListener(v -> {
            shareToWechatMoments(shareTitle, shareContent, shareUrl, shareImageUrl);

             dismiss();
        });

        // 私信按钮点击事件
        llChat.setOnClickListener(v -> {
            // The "poster" check runs second, so a postInfo with both "aid" and "poster" yields
            // "user"; with neither key the type stays an empty string.
            String chatType="";
            if(postInfo.has("aid")) {
                chatType = "dynamic";
            }
            if(postInfo.has("poster")){
                chatType ="user";
            }
            ShareUtils.startPrivateMessage(getParentFragmentManager(), postInfo.optString("nid"), postInfo.optString("nickname"), postInfo.optString("avatar"),chatType,postInfo);
            dismiss();
        });

        // 复制链接
        llCopyUrl.setOnClickListener(v -> {
            // Only "tiezi" (shared by aid) and "user" (shared by nid) do anything; any other page
            // type, or null, just closes the sheet.
            if(pageType!=null && pageType.equals("tiezi")) {
                ShareUtils.shareDynamic(getContext(), aid);
            } else if (pageType!=null && pageType.equals("user")) {
                ShareUtils.shareUserSpace(getContext(), postInfo.optString("nid"));
            }
            dismiss();
        });

        // 举报按钮点击事件
        llReport.setOnClickListener(v -> {
            ShareUtils.reportUser(getContext(),postInfo.optString("nid"),postInfo.optString("nickname"));
            dismiss();
        });

        // 拉黑按钮点击事件
        llBlock.setOnClickListener(v -> {
            new AlertDialog.Builder(getContext())
                    .setTitle("确认拉黑")
                    .setMessage("确定要拉黑用户 " + postInfo.optString("nickname") + " 吗？")
                    .setPositiveButton("确定", (dialog, which) -> {
                        // The activity and nickname are captured before dismiss() so the async
                        // callbacks can still show toasts after the fragment detaches;
                        // requireActivity throws if the fragment is not attached when the button
                        // is pressed.
                        Activity activity = requireActivity();
                        String accessToken = activity.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("access_token", "");
                        String nickname = postInfo.optString("nickname");
                        Forest.post(ApiConfig.getApiUrl("friend"))
                                .addBody("act", "blocked")
                                .addBody("rece_id", postInfo.optString("nid"))
                                .addBody("access_token", accessToken)
                                .async()
                                .onSuccess((data, request, response) -> {
                                    // The response body is JSON whose "data" field is an encrypted
                                    // string; only a decrypted object with success equal to 1
                                    // counts as blocked, and any JSON error leaves ok false, so
                                    // the failure toast is shown.
                                    boolean ok = false;
                                    try {
                                        ok = new JSONObject(AESDecryption.safeDecrypt(new JSONObject(data.toString()).getString("data"))).getInt("success") == 1;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    String shown = ok ? "已拉黑用户: " + nickname : "操作失败";
                                    // runOnUiThread puts the toast on the main thread whichever
                                    // thread Forest calls back on.
                                    activity.runOnUiThread(() -> Toast.makeText(activity, shown, Toast.LENGTH_SHORT).show());
                                })
                                .onError((ex, request, response) -> activity.runOnUiThread(() ->
                                        Toast.makeText(activity, "操作失败", Toast.LENGTH_SHORT).show()))
                                .execute();
                        // The sheet closes as soon as the request is queued; the result is
                        // reported only by toast.
                        dismiss();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });
    }

    /**
     * Posts act=chat_list with the stored token (an empty string if none is stored) through
     * NetworkUtils.loadDataWithCache, then decrypts the response and adds one contact row per
     * non-system entry.
     */
    private void loadChatList() {
        // 获取access_token
        SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access_token", "");
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("act", "chat_list");
        queryParams.put("access_token", accessToken);
        // 使用 NetworkUtils 加载聊天列表
        NetworkUtils.loadDataWithCache(
                requireContext(),
                ApiConfig.getApiUrl("chat"),
                queryParams,
                String.class,
                new NetworkUtils.CacheCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        try {
                            // Like the block request, the outer JSON carries an encrypted "data"
                            // string whose decrypted object holds success and data.list.
                            JSONObject responseObj = new JSONObject(data.toString());
                            String encryptedData = responseObj.getString("data");

                            String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                            final JSONObject responseData = new JSONObject(decryptedData);
                            if (responseData.getInt("success") == 1) {
                                if (responseData.has("data")) {
                                    final JSONArray chatList = responseData.getJSONObject("data").getJSONArray("list");

                                    // An empty list, or a fragment without an activity, leaves the
                                    // container as it was.
                                    if (chatList.length() > 0 && getActivity() != null) {

                                        getActivity().runOnUiThread(() -> {
                                            // 清空之前的视图和数据
                                            llChatUsersContainer.removeAllViews();
                                            chatUserViews.clear();

                                            // 添加所有用户信息
                                            for (int i = 0; i < chatList.length(); i++) {
                                                try {
                                                    JSONObject user = chatList.getJSONObject(i);
                                                    String nid = user.optString("to_nid", "");
                                                    String avatar = user.optString("avatar", "");
                                                    String nickname = user.optString("nickname", "未知用户");
                                                    String sys = user.optString("sys", "0");
                                                    // A missing "sys" defaults to "0", so entries
                                                    // without the key are shown; any other value, for
                                                    // example "1", is skipped.
                                                    if("0".equals(sys)) {
                                                        userNid = nid;
                                                        userName = nickname;
                                                        userAvatar = avatar;
                                                        addChatUserInfo(avatar, nickname, nid);
                                                    }

                                                } catch (JSONException e) {
                                                    Log.e("ShareActionBottomSheet", "解析聊天用户数据异常", e);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e("ShareActionBottomSheet", "加载聊天列表异常", e);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Log.e("ShareActionBottomSheet", "加载聊天列表错误: " + error);
                    }
                }
        );
    }

    /**
     * Inflated without attaching so that addView can append it at the end of the container; Glide
     * is bound to this fragment, so the avatar load follows the fragment's lifecycle.
     */
    private void addChatUserInfo(String avatar, String nickname, String nid) {
        // 创建用户信息项
        View userView = LayoutInflater.from(getContext()).inflate(R.layout.chat_user_item, llChatUsersContainer, false);
        ImageView ivAvatar = userView.findViewById(R.id.iv_avatar);
        TextView tvNickname = userView.findViewById(R.id.tv_nickname);

        // 设置数据并加载头像
        tvNickname.setText(nickname);
        Glide.with(this)
                .load(avatar)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .circleCrop()
                .into(ivAvatar);

        // 设置点击事件
        userView.setOnClickListener(v -> {
            // On success the private chat with this contact opens and the sheet closes; on failure
            // a retry toast is shown and the sheet stays open.
            sendShareRequest(nid,aid, new ShareCallback() {
                @Override
                public void onSuccess() {
                    // The sheet may already be gone when the request finishes, so the UI work is
                    // skipped if there is no activity.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            ShareUtils.startPrivateMessage(getParentFragmentManager(),nid, nickname, avatar);
                            // 分享成功后关闭当前页面
                            dismiss();
                        });
                    }
                }

                @Override
                public void onError() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "分享失败，请重试", Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            });

        });

        // 添加到容器
        llChatUsersContainer.addView(userView);
    }
    // 构建事务标识（当用户在微信分享完成一个请求后，微信会返回原始请求，并由第三方应该在响应中添加原始请求，
    // 定义此方法是为了防止其他分享出现请求混乱
    private String buildTransaction(final String type) {
        // Gives values such as "webpage" followed by the current milliseconds, or just the
        // milliseconds when type is null.
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

     /**
      * With an image URL, sending happens later, after the thumbnail loads in initNetWorkImage
      * with the "weChat" flag; otherwise the message is sent at once.
      */
     private void shareToWechat(String title, String description, String url, String imageUrl) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        if(!TextUtils.isEmpty(imageUrl)) {
           initNetWorkImage(api,getContext(),imageUrl,"weChat", msg);
        } else {

            // 发送消息
            sendShareRequest(msg);
        }
    }

    /**
     * 分享到微信朋友圈的方法
     * @param title 标题（未使用）
     * @param description 描述内容，同时用作标题
     * @param url 分享链接地址
     * @param imageUrl 分享图片URL
     */
    private void shareToWechatMoments(String title, String description, String url, String imageUrl) {
        // 创建WXWebpageObject对象，用于承载网页分享内容
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        // 创建WXMediaMessage对象，用于封装分享的多媒体消息
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // Moments shows the description as the title as well; the title argument is not used.
        msg.title = description;
        msg.description = description;

        if(!TextUtils.isEmpty(imageUrl)) {

            initNetWorkImage(api,getContext(),imageUrl,"friends", msg);
        } else {

            // 发送消息
            sendShareRequest(msg);
        }


    }

    /**
     * Glide's submit().get() blocks, so the 100x100 bitmap is fetched in doInBackground and the
     * request is built in onPostExecute on the main thread. A failed load returns null and the
     * message is still sent, just without thumbData. "weChat" selects the chat scene and "friends"
     * selects Moments; with any other flag the scene is left unset.
     */
    private void initNetWorkImage(IWXAPI api,Context context, String imgUrl,String flag, WXMediaMessage msg) {
        IWXAPI wxApi = WXAPIFactory.createWXAPI(context, APP_ID);
        wxApi.registerApp(APP_ID);

         AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    return Glide.with(context)
                            .asBitmap()
                            .load(imgUrl)
                            .submit(100, 100)
                            .get();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if(bitmap != null) {
                    try {
                        // true recycles the bitmap after its PNG bytes are taken; a compression
                        // error is logged and the share continues without a thumbnail.
                        msg.thumbData = WXUtil.bmpToByteArray(bitmap, true);
                    } catch (Exception e) {
                        Log.e("ShareAction", "处理分享图片失败", e);
                    }
                }
                // 发送消息
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                if (flag.equals("weChat")) {
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                } else if(flag.equals("friends")) {
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                }
                // Unlike the no-image path, this path checks that the WeChat app is installed and
                // shows a toast instead of sending.
                if (wxApi != null && wxApi.isWXAppInstalled()) {
                    wxApi.sendReq(req);
                } else {
                    Log.e("ShareAction", "微信未安装或API初始化失败");
                    Toast.makeText(context, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.execute();
    }

    /**
     * Always uses the chat scene, with a transaction id made only of milliseconds, and sends
     * without checking whether WeChat is installed.
     */
    private void sendShareRequest(WXMediaMessage msg) {

        // 发送消息
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        // 初始化微信API并发送
        api = WXAPIFactory.createWXAPI(getContext(), APP_ID);
        api.registerApp(APP_ID);
        api.sendReq(req);
    }
    /**
     * 安全关闭底部弹窗
     */
    private void safeDismiss() {
        // Dismisses only while the fragment is attached to a manager, so calling it from a late
        // callback does nothing.
        if (isAdded() && !isDetached() && getParentFragmentManager() != null) {
            dismiss();
        }
    }

    public static class WXUtil {
        private static final String TAG = "SDK_Sample.Util";

        private static final int MAX_DECODE_PICTURE_SIZE = 1920 * 1440;

        /**
         * PNG is lossless, so the quality value of 100 has no effect; recycling must come after
         * compress, which still needs the pixels.
         */
        public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
            if (needRecycle) {
                bmp.recycle();
            }

            byte[] result = output.toByteArray();
            try {
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Copies one byte at a time until read() returns -1; on any exception it returns null. The
         * input stream is left open for the caller.
         */
        public static byte[] inputStreamToByte(InputStream is) {
            try {
                ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                int ch;
                while ((ch = is.read()) != -1) {
                    bytestream.write(ch);
                }
                byte[] imgdata = bytestream.toByteArray();
                bytestream.close();
                return imgdata;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Returns def for null, empty or unparsable text; for example "12" gives 12, while "abc"
         * or "" gives def.
         */
        public static int parseInt(String text, int def) {
            int ret = def;
            try {
                if (text != null && text.length() > 0) {
                    ret = Integer.parseInt(text);
                }
            }catch (Exception e) {

            }
            return ret;
        }

   }


    /**
     * Callers receive these on whatever thread Forest uses, which is why addChatUserInfo posts its
     * UI work to runOnUiThread.
     */
    private interface ShareCallback {
        void onSuccess();
        void onError();
    }

    /**
     * The message body comes from pageType, not from messageId: "tiezi" sends the post's aid as a
     * "dynamic" message and "user" sends its nid as a "user" message. Any other page type sends
     * both fields empty.
     */
    private void sendShareRequest(String userNid,String messageId, ShareCallback callback) {
        String shareMessage = "";
        String messageType = "";
        SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access_token", "");
        if(pageType.equals("tiezi")){
            shareMessage = postInfo.optString("aid");
            messageType="dynamic";
        }
        if(pageType.equals("user")) {
            shareMessage=postInfo.optString("nid");
            messageType="user";
        }
        Forest.post(ApiConfig.getApiUrl("chat_msg"))
                .addBody("access_token", accessToken)
                .addBody("to_user_id", userNid)
                .addBody("message_type", messageType)
                .addBody("message", shareMessage)
                .async()
                .onSuccess((data, request, response) -> {
                    Log.d("ShareAction", "分享请求发送成功");
                    if (callback != null) {
                        callback.onSuccess();
                    }
                })
                .onError((ex, request, response) -> {
                    Log.e("ShareAction", "分享请求发送失败: " + ex.getMessage());
                    if (callback != null) {
                        callback.onError();
                    }
                })
                .execute();
    }

       /**
        * Must be set before the hot button is tapped; with no listener, the tap only closes the
        * sheet.
        */
       public void setOnActionClickListener(OnActionClickListener listener) {
        this.actionClickListener = listener;
    }



    /**
     * A listener set here takes over the WeChat friend button from shareToWechat.
     */
    public void setOnShareClickListener(OnShareClickListener listener) {
        this.shareClickListener = listener;
    }


}
