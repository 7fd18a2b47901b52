/*
 * Binds a list of CommentItem rows into a RecyclerView, choosing a reply layout or a main-comment
 * layout for each row from isReply(). Each bind fills the text fields, loads the avatar through
 * Glide, draws a tappable "▸ nickname" line for replies and shows or hides the author tag. It also
 * wires like, reply and avatar taps to the OnCommentActionListener set by the owner. The adapter
 * holds the list by reference: setComments and getComments share it with the caller, and no change
 * notification is sent from here.
 */
package com.callalix.app.ui.mediabrowser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.callalix.app.R;
import com.callalix.app.ui.callalix.widget.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {
    private Context context;
    private List<CommentItem> comments;
    /**
     * May be null; every tap handler checks for null, so taps do nothing until
     * setOnCommentActionListener is called.
     */
    private OnCommentActionListener listener;

    /**
     * Callbacks receive the bound CommentItem or a user nid; the adapter itself never changes like
     * counts or liked state, leaving that to the implementer.
     */
    public interface OnCommentActionListener {
        void onLikeComment(CommentItem comment);
        void onReplyComment(CommentItem comment);
        void onUserProfileClick(String nid);  // 查看用户主页
    }

    public CommentsAdapter(Context context) {
        this.context = context;
        this.comments = new ArrayList<>();
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType: 1 inflates item_comment_reply and anything else
        // inflates item_comment. Both go into the same holder type, so a view missing from a
        // layout shows up as a null field.
        View view;
        // 根据viewType选择不同的布局
        if (viewType == 1) {
            // 回复评论布局
            view = LayoutInflater.from(context).inflate(R.layout.item_comment_reply, parent, false);
        } else {
            // 主评论布局
            view = LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false);
        }
        return new CommentViewHolder(view);
    }

    /**
     * The values returned here must match the check for 1 in onCreateViewHolder, or rows get the
     * wrong layout.
     */
    @Override
    public int getItemViewType(int position) {
        // 获取当前位置的评论
        CommentItem comment = comments.get(position);
        // 如果是回复评论，返回1，否则返回0
        return comment.isReply() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        // Every field, listener and visibility is set on each bind, including the hiding branches,
        // because holders are recycled and would otherwise keep a previous row's values.
        CommentItem comment = comments.get(position);
        
        // 基本数据绑定
        holder.contentText.setEmojiText(comment.getContent());
        holder.usernameText.setText(comment.getNickname());
        holder.areaText.setText(comment.getArea());
        holder.timeText.setText(comment.getInputtime());
        holder.likeCountText.setText(String.valueOf(comment.getLikes()));
        
        // 加载头像
        String avatarUrl = comment.getAvatar();
        Log.d("CommentsAdapter", "加载头像URL: " + avatarUrl);
        
        // A null or empty URL clears any pending Glide request and sets the default image
        // directly, which also replaces the picture left from the recycled row.
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            // error() puts default_avatar in the view when the network load fails, so a broken URL
            // still ends with an image.
            Log.d("CommentsAdapter", "使用Glide加载头像: " + avatarUrl);
            
            // 使用Glide加载网络头像
            Glide.with(context)
                .load(avatarUrl)
                .error(R.drawable.default_avatar)
                .listener(new RequestListener<Drawable>() {
                    // Returning false from both callbacks lets Glide go on to set the loaded or
                    // error drawable itself; the callbacks only log.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Log.e("CommentsAdapter", "头像加载失败: " + avatarUrl + ", 错误: " + (e != null ? e.getMessage() : "未知错误"));
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        Log.d("CommentsAdapter", "头像加载成功: " + avatarUrl);
                        return false;
                    }
                })
                .into(holder.avatarImage);
        } else {
            Log.d("CommentsAdapter", "使用默认头像，因为URL为空");
            // Clearing first stops an earlier request for this recycled view from finishing later
            // and overwriting the default image.
            Glide.with(context).clear(holder.avatarImage);
            // 使用默认头像
            holder.avatarImage.setImageResource(R.drawable.default_avatar);
        }
        
        // 回复父评论信息
        if (comment.isReply()) {
            CommentItem.ToUser toUser = comment.getTo();
            // The line is hidden when there is no target or no nickname; the null check on
            // replyToText covers a layout that has no reply_to view.
            if (toUser != null && toUser.getNickname() != null && holder.replyToText != null) {
                SpannableString spannableString = new SpannableString("▸ " + toUser.getNickname());
                
                // 设置回复用户昵称的点击事件
                int start = 2; // "▸ " 的长度
                // Example: nickname "Ann" gives the text "▸ Ann" with start 2 and end 5, so both
                // spans cover exactly the name and not the arrow.
                int end = start + toUser.getNickname().length();
                
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        // Opens the replied-to user's profile, not the poster's; a missing nid
                        // makes the tap do nothing.
                        if (listener != null && toUser.getNid() != null) {
                            listener.onUserProfileClick(toUser.getNid());
                        }
                    }

                    // Overriding without calling super skips the default link styling, so the
                    // name's colour comes only from the ForegroundColorSpan added below.
                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // 不显示下划线
                        ds.setUnderlineText(false);
                    }
                };
                
                spannableString.setSpan(clickableSpan, start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(0xFF666666), start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                holder.replyToText.setText(spannableString);
                // Without LinkMovementMethod the TextView would not deliver taps to the
                // ClickableSpan.
                holder.replyToText.setMovementMethod(LinkMovementMethod.getInstance());
                holder.replyToText.setVisibility(View.VISIBLE);
            } else if (holder.replyToText != null) {
                holder.replyToText.setVisibility(View.GONE);
            }
        } else {
            if (holder.replyToText != null) {
                holder.replyToText.setVisibility(View.GONE);
            }
        }
        
        // 点赞按钮点击事件
        holder.likeButton.setOnClickListener(v -> {
            // The lambda captures the comment for this bind; rebinding replaces the listener, so a
            // recycled row never reports an older comment.
            if (listener != null) {
                listener.onLikeComment(comment);
            }
        });
        
        // 回复按钮点击事件
        holder.replyButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onReplyComment(comment);
            }
        });
        
        // 头像点击事件 - 查看用户主页
        holder.avatarImage.setOnClickListener(v -> {
            if (listener != null) {
                // Unlike the reply-line tap, this passes the poster's own nid and forwards it
                // without a null check.
                listener.onUserProfileClick(comment.getNid());
            }
        });
        
        // 显示或隐藏作者标签
        if (comment.isAuthor()) {
            holder.authorTag.setVisibility(View.VISIBLE);
        } else {
            holder.authorTag.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Returns the live list, so edits by the caller change what the adapter shows once it is
     * notified.
     */
    public List<CommentItem> getComments() {
        return comments;
    }

    /**
     * Only swaps the reference; the caller has to notify the adapter for the RecyclerView to
     * redraw.
     */
    public void setComments(List<CommentItem> comments) {
        this.comments = comments;
    }

    public void setOnCommentActionListener(OnCommentActionListener listener) {
        this.listener = listener;
    }

    /**
     * Serves both layouts. onBindViewHolder uses authorTag, the buttons and the text fields
     * without null checks, so both layouts need those ids, while reply_to is allowed to be absent.
     */
    static class CommentViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarImage;
        TextView usernameText;
        TextView areaText;
        EmojiTextView contentText;
        TextView likeButton;
        TextView likeCountText;
        TextView replyButton;
        TextView authorTag;
        TextView timeText;
        TextView replyToText;

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarImage = itemView.findViewById(R.id.avatar);
            usernameText = itemView.findViewById(R.id.nickname);
            areaText = itemView.findViewById(R.id.area);
            timeText = itemView.findViewById(R.id.inputtime);
            contentText = itemView.findViewById(R.id.content);
            likeButton = itemView.findViewById(R.id.likes);
            // Both like fields look up the same id, so the count is shown on the same view that
            // receives the like tap.
            likeCountText = itemView.findViewById(R.id.likes);
            replyButton = itemView.findViewById(R.id.btn_reply);
            authorTag = itemView.findViewById(R.id.author_tag);
            replyToText = itemView.findViewById(R.id.reply_to);
        }
    }
}
