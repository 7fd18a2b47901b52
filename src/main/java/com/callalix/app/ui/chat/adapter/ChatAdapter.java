/*
 * Turns a list of chat messages into RecyclerView rows, inserting a date header row before each
 * run of messages that share a group time. Each row's view type comes from whether the message was
 * sent or received and from its message type. All sent kinds share one layout, and all received
 * kinds share another. A single highlighted position is kept in adapter state and cleared by a
 * main-thread timer three seconds after it is set. Sent and received holders get the
 * FragmentManager at creation and release their media when recycled.
 */
package com.callalix.app.ui.chat.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;
import com.callalix.app.ui.chat.model.ChatMessage;
import com.callalix.app.ui.chat.viewholder.ChatMessageReceivedHolder;
import com.callalix.app.ui.chat.viewholder.ChatMessageSentHolder;
import com.callalix.app.ui.chat.viewholder.DateHeaderViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Types 1 to 8 pair direction with media kind. onCreateViewHolder maps all four sent types to
     * one holder class and all four received types to another, so the split mainly gives each kind
     * its own recycled-view pool.
     */
    private static final int TYPE_SENT_TEXT = 1;
    private static final int TYPE_SENT_IMAGE = 2;
    private static final int TYPE_SENT_AUDIO = 3;
    private static final int TYPE_SENT_VIDEO = 4;

    private static final int TYPE_RECEIVED_TEXT = 5;
    private static final int TYPE_RECEIVED_IMAGE = 6;
    private static final int TYPE_RECEIVED_AUDIO = 7;
    private static final int TYPE_RECEIVED_VIDEO = 8;

    // 日期头部的视图类型
    private static final int TYPE_DATE_HEADER = 9;

    private List<ChatMessage> messages;
    private FragmentManager fragmentManager;

    /**
     * Index into the processed list, header rows included; -1 means nothing is highlighted.
     */
    private int highlightedPosition = -1;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable clearHighlightRunnable;

    /**
     * Stores the processed list with headers but does not notify the adapter, so the caller must
     * call a notify method afterwards. Adapter positions then refer to this new list, not to the
     * one passed in.
     */
    public void setMessages(List<ChatMessage> messages) {
        this.messages = processMessagesWithDateHeaders(messages);
    }

    /**
     * A null or empty input is returned as is. Existing date_header entries are skipped, so
     * running a result through again gives the same rows. Only consecutive changes count: group
     * times A, A, B, A give header A, m1, m2, header B, m3, header A, m4.
     */
    private List<ChatMessage> processMessagesWithDateHeaders(List<ChatMessage> originalMessages) {
        if (originalMessages == null || originalMessages.isEmpty()) {
            return originalMessages;
        }
        List<ChatMessage> messagesWithHeaders = new ArrayList<>(originalMessages);

        List<ChatMessage> orderedMessages = new ArrayList<>();
        String lastGroupTime = null;

        for (ChatMessage message : messagesWithHeaders) {
            if ("date_header".equals(message.getMessage_type())) {
                continue;
            }

            String currentGroupTime = message.getGroupTime();

            // 分组时间变化时插入日期头
            if (lastGroupTime == null || !lastGroupTime.equals(currentGroupTime)) {
                ChatMessage header = new ChatMessage(
                        "header_" + currentGroupTime,
                        currentGroupTime,
                        false,
                        "",
                        "date_header",
                        currentGroupTime,
                        "",
                        currentGroupTime,
                        0
                );
                orderedMessages.add(header);
                lastGroupTime = currentGroupTime;
            }
            orderedMessages.add(message);
        }
        return orderedMessages;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case TYPE_SENT_TEXT:
            case TYPE_SENT_IMAGE:
            case TYPE_SENT_AUDIO:
            case TYPE_SENT_VIDEO:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_message_sent, parent, false);
                return new ChatMessageSentHolder(view, fragmentManager);
            case TYPE_RECEIVED_TEXT:
            case TYPE_RECEIVED_IMAGE:
            case TYPE_RECEIVED_AUDIO:
            case TYPE_RECEIVED_VIDEO:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_message_received, parent, false);
                return new ChatMessageReceivedHolder(view, fragmentManager);
            case TYPE_DATE_HEADER:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_chat_date_header, parent, false);
                return new DateHeaderViewHolder(view);
            default:
                throw new IllegalArgumentException("Invalid view type");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = messages.get(position);

        // The flag starts true and turns false only when the previous row is an ordinary message
        // with the same group time. For header A, m1, m2: m1 follows the header and keeps true,
        // while m2 follows m1 in group A and gets false.
        boolean showTimeHeader = true;

        if (position > 0 && !"date_header".equals(message.getMessage_type())) {
            ChatMessage previousMessage = messages.get(position - 1);
            if (!"date_header".equals(previousMessage.getMessage_type())) { // 上一条不是日期头
                showTimeHeader = !message.getGroupTime().equals(previousMessage.getGroupTime());
            }
        }

        boolean isHighlighted = (position == highlightedPosition);

        if (holder instanceof ChatMessageSentHolder) {
            ((ChatMessageSentHolder) holder).bind(message, showTimeHeader);
            // The background is set on every bind, transparent included, because a recycled view
            // would otherwise keep the highlight colour of the row it last showed.
            holder.itemView.setBackgroundResource(isHighlighted ? R.color.highlight_message_background : android.R.color.transparent);
        } else if (holder instanceof ChatMessageReceivedHolder) {
            ((ChatMessageReceivedHolder) holder).bind(message, showTimeHeader);
            holder.itemView.setBackgroundResource(isHighlighted ? R.color.highlight_message_background : android.R.color.transparent);
        } else if (holder instanceof DateHeaderViewHolder) {
            ((DateHeaderViewHolder) holder).bind(message.getContent());
            holder.itemView.setBackgroundResource(android.R.color.transparent); // 日期头背景不高亮
        }
    }

    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Unknown message types fall back to the text type for their direction.
        ChatMessage message = messages.get(position);
        String type = message.getMessage_type();

        if ("date_header".equals(type)) {
            return TYPE_DATE_HEADER;
        }

        boolean isSent = message.isSent();
        if ("text".equals(type)) {
            return isSent ? TYPE_SENT_TEXT : TYPE_RECEIVED_TEXT;
        } else if ("pic".equals(type)) {
            return isSent ? TYPE_SENT_IMAGE : TYPE_RECEIVED_IMAGE;
        } else if ("audio".equals(type)) {
            return isSent ? TYPE_SENT_AUDIO : TYPE_RECEIVED_AUDIO;
        } else if ("video".equals(type)) {
            return isSent ? TYPE_SENT_VIDEO : TYPE_RECEIVED_VIDEO;
        }
        return isSent ? TYPE_SENT_TEXT : TYPE_RECEIVED_TEXT;
    }

    /**
     * Matches by message id, then clears the uploading flag and rebinds only the first match
     * before stopping.
     */
    public void stopUploadProgress(String messageId) {
        if (messages == null) return;
        for (int i = 0; i < messages.size(); i++) {
            ChatMessage message = messages.get(i);
            if (messageId.equals(message.getId())) {
                message.setUploading(false);
                notifyItemChanged(i); // Notify the adapter to re-bind the view
                break;
            }
        }
    }

    /**
     * Does no releasing itself: it only triggers a full rebind of all rows, leaving any media
     * handling to the holders and onViewRecycled.
     */
    public void releaseAllMediaResources() {
        if (messages == null) return;
        notifyDataSetChanged(); // 刷新所有视图
    }

    /**
     * 高亮显示指定位置的消息。
     * 这会取消前一个高亮并启动新的高亮，并在几秒后自动清除高亮。
     * @param position 要高亮的消息在列表中的位置。
     */
    public void highlightMessageAtPosition(int position) {
        // 清除之前的高亮
        int oldHighlightedPosition = highlightedPosition;
        // The old row is cleared before the new position is checked, so an out-of-range position
        // still removes any current highlight.
        if (oldHighlightedPosition != -1) {
            highlightedPosition = -1;
            notifyItemChanged(oldHighlightedPosition); // 刷新旧高亮项的背景
        }

        // 确保新位置有效
        if (position < 0 || position >= messages.size()) {
            return;
        }

        // 设置新的高亮位置
        highlightedPosition = position;
        notifyItemChanged(position); // 刷新新高亮项的背景

        // Only one clear timer is pending at a time. The previous one is cancelled before a new
        // one is posted, so highlighting again within three seconds restarts the countdown.
        if (clearHighlightRunnable != null) {
            handler.removeCallbacks(clearHighlightRunnable); // 重置计时器，确保只有一个计时器在运行
        }
        clearHighlightRunnable = new Runnable() {
            @Override
            public void run() {
                // 存在高亮时将其清除
                if (highlightedPosition != -1) {
                    // Because older timers are cancelled above, the position cleared here is the
                    // one set by the latest call.
                    int pos = highlightedPosition;
                    highlightedPosition = -1;
                    notifyItemChanged(pos); // 刷新取消高亮的项目
                }
            }
        };
        // Posted to the main looper, so the clear runs on the UI thread, where notifyItemChanged
        // belongs.
        handler.postDelayed(clearHighlightRunnable, 3000);
    }


    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Only message holders hold media; date header holders have nothing to release.
        super.onViewRecycled(holder);
        // 回收时释放媒体资源
        if (holder instanceof ChatMessageSentHolder) {
            ((ChatMessageSentHolder) holder).releaseResources();
        } else if (holder instanceof ChatMessageReceivedHolder) {
            ((ChatMessageReceivedHolder) holder).releaseResources();
        }

    }

    /**
     * Read only in onCreateViewHolder, so it must be set before the first rows are created;
     * holders built earlier keep the value they were given.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
