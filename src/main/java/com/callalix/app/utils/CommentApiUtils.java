/*
 * Calls the dynamic_pl server action group for a post's comments: listing them, sending one and
 * liking one. Each public method hands its act and fields to post, which adds the access token,
 * decrypts the reply and routes it to a ReplyHandler on success or to the caller's onError
 * otherwise. getComments turns each comment's JSON into a CommentItem through comment and flattens
 * the replies into the same list.
 */
package com.callalix.app.utils;

import android.content.Context;

import com.callalix.app.ui.mediabrowser.CommentItem;
import com.dtflys.forest.Forest;
import com.dtflys.forest.http.ForestRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of a post for the media viewer ("dynamic_pl": list, save, like). Callbacks run on
 * Forest's threads.
 */
public class CommentApiUtils {

    public interface CommentCallback {
        void onSuccess(List<CommentItem> comments);
        void onError(String error);
    }

    public interface SendCommentCallback {
        void onSuccess();
        void onError(String error);
    }

    public interface LikeCommentCallback {
        void onSuccess(int likes, boolean liked);
        void onError(String error);
    }

    private interface ReplyHandler {
        void onData(JSONObject reply) throws JSONException;
    }

    /** The post's comments, each followed by its replies, as one list. */
    public static void getComments(Context context, String aid, CommentCallback callback) {
        // The handler runs only for replies with success 1; a JSON or number error inside it
        // surfaces as the parse failure message.
        post(context, callback::onError, reply -> {
            List<CommentItem> comments = new ArrayList<>();
            JSONArray data = reply.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject json = data.getJSONObject(i);
                CommentItem comment = comment(json);
                comments.add(comment);
                // A comment with no "replys" array adds nothing more.
                JSONArray replies = json.optJSONArray("replys");
                for (int j = 0; replies != null && j < replies.length(); j++) {
                    JSONObject replyJson = replies.getJSONObject(j);
                    CommentItem answer = comment(replyJson);
                    // A reply is kept under its parent and also placed in the flat list right
                    // after it: comment A with replies B and C, then comment D, gives A, B, C, D.
                    answer.setReply(true);
                    answer.setParentCid(comment.getCid());
                    // When present, "to" must hold nid and nickname, and its is_author defaults to
                    // "0".
                    JSONObject to = replyJson.optJSONObject("to");
                    if (to != null) {
                        answer.setTo(new CommentItem.ToUser(to.getString("nid"), to.getString("nickname"),
                                to.optString("is_author", "0")));
                    }
                    comment.getReplys().add(answer);
                    comments.add(answer);
                }
            }
            callback.onSuccess(comments);
        }, "act", "list", "aid", aid, "type", "all");
    }

    /** Comments on the post, or answers the comment replyToCid (by the user replyToNid). */
    public static void sendComment(Context context, String aid, String content, String replyToCid, String replyToNid,
                                   SendCommentCallback callback) {
        // A null replyToCid or replyToNid is not sent at all, because post skips fields whose
        // value is null.
        post(context, callback::onError, reply -> callback.onSuccess(),
                "act", "save", "aid", aid, "content", content, "cid", replyToCid, "to_nid", replyToNid);
    }

    /** Likes the comment, or takes the like back; answers its count and state. */
    public static void likeComment(Context context, String aid, String cid, LikeCommentCallback callback) {
        post(context, callback::onError, reply -> {
            JSONObject data = reply.getJSONObject("data");
            // is_like "1" means the comment is liked after this request; any other value means it
            // is not.
            callback.onSuccess(data.getInt("likes"), "1".equals(data.getString("is_like")));
        }, "act", "like", "aid", aid, "cid", cid);
    }

    private static CommentItem comment(JSONObject json) throws JSONException {
        // Every listed field must be present, or getString throws; likes arrives as a string, and
        // a non-number throws NumberFormatException, which post reports as a parse failure.
        CommentItem comment = new CommentItem(json.getString("cid"), json.getString("content"), json.getString("pic"),
                Integer.parseInt(json.getString("likes")), json.getString("nid"), json.getString("avatar"),
                json.getString("nickname"), json.getString("area"), json.getString("inputtime"));
        // A missing is_like reads as not liked, and a missing is_author as "0".
        comment.setLiked("1".equals(json.optString("is_like", "0")));
        comment.setIsAuthor(json.optString("is_author", "0"));
        return comment;
    }

    /** Posts to dynamic_pl; a reply with success 1 goes to the handler, anything else is an error. */
    private static void post(Context context, ApiErrorHandler errors, ReplyHandler handler, String... fields) {
        // The act is not fixed here; it arrives as one of the field pairs.
        ForestRequest<?> request = Forest.post(ApiConfig.getApiUrl("dynamic_pl"))
                .addBody("access_token", InteractionHelper.getAccessToken(context));
        // fields are name and value pairs: "act", "list", "aid", aid sends act=list and aid. An
        // odd trailing name is ignored, and a pair with a null value is skipped.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                request.addBody(fields[i], fields[i + 1]);
            }
        }
        request.async()
                .onSuccess((data, req, response) -> {
                    try {
                        String encrypted = new JSONObject(data.toString()).getString("data");
                        // A failed decryption yields "", and parsing that throws JSONException, so
                        // it becomes the parse failure.
                        JSONObject reply = new JSONObject(AESDecryption.safeDecrypt(encrypted));
                        if (reply.getInt("success") == 1) {
                            handler.onData(reply);
                        } else {
                            // A refusal passes the server's msg on, which may be empty.
                            errors.onError(reply.optString("msg"));
                        }
                    } catch (JSONException | NumberFormatException e) {
                        errors.onError("解析响应失败");
                    }
                })
                .onError((ex, req, response) -> errors.onError("网络请求失败"))
                .execute();
    }

    private interface ApiErrorHandler {
        void onError(String error);
    }
}
