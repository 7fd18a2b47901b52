/*
 * Reports one favorite action's outcome: success flag, message, and resulting favorite state.
 */
package com.callalix.app.service;

/**
 * 收藏回调接口
 */
public interface FavoriteCallback {
    void onResult(boolean success, String message, boolean isFavorite);
}
