/*
 * A full-screen dialog for a one-to-one chat with the peer whose id arrives as the "to_nid"
 * argument. It can send text, emoji, voice, image, video and share-card messages. History is
 * fetched once over HTTP, decrypted and parsed into ChatMessage rows in the shared messages list
 * that ChatAdapter renders. Live messages arrive through the WebSocketChatListener callbacks and
 * are appended to the same list on the UI thread. Media is uploaded with FileUploader first, and
 * only the returned URL goes over the WebSocket; typed text passes a server content check before
 * it is sent. onCreate must run before onViewCreated, because it builds the socket client that
 * onViewCreated connects; a heartbeat runs from socket open until close or view destruction.
 */
package com.callalix.app.ui.chat;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;
import com.callalix.app.ui.chat.adapter.ChatAdapter;
import com.callalix.app.ui.chat.adapter.RecentEmojiAdapter;
import com.callalix.app.ui.chat.model.ChatMessage;
import com.callalix.app.ui.dialog.CommonDialog;
import com.callalix.app.ui.callalix.adapter.EmojiGridAdapter;
import com.callalix.app.ui.callalix.widget.EmojiEditText;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.ApiUtils;
import com.callalix.app.utils.FileUploader;
import com.callalix.app.utils.ImageCompressor;
import com.callalix.app.utils.NetworkUtils;
import com.callalix.app.utils.UIUtils;
import com.callalix.app.utils.VoiceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the chat screen and the listener passed to its own WebSocketChatClient, so the
 * connection callbacks below read and change this fragment's fields. Every insert, removal or
 * clear of messages is followed by the matching adapter notify call, which keeps adapter positions
 * in step with list indexes.
 */
public class ChatFragment extends DialogFragment implements WebSocketChatClient.WebSocketChatListener {

    private static final String TAG = "ChatFragment";

    private RecyclerView recyclerView;

    private EmojiEditText etMessage;

    private LinearLayoutManager layoutManager;
    
    /**
     * Created in onViewCreated and given the messages list; code below reads rows back by adapter
     * position, so list indexes and adapter positions must stay the same.
     */
    private ChatAdapter adapter;
    
    /**
     * Stays null when either user id is empty in onCreate, and is set back to null in
     * onDestroyView; most send paths check for null or for isConnected before using it.
     */
    private WebSocketChatClient webSocketClient;

    /**
     * Peer id taken from the arguments. It filters incoming socket messages, keys the history
     * request and is sent to the content-check API.
     */
    private String toNid;

    /**
     * Own id read from the "user_info" preferences key "nid", or an empty string if missing, in
     * which case no socket client is created.
     */
    private String currentUserId;

    private String currentUserAvatar;

    /**
     * Request code for the media picker; onActivityResult routes results with this code to the
     * upload path.
     */
    private static final int PICK_IMAGE = 1;

    private boolean isRecording = false;

    private String toUserAvatar;

    /**
     * Every row shown in the list, including date headers and share cards; insertions at index 0
     * are used for cards, all others append at the end.
     */
    private List<ChatMessage> messages = new ArrayList<>();

    private ImageButton btnVoice;

    private EditText etVoice;

    private EmojiGridAdapter emojiAdapter;
    /**
     * True while the hold-to-talk field replaces the text field; flipped by toggleVoiceMode and
     * forced to true after the record permission is granted.
     */
    private boolean isInVoiceMode = false;

    /**
     * Request code for the record-audio permission request, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;

    private MediaRecorder mediaRecorder;

    private RecentEmojiAdapter recentEmojiAdapter;
    /**
     * Name of the preferences file that holds the recent-emoji list as a JSON array string under
     * the key "emojis".
     */
    private static final String RECENT_EMOJIS_PREF = "recent_emojis";

    private static final int RECONNECT_INTERVAL = 2000; // 固定重连间隔为2秒
    private Handler reconnectHandler;
    private Runnable reconnectRunnable;

    private View recordingView;
    private View viewMask;
    private ImageView ivRecordingState;
    private TextView tvHoldToTalk;
    private TextView tvRecordingHint;
    /**
     * Y coordinate of the finger when the hold-to-talk press began; later moves are measured
     * against it to detect an upward cancel swipe.
     */
    private float startY;

    private ConnectivityManager connectivityManager;

    private ConnectivityManager.NetworkCallback networkCallback;

    private VoiceHelper voiceHelper;

    private RecyclerView recyclerViewEmojis;

    private boolean isCancelled = false;

    private String audioFilePath;

    /**
     * Set once the user accepts the explanation dialog in requestRecordingPermission, so later
     * requests in this fragment instance go straight to the system prompt.
     */
    private boolean isPermissionPurposeShown = false;

    /**
     * Guards setupUserCard so the profile card is inserted at most once per fragment instance.
     */
    private boolean isUserCardAdded = false;

    /**
     * Guards setupDynamicCard in the same way; it is set before parsing, so a parse failure is not
     * retried.
     */
    private boolean isDynamicCardAdded = false;

    private static final int HEARTBEAT_INTERVAL = 30000; // 30秒心跳一次
    private Handler heartbeatHandler;

    private Runnable heartbeatRunnable;

    /**
     * Prevents a second ping chain from being started when onConnectionOpen fires again while one
     * is still scheduled.
     */
    private boolean isHeartbeatStarted = false;

    /**
     * Request code for ChatSearchActivity; its result carries the "n" value of the message to jump
     * to.
     */
    private static final int REQUEST_CHAT_SEARCH = 1001;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Reads arguments and stored identity here, before any view exists, so that onViewCreated
        // can connect the client built at the end.
        super.onCreate(savedInstanceState);
        // Uses the app theme with the normal dialog style so the chat fills the screen like a
        // regular page.
        setStyle(STYLE_NORMAL, R.style.Theme_Callalix);

        // 从参数中获取聊天对象信息
        if (getArguments() != null) {
            // Both values may be null if the caller omitted them; a null toNid means no socket
            // client and no history load.
            toNid = getArguments().getString("to_nid");
            toUserAvatar = getArguments().getString("avatar_url");
        }

        // 获取当前用户信息
        if (getContext() != null) {
            // Own identity comes from the same "user_info" preferences that loadChatMessages reads
            // again for the access token.
            SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            currentUserId = prefs.getString("nid", "");
            currentUserAvatar = prefs.getString("avatar_url", "");
        }
        
        // 初始化WebSocket客户端
        if (!TextUtils.isEmpty(currentUserId) && !TextUtils.isEmpty(toNid)) {
            // The client only exists when both ids are non-empty; without it, connect, heartbeat
            // and every send are skipped or show a "not connected" toast.
            webSocketClient = new WebSocketChatClient(getContext(), currentUserId, toNid, currentUserAvatar, this);
        }
    }
    /**
     * 滚动到指定消息位置并高亮显示
     * @param n 消息的n值
     */
    public void scrollToMessage(String n) {
        // Scans messages in order and jumps to the first row whose n equals the parsed argument,
        // so a repeated n only ever finds its earliest row; a non-numeric n throws
        // NumberFormatException from the parse.
        Log.d(TAG, "scrollToMessage 开始尝试滚动到消息位置: n=" + n);
        if (n == null || n.isEmpty()) {
            Log.d(TAG, "消息位置参数无效");
            return;
        }

        // 查找对应n值的消息位置
        Log.d(TAG, "消息列表大小: " + messages.size());
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage message = messages.get(i);
            Log.d(TAG, "检查消息 [" + i + "] n=" + message.getN());
            // The argument is re-parsed as an int on every pass, then compared with the row's int
            // n value.
            if (message != null && Integer.parseInt(n) == message.getN()) {
                Log.d(TAG, "找到匹配消息，将滚动到位置: " + i);
                // 滚动到该位置
                final int targetPosition = i;
                // The 100 ms delay defers the jump until the current layout pass is done, which
                // matters when this is called right after returning from the search screen.
                recyclerView.postDelayed(() -> {
                    Log.d(TAG, "执行滚动到位置: " + targetPosition);
                    recyclerView.scrollToPosition(targetPosition);
                    // 高亮显示该消息
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(targetPosition);
                    // The holder is null when the target row has not been laid out yet, for
                    // example when the scroll request has not been processed; in that case the
                    // jump still happens but there is no highlight.
                    if (holder != null) {
                        View itemView = holder.itemView;
                        // 设置背景高亮效果
                        itemView.setBackgroundColor(Color.YELLOW); // 使用黄色
                        Log.d(TAG, "高亮显示消息");

                        // 2秒后恢复原色
                        new android.os.Handler().postDelayed(() -> {
                            // Runs 2000 ms later on the thread that created the Handler, which
                            // here is the main thread, turning the highlighted row's background
                            // back to transparent.
                            itemView.setBackgroundColor(Color.TRANSPARENT); // 透明色
                        }, 2000);
                    } else {
                        Log.d(TAG, "未能获取ViewHolder，无法高亮显示");
                    }
                }, 100);
                // Returning here stops the scan after the first match, so the "not found" log
                // below only runs when no row matched.
                return;
            }
        }
        Log.d(TAG, "未找到匹配的消息位置: n=" + n);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Wires every view: the title, back and more buttons, the message list, the touch mask,
        // text and voice input, the emoji panel, the media picker and the send button. It then
        // loads history, connects the socket and builds the voice helper. Listeners set here use
        // fields that are assigned later in this method, which only works because they fire on
        // user input after the method returns.
        super.onViewCreated(view, savedInstanceState);

        // 设置标题
        TextView tvTitle = view.findViewById(R.id.tv_title);
        if (getArguments() != null && tvTitle != null) {
            // The title shows the peer's nickname argument, or an empty string when it is missing.
            tvTitle.setText(getArguments().getString("nickname", ""));
        }
        
        // 设置返回按钮
        View btnBack = view.findViewById(R.id.btn_back);
        if (btnBack != null) {
            // Back closes this dialog, which leads to onDestroyView and its socket disconnect.
            btnBack.setOnClickListener(v -> dismiss());
        }

        // 设置更多按钮
        ImageButton btnMore = view.findViewById(R.id.btn_more);
        if (btnMore != null) {
            btnMore.setOnClickListener(v -> showChatOptions());
        }

        // 初始化RecyclerView
        recyclerView = view.findViewById(R.id.rv_chat_messages);
        // A plain vertical list; loadChatMessages may later switch it to stack from the end when
        // the history is long.
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        
        adapter = new ChatAdapter();
        // The adapter receives the list before any rows are loaded; later loads clear and refill
        // that same list rather than handing over a new one.
        adapter.setMessages(messages);
        adapter.setFragmentManager(getChildFragmentManager());
        recyclerView.setAdapter(adapter);

        // 添加点击事件来隐藏键盘
        recyclerView.setOnTouchListener((v, event) -> {
            // Hides the keyboard and emoji panel on the first touch, and returning false lets the
            // list still scroll or fling.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hideKeyboardAndEmojiPanel();
            }
            return false;
        });

        // 设置遮罩层点击事件
        viewMask = view.findViewById(R.id.view_mask);
        // Tapping the dim layer behind the keyboard or emoji panel closes both.
        viewMask.setOnClickListener(v -> {
            Log.d(TAG, "遮罩层被点击");
            hideKeyboardAndEmojiPanel();
        });
        // Consumes ACTION_DOWN so the touch does not reach the views under the mask, and hides the
        // panels at once without waiting for the finger to lift.
        viewMask.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Log.d(TAG, "遮罩层触摸事件: ACTION_DOWN");
                hideKeyboardAndEmojiPanel();
                // Returning true here also keeps the rest of the gesture on the mask.
                return true; // 消费事件，防止点击穿透
            }
            return false;
        });

        // The input bar and the more button are hidden only for one fixed peer id and shown for
        // all others; btnMore is used here without the null check used above.
        ConstraintLayout layoutInput = view.findViewById(R.id.layout_input);
        // The comparison is written constant-first, so a null toNid falls into the visible branch.
        if ("66666666".equals(toNid)) {
            layoutInput.setVisibility(View.GONE);
            btnMore.setVisibility(View.GONE);
        } else {
            layoutInput.setVisibility(View.VISIBLE);
            btnMore.setVisibility(View.VISIBLE);
        }
        
        // 加载聊天列表
        loadChatMessages();
        
        // 设置消息输入框监听
        etMessage = view.findViewById(R.id.et_message);
        // Multi-line input with sentence capitalisation, while the IME action below is set to
        // Send.
        etMessage.setInputType(EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
        etMessage.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // Sends on the keyboard Send action or on an Enter key event; blank text is consumed
        // without sending, so Enter never inserts a new line here.
        etMessage.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND || 
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                String content = etMessage.getPlainText().trim(); // 使用getPlainText()获取纯文本
                // Trimmed plain text is sent, and the field is cleared and panels hidden only
                // after sendTextMessage has been called.
                if (!TextUtils.isEmpty(content)) {
                    sendTextMessage(content);
                    etMessage.setText("");
                    hideKeyboardAndEmojiPanel();
                }
                // Returning true for blank input too stops the IME from handling the action
                // itself.
                return true;
            }
            return false;
        });

        
        // 输入框获得焦点时的处理
        etMessage.setOnFocusChangeListener((v, hasFocus) -> {
            // Gaining focus while the emoji panel is open only hides the keyboard, leaving the
            // panel up; otherwise the mask is shown under the keyboard that is about to open.
            if (hasFocus) {
                // getView() is called without a null check; the listener only fires while the view
                // exists.
                View emojiPanel = getView().findViewById(R.id.layout_emoji_panel);
                if (emojiPanel != null && emojiPanel.getVisibility() == View.VISIBLE) {
                    hideKeyboard();
                } else {
                    // Show mask layer if keyboard is about to show
                    viewMask.setVisibility(View.VISIBLE);
                }
            }
        });
        

        
        // 设置语音输入框触摸监听
        etVoice = view.findViewById(R.id.et_voice);
        // Press-and-hold voice recording. Down starts, moving up by more than 100 px marks it as
        // cancelled, lifting the finger stops it, and a system cancel cancels and stops.
        etVoice.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Without the record permission the press only triggers the permission
                    // request; no recording starts, so the user must press again after granting.
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) 
                            != PackageManager.PERMISSION_GRANTED) {
                        requestRecordingPermission();
                        // Consuming the event here means the rest of this gesture still reaches
                        // the cases below, which then call stop or cancel on a helper that never
                        // started.
                        return true;
                    }
                    
                    // 开始录音
                    voiceHelper.setCancelled(false);
                    // Stores the press point for the cancel test, then resets the cancel flag and
                    // shows the normal indicator before recording starts.
                    startY = event.getY();
                    voiceHelper.showRecordingView(false);
                    voiceHelper.startRecording();
                    etVoice.setText("松开发送");
                    return true;
                    
                case MotionEvent.ACTION_MOVE:
                    // Positive when the finger moved up; for example a start of 500 and a current
                    // Y of 380 gives 120, which exceeds 100 and switches to the cancel state.
                    float moveY = startY - event.getY();
                    // Moving back below the 100 px line shows the normal indicator again, but the
                    // cancel flag set below is only reset on the next press.
                    boolean isCancel = moveY > 100;
                    voiceHelper.showRecordingView(isCancel);
                    
                    // Once set, the cancelled flag makes the completion listener and
                    // uploadAndSendAudio drop the recording.
                    if (isCancel) {
                        // 上滑状态
                        voiceHelper.setCancelled(true);
                        etVoice.setText("按住说话");
                    }
                    return true;
                    
                // Stopping the recorder fires the completion listener, which uploads the file
                // unless the gesture was marked as cancelled.
                case MotionEvent.ACTION_UP:
                    // 停止录音，会触发回调
                    voiceHelper.stopRecording();
                    voiceHelper.hideRecordingView();
                    etVoice.setText("按住说话");
                    return true;
                    
                // The system took over the gesture, so the recording is marked cancelled before
                // stopping, and the completion callback then discards it.
                case MotionEvent.ACTION_CANCEL:
                    // 取消录音
                    voiceHelper.cancelRecording();
                    // Stop still runs after cancel, so the recorder is released and the indicator
                    // hidden just as on a normal release.
                    voiceHelper.stopRecording();
                    voiceHelper.hideRecordingView();
                    return true;
            }
            return false;
        });


        // 设置表情按钮点击事件
        ImageButton btnEmoji = view.findViewById(R.id.btn_emoji);
        if (btnEmoji != null) {
            // Toggles between the emoji panel and the soft keyboard; the button icon shows
            // whichever the next tap will open.
            btnEmoji.setOnClickListener(v -> {
                // The panel is looked up on each click instead of being cached in a field.
                View emojiPanel = view.findViewById(R.id.layout_emoji_panel);
                
                // 检查表情面板是否显示，有可能在里面切换iocn图标
                if (emojiPanel != null && emojiPanel.getVisibility() == View.VISIBLE) {
                    // 隐藏表情面板
                    hideKeyboardAndEmojiPanel();
                    // 显示输入法键盘
                    etMessage.requestFocus();
                    // After the panel is hidden the text field regains focus and the keyboard is
                    // asked for explicitly, since focus alone may not show it.
                    if (getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etMessage, InputMethodManager.SHOW_IMPLICIT);
                    }
                } else {
                    // 显示表情面板
                    if (emojiPanel != null) {
                        // Opening the panel also shows the mask, so a tap outside closes it
                        // through hideKeyboardAndEmojiPanel.
                        emojiPanel.setVisibility(View.VISIBLE);
                    }
                    viewMask.setVisibility(View.VISIBLE); // 显示遮罩层
                    // Clearing focus after hiding the keyboard keeps the focus listener from
                    // showing the mask for a keyboard that will not open.
                    btnEmoji.setImageResource(R.drawable.ic_keyboard); // 切换图标为键盘
                    // 隐藏输入法键盘
                    hideKeyboard();
                    etMessage.clearFocus();
                }
            });
        }
        
        // 设置更多按钮点击事件
        ImageButton btnMoreInput = view.findViewById(R.id.btn_more_input);
        // Opens the system picker for photos and videos only when the network is reachable;
        // otherwise a toast is shown and nothing opens.
        btnMoreInput.setOnClickListener(v -> {
            if (isNetworkAvailable()) {
                // 选择图片
                Intent intent = new Intent(Intent.ACTION_PICK);
                // The combined type string is backed up by EXTRA_MIME_TYPES, which lists both
                // media families for pickers that honour it.
                intent.setType("image/*|video/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
                // Multiple selection arrives as ClipData, which onActivityResult reads before
                // falling back to the single data Uri.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);  // 允许多选
                // The fragment's own startActivityForResult is used, so the result comes back to
                // this fragment's onActivityResult.
                startActivityForResult(intent, PICK_IMAGE);
            }else{
                ShowNetToast();
            }

        });

        // 连接WebSocket
        if (webSocketClient != null) {
            // Uses the client built in onCreate; its callbacks come back through onConnectionOpen,
            // onMessageReceived and the other listener methods.
            webSocketClient.connect();
        }

        // The helper is created after the voice field's touch listener is set; that is fine
        // because the listener only uses it once a touch arrives.
        voiceHelper = new VoiceHelper(getContext());
        voiceHelper.setRecordingView(view.findViewById(R.id.layout_voice_indicator));
        // Completed recordings are uploaded only when not cancelled, and uploadAndSendAudio checks
        // the same flag again.
        voiceHelper.setRecordingCompletionListener(new VoiceHelper.RecordingCompletionListener() {
            @Override
            public void onRecordingCompleted(String filePath, String duration) {
                // 如果是正常结束而不是取消，才发送录音
                if (!voiceHelper.isCancelled()) {
                    uploadAndSendAudio(filePath);
                }
            }
        });

        // The voice button only switches the visible input; the record permission is checked when
        // the user presses the voice field.
        btnVoice = view.findViewById(R.id.btn_voice);
        tvHoldToTalk = view.findViewById(R.id.et_message);
        // 语音按钮切换输入模式
        btnVoice.setOnClickListener(v -> {
            // Switching to voice mode is blocked while offline, matching the media picker's
            // network check.
            if (isNetworkAvailable()) {
                toggleVoiceMode();
            } else {
                ShowNetToast();
            }
        });


        // 初始化 RecyclerView 和 Adapter
        recyclerViewEmojis = view.findViewById(R.id.recyclerView_emojis);
        // Seven columns in both the full emoji grid and the recent grid.
        emojiAdapter = new EmojiGridAdapter(getContext());
        recyclerViewEmojis.setLayoutManager(new GridLayoutManager(getContext(), 7));
        recyclerViewEmojis.setAdapter(emojiAdapter);
        
        // 初始化最近使用表情的RecyclerView
        RecyclerView recyclerViewRecentEmojis = view.findViewById(R.id.recyclerView_recent_emojis);
        // Recent emojis are filled from preferences by loadRecentEmojis, which runs a few lines
        // below after both adapters exist.
        recentEmojiAdapter = new RecentEmojiAdapter(getContext());
        recyclerViewRecentEmojis.setLayoutManager(new GridLayoutManager(getContext(), 7));
        recyclerViewRecentEmojis.setAdapter(recentEmojiAdapter);
        
        // 获取底部表情栏和删除按钮
        View layoutEmojiBottom = view.findViewById(R.id.layout_emoji_bottom);
        ImageButton btnEmojiDelete = view.findViewById(R.id.btn_emoji_delete);

        // The send button inside the emoji panel follows the same send path as the keyboard Send
        // action.
        Button btnEmojiSend = view.findViewById(R.id.btn_emoji_send);
        
        // 加载最近使用的表情
        loadRecentEmojis();

        // 设置表情选择监听
        emojiAdapter.setOnEmojiClickListener(emoji -> {
            // 在当前光标位置插入完整表情文本
            etMessage.insertEmoji(emoji);
            // 添加到最近使用的表情
            addToRecentEmojis(emoji+".png");
            // Ensure focus is on etMessage after emoji insertion
            etMessage.requestFocus();
        });

        // 设置最近表情选择监听
        recentEmojiAdapter.setOnEmojiClickListener(emoji -> {
            // 在当前光标位置插入完整表情文本
            etMessage.insertEmoji(emoji);
            // 添加到最近使用的表情（移到列表最前面）
            addToRecentEmojis(emoji+".png");
            // Ensure focus is on etMessage after emoji insertion
            etMessage.requestFocus();
        });

        // 设置删除按钮点击事件
        btnEmojiDelete.setOnClickListener(v -> {
            // One tap deletes either a whole trailing bracket token or one character. For
            // "hi[smile]" the pattern matches "[smile]" and leaves "hi"; for "hi]" nothing matches
            // and only the "]" is removed.
            Editable text = etMessage.getText();
            String content = text.toString();
            
            // Log current content
            Log.d("ChatFragments", "Content before deletion: " + content);
            
            // Empty text is left alone, so the delete below never gets a negative start index.
            if (content.length() > 0) {
                // 使用正则表达式匹配并删除完整的表情文本
                String emojiPattern = "\\[[^\\]]+\\]$";
                // The pattern needs at least one character other than "]" between the brackets and
                // must touch the end of the text, so "[]" at the end is deleted one character at a
                // time.
                Pattern pattern = Pattern.compile(emojiPattern);
                Matcher matcher = pattern.matcher(content);
                
                // find() succeeds only when the token sits at the very end, so a token before the
                // cursor but not at the end is never removed as a whole.
                if (matcher.find()) {
                    // 如果找到完整的表情标记，删除整个表情文本
                    text.delete(matcher.start(), matcher.end());
                } else {
                    // 如果没有找到完整的表情标记，删除最后一个字符
                    int lastIndex = content.length();
                    // Removes only the last UTF-16 unit of the text, measured from the end rather
                    // than from the cursor.
                    text.delete(lastIndex - 1, lastIndex);
                }

                // Ensure etMessage regains focus after delete button click
                etMessage.requestFocus();
            }
        });
        
        // 设置删除按钮长按事件
        btnEmojiDelete.setOnLongClickListener(v -> {
            // Long press starts a repeating deletion that removes one character every 100 ms until
            // the text is empty or the finger lifts, never whole bracket tokens.
            final Handler handler = new Handler();
            // The runnable posts itself again only while text remains, so an empty field ends the
            // loop even if the finger is still down.
            final Runnable deleteRunnable = new Runnable() {
                @Override
                public void run() {
                    // 删除一个字符
                    int textLength = etMessage.getText().length();
                    // Text length is read again on every run because the field changes between
                    // runs.
                    if (textLength > 0) {
                        etMessage.getText().delete(textLength - 1, textLength);
                        // 继续删除
                        handler.postDelayed(this, 100); // 每100ms删除一个
                    }
                }
            };
            
            // 立即执行一次
            handler.post(deleteRunnable);
            
            // 设置触摸监听，松开手指时停止删除
            btnEmojiDelete.setOnTouchListener((view1, event) -> {
                // A temporary touch listener stops the loop when the press ends or is cancelled.
                if (event.getAction() == MotionEvent.ACTION_UP || 
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                    handler.removeCallbacks(deleteRunnable);
                    // It then removes itself, so later taps reach the normal click listener again.
                    btnEmojiDelete.setOnTouchListener(null); // 清除触摸监听
                    return true;
                }
                return false;
            });
            
            // Returning true marks the long press as handled.
            return true;
        });

        // 设置发送按钮点击事件
        btnEmojiSend.setOnClickListener(v -> {
            // Same as the keyboard path: trimmed plain text, then clearing and closing the panels
            // only after a non-blank send.
            String content = etMessage.getPlainText().trim();
            if (!TextUtils.isEmpty(content)) {
                sendTextMessage(content);
                etMessage.setText("");
                hideKeyboardAndEmojiPanel();
            }
        });
        
        // 客服和系统通知会话不显示输入提示
        String nickname = "";
        // The nickname argument is read again here for the hint check, with an empty default when
        // there are no arguments.
        if (getArguments() != null) {
            nickname = getArguments().getString("nickname", "");
        }
        // For these two fixed nicknames the input hint is cleared and nothing else changes.
        if ("在线客服".equals(nickname)||"仙侣系统通知".equals(nickname)) {
            etMessage.setHint("");
        }
    }

    // 请求录音权限
    private void requestRecordingPermission() {
        // 检查是否是华为设备
        if ("huawei".equalsIgnoreCase(Build.BRAND.toLowerCase()) && !isPermissionPurposeShown) {
            // For one device brand, and only until the explanation is accepted, a dialog
            // explaining the microphone use appears before the system prompt; choosing cancel
            // changes nothing, so the next press shows the dialog again.
            new CommonDialog(getContext())
                .setTitle("权限使用目的说明")
                .setContent("发送语音消息需要使用您的录音权限，用于录制语音消息，是否允许？")
                .setNegativeButtonText("取消")
                .setPositiveButtonText("允许")
                .setOnDialogButtonClickListener(new CommonDialog.OnDialogButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        // Marked only on accept, so a declined explanation does not count as
                        // shown.
                        isPermissionPurposeShown = true;
                        // Requests recording and storage together; onRequestPermissionsResult only
                        // checks the first result, the recording one.
                        ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.RECORD_AUDIO, 
                                      Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_RECORD_AUDIO_PERMISSION);
                    }

                    // Declining leaves recording unavailable until the next press on the voice
                    // field.
                    @Override
                    public void onNegativeClick() {
                        // do nothing
                    }
                })
                .show();
        } else {
            // 直接请求权限
            ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.RECORD_AUDIO, 
                          Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_RECORD_AUDIO_PERMISSION);
        }
    }

    // 切换语音/文字输入模式
    private void toggleVoiceMode() {
        // Flips the mode and swaps which input is visible; the icon shows the mode the next tap
        // will switch to.
        isInVoiceMode = !isInVoiceMode;
        if (isInVoiceMode) {
            etMessage.setVisibility(View.GONE);
            etVoice.setVisibility(View.VISIBLE);
            btnVoice.setImageResource(R.drawable.ic_keyboard);
        } else {
            etMessage.setVisibility(View.VISIBLE);
            etVoice.setVisibility(View.GONE);
            btnVoice.setImageResource(R.drawable.ic_speak);
        }
    }

    // 检查权限并切换语音模式
    private void checkPermissionAndToggleVoiceMode() {
        // Same toggle as toggleVoiceMode, but only after the record permission is granted;
        // otherwise it asks for the permission and leaves the mode unchanged.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // 请求权限
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_RECORD_AUDIO_PERMISSION);
        } else {
            // 切换语音模式
            isInVoiceMode = !isInVoiceMode;
            // This branch mirrors toggleVoiceMode line for line.
            if (isInVoiceMode) {
                etMessage.setVisibility(View.GONE);
                etVoice.setVisibility(View.VISIBLE);
                btnVoice.setImageResource(R.drawable.ic_keyboard);
            } else {
                etMessage.setVisibility(View.VISIBLE);
                etVoice.setVisibility(View.GONE);
                btnVoice.setImageResource(R.drawable.ic_speak);
            }
        }
    }

    // 处理权限请求结果
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handles only the recording request code; other codes pass through to the superclass and
        // are then ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code leaves the input mode as it is.
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // Index 0 is RECORD_AUDIO, as it is listed first in both request calls; the storage
            // result is not checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已获取，可以录音
                isInVoiceMode = true;
                // A grant always enters voice mode, even if text mode was showing, rather than
                // flipping the current mode.
                etMessage.setVisibility(View.GONE);
                etVoice.setVisibility(View.VISIBLE);
                btnVoice.setImageResource(R.drawable.ic_keyboard);
            }
        }
    }
    
    // 上传并发送音频文件
    private void uploadAndSendAudio(String filePath) {
        // 仅当不是取消状态时才上传并发送
        if (voiceHelper.isCancelled()) {
            // Repeats the completion listener's check so this method also refuses recordings that
            // were marked as cancelled.
            return;
        }
        
        // A missing path or missing file ends the upload; only the missing file shows a toast.
        if (filePath == null) {
            return;
        }
        
        File audioFile = new File(filePath);
        // The file is checked on disk before upload because the path comes from the voice helper.
        if (!audioFile.exists()) {
            Toast.makeText(getContext(), "录音文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 获取语音文件信息
        try {
            // 获取文件大小（字节）
            long size = audioFile.length();
            
            // 获取录音时长
            String duration = voiceHelper.getRecordingDuration();
            // A null duration from the helper is sent as "0" rather than failing the upload.
            if (duration == null) {
                duration = "0";
            }
            
            // 构建上传参数
            FileUploader.UploadParams params = new FileUploader.UploadParams(
                String.valueOf(size),  // 文件大小
                "0",                      // 高度（音频信息无高度）
                "0",                      // 宽度（音频信息无宽度）
                duration,                 // 时长
                "聊天"                    // 业务类型
            );
            
            // 将File转换为Uri
            Uri audioUri = android.net.Uri.fromFile(audioFile);
            
            // 使用FileUploader上传
            FileUploader.uploadFile(requireContext(), audioUri, params, new FileUploader.UploadCallback() {
                // The uploaded URL is sent through sendMessage, which adds the local row and then
                // writes to the socket; the local recording is deleted afterwards.
                @Override
                public void onSuccess(String url) {
                    // 上传成功，发送消息
                    sendMessage(url,"audio");
                    // 清理临时文件
                    deleteTempAudioFile(filePath);
                }

                // Upload failure deletes the recording without a toast, so the voice message is
                // silently lost.
                @Override
                public void onFailure(String error) {
                    // 清理临时文件
                    deleteTempAudioFile(filePath);
                }
            });
            
        } catch (Exception e) {
            // The exception path leaves the recording on disk, as neither delete call runs.
            Log.e(TAG, "获取音频文件信息失败: " + e.getMessage());
            Toast.makeText(getContext(), "获取音频文件信息失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    // 删除临时音频文件
    private void deleteTempAudioFile(String filePath) {
        // A null path or an already missing file is skipped; the delete result is only logged.
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                boolean deleted = file.delete();
                Log.d(TAG, "临时音频文件删除: " + deleted);
            }
        }
    }
    
    // 删除临时视频封面文件
    private void cleanupTempCoverFile(Uri coverUri) {
        // Only file-scheme Uris are deleted, so a null Uri or content Uri is never touched; errors
        // are logged and ignored.
        if (coverUri != null && "file".equals(coverUri.getScheme())) {
            try {
                // getPath() of a file Uri is the absolute path of the cover written by
                // processVideoFile.
                File tempFile = new File(coverUri.getPath());
                if (tempFile.exists()) {
                    boolean deleted = tempFile.delete();
                    Log.d(TAG, "临时视频封面文件删除: " + deleted + ", 路径: " + tempFile.getAbsolutePath());
                }
            } catch (Exception e) {
                Log.e(TAG, "删除临时视频封面文件失败: " + e.getMessage());
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two results are handled: the chat search result, which jumps to a message, and the media
        // picker result, which uploads each chosen item.
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code falls through both checks below and does nothing.
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // 处理从聊天搜索页返回的结果
        if (requestCode == REQUEST_CHAT_SEARCH && resultCode == getActivity().RESULT_OK && data != null) {
            // The search screen returns the target message's n as a string, which scrollToMessage
            // parses as an int.
            String n = data.getStringExtra("n");
            Log.d(TAG, "搜索结果返回：接收到消息位置 n=" + n);
            if (n != null) {
                // The early return below keeps a search result from also being treated as a picker
                // result.
                scrollToMessage(n);
            }
            return;
        }

        // 处理图片/视频选择结果
        if (resultCode == getActivity().RESULT_OK && requestCode == PICK_IMAGE && data != null) {
            // The picked Uris are gathered first, then processed one by one.
            List<Uri> mediaUris = new ArrayList<>();
            
            // 处理多选的情况
            if (data.getClipData() != null) {
                // Multiple selection fills ClipData; a single pick may only set getData, which is
                // read only when ClipData is absent.
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    Uri uri = data.getClipData().getItemAt(i).getUri();
                    mediaUris.add(uri);
                }
            }
            // 处理单选的情况
            else if (data.getData() != null) {
                // A result with neither ClipData nor data leaves the list empty, and nothing is
                // processed.
                mediaUris.add(data.getData());
            }

            // 处理每个选中的文件
            for (Uri uri : mediaUris) {
                // Videos are measured and uploaded on this thread in turn, while each image goes
                // to its own background executor, so sent order can differ from selection order.
                processSelectedFile(uri);
            }
        }
    }

    /**
     * Routes by the resolver's MIME type: only a type starting with "video/" takes the video path,
     * and everything else, including an unknown type, takes the image path.
     */
    private void processSelectedFile(Uri uri) {
        // 获取文件类型
        String mimeType = getContext().getContentResolver().getType(uri);
        // A null MIME type is treated as an image.
        if (mimeType != null && mimeType.startsWith("video/")) {
            processVideoFile(uri);
        } else {
            processImageFile(uri);
        }
    }

    private void processVideoFile(Uri uri) {
        // Measures the video, saves a reduced cover frame, shows a placeholder row with the local
        // Uri, then uploads. On success the placeholder is changed to the server URL and the URL
        // goes over the socket; on failure the placeholder and cover are removed. The measuring
        // and cover work run on the calling thread.
        try {
            // 获取文件大小
            InputStream is = getContext().getContentResolver().openInputStream(uri);
            // The size is found by reading the whole stream and counting bytes; three full
            // 8192-byte reads plus 100 bytes gives 24676.
            long fileSize = 0;
            byte[] sizeBuffer = new byte[8192];
            int read;
            // read returns -1 only at end of stream, so every byte is counted even when the stream
            // returns short reads.
            while ((read = is.read(sizeBuffer)) != -1) {
                fileSize += read;
            }
            is.close();

            // 获取视频信息
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Each metadata value starts as "0" and stays "0" if the retriever fails or a key is
            // missing, so the upload still goes ahead.
            String height ="0",width ="0",duration ="0";
            Bitmap videoBitmap = null;
            Uri videoPicUri = null; // 用于存储保存后的文件Uri
            try {
                // setDataSource can throw for an unreadable source; the catch below logs it and
                // keeps the defaults.
                retriever.setDataSource(getContext(), uri);

                // METADATA_KEY_DURATION is in milliseconds.
                String durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (durationMs != null) {
                    // Integer division gives whole seconds; 65432 ms becomes "65".
                    duration = String.valueOf(Long.parseLong(durationMs) / 1000); // 转换为秒
                }else{
                    duration ="0";
                }
                 // Width and height are kept as the retriever's strings and go into the upload
                 // params unchanged.
                 width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                if (width == null) {
                    width = "0";
                }

                 // A missing height becomes "0" just like a missing width.
                 height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                if (height == null) {
                    height = "0";
                }
                
                // 获取视频封面帧
                 videoBitmap = retriever.getFrameAtTime(2000, MediaMetadataRetriever.OPTION_CLOSEST);
                
            } catch (Exception e) {
                Log.e("mm", "获取视频信息失败: " + e.getMessage());
            } finally {
                try {
                    // Release runs in finally so the retriever is freed whether or not extraction
                    // threw.
                    retriever.release();
                } catch (Exception e) {
                    Log.e("mm", "释放MediaMetadataRetriever失败: " + e.getMessage());
                }
            }
            
            // 保存视频封面图片
            if (videoBitmap != null) {
                // The cover is scaled to fit a 320 px square and saved as a JPEG in the cache
                // directory; any failure leaves videoPicUri null and the video is uploaded without
                // a cover.
                try {
                    // 压缩封面尺寸
                    int originalWidth = videoBitmap.getWidth();
                    // The ratio below is the smaller of 320/width and 320/height, so the longer
                    // side ends at 320 px.
                    int originalHeight = videoBitmap.getHeight();
                    
                    // 设置最大尺寸为320px
                    final int MAX_DIMENSION = 320;
                    
                    // 计算缩放比例
                    float ratio = Math.min(
                        (float) MAX_DIMENSION / originalWidth,
                        (float) MAX_DIMENSION / originalHeight
                    );
                    
                    // 仅当需要缩小时才进行缩放
                    Bitmap compressedBitmap = videoBitmap;
                    // Only shrinks: 1920x1080 gives min(0.167, 0.296) = 0.167 and becomes 320x180,
                    // while 300x200 gives 1.067 and is kept as is.
                    if (ratio < 1.0f) {
                        // Rounding keeps proportions; 640x240 at ratio 0.5 becomes 320x120.
                        int newWidth = Math.round(originalWidth * ratio);
                        int newHeight = Math.round(originalHeight * ratio);
                        // The filter flag asks for smooth scaling when shrinking.
                        compressedBitmap = Bitmap.createScaledBitmap(videoBitmap, newWidth, newHeight, true);
                        Log.d("mm", "视频封面尺寸从 " + originalWidth + "x" + originalHeight + 
                              " 压缩到 " + newWidth + "x" + newHeight);
                    } else {
                        Log.d("mm", "视频封面尺寸无需压缩: " + originalWidth + "x" + originalHeight);
                    }
                    
                    // 创建文件保存图片
                    File outputFile = new File(getContext().getCacheDir(), 
                        "video_cover_" + System.currentTimeMillis() + ".jpg");
                    // The file name carries the current milliseconds, so covers from separate
                    // picks get separate files.
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    // 保存为 jpg 格式，使用 50% 压缩率
                    compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                    // The stream is closed right after compress so the file length read below is
                    // complete.
                    fos.close();
                    
                    // 释放临时创建的bitmap
                    if (compressedBitmap != videoBitmap) {
                        // Only the scaled copy is recycled, since the original frame is not used
                        // after this.
                        compressedBitmap.recycle();
                    }
                    
                    // 获取保存后的文件Uri
                    videoPicUri = Uri.fromFile(outputFile);
                    
                    // 获取文件大小
                    long fileSizeInBytes = outputFile.length();
                    // Logs the saved size in whole kilobytes.
                    Log.d("mm", "视频封面保存成功: " + outputFile.getAbsolutePath() + ", 文件大小: " + (fileSizeInBytes / 1024) + "KB");
                    
                } catch (Exception e) {
                    Log.e("mm", "保存视频封面失败: " + e.getMessage());
                }
            }

            // An effectively final copy, so the upload callbacks below can capture it.
            Uri finalVideoPicUri = videoPicUri;

            // 构建上传参数，现在使用实际获取的视频尺寸
            FileUploader.UploadParams params = new FileUploader.UploadParams(
                String.valueOf(fileSize),
                height,  // 现在使用实际获取的视频高度
                width,  // 现在使用实际获取的视频宽度
                duration,
                "聊天",
                finalVideoPicUri
            );

            // 创建一个临时消息ID
            String tempMessageId = "temp_video_" + System.currentTimeMillis();
            
            // 立即在本地显示视频（使用原始URI）
            String displayUri = uri.toString(); // 使用原始URI而不是uploadedUrl
            // The placeholder uses a unique "temp_video_" id made from the current time, so the
            // upload callbacks can find it again even if rows are added meanwhile.
            ChatMessage tempMessage = new ChatMessage(
                tempMessageId,
                displayUri,  // 先用原始URI显示
                true,
                currentUserAvatar,
                "video",
                getCurrentTime(),
                duration
            );
            // The uploading flag lets the adapter show progress on this row until
            // stopUploadProgress is called with the same id.
            tempMessage.setUploading(true); // 设置上传中状态
            // Shown at once before the upload starts, with the local Uri as content.
            messages.add(tempMessage);
            // The new row is always the last one, so its position is size minus one.
            adapter.notifyItemInserted(messages.size() - 1);
            // Scrolls to the new row so the upload is visible.
            recyclerView.scrollToPosition(messages.size() - 1);

            // 上传视频
            FileUploader.uploadFile(requireContext(), uri, params, new FileUploader.UploadCallback() {
                // Swaps the local Uri for the server URL on the matching placeholder, sets the
                // cover, stops the progress and sends the URL over the socket.
                @Override
                public void onSuccess(String uploadedUrl) {
                    // 更新消息内容为服务器返回的URI
                    for (ChatMessage message : messages) {
                        // Finds the placeholder by id rather than by position, because other rows
                        // may have been added during the upload.
                        if (tempMessageId.equals(message.getId())) {
                            // The content switches from the local Uri to the server URL; the cover
                            // file is kept on disk because video_pic now points at it.
                            message.setContent(uploadedUrl);
                            message.setUploading(false); // 取消上传中状态
                            // With no cover the row keeps whatever video_pic it had.
                            if (finalVideoPicUri != null) {
                                message.setVideo_pic(finalVideoPicUri.toString()); // 设置视频封面图片
                            }
                            break;
                        }
                    }
                    // 通知停止上传进度并刷新UI
                    requireActivity().runOnUiThread(() -> {
                        // Progress is stopped on the main thread, where adapter updates belong.
                        adapter.stopUploadProgress(tempMessageId);
                    });
                    // 通过WebSocket发送视频消息
                    sendWebSocketMessage(uploadedUrl, "video");
                }

                // Failure deletes the temporary cover, removes the placeholder by id and shows a
                // toast.
                @Override
                public void onFailure(String error) {
                    // 上传失败时删除临时封面文件
                    cleanupTempCoverFile(finalVideoPicUri);
                    
                    // 上传失败时从列表中移除这条消息
                    requireActivity().runOnUiThread(() -> {
                        // Searched by id rather than by a stored position, since earlier rows may
                        // have been removed or inserted.
                        for (int i = 0; i < messages.size(); i++) {
                            if (tempMessageId.equals(messages.get(i).getId())) {
                                // Removal and notify happen together so adapter positions stay
                                // aligned.
                                messages.remove(i);
                                adapter.notifyItemRemoved(i);
                                break;
                            }
                        }
                        Toast.makeText(getContext(), "视频上传失败", Toast.LENGTH_SHORT).show();
                    });
                }
            });

        } catch (Exception e) {
            // Covers failures opening or reading the source stream; no placeholder has been added
            // by then, so none needs removing.
            Log.e("mm", "获取视频文件信息失败: " + e.getMessage());
            Toast.makeText(getContext(), "获取视频文件信息失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void processImageFile(Uri uri) {
        // 处理单个图片文件
        try {

            // 在后台线程中处理图片压缩
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // Each image gets its own single-thread executor, shut down in finally once this task
            // ends, so file reading and compression stay off the calling thread.
            executor.execute(() -> {
                // The work copies the picture into the cache, compresses copies over 100 KB, reads
                // the final pixel size and then posts the upload to the main thread.
                try {
                    // 获取图片尺寸
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
                    options.inJustDecodeBounds = true;
                    // A new stream is opened for each pass, because a decoded stream cannot be
                    // read again.
                    InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
                    BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                    // These are the original dimensions, used only if the final file's bounds
                    // cannot be read.
                    int width = options.outWidth;
                    int height = options.outHeight;

                    // 获取文件大小
                    inputStream = getContext().getContentResolver().openInputStream(uri);
                    // available() returns how many bytes can be read without blocking, not always
                    // the full length; the upload size is taken later from the final file.
                    long fileSize = inputStream.available();
                    inputStream.close();

                    // 获取图片的MIME类型
                    ContentResolver contentResolver = getContext().getContentResolver();
                    // The resolver's MIME type is preferred for the extension of the temporary
                    // copy.
                    String mimeType = contentResolver.getType(uri);
                    // For example "image/png" maps to "png"; a null or unknown type gives null and
                    // falls through to the path check.
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

                    // The fallback chain is: extension from the MIME type, then the text after the
                    // last dot in the Uri path, then "jpg".
                    if (extension == null || extension.isEmpty()) {
                        String path = uri.getPath();
                        if (path != null && path.contains(".")) {
                            // Takes everything after the path's last dot.
                            extension = path.substring(path.lastIndexOf(".") + 1);
                        } else {
                            // With no dot in the path the copy gets a ".jpg" name.
                            extension = "jpg";
                        }
                    }

                    // 创建临时文件
                    File tempFile = new File(getContext().getCacheDir(),
                        "temp_image_" + System.currentTimeMillis() + "." + extension);

                    // 复制图片到临时文件
                    inputStream = contentResolver.openInputStream(uri);
                    // Copies the whole picture into the cache so the compressor and uploader work
                    // with a plain file.
                    FileOutputStream outputStream = new FileOutputStream(tempFile);
                    byte[] buffer = new byte[1024];
                    int length;
                    // The loop stops when read returns a count of zero or less, which at end of
                    // stream is -1.
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.close();
                    inputStream.close();

                    // 压缩图片
                    File compressedFile = tempFile;
                    // Whole kilobytes by integer division: 102500 bytes gives 100, which is not
                    // over 100 and skips compression, while 103424 bytes gives 101 and is
                    // compressed.
                    if (tempFile.length() / 1024 > 100) {
                        Log.d("mm", "图片大小为 " + (tempFile.length() / 1024) + "KB，超过100KB，进行质量压缩");
                        // Reduces quality only, per the compressor's name; the dimensions are read
                        // again afterwards anyway.
                        File qualityCompressedFile = ImageCompressor.compressImageQualityOnly(getContext(), tempFile);
                        // The result is used only when it is a different non-null file; otherwise
                        // the uncompressed copy is uploaded.
                        if (qualityCompressedFile != null && qualityCompressedFile != tempFile) {
                            // 质量压缩成功且生成了新文件
                            Log.d("mm", "质量压缩后大小为 " + (qualityCompressedFile.length() / 1024) + "KB");
                            compressedFile = qualityCompressedFile;
                        }
                    } else {
                        Log.d("mm", "图片大小为 " + (tempFile.length() / 1024) + "KB，小于100KB，无需压缩");
                    }

                    // 获取压缩后的图片尺寸
                    BitmapFactory.Options compressedOptions = new BitmapFactory.Options();
                    // Reads the final file's dimensions, which the upload params below prefer.
                    compressedOptions.inJustDecodeBounds = true;
                    // A failed decode leaves outWidth and outHeight non-positive, and the params
                    // then fall back to the original size.
                    BitmapFactory.decodeFile(compressedFile.getAbsolutePath(), compressedOptions);

                    // 在主线程上传
                    File finalCompressedFile = compressedFile;
                    // The upload is started from the main thread; params use the final file's byte
                    // length, with height before width as UploadParams expects.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // 上传处理后的临时图片文件
                        FileUploader.UploadParams params = new FileUploader.UploadParams(
                                String.valueOf(finalCompressedFile.length()),
                                String.valueOf(compressedOptions.outHeight > 0 ? compressedOptions.outHeight : height),
                                String.valueOf(compressedOptions.outWidth > 0 ? compressedOptions.outWidth : width),
                                "0",  // 图片时长为0
                                "聊天"
                        );

                        // The Uri points at the cache copy, not the original picker Uri; neither
                        // temporary file is deleted afterwards.
                        FileUploader.uploadFile(requireContext(), Uri.fromFile(finalCompressedFile), params, new FileUploader.UploadCallback() {
                            @Override
                            public void onSuccess(String url) {
                                // 发送图片消息
                                sendMessage(url,"pic");
                            }

                            @Override
                            public void onFailure(String error) {
                                // A failed upload adds no row, as sendMessage only runs on
                                // success.
                                Log.e("mm", "图片上传失败: " + error);
                                Toast.makeText(getContext(), "图片上传失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    });

                } catch (Exception e) {
                    // Any failure in the background work is shown as a toast, posted to the main
                    // thread.
                    Log.e("mm", "图片处理失败: " + e.getMessage());
                    // The toast must be posted to the main looper because this catch runs on the
                    // executor thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast.makeText(getContext(), "图片处理失败", Toast.LENGTH_SHORT).show();
                    });
                } finally {
                    // shutdown runs after the single task, so the executor's thread can end.
                    executor.shutdown();
                }
            });

        } catch (Exception e) {
            // Only covers creating the executor; failures inside the task are handled by the inner
            // catch.
            Log.e("mm", "初始化图片处理失败: " + e.getMessage());
            Toast.makeText(getContext(), "图片处理失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void setDark(){
        // Reapplied in both onStart and onResume, so the setting returns each time the dialog
        // becomes visible again.
        UIUtils.setDark(this,false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs every time the dialog starts.
        setDark();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again on resume, for example after returning from the picker or the search screen.
        setDark();
    }


    // 显示表情选择器
    private void showEmojiPicker() {
        // Opens the separate emoji picker dialog as a child fragment and inserts the chosen key as
        // "[emoji_key]" at the cursor.
        EmojiPickerDialogFragment emojiPicker = new EmojiPickerDialogFragment();
        // The "[emoji_" prefix and "]" suffix make the inserted token match the bracket pattern
        // that the delete button removes as a whole.
        emojiPicker.setOnEmojiSelectedListener(emojiKey -> {
            // 在当前光标位置插入完整表情文本
            int cursorPosition = etMessage.getSelectionStart();
            // With no selection getSelectionStart returns -1, so the token goes at the start of
            // the text.
            if (cursorPosition < 0) cursorPosition = 0;
            // Inserts into the existing Editable, so text after the cursor is kept.
            etMessage.getText().insert(cursorPosition, "[emoji_" + emojiKey + "]");
        });
        // A child fragment manager ties the picker to this dialog's lifetime.
        emojiPicker.show(getChildFragmentManager(), "EmojiPicker");
    }
    
    @Override
    public void onDestroyView() {
        // Tears down everything started in onViewCreated: the socket, the heartbeat, any reconnect
        // callback, the recording view and the adapter's media players.
        super.onDestroyView();
        // 断开WebSocket连接
        if (webSocketClient != null) {
            // Disconnecting may fire onConnectionClosed, which also stops the heartbeat;
            // stopHeartbeat is called again below in any case.
            webSocketClient.disconnect();
            // Nulling the client makes later upload callbacks and delayed card sends skip sending
            // instead of writing to a closed socket.
            webSocketClient = null;
        }
        
        // Removes the pending ping and clears the flag.
        stopHeartbeat();
        
        // Both fields must be set before removal; removeCallbacks on an absent runnable would do
        // nothing anyway.
        if (reconnectHandler != null && reconnectRunnable != null) {
            reconnectHandler.removeCallbacks(reconnectRunnable);
        }
        
        // Detaches the recording view from its parent only if it is still attached.
        if (recordingView != null && recordingView.getParent() != null) {
            ((ViewGroup) recordingView.getParent()).removeView(recordingView);
        }
        
        // 释放所有语音播放资源
        if (adapter != null) {
            // Releases any voice playback the adapter started.
            adapter.releaseAllMediaResources();
        }
    }


    /**
     * 处理动态分享链接
     * @param content 消息内容
     * @return 是否是动态分享链接
     */
    private boolean handleDynamicShareLink(String content) {
        // Matches an http or https link to any host with the path "/u/?op=share&aid=", capturing
        // the value up to the next "&" or whitespace; the link may appear anywhere in the text.
        String pattern = "https?://[^/\\s]+/u/\\?op=share&aid=([^&\\s]+)";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(content);
        
        // find() takes the first match in the message, so only one share link per message becomes
        // a card.
        if (m.find()) {
            // Group 1 is the Base64 value taken from the link.
            String encodedAid = m.group(1);
            String aid;
            try {
                // Decodes the Base64 value to the post id using the platform's default charset;
                // invalid Base64 throws and the text falls back to a normal message.
                aid = new String(Base64.decode(encodedAid, Base64.DEFAULT));
            } catch (Exception e) {
                Log.e("ChatFragment", "Failed to decode aid: " + encodedAid);
                // Returning false lets sendTextMessage treat the text as plain text.
                return false;
            }
            
            // 调用API获取动态数据
            ApiUtils.getDynamicData(getContext(), aid, new ApiUtils.DynamicDataCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    // The callback may arrive after the fragment was detached; then nothing is
                    // added.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            try {
                                // The card is filled from the "info" object; a missing "info"
                                // throws and the catch below only logs it, so no card appears.
                                JSONObject info = data.getJSONObject("info");
                                // 创建动态卡片消息
                                ChatMessage dynamicMessage = new ChatMessage(
                                    null,
                                    content,  // 保留原始链接
                                    true,
                                    currentUserAvatar,
                                    "dynamic",
                                    "",
                                    "",
                                    getCurrentTime(),
                                    0
                                );
                                
                                // The card keeps the decoded id, which is what is sent over the
                                // socket below.
                                dynamicMessage.setDynamicAid(aid);
                                dynamicMessage.setDynamicTitle(info.optString("nickname", ""));
                                dynamicMessage.setDynamicDesc(info.optString("content", ""));
                                dynamicMessage.setDynamicAvatar(info.optString("avatar", ""));
                                
                                // 处理图片
                                if (info.has("pics_big")) {
                                    // At most the first three big pictures are stored.
                                    JSONArray pics = info.getJSONArray("pics_big");
                                    List<String> picList = new ArrayList<>();
                                    // With five pictures, the first three are joined with "|" and
                                    // pics_more becomes 2.
                                    for (int i = 0; i < Math.min(3, pics.length()); i++) {
                                        picList.add(pics.getString(i));
                                    }
                                    // Pictures are joined with "|", the same form the history
                                    // parser reads from "pics".
                                    dynamicMessage.setDynamicPics(String.join("|", picList));
                                    // pics_more is only set when there are more than three,
                                    // otherwise it keeps its default.
                                    if (pics.length() > 3) {
                                        dynamicMessage.setPics_more(pics.length() - 3);
                                    }
                                }
                                
                                // 处理视频
                                if (info.has("videos")) {
                                    // Video fields are set only when "videos" exists; missing
                                    // values become empty strings.
                                    dynamicMessage.setDynamicVideo(info.optString("videos", ""));
                                    dynamicMessage.setDynamicVideoPic(info.optString("video_pic", ""));
                                }
                                
                                // 添加到消息列表
                                messages.add(dynamicMessage);
                                // The card is appended like any sent message and the list scrolls
                                // to it.
                                adapter.notifyItemInserted(messages.size() - 1);
                                recyclerView.scrollToPosition(messages.size() - 1);
                                
                                // 发送WebSocket消息
                                if (webSocketClient != null && webSocketClient.isConnected()) {
                                    // The id goes out only if the socket is connected at that
                                    // moment; otherwise the card stays in the list and nothing is
                                    // sent.
                                    webSocketClient.sendMessage(aid, "dynamic");
                                }
                            } catch (Exception e) {
                                Log.e("ChatFragment", "Error creating dynamic card: " + e.getMessage());
                            }
                        });
                    }
                }

                @Override
                public void onError(String error) {
                    Log.e("ChatFragment", "Failed to get dynamic data: " + error);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "获取动态数据失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            });
            
            // True as soon as the link matches, before the API answers, so the caller never sends
            // the raw text; if the API fails, only a toast appears.
            return true;
        }
        return false;
    }

    /**
     * 处理用户分享链接
     * @param content 消息内容
     * @return 是否是用户分享链接
     */
    private boolean handleUserShareLink(String content) {
        // Same handling for profile links, whose query is "op=share&nid=" followed by the Base64
        // user id.
        String pattern = "https?://[^/\\s]+/u/\\?op=share&nid=([^&\\s]+)";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(content);
        
        // The first profile link in the text is used.
        if (m.find()) {
            String encodedNid = m.group(1);
            String nid;
            try {
                // Decoded with the default charset, just like the post id.
                nid = new String(Base64.decode(encodedNid, Base64.DEFAULT));
            } catch (Exception e) {
                Log.e("ChatFragment", "Failed to decode nid: " + encodedNid);
                // Undecodable ids fall back to plain text.
                return false;
            }
            
            // 调用API获取用户信息
            ApiUtils.getUserInfo(getContext(), nid, new ApiUtils.UserInfoCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            try {
                                // 创建用户卡片消息
                                ChatMessage userMessage = new ChatMessage(
                                    null,
                                    content,  // 保留原始链接
                                    true,
                                    currentUserAvatar,
                                    "user",
                                    "",
                                    "",
                                    getCurrentTime(),
                                    0
                                );
                                
                                // Card fields come from the user-info response; missing fields
                                // become empty strings.
                                userMessage.setCardAvatar(data.optString("avatar", ""));
                                userMessage.setCardTitle(data.optString("nickname", ""));
                                // The card description is fixed to the text meaning "member card"
                                // rather than taken from the response.
                                userMessage.setCardDesc("会员名片");
                                // The decoded user id is stored on the card and is what goes over
                                // the socket.
                                userMessage.setCardUserId(nid);
                                
                                // 添加到消息列表
                                messages.add(userMessage);
                                adapter.notifyItemInserted(messages.size() - 1);
                                recyclerView.scrollToPosition(messages.size() - 1);
                                
                                // 发送WebSocket消息
                                if (webSocketClient != null && webSocketClient.isConnected()) {
                                    // Sent only if connected; as with post cards the row is added
                                    // either way.
                                    webSocketClient.sendMessage(nid, "user");
                                }
                            } catch (Exception e) {
                                Log.e("ChatFragment", "Error creating user card: " + e.getMessage());
                            }
                        });
                    }
                }

                @Override
                public void onError(String error) {
                    // An API error adds no row and sends nothing; the user only sees a toast.
                    Log.e("ChatFragment", "Failed to get user info: " + error);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "获取用户信息失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            });
            
            // Once matched, the caller stops, even though the lookup has not finished.
            return true;
        }
        return false;
    }

    // 发送文本消息
    private void sendTextMessage(String content) {
        // 检查用户分享链接
        if (handleUserShareLink(content)) {
            // Profile links are checked first, so text holding both link kinds becomes a profile
            // card.
            return;
        }
        
        // 检查动态分享链接
        if (handleDynamicShareLink(content)) {
            // A post link becomes a post card; neither handler adds the raw text.
            return;
        }
        
        // 如果不是特殊分享链接,按普通消息处理
        String currentTime = getCurrentTime();

        // The row appears at once with the current "HH:mm" as both time and group; unlike
        // sendMessage no date header is added here.
        ChatMessage message = new ChatMessage(null, content, true, currentUserAvatar, "text", "", "", currentTime, 0);

        // Add to UI immediately
        messages.add(message);
        // The row is added before the content check, so it is visible even if the server rejects
        // it.
        adapter.notifyItemInserted(messages.size() - 1);
        recyclerView.scrollToPosition(messages.size() - 1);

        // 先调用内容检查接口
        ApiUtils.checkMessageContent(getContext(), toNid, "text", content, new ApiUtils.CheckMessageCallback() {
            // Runs the server content check and sends over the socket only when it passes.
            @Override
            public void onSuccess(boolean success, String message_error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Success only sends if the socket is connected; otherwise the row is
                        // marked with the text meaning "send failed" and an error flag.
                        if (success) {
                            // 检查通过，发送消息
                            if (webSocketClient != null && webSocketClient.isConnected()) {
                                // Clearing the status text removes the sending state from the row.
                                message.setTimeStr("");
                                // 检查是否需要发送卡片消息
                                checkAndSendCardMessage(content, "text");
                            } else {
                                // No automatic retry follows; the row keeps the failed text.
                                message.setTimeStr("发送失败");
                                message.setHasError(true);
                            }
                            // Refreshes the row at the last position at the time of the callback.
                            adapter.notifyItemChanged(messages.size() - 1);
                        } else {
                            // 检查失败，显示错误信息
                            message.setTimeStr("发送失败："+message_error);
                            // A rejected message gets an error icon and a reason line added
                            // straight into its row view, and only if that row is on screen.
                            RecyclerView.ViewHolder lastRowHolder = recyclerView.findViewHolderForAdapterPosition(messages.size() - 1);
                            if (lastRowHolder != null) {
                                View itemView = lastRowHolder.itemView;
                                // 找到错误图标并显示
                                ImageView errorIcon = itemView.findViewById(R.id.iv_error_icon);
                                // The error icon is looked up by id inside the row and shown.
                                errorIcon.setVisibility(View.VISIBLE);
                                // 将错误消息显示在 itemView 下面，使用与时间一样的样式，且颜色浅一些
                                // 创建一个新的TextView来显示错误信息
                                TextView tvError = new TextView(getContext());
                                // A generated id lets the new view live inside the
                                // ConstraintLayout row.
                                tvError.setId(View.generateViewId()); // 生成唯一ID
                                tvError.setText("发送失败："+message_error);
                                tvError.setTextColor(Color.parseColor("#999999")); // 浅色
                                tvError.setTextSize(11); // 与时间文本大小一致
                                // Capped at the screen width and held to one line ending in an
                                // ellipsis, so a long reason cannot widen or lengthen the row.
                                tvError.setMaxWidth(getResources().getDisplayMetrics().widthPixels); // 最大宽度为屏幕宽度，避免单行文字太多
                                tvError.setSingleLine(true); // 设置为单行
                                tvError.setEllipsize(android.text.TextUtils.TruncateAt.END); // 超出部分用省略号

                                // 设置布局参数，使其显示在原布局的下面
                                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                        ConstraintLayout.LayoutParams.WRAP_CONTENT);
                                // 假设原布局是ConstraintLayout，将错误消息放在消息内容下面
                                params.topToBottom = R.id.tv_message; // 消息内容视图ID
                                // Placed under the message text and centred between both sides of
                                // the row.
                                params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                                params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                                // The top margin is 22 raw pixels, not density-scaled.
                                params.topMargin = 22; // 适当的外边距
                                tvError.setLayoutParams(params);
                                // 将创建的TextView添加到 itemView 中
                                ((ConstraintLayout) itemView).addView(tvError);
                                // The flag is set only when the row was visible; an off-screen row
                                // gets the status text but no flag.
                                message.setHasError(true); // 标记消息有错误
                            }
                        }
                    });
                }
            }

            // Network failure of the check shows the resend button on the last visible row, and
            // the rows stay in the list.
            @Override
            public void onError(String errorMsg) {
                // Ensure recyclerView and messages are not null before proceeding
                if (recyclerView != null && messages != null && !messages.isEmpty()) {
                    // Posted to the list's queue so the view holder lookup happens on the main
                    // thread after pending layout.
                    recyclerView.post(() -> {
                        // 显示错误信息和重发按钮
                        RecyclerView.ViewHolder latestViewHolder = recyclerView.findViewHolderForAdapterPosition(messages.size() - 1);
                        // If the last row is off screen no resend button appears.
                        if (latestViewHolder != null) {
                            View itemView = latestViewHolder.itemView;
                            // 找到重发按钮并显示
                            TextView btnResend = itemView.findViewById(R.id.btn_resend);
                            if (btnResend != null) {
                                btnResend.setVisibility(View.VISIBLE);
                            }
                            // 设置重发按钮点击事件
                            btnResend.setOnClickListener(v -> {
                                // Resend also needs the network, but it skips the content check
                                // and sends straight over the socket.
                                if (isNetworkAvailable()) {
                                    // The position comes from the button's parent, so this expects
                                    // the button's direct parent to be the row's root view in the
                                    // list.
                                    int position = recyclerView.getChildAdapterPosition((View) v.getParent());
                                    if (position != RecyclerView.NO_POSITION) {
                                        // NO_POSITION means the row is being removed or not bound,
                                        // and then nothing is resent.
                                        performResend(position);
                                    }
                                } else {
                                    Toast.makeText(getContext(), "发送失败，请检查网络", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    private void performResend(int position) {
        // Positions out of range are ignored, since the row may have changed after the button was
        // shown.
        if (position < 0 || position >= messages.size()) {
            return;
        }

        // A null entry is skipped as well.
        ChatMessage chatMessage = messages.get(position);
        if (chatMessage == null) {
            return;
        }

        // 检查WebSocket连接状态
        if (webSocketClient != null && webSocketClient.isConnected()) {
            // Resends the stored content and type as they are; for cards that is the card row's
            // content, not its id.
            String content = chatMessage.getContent();
            String messageType = chatMessage.getMessage_type();

            // 更新消息状态为发送中
            chatMessage.setTimeStr("发送中...");
            // The row shows "发送中..." (sending) before the synchronous send below.
            adapter.notifyItemChanged(position);

            // 使用WebSocket重新发送消息
            boolean sent = webSocketClient.sendMessage(content, messageType);
            // sendMessage returns whether the socket accepted the text, and the row's status
            // follows that result.
            if (sent) {
                // 发送成功，移除错误状态
                chatMessage.setTimeStr("");
                // Clearing the error flag takes the row back to its normal look.
                chatMessage.setHasError(false);
            } else {
                // 发送失败，恢复错误状态
                chatMessage.setTimeStr("发送失败");
            }
            adapter.notifyItemChanged(position);
        } else {
            Toast.makeText(getContext(), "网络未连接，无法重发", Toast.LENGTH_SHORT).show();
        }
    }

    private void ShowNetToast() {
        // Shared toast for actions blocked while the network is unreachable.
        Toast.makeText(getContext(), "网络不可用，请检查网络连接", Toast.LENGTH_SHORT).show();
    }

    private void checkAndSendCardMessage(String content, String messageType) {
        // A card goes out only when the list holds exactly two rows and the first is a card, which
        // is the state right after the first message is typed under a card added by setupUserCard
        // or setupDynamicCard.
        if (messages.size() == 2) {
            // Index 0 is where both setup methods insert their cards.
            ChatMessage cardMessage = messages.get(0);
            // Four card types qualify; any other first row falls through to a plain send.
            String cardType = cardMessage.getMessage_type();
            
            // 处理卡片消息
            if (cardType.equals("dynamic") || cardType.equals("user") || 
                cardType.equals("user_tj") || cardType.equals("dynamic_home")) {
                // 获取卡片对应的ID
                String cardId = "";
                // A post card sends its post id, while the three profile-style cards send the
                // stored user id.
                if (cardType.equals("dynamic")) {
                    cardId = cardMessage.getDynamicAid();
                } else if (cardType.equals("user") || cardType.equals("user_tj") || 
                          cardType.equals("dynamic_home")) {
                    // dynamic_home and user_tj send a user id, the same as a profile card.
                    cardId = cardMessage.getCardUserId();
                }
                
                // 发送卡片消息到WebSocket
                webSocketClient.sendMessage(cardId, cardType);
                
                // 等待一段时间再发送后续消息,确保消息顺序
                // The content is posted 500 ms later so the card stays ahead of it without
                // blocking the calling thread.
                if (!content.equals("")) {
                    // Posted on the main looper, so the delayed send runs on the main thread
                    // whatever thread called this method.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // The client may have been nulled by onDestroyView during the 500 ms
                        // delay.
                        if (webSocketClient != null) {
                            webSocketClient.sendMessage(content, messageType);
                        }
                    }, 500);
                }
                // The return keeps the content from being sent a second time by the plain branch
                // below.
                return;
            }
        } 
        // 发送用户输入的内容消息
        if (!content.equals("")) {
            // Plain path: empty content, as passed by sendMessage, sends nothing here.
            webSocketClient.sendMessage(content, messageType);
        }
    }



    /**
     * 检查网络是否可用
     */
    private boolean isNetworkAvailable() {
        // Delegates the reachability check to NetworkUtils with this fragment's context.
        return NetworkUtils.isNetworkConnected(getContext());
    }
    
    /**
     * 发送消息到服务器
     */
    private void sendMessage(String content, String messageType) {
        // 内容为空或WebSocket未连接时提示
        if (TextUtils.isEmpty(content) || webSocketClient == null || !webSocketClient.isConnected()) {
            // Empty content or no live socket shows a toast and adds no row, so a media upload
            // whose socket dropped leaves nothing in the list.
            if (getContext() != null) {
                Toast.makeText(getContext(), "聊天服务未连接，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        // 检查是否需要发送卡片消息
        checkAndSendCardMessage("", "text"); // 先发送可能的卡片消息
        
        // 添加日期标签逻辑
        String currentTime = getCurrentTime();
        // 检查是否需要添加新的日期标签
        if (messages.isEmpty() || !messages.get(messages.size() - 1).getGroupTime().equals(currentTime)) {
            // 创建一个日期标签消息
            ChatMessage dateHeader = new ChatMessage(
                "header_" + currentTime, // 生成一个唯一ID
                currentTime,  // 日期标签内容就是当前日期
                false,       // 不是自己发送的
                "",         // 没有头像
                "date_header", // 消息类型为日期标签
                currentTime,   // 时间为当前日期
                "",           // 没有音频时长
                currentTime,  // 分组时间就是当前日期
                0             // alive值为0
            );
            // A date header row is added when the last row's group time differs from the current
            // "HH:mm"; last at "14:05" and now "14:06" adds a header with id "header_14:06".
            messages.add(dateHeader);
            adapter.notifyItemInserted(messages.size() - 1);
        }
        
        // 先在本地显示消息
        ChatMessage chatMessage = new ChatMessage(
            null,
            content,
            true,
            currentUserAvatar,
            messageType,
            "发送中...",
            "",
            currentTime,
            0  // 发送确认接口的默认值为0
        );
        // The row starts with the status "发送中..." (sending) until the socket result below.
        messages.add(chatMessage);
        adapter.notifyItemInserted(messages.size() - 1);
        
        // 滚动到底部
        recyclerView.scrollToPosition(messages.size() - 1);
        // Closes the keyboard and emoji panel after a media or voice send.
        hideKeyboardAndEmojiPanel();

        // 使用WebSocket发送消息
        boolean sent = webSocketClient.sendMessage(content, messageType);
        
        // The socket call returns at once with whether the text was accepted.
        if (sent) {
            // 发送成功
            if (getActivity() != null) {
                // Clears the sending status on the row at the last position at the time this runs.
                getActivity().runOnUiThread(() -> {
                    // 更新消息状态
                    chatMessage.setTimeStr("");
                    adapter.notifyItemChanged(messages.size() - 1);
                });
            }
        } else {
            // 发送失败
            if (getActivity() != null) {
                // On false the row is only refreshed; its status text is left as set above.
                getActivity().runOnUiThread(() -> {
                    adapter.notifyItemChanged(messages.size() - 1);
                });
            }
        }
    }
    
    /**
     * 通过WebSocket发送消息
     */
    private void sendWebSocketMessage(String content, String messageType) {
        // Sends without adding a row, for uploads whose placeholder row already exists; when not
        // connected it only logs.
        if (TextUtils.isEmpty(content) || webSocketClient == null || !webSocketClient.isConnected()) {
            Log.w("mm", "WebSocket未连接，无法发送消息");
            return;
        }
        
        // The result is only logged; the placeholder row is not changed either way.
        boolean sent = webSocketClient.sendMessage(content, messageType);
        if (sent) {
            Log.d("mm", "WebSocket消息发送成功: " + messageType);
        } else {
            Log.e("mm", "WebSocket消息发送失败: " + messageType);
        }
    }
    
    /**
     * 获取当前时间的字符串表示
     */
    private String getCurrentTime() {
        // Gives hours and minutes only, for example "09:05"; as this is also used as a group key,
        // local date headers change per minute.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // A new formatter is built on each call.
        return sdf.format(new Date());
    }
    
    /**
     * 加载聊天消息列表
     */
    private void loadChatMessages() {
        // Needs a context and a peer id; history is also skipped when no access token is stored.
        if (getContext() == null || TextUtils.isEmpty(toNid)) {
            return;
        }
        
        // Reads the token from the same "user_info" preferences as the user id.
        SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access_token", "");
        
        // Without a token the list stays empty and no cards are added.
        if (TextUtils.isEmpty(accessToken)) {
            return;
        }
        
        // 如果消息为空，从服务器加载历史消息
        if (messages.isEmpty()) {
            // Loads only when the list is empty, so it does not wipe rows that are already
            // present.
            Map<String, Object> params = new HashMap<>();
            // The server action "loglist" with the peer id and token selects this conversation's
            // history.
            params.put("act", "loglist");
            params.put("to_nid", toNid);
            params.put("access_token", accessToken);
            
            // The callback gets the raw response object and turns it into rows, replacing the list
            // on the UI thread.
            NetworkUtils.loadDataWithCache(getContext(), ApiConfig.getApiUrl("chat"), params, JSONObject.class, new NetworkUtils.CacheCallback() {
                @Override
                public void onSuccess(Object data) {
                    try {
                        // The response's "data" field holds an encrypted string that must be
                        // decrypted before its own JSON is parsed.
                        JSONObject responseJson = new JSONObject(data.toString());
                        String encryptedData = responseJson.getString("data");
                        // The decrypted JSON has "success" and, on success, the "data" array of
                        // messages.
                        String decryptedData = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject json = new JSONObject(decryptedData);
                        // A missing "success" key throws JSONException, which the catch below
                        // logs.
                        int success = json.getInt("success");
                        
                        // Anything other than success with data takes the no-history path, which
                        // adds the share cards.
                        if (success == 1 && json.has("data")) {
                            JSONArray dataArray = json.getJSONArray("data");
                            
                            // 解析消息数据
                            List<ChatMessage> newMessages = new ArrayList<>();
                            // Read again from preferences to mark each row as own or the peer's.
                            String currentUserId = prefs.getString("nid", "");
                            
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject msgObj = dataArray.getJSONObject(i);
                                // These keys are read with getString, so any missing one throws
                                // and ends the whole parse with no rows shown.
                                String userId = msgObj.getString("user_id");
                                String message = msgObj.getString("message");
                                String time = msgObj.getString("time");
                                String message_type = msgObj.getString("message_type");
                                String avatar = msgObj.getString("avatar");
                                String time_length = msgObj.getString("time_length");
                                String nValue = msgObj.getString("n");
                                // group_time defaults to the message time, and alive defaults to
                                // 0.
                                String group_time = msgObj.optString("group_time", time);
                                // alive is stored on the row as received.
                                int alive = msgObj.optInt("alive", 0);

                                // 判断是否是最新的对方消息（即最后一条不是自己发送的消息）
                                boolean isLastOtherMessage = false;
                                // Only the peer's messages are checked for being the last entry.
                                if (!userId.equals(currentUserId)) {
                                    isLastOtherMessage = (i == dataArray.length() - 1);
                                }
                                
                                // Own messages are those whose user_id equals the stored own id.
                                boolean isMyMessage = userId.equals(currentUserId);
                                ChatMessage chatMessage = new ChatMessage(
                                        userId, 
                                        message,
                                        isMyMessage,
                                        avatar, 
                                        message_type, 
                                        time, 
                                        time_length, 
                                        group_time,
                                        alive // 添加alive值
                                );

                                // n is the message's number used by scrollToMessage; it is parsed
                                // from a string here.
                                chatMessage.setN(Integer.parseInt(nValue)); // 设置消息的n值
                                // link defaults to an empty string.
                                chatMessage.setLink(msgObj.optString("link", "")); // 设置消息的link值
                                
                                // 如果是视频消息，设置视频封面图片
                                if("video".equals(message_type)) {
                                    // Only video rows carry a cover and dimensions, all optional
                                    // and empty when missing.
                                    String video_pic = msgObj.optString("video_pic", "");
                                    chatMessage.setVideo_pic(video_pic);

                                    String width = msgObj.optString("width", "");
                                    String height = msgObj.optString("height", "");
                                    chatMessage.setWidth(width);
                                    chatMessage.setHeight(height);
                                }
                                // The three profile-style card types read avt, title, desc and
                                // to_nid from message_data, and all four are required.
                                if("user".equals(message_type)||"dynamic_home".equals(message_type)||"user_tj".equals(message_type)){
                                    // A card row without message_data throws and stops the whole
                                    // history parse.
                                    JSONObject message_data = msgObj.getJSONObject("message_data");
                                    chatMessage.setCardAvatar( message_data.getString("avt"));
                                    chatMessage.setCardTitle(message_data.getString("title"));
                                    chatMessage.setCardDesc( message_data.getString("desc"));
                                    chatMessage.setCardUserId(message_data.getString("to_nid"));
                                }
                                // Post cards need title, desc, avt, to_nid, aid and pics_more,
                                // while pics, video and video_pic are optional.
                                if("dynamic".equals(message_type)){
                                    JSONObject message_data = msgObj.getJSONObject("message_data");
                                    chatMessage.setDynamicTitle(message_data.getString("title"));
                                    chatMessage.setDynamicDesc(message_data.getString("desc"));
                                    chatMessage.setDynamicAvatar(message_data.getString("avt"));
                                    chatMessage.setDynamicPics(message_data.optString("pics", ""));
                                    chatMessage.setDynamicVideo(message_data.optString("video", ""));
                                    chatMessage.setDynamicVideoPic(message_data.optString("video_pic", ""));
                                    chatMessage.setDynamicToNid(message_data.getString("to_nid"));
                                    chatMessage.setDynamicAid(message_data.getString("aid"));
                                    // pics_more must be an int in the message data.
                                    chatMessage.setPics_more(message_data.getInt("pics_more"));
                                }

                                newMessages.add(chatMessage);
                            }
                            
                            // 更新UI
                            if (getActivity() != null) {
                                // Applied on the UI thread: stack from the end for long histories,
                                // replace the list, refresh the adapter and scroll to the bottom.
                                getActivity().runOnUiThread(() -> {
                                    // Above ten messages the list fills from the bottom, so the
                                    // newest rows sit next to the input bar.
                                    if (dataArray.length() > 10) {
                                        layoutManager.setStackFromEnd(true);
                                    }
                                    // The list is cleared and refilled in place, as the adapter
                                    // was given this same list.
                                    messages.clear();
                                    messages.addAll(newMessages);
                                    adapter.notifyDataSetChanged();
                                    recyclerView.scrollToPosition(messages.size() - 1);
                                });
                            }
                        } else {
                            // The no-history path hides the online dot and adds the share cards;
                            // it does not check getActivity for null.
                            getActivity().runOnUiThread(() -> {
                                // The avatar read here is not used further in this block.
                                String avatar_url = getArguments().getString("avatar_url", ""); // 从参数获取
                                // The online status dot is hidden when there is no history.
                                View pointSymbol = getView().findViewById(R.id.view_online_status);
                                if (pointSymbol != null) {
                                    pointSymbol.setVisibility(View.GONE);
                                }
                                // 设置用户卡片
                                setupUserCard(getView());
                                // Both setups check their own guard flag and the "from" argument,
                                // so at most one kind of card normally appears.
                                setupDynamicCard(getView());
                            });

                        }
                    } catch (JSONException e) {
                        // Other exception types thrown inside onSuccess, such as a failed int
                        // parse, are not caught by this handler.
                        Log.e("ChatFragment", "JSON解析错误: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                @Override
                public void onError(String error) {
                    Log.e("ChatFragment", "加载历史消息错误: " + error);
                }
            });
        }
    }
    
    @Override
    public void onMessageReceived(JSONObject data) {
        // Socket frames reach the list only through this method; all work is posted to the UI
        // thread and skipped if the fragment is detached.
        if (getActivity() != null) {
            // All list changes happen inside this posted block.
            getActivity().runOnUiThread(() -> {
                try {

                    // Validate the data structure
                    if (!data.has("user_id") || !data.has("to_user_id") || 
                        !data.has("message") || !data.has("message_type")) {
                        // Frames without the four chat keys are not chat messages and are ignored;
                        // a "pic" frame with a file URL and original id is only logged.
                        Log.d(TAG, "收到的 WebSocket 消息不是聊天消息格式: " + data.toString());
                        // getString here is safe from throwing because has("message_type") was
                        // checked first.
                        if (data.has("message_type") && data.getString("message_type").equals("pic")) {
                            String fileUrl = data.optString("file_url");
                            String originalMessageId = data.optString("original_message_id"); // 获取原始消息ID

                            if (!TextUtils.isEmpty(fileUrl) && !TextUtils.isEmpty(originalMessageId)) {
                                Log.d(TAG, "收到文件上传成功通知，URL: " + fileUrl);
                            }
                        }
                        // Every non-chat frame ends here without changing the list.
                        return; // 不是聊天消息，忽略
                    }
                    
                    String userId = data.getString("user_id");
                    String toUserId = data.getString("to_user_id");
                    String message = data.getString("message");
                    String messageType = data.getString("message_type");
                    // A missing time shows as "刚刚" (just now), and group time then defaults to the
                    // same value.
                    String time = data.optString("time", "刚刚");
                    String timeLength = data.optString("time_length", "");
                    // Date headers use this group time, so a frame missing it groups by its time
                    // string.
                    String groupTime = data.optString("group_time", time);
                    // alive defaults to 0 when missing.
                    int alive = data.optInt("alive", 0);  

                    // 确保消息是发给当前用户的且来自当前聊天对象
                    if (toUserId.equals(currentUserId) && userId.equals(toNid)) {
                        // 如果是一个新的日期组，先添加日期标签
                        if (messages.isEmpty() || !messages.get(messages.size() - 1).getGroupTime().equals(groupTime)) {
                            // 创建一个日期标签消息
                            ChatMessage dateHeader = new ChatMessage(
                                "header_" + groupTime, // 生成一个唯一ID
                                groupTime,  // 日期标签内容就是日期
                                false,      // 不是自己发送的
                                "",        // 没有头像
                                "date_header", // 消息类型为日期标签
                                groupTime,   // 时间为当前日期
                                "",        // 没有音频时长
                                groupTime,  // 分组时间就是日期
                                0
                            );
                            // Same header rule as sendMessage, but keyed on the frame's group time
                            // instead of the local clock.
                            messages.add(dateHeader);
                            adapter.notifyItemInserted(messages.size() - 1);
                        }
                        
                        // 创建消息对象并添加到列表
                        ChatMessage chatMessage = new ChatMessage(
                                userId,
                                message,
                                false,
                                toUserAvatar,
                                messageType,
                                time,
                                timeLength,
                                groupTime,
                                alive  // 添加alive值
                        );
                        
                        // 如果是视频消息，设置视频封面图片
                        if("video".equals(messageType)) {
                            // Video frames may carry a cover and dimensions; missing ones become
                            // empty strings.
                            String video_pic = data.optString("video_pic", "");
                            String width = data.optString("width", "");
                            String height = data.optString("height", "");
                            chatMessage.setVideo_pic(video_pic);
                            chatMessage.setWidth(width);
                            chatMessage.setHeight(height);
                        }
                        
                        // Incoming rows always append at the end with the peer's avatar from the
                        // arguments and are never marked as own.
                        messages.add(chatMessage);
                        adapter.notifyItemInserted(messages.size() - 1);
                        recyclerView.scrollToPosition(messages.size() - 1);
                    } else {
                        // Frames from other chats, or addressed to someone else, are dropped.
                        Log.d(TAG, "收到非当前聊天对象的消息或非发给当前用户的消息");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "解析收到的 WebSocket 消息 JSON 失败", e);
                }
            });
        }
    }
    
    @Override
    public void onConnectionOpen() {
        // Each open starts the heartbeat; the guard flag keeps a second chain from starting.
        Log.d(TAG, "WebSocket 连接已打开");
        // 连接成功后开始心跳
        startHeartbeat();
    }
    
    @Override
    public void onConnectionClosed(int code, String reason) {
        // Closing stops the pings; a later open restarts them through the cleared flag.
        Log.d(TAG, "WebSocket 连接已关闭: " + code + " / " + reason);
        // 连接关闭时的处理
        stopHeartbeat();
    }
    
    /**
     * Failures only log; the heartbeat is not stopped here, but it ends itself on its next tick
     * once isConnected is false.
     */
    @Override
    public void onConnectionFailure(Throwable t, Response response) {
        // 区分是正常关闭还是真正的错误
        if (t instanceof SocketException && "Socket closed".equals(t.getMessage())) {
            // 这是正常关闭连接时的消息，使用Debug级别
            Log.d(TAG, "WebSocket 连接正常关闭");
        } else {
            // 其他错误使用Error级别
            Log.e(TAG, "WebSocket 连接失败", t);
        }
    }
    
    @Override
    public void onAuthSuccess() {
        // Auth success is logged only; sending does not wait for it.
        Log.d(TAG, "WebSocket 认证成功");
    }

    private void sendImageMessage(final String content) {
        // Thin wrappers that fix the message type for sendMessage.
        sendMessage(content, "pic");
    }

    private void sendAudioMessage(final String content) {
        // Sends an already uploaded audio URL as type "audio".
        sendMessage(content, "audio");
    }

    private void showChatOptions() {
        // Opens the side sheet with the peer's id, nickname and avatar; blocking the user there
        // closes this chat.
        if (getContext() == null) return;

        // 获取当前聊天对象信息
        String nickname = getArguments() != null ? getArguments().getString("nickname", "") : "";

        // 创建ChatInfoSideSheet实例
        ChatInfoSideSheet chatInfoSideSheet = ChatInfoSideSheet.newInstance(toNid, nickname, toUserAvatar);
        // The sheet holds a reference to this fragment.
        chatInfoSideSheet.setChatFragment(this);
        
        // 设置操作回调，处理用户屏蔽后的跳转
        chatInfoSideSheet.setOnChatInfoActionListener(new ChatInfoSideSheet.OnChatInfoActionListener() {
            @Override
            public void onUserBlocked() {
                // 屏蔽用户成功后，关闭聊天界面
                if (isAdded()) {
                    // isAdded keeps dismiss from running on a fragment that is already gone.
                    dismiss();
                }
            }
        });

        // 显示侧滑栏
        chatInfoSideSheet.show(getFragmentManager(), "ChatInfoSideSheet");
    }

    private void sendVideoMessage(final String content) {
        sendMessage(content, "video");
    }

    // 直接添加到最近使用表情列表（移到列表最前面）
    private void addToRecentEmojis(String emojiKey) {
        // Callers pass the key with ".png" appended; the adapter places it at the front and the
        // list is saved at once.
        if (recentEmojiAdapter != null) {
            recentEmojiAdapter.addRecentEmoji(emojiKey);
            // 保存到 SharedPreferences
            saveRecentEmojis();
        }
    }

    // 保存最近使用的表情到 SharedPreferences
    private void saveRecentEmojis() {
        if (getContext() != null && recentEmojiAdapter != null) {
            // Stores the adapter's current order as a JSON array string under "emojis".
            SharedPreferences prefs = getContext().getSharedPreferences(RECENT_EMOJIS_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            
            // 获取最近使用的表情列表
            List<String> recentEmojis = recentEmojiAdapter.getRecentEmojis();
            
            // 转换为 JSON 数组字符串
            JSONArray jsonArray = new JSONArray();
            // The array keeps the adapter's order, so the most recent emoji stays first after
            // reload.
            for (String emoji : recentEmojis) {
                jsonArray.put(emoji);
            }
            
            // 存储 JSON 字符串
            editor.putString("emojis", jsonArray.toString());
            // apply writes in the background without blocking the click.
            editor.apply();
            
            Log.d(TAG, "保存最近使用表情: " + jsonArray.toString());
        }
    }

    // 从 SharedPreferences 加载最近使用的表情
    private void loadRecentEmojis() {
        if (getContext() != null && recentEmojiAdapter != null) {
            SharedPreferences prefs = getContext().getSharedPreferences(RECENT_EMOJIS_PREF, Context.MODE_PRIVATE);
            // A missing key reads as "[]", giving an empty list and a hidden header.
            String jsonString = prefs.getString("emojis", "[]");
            
            try {
                // A corrupt stored string throws and takes the catch path, which hides the header.
                JSONArray jsonArray = new JSONArray(jsonString);
                List<String> recentEmojis = new ArrayList<>();
                
                // 从 JSON 数组中提取表情
                for (int i = 0; i < jsonArray.length(); i++) {
                    recentEmojis.add(jsonArray.getString(i));
                }
                
                // 设置到适配器
                recentEmojiAdapter.setRecentEmojis(recentEmojis);
                // The header is shown only when at least one recent emoji exists; getView() is
                // already set when this runs from onViewCreated.
                View recentEmojiText = getView() != null ? getView().findViewById(R.id.tv_recent_emoji) : null;
                if (recentEmojiText != null) {
                    recentEmojiText.setVisibility(recentEmojis.isEmpty() ? View.GONE : View.VISIBLE);
                }
                
                Log.d(TAG, "加载最近使用表情: " + jsonString);
            } catch (JSONException e) {
                Log.e(TAG, "解析最近使用表情失败", e);
                // After a parse failure the adapter keeps whatever list it already had.
                View recentEmojiText = getView() != null ? getView().findViewById(R.id.tv_recent_emoji) : null;
                if (recentEmojiText != null) {
                    recentEmojiText.setVisibility(View.GONE);
                }
            }
        }
    }

    private void hideKeyboardAndEmojiPanel() {
        // Clear focus from any focused view
        if (etMessage.hasFocus()) {
            // Focus moves off the text field to the root view, so the focus listener will not
            // reopen the mask straight away.
            etMessage.clearFocus();
            View rootView = getView();
            if (rootView != null) {
                // Whether the root view takes focus depends on whether it is focusable.
                rootView.requestFocus(); // Request focus on a non-editable view
            }
        }
        // The keyboard is hidden after focus moves.
        hideKeyboard();
        // Views are looked up by id on each call, so this works from any listener after the view
        // exists.
        View emojiPanel = getView() != null ? getView().findViewById(R.id.layout_emoji_panel) : null;
        if (emojiPanel != null) {
            emojiPanel.setVisibility(View.GONE);
        }
        // 恢复表情按钮图标
        ImageButton btnEmoji = getView() != null ? getView().findViewById(R.id.btn_emoji) : null;
        if (btnEmoji != null) {
            // Resets the emoji button icon so the next tap opens the panel again.
            btnEmoji.setImageResource(R.drawable.ic_emoji);
        }
        // This local lookup shadows the viewMask field, and both checks below hide the same view.
        View viewMask = getView() != null ? getView().findViewById(R.id.view_mask) : null;
        if (viewMask != null) {
            viewMask.setVisibility(View.GONE);
        }
        if (viewMask != null) {
            viewMask.setVisibility(View.GONE);
        }
    }

    public void startChatSearch() {
        // Needs a context and a peer id; the search result returns through onActivityResult with
        // REQUEST_CHAT_SEARCH.
        if (getContext() != null && toNid != null) {
            Log.d(TAG, "ChatFragment直接启动聊天搜索");
            // Passes the peer id, nickname and avatar to the search screen.
            Intent searchIntent = new Intent(getContext(), ChatSearchActivity.class);
            searchIntent.putExtra("to_nid", toNid);
            searchIntent.putExtra("username", getArguments() != null ? getArguments().getString("nickname", "") : "");
            searchIntent.putExtra("avatar_url", toUserAvatar);
            // Started from the fragment so the result reaches this fragment and not just the
            // activity.
            startActivityForResult(searchIntent, REQUEST_CHAT_SEARCH);
        }
    }

    private void hideKeyboard() {
        // Hides the keyboard using three window tokens in turn, in case focus sits outside this
        // dialog's view.
        if (getActivity() == null || getView() == null) return;
        
        // The system input service performs every hide below.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // Hide keyboard using multiple methods for better reliability
        View focusedView = getActivity().getCurrentFocus();
        // First uses the activity's focused view, if it has one.
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
        
        // Also hide using root view
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        
        // Force hide using window token as last resort
        if (getActivity().getCurrentFocus() != null) {
            // Last, the still-focused view again with HIDE_NOT_ALWAYS, which leaves a keyboard
            // that was forced open.
            imm.hideSoftInputFromWindow(
                    getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void setupUserCard(View view) {
        // Adds one profile-style card at the top when the "from" argument is "space", "user" or
        // "user_tj"; other values or no "from" add nothing.
        if(isUserCardAdded) return;
        // getArguments is assumed to be present here.
        String from = getArguments().getString("from");
        if (from == null) return;

        // The guard flag is set only for these three values, so an unmatched call can be repeated.
        if (from.equals("space") || from.equals("user") || from.equals("user_tj")) {
            isUserCardAdded = true;
            // The chained ternaries map "space" to "dynamic_home", "user" to "user" and "user_tj"
            // to "user_tj".
            String cardType = from.equals("space") ? "dynamic_home" : "";
            cardType = from.equals("user") ? "user" : cardType;
            cardType = from.equals("user_tj") ? "user_tj" : cardType;
            
            String nickname = getArguments().getString("nickname", "");
            String avatarUrl = getArguments().getString("avatar_url", "");
            // This local toNid shadows the field and falls back to an empty string.
            String toNid = getArguments().getString("to_nid", "");
            
            // The card's content is empty, so checkAndSendCardMessage sends its stored user id
            // rather than its content.
            ChatMessage cardMessage = new ChatMessage(
                    currentUserId,
                    "", // empty content
                    true,
                    currentUserAvatar,
                    cardType,
                    getCurrentTime(),
                    "",
                    getCurrentTime(),
                    0
            );
            
            cardMessage.setCardAvatar(avatarUrl);
            cardMessage.setCardTitle(nickname);
            // The description names where the chat began: "来自奇缘线" for user_tj, "来自动态首页" (from the
            // feed home) for space, "来自会员资料" (from the member profile) for user.
            cardMessage.setCardDesc(from.equals("user_tj") ? "来自奇缘线" : 
                                  from.equals("space") ? "来自动态首页" :
                                  from.equals("user") ? "来自会员资料" : "来自");
            // checkAndSendCardMessage later sends this id for all three card types.
            cardMessage.setCardUserId(toNid);

            // Add card as first message
            if (messages.isEmpty()) {
                // Either branch puts the card at index 0, which is where checkAndSendCardMessage
                // looks for it.
                messages.add(cardMessage);
            } else {
                messages.add(0, cardMessage);
            }
            // Notifies position 0 because the card is always first.
            adapter.notifyItemInserted(0);
        }
    }

    private void setupDynamicCard(View view) {
        // Adds a post card at the top when "from" is "dynamic", built from the "postInfo" JSON
        // argument.
        if(isDynamicCardAdded) return;
        
        // Arguments are used directly, with no null check.
        Bundle args = getArguments();
        String from = args.getString("from");
        
        if (from == null) return;
        
        // Only "dynamic" is handled here; profile-style values go to setupUserCard.
        if (from.equals("dynamic")) {
            isDynamicCardAdded = true;
            // The flag is set before parsing, so a bad postInfo yields no card and no retry.
            String postInfo = args.getString("postInfo");
            
            try {
                // Required keys are aid, nickname, content, avatar, pics, videos and video_pic; a
                // missing one throws and the catch below drops the card silently.
                JSONObject postJson = new JSONObject(postInfo);
                
                // Get dynamic data from JSON
                String aid = postJson.getString("aid");
                String nickname = postJson.getString("nickname");
                String content = postJson.getString("content");
                String avatar = postJson.getString("avatar");
                // pics must be a JSON array, even an empty one.
                JSONArray picsArray = postJson.getJSONArray("pics");
                List<String> pics = new ArrayList<>();
                // Starts as the total picture count and becomes the overflow count below.
                int picsMore = picsArray.length();

                // Keeps at most the first three pictures and joins them with "|", as in
                // handleDynamicShareLink.
                for(int i = 0; i < Math.min(3, picsArray.length()); i++) {
                    pics.add(picsArray.getString(i));
                }
                String picsString = String.join("|", pics);
                // videos and video_pic are required here, unlike the optional reads in the history
                // parser.
                String videoUrl = postJson.getString("videos");
                String videoPic = postJson.getString("video_pic");


                // Seven pictures give pics_more 4; three or fewer give 0.
                if (picsMore > 3){
                    picsMore = picsMore - 3;
                }
                else{
                    picsMore = 0;
                }
                
                // The card's content is empty; the post id is what checkAndSendCardMessage sends.
                ChatMessage dynamicMessage = new ChatMessage(
                        currentUserId,
                        "", //content
                        true,
                        currentUserAvatar,
                        "dynamic",
                        getCurrentTime(),
                        "",
                        getCurrentTime(),
                        0
                );

                dynamicMessage.setDynamicAid(aid);
                dynamicMessage.setDynamicTitle(nickname);
                dynamicMessage.setDynamicDesc(content);
                dynamicMessage.setDynamicAvatar(avatar);
                dynamicMessage.setDynamicPics(picsString);
                dynamicMessage.setDynamicVideo(videoUrl);
                dynamicMessage.setDynamicVideoPic(videoPic);
                dynamicMessage.setPics_more(picsMore);
                
                // Either branch ends with the card at index 0.
                if (messages.isEmpty()) {
                    messages.add(dynamicMessage);
                } else {
                    messages.add(0, dynamicMessage);
                }
                // Position 0 matches where the card went.
                adapter.notifyItemInserted(0);
            } catch (JSONException e) {
                // 解析失败时不添加卡片
            }
        }
    }

    // 开始心跳
    private void startHeartbeat() {
        // A running chain is never doubled; the flag is cleared by stopHeartbeat or when the chain
        // ends itself.
        if (isHeartbeatStarted) {
            return;
        }
        // The flag is set before the first ping is posted.
        isHeartbeatStarted = true;
        
        // A new main-thread handler is made on each start, so stopHeartbeat must be called before
        // a second start replaces these fields.
        heartbeatHandler = new Handler(Looper.getMainLooper());
        // Each run sends a ping with empty content and schedules the next one 30 s later, but only
        // while connected.
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                // A missing or disconnected client ends the chain here.
                if (webSocketClient != null && webSocketClient.isConnected()) {
                    // The ping is an ordinary socket send with type "ping".
                    webSocketClient.sendMessage("", "ping");
                    // Rescheduling happens only after a ping was attempted, so the chain lasts
                    // only as long as the connection.
                    heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL);
                } else {
                    // Clearing the flag lets the next onConnectionOpen start a new chain.
                    isHeartbeatStarted = false;
                }
            }
        };
        // The first ping is posted at once, not after the interval.
        heartbeatHandler.post(heartbeatRunnable);
    }

    // 停止心跳
    private void stopHeartbeat() {
        // Removes the pending ping and clears the started flag so a later open can restart it.
        if (heartbeatHandler != null && heartbeatRunnable != null) {
            // Only the pending run is removed; a run that is already executing may still
            // reschedule itself once.
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
        }
        // Cleared even when no chain was started, which is harmless because startHeartbeat only
        // tests this flag.
        isHeartbeatStarted = false;
    }
}
