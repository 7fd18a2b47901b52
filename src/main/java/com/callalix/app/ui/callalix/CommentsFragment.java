/*
 * Shows one post with its comment thread and lets the user like, favourite, follow, share and
 * reply. onCreate reads the post id and styles the system bars. onViewCreated binds views and
 * listeners, then starts two independent POST requests: loadPostContent for the post and
 * loadComments for a flattened comment list. Each response is a JSON envelope whose "data" string
 * is run through AESDecryption.safeDecrypt and parsed again, and a "success" of 1 marks a usable
 * payload. Post-level state such as isLike, isFav, isGz, postInfo and sharepic is written by
 * loadPostContent and read later by click handlers, which see defaults until the post arrives.
 */
package com.callalix.app.ui.callalix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.dtflys.forest.Forest;
import com.dtflys.forest.http.ForestRequest;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.ui.chat.ChatFragment;
import com.callalix.app.ui.chat.EmojiPickerDialogFragment;
import com.callalix.app.ui.common.HeatBottomSheetFragment;
import com.callalix.app.ui.common.ShareActionBottomSheetFragment;
import com.callalix.app.ui.common.UserActionBottomSheetFragment;
import com.callalix.app.ui.mediabrowser.MediaBrowserDialogFragment;
import com.callalix.app.ui.mediabrowser.MediaItem;
import com.callalix.app.ui.member.SpaceFragment;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.app.ui.callalix.adapter.EmojiGridAdapter;
import com.callalix.app.ui.callalix.model.CommentItem;
import com.callalix.app.ui.callalix.widget.EmojiEditText;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.InteractionHelper;
import com.callalix.app.utils.ShareUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View references come from onViewCreated and post state comes from network callbacks. Every
 * callback checks getActivity() before posting work with runOnUiThread, so a response that arrives
 * after the fragment has left its activity changes nothing.
 */
public class CommentsFragment extends Fragment {

    private RecyclerView recyclerView;
    private CommentsAdapter adapter;
    private EmojiEditText etComment;
    private ImageButton btnEmoji;
    private ImageButton btnSend;
    /**
     * Post id read from the "aid" argument in onCreate and sent with every request here. It stays
     * null when no arguments were given; showHeatBottomSheet checks for that, while the request
     * builders send it as is.
     */
    private String aid;
    private StyledPlayerView playerView;
    /**
     * Built only in setupVideoPlayer. onPause pauses it and onDestroy releases it and clears the
     * field; both check for null, so they work whether or not a player was ever built.
     */
    private SimpleExoPlayer player;
    /**
     * Holds the post's "videos" value once loadPostContent finds it non-empty. The player view's
     * click handler navigates only when this is set.
     */
    private String videoUrl;

    private RecyclerView recyclerViewEmojis;
    private EmojiGridAdapter emojiAdapter;
    
    // 内容相关视图
    private TextView tvPostContent;
    private ViewPager2 viewPagerImages;
    
    // 用户相关视图
    private CircleImageView ivPostAvatar;
    private TextView tvPostUsername;
    private Button btnFollow;
    /**
     * Rebuilt from the author fields on every follow click, so InteractionHelper always receives
     * the current isGz rather than the one from an earlier click.
     */
    private JSONObject userData;
    /**
     * Blocks a second follow request while one is pending. It is set just before handleFollowClick
     * and cleared, together with re-enabling the button, in each of the three listener callbacks.
     */
    private boolean isFollowRequestInProgress = false;
    
    // 底部互动相关视图
    private ImageButton likeButtonCollapsed;
    private TextView likeCountTextCollapsed;
    private ImageButton commentButtonCollapsed;
    private TextView commentCountTextCollapsed;
    private ImageButton favoriteButtonCollapsed;
    private TextView favoriteCountTextCollapsed;
    
    // 状态相关
    private String isFav = "0";
    private String isLike = "0";
    /**
     * Null until the post loads; the follow click sends "0" in its place, and loadPostContent
     * defaults a missing value to "0".
     */
    private String isGz;
    /**
     * Share cover URL. loadPostContent sets it to the first large image, replaces it with
     * "video_pic" when that is present, and falls back to the author avatar when it is still
     * empty.
     */
    private String sharepic; // 存储分享封面图片URL
    
    private SwipeRefreshLayout swipeRefreshLayout; // 下拉刷新布局
    
    private ImageButton btnMore; // 更多操作按钮
    
    private TextView tvPostTime; // 时间显示TextView
    
    // 视频相关
    private ImageView ivPlayButton; // 播放按钮图标
    private ImageView ivVideoCover; // 视频封面
    
    private Toolbar toolbar; // 顶部工具栏
    
    /**
     * The post's "info" object. showShareActionBottomSheet does nothing while this is null, so the
     * share actions become usable only after a successful load.
     */
    private JSONObject postInfo; // 存储帖子完整信息
    /**
     * Kept as the raw server string and parsed only when the video view is clicked; a value that
     * does not parse is sent on as 0.
     */
    private String shares = "0"; // 分享数量
    
    private LinearLayout layoutHot; // 热度入口
    
    private FrameLayout layoutNoData; // 无数据提示布局
    private ImageView ivNoData; // 无数据图标
    private TextView tvNoData; // 无数据提示文本

    // 用于存储作者信息
    private String postAuthorAvatar;
    private String postAuthorNickname;
    private String postAuthorNid;

    private View viewOverlay;

    /**
     * Two input bars exist at once: a collapsed bar with counters and an expanded bar with emoji
     * and send buttons. Only one is visible at a time, and text and hint are copied across on
     * every switch.
     */
    private ConstraintLayout layoutInputCollapsed;
    private ConstraintLayout layoutInputExpanded;
    private EmojiEditText etCommentCollapsed;
    private EmojiEditText etCommentExpanded;
    private ImageButton btnEmojiExpanded;
    private Button btnSendExpanded;
    /**
     * Tracks whether the expanded bar is open and owns the overlay. This fragment's own
     * expandInputLayout and collapseInputLayout do the view swapping and update its state.
     */
    private InputLayoutManager inputLayoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            aid = getArguments().getString("aid");
        }
        
        Window window = requireActivity().getWindow();
        // Without this flag the colours set on the next two lines have no effect on the system
        // bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(Color.parseColor("#EFEFEF"));
        window.setStatusBarColor(Color.WHITE);
        
        // 设置状态栏字体颜色为深色
        window.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comments, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // 在Fragment显示时隐藏导航栏
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setBottomNavVisibility(false);
        }


        // 初始化关注按钮
        btnFollow = view.findViewById(R.id.btn_follow);
        // On a follow tap, the handler first rejects taps while a request is pending and taps
        // before the author id is known. It then packages the author fields and hands the toggle
        // to InteractionHelper.
        btnFollow.setOnClickListener(v -> {
            if (isFollowRequestInProgress) {
                Toast.makeText(getContext(), "请求处理中，请稍候", Toast.LENGTH_SHORT).show();
                return;
            }

            // postAuthorNid is null before the post loads and "" when the post has no "nid"; both
            // cases stop here with a toast.
            if (postAuthorNid == null || postAuthorNid.isEmpty()) {
                Toast.makeText(getContext(), "此内容不支持关注功能", Toast.LENGTH_SHORT).show();
                return;
            }

            userData = new JSONObject();

            try {
                userData.put("nid", postAuthorNid);
                userData.put("avatar", postAuthorAvatar != null ? postAuthorAvatar : "");
                userData.put("nickname", postAuthorNickname != null ? postAuthorNickname : "");
                userData.put("isGz", isGz != null ? isGz : "0");
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), "数据处理异常", Toast.LENGTH_SHORT).show();
                return;
            }

            // 设置请求状态
            isFollowRequestInProgress = true;
            btnFollow.setEnabled(false);

            // Success callbacks flip the label and isGz together, so the next tap sends the new
            // state. A failure leaves isGz unchanged and only shows the message.
            InteractionHelper.handleFollowClick(getContext(), userData, new InteractionHelper.FollowStatusListener() {
                @Override
                public void onFollowSuccess() {
                    btnFollow.setText("已关注");
                    isGz = "1";
                    isFollowRequestInProgress = false;
                    btnFollow.setEnabled(true);
                }

                @Override
                public void onUnfollowSuccess() {
                    btnFollow.setText("关注");
                    isGz = "0";
                    isFollowRequestInProgress = false;
                    btnFollow.setEnabled(true);
                }

                @Override
                public void onFollowFailure(String message) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    isFollowRequestInProgress = false;
                    btnFollow.setEnabled(true);
                }
            });
        });

        // 初始化工具栏和无数据提示相关视图
        toolbar = view.findViewById(R.id.toolbar);
        layoutNoData = view.findViewById(R.id.layout_no_data);
        ivNoData = view.findViewById(R.id.iv_no_data);
        tvNoData = view.findViewById(R.id.tv_no_data);

        // 获取返回按钮点击事件
        View ivBack = toolbar.findViewById(R.id.iv_back);
        // The back view may be missing from the toolbar layout, hence the null check. It forwards
        // to the activity's back handling instead of navigating directly.
        if (ivBack != null) {
            ivBack.setOnClickListener(v -> {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            });
        }

        // 初始化顶部用户信息
        ivPostAvatar = view.findViewById(R.id.iv_toolbar_avatar);
        tvPostUsername = view.findViewById(R.id.tv_toolbar_username);
        tvPostTime = view.findViewById(R.id.tv_post_time);
        btnMore = view.findViewById(R.id.btn_more);
        layoutHot = view.findViewById(R.id.layout_hot);

        // 设置用户信息点击事件
        ivPostAvatar.setOnClickListener(v -> {
            if (postAuthorNid != null && !postAuthorNid.isEmpty()) {
                SpaceFragment spaceFragment = SpaceFragment.newInstance(postAuthorNid);
                spaceFragment.show(getChildFragmentManager(), "SpaceFragment");
            }
        });

        tvPostUsername.setOnClickListener(v -> {
            if (postAuthorNid != null && !postAuthorNid.isEmpty()) {
                SpaceFragment spaceFragment = SpaceFragment.newInstance(postAuthorNid);
                spaceFragment.show(getChildFragmentManager(), "SpaceFragment");
            }
        });

        // 设置更多按钮点击事件
        btnMore.setOnClickListener(v -> showShareActionBottomSheet());
        
        // 设置热度入口点击事件
        layoutHot.setOnClickListener(v -> showHeatBottomSheet());
        // 设置底部分享按钮点击事件
        View llShare = view.findViewById(R.id.ll_share);
        if (llShare != null) {
            llShare.setOnClickListener(v -> showShareActionBottomSheet());
        }

        // 初始化评论列表
        recyclerView = view.findViewById(R.id.recyclerView);
        // Vertical scrolling is turned off on the list itself, leaving vertical drags to the
        // surrounding layout.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false; // 禁用垂直滚动
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CommentsAdapter();
        recyclerView.setAdapter(adapter);

        // 设置点击回调
        adapter.setOnAvatarClickListener(nid -> {
            if (getActivity() != null) {
                UserProfileFragment.newInstance(nid)
                    .show(getChildFragmentManager(), "UserProfile");
            }
        });

        // The adapter supplies both cid and position, but likeComment locates the row again by cid
        // when the response arrives.
        adapter.setOnLikeClickListener((cid, position) -> {
            // 处理点赞事件
            likeComment(cid, position);
        });

        // For a reply row, the cid, nickname and nid are the reply's own, so a reply to a reply is
        // sent with that reply's cid and author as the target.
        adapter.setOnReplyClickListener(comment -> {
            // 处理回复事件
            replyToComment(comment.getCid(), comment.getNickname(), comment.getNid());
        });

        // 初始化输入布局相关的View
        layoutInputCollapsed = view.findViewById(R.id.layout_input_collapsed);
        layoutInputExpanded = view.findViewById(R.id.layout_input_expanded);
        etCommentCollapsed = view.findViewById(R.id.et_comment_collapsed);
        etCommentExpanded = view.findViewById(R.id.et_comment_expanded);
        btnEmojiExpanded = view.findViewById(R.id.btn_emoji_expanded);
        btnSendExpanded = view.findViewById(R.id.btn_send);
        likeButtonCollapsed = view.findViewById(R.id.likeButton_collapsed);
        likeCountTextCollapsed = view.findViewById(R.id.likeCountText_collapsed);
        commentButtonCollapsed = view.findViewById(R.id.commentButton_collapsed);
        commentCountTextCollapsed = view.findViewById(R.id.commentCountText_collapsed);
        favoriteButtonCollapsed = view.findViewById(R.id.favoriteButton_collapsed);
        favoriteCountTextCollapsed = view.findViewById(R.id.favoriteCountText_collapsed);
        
        // etComment always points at the field that is currently active and starts as the
        // collapsed one. sendComment and the emoji insertions read it, and expandInputLayout and
        // collapseInputLayout repoint it.
        etComment = etCommentCollapsed;
        btnEmoji = btnEmojiExpanded;

        // 初始化遮罩层
        viewOverlay = view.findViewById(R.id.view_overlay);
        
        // 初始化输入布局管理器
        inputLayoutManager = new InputLayoutManager(layoutInputExpanded, viewOverlay);
        // The listener below routes the manager's expand and collapse events back into this
        // fragment's layout methods, which do the actual view swapping.
        inputLayoutManager.init((ViewGroup) view);
        
        // 设置输入状态改变监听器
        inputLayoutManager.setOnInputStateChangeListener(new InputLayoutManager.OnInputStateChangeListener() {
            @Override
            public void onExpand() {
                expandInputLayout();
            }
            
            @Override
            public void onCollapse() {
                collapseInputLayout();
            }
        });
        
        // 设置收起状态点击事件
        etCommentCollapsed.setOnClickListener(v -> inputLayoutManager.expandInput());
        
        // 设置遮罩层点击事件
        viewOverlay.setOnClickListener(v -> inputLayoutManager.collapseInput());
        
        // 添加输入框焦点变化监听
        etCommentCollapsed.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                inputLayoutManager.expandInput();
            }
        });

        // 设置点赞按钮点击事件
        likeButtonCollapsed.setOnClickListener(v -> {
            InteractionHelper.handleLikeClick(getContext(), aid, -1, isLike, new InteractionHelper.LikeStatusListener() {
                @Override
                public void onLikeStatusChanged(int change) {
                    int currentLikes = Integer.parseInt(likeCountTextCollapsed.getText().toString());
                    int newLikes = Math.max(0, currentLikes + change);
                    likeCountTextCollapsed.setText(String.valueOf(newLikes));
                    
                    if (change > 0) {
                        likeButtonCollapsed.setImageResource(R.drawable.ic_like_on);
                        isLike = "1";
                    } else if (change < 0) {
                        likeButtonCollapsed.setImageResource(R.drawable.ic_like);
                        isLike = "0";
                    }
                }

                @Override
                public void onLikeFailure(String message) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        });

        // 设置评论按钮点击事件
        commentButtonCollapsed.setOnClickListener(v -> inputLayoutManager.expandInput());

        // 设置收藏按钮点击事件
        favoriteButtonCollapsed.setOnClickListener(v -> {
            InteractionHelper.handleFavoriteClick(getContext(), aid, isFav, new InteractionHelper.FavoriteStatusListener() {
                @Override
                public void onFavoriteStatusChanged(boolean success, String message, boolean isFavorite) {
                    if (success) {
                        int currentFavs = Integer.parseInt(favoriteCountTextCollapsed.getText().toString());
                        int newFavs = isFavorite ? currentFavs + 1 : Math.max(0, currentFavs - 1);
                        favoriteCountTextCollapsed.setText(String.valueOf(newFavs));
                        favoriteButtonCollapsed.setImageResource(isFavorite ? R.drawable.ic_fav_on : R.drawable.ic_fav);
                        isFav = isFavorite ? "1" : "0";
                    } else {
                        Toast.makeText(getContext(), "操作失败: " + message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        });
        
        // 设置展开状态的按钮点击事件
        btnEmojiExpanded.setOnClickListener(v -> toggleEmojiPanel());
        btnSendExpanded.setOnClickListener(v -> sendComment());

        // 初始化内容相关视图
        tvPostContent = view.findViewById(R.id.tv_post_content);
        viewPagerImages = view.findViewById(R.id.viewPager_images);
        playerView = view.findViewById(R.id.playerView);
        
        // 视频播放器点击事件
        playerView.setOnClickListener(v -> {
            if (getActivity() != null && !TextUtils.isEmpty(videoUrl)) {
                // 获取NavController
                NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                
                // 准备参数
                Bundle args = new Bundle();
                args.putString("aid", aid);
                args.putString("videoUrl", videoUrl);
                
                // 设置视频封面
                String videoPic = "";
                // The cover URL is taken from the tag that loadPostContent stores, and only once
                // an image has been set on the cover view; otherwise an empty string is sent.
                if (ivVideoCover != null && ivVideoCover.getDrawable() != null && ivVideoCover.getTag() != null) {
                    videoPic = ivVideoCover.getTag().toString();
                }
                args.putString("videoPic", videoPic);
                args.putInt("videoTime", 0);
                args.putString("username", postAuthorNickname);
                args.putString("avatarUrl", postAuthorAvatar);
                args.putString("content", tvPostContent.getText().toString());
                
                // 设置互动数据
                int likesCount = Integer.parseInt(likeCountTextCollapsed.getText().toString());
                int commentsCount = Integer.parseInt(commentCountTextCollapsed.getText().toString());
                int favsCount = Integer.parseInt(favoriteCountTextCollapsed.getText().toString());
                args.putInt("likeCount", likesCount);
                args.putInt("commentCount", commentsCount);
                args.putInt("favoriteCount", favsCount);
                
                // 添加分享数量
                int sharesCount = 0;
                try {
                    sharesCount = Integer.parseInt(shares);
                } catch (NumberFormatException e) {
                    Log.e("CommentsFragment", "解析分享数量出错", e);
                }
                args.putInt("shareCount", sharesCount);
                
                // 使用NavController跳转到抖音页面
                navController.navigate(R.id.navigation_douyin, args);
            }
        });
        
        // 初始化播放按钮和视频封面
        FrameLayout videoContainer = new FrameLayout(getContext());
        videoContainer.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
            
        // 添加播放按钮
        ivPlayButton = new ImageView(getContext());
        ivPlayButton.setImageResource(R.drawable.ic_play_circle);
        ivPlayButton.setScaleType(ImageView.ScaleType.CENTER);
        
        // 添加视频封面
        ivVideoCover = new ImageView(getContext());
        ivVideoCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        videoContainer.addView(ivVideoCover); // 先添加封面
        videoContainer.addView(ivPlayButton); // 再添加播放按钮（使其显示在上层）
        
        playerView.addView(videoContainer);

        // 初始化下拉刷新
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // A pull re-runs both requests. Each callback stops the spinner on its own, so the spinner
        // stops when the first of the two finishes, not when both have.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // 重新加载数据
            loadPostContent();
            loadComments();
        });

        // 加载数据
        loadPostContent();
        loadComments();

        recyclerViewEmojis = view.findViewById(R.id.recyclerView_emojis);
        emojiAdapter = new EmojiGridAdapter(getContext());
        recyclerViewEmojis.setLayoutManager(new GridLayoutManager(getContext(), 7)); // 每行7个表情
        recyclerViewEmojis.setAdapter(emojiAdapter);

        // 设置表情点击回调
        emojiAdapter.setOnEmojiClickListener(emoji -> {
            if (inputLayoutManager.isInputExpanded()) {
                etCommentExpanded.insertEmoji(emoji);
            } else {
                etComment.insertEmoji(emoji);
            }
        });
        
        // 将表情面板添加到豁免视图列表
        inputLayoutManager.addExemptView(recyclerViewEmojis);
        inputLayoutManager.addExemptView(layoutInputExpanded);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Requests the post and, on success, copies the fields into member state on the callback
     * thread. It then updates every header, counter, media and follow view in a single
     * runOnUiThread block. A parse error or a network error only stops the refresh spinner.
     */
    private void loadPostContent() {
        String access_token = getAccessToken();
        Forest.post(ApiConfig.getApiUrl("dynamic"))
                .addBody("act", "show")
                .addBody("aid", aid)
                .addBody("access_token", access_token)
                .async()
                .onSuccess((data, request, response) -> {
                    try {
                        String jsonData = data.toString();
                        JSONObject jsonObject = new JSONObject(jsonData);
                        // The outer JSON only carries an encrypted string; the real result, with
                        // its own "success" flag, is the decrypted text parsed as a second JSON
                        // object.
                        String encryptedData = jsonObject.getString("data");
                        String decryptedJson = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject resultJson = new JSONObject(decryptedJson);
                        int code = resultJson.getInt("success");
                        if (code == 1) {
                            JSONObject result = resultJson.getJSONObject("data");
                            JSONObject info = result.getJSONObject("info");
                            // 保存完整的帖子信息
                            postInfo = info;

                            // 获取帖子内容和媒体信息
                            String content = info.getString("content");
                            String videos = info.getString("videos");
                            JSONArray picsBig = info.getJSONArray("pics_big");
                            String nickname = info.getString("nickname");
                            String avatar = info.getString("avatar");
                            String inputtime = info.getString("inputtime");
                            // optString marks the optional fields: a missing "ip", "nid", "isGz"
                            // or counter falls back to the given default instead of failing the
                            // whole load.
                            String ip = info.optString("ip", "");
                            // 获取用户信息
                            postAuthorNid = info.optString("nid", "");
                            postAuthorAvatar = avatar;
                            postAuthorNickname = nickname;
                            isGz = info.optString("isGz", "0");

                            // 获取互动数据
                            String sLikes = info.optString("likes", "0");
                            String sFavs = info.optString("favs", "0");
                            shares = info.optString("shares", "0");
                            String pl_total = info.optString("pl_total", "0");
                            isFav = info.optString("isFav", "0");
                            isLike = info.optString("isLike", "0");

                            // 在UI线程中更新界面
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // 设置内容和用户信息
                                    tvPostContent.setText(content);
                                    tvPostUsername.setText(nickname);
                                    // The IP is appended only when present; for example, an
                                    // inputtime of T with ip R displays as "T IP:R".
                                    if(!TextUtils.isEmpty(ip)){
                                        tvPostTime.setText(inputtime+" IP:"+ip);
                                    }else{
                                        tvPostTime.setText(inputtime);
                                    }

                                    // 设置互动数据
                                    likeCountTextCollapsed.setText(sLikes);
                                    favoriteCountTextCollapsed.setText(sFavs);
                                    commentCountTextCollapsed.setText(pl_total);

                                    //设置点赞
                                    if("1".equals(isLike)){
                                        likeButtonCollapsed.setImageResource(R.drawable.ic_like_on);
                                    }else{
                                        likeButtonCollapsed.setImageResource(R.drawable.ic_like);
                                    }

                                    //设置收藏
                                    if("1".equals(isFav)){
                                        favoriteButtonCollapsed.setImageResource(R.drawable.ic_fav_on);
                                    }else{
                                        favoriteButtonCollapsed.setImageResource(R.drawable.ic_fav);
                                    }

                                    if("1".equals(isGz)){
                                        btnFollow.setText("已关注");
                                    }else{
                                        btnFollow.setText("关注");
                                    }
                                    
                                    // 设置头像
                                    if (getActivity() != null) {
                                        Glide.with(getActivity())
                                            .load(avatar)
                                            .into(ivPostAvatar);
                                    }
                                    
                                    // 处理图片
                                    if (picsBig.length() > 0) {
                                        try {
                                            viewPagerImages.setVisibility(View.VISIBLE);
                                            setupImagePager(picsBig);
                                            // 使用第一张图片作为分享封面
                                            sharepic = picsBig.getString(0);
                                        } catch (JSONException e) {
                                            Log.e("CommentsFragment", "图片数据处理错误", e);
                                        }
                                    }
                                    
                                    // 处理视频
                                    if (!TextUtils.isEmpty(videos)) {
                                        videoUrl = videos; // 保存视频URL到成员变量
                                        playerView.setVisibility(View.VISIBLE);
                                        
                                        // 初始化播放按钮和封面ImageView
                                        if (ivPlayButton == null) {
                                            ivPlayButton = new ImageView(getContext());
                                            ivPlayButton.setImageResource(R.drawable.ic_play_circle);
                                            ivPlayButton.setScaleType(ImageView.ScaleType.CENTER);
                                            playerView.addView(ivPlayButton);
                                        }
                                        
                                        if (ivVideoCover == null) {
                                            ivVideoCover = new ImageView(getContext());
                                            playerView.addView(ivVideoCover);
                                        }
                                        
                                        // 设置视频封面图
                                        if (info.has("video_pic")) {
                                            try {
                                                 String videoPic = info.getString("video_pic");
                                                 // A video cover takes priority over the first image
                                                 // as the share picture, because it is assigned after
                                                 // the image block.
                                                 sharepic = videoPic;
                                                if (getActivity() != null) {
                                                    Glide.with(getActivity())
                                                        .load(videoPic)
                                                        .into(ivVideoCover);
                                                }
                                                // The tag keeps the cover URL so the player click
                                                // handler can forward it without re-reading the post
                                                // JSON.
                                                ivVideoCover.setTag(videoPic); // 保存封面URL到tag
                                                
                                                // 显示播放按钮和封面
                                                ivVideoCover.setVisibility(View.VISIBLE);
                                                ivPlayButton.setVisibility(View.VISIBLE);
                                            } catch (JSONException e) {
                                                Log.e("CommentsFragment", "获取视频封面失败", e);
                                                ivVideoCover.setVisibility(View.GONE);
                                                ivPlayButton.setVisibility(View.GONE);
                                            }
                                        } else {
                                            // 如果没有视频封面，隐藏播放按钮
                                            ivVideoCover.setVisibility(View.GONE);
                                            ivPlayButton.setVisibility(View.GONE);
                                        }
                                    }
                                    // 如果没有分享封面，使用用户头像
                                    if (TextUtils.isEmpty(sharepic)) {
                                        sharepic = avatar;
                                    }
                                    
                                    // 停止下拉刷新
                                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // 停止下拉刷新（即使是解析错误）
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    }
                })
                .onError((e, request, response) -> {
                    Log.e("CommentsFragment", "加载帖子内容失败", e);
                    // 停止下拉刷新（即使是网络错误）
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                })
                .execute();
    }

    /**
     * Copies the URL array into a list for the pager adapter and wires taps to a media browser.
     * All images are passed along, starting at the tapped position; for example, tapping the
     * second of three images opens the browser at position 1 with three items.
     */
    private void setupImagePager(JSONArray picsBig) throws JSONException {
        List<String> imageUrls = new ArrayList<>();
        for (int i = 0; i < picsBig.length(); i++) {
            imageUrls.add(picsBig.getString(i));
        }
        // 使用自定义的图片适配器
        ImagePagerAdapter adapter = new ImagePagerAdapter(imageUrls);
        viewPagerImages.setAdapter(adapter);
        viewPagerImages.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        
        // 设置点击监听器
        adapter.setOnImageClickListener(position -> {
            if (getActivity() != null) {
                // 准备媒体项目列表
                ArrayList<MediaItem> mediaItems = new ArrayList<>();
                // The counters and flags are read at tap time, so every MediaItem carries the same
                // current values, including changes made on this screen after the load.
                for (String imageUrl : imageUrls) {
                    // 读取当前显示的互动数字
                    int likesCount = Integer.parseInt(likeCountTextCollapsed.getText().toString());
                    int commentsCount = Integer.parseInt(commentCountTextCollapsed.getText().toString());
                    int favsCount = Integer.parseInt(favoriteCountTextCollapsed.getText().toString());
                    
                    // 创建媒体项目
                    MediaItem mediaItem = new MediaItem(
                        imageUrl,
                        "image",
                        postAuthorNickname,
                        postAuthorAvatar,
                        tvPostContent.getText().toString(),
                        likesCount,
                        commentsCount,
                        postAuthorNid
                    );
                    
                    // 设置更多属性
                    mediaItem.setFavoriteCount(favsCount);
                    mediaItem.setFavorited("1".equals(isFav));
                    mediaItem.setLiked("1".equals(isLike));
                    mediaItem.setIsGz(isGz);
                    mediaItem.setAid(aid);
                    
                    mediaItems.add(mediaItem);
                }
                
                // 创建并显示媒体浏览器对话框
                MediaBrowserDialogFragment mediaBrowser = new MediaBrowserDialogFragment();
                Bundle args = new Bundle();
                args.putParcelableArrayList("mediaItems", mediaItems);
                args.putInt("initialPosition", position);
                mediaBrowser.setArguments(args);
                mediaBrowser.show(getChildFragmentManager(), "MediaBrowserDialog");
            }
        });
        
        // 确保ViewPager宽度占满父布局
        ViewGroup.LayoutParams params = viewPagerImages.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            viewPagerImages.setLayoutParams(params);
        }
    }

    /**
     * Creates a player for the URL with on-screen controls disabled, prepares it and starts
     * playback as soon as it is ready. The player is stored in the field that onPause and
     * onDestroy manage.
     */
    private void setupVideoPlayer(String videoUrl) {
        player = new SimpleExoPlayer.Builder(requireContext()).build();
        playerView.setPlayer(player);
        playerView.setUseController(false); // 完全禁用控制器
        
        com.google.android.exoplayer2.MediaItem mediaItem = com.google.android.exoplayer2.MediaItem.fromUri(videoUrl);
        player.setMediaItem(mediaItem);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
        
        // 在Fragment销毁时显示导航栏
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setBottomNavVisibility(true);
        }
    }

    /**
     * Alternative emoji entry through a dialog. The insert position is floored at 0 because
     * getSelectionStart returns -1 when the field has no selection, which would make insert throw.
     */
    private void showEmojiPicker() {
        if (getActivity() != null && isAdded()) {
            EmojiPickerDialogFragment emojiPicker = new EmojiPickerDialogFragment();
            emojiPicker.setOnEmojiSelectedListener(emoji -> {
                // 在当前光标位置插入表情
                int pos = Math.max(etComment.getSelectionStart(), 0);
                etComment.getText().insert(pos, emoji);
            });
            emojiPicker.show(getChildFragmentManager(), "EmojiPicker");
        }
    }

    /**
     * Reply target of the next send. replyToComment sets it, and clearReplyState clears it after a
     * successful send; sendComment adds the reply fields only when both cid and nid are non-null.
     */
    private String replyToCid; // 回复的评论ID
    private String replyToNid; // 回复的用户ID
    private String replyToNickname;// 回复的用户昵称

    // 回复评论
    private void replyToComment(String cid, String nickname, String nid) {
            // 保存回复信息
        replyToCid = cid;
        replyToNid = nid;
        replyToNickname = nickname;
        
            // 展开输入布局
        expandInputLayout();
                
            // 设置提示文本
        String hint = "回复@" + nickname + " ";
        etComment.setHint(hint);
        etComment.setText("");
        etComment.requestFocus();
            
        Log.d("mm", "回复评论: cid=" + cid + ", nickname=" + nickname + ", nid=" + nid);
    }

    // 清除回复状态
    private void clearReplyState() {
            replyToCid = null;
            replyToNid = null;
        replyToNickname = null;
        etComment.setHint("文明评论，文明发言...");
        if (inputLayoutManager.isInputExpanded()) {
            etCommentExpanded.setHint("文明评论，文明发言...");
        } else {
            etCommentCollapsed.setHint("文明评论，文明发言...");
        }
    }

    // 发送评论
    private void sendComment() {
        // Reads whichever field is active. Text that trims to empty returns silently, and a
        // missing token returns with a login toast before any request is built.
        String content = etComment.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            return;
        }

        Log.d("mm", "发送评论内容: " + content);
        String access_token = getAccessToken();

        if(access_token == null || access_token.isEmpty()){
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // 准备请求参数
        ForestRequest request = Forest.post(ApiConfig.getApiUrl("dynamic_pl"))
                .addBody("act", "save")
                .addBody("aid", aid)
                .addBody("content", content)
                .addBody("access_token", access_token);

        // 如果是回复评论，添加回复相关参数
        if (replyToCid != null && replyToNid != null) {
            request.addBody("cid", replyToCid);
            request.addBody("to_nid", replyToNid);
        }

        request.async()
                .onSuccess((data, req, response) -> {
                    try {
                        String jsonData = data.toString();
                        JSONObject jsonObject = new JSONObject(jsonData);
                        String encryptedData = jsonObject.getString("data");
                        String decryptedJson = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject resultJson = new JSONObject(decryptedJson);

                        int code = resultJson.getInt("success");

                        if (code == 1) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // The message is chosen before clearReplyState runs, because
                                    // that call nulls replyToCid.
                                    String message = replyToCid != null ? "回复发送成功" : "评论发送成功";
                                    // Both fields are emptied before collapseInputLayout runs,
                                    // because collapsing copies the expanded text into the
                                    // collapsed field and would otherwise restore the sent text.
                                    etComment.setText("");
                                    if (inputLayoutManager.isInputExpanded()) {
                                        etCommentExpanded.setText("");
                                    }
                                    etCommentCollapsed.setText("");
                                    clearReplyState();
                                    collapseInputLayout();

                                    // 重新加载评论列表
                                    loadComments();
                                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                });
                            }
                        } else {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), "评论发送失败", Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("mm", "解析评论响应失败", e);
                    }
                })
                .onError((e, req, response) -> {
                    Log.e("mm", "发送评论网络错误", e);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "评论发送失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                })
                .execute();
    }

    // 加载评论
    private void loadComments() {
        String accessToken = getAccessToken();

        Forest.post(ApiConfig.getApiUrl("dynamic_pl"))
                .addBody("act", "list")
                .addBody("aid", aid)
                .addBody("type", "all")
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, request, response) -> {
                    try {
                        String jsonData = data.toString();
                        JSONObject jsonObject = new JSONObject(jsonData);
                        String encryptedData = jsonObject.getString("data");
                        String decryptedJson = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject resultJson = new JSONObject(decryptedJson);

                        // A success of 1 with an empty array still hides the no-data layout and
                        // shows an empty list; any other value shows the no-data layout instead.
                        int code = resultJson.getInt("success");

                        if (code == 1) {
                            List<CommentItem> comments = new ArrayList<>();
                            JSONArray dataArray = resultJson.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject commentJson = dataArray.getJSONObject(i);

                                // 创建主评论项
                                CommentItem comment = new CommentItem(
                                        commentJson.getString("cid"),
                                        commentJson.getString("content"),
                                        commentJson.getString("pic"),
                                        Integer.parseInt(commentJson.getString("likes")),
                                        commentJson.getString("nid"),
                                        commentJson.getString("avatar"),
                                        commentJson.getString("nickname"),
                                        commentJson.getString("area"),
                                        commentJson.getString("inputtime")
                                );
                                comment.setLiked("1".equals(commentJson.optString("is_like", "0")));
                                comment.setIsAuthor(commentJson.optString("is_author", "0"));

                                // 解析子评论（replys）
                                if (commentJson.has("replys")) {
                                    JSONArray replysArray = commentJson.getJSONArray("replys");
                                    List<CommentItem> replys = new ArrayList<>();
                                    for (int j = 0; j < replysArray.length(); j++) {
                                        JSONObject replyJson = replysArray.getJSONObject(j);

                                        // 创建子评论项
                                        CommentItem reply = new CommentItem(
                                                replyJson.getString("cid"),
                                                replyJson.getString("content"),
                                                replyJson.getString("pic"),
                                                Integer.parseInt(replyJson.getString("likes")),
                                                replyJson.getString("nid"),
                                                replyJson.getString("avatar"),
                                                replyJson.getString("nickname"),
                                                replyJson.getString("area"),
                                                replyJson.getString("inputtime")
                                        );
                                        reply.setLiked("1".equals(replyJson.optString("is_like", "0")));

                                        // 设置回复关系
                                        reply.setReply(true);
                                        reply.setParentCid(commentJson.getString("cid"));
                                        reply.setIsAuthor(replyJson.optString("is_author", "0"));

                                        // 设置被回复人信息
                                        if (replyJson.has("to")) {
                                            JSONObject toJson = replyJson.getJSONObject("to");
                                            CommentItem.ToUser toUser = new CommentItem.ToUser(
                                                    toJson.getString("nid"),
                                                    toJson.getString("nickname"),
                                                    toJson.optString("is_author", "0")
                                            );
                                            reply.setTo(toUser);
                                        }
                                        replys.add(reply);
                                    }
                                    comment.setReplys(replys);
                                }
                                comments.add(comment);
                                // 将子评论紧跟在主评论之后加入列表
                                if (comment.getReplys() != null && !comment.getReplys().isEmpty()) {
                                    comments.addAll(comment.getReplys());
                                }
                            }
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // The adapter's list is replaced wholesale and fully rebound,
                                    // so row positions held by earlier callbacks become stale;
                                    // likeComment's lookup by cid accounts for that.
                                    adapter.setComments(comments);
                                    adapter.notifyDataSetChanged();
                                    // 显示评论列表
                                    layoutNoData.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                    
                                    // 停止下拉刷新
                                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        } else {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // 显示无数据布局
                                    layoutNoData.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                    
                                    // 停止下拉刷新
                                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        // Parse errors keep the old list in place, but stop the spinner and tell
                        // the user.
                        e.printStackTrace();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(), "加载评论失败", Toast.LENGTH_SHORT).show();
                                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    }
                })
                .onError((e, request, response) -> {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "加载评论失败", Toast.LENGTH_SHORT).show();
                            
                            // 停止下拉刷新（即使是错误）
                            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                })
                .execute();
    }

    // 获取登录token
    private String getAccessToken() {
        if (getContext() != null) {
            SharedPreferences prefs = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
            return prefs.getString("access_token", "");
        }
        return "";
    }

    // 点赞评论
    private void likeComment(String cid, int position) {
        String accessToken = getAccessToken();

        if(accessToken == null || accessToken.isEmpty()){
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        Forest.post(ApiConfig.getApiUrl("dynamic_pl"))
                .addBody("act", "like")
                .addBody("aid", aid)
                .addBody("cid", cid)
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, request, response) -> {
                    try {
                        String jsonData = data.toString();
                        JSONObject jsonObject = new JSONObject(jsonData);
                        String encryptedData = jsonObject.getString("data");
                        String decryptedJson = AESDecryption.safeDecrypt(encryptedData);
                        JSONObject resultJson = new JSONObject(decryptedJson);

                        int code = resultJson.getInt("success");

                        if (code == 1) {
                            String msg = resultJson.getString("msg");
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    // 更新评论列表中的点赞状态
                                    List<CommentItem> comments = adapter.getComments();
                                    // A reload between the tap and this response can reorder the
                                    // flattened list, so the comment is looked up again by cid
                                    // and skipped if it is no longer there.
                                    int index = -1;
                                    for (int i = 0; i < comments.size(); i++) {
                                        if (cid != null && cid.equals(comments.get(i).getCid())) {
                                            index = i;
                                            break;
                                        }
                                    }
                                    if (index >= 0) {
                                        CommentItem comment = comments.get(index);
                                        if ("点赞成功".equals(msg)) {
                                            comment.setLiked(true);
                                            comment.setLikes(comment.getLikes() + 1);
                                        } else if ("已取消点赞".equals(msg)) {
                                            comment.setLiked(false);
                                            comment.setLikes(comment.getLikes() - 1);
                                        }
                                        adapter.notifyItemChanged(index);
                                    }
                                });
                            }
                        } else {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("mm", "解析点赞响应失败", e);
                    }
                })
                .onError((e, request, response) -> {
                    Log.e("mm", "点赞网络错误", e);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show();
                        });
                    }
                })
                .execute();
    }

    /**
     * Moves the collapsed text and hint into the expanded field, puts the cursor at the end and
     * swaps the bars. It then repoints etComment, records the state in the manager and shows the
     * overlay. It sets the manager state itself, so it also works when called directly, as
     * replyToComment does.
     */
    private void expandInputLayout() {
        // 保存当前输入的文本和提示
        String text = etCommentCollapsed.getText().toString();
        String hint = etCommentCollapsed.getHint() != null ? etCommentCollapsed.getHint().toString() : "";
        
        // 设置到展开布局
        etCommentExpanded.setText(text);
        etCommentExpanded.setHint(hint);
        etCommentExpanded.setSelection(text.length());
        
        // 切换布局可见性
        layoutInputCollapsed.setVisibility(View.GONE);
        layoutInputExpanded.setVisibility(View.VISIBLE);
        
        // 更新当前活跃的EditText
        etComment = etCommentExpanded;
        btnEmoji = btnEmojiExpanded;
        
        // 设置状态
        inputLayoutManager.setInputExpanded(true);
        
        // 显示遮罩层
        if (inputLayoutManager.getOverlay() != null) {
            inputLayoutManager.getOverlay().setVisibility(View.VISIBLE);
        }
        
        // 获取焦点
        etCommentExpanded.requestFocus();
    }
    
    // 收起输入布局
    private void collapseInputLayout() {
        // 保存当前输入的文本和提示
        String text = etCommentExpanded.getText().toString();
        String hint = etCommentExpanded.getHint() != null ? etCommentExpanded.getHint().toString() : "";
        
        // 设置到收起布局
        etCommentCollapsed.setText(text);
        etCommentCollapsed.setHint(hint);
        
        // 切换布局可见性
        layoutInputExpanded.setVisibility(View.GONE);
        layoutInputCollapsed.setVisibility(View.VISIBLE);
        
        // 更新当前活跃的EditText
        etComment = etCommentCollapsed;
        btnEmoji = btnEmojiExpanded;
        
        // 设置状态
        inputLayoutManager.setInputExpanded(false);
        
        // 隐藏遮罩层
        if (inputLayoutManager.getOverlay() != null) {
            inputLayoutManager.getOverlay().setVisibility(View.GONE);
        }
        
        // 同时隐藏表情面板
        if (recyclerViewEmojis.getVisibility() == View.VISIBLE) {
            recyclerViewEmojis.setVisibility(View.GONE);
            btnEmoji.setImageResource(R.drawable.ic_emoji);
        }
    }

    /**
     * The button's icon reflects the next action: a keyboard icon while the panel is open and an
     * emoji icon while it is closed.
     */
    private void toggleEmojiPanel() {
        // 切换表情面板
        if (recyclerViewEmojis.getVisibility() == View.VISIBLE) {
            recyclerViewEmojis.setVisibility(View.GONE);
            btnEmoji.setImageResource(R.drawable.ic_emoji);
        } else {
            recyclerViewEmojis.setVisibility(View.VISIBLE);
            btnEmoji.setImageResource(R.drawable.ic_keyboard);
        }
    }

    // 显示分享底部弹框
    private void showShareActionBottomSheet() {
        if (postInfo != null) {
            // 准备分享参数
            String shareUrl = "https://share.app.example/u/?op=share&aid=" + ShareUtils.base64_encode(aid);
            
            ShareActionBottomSheetFragment bottomSheet = ShareActionBottomSheetFragment.newInstance(
                postInfo.optString("nickname", ""),
                postInfo.optString("content", ""),
                shareUrl,
                sharepic,
                "tiezi",
                postInfo
            );

            bottomSheet.setOnActionClickListener(new ShareActionBottomSheetFragment.OnActionClickListener() {
                @Override
                public void onHotClick(String aid) {
                    // 显示热度弹框
                    showHeatBottomSheet();
                }

                @Override
                public void onBlockClick(String userNid) {
                }

                @Override
                public void onPrivateMessageClick(String toNid, String nickname, String avatar) {
                }

                @Override
                public void onReportClick(String nid) {
                }
            });

            bottomSheet.show(getChildFragmentManager(), "ShareBottomSheet");
        }   
    }
    
    // 显示用户操作底部弹框
    private void showUserActionBottomSheet() {
        if (!postAuthorNid.isEmpty()) {

            String nickname = tvPostUsername.getText().toString();
            String avatar = postAuthorAvatar != null ? postAuthorAvatar : "";
            
            UserActionBottomSheetFragment bottomSheet = UserActionBottomSheetFragment.newInstance(
                postAuthorNid, 
                nickname, 
                avatar
            );
            
            bottomSheet.setOnActionClickListener(new UserActionBottomSheetFragment.OnActionClickListener() {
                @Override
                public void onShareClick(String userNid) {
                    ShareUtils.shareDynamic(getContext(), aid);
                }
                
                @Override
                public void onMessageClick(String userNid) {
                    String nickname = tvPostUsername.getText().toString();
                    String avatar = postAuthorAvatar != null ? postAuthorAvatar : "";
                    
                    ChatFragment chatFragment = new ChatFragment();
                    Bundle args = new Bundle();
                    args.putString("to_nid", userNid);
                    args.putString("avatar_url", avatar != null ? avatar : "");
                    args.putString("nickname", nickname != null ? nickname : "");
                    args.putString("from","dynamic");
                    args.putString("aid",aid);                
                    args.putString("postInfo",postInfo.toString());
                    chatFragment.setArguments(args);
                    chatFragment.show(getChildFragmentManager(), "ChatDialog");
                }
                
                @Override
                public void onReportClick(String userNid) {
                    String nickname = tvPostUsername.getText().toString();
                    ShareUtils.reportUser(getContext(), userNid, nickname);
                }

                @Override
                public void onNotShowContentSuccess(String userNid) {
                    // 返回上一个页面
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }

                @Override
                public void onNotShowContentChanged(String nid, boolean hidden) {
                }

                @Override
                public void onBlockClick(String userNid) {
                }
            });
            
            bottomSheet.show(getChildFragmentManager(), "UserActionBottomSheet");
        }
    }

    // 显示热度底部弹框
    private void showHeatBottomSheet() {
        if (aid != null && !aid.isEmpty()) {
            HeatBottomSheetFragment bottomSheet = HeatBottomSheetFragment.newInstance(aid, postAuthorNid);
            bottomSheet.setOnHeatActionListener(new HeatBottomSheetFragment.OnHeatActionListener() {
                @Override
                public void onHeatPay(String aid, String payType, int heatAmount, int totalAmount) {
                }
            });
            bottomSheet.show(getChildFragmentManager(), "HeatBottomSheet");
        }
    }
}
