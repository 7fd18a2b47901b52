/*
 * Computes the differences between two conversation lists for DiffUtil. Two rows count as the same
 * conversation when their nid values are equal. Their contents count as equal only when the nid,
 * last message, time, unread count, read flag and pinned flag all match. When contents differ,
 * getChangePayload puts only the changed fields into a Bundle, each under its key.
 */
package com.callalix.app.ui.message.adapter;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;

import com.callalix.app.ui.message.model.MessageItem;

import java.util.List;

public class MessageDiffCallback extends DiffUtil.Callback {

    private final List<MessageItem> oldList;
    private final List<MessageItem> newList;

    // payload key
    public static final String KEY_MESSAGE = "KEY_MESSAGE";
    /**
     * Each key appears in a payload only when its field changed, and it holds the new item's
     * value.
     */
    public static final String KEY_TIME = "KEY_TIME";
    public static final String KEY_UNREAD_COUNT = "KEY_UNREAD_COUNT";
    public static final String KEY_IS_TOP = "KEY_IS_TOP";
    public static final String KEY_IS_READ = "KEY_IS_READ";



    // 构造函数，维护新老列表数据
    public MessageDiffCallback(List<MessageItem> oldList, List<MessageItem> newList) {
        // Both lists are kept as given. They must stay unchanged while the diff runs, since every
        // callback indexes into them.
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        final MessageItem oldItem = oldList.get(oldItemPosition);
        final MessageItem newItem = newList.get(newItemPosition);
        // The old item's nid must be non-null, because equals is called on it.
        return oldItem.getNid().equals(newItem.getNid());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        final MessageItem oldItem = oldList.get(oldItemPosition);
        final MessageItem newItem = newList.get(newItemPosition);
        // The last message and time of the old item must also be non-null for these equals calls.
        return oldItem.getNid().equals(newItem.getNid()) && 
               oldItem.getLastMessage().equals(newItem.getLastMessage()) &&
               oldItem.getTime().equals(newItem.getTime()) &&
               oldItem.getUnreadCount() == newItem.getUnreadCount() &&
               oldItem.isRead() == newItem.isRead() &&
               oldItem.isTop() == newItem.isTop();
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // Guards against positions outside either list by returning no payload.
        if (oldItemPosition >= oldList.size() || newItemPosition >= newList.size()) {
            return null;
        }
        
        MessageItem oldItem = oldList.get(oldItemPosition);
        MessageItem newItem = newList.get(newItemPosition);

        Bundle bundle = new Bundle();
        // Any one of the five comparisons below sets this flag.
        boolean hasChanges = false;

        if (!oldItem.getLastMessage().equals(newItem.getLastMessage())) {
            bundle.putString(KEY_MESSAGE, newItem.getLastMessage());
            hasChanges = true;
        }
        if (!oldItem.getTime().equals(newItem.getTime())) {
            bundle.putString(KEY_TIME, newItem.getTime());
            hasChanges = true;
        }
        // For example, an unread count going from 2 to 0 together with the read flag turning true
        // gives a Bundle holding only KEY_UNREAD_COUNT 0 and KEY_IS_READ true.
        if (oldItem.getUnreadCount() != newItem.getUnreadCount()) {
            bundle.putInt(KEY_UNREAD_COUNT, newItem.getUnreadCount());
            hasChanges = true;
        }
        if (oldItem.isRead() != newItem.isRead()) {
            bundle.putBoolean(KEY_IS_READ, newItem.isRead());
            hasChanges = true;
        }
        if (oldItem.isTop() != newItem.isTop()) {
            bundle.putBoolean(KEY_IS_TOP, newItem.isTop());
            hasChanges = true;
        }

        // A null payload tells DiffUtil to request a full rebind of the row instead of a partial
        // update.
        return hasChanges ? bundle : null;
    }
}
