/*
 * Callbacks raised by feed rows. Like, favourite and delete taps pass the adapter position, while
 * onImageClick gets 0 or 1 for picture taps and the adapter position for video taps.
 */
package com.callalix.app.ui.callalix;

public interface ItemClickListener {
    // 点击评论按钮或评论区域
    void onCommentClick(FeedItem feedItem);

    // 点击点赞按钮
    void onLikeClick(FeedItem feedItem, int position);

    // 点击收藏按钮
    void onFavoriteClick(FeedItem feedItem, int position);

    // 点击头像
    void onAvatarClick(FeedItem feedItem);

    // 点击删除按钮
    void onDeleteClick(FeedItem feedItem, int position);

    // 点击图片
    void onImageClick(FeedItem feedItem, int position);

    // 点击昵称
    void onNicknameClick(FeedItem feedItem);
}
