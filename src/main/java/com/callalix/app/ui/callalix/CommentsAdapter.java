/*
 * Binds a flat list of CommentItem objects into a RecyclerView, choosing a top-level comment row
 * or a reply row from each item's isReply flag. Replies are expected to follow their parent
 * directly in the list, because divider visibility is worked out by looking at neighbouring items.
 * Both bind methods fill in text, theme colours, avatar and like state. They also wire taps to
 * three optional listeners, which are read at tap time. The caller supplies the list and the theme
 * flag, and the adapter does not refresh itself when either changes.
 */
package com.callalix.app.ui.callalix;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callalix.app.R;
import com.callalix.app.ui.callalix.model.CommentItem;
import com.callalix.app.ui.callalix.widget.EmojiTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; TYPE_REPLY
     * selects the reply layout and ReplyViewHolder, and any other value gives the top-level
     * layout.
     */
    private static final int TYPE_COMMENT = 0;
    private static final int TYPE_REPLY = 1;

    /**
     * The caller's list, stored by reference through setComments. It may be null, in which case
     * getItemCount reports 0 and nothing is bound.
     */
    private List<CommentItem> comments;
    /**
     * Read only while binding, so a change through setDarkTheme affects only rows bound after it.
     */
    private boolean isDarkTheme = false;

    /**
     * 用户头像点击回调接口
     */
    public interface OnAvatarClickListener {
        /**
         * Receives the nid of the tapped user, from an avatar tap, a nickname tap or a tap on the
         * reply-to nickname.
         */
        void onAvatarClick(String nid);
    }

    /**
     * 点赞点击回调接口
     */
    public interface OnLikeClickListener {
        /**
         * Receives the comment's cid and the adapter position the row had when it was bound.
         */
        void onLikeClick(String cid, int position);
    }

    /**
     * 回复按钮点击回调接口
     */
    public interface OnReplyClickListener {
        /**
         * Receives the whole CommentItem of the row whose reply button was tapped.
         */
        void onReplyClick(CommentItem comment);
    }

    private OnAvatarClickListener onAvatarClickListener;
    private OnLikeClickListener onLikeClickListener;
    private OnReplyClickListener onReplyClickListener;

    /**
     * Empties the list object in place, so any other holder of that same reference also sees it
     * empty. When no list was ever set, nothing happens and no refresh is sent.
     */
    public void clearComments() {
        if (comments != null) {
            comments.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Called only for positions below getItemCount, so the list is non-null here.
        CommentItem comment = comments.get(position);
        return comment.isReply() ? TYPE_REPLY : TYPE_COMMENT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_REPLY) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_comment_reply, parent, false);
            return new ReplyViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_comment, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CommentItem item = comments.get(position);
        // Dispatches on the holder class, which always matches the type chosen in
        // onCreateViewHolder; a holder of any other class is left unbound.
        if (holder instanceof ViewHolder) {
            bindCommentViewHolder((ViewHolder) holder, item, position);
        } else if (holder instanceof ReplyViewHolder) {
            bindReplyViewHolder((ReplyViewHolder) holder, item, position);
        }
    }

    private void bindCommentViewHolder(ViewHolder holder, CommentItem item, int position) {
        if (holder.tvNickname != null) {
            holder.tvNickname.setText(item.getNickname());
            holder.tvNickname.setTextColor(isDarkTheme ? 0xFF666666 : 0xFF333333);
        }

        if (holder.tvContent != null) {
            holder.tvContent.setEmojiText(item.getContent());
            holder.tvContent.setTextColor(isDarkTheme ? 0xFFFFFFFF : 0xFF333333);
        }

        if (holder.tvTime != null) {
            String time = item.getInputtime();
            // The zero-seconds text from getInputtime is shown as the just-now text. A non-empty
            // area is then appended after a middle dot, so time "0秒前" with area "Paris" displays
            // "刚刚 · Paris". A null or empty area leaves the time alone.
            if ("0秒前".equals(time)) {
                time = "刚刚";
            }
            String area = item.getArea();
            if (area != null && !area.isEmpty()) {
                time += " · " + area;
            }
            holder.tvTime.setText(time);
            holder.tvTime.setTextColor(isDarkTheme ? 0xFFAAAAAA : 0xFF999999);
        }

        // When the avatar URL is null, the image and both profile click listeners are
        // cleared.
        if (holder.avatar != null && item.getAvatar() != null) {
            // Avatar and nickname taps both report this item's nid. The listener and the nid are
            // checked on each tap, so a listener set after binding still receives taps, and a null
            // nid makes the tap do nothing.
            Glide.with(holder.itemView.getContext())
                    .load(item.getAvatar())
                    .into(holder.avatar);
            
            // 设置头像点击事件
            holder.avatar.setOnClickListener(v -> {
                if (onAvatarClickListener != null && item.getNid() != null) {
                    onAvatarClickListener.onAvatarClick(item.getNid());
                }
            });
            
            // 设置昵称点击事件
            holder.tvNickname.setOnClickListener(v -> {
                if (onAvatarClickListener != null && item.getNid() != null) {
                    onAvatarClickListener.onAvatarClick(item.getNid());
                }
            });
        } else if (holder.avatar != null) {
            // Rows are recycled, so without this clearing a reused row would keep the previous
            // user's picture and would open that user's profile on tap.
            Glide.with(holder.itemView.getContext()).clear(holder.avatar);
            holder.avatar.setOnClickListener(null);
            holder.tvNickname.setOnClickListener(null);
        }

        if (holder.tvArea != null) {
            // The area is already folded into the time text, so the separate area view is always
            // hidden.
            holder.tvArea.setVisibility(View.GONE);
        }

        if (holder.tvLikes != null) {
            holder.tvLikes.setText(String.valueOf(item.getLikes()));
            
            // A liked comment gets the filled icon and red count. Otherwise the outline icon and
            // the theme's grey are set again, so a recycled row never keeps a previous liked look.
            if (item.isLiked()) {
                holder.tvLikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_on_small, 0, 0, 0);
                holder.tvLikes.setTextColor(0xFFFF4444);
            } else {
                holder.tvLikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_small, 0, 0, 0);
                holder.tvLikes.setTextColor(isDarkTheme ? 0xFFAAAAAA : 0xFF999999);
            }

            // position is captured when the row is bound and passed back as is with the cid.
            holder.tvLikes.setOnClickListener(v -> {
                if (onLikeClickListener != null) {
                    onLikeClickListener.onLikeClick(item.getCid(), position);
                }
            });
        }
        
        if (holder.btnReply != null) {
            holder.btnReply.setOnClickListener(v -> {
                if (onReplyClickListener != null) {
                    onReplyClickListener.onReplyClick(item);
                }
            });
        }
        
        // 显示作者标签
        if (holder.tvAuthorTag != null) {
            if (item.isAuthor()) {
                holder.tvAuthorTag.setVisibility(View.VISIBLE);
            } else {
                holder.tvAuthorTag.setVisibility(View.GONE);
            }
        }
        
        // 检查是否有子回复，如果有子回复则不显示分隔线
        if (holder.divider != null) {
            // Scans forward while the following items are replies whose parentCid equals this
            // comment's cid, and stops at the first item that is not. For the list [C1, R(parent
            // C1), C2], C1 finds a reply and hides its divider, while C2 at the end shows it.
            boolean hasReplies = false;
            for (int i = position + 1; i < getItemCount(); i++) {
                CommentItem nextItem = comments.get(i);
                if (!nextItem.isReply() || nextItem.getParentCid() == null ||
                    !nextItem.getParentCid().equals(item.getCid())) {
                    break;
                }
                hasReplies = true;
            }
            holder.divider.setVisibility(hasReplies ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Binds the same fields as for a top-level comment, plus the reply-to label. Its divider rule
     * compares parentCid values instead of this row's cid.
     */
    private void bindReplyViewHolder(ReplyViewHolder holder, CommentItem item, int position) {
        if (holder.tvNickname != null) {
            holder.tvNickname.setText(item.getNickname());
            holder.tvNickname.setTextColor(isDarkTheme ? 0xFF666666 : 0xFF333333);
        }

        if (holder.tvContent != null) {
            holder.tvContent.setEmojiText(item.getContent());
            holder.tvContent.setTextColor(isDarkTheme ? 0xFFFFFFFF : 0xFF333333);
        }

        if (holder.tvTime != null) {
            String time = item.getInputtime();
            if ("0秒前".equals(time)) {
                time = "刚刚";
            }
            String area = item.getArea();
            holder.tvTime.setTextColor(isDarkTheme ? 0xFFAAAAAA : 0xFF999999);
            if (area != null && !area.isEmpty()) {
                time += " · " + area;
            }
            holder.tvTime.setText(time);
        }

        if (holder.avatar != null && item.getAvatar() != null) {
            Glide.with(holder.itemView.getContext())
                    .load(item.getAvatar())
                    .into(holder.avatar);
            
            // 设置头像点击事件
            holder.avatar.setOnClickListener(v -> {
                if (onAvatarClickListener != null && item.getNid() != null) {
                    onAvatarClickListener.onAvatarClick(item.getNid());
                }
            });
            
            // 设置昵称点击事件
            holder.tvNickname.setOnClickListener(v -> {
                if (onAvatarClickListener != null && item.getNid() != null) {
                    onAvatarClickListener.onAvatarClick(item.getNid());
                }
            });
        } else if (holder.avatar != null) {
            Glide.with(holder.itemView.getContext()).clear(holder.avatar);
            holder.avatar.setOnClickListener(null);
            holder.tvNickname.setOnClickListener(null);
        }

        if (holder.tvArea != null) {
            holder.tvArea.setVisibility(View.GONE);
        }

        if (holder.tvLikes != null) {
            holder.tvLikes.setText(String.valueOf(item.getLikes()));
            
            if (item.isLiked()) {
                holder.tvLikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_on_small, 0, 0, 0);
                holder.tvLikes.setTextColor(0xFFFF4444);
            } else {
                holder.tvLikes.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_small, 0, 0, 0);
                holder.tvLikes.setTextColor(isDarkTheme ? 0xFFAAAAAA : 0xFF999999);
            }

            holder.tvLikes.setOnClickListener(v -> {
                if (onLikeClickListener != null) {
                    onLikeClickListener.onLikeClick(item.getCid(), position);
                }
            });
        }
        
        if (holder.btnReply != null) {
            holder.btnReply.setOnClickListener(v -> {
                if (onReplyClickListener != null) {
                    onReplyClickListener.onReplyClick(item);
                }
            });
        }
        
        boolean isAuthor = item.isAuthor();
        CommentItem.ToUser toUser = item.getTo();
        // A reply-to label needs both a target user and that user's nickname. The target's nid may
        // still be null, and then tapping the name does nothing.
        boolean hasReplyTo = toUser != null && toUser.getNickname() != null;
        
        // 显示作者标签
        if (holder.tvAuthorTag != null) {
            if (isAuthor) {
                holder.tvAuthorTag.setVisibility(View.VISIBLE);
            } else {
                holder.tvAuthorTag.setVisibility(View.GONE);
            }
        }
        
        // 显示回复谁 - 作为可点击的文本，支持点击跳转到昵称个人主页
        if (holder.tvReplyTo != null) {
            if (hasReplyTo) {
                // 构建回复文本：▸ 昵称
                String replyText = "▸ " + toUser.getNickname();
                android.text.SpannableString spannableString = new android.text.SpannableString(replyText);
                
                // 设置可点击的 span
                // The span covers only the nickname, not the arrow prefix. For "▸ Amy" it runs
                // from 2 to 5.
                int nicknameStart = replyText.indexOf(toUser.getNickname());
                int nicknameEnd = nicknameStart + toUser.getNickname().length();
                
                spannableString.setSpan(new android.text.style.ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        // 点击回复昵称时跳转到个人主页
                        if (onAvatarClickListener != null && toUser.getNid() != null) {
                            onAvatarClickListener.onAvatarClick(toUser.getNid());
                        }
                    }
                    
                    @Override
                    public void updateDrawState(@NonNull android.text.TextPaint ds) {
                        // 不显示下划线
                        ds.setUnderlineText(false);
                    }
                }, nicknameStart, nicknameEnd, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                holder.tvReplyTo.setText(spannableString);
                // LinkMovementMethod routes taps on the text to the ClickableSpan; without it the
                // nickname would not respond to taps.
                holder.tvReplyTo.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
                holder.tvReplyTo.setVisibility(View.VISIBLE);
                
                // 动态调整布局位置
                androidx.constraintlayout.widget.ConstraintLayout.LayoutParams params = 
                    (androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) holder.tvReplyTo.getLayoutParams();
                // The label is chained after whichever view ends the name row: the author tag when
                // it is shown, otherwise the nickname. The cast requires the label's parent to be
                // a ConstraintLayout.
                if (!isAuthor) {
                    params.startToEnd = holder.tvNickname.getId();
                } else {
                    params.startToEnd = holder.tvAuthorTag.getId();
                }
                holder.tvReplyTo.setLayoutParams(params);
            } else {
                holder.tvReplyTo.setVisibility(View.GONE);
            }
        }
        
        // 判断是否为最后一条回复，如果是则显示分隔线
        if (holder.divider != null) {
            // The divider shows unless the next item is a reply with the same parentCid. In [C1,
            // R1(C1), R2(C1), C2], R1 hides its divider, while R2 shows it because C2 is not a
            // reply. The last item in the list always shows it.
            boolean isLastInGroup = true;
            // 检查下一条是否还是同一组的回复（parentCid相同）
            if (position + 1 < getItemCount()) {
                CommentItem nextItem = comments.get(position + 1);
                if (nextItem.isReply() && nextItem.getParentCid() != null && 
                    nextItem.getParentCid().equals(item.getParentCid())) {
                    isLastInGroup = false;
                }
            }
            holder.divider.setVisibility(isLastInGroup ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty; RecyclerView never asks for a position at or beyond this
        // count.
        return comments != null ? comments.size() : 0;
    }

    /**
     * Returns the stored reference itself, so changes made through it alter what the adapter
     * binds.
     */
    public List<CommentItem> getComments() {
        return comments;
    }

    /**
     * Only stores the reference and sends no change notification, so the caller must trigger a
     * refresh after setting a list.
     */
    public void setComments(List<CommentItem> comments) {
        this.comments = comments;
    }

    public void setDarkTheme(boolean isDarkTheme) {
        this.isDarkTheme = isDarkTheme;
    }

    public void setOnAvatarClickListener(OnAvatarClickListener listener) {
        this.onAvatarClickListener = listener;
    }

    public void setOnLikeClickListener(OnLikeClickListener listener) {
        this.onLikeClickListener = listener;
    }
    
    public void setOnReplyClickListener(OnReplyClickListener listener) {
        this.onReplyClickListener = listener;
    }

    /**
     * Holder for the top-level comment layout. findViewById gives null for any id the layout
     * lacks, which is why every bind step checks its view for null first.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        TextView tvNickname;
        EmojiTextView tvContent;
        TextView tvTime;
        TextView tvArea;
        TextView tvLikes;
        TextView btnReply;
        TextView tvAuthorTag;
        View divider;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNickname = itemView.findViewById(R.id.nickname);
            tvContent = itemView.findViewById(R.id.content);
            tvTime = itemView.findViewById(R.id.inputtime);
            avatar = itemView.findViewById(R.id.avatar);
            tvArea = itemView.findViewById(R.id.area);
            tvLikes = itemView.findViewById(R.id.likes);
            btnReply = itemView.findViewById(R.id.btn_reply);
            tvAuthorTag = itemView.findViewById(R.id.author_tag);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Looks up the same ids as ViewHolder, plus reply_to for the reply-to label.
     */
    static class ReplyViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        TextView tvNickname;
        EmojiTextView tvContent;
        TextView tvTime;
        TextView tvArea;
        TextView tvLikes;
        TextView btnReply;
        TextView tvAuthorTag;
        TextView tvReplyTo;
        View divider;

        public ReplyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNickname = itemView.findViewById(R.id.nickname);
            tvContent = itemView.findViewById(R.id.content);
            tvTime = itemView.findViewById(R.id.inputtime);
            avatar = itemView.findViewById(R.id.avatar);
            tvArea = itemView.findViewById(R.id.area);
            tvLikes = itemView.findViewById(R.id.likes);
            btnReply = itemView.findViewById(R.id.btn_reply);
            tvAuthorTag = itemView.findViewById(R.id.author_tag);
            tvReplyTo = itemView.findViewById(R.id.reply_to);
            divider = itemView.findViewById(R.id.divider);
        }
    }
}
