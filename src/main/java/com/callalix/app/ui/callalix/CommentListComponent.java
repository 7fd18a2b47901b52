/*
 * A ConstraintLayout that shows a post's comments and their replies, and a two-mode input bar for
 * writing comments and replies. The host calls setAid before loadComments, which posts to the
 * dynamic_pl endpoint, decrypts the response's data field, flattens each comment and its replies
 * into one list for CommentsAdapter and reports the count to OnCommentActionListener. Like and
 * reply taps on rows go to likeComment and replyToComment, and the reply target stays in the
 * replyTo fields until a send succeeds. InputLayoutManager drives the switch between a collapsed
 * row and an expanded editor. expandInputLayout and collapseInputLayout copy text and hint between
 * the two editors and repoint etComment, which sendComment reads, while network callbacks move
 * every UI update onto the view's thread with post.
 */
package com.callalix.app.ui.callalix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dtflys.forest.Forest;
import com.dtflys.forest.http.ForestRequest;
import com.callalix.app.R;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.app.ui.callalix.model.CommentItem;
import com.callalix.app.ui.callalix.widget.EmojiEditText;
import com.callalix.app.utils.AESDecryption;
import com.callalix.app.utils.ApiConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论列表组件，封装评论列表和输入框功能
 */
public class CommentListComponent extends ConstraintLayout {
    
    // 评论动作监听器接口
    public interface OnCommentActionListener {
        /**
         * Receives the size of the flattened list, which counts replies as well as top-level
         * comments, or 0 when the server reports no success.
         */
        void onCommentCountUpdated(int count);
        /**
         * Called after the profile dialog is shown, so it fires only when a FragmentManager has
         * been set.
         */
        void onUserProfileClick(String nid);
        /**
         * The collapsed row's like and favorite buttons act on the post, not on a comment; this
         * component only forwards those taps.
         */
        void onLikePost();
        void onFavoritePost();
    }
    
    /**
     * loadComments shows either this list or the no-data layout, never both.
     */
    private RecyclerView recyclerView;
    private FrameLayout layoutNoData;
    private ImageView ivNoData;
    private TextView tvNoData;
    
    /**
     * Every assignment points this at btnEmojiExpanded, in both input modes; toggleEmojiPanel
     * swaps its icon.
     */
    private ImageButton btnEmoji;
    
    /**
     * Holds the flattened comment list; likeComment searches it by cid when a like response
     * arrives.
     */
    private CommentsAdapter adapter;
    /**
     * Must be set through setAid before loadComments, which returns early on null or empty; like
     * and save requests send it too.
     */
    private String aid; // 文章id
    /**
     * While this is null, avatar taps do nothing and showEmojiPicker only logs an error.
     */
    private FragmentManager fragmentManager; // Fragment管理器
    private OnCommentActionListener commentActionListener; // 评论动作监听器
    /**
     * Set by replyToComment and cleared by clearReplyState after a successful send; sendComment
     * adds reply fields only when this and replyToNid are both non-null.
     */
    private String replyToCid; // 回复的评论ID
    private String replyToNid; // 回复的用户ID
    private String replyToNickname; // 回复的用户昵称
    
    // 当前使用的输入框
    private EmojiEditText etComment;

    // 表情面板相关
    private RecyclerView recyclerViewEmojis;
    
    // 输入布局
    private ConstraintLayout layoutInputCollapsed;
    /**
     * The collapsed and expanded layouts are shown one at a time; expandInputLayout and
     * collapseInputLayout swap their visibility.
     */
    private ConstraintLayout layoutInputExpanded;
    /**
     * The two editors keep separate text, so content and hint are copied across on each mode
     * switch.
     */
    private EmojiEditText etCommentCollapsed;
    private EmojiEditText etCommentExpanded;
    private ImageButton btnEmojiExpanded;
    private Button btnSend;
    private Button btnSendExpanded;
    private ImageButton likeButtonCollapsed;
    private TextView likeCountTextCollapsed;
    private ImageButton commentButtonCollapsed;
    private TextView commentCountTextCollapsed;
    private ImageButton favoriteButtonCollapsed;
    private TextView favoriteCountTextCollapsed;
    
    /**
     * Tracks whether input is expanded and owns an optional overlay; clearReplyState, sendComment
     * and the emoji panel read its expanded flag.
     */
    private InputLayoutManager inputLayoutManager;
    
    // 主题相关属性
    private boolean isDarkTheme = false;
    /**
     * Filled by initTheme or setDarkTheme from isDarkTheme, and read by applyTheme, so they must
     * be set before the first applyTheme call.
     */
    private int backgroundColor;
    private int textColor;
    private int hintColor;
    private int inputBackgroundColor;
    
    /**
     * Each constructor runs initTheme before init, because init calls applyTheme, which reads the
     * palette fields.
     */
    public CommentListComponent(@NonNull Context context) {
        super(context);
        initTheme(context, null, 0);
        init(context);
    }
    
    public CommentListComponent(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initTheme(context, attrs, 0);
        init(context);
    }
    
    public CommentListComponent(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTheme(context, attrs, defStyleAttr);
        init(context);
    }
    
    private void initTheme(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // 从XML属性中获取主题模式
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CommentListComponent, defStyleAttr, 0);
        typedArray.recycle();
        
        // 检查系统主题
        int nightMode = context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        // Only the night bits equal to UI_MODE_NIGHT_YES choose the dark palette; UI_MODE_NIGHT_NO
        // and UI_MODE_NIGHT_UNDEFINED both give the light one.
        isDarkTheme = nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        android.util.Log.d("CommentListComponent", "系统主题检测: " + (isDarkTheme ? "深色模式" : "浅色模式"));
        
        // 根据主题模式设置颜色
        if (isDarkTheme) {
            // Same dark and light values as setDarkTheme uses; changing one palette means changing
            // both places.
            backgroundColor = Color.parseColor("#121212");
            textColor = Color.parseColor("#FFFFFF");
            hintColor = Color.parseColor("#AAAAAA");
            inputBackgroundColor = Color.parseColor("#333333");
        } else {
            backgroundColor = Color.parseColor("#FFFFFF");
            textColor = Color.parseColor("#333333");
            hintColor = Color.parseColor("#999999");
            inputBackgroundColor = Color.parseColor("#F5F5F5");
        }
    }
    
    private void init(Context context) {
        // attachToRoot is true, so the layout's children become children of this view and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.component_comment_list, this, true);
        
        // 初始化评论列表
        recyclerView = findViewById(R.id.recyclerView);
        layoutNoData = findViewById(R.id.layout_no_data);
        ivNoData = findViewById(R.id.iv_no_data);
        tvNoData = findViewById(R.id.tv_no_data);
        
        // 应用主题到基础组件
        applyTheme();
        
        // 设置评论列表适配器
        recyclerView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false; // 禁用自身滚动
            }
        });
        // The adapter and input views are still null during the first applyTheme call above, so
        // its null checks skip them; the second call at the end of init themes them.
        adapter = new CommentsAdapter();
        recyclerView.setAdapter(adapter);
        // Shows the profile dialog for the tapped nid and then notifies the listener, both only
        // when a FragmentManager is available.
        adapter.setOnAvatarClickListener(nid -> {
            // 头像点击，显示用户信息弹框
            if (fragmentManager != null) {
                UserProfileFragment userProfileFragment = UserProfileFragment.newInstance(nid);
                userProfileFragment.show(fragmentManager, "UserProfile");
                
                // 通知外部用户头像点击
                if (commentActionListener != null) {
                    commentActionListener.onUserProfileClick(nid);
                }
            }
        });
        
        // The position argument is passed along, but likeComment finds the row again by cid when
        // the response arrives.
        adapter.setOnLikeClickListener((cid, position) -> {
            // 点赞/取消点赞
            likeComment(cid, position);
        });
        
        // Takes cid, nickname and nid from the tapped row, whether it is a top-level comment or a
        // flattened reply.
        adapter.setOnReplyClickListener(comment -> {
            // 回复评论
            replyToComment(comment.getCid(), comment.getNickname(), comment.getNid());
        });
        
        // 初始化输入布局
        layoutInputCollapsed = findViewById(R.id.layout_input_collapsed);
        layoutInputExpanded = findViewById(R.id.layout_input_expanded);

        etCommentCollapsed = findViewById(R.id.et_comment_collapsed);
        etCommentExpanded = findViewById(R.id.et_comment_expanded);
        btnEmojiExpanded = findViewById(R.id.btn_emoji_expanded);
        btnSendExpanded = findViewById(R.id.btn_send);
        likeButtonCollapsed = findViewById(R.id.likeButton_collapsed);
        likeCountTextCollapsed = findViewById(R.id.likeCountText_collapsed);
        commentButtonCollapsed = findViewById(R.id.commentButton_collapsed);
        commentCountTextCollapsed = findViewById(R.id.commentCountText_collapsed);
        favoriteButtonCollapsed = findViewById(R.id.favoriteButton_collapsed);
        favoriteCountTextCollapsed = findViewById(R.id.favoriteCountText_collapsed);

        // 默认引用折叠布局中的输入框
        etComment = etCommentCollapsed;
        // Input starts in collapsed mode, so etComment begins as the collapsed editor; the emoji
        // and send references always point at the expanded layout's buttons.
        btnEmoji = btnEmojiExpanded;
        btnSend = btnSendExpanded;
        
        // 初始化输入布局管理器
        inputLayoutManager = new InputLayoutManager(layoutInputExpanded);
        // The parent of input_container must be a ConstraintLayout, or this cast throws
        // ClassCastException.
        inputLayoutManager.init((ConstraintLayout) findViewById(R.id.input_container).getParent());
        
        // 设置输入状态变化监听
        inputLayoutManager.setOnInputStateChangeListener(new InputLayoutManager.OnInputStateChangeListener() {
            // Mode switches requested through the manager land here, so the text copy and
            // reference swap in expandInputLayout and collapseInputLayout run for them too.
            @Override
            public void onExpand() {
                expandInputLayout();
            }
            
            @Override
            public void onCollapse() {
                collapseInputLayout();
            }
        });
        
        // 设置输入框焦点监听
        etCommentCollapsed.setOnFocusChangeListener((v, hasFocus) -> {
            // Both focus gain and click request expansion, so the editor opens whether the tap
            // focuses the field or it already had focus.
            if (hasFocus) {
                inputLayoutManager.expandInput();
            }
        });
        
        etCommentCollapsed.setOnClickListener(v -> {
            inputLayoutManager.expandInput();
        });

        // 初始化精简模式按钮
        likeButtonCollapsed.setOnClickListener(v -> {
            // 点赞功能
            if (commentActionListener != null) {
                commentActionListener.onLikePost();
            }
        });
        
        // Opens the editor with no reply target, so a comment sent this way is a top-level comment
        // unless a reply was started earlier.
        commentButtonCollapsed.setOnClickListener(v -> {
            // 评论按钮点击，主动弹出输入框
            inputLayoutManager.expandInput();
        });
        
        favoriteButtonCollapsed.setOnClickListener(v -> {
            // 收藏功能
            if (commentActionListener != null) {
                commentActionListener.onFavoritePost();
            }
        });

        // 设置展开模式事件监听
        btnEmojiExpanded.setOnClickListener(v -> toggleEmojiPanel());
        // sendComment reads etComment, which expandInputLayout points at the expanded editor.
        btnSendExpanded.setOnClickListener(v -> sendComment());
        
        // 初始化表情面板
        recyclerViewEmojis = findViewById(R.id.recyclerView_emojis);
        
        // 添加表情面板的豁免视图
        inputLayoutManager.addExemptView(recyclerViewEmojis);
        // Registers the emoji panel and expanded layout with the manager as exempt views.
        inputLayoutManager.addExemptView(layoutInputExpanded);
        
        // 所有视图和适配器就绪后再次应用主题
        applyTheme();
    }
    
    /**
     * 设置点赞数量
     */
    public void setLikeCount(String count) {
        // The text is shown as given, with no number formatting.
        likeCountTextCollapsed.setText(count);
    }
    
    /**
     * 设置评论数量
     */
    public void setCommentCount(String count) {
        commentCountTextCollapsed.setText(count);
    }
    
    /**
     * 设置收藏数量
     */
    public void setFavoriteCount(String count) {
        favoriteCountTextCollapsed.setText(count);
    }
    
    
    /**
     * 加载评论
     */
    public void loadComments() {
        // Guards against the case where setAid has not been called.
        if (TextUtils.isEmpty(aid)) {
            Log.e("CommentListComponent", "aid不能为空");
            return;
        }
        
        // An empty token is still sent here, unlike the like and send paths, which stop and ask
        // the user to log in.
        String accessToken = getAccessToken();
        
        // Asynchronous form post; the callbacks run through Forest, and each UI change inside them
        // is wrapped in post.
        Forest.post(ApiConfig.getApiUrl("dynamic_pl"))
                .addBody("act", "list")
                .addBody("aid", aid)
                .addBody("type", "all")
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, req, res) -> {
                    try {
                        // The outer JSON carries an encrypted string in data, which decrypts to
                        // another JSON object holding success and the comment array.
                        JSONObject response = new JSONObject(data.toString());
                        String dataStr = response.getString("data");
                        String decryptedDataStr = AESDecryption.safeDecrypt(dataStr);
                        
                        JSONObject result = new JSONObject(decryptedDataStr);
                        // Any success value other than 1 takes the no-data branch below.
                        int success = result.getInt("success");
                        if (success == 1) {
                            // 构建评论列表，将回复作为独立的CommentItem对象
                            List<CommentItem> comments = new ArrayList<>();
                            // Required keys are read with getString, so a missing key throws
                            // JSONException and lands in the catch that shows the failure toast;
                            // likes arrives as a string and is parsed as an int.
                            JSONArray dataArray = result.getJSONArray("data");
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject item = dataArray.getJSONObject(i);
                                CommentItem comment = new CommentItem(
                                        item.getString("cid"),
                                        item.getString("content"),
                                        item.getString("pic"),
                                        Integer.parseInt(item.getString("likes")),
                                        item.getString("nid"),
                                        item.getString("avatar"),
                                        item.getString("nickname"),
                                        item.getString("area"),
                                        item.getString("inputtime")
                                );
                                
                                // 设置点赞状态
                                String isLike = item.optString("is_like", "0");
                                // Optional flags default to "0"; only the exact string "1" marks a
                                // comment as liked.
                                comment.setLiked("1".equals(isLike));

                                // 设置是否为作者
                                comment.setIsAuthor(item.optString("is_author", "0"));
                                
                                // 构建回复列表，将每个回复作为独立的CommentItem对象
                                if (item.has("replys")) {
                                    // Replies are built as full CommentItem objects with the same
                                    // required keys as top-level comments.
                                    JSONArray replys = item.getJSONArray("replys");
                                    List<CommentItem> replyList = new ArrayList<>();
                                    for (int j = 0; j < replys.length(); j++) {
                                        JSONObject reply = replys.getJSONObject(j);
                                        CommentItem replyComment = new CommentItem(
                                                reply.getString("cid"),
                                                reply.getString("content"),
                                                reply.getString("pic"),
                                                Integer.parseInt(reply.getString("likes")),
                                                reply.getString("nid"),
                                                reply.getString("avatar"),
                                                reply.getString("nickname"),
                                                reply.getString("area"),
                                                reply.getString("inputtime")
                                        );
                                        
                                        // 设置点赞状态
                                        String replyIsLike = reply.optString("is_like", "0");
                                        replyComment.setLiked("1".equals(replyIsLike));
                                        
                                        // 标记为回复评论
                                        replyComment.setReply(true);
                                        // The parent cid comes from the enclosing top-level item,
                                        // not from the reply's own JSON.
                                        replyComment.setParentCid(item.getString("cid")); // 设置父评论ID

                                        // 设置是否为作者
                                        replyComment.setIsAuthor(reply.optString("is_author", "0"));

                                        // 设置回复评论中的@用户信息
                                        if (reply.has("to")) {
                                            // The @-target is optional; replies without a to
                                            // object keep whatever CommentItem holds by default.
                                            JSONObject toUser = reply.getJSONObject("to");
                                            CommentItem.ToUser toUserObj = new CommentItem.ToUser(
                                                    toUser.getString("nid"),
                                                    toUser.getString("nickname"),
                                                    toUser.optString("is_author", "0")
                                            );
                                            replyComment.setTo(toUserObj);
                                        }

                                        replyList.add(replyComment);
                                    }
                                    comment.setReplys(replyList);
                                }
                                
                                // Each parent is followed directly by its replies, for example
                                // parent A, its replies A1 and A2, then parent B, giving a flat
                                // list of four rows.
                                comments.add(comment);
                                
                                // 将回复也作为独立的评论项添加到列表中
                                if (comment.getReplys() != null && !comment.getReplys().isEmpty()) {
                                    comments.addAll(comment.getReplys());
                                }
                            }
                            
                            // 更新UI - 确保在主线程中执行
                            // Forest calls back off the UI thread, and View.post moves the view
                            // updates onto it.
                            post(() -> {
                                // Replaces the whole list and rebinds all rows; with the example
                                // above the listener receives 4, not 2.
                                adapter.setComments(comments);
                                adapter.notifyDataSetChanged();
                                layoutNoData.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                
                                // 更新评论数
                                if (commentActionListener != null) {
                                    commentActionListener.onCommentCountUpdated(comments.size());
                                }
                            });
                        } else {
                            // 显示无数据 - 确保在主线程中执行
                            post(() -> {
                                // An unsuccessful response hides the list and reports 0, even if
                                // earlier loads had shown comments.
                                layoutNoData.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                                
                                // 更新评论数为0
                                if (commentActionListener != null) {
                                    commentActionListener.onCommentCountUpdated(0);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // A parse error prints the stack trace and shows a toast; the list and
                        // count keep their previous state.
                        e.printStackTrace();
                        post(() -> {
                            Toast.makeText(getContext(), "加载评论失败", Toast.LENGTH_SHORT).show();
                        });
                    }
                })
                .onError((ex, req, res) -> {
                    // A network error only shows a toast; the list and count stay as they were.
                    post(() -> {
                        Toast.makeText(getContext(), "加载评论失败", Toast.LENGTH_SHORT).show();
                    });
                })
                .execute();
    }
    
    /**
     * 获取访问令牌
     */
    private String getAccessToken() {
        // Returns an empty string when no token is stored, which the like and send paths treat as
        // not logged in.
        SharedPreferences sp = getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        return sp.getString("access_token", "");
    }
    
    /**
     * 点赞评论
     */
    private void likeComment(String cid, int position) {
        // Stops before any request when there is no token.
        String accessToken = getAccessToken();
        if (accessToken == null || accessToken.isEmpty()) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The server toggles the like; the returned msg says which way it went.
        Forest.post(ApiConfig.getApiUrl("dynamic_pl"))
                .addBody("act", "like")
                .addBody("aid", aid)
                .addBody("cid", cid)
                .addBody("access_token", accessToken)
                .async()
                .onSuccess((data, req, res) -> {
                    try {
                        String dataStr = new JSONObject(data.toString()).getString("data");
                        String decryptedDataStr = AESDecryption.safeDecrypt(dataStr);
                        JSONObject result = new JSONObject(decryptedDataStr);
                        int success = result.getInt("success");
                        if (success == 1) {
                            // msg drives both the local state change and the toast text.
                            String msg = result.getString("msg");
                            
                            // 确保在UI线程中更新
                            post(() -> {
                                // 更新点赞状态
                                List<CommentItem> comments = adapter.getComments();
                                // The row is looked up by cid at response time, since the list
                                // may have been reloaded after the button was tapped.
                                int index = -1;
                                for (int i = 0; i < comments.size(); i++) {
                                    if (TextUtils.equals(cid, comments.get(i).getCid())) {
                                        index = i;
                                        break;
                                    }
                                }
                                if (index >= 0) {
                                    CommentItem comment = comments.get(index);
                                    // For a row with 4 likes, 点赞成功 gives liked with 5 and 已取消点赞
                                    // gives not liked with 3; any other msg leaves the row
                                    // unchanged but is still shown in the toast.
                                    if ("点赞成功".equals(msg)) {
                                        comment.setLiked(true);
                                        comment.setLikes(comment.getLikes() + 1);
                                    } else if ("已取消点赞".equals(msg)) {
                                        comment.setLiked(false);
                                        comment.setLikes(comment.getLikes() - 1);
                                    }
                                    // Rebinds only the changed row; if the cid is no longer in the
                                    // list, nothing is updated and only the toast appears.
                                    adapter.notifyItemChanged(index);
                                }
                                
                                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                            });
                        } else {
                            // A success value other than 1 shows a generic failure toast and
                            // leaves the row as it was.
                            post(() -> {
                                Toast.makeText(getContext(), "操作失败", Toast.LENGTH_SHORT).show();
                            });
                        }
                    } catch (JSONException e) {
                        // A parse failure is only logged, with no toast and no row change.
                        Log.e("CommentListComponent", "解析点赞响应失败", e);
                    }
                })
                .onError((ex, req, res) -> {
                    Log.e("CommentListComponent", "点赞网络错误", ex);
                    post(() -> {
                        Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show();
                    });
                })
                .execute();
    }
    
    /**
     * 回复评论
     * @param cid 要回复的评论ID
     * @param nickname 要回复的用户昵称
     * @param nid 要回复的用户ID
     */
    private void replyToComment(String cid, String nickname, String nid) {
        // The target stays set until a successful send calls clearReplyState; collapsing the
        // editor without sending keeps it.
        replyToCid = cid;
        replyToNid = nid;
        replyToNickname = nickname;
        
        // 展开输入布局
        expandInputLayout();
        
        // 设置提示文本为"回复@昵称"
        String hintText = "回复@" + nickname + " ";
        // expandInputLayout must run first so that etComment is the visible expanded editor; for
        // nickname abc the hint becomes 回复@abc followed by a space, and any draft text is cleared.
        etComment.setHint(hintText);
        etComment.setText("");
        etComment.requestFocus();
        
        Log.d("CommentListComponent", "回复评论: cid=" + cid + ", nickname=" + nickname + ", nid=" + nid);
    }
    
    /**
     * 清除回复状态
     */
    private void clearReplyState() {
        // Called only after a successful send, so a failed send keeps the reply target for a
        // retry.
        replyToCid = null;
        replyToNid = null;
        replyToNickname = null;
        etComment.setHint("文明评论，文明发言...");
        
        // 同时清除当前模式输入框的hint
        if (inputLayoutManager.isInputExpanded()) {
            // Also sets the hint on the editor of the current mode, so the following
            // collapseInputLayout copies the default hint back to the collapsed field.
            etCommentExpanded.setHint("文明评论，文明发言...");
        } else {
            etCommentCollapsed.setHint("文明评论，文明发言...");
        }
    }
    
    /**
     * 发送评论
     */
    private void sendComment() {
        // Whitespace-only input trims to empty and is dropped silently, with no request and no
        // toast.
        String content = etComment.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            return;
        }
        
        Log.d("CommentListComponent", "发送评论内容: " + content);
        
        String accessToken = getAccessToken();
        // The login check comes after the content check, so empty input never shows the login
        // toast.
        if (accessToken == null || accessToken.isEmpty()) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 构建请求
        ForestRequest request = Forest.post(ApiConfig.getApiUrl("dynamic_pl"))
                .addBody("act", "save")
                .addBody("aid", aid)
                .addBody("content", content)
                .addBody("access_token", accessToken);
        
        // 如果是回复模式，添加回复相关参数
        if (replyToCid != null && replyToNid != null) {
            // Reply mode adds the target comment id and user id; without them the server gets a
            // top-level comment.
            request.addBody("cid", replyToCid)
                   .addBody("to_nid", replyToNid);
        }
        
        request.async()
                .onSuccess((data, req, res) -> {
                    try {
                        String dataStr = new JSONObject(data.toString()).getString("data");
                        String decryptedDataStr = AESDecryption.safeDecrypt(dataStr);
                        JSONObject result = new JSONObject(decryptedDataStr);
                        int success = result.getInt("success");
                        if (success == 1) {
                            // 评论发送成功
                            post(() -> {
                                // The message is chosen before clearReplyState below resets
                                // replyToCid, so a reply still reads as a reply.
                                String message = replyToCid != null ? "回复发送成功" : "评论发送成功";
                                etComment.setText("");
                                
                                // 同时清除两个输入框
                                if (inputLayoutManager.isInputExpanded()) {
                                    // The expanded editor is cleared only when the manager reports
                                    // expanded mode; the collapsed one is always cleared.
                                    etCommentExpanded.setText("");
                                }
                                etCommentCollapsed.setText("");
                                
                                // Clearing the text and the reply state before collapsing means
                                // collapseInputLayout copies an empty text and the default hint
                                // into the collapsed field.
                                clearReplyState();
                                collapseInputLayout();
                                // The list is reloaded from the server rather than updated
                                // locally, so the new comment shows up with server-assigned
                                // fields.
                                loadComments(); // 重新加载评论
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            });
                        } else {
                            post(() -> {
                                Toast.makeText(getContext(), "评论发送失败", Toast.LENGTH_SHORT).show();
                            });
                        }
                    } catch (JSONException e) {
                        // As with likes, a parse failure is only logged, and the input and reply
                        // state are kept.
                        Log.e("CommentListComponent", "解析评论响应失败", e);
                    }
                })
                .onError((ex, req, res) -> {
                    Log.e("CommentListComponent", "发送评论网络错误", ex);
                    post(() -> {
                        Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show();
                    });
                })
                .execute();
    }
    
    /**
     * 展开输入布局
     */
    private void expandInputLayout() {
        // 同步内容到展开模式
        String content = etCommentCollapsed.getText().toString();
        // Copies the collapsed draft and hint, with a null hint becoming an empty string, so
        // switching modes keeps what the user typed.
        String hint = etCommentCollapsed.getHint() != null ? etCommentCollapsed.getHint().toString() : "";
        etCommentExpanded.setText(content);
        etCommentExpanded.setHint(hint); // 设置提示文本
        // Puts the caret at the end of the copied text; a 5-character draft gives selection 5.
        etCommentExpanded.setSelection(content.length());
        
        layoutInputCollapsed.setVisibility(GONE);
        layoutInputExpanded.setVisibility(VISIBLE);
        
        // 将业务使用的输入引用切换到展开模式控件，保证发送/回复流程使用正确输入框
        etComment = etCommentExpanded;
        btnEmoji = btnEmojiExpanded;
        
        // Keeps the manager's expanded flag in step, since clearReplyState, sendComment and the
        // emoji panel read it.
        inputLayoutManager.setInputExpanded(true);
        // The overlay may be absent, so it is shown only when the manager returns one.
        if (inputLayoutManager.getOverlay() != null) {
            inputLayoutManager.getOverlay().setVisibility(VISIBLE);
        }
        
        // 自动获取焦点
        etCommentExpanded.requestFocus();
    }
    
    /**
     * 收起输入布局
     */
    private void collapseInputLayout() {
        // 同步内容到折叠模式
        String content = etCommentExpanded.getText().toString();
        // Mirrors expandInputLayout in reverse, so the draft and any reply hint survive a
        // collapse.
        String hint = etCommentExpanded.getHint() != null ? etCommentExpanded.getHint().toString() : "";
        etCommentCollapsed.setText(content);
        etCommentCollapsed.setHint(hint); // 设置提示文本
        
        layoutInputExpanded.setVisibility(GONE);
        layoutInputCollapsed.setVisibility(VISIBLE);
        
        // 收起后恢复为折叠模式引用
        etComment = etCommentCollapsed;
        // Both modes use the expanded emoji button, so the icon reset below always targets that
        // button.
        btnEmoji = btnEmojiExpanded;
        
        inputLayoutManager.setInputExpanded(false);
        if (inputLayoutManager.getOverlay() != null) {
            inputLayoutManager.getOverlay().setVisibility(GONE);
        }
        
        // 隐藏表情面板
        if (recyclerViewEmojis.getVisibility() == View.VISIBLE) {
            // The panel is hidden on collapse, and the icon goes back to the emoji image so the
            // next toggle starts from a consistent state.
            recyclerViewEmojis.setVisibility(View.GONE);
            btnEmoji.setImageResource(R.drawable.ic_emoji);
        }
    }
    
    /**
     * 切换表情面板显示状态
     */
    private void toggleEmojiPanel() {
        // The icon shows the opposite of the panel state: keyboard while the panel is open, emoji
        // while it is closed.
        if (recyclerViewEmojis.getVisibility() == View.VISIBLE) {
            recyclerViewEmojis.setVisibility(View.GONE);
            btnEmoji.setImageResource(R.drawable.ic_emoji);
        } else {
            recyclerViewEmojis.setVisibility(View.VISIBLE);
            btnEmoji.setImageResource(R.drawable.ic_keyboard);
        }
    }
    
    /**
     * 显示表情选择器
     */
    public void showEmojiPicker() {
        // 显示表情选择对话框
        if (fragmentManager != null) {
            // A dialog-based picker, separate from the inline emoji panel set up by
            // setupEmojiPanel.
            com.callalix.app.ui.chat.EmojiPickerDialogFragment emojiPicker = 
                new com.callalix.app.ui.chat.EmojiPickerDialogFragment();
            emojiPicker.setOnEmojiSelectedListener(emoji -> {
                // 将表情插入到输入框
                int start = Math.max(etComment.getSelectionStart(), 0);
                // getSelectionStart returns -1 when there is no cursor, so the max with 0 inserts
                // at the start of the text.
                etComment.getText().insert(start, emoji);
            });
            emojiPicker.show(fragmentManager, "EmojiPicker");
        } else {
            Log.e("CommentListComponent", "FragmentManager未设置，无法显示表情选择器");
        }
    }
    
    /**
     * 应用主题到所有组件
     */
    private void applyTheme() {
        // 设置背景颜色
        setBackgroundColor(backgroundColor);
        
        // 更新输入布局
        if (layoutInputCollapsed != null) {
            // Each view is null-checked because the first call from init runs before the input
            // views and adapter are assigned.
            layoutInputCollapsed.setBackgroundColor(backgroundColor);
        }
        if (layoutInputExpanded != null) {
            layoutInputExpanded.setBackgroundColor(backgroundColor);
        }
        
        // 更新输入框
        if (etCommentCollapsed != null) {
            etCommentCollapsed.setTextColor(textColor);
            etCommentCollapsed.setHintTextColor(hintColor);
        }
        if (etCommentExpanded != null) {
            etCommentExpanded.setTextColor(textColor);
            etCommentExpanded.setHintTextColor(hintColor);
        }
        
        // 更新无数据提示
        if (tvNoData != null) {
            tvNoData.setTextColor(textColor);
        }
        
        // 更新统计信息文本
        if (likeCountTextCollapsed != null) {
            // The count labels use the same grey values as hintColor for each palette.
            likeCountTextCollapsed.setTextColor(isDarkTheme ? Color.parseColor("#AAAAAA") : Color.parseColor("#999999"));
        }
        if (commentCountTextCollapsed != null) {
            commentCountTextCollapsed.setTextColor(isDarkTheme ? Color.parseColor("#AAAAAA") : Color.parseColor("#999999"));
        }
        if (favoriteCountTextCollapsed != null) {
            favoriteCountTextCollapsed.setTextColor(isDarkTheme ? Color.parseColor("#AAAAAA") : Color.parseColor("#999999"));
        }
        
        // 更新表情面板
        if (recyclerViewEmojis != null) {
            // Uses the same literal colors as inputBackgroundColor for the current palette.
            recyclerViewEmojis.setBackgroundColor(Color.parseColor(isDarkTheme ? "#333333" : "#F5F5F5"));
        }
        
        // 更新RecyclerView背景
        if (recyclerView != null) {
            recyclerView.setBackgroundColor(backgroundColor);
        }
        
        // 更新无数据布局背景
        if (layoutNoData != null) {
            layoutNoData.setBackgroundColor(backgroundColor);
        }
        
        // 更新适配器主题
        if (adapter != null) {
            // Passes the mode to the adapter and rebinds every row so existing items pick up the
            // new colors.
            adapter.setDarkTheme(isDarkTheme);
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * 设置主题模式
     */
    public void setDarkTheme(boolean darkTheme) {
        // Does nothing when the mode is unchanged, so repeated calls do not trigger a full rebind;
        // a call with a new value overrides the mode detected from the system at construction.
        if (this.isDarkTheme != darkTheme) {
            this.isDarkTheme = darkTheme;
            
            if (darkTheme) {
                backgroundColor = Color.parseColor("#121212");
                textColor = Color.parseColor("#FFFFFF");
                hintColor = Color.parseColor("#AAAAAA");
                inputBackgroundColor = Color.parseColor("#333333");
            } else {
                backgroundColor = Color.parseColor("#FFFFFF");
                textColor = Color.parseColor("#333333");
                hintColor = Color.parseColor("#999999");
                inputBackgroundColor = Color.parseColor("#F5F5F5");
            }
            
            applyTheme();
        }
    }
    
    /**
     * 初始化表情面板
     */
    public void setupEmojiPanel(Fragment fragment) {
        // Returns early when the layout has no emoji panel.
        if (recyclerViewEmojis == null) return;
        
        EmojiGridAdapter emojiAdapter = new EmojiGridAdapter(getContext());
        // Seven emojis per row.
        recyclerViewEmojis.setLayoutManager(new GridLayoutManager(getContext(), 7)); // 7列表情排布
        recyclerViewEmojis.setAdapter(emojiAdapter);
        
        emojiAdapter.setOnEmojiClickListener(emoji -> {
            // 根据当前输入模式确定使用哪个输入框
            if (inputLayoutManager.isInputExpanded()) {
                // In expanded mode the emoji goes to the expanded editor; otherwise it goes to
                // whatever etComment currently refers to.
                etCommentExpanded.insertEmoji(emoji);
            } else {
                etComment.insertEmoji(emoji);
            }
        });
    }
    
    /**
     * 设置文章ID
     */
    public void setAid(String aid) {
        // Takes effect on the next loadComments, like or send; it does not reload by itself.
        this.aid = aid;
    }
    
    /**
     * 设置Fragment管理器
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        // Needed for the profile dialog and the emoji picker dialog.
        this.fragmentManager = fragmentManager;
    }
    
    /**
     * 设置评论动作监听器
     */
    public void setOnCommentActionListener(OnCommentActionListener listener) {
        // May be null, and each call site checks for it before notifying.
        this.commentActionListener = listener;
    }
}
