/*
 * Shows a list of media items, received through fragment arguments, as a full-screen swipeable
 * dialog. The poster's avatar, name and follow button sit on top, and like, favorite and comment
 * controls sit below. A ViewPager2, backed by one of two adapters, pages through the items, and
 * each page change refreshes the top bar, the counters and the index label from the MediaItem at
 * the current position. Likes, favorites, follows and comments go through InteractionHelper and
 * CommentApiUtils callbacks, which write the new state back into the shared MediaItem objects so
 * that paging away and back still shows it. A bottom comment panel slides in and out with
 * animations and drag gestures, and a collapsed and an expanded input row copy text and hint to
 * each other through the callbacks of an InputLayoutManager, while MemoryMonitor warnings stop or
 * release video players.
 */
package com.callalix.app.ui.mediabrowser;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.callalix.app.R;
import com.callalix.app.ui.member.SpaceFragment;
import com.callalix.app.ui.callalix.InputLayoutManager;
import com.callalix.app.ui.callalix.adapter.EmojiGridAdapter;
import com.callalix.app.ui.callalix.widget.EmojiEditText;
import com.callalix.app.utils.CommentApiUtils;
import com.callalix.app.utils.InteractionHelper;
import com.callalix.app.utils.MemoryManager;
import com.callalix.app.utils.MemoryMonitor;
import com.callalix.app.utils.UIUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the MemoryMonitor listener from onViewCreated, where it registers and starts monitoring,
 * until onDestroy, where monitoring is stopped.
 */
public class MediaBrowserDialogFragment extends DialogFragment implements MemoryMonitor.MemoryWarningListener {

    /**
     * The pager's current item is the index that every click handler and callback uses to pick the
     * MediaItem it acts on.
     */
    private ViewPager2 viewPager;
    private MediaBrowserAdapter adapter;
    /**
     * initializeAdapter creates only one of adapter and pinchAdapter, according to
     * usePinchAdapter. The other stays null until switchAdapter builds it, so every use checks for
     * null.
     */
    private MediaBrowserPinchAdapter pinchAdapter;
    private TextView imageIndexText;
    private Button btnFullscreen;
    /**
     * Replaced by the "mediaItems" argument in onCreateView. The like, favorite, follow and
     * comment callbacks change the elements in place, and updateUserInfo reads them back on each
     * page change.
     */
    private List<MediaItem> mediaItems = new ArrayList<>();
    /**
     * Zero-based page shown first. It is applied only when it falls inside the list; otherwise the
     * pager keeps its default page.
     */
    private int initialPosition = 0;
    
    // 控制是否使用双指缩放适配器
    private boolean usePinchAdapter = true; // 默认使用双指缩放适配器
    
    // 内存监听相关
    private MemoryMonitor memoryMonitor;
    
    // 顶部布局相关控件
    private View topUserInfoLayout;
    private CircleImageView topAvatarImage;
    private TextView topUsernameText;
    private MaterialButton followButton;


    /**
     * Follow status of the item last shown or last changed, where the string "1" means followed
     * and anything else means not followed. updateUserInfo assigns it and the follow callbacks
     * overwrite it.
     */
    private String isGz = "0";

    // 底部交互区域相关控件
    private View inputContainer; // 整个输入框容器
    private View layoutInputCollapsed; // 收缩态布局
    private View layoutInputExpanded; // 展开态布局
    private EmojiEditText etCommentCollapsed; // 收缩态输入框
    private EmojiEditText etCommentExpanded; // 展开态输入框
    private ImageButton btnEmojiExpanded; // 表情按钮（展开态）
    private Button btnSendExpanded; // 发送按钮（展开态）
    private ImageView likeButtonCollapsed; // 收缩态点赞按钮
    private TextView bottomLikeCountText; // 底部点赞数量文本
    private ImageView commentButtonCollapsed; // 收缩态评论按钮
    private TextView bottomCommentCountText; // 底部评论数量文本
    private ImageView favoriteButton;
    private TextView bottomFavoriteCountText; // 底部收藏数量文本
    
    // 键盘管理相关
    private InputLayoutManager inputLayoutManager;
    /**
     * Points at etCommentCollapsed until expandInputLayout switches it to etCommentExpanded, and
     * points back again on collapse.
     */
    private EmojiEditText etComment; // 当前使用的输入框（动态指向）
    
    // 表情面板相关
    private RecyclerView recyclerViewEmojis;

    
    // 评论相关控件
    private View commentListPanel; // 评论面板（在ConstraintLayout中）
    private View commentPanelOverlay; // 遮罩（在ConstraintLayout中）
    /**
     * Shown only while both the comment panel and the expanded input are visible; a tap on it asks
     * the input manager to collapse.
     */
    private View commentInputOverlay; // 输入层遮罩（在ConstraintLayout中）
    private RecyclerView commentsRecyclerView; // 评论列表
    private ImageButton closeCommentPanelButton;
    private TextView emptyCommentsText;

    /**
     * Created once in onViewCreated. loadComments replaces its whole list and likeComment
     * refreshes single rows by index.
     */
    private CommentsAdapter commentsAdapter;
    
    // 手势滑动相关
    private float touchStartY;
    /**
     * Start point of a drag. Both the panel listener and the list listener write it on
     * ACTION_DOWN, and either one reads it on MOVE and UP, so a gesture's deltas are measured from
     * whichever listener saw the last DOWN.
     */
    private float touchStartX;
    /**
     * Minimum downward travel in pixels, compared with the UP delta, for a drag to close the
     * comment panel.
     */
    private static final float SWIPE_THRESHOLD = 100f;
    private static final float SWIPE_VELOCITY_THRESHOLD = 100f;
    
    // 评论状态追踪
    private String replyToCid = null;
    /**
     * Both reply fields are null for a top-level comment. onReplyComment fills them, and
     * clearReplyState nulls them on collapse, on panel close and after a send.
     */
    private String replyToNid = null; // 回复子评论时的楼主用户ID
    
    // 关注请求状态追踪，防止并发请求
    private boolean isFollowRequestInProgress = false;

    /**
     * setStyle runs in onCreate so the theme is in place before the dialog is created.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置样式为全屏
        setStyle(STYLE_NORMAL, R.style.Theme_Callalix_MediaBrowser);
    }

    /**
     * Runs each time the dialog becomes visible, so the window size, transparent background and
     * immersive flags are applied again after the app returns from the background.
     */
    @Override
    public void onStart() {
        super.onStart();
        // 设置对话框窗口
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, and getWindow can be null,
        // hence the two checks.
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // 设置全屏
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                // 设置背景为透明
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
        // 隐藏系统栏
        if (getActivity() != null) {
            // The immersive flags go on the host activity's decor view, while UIUtils darkens the
            // dialog's own window; onStop resets the activity flags.
            View decorView = getActivity().getWindow().getDecorView();
            UIUtils.setDialogDark(getDialog(), true);//设置颜色为黑色
            UIUtils.setDialogStatusBarColor(getDialog(), Color.BLACK);//setDialogStatusBarColor 黑色
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Replaces the activity's whole visibility mask with a light status bar and a stable layout,
     * which clears the immersive flags from onStart rather than restoring the earlier value.
     */
    @Override
    public void onStop() {
        super.onStop();
        // 恢复系统栏
        if (getActivity() != null) {
            View decorView = getActivity().getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * The arguments are read here, before inflation, so mediaItems and initialPosition are set by
     * the time onViewCreated builds the adapter.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Without arguments, the field keeps its empty list and the dialog shows no pages.
            mediaItems = getArguments().getParcelableArrayList("mediaItems");
            initialPosition = getArguments().getInt("initialPosition", 0);
        }
        
        // 加载对话框布局
        return inflater.inflate(R.layout.fragment_media_browser, container, false);
    }

    /**
     * Setup runs in a fixed order: view lookup, comment panel gestures, comment adapter, input
     * manager and its callbacks, emoji grid, page adapter and click listeners, initial page,
     * bottom buttons, page change callback, then back buttons. The input manager must exist before
     * the focus and click listeners that call it can fire, and the adapter must be set before
     * setCurrentItem moves to the initial page.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 初始化内存监控器
        memoryMonitor = MemoryMonitor.getInstance();
        // Registering this fragment as the listener before startMonitoring means the first warning
        // already reaches onMemoryWarning.
        memoryMonitor.setMemoryWarningListener(this);
        memoryMonitor.startMonitoring();
        Log.d("MediaBrowserDialog","启动时"+MemoryMonitor.getMemoryInfo());
        // 初始化视图
        viewPager = view.findViewById(R.id.mediaViewPager);
        imageIndexText = view.findViewById(R.id.imageIndexText);
        btnFullscreen = view.findViewById(R.id.btnFullscreen);
        
        // 初始化顶部布局相关视图
        topUserInfoLayout = view.findViewById(R.id.topUserInfoLayout);
        topAvatarImage = view.findViewById(R.id.topAvatarImage);
        topUsernameText = view.findViewById(R.id.topUsernameText);
        followButton = view.findViewById(R.id.followButton);
        
        // 初始化底部交互区域视图
        inputContainer = view.findViewById(R.id.input_container); // 整个输入框容器
        layoutInputCollapsed = view.findViewById(R.id.layout_input_collapsed);
        layoutInputExpanded = view.findViewById(R.id.layout_input_expanded);
        etCommentCollapsed = view.findViewById(R.id.et_comment_collapsed);
        etCommentExpanded = view.findViewById(R.id.et_comment_expanded);
        btnEmojiExpanded = view.findViewById(R.id.btn_emoji_expanded);
        btnSendExpanded = view.findViewById(R.id.btn_send);
        likeButtonCollapsed = view.findViewById(R.id.likeButton_collapsed);
        bottomLikeCountText = view.findViewById(R.id.bottomLikeCountText);
        commentButtonCollapsed = view.findViewById(R.id.commentButton_collapsed);
        bottomCommentCountText = view.findViewById(R.id.bottomCommentCountText);
        favoriteButton = view.findViewById(R.id.favoriteButton);
        bottomFavoriteCountText = view.findViewById(R.id.bottomFavoriteCountText);
        recyclerViewEmojis = view.findViewById(R.id.recyclerView_emojis);

        
        // 初始化评论相关视图
        commentListPanel = view.findViewById(R.id.commentListPanel); // ConstraintLayout中的评论面板
        commentPanelOverlay = view.findViewById(R.id.commentPanelOverlay); // ConstraintLayout中的遮罩
        commentInputOverlay = view.findViewById(R.id.commentInputOverlay); // ConstraintLayout中的输入层遮罩
        // The tap goes to inputLayoutManager.collapseInput, the same call used by the other
        // collapse paths. It is ignored when the manager reports the input already collapsed.
        commentInputOverlay.setOnClickListener(v -> {
            if (inputLayoutManager != null && inputLayoutManager.isInputExpanded()) {
                inputLayoutManager.collapseInput();
            }
        });
        commentsRecyclerView = view.findViewById(R.id.commentsRecyclerView);
        closeCommentPanelButton = view.findViewById(R.id.closeCommentPanelButton);
        emptyCommentsText = view.findViewById(R.id.emptyCommentsText);
        
        // 初始化评论列表面板为隐藏状态
        commentListPanel.setVisibility(View.GONE);
        // The panel and its overlay start hidden until the comment button opens them.
        commentPanelOverlay.setVisibility(View.GONE);

        // 初始设置评论面板在屏幕外
        commentListPanel.post(() -> {
            // Posted so it runs after the first layout pass. Before that, getHeight returns 0 and
            // the panel would not be moved off screen.
            commentListPanel.setTranslationY(commentListPanel.getHeight());
        });

        // 为遮罩层添加点击事件，关闭评论面板，但不影响输入层操作
        commentPanelOverlay.setOnTouchListener((v, event) -> {
            // Only ACTION_DOWN is examined. With the input container's top at screen y 1800, a
            // press at y 900 closes the panel and consumes the event. A press at y 1850 returns
            // false, so the input row beneath the overlay can receive it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // 获取底部输入框容器的坐标
                int[] location = new int[2];
                // getLocationOnScreen fills location with the view's left and top in screen
                // pixels, the same units as event.getRawY.
                inputContainer.getLocationOnScreen(location);
                // 如果点击事件在底部输入框的Y坐标之上（即在输入框之上），则关闭评论面板
                if (event.getRawY() < location[1]) {
                    closeCommentPanel();
                    return true; // 消费事件，防止事件穿透
                }
                // 如果点击在输入框区域内，不要关闭评论面板，让事件穿透到下层
            }
            return false; // 允许事件穿透到下层
        });

        // 为评论列表面板添加触摸监听，处理下拉关闭事件
        commentListPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 获取RecyclerView在屏幕上的位置
                int[] location = new int[2];
                commentsRecyclerView.getLocationInWindow(location);
                
                float x = event.getRawX();
                float y = event.getRawY();
                
                // 检查触摸点是否在RecyclerView区域内
                boolean isTouchingRecyclerView = x >= location[0] && x <= location[0] + commentsRecyclerView.getWidth() &&
                                                y >= location[1] && y <= location[1] + commentsRecyclerView.getHeight();
                
                // 如果触摸点在RecyclerView区域内，不拦截触摸事件，让它传递给RecyclerView处理
                if (isTouchingRecyclerView) {
                    // Touches inside the comment list's rectangle are left to the list's own
                    // listener, which handles pull-to-close only when the list is scrolled to its
                    // top.
                    return false; // 让事件传递给RecyclerView处理
                }
                
                // Outside the list, the panel claims the gesture by returning true on DOWN, so it
                // keeps receiving MOVE and UP.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartY = event.getY();
                        touchStartX = event.getX();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float deltaY = event.getY() - touchStartY;

                        if (deltaY > 0) { // 向下拖动
                            // The panel follows half the finger travel: a drag of 240 pixels down
                            // moves it 120 pixels. Upward drags return false and leave it in
                            // place.
                            commentListPanel.setTranslationY(deltaY * 0.5f);
                            return true;
                        }
                        return false;

                    case MotionEvent.ACTION_UP:
                        float upDeltaY = event.getY() - touchStartY;
                        float upDeltaX = event.getX() - touchStartX;

                        // 如果下拉幅度足够大，关闭面板
                        if (Math.abs(upDeltaY) > Math.abs(upDeltaX) && upDeltaY > SWIPE_THRESHOLD) {
                            // Closes only for a mostly vertical downward drag longer than
                            // SWIPE_THRESHOLD. UP deltas of 150 down and 30 sideways close the
                            // panel, 150 down and 200 sideways do not, and 80 down animates it
                            // back to 0 over 200 ms.
                            closeCommentPanel();
                            return true;
                        } else if (upDeltaY > 0) {
                            // 恢复原位
                            commentListPanel.animate().translationY(0).setDuration(200).start();
                        }
                        return false;
                }
                return false;
            }
        });
        
        // 设置评论适配器
        commentsAdapter = new CommentsAdapter(getContext());
        // A LinearLayoutManager stacks the comments vertically in one column.
        commentsRecyclerView.setAdapter(commentsAdapter);
        commentsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        
        // 为RecyclerView设置触摸监听，处理下拉关闭手势
        commentsRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            // canScrollVertically(-1) is true while the list can still scroll up, so pull-to-close
            // only engages once the list is at its top. Until then, every event goes to normal
            // scrolling.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 只有当RecyclerView不能再向上滚动（到达顶部）时，才处理下拉关闭手势
                if (commentsRecyclerView.canScrollVertically(-1)) {
                    // 如果RecyclerView可以向上滚动，不处理下拉关闭手势
                    return false;
                }
                
                // Unlike the panel listener, this one does not consume DOWN, so the list still
                // gets the events it needs to scroll and to deliver taps to its rows.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartY = event.getY();
                        touchStartX = event.getX();
                        break;
                        
                    case MotionEvent.ACTION_MOVE:
                        float deltaY = event.getY() - touchStartY;
                        
                        if (deltaY > 0) { // 向下拖动
                            // 跟随手指移动面板
                            commentListPanel.setTranslationY(deltaY * 0.5f); // 添加阻尼效果
                            // MOVE is consumed only for downward drags at the top, so upward drags
                            // still scroll the list normally.
                            return true; // 消费事件，处理下拉关闭手势
                        }
                        break;
                        
                    case MotionEvent.ACTION_UP:
                        float upDeltaY = event.getY() - touchStartY;
                        float upDeltaX = event.getX() - touchStartX;
                        
                        // 如果下拉幅度足够大，关闭面板
                        if (Math.abs(upDeltaY) > Math.abs(upDeltaX) && upDeltaY > SWIPE_THRESHOLD) {
                            // Uses the same close rule as the panel listener: a downward, mostly
                            // vertical travel of more than SWIPE_THRESHOLD pixels closes the
                            // panel, and smaller downward travel animates it back to 0.
                            closeCommentPanel();
                            return true;
                        } else if (upDeltaY > 0) {
                            // 恢复原位
                            commentListPanel.animate().translationY(0).setDuration(200).start();
                        }
                        break;
                }
                
                // 不消费其他事件，让RecyclerView正常处理滚动事件
                return false;
            }
        });
        
        // 设置评论操作监听器
        commentsAdapter.setOnCommentActionListener(new CommentsAdapter.OnCommentActionListener() {
            @Override
            public void onLikeComment(CommentItem comment) {
                likeComment(comment);
            }
            
            @Override
            public void onReplyComment(CommentItem comment) {
                // 设置回复状态
                replyToCid = comment.getCid();
                // The comment's cid and nid are stored before the input expands, so a send from
                // the expanded row is posted as a reply to this comment.
                replyToNid = comment.getNid();
                
                // 展开输入框并设置提示
                inputContainer.setVisibility(View.VISIBLE);
                inputLayoutManager.expandInput();
                // Setting the hint after expandInput matters when the onExpand callback runs
                // during that call. expandInputLayout copies the collapsed row's hint into the
                // expanded row and would replace a hint set earlier.
                etCommentExpanded.setHint("回复 @" + comment.getNickname() + ": ");
                
                // 聚焦到输入框
                etCommentExpanded.requestFocus();

                // 显示键盘
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT marks the keyboard request as implicit rather than forced by the
                // user.
                imm.showSoftInput(etCommentExpanded, InputMethodManager.SHOW_IMPLICIT);
            }
            
            @Override
            public void onUserProfileClick(String nid) {
                // A profile tap on a comment only shows a toast with the user's nid; the top bar
                // is the path that opens SpaceFragment.
                Toast.makeText(getContext(), "查看用户资料: " + nid, Toast.LENGTH_SHORT).show();
            }
        });
        
        // 设置关闭按钮点击事件
        closeCommentPanelButton.setOnClickListener(v -> {
            // The close button collapses an expanded input right away, and closeCommentPanel
            // checks again when its animation ends.
            closeCommentPanel();
            // 如果输入框是展开状态，也收起输入框
            if (inputLayoutManager.isInputExpanded()) {
                inputLayoutManager.collapseInput();
            }
        });

        // 3. 初始化变量（默认使用收缩态输入框）
        etComment = etCommentCollapsed;

        // 4. 初始化键盘管理器（传入展开态布局作为管理基准）
        inputLayoutManager = new InputLayoutManager(layoutInputExpanded);
        // init receives the fragment's root view, and the manager is built around
        // layoutInputExpanded, the row shown while expanded.
        inputLayoutManager.init((ViewGroup) view); // 传入根布局
        
        // 设置状态变化回调
        inputLayoutManager.setOnInputStateChangeListener(new InputLayoutManager.OnInputStateChangeListener() {
            // Each manager state change swaps the two input rows: onExpand runs expandInputLayout
            // and onCollapse runs collapseInputLayout.
            @Override
            public void onExpand() {
                expandInputLayout();
            }

            @Override
            public void onCollapse() {
                collapseInputLayout();
            }
        });

        // 5. 注册免疫控件
        inputLayoutManager.addExemptView(commentListPanel);
        inputLayoutManager.addExemptView(inputContainer);
        inputLayoutManager.addExemptView(layoutInputCollapsed);
        inputLayoutManager.addExemptView(etCommentCollapsed);


        // 6. 绑定收缩态输入框的点击/焦点事件（展开输入层）
        etCommentCollapsed.setOnFocusChangeListener((v, hasFocus) -> {
            // Both gaining focus and a click on the collapsed field request expansion, so either a
            // tap or focus moved by other code opens the expanded row.
            if (hasFocus) inputLayoutManager.expandInput();
        });
        etCommentCollapsed.setOnClickListener(v -> inputLayoutManager.expandInput());

        // 7. 绑定展开态表情/发送按钮事件
        btnEmojiExpanded.setOnClickListener(v -> toggleEmojiPanel());
        // Only the expanded row has send and emoji buttons, and sendComment reads the expanded
        // field.
        btnSendExpanded.setOnClickListener(v -> sendComment());

        // 8. 表情列表RecyclerView配置（确保免疫有效）
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 7);
        // Seven emojis per row.
        recyclerViewEmojis.setLayoutManager(layoutManager);
        EmojiGridAdapter emojiAdapter = new EmojiGridAdapter(getContext());
        recyclerViewEmojis.setAdapter(emojiAdapter);
        emojiAdapter.setOnEmojiClickListener(emoji -> {
            // Emoji taps are dropped while the input is collapsed, so an emoji is only ever
            // inserted into the expanded field.
            if (inputLayoutManager.isInputExpanded()) {
                etCommentExpanded.insertEmoji(emoji);
            }
        });
        // 将表情列表和展开态布局加入免疫
        inputLayoutManager.addExemptView(recyclerViewEmojis);
        // These two are registered after the grid is configured, joining the four views registered
        // above.
        inputLayoutManager.addExemptView(layoutInputExpanded);

        // 隐藏全屏按钮
        if (btnFullscreen != null) {
            // The fullscreen button is hidden whenever present; the null check allows layouts
            // without it.
            btnFullscreen.setVisibility(View.GONE);
        }

        // 根据标志选择适配器
        initializeAdapter();
        
        // 根据适配器类型设置点击监听器
        setAdapterClickListener();

        // 设置顶部布局点击事件
        topUserInfoLayout.setOnClickListener(v -> {
            // Reads the page at tap time, so the profile opened matches the page on screen.
            int position = viewPager.getCurrentItem();
            if (position >= 0 && position < mediaItems.size()) {
                MediaItem item = mediaItems.get(position);
                String nid = item.getNid();
                if (nid != null && !nid.isEmpty()) {
                    // 显示SpaceFragment
                    SpaceFragment spaceFragment = SpaceFragment.newInstance(nid);
                    // Shown through the child fragment manager, so the profile dialog belongs to
                    // this dialog fragment. Items without an nid do nothing.
                    spaceFragment.show(getChildFragmentManager(), "SpaceFragment");
                }
            }
        });
        // 为头像添加点击事件，以便点击头像时也能跳转
        topAvatarImage.setOnClickListener(v -> {
            if (topUserInfoLayout != null) {
                // Avatar and name taps are forwarded with performClick, so the profile logic lives
                // only in the top layout's listener.
                topUserInfoLayout.performClick();
            }
        });
        // 为用户名添加点击事件，以便点击用户名时也能跳转
        topUsernameText.setOnClickListener(v -> {
            if (topUserInfoLayout != null) {
                topUserInfoLayout.performClick();
            }
        });

        // 设置初始图片并确保顶部视图显示
        if (mediaItems != null && initialPosition >= 0 && initialPosition < mediaItems.size()) {
            // Jumping without animation skips the pages in between. updateUserInfo is called
            // directly because the page callback is registered only further down.
            viewPager.setCurrentItem(initialPosition, false); // 禁用动画
            // 立即更新用户信息，确保顶部视图显示
            updateUserInfo(initialPosition);
        }
        // Runs even when initialPosition was out of range, in which case it shows the pager's
        // current index. With a single item, the label is hidden.
        updateImageIndex(viewPager.getCurrentItem(), mediaItems.size());
        
        // 设置底部按钮事件监听器
        setupButtonListeners();
        
        // 注册ViewPager2页面变化回调，更新顶部布局显示的用户信息
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Every page change refreshes the index label, the top bar and the bottom counters,
            // and sets the back button listener again for the new page.
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                updateImageIndex(position, mediaItems.size());
                // 更新顶部布局显示的用户信息
                updateUserInfo(position);
                
                // 切换视频时重新设置视频控制器的回退按钮点击监听器
                setupVideoControllerBackButton();
            }
        });
        
        // 直接给返回按钮设置事件
        View backButtonView = view.findViewById(R.id.btnBack);
        // The toolbar back button, the video controller's back button and a tap on a page all
        // close the dialog with dismiss.
        if (backButtonView != null) {
            backButtonView.setOnClickListener(v -> {
                // 关闭对话框
                dismiss();
            });
        }
        
        // 为视频控制器的返回按钮设置点击监听器
        setupVideoControllerBackButton();
    }
    
    /**
     * 为视频控制器的返回按钮设置点击监听器
     */
    private void setupVideoControllerBackButton() {
        // 根据当前使用的适配器类型设置点击监听器
        if (usePinchAdapter && pinchAdapter != null) {
            // The listener goes to whichever adapter initializeAdapter made current. It is set
            // again after each page change and adapter switch.
            pinchAdapter.setBackButtonClickListener(() -> {
                // 关闭对话框
                dismiss();
            });
        } else if (adapter != null) {
            adapter.setBackButtonClickListener(() -> {
                // 关闭对话框
                dismiss();
            });
        }
    }
    
    /**
     * 初始化适配器
     */
    private void initializeAdapter() {
        // Either branch builds a new adapter over the same mediaItems list, so the MediaItem
        // objects and their changed state carry over when switchAdapter rebuilds.
        if (usePinchAdapter) {
            // 使用双指缩放适配器
            pinchAdapter = new MediaBrowserPinchAdapter(mediaItems);
            pinchAdapter.setViewPager(viewPager); // 设置ViewPager引用
            viewPager.setAdapter(pinchAdapter);
        } else {
            // 使用原始适配器
            adapter = new MediaBrowserAdapter(mediaItems);
            viewPager.setAdapter(adapter);
        }
    }
    
    /**
     * 设置适配器的点击监听器
     */
    private void setAdapterClickListener() {
        if (usePinchAdapter && pinchAdapter != null) {
            // A single tap on a page from either adapter closes the dialog; the position passed in
            // is not used.
            pinchAdapter.setOnItemClickListener(position -> {
                // 双指缩放适配器的点击回调
                dismiss();
            });
        } else if (adapter != null) {
            adapter.setOnItemClickListener(position -> {
                // 原始适配器的点击回调
                dismiss();
            });
        }
        
        // 切换适配器后重新设置视频控制器的回退按钮点击监听器
        setupVideoControllerBackButton();
    }
    
    /**
     * 切换适配器
     * @param usePinchAdapter 是否使用双指缩放适配器
     */
    public void switchAdapter(boolean usePinchAdapter) {
        // Does nothing when asked for the adapter already in use. Otherwise, the page index is
        // read before the new adapter is attached and reapplied without animation afterwards.
        if (this.usePinchAdapter != usePinchAdapter) {
            this.usePinchAdapter = usePinchAdapter;
            
            // 获取当前播放位置
            int currentPosition = viewPager.getCurrentItem();
            
            // 清理当前适配器
            if (adapter != null) {
                // The players of both adapters are released before the new adapter replaces the
                // old one on the pager.
                adapter.releaseAllPlayers();
            }
            if (pinchAdapter != null) {
                pinchAdapter.releaseAllPlayers();
            }
            
            // 初始化新适配器
            initializeAdapter();
            
            // 设置点击监听器
            setAdapterClickListener();
            
            // 恢复播放位置
            viewPager.setCurrentItem(currentPosition, false);
        }
    }
    
    /**
     * position is zero-based and shown one-based: position 2 of 5 reads "3/5". A total of 0 or 1
     * hides the label.
     */
    private void updateImageIndex(int position, int total) {
        if (imageIndexText != null) {
            // 只有多于一个文件时才显示页码，否则隐藏
            if (total > 1) {
                imageIndexText.setVisibility(View.VISIBLE);
                imageIndexText.setText((position + 1) + "/" + total);
            } else {
                // 只有一个文件时隐藏页码显示
                imageIndexText.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * 更新顶部布局显示的用户信息
     * @param position 当前显示的媒体项位置
     */
    private void updateUserInfo(int position) {
        // Out-of-range positions leave every view unchanged.
        if (mediaItems != null && position >= 0 && position < mediaItems.size()) {
            MediaItem item = mediaItems.get(position);
            
            // 检查是否有用户名和头像URL
            boolean hasUserInfo = !item.getUsername().isEmpty() || !item.getAvatarUrl().isEmpty();
            
            // 设置顶部用户信息布局的可见性
            if (topUserInfoLayout != null) {
                // The top bar and the input container are shown when the item has a username or an
                // avatar URL, and hidden when both are empty, so items without a poster get no
                // comment input.
                topUserInfoLayout.setVisibility(hasUserInfo ? View.VISIBLE : View.GONE);
            }
            if(inputContainer != null){
                inputContainer.setVisibility(hasUserInfo ? View.VISIBLE : View.GONE);
            }
            // 更新用户名
            if (topUsernameText != null) {
                String username = item.getUsername();
                // An empty username falls back to a fixed placeholder label.
                topUsernameText.setText(username.isEmpty() ? "用户" : username);
            }
            
            // 加载头像
            if (topAvatarImage != null && getContext() != null) {
                String avatarUrl = item.getAvatarUrl();
                if (!avatarUrl.isEmpty()) {
                    // Glide uses the same system icon as the placeholder while loading and as the
                    // fallback on error.
                    Glide.with(getContext())
                            .load(avatarUrl)
                            .placeholder(android.R.drawable.ic_menu_myplaces)
                            .error(android.R.drawable.ic_menu_myplaces)
                            .into(topAvatarImage);
                } else {
                    // 如果没有头像URL，使用默认头像
                    topAvatarImage.setImageResource(android.R.drawable.ic_menu_myplaces);
                }
            }

            // 更新底部交互区域数据
            if (bottomLikeCountText != null){
                // Counters come straight from the MediaItem, so values changed by earlier
                // callbacks are shown after paging back.
                bottomLikeCountText.setText(String.valueOf(item.getLikeCount()));
            }
            // 更新点赞状态
            if(likeButtonCollapsed != null){
                // Image and selected state are set together, the same way the like handler below
                // sets them.
                if (item.isLiked()) {
                    likeButtonCollapsed.setImageResource(R.drawable.ic_like_on);
                    likeButtonCollapsed.setSelected(true);
                } else {
                    likeButtonCollapsed.setImageResource(R.drawable.ic_like);
                    likeButtonCollapsed.setSelected(false);
                }
            }

            if (bottomCommentCountText != null){
                bottomCommentCountText.setText(String.valueOf(item.getCommentCount()));
            }

            if (bottomFavoriteCountText != null) {
                bottomFavoriteCountText.setText(String.valueOf(item.getFavoriteCount()));
            }

            // 更新收藏状态
            if (favoriteButton != null) {
                if (item.isFavorited()) {
                    favoriteButton.setImageResource(R.drawable.ic_fav_on);
                    // The tag mirrors the favorite state shown by the icon.
                    favoriteButton.setTag(true);
                } else {
                    favoriteButton.setImageResource(R.drawable.ic_fav);
                    favoriteButton.setTag(false);
                }
            }

            // 更新关注按钮状态
            if (followButton != null) {
                // 根据传入的isGz参数设置按钮的初始状态
                if ("1".equals(isGz = item.getIsGz())) {
                    // The assignment inside the condition also stores the item's status in isGz.
                    // Status "1" shows the followed label with a grey tint; any other value, null
                    // included, shows the follow label with the accent tint.
                    followButton.setText("已关注");
                    followButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#CCCCCC")));
                } else {
                    followButton.setText("关注");
                    followButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E344AB")));
                }
            }

        }
    }

    /**
     * Each listener looks up the current page when clicked and captures that MediaItem in its
     * callback, so a reply arriving after a page change still updates the item that was clicked.
     */
    private void setupButtonListeners() {
        // 设置收藏按钮点击事件
        if (favoriteButton != null) {
            favoriteButton.setOnClickListener(v -> {
                int position = viewPager.getCurrentItem();
                // The range check covers an empty list, where getCurrentItem still returns 0.
                if (position >= 0 && position < mediaItems.size()) {
                    MediaItem item = mediaItems.get(position);
                    // 检查是否有aid，如果没有aid则不处理
                    if (item.getAid() == null || item.getAid().isEmpty()) {
                        // Items without an aid cannot be favorited; a toast explains and no
                        // request is made.
                        Toast.makeText(getContext(), "此内容不支持收藏功能", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    
                    // 获取当前收藏状态
                    String currentFavoriteStatus = item.isFavorited() ? "1" : "0";
                    
                    // 调用InteractionHelper进行收藏处理
                    InteractionHelper.handleFavoriteClick(getContext(), item.getAid(), currentFavoriteStatus, new InteractionHelper.FavoriteStatusListener() {
                        // On success, the count moves by one and is floored at 0: 4 becomes 5 on
                        // favoriting, and 0 stays 0 on unfavoriting. The item is always updated,
                        // while the icon and count text change only if its page is still shown.
                        @Override
                        public void onFavoriteStatusChanged(boolean isSuccess, String message, boolean newFavoriteStatus) {
                            if (isSuccess) {
                                // 更新收藏数量和按钮状态
                                int currentFavoriteCount = item.getFavoriteCount();
                                int newCount = newFavoriteStatus ? currentFavoriteCount + 1 : Math.max(0, currentFavoriteCount - 1);
                                item.setFavoriteCount(newCount);

                                // 更新按钮状态（仅当仍停留在该页时）
                                boolean stillShown = viewPager.getCurrentItem() == position;
                                // Compared with the position captured at click time. After a page
                                // change, the views belong to another item and are left alone.
                                if (stillShown) {
                                    favoriteButton.setImageResource(newFavoriteStatus ? R.drawable.ic_fav_on : R.drawable.ic_fav);
                                    favoriteButton.setTag(newFavoriteStatus);
                                }
                                
                                // 更新实体状态
                                item.setFavorited(newFavoriteStatus);
                                
                                // 更新UI显示
                                if (stillShown && bottomFavoriteCountText != null) {
                                    bottomFavoriteCountText.setText(String.valueOf(newCount));
                                }

                                Log.d("MediaBrowser", (newFavoriteStatus ? "收藏: " : "取消收藏: ") + item.getUrl());
                            } else {
                                // 显示错误消息
                                Toast.makeText(getContext(), "操作失败: " + message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }

        // 为关注按钮设置点击事件
        if (followButton != null) {
            // isFollowRequestInProgress, together with disabling the button, allows one follow
            // request at a time, and each of the three callbacks clears both.
            followButton.setOnClickListener(v -> {
                // 检查是否有请求正在处理中，防止并发请求
                if (isFollowRequestInProgress) {
                    Toast.makeText(getContext(), "请求处理中，请稍候", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                int position = viewPager.getCurrentItem();
                if (position >= 0 && position < mediaItems.size()) {
                    MediaItem item = mediaItems.get(position);

                    // 检查是否有nid，如果没有nid则不处理
                    if (item.getNid() == null || item.getNid().isEmpty()) {
                        Toast.makeText(getContext(), "此内容不支持关注功能", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 创建包含用户信息的JSON对象
                    JSONObject author = new JSONObject();
                    // The author object carries the nid, avatar, nickname and current isGz status,
                    // with empty strings or "0" in place of null values, and is handed to
                    // InteractionHelper.handleFollowClick.
                    try {
                        author.put("nid", item.getNid());
                        author.put("avatar", item.getAvatarUrl() != null ? item.getAvatarUrl() : "");
                        author.put("nickname", item.getUsername() != null ? item.getUsername() : "");
                        // 设置关注状态
                        author.put("isGz", item.getIsGz() != null ? item.getIsGz() : "0");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), "数据处理异常", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    
                    // 设置请求状态为进行中
                    isFollowRequestInProgress = true;
                    // Set just before the request, so a second tap while it is pending gets the
                    // waiting toast.
                    followButton.setEnabled(false); // 禁用按钮防止重复点击
                    
                    // 调用InteractionHelper进行关注/取消关注处理
                    InteractionHelper.handleFollowClick(getContext(), author, new InteractionHelper.FollowStatusListener() {
                        @Override
                        public void onFollowSuccess() {
                            // 关注成功，更新按钮文本
                            followButton.setText("已关注");
                            followButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#CCCCCC")));
                            // isGz and the clicked item are set to "1" here; onUnfollowSuccess
                            // sets "0" the same way.
                            isGz = "1";
                            // 更新实体状态
                            item.setIsGz("1");

                            // 更新所有项目的状态，确保切换时状态保持一致
                            String currentNid = item.getNid();
                            // Matching by nid updates every item in the list from the same user,
                            // so paging to another of their items shows the new status. An empty
                            // nid skips the loop.
                            if (currentNid != null && !currentNid.isEmpty()) {
                                for (MediaItem mediaItem : mediaItems) {
                                    if (currentNid.equals(mediaItem.getNid())) {
                                        mediaItem.setIsGz("1");
                                    }
                                }
                            }
                            
                            // 重置请求状态
                            isFollowRequestInProgress = false;
                            followButton.setEnabled(true); // 重新启用按钮
                        }

                        @Override
                        public void onUnfollowSuccess() {
                            // 取消关注成功，更新按钮文本
                            followButton.setText("关注");
                            followButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E344AB")));
                            isGz = "0";
                            // 更新实体状态
                            item.setIsGz("0");

                            // 更新所有项目的状态，确保切换时状态保持一致
                            String currentNid = item.getNid();
                            if (currentNid != null && !currentNid.isEmpty()) {
                                for (MediaItem mediaItem : mediaItems) {
                                    if (currentNid.equals(mediaItem.getNid())) {
                                        mediaItem.setIsGz("0");
                                    }
                                }
                            }
                            
                            // 重置请求状态
                            isFollowRequestInProgress = false;
                            followButton.setEnabled(true); // 重新启用按钮
                        }

                        @Override
                        public void onFollowFailure(String message) {
                            // 关注操作失败，显示错误信息
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            
                            // 重置请求状态
                            isFollowRequestInProgress = false;
                            // A failure only re-enables the button; the text, tint and stored
                            // status keep their previous values.
                            followButton.setEnabled(true); // 重新启用按钮
                        }
                    });
                }
            });
        }
        
        // 设置点赞按钮点击事件
        if (likeButtonCollapsed != null) {
            likeButtonCollapsed.setOnClickListener(v -> {
                int position = viewPager.getCurrentItem();
                if (position >= 0 && position < mediaItems.size()) {
                    MediaItem item = mediaItems.get(position);
                    // 获取当前点赞状态
                    String currentLikeStatus = item.isLiked() ? "1" : "0";
                    
                    // The item's current like state is sent as "1" or "0".
                    InteractionHelper.handleLikeClick(getContext(), item.getAid(), -1, currentLikeStatus, new InteractionHelper.LikeStatusListener() {
                        @Override
                        public void onLikeStatusChanged(int likeChange) {
                            // 更新点赞数量显示
                            int currentLikes = item.getLikeCount();
                            // likeChange is used as a change, not a total: with 10 likes, -1
                            // gives 9 and +1 gives 11. The result is floored at 0. A change of 0
                            // updates only the count text, not the liked state.
                            int newCount = Math.max(0, currentLikes + likeChange);
                            
                            // 更新点赞数量
                            item.setLikeCount(newCount);
                            
                            // 更新点赞按钮状态
                            if (likeChange > 0) {
                                // 点赞成功
                                likeButtonCollapsed.setImageResource(R.drawable.ic_like_on);
                                likeButtonCollapsed.setSelected(true);
                                item.setLiked(true);
                            } else if (likeChange < 0) {
                                // 取消点赞
                                likeButtonCollapsed.setImageResource(R.drawable.ic_like);
                                likeButtonCollapsed.setSelected(false);
                                item.setLiked(false);
                            }
                            
                            // 更新UI显示
                            if (bottomLikeCountText != null) {
                                bottomLikeCountText.setText(String.valueOf(newCount));
                            }
                        }
                        
                        @Override
                        public void onLikeFailure(String message) {
                            // 显示错误消息
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }

        // 设置评论按钮点击事件
        if (commentButtonCollapsed != null) {
            // The panel is opened only if it is not already visible, but every tap shows the input
            // container and collapses an expanded input.
            commentButtonCollapsed.setOnClickListener(v -> {
                // 打开评论面板
                if (commentListPanel.getVisibility() != View.VISIBLE) {
                    // Slide-in sequence: make the overlay and panel visible, place the panel its
                    // own height below its resting spot, end the pager at the panel's top, then
                    // animate the translation to 0 over 300 ms.
                    commentPanelOverlay.setVisibility(View.VISIBLE);
                    commentListPanel.setVisibility(View.VISIBLE);

                    // 先移到屏幕外，再用动画从底部滑出
                    commentListPanel.setTranslationY(commentListPanel.getHeight());
                    
                    // 调整viewPager的底部约束
                    ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
                    if (layoutParams instanceof androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) {
                        androidx.constraintlayout.widget.ConstraintLayout.LayoutParams params = 
                            (androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) layoutParams;
                        
                        // 设置viewPager的底部约束为评论列表面板的顶部
                        params.bottomToTop = R.id.commentListPanel;
                        
                        // setLayoutParams makes ConstraintLayout pick up the changed bottomToTop;
                        // editing the params object alone does not request a new layout.
                        viewPager.setLayoutParams(params);
                    }

                    // Comments are fetched each time the panel opens, for the current page's aid.
                    commentListPanel.animate().translationY(0).setDuration(300).start();
                    
                    // 加载评论列表
                    loadComments();
                }

                //显示输入框
                inputContainer.setVisibility(View.VISIBLE);
                
                // 确保输入框是收缩状态
                if (inputLayoutManager.isInputExpanded()) {
                    inputLayoutManager.collapseInput();
                }
            });
        }
    }
    
    /**
     * 关闭评论面板的通用方法
     */
    private void closeCommentPanel() {
        // Slides the panel down by its own height over 300 ms. Hiding it, collapsing the input and
        // clearing the reply wait for the end action, so the panel stays visible while it moves.
        commentListPanel.animate()
                .translationY(commentListPanel.getHeight())
                .setDuration(300)
                .withEndAction(() -> {
                    commentListPanel.setVisibility(View.GONE);
                    commentPanelOverlay.setVisibility(View.GONE);
                    // 如果输入框是展开状态，也收起输入框，防止输入层遮罩阻止点击传递
                    if (inputLayoutManager != null && inputLayoutManager.isInputExpanded()) {
                        inputLayoutManager.collapseInput();
                    }
                    // Clearing here covers the case where the input was already collapsed and no
                    // collapse callback ran.
                    clearReplyState();
                })
                .start();
    }


    /**
     * Runs as the manager's onExpand callback. Text and hint are copied from the collapsed field,
     * so a typed draft or reply hint carries over.
     */
    private void expandInputLayout() {
        // 同步内容：收缩态 → 展开态
        String commentContent = etCommentCollapsed.getText().toString();
        String replyHint = etCommentCollapsed.getHint().toString();
        etCommentExpanded.setText(commentContent);
        etCommentExpanded.setHint(replyHint);

        // 切换UI状态
        layoutInputCollapsed.setVisibility(View.GONE);
        layoutInputExpanded.setVisibility(View.VISIBLE);


        if (commentListPanel.getVisibility() == View.VISIBLE){
            // The input overlay is shown only above an open comment panel. bringToFront raises it
            // above the panel, so taps outside the input reach its collapse listener.
            commentInputOverlay.setVisibility(View.VISIBLE);
            commentInputOverlay.bringToFront();
        }


        // 切换当前输入框
        etComment = etCommentExpanded;
        etComment.requestFocus();
        // The cursor is placed after the copied text, so typing continues the draft.
        etCommentExpanded.setSelection(etCommentExpanded.getText().length()); // 光标移到末尾
    }

    /**
     * Runs as the manager's onCollapse callback and reverses expandInputLayout, then clears any
     * reply target and closes the emoji grid.
     */
    private void collapseInputLayout() {
        // 1. 同步内容：展开态 → 收缩态
        String commentContent = etCommentExpanded.getText().toString();
        String replyHint = etCommentExpanded.getHint().toString();
        etCommentCollapsed.setText(commentContent);
        etCommentCollapsed.setHint(replyHint);

        // 2. 切换UI状态
        layoutInputExpanded.setVisibility(View.GONE);
        layoutInputCollapsed.setVisibility(View.VISIBLE);

        // Hidden on every collapse, since expandInputLayout may have shown it.
        commentInputOverlay.setVisibility(View.GONE);

        // 3. 切换当前输入框
        etComment = etCommentCollapsed;
        // Because this runs on every collapse, leaving the expanded row drops a reply target. The
        // default hint set by clearReplyState replaces the hint copied just above.
        clearReplyState(); // 清空回复状态

        // 4. 隐藏表情列表
        if (recyclerViewEmojis.getVisibility() == View.VISIBLE) {
            recyclerViewEmojis.setVisibility(View.GONE);
            // Restores the emoji icon so the button matches the hidden grid the next time the row
            // expands.
            btnEmojiExpanded.setImageResource(R.drawable.ic_emoji);
        }
    }
    
    /**
     * 打开评论面板的方法
     */
    private void openCommentPanel() {
        // Shows the overlay, panel and input container, collapses an expanded input, then animates
        // the panel's translation to 0 over 300 ms. Unlike the comment button handler, it does not
        // move the panel off screen first, change the pager constraint or load comments.
        commentPanelOverlay.setVisibility(View.VISIBLE); // 显示遮罩
        commentListPanel.setVisibility(View.VISIBLE); // 显示评论面板
        inputContainer.setVisibility(View.VISIBLE); // 显示输入框容器
        
        // 确保输入框是收缩状态，这样遮罩会穿透，不阻止点击输入框
        if (inputLayoutManager != null && inputLayoutManager.isInputExpanded()) {
            inputLayoutManager.collapseInput();
        }
        
        commentListPanel.animate().translationY(0).setDuration(300).start();
    }
    
    /**
     * 表情面板展开/收起切换
     */
    private void toggleEmojiPanel() {
        // The button icon shows the other state: a keyboard icon while the grid is visible and an
        // emoji icon while it is hidden.
        if (recyclerViewEmojis.getVisibility() == View.VISIBLE) {
            recyclerViewEmojis.setVisibility(View.GONE);
            btnEmojiExpanded.setImageResource(R.drawable.ic_emoji);
        } else {
            recyclerViewEmojis.setVisibility(View.VISIBLE);
            btnEmojiExpanded.setImageResource(R.drawable.ic_keyboard);
        }
    }
    
    /**
     * 清空评论回复状态
     */
    private void clearReplyState() {
        // Nulling both ids makes the next send a top-level comment, and both hints go back to the
        // default text.
        replyToCid = null;
        replyToNid = null;
        if (etCommentExpanded != null) {
            etCommentExpanded.setHint("文明评论，文明发言");
        }
        if (etCommentCollapsed != null) {
            etCommentCollapsed.setHint("文明评论，文明发言");
        }
    }
    
    /**
     * 发送评论或回复
     */
    private void sendComment() {
        // 获取输入框内容
        String commentText = etCommentExpanded.getText().toString().trim();
        // The trimmed text is checked, so whitespace-only input sends nothing: "  hi  " is sent as
        // "hi", and "   " returns at once.
        if (TextUtils.isEmpty(commentText)) {
            return;
        }
        
        // 获取当前查看内容的信息
        int position = viewPager.getCurrentItem();
        if (position >= 0 && position < mediaItems.size()) {
            MediaItem currentItem = mediaItems.get(position);
            // Uses the aid of the page current at send time, and reads replyToCid and replyToNid
            // at call time.
            String aid = currentItem.getAid();
            
            // 使用CommentApiUtils发送评论
            CommentApiUtils.sendComment(getContext(), aid, commentText, replyToCid, replyToNid, new CommentApiUtils.SendCommentCallback() {
                @Override
                public void onSuccess() {
                    // The result is posted with runOnUiThread because view work must run on the
                    // main thread. Once the fragment has no activity, the result is dropped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // 清空输入框
                            String message = replyToCid != null ? "回复发送成功" : "评论发送成功";
                            // The message is chosen before clearReplyState nulls replyToCid. The
                            // expanded field is emptied before collapsing, so collapseInputLayout
                            // copies an empty draft to the collapsed field.
                            etCommentExpanded.setText("");
                            clearReplyState();
                            
                            // 只在发送成功后更新评论数量
                            int newCommentCount = currentItem.getCommentCount() + 1;
                            // The count grows by one on the item the comment was sent for, and the
                            // list is fetched again so the new comment appears.
                            currentItem.setCommentCount(newCommentCount);
                            
                            // 更新评论数量显示
                            if (bottomCommentCountText != null) {
                                bottomCommentCountText.setText(String.valueOf(newCommentCount));
                            }
                            
                            // 收起输入框
                            inputLayoutManager.collapseInput();
                            
                            // 重新加载评论列表以显示新发送的评论
                            loadComments();
                            
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        });
                    }
                }
                
                @Override
                public void onError(String error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() ->
                                Toast.makeText(getContext(), "评论发送失败: " + error, Toast.LENGTH_SHORT).show());
                    }
                }
            });
        } else {
            // Reached only with an empty list or an out-of-range page.
            Toast.makeText(getContext(), "无法获取当前内容信息", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 获取访问令牌
     */
    private String getAccessToken() {
        // Returns null without a context, and the empty string when no token is stored in the
        // "user_info" preferences.
        if (getContext() == null) return null;
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return sharedPreferences.getString("access_token", "");
    }
    
    /**
     * 点赞评论
     */
    private void likeComment(CommentItem comment) {
        // 获取当前查看内容的信息
        int position = viewPager.getCurrentItem();
        // Sends a like for one comment under the current page's aid; nothing happens on error.
        if (position >= 0 && position < mediaItems.size()) {
            MediaItem currentItem = mediaItems.get(position);
            String aid = currentItem.getAid();
            
            // 使用CommentApiUtils点赞评论
            CommentApiUtils.likeComment(getContext(), aid, comment.getCid(), new CommentApiUtils.LikeCommentCallback() {
                @Override
                public void onSuccess(int likes, boolean liked) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // 更新评论的点赞状态和数量
                            int index = commentsAdapter.getComments().indexOf(comment);
                            // The comment is looked up in the adapter's current list. If indexOf
                            // finds no match, for example after a reload replaced the list,
                            // nothing changes. Otherwise, the liked state and count are taken from
                            // the callback and only that row is redrawn.
                            if (index != -1) {
                                comment.setLiked(liked);
                                // 更新点赞数量
                                comment.setLikes(likes);
                                commentsAdapter.notifyItemChanged(index);
                            }
                        });
                    }
                }
                
                @Override
                public void onError(String error) {}
            });
        }
    }

    /**
     * Leaving the foreground stops videos in the plain adapter and releases the pinch adapter's
     * players. It also collapses the input and closes an open comment panel without animation.
     */
    @Override
    public void onPause() {
        super.onPause();
        // 停止所有视频播放
        if (adapter != null) {
            adapter.stopAllVideos();
        }
        if (pinchAdapter != null) {
            pinchAdapter.releaseAllPlayers();
        }
        
        // 收起输入框，确保没有停留的展开状态
        if (inputLayoutManager != null && inputLayoutManager.isInputExpanded()) {
            inputLayoutManager.collapseInput();
        }

        // 关闭评论列表面板（如果正在显示）
        if (commentListPanel != null && commentListPanel.getVisibility() == View.VISIBLE) {
            // Translation is reset to 0 so the panel is not left part-way if the slide animation
            // was running.
            commentListPanel.setTranslationY(0); // 直接隐藏，不使用动画
            commentListPanel.setVisibility(View.GONE);
            
            // 隐藏遮罩
            if (commentPanelOverlay != null) {
                commentPanelOverlay.setVisibility(View.GONE);
            }
            
            // 恢复viewPager的约束，使其连接到输入框容器
            if (viewPager != null) {
                ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
                if (layoutParams instanceof androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) {
                    androidx.constraintlayout.widget.ConstraintLayout.LayoutParams params = 
                        (androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) layoutParams;
                    // Attaches the pager's bottom back to the input container, undoing the comment
                    // button's change.
                    params.bottomToTop = R.id.input_container;
                    viewPager.setLayoutParams(params);
                }
            }
        }

    }
    
    /**
     * 加载评论列表
     */
    private void loadComments() {
        // 获取当前查看内容的信息
        int position = viewPager.getCurrentItem();
        // Fetches comments for the page current at call time and replaces the adapter's list on
        // success. On error, only a toast is shown and the old list stays.
        if (position >= 0 && position < mediaItems.size()) {
            MediaItem currentItem = mediaItems.get(position);
            String aid = currentItem.getAid();
            
            // 使用CommentApiUtils加载评论列表
            CommentApiUtils.getComments(getContext(), aid, new CommentApiUtils.CommentCallback() {
                @Override
                public void onSuccess(List<CommentItem> comments) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // 更新评论列表数据
                            commentsAdapter.setComments(comments);
                            // notifyDataSetChanged redraws every row because the whole list was
                            // replaced.
                            commentsAdapter.notifyDataSetChanged();
                            
                            // 更新评论数量显示（使用内容项记录的评论数量）
                            if (bottomCommentCountText != null) {
                                // The label shows the item's stored comment count, not the size of
                                // the fetched list.
                                bottomCommentCountText.setText(String.valueOf(currentItem.getCommentCount()));
                            }
                            
                            // 隐藏空状态
                            if (emptyCommentsText != null) {
                                emptyCommentsText.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                
                @Override
                public void onError(String error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() ->
                                Toast.makeText(getContext(), "评论加载失败: " + error, Toast.LENGTH_SHORT).show());
                    }
                }
            });
        }
    }

    /**
     * Stops the MemoryMonitor singleton, releases both adapters' players and asks for a garbage
     * collection.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 停止内存监控
        if (memoryMonitor != null) {
            memoryMonitor.stopMonitoring();
        }
        
        // 释放所有播放器资源
        if (adapter != null) {
            adapter.releaseAllPlayers();
        }
        if (pinchAdapter != null) {
            pinchAdapter.releaseAllPlayers();
        }
        
        // 请求垃圾回收
        MemoryManager.requestGarbageCollection();
    }
    
    /**
     * Stops playback in the plain adapter and releases the pinch adapter's players; memoryUsage
     * is not read.
     */
    @Override
    public void onMemoryWarning(double memoryUsage) {
        // 内存警告时停止所有播放
        if (adapter != null) {
            // A warning treats the adapters the same way onPause does: stop for the plain adapter,
            // release for the pinch adapter.
            adapter.stopAllVideos();
        }
        if (pinchAdapter != null) {
            pinchAdapter.releaseAllPlayers();
        }
    }
    
    /**
     * Releases the players of both adapters and requests a collection.
     */
    @Override
    public void onCriticalMemory(double memoryUsage) {
        // 严重内存不足时释放所有资源
        if (adapter != null) {
            // Critical memory goes further than a warning by also releasing the plain adapter's
            // players, as onDestroy does, before requesting a collection.
            adapter.releaseAllPlayers();
        }
        if (pinchAdapter != null) {
            pinchAdapter.releaseAllPlayers();
        }
        MemoryManager.requestGarbageCollection();
    }
}
