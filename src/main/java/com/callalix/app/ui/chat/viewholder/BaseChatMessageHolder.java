/*
 * Base view holder for chat rows that can show a shared-post card, a user card and an error icon.
 * The constructor looks up every subview once. On each bind, subclasses call bindDynamicMessage
 * and bindUserCardMessage, and each one shows its card only for matching message_type values and
 * hides it otherwise, so a recycled row does not keep a stale card. Taps open dialogs for
 * comments, a user profile or a space page through the FragmentManager passed in. The bind methods
 * use their views without null checks, so every row layout must contain those ids; the error icon
 * alone is checked.
 */
package com.callalix.app.ui.chat.viewholder;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callalix.app.R;
import com.callalix.app.ui.chat.model.ChatMessage;
import com.callalix.app.ui.member.SpaceFragment;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.app.ui.callalix.CommentsDialogFragment;

public abstract class BaseChatMessageHolder extends RecyclerView.ViewHolder {
    
    protected View layoutDynamicCard;
    protected ImageView ivDynamicAvatar;
    protected TextView tvDynamicTitle;
    protected TextView tvDynamicDesc;
    protected LinearLayout layoutDynamicPics;
    /**
     * Three fixed slots, matching the three-picture cap in bindDynamicMessage.
     */
    protected ImageView[] ivDynamicPics = new ImageView[3];
    protected FrameLayout flDynamicVideo;
    protected ImageView ivDynamicVideoPic;
    protected TextView pics_more;
    
    protected View layoutUserCard;
    protected ImageView ivCardAvatar;
    protected TextView tvCardTitle;
    protected TextView tvCardDesc;
    
    protected TextView tvExpandCollapse;
    protected ImageView ivExpandCollapse;
    protected LinearLayout layoutExpandCollapse;
    
    /**
     * Used when a card is tapped, not when the row is bound, so it must still be usable for as
     * long as the row stays on screen.
     */
    protected FragmentManager fragmentManager;

    protected ImageView ivErrorIcon;  // 错误图标
    
    public BaseChatMessageHolder(@NonNull View itemView, FragmentManager fragmentManager) {
        super(itemView);
        this.fragmentManager = fragmentManager;
        // All lookups run once, here, so the bind methods only reuse the stored references.
        initDynamicViews();
        initUserCardViews();
        initErrorIcon();  // 初始化错误图标
    }
    
    private void initDynamicViews() {
        layoutDynamicCard = itemView.findViewById(R.id.layout_dynamic_card);
        ivDynamicAvatar = itemView.findViewById(R.id.iv_dynamic_avatar);
        tvDynamicTitle = itemView.findViewById(R.id.tv_dynamic_title);
        tvDynamicDesc = itemView.findViewById(R.id.tv_dynamic_desc);
        layoutDynamicPics = itemView.findViewById(R.id.layout_dynamic_pics);
        ivDynamicPics[0] = itemView.findViewById(R.id.iv_dynamic_pic1);
        ivDynamicPics[1] = itemView.findViewById(R.id.iv_dynamic_pic2);
        ivDynamicPics[2] = itemView.findViewById(R.id.iv_dynamic_pic3);
        flDynamicVideo = itemView.findViewById(R.id.fl_dynamic_video);
        ivDynamicVideoPic = itemView.findViewById(R.id.iv_dynamic_video_pic);
        pics_more = itemView.findViewById(R.id.tv_dynamic_pics_more);
        
        layoutExpandCollapse = itemView.findViewById(R.id.layout_expand_collapse);
        tvExpandCollapse = itemView.findViewById(R.id.tv_expand_collapse);
        ivExpandCollapse = itemView.findViewById(R.id.iv_expand_collapse);
    }
    
    private void initUserCardViews() {
        layoutUserCard = itemView.findViewById(R.id.layout_user_card);
        ivCardAvatar = itemView.findViewById(R.id.iv_card_avatar);
        tvCardTitle = itemView.findViewById(R.id.tv_card_title);
        tvCardDesc = itemView.findViewById(R.id.tv_card_desc);
    }
    
    protected void bindDynamicMessage(ChatMessage message) {
        // Calling equals on the literal means a null type also just hides the card instead of
        // throwing.
        if (!"dynamic".equals(message.getMessage_type())) {
            layoutDynamicCard.setVisibility(View.GONE);
            return;
        }
        
        layoutDynamicCard.setVisibility(View.VISIBLE);
        
        // Glide.with(context) ties the load to the lifecycle of the row's context.
        Glide.with(itemView.getContext())
                .load(message.getDynamicAvatar())
                .circleCrop()
                .into(ivDynamicAvatar);
        
        tvDynamicTitle.setText(message.getDynamicTitle());
        
        tvDynamicDesc.setText(message.getDynamicDesc());
        
        if (!TextUtils.isEmpty(message.getDynamicPics())) {
            layoutDynamicPics.setVisibility(View.VISIBLE);
            
            // 使用"|"作为分隔符分割图片路径
            String[] pics = message.getDynamicPics().split("\\|");
            
            // 加载最多3张图片
            for (int i = 0; i < 3; i++) {
                if (i < pics.length) {
                    Glide.with(itemView.getContext())
                            .load(pics[i])
                            .into(ivDynamicPics[i]);
                } else {
                    // Clearing cancels any pending load for a recycled slot, so an old request
                    // cannot land after the slot was emptied.
                    Glide.with(itemView.getContext()).clear(ivDynamicPics[i]);
                    ivDynamicPics[i].setImageDrawable(null);
                }
            }
        } else {
            layoutDynamicPics.setVisibility(View.GONE);
        }

        // The counter depends only on pics_more, not on whether any picture paths were present.
        int moreCount = message.getPics_more();
        if(moreCount > 0){
            pics_more.setText("+" + moreCount);
            pics_more.setVisibility(View.VISIBLE);
        }else{
            pics_more.setVisibility(View.GONE);
        }
        
        // Whether the video frame is shown depends on the video field, but the image loaded into
        // it is the separate cover field.
        if (!TextUtils.isEmpty(message.getDynamicVideo())) {
            flDynamicVideo.setVisibility(View.VISIBLE);
            Glide.with(itemView.getContext())
                    .load(message.getDynamicVideoPic())
                    .into(ivDynamicVideoPic);
        } else {
            flDynamicVideo.setVisibility(View.GONE);
        }
        
        // Each bind replaces the listener, so a tap always uses the message most recently bound to
        // this row.
        layoutDynamicCard.setOnClickListener(v -> {
            String dynamicId = message.getDynamicAid();
            if (dynamicId != null && !dynamicId.isEmpty()) {
                CommentsDialogFragment commentsDialog = CommentsDialogFragment.newInstance(dynamicId);
                commentsDialog.show(fragmentManager, "CommentsDialog");
            }
        });
    }
    
    protected void bindUserCardMessage(ChatMessage message) {
        // Any other type, including null and "dynamic", hides the user card.
        if ("user".equals(message.getMessage_type()) || "dynamic_home".equals(message.getMessage_type()) || "user_tj".equals(message.getMessage_type())) {
            layoutUserCard.setVisibility(View.VISIBLE);
            Glide.with(itemView.getContext())
                    .load(message.getCardAvatar())
                    .into(ivCardAvatar);
            tvCardTitle.setText(message.getCardTitle());
            tvCardDesc.setText(message.getCardDesc());
            Log.d("tmp","getCardTitle"+message.getCardTitle());
            // 设置点击事件
            layoutUserCard.setOnClickListener(v -> {

                // "user" and "user_tj" open the profile dialog, and "dynamic_home" opens the space
                // page.
                if ("user".equals(message.getMessage_type()) || "user_tj".equals(message.getMessage_type())) {
                    // 跳转到用户兴缘页
                    UserProfileFragment.newInstance(message.getCardUserId()).show(
                            fragmentManager, "UserProfile");
                } else if ("dynamic_home".equals(message.getMessage_type())) {
                    // 跳转到用户空间页
                    SpaceFragment.newInstance(message.getCardUserId()).show(
                            fragmentManager, "SpaceFragment");
                }
            });
        } else {
            layoutUserCard.setVisibility(View.GONE);
        }
    }

    private void initErrorIcon() {
        ivErrorIcon = itemView.findViewById(R.id.iv_error_icon);
    }

    /**
     * The null check lets layouts without an error icon call this without crashing.
     */
    protected void setErrorIconVisibility(boolean hasError) {
        if (ivErrorIcon != null) {
            ivErrorIcon.setVisibility(hasError ? View.VISIBLE : View.GONE);
        }
    }

    //获取ctx
    private Context getActivityContext(Context context) {
        // Walks wrapper base contexts recursively until it reaches an AppCompatActivity or a
        // context that is not a wrapper. The activity check comes first because an activity is
        // itself a ContextWrapper.
        if (context == null) {
            return null;
        }
        
        // 如果是AppCompatActivity，直接返回
        if (context instanceof AppCompatActivity) {
            return context;
        }
        
        // 如果是ContextThemeWrapper，获取其baseContext
        if (context instanceof ContextThemeWrapper) {
            return getActivityContext(((ContextThemeWrapper) context).getBaseContext());
        }
        
        // 如果是普通ContextWrapper，获取其baseContext
        if (context instanceof ContextWrapper) {
            return getActivityContext(((ContextWrapper) context).getBaseContext());
        }
        
        // 其他情况返回原context
        return context;
    }

    /**
     * The description toggles between a three-line limit and no limit; the current limit in the
     * TextView is the only state kept.
     */
    private void setupExpandCollapseListener() {
        // 初始化展开状态
        tvDynamicDesc.setMaxLines(3);  // 默认显示3行
        
        // 只设置点击事件到布局容器
        layoutExpandCollapse.setOnClickListener(v -> {
            try {
                // Any limit other than exactly 3 counts as expanded, so the next tap collapses the
                // text back to three lines.
                if (tvDynamicDesc.getMaxLines() == 3) {
                    // 展开文本
                    tvDynamicDesc.setMaxLines(Integer.MAX_VALUE);
                    ivExpandCollapse.setImageResource(R.drawable.ic_arrow_up);
                    
                    Log.d("BaseChatMessageHolder", "切换到收起图标");
                } else {
                    // 收起文本
                    tvDynamicDesc.setMaxLines(3);
                    tvExpandCollapse.setText("展开");
                    ivExpandCollapse.setImageResource(R.drawable.ic_arrow_down);
                    
                    Log.d("BaseChatMessageHolder", "切换到展开图标");
                }
            } catch (Exception e) {
                // Exceptions during the toggle are logged and swallowed, so a tap never propagates
                // an error.
                Log.e("BaseChatMessageHolder", "切换图标失败: " + e.getMessage());
            }
        });

    }
}
