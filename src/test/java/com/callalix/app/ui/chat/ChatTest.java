/*
 * Drives the chat screen end to end under Robolectric, with the app signed in as one user. The
 * other user is either a ChatFixtures.Peer on the socket or sends through socketless
 * ChatFixtures.say calls. Each test opens the chat through ChatFixtures.openChat, acts on its
 * views, then checks what the peer received, what the rows show and what the stub server stored.
 * Gallery picks, voice recording and playback, the search screen and the settings sheet are
 * handled through Robolectric shadows, a test ContentProvider, and reflection into the fragment's
 * voice helper. Tests that use a Peer connect it before opening the chat and close it at the end.
 */
package com.callalix.app.ui.chat;

import static com.callalix.app.ui.chat.ChatFixtures.call;
import static com.callalix.app.ui.chat.ChatFixtures.lastRow;
import static com.callalix.app.ui.chat.ChatFixtures.list;
import static com.callalix.app.ui.chat.ChatFixtures.openChat;
import static com.callalix.app.ui.chat.ChatFixtures.row;
import static com.callalix.app.ui.chat.ChatFixtures.text;
import static com.callalix.app.ui.chat.ChatFixtures.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.chat.dialog.ImageDialog;
import com.callalix.app.ui.common.ReportActivity;
import com.callalix.app.utils.ApiConfig;
import com.callalix.app.utils.VoiceHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Two users chatting through the stub server: the app as one, a plain socket as the other. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The signed-in user the app acts as; its token is also used to read chat settings back from
     * the server.
     */
    private JSONObject me;
    /**
     * The chat partner, a fresh user with only sex set.
     */
    private JSONObject other;
    /**
     * Launched by TestApp.launchMain; its fragment manager hosts the chat, the settings sheet and
     * the user page.
     */
    private MainActivity main;
    private FragmentManager fm;

    @Before
    public void signIn() throws Exception {
        // A fresh process, privacy consent and a signed-in user are all set up before MainActivity
        // is launched.
        TestApp.newProcess();
        TestApp.agreePrivacy();
        me = TestApp.signedInUser("女");
        other = ChatFixtures.user("男", "");
        main = TestApp.launchMain().get();
        fm = main.getSupportFragmentManager();
    }

    private String nid(JSONObject user) throws Exception {
        return user.getString("nid");
    }

    private void type(ChatFragment chat, String text) {
        // Sets the text and fires the keyboard's send action as a user would; the idle afterwards
        // lets the send handling queued on the main thread run before the test looks at rows or
        // the peer.
        EditText input = chat.requireView().findViewById(R.id.et_message);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Waits.idle();
    }

    @Test
    public void openingAChatShowsItsHistoryOrAnOpeningCard() throws Exception {
        // Opened from "user" with no history, the chat holds one row: the opening user card.
        ChatFragment chat = openChat(fm, nid(other), "他", "user", null);
        RecyclerView rows = list(chat);
        Waits.until("the opening card", () -> rows.getAdapter().getItemCount() == 1);
        View card = row(rows, 0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.layout_user_card).getVisibility());
        assertEquals("来自会员资料", text(card, R.id.tv_card_desc));
        // The online status view stays hidden in this chat.
        assertEquals(View.GONE, chat.requireView().findViewById(R.id.view_online_status).getVisibility());
        chat.dismiss();

        JSONObject author = ChatFixtures.user("男", "");
        // A post by a new author; its show info is passed to openChat as postInfo.
        String aid = call("dynamic", "act", "save", "access_token", token(author), "aid", "0", "content", "湖边",
                "photos", "http://127.0.0.1/a.jpg").getJSONObject("data").getString("aid");
        JSONObject post = call("dynamic", "act", "show", "aid", aid).getJSONObject("data").getJSONObject("info");
        // Opened from "dynamic" with that post, the single row is a post card showing its content.
        chat = openChat(fm, nid(author), "作者", "dynamic", post);
        RecyclerView postRows = list(chat);
        Waits.until("the post card", () -> postRows.getAdapter().getItemCount() == 1);
        View postCard = row(postRows, 0);
        assertEquals(View.VISIBLE, postCard.findViewById(R.id.layout_dynamic_card).getVisibility());
        assertEquals("湖边", text(postCard, R.id.tv_dynamic_desc));
        chat.dismiss();

        // Once a message exists, the chat opens on that history row, and the user card is hidden.
        ChatFixtures.say(other, nid(me), "在吗");
        chat = openChat(fm, nid(other), "他", "", null);
        RecyclerView history = list(chat);
        // Waits on the row's text as well as the row count before reading it.
        Waits.until("the history", () -> history.getAdapter().getItemCount() == 1
                && "在吗".equals(text(row(history, 0), R.id.tv_message)));
        View said = row(history, 0);
        assertEquals("在吗", text(said, R.id.tv_message));
        assertEquals(View.GONE, said.findViewById(R.id.layout_user_card).getVisibility());
    }

    @Test
    public void textGoesBothWaysThroughTheSocketAndARefusedOneShowsWhy() throws Exception {
        // Connected first, so the text typed below reaches a peer that is already on the socket.
        ChatFixtures.Peer peer = new ChatFixtures.Peer(other, nid(me));
        ChatFragment chat = openChat(fm, nid(other), "他", "", null);
        RecyclerView rows = list(chat);

        // The minute is read before sending, so the header check below can be skipped if the clock
        // turns over during the test.
        String minute = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        type(chat, "你好");
        JSONObject got = peer.next();
        assertEquals("你好", got.getString("message"));
        assertEquals(nid(me), got.getString("user_id"));

        peer.send(nid(me), "你好呀", "text");
        Waits.until("the answer", () -> "你好呀".equals(text(lastRow(rows), R.id.tv_message)));
        // Within one minute, only the sent and received texts are expected as rows; if the minute
        // changed, a time header may add a row, so the count is not checked.
        if (minute.equals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()))) {
            assertEquals("no time header within a minute", 2, rows.getAdapter().getItemCount());
        }

        // A phone number with spaces is refused at the check: the row shows the error icon and the
        // server's reason, and nothing reaches the peer.
        type(chat, "加我 138 1234 5678");
        View refused = lastRow(rows);
        Waits.until("the refusal", () -> refused.findViewById(R.id.iv_error_icon).getVisibility() == View.VISIBLE);
        assertTrue(ChatFixtures.shows(refused, "发送失败：为保护隐私，请勿发送手机号"));
        assertNull(peer.frames.poll(500, TimeUnit.MILLISECONDS));

        JSONObject friend = ChatFixtures.user("男", "");
        // A share link carrying a Base64 nid is sent as a "user" message whose message is the
        // plain nid, and it shows as a member card.
        type(chat, "看看 https://www.app.example/u/?op=share&nid="
                + Base64.encodeToString(nid(friend).getBytes(), Base64.NO_WRAP));
        JSONObject card = peer.next();
        assertEquals("user", card.getString("message_type"));
        assertEquals(nid(friend), card.getString("message"));
        Waits.until("the card", () -> lastRow(rows).findViewById(R.id.layout_user_card).getVisibility() == View.VISIBLE);
        assertEquals("会员名片", text(lastRow(rows), R.id.tv_card_desc));

        String aid = call("dynamic", "act", "save", "access_token", token(friend), "aid", "0", "content", "日落")
                .getJSONObject("data").getString("aid");
        // A link on another host carrying a Base64 aid is sent as "dynamic", with the post's
        // content in message_data.desc.
        type(chat, "https://share.example/u/?op=share&aid=" + Base64.encodeToString(aid.getBytes(), Base64.NO_WRAP));
        JSONObject post = peer.next();
        assertEquals("dynamic", post.getString("message_type"));
        assertEquals(aid, post.getString("message"));
        assertEquals("日落", post.getJSONObject("message_data").getString("desc"));
        Waits.until("the post card", () -> "日落".equals(text(lastRow(rows), R.id.tv_dynamic_desc)));
        peer.close();
    }

    @Test
    public void aTextWhoseCheckFailedCanBeResent() throws Exception {
        ChatFixtures.Peer peer = new ChatFixtures.Peer(other, nid(me));
        ChatFragment chat = openChat(fm, nid(other), "他", "", null);
        // The first text shows the socket path works before the failure below.
        type(chat, "先打个招呼");
        peer.next();

        String server = System.getProperty(ApiConfig.SERVER_PROPERTY);
        // Port 0 picks a free port; closing the socket at the end of the try block leaves nothing
        // listening there, so the next check cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(ApiConfig.SERVER_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        type(chat, "晚上见");
        View failed = lastRow(list(chat));
        Waits.until("the resend button", () -> failed.findViewById(R.id.btn_resend).getVisibility() == View.VISIBLE);
        // Restored before the resend, so the resend's request reaches the stub server again; the
        // empty poll shows the failed text never went out.
        System.setProperty(ApiConfig.SERVER_PROPERTY, server);
        assertNull(peer.frames.poll(300, TimeUnit.MILLISECONDS));

        // Resending from the failed row delivers the same text.
        failed.findViewById(R.id.btn_resend).performClick();
        assertEquals("晚上见", peer.next().getString("message"));
        peer.close();
    }

    @Test
    public void picturesVoiceAndVideoAreUploadedThenSentAndOpen() throws Exception {
        ChatFixtures.Peer peer = new ChatFixtures.Peer(other, nid(me));
        ChatFragment chat = openChat(fm, nid(other), "他", "", null);
        RecyclerView rows = list(chat);
        // A text goes first, so the conversation exists before any media is sent.
        type(chat, "给你看");
        peer.next();

        // file writes a few bytes under a .jpg name, and pick hands its uri back as the gallery
        // result.
        pick(chat, Uri.fromFile(file("photo.jpg")));
        JSONObject pic = peer.next();
        assertEquals("pic", pic.getString("message_type"));
        // The uploaded path appears in the pic message.
        assertTrue(pic.getString("message").contains("/uploads/"));
        View picture = lastRow(rows).findViewById(R.id.iv_image);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // Tapping the picture opens ImageDialog; the image view inside it is tapped before the
        // voice part starts.
        picture.performClick();
        Waits.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImageDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.imageView).performClick();
        Waits.idle();

        // RECORD_AUDIO is granted before btn_voice is tapped, and the tap then shows the
        // hold-to-talk view.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.requireView().findViewById(R.id.btn_voice).performClick();
        View holdToTalk = chat.requireView().findViewById(R.id.et_voice);
        assertEquals(View.VISIBLE, holdToTalk.getVisibility());
        // The recording path is read after ACTION_DOWN, once the recording has started.
        holdToTalk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // the microphone's recording, which the recorder writes on a device
        Files.write(new File(recordingPath(chat)).toPath(), new byte[] {1, 2, 3});
        // ACTION_UP ends the recording, and the file goes out as an "audio" message.
        holdToTalk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        Waits.idle();
        JSONObject voice = peer.next();
        assertEquals("audio", voice.getString("message_type"));

        AtomicReference<MediaPlayer> player = new AtomicReference<>();
        // The create listener keeps the player that the tap creates; the media info gives the sent
        // url a 2000 ms duration and no prepare delay, so the shadow player can start it.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player.set(created));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getString("message")),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        lastRow(rows).findViewById(R.id.tv_audio).performClick();
        Waits.idle();
        assertTrue(player.get().isPlaying());

        // Registers Gallery under the gallery authority, so the content uri resolves and reports
        // video/mp4.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Uri clip = Uri.parse("content://gallery/clip.mp4");
        // Supplies the clip's bytes whenever the chat opens the uri as a stream.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(clip,
                () -> new ByteArrayInputStream(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}));
        pick(chat, clip);
        JSONObject video = peer.next();
        assertEquals("video", video.getString("message_type"));
        // The row is done once its upload progress bar is gone; after that, the video frame must
        // be visible.
        Waits.until("the video row", () -> lastRow(rows).findViewById(R.id.pb_upload).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, lastRow(rows).findViewById(R.id.fl_video).getVisibility());
        peer.close();
    }

    @Test
    public void theSettingsSheetMutesPinsSearchesBlocksAndReports() throws Exception {
        // Two messages from the partner, one in Latin letters for the search below.
        ChatFixtures.say(other, nid(me), "hello world");
        ChatFixtures.say(other, nid(me), "第二句");
        ChatFragment chat = openChat(fm, nid(other), "他", "", null);
        RecyclerView rows = list(chat);
        Waits.until("the history", () -> rows.getAdapter().getItemCount() == 2);

        ChatInfoSideSheet sheet = settings(chat);
        // Mute and pin are stored on the server, and setting reads them back through bzinfo.
        press(sheet, R.id.switch_mute);
        press(sheet, R.id.switch_pin);
        Waits.until("mute and pin kept", () -> "1".equals(setting("no_notice")) && "1".equals(setting("is_top")));

        sheet.requireView().findViewById(R.id.layout_search_chat).performClick();
        // The search screen is started for a result; the test builds it from that intent and hands
        // its result back to main by hand.
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        ChatSearchActivity searching = Robolectric.buildActivity(ChatSearchActivity.class, search).setup().get();
        ((EditText) searching.findViewById(R.id.et_search)).setText("WORLD");
        searching.findViewById(R.id.btn_search).performClick();
        RecyclerView found = searching.findViewById(R.id.rv_search_results);
        Waits.until("the search results", () -> found.getAdapter().getItemCount() == 1);
        // Choosing the result finishes the search screen with a result intent.
        row(found, 0).performClick();
        assertTrue(searching.isFinishing());
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, shadowOf(searching).getResultIntent());
        // Lets main-thread tasks due within 200 ms run before the row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The matched message at row 0 gets an opaque yellow background.
        assertEquals(0xFFFFFF00, ((ColorDrawable) row(rows, 0).getBackground()).getColor());

        sheet = settings(chat);
        // The report row starts ReportActivity from the sheet.
        sheet.requireView().findViewById(R.id.layout_report).performClick();
        assertEquals(ReportActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Blocking asks for confirmation; after the positive button the chat closes while
        // MainActivity stays open, and the server now refuses the partner's messages.
        press(sheet, R.id.switch_blacklist);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Waits.until("the chat closed", () -> !chat.isAdded());
        assertFalse(main.isFinishing());
        assertEquals("已加入黑名单", ShadowToast.getTextOfLatestToast());
        assertEquals("对方已拒收你的消息", ChatFixtures.say(other, nid(me), "还在吗").getString("msg"));

        // In the reopened chat, the switch reflects the stored block, and pressing it again
        // unblocks.
        ChatFragment again = openChat(fm, nid(other), "他", "", null);
        ChatInfoSideSheet unblocking = settings(again);
        SwitchCompat blocked = unblocking.requireView().findViewById(R.id.switch_blacklist);
        Waits.until("the block shown", blocked::isChecked);
        press(unblocking, R.id.switch_blacklist);
        Waits.until("unblocked", () -> "0".equals(setting("is_black")));
        assertEquals(1, ChatFixtures.say(other, nid(me), "还在吗").getInt("success"));

        ChatInfoSideSheet page = settings(openChat(fm, nid(other), "他", "", null));
        // The profile row opens the UserProfile page in fm, with the partner's nid as user_nid.
        page.requireView().findViewById(R.id.layout_user_profile).performClick();
        assertEquals(nid(other), ChatFixtures.handedTo(fm, "UserProfile").requireArguments().getString("user_nid"));
    }

    private ChatInfoSideSheet settings(ChatFragment chat) {
        // btn_more opens the sheet; the wait ends only once the sheet's view exists, so its
        // switches can be found.
        chat.requireView().findViewById(R.id.btn_more).performClick();
        Waits.until("the settings sheet", () -> fm.findFragmentByTag("ChatInfoSideSheet") instanceof ChatInfoSideSheet
                && fm.findFragmentByTag("ChatInfoSideSheet").getView() != null);
        return (ChatInfoSideSheet) fm.findFragmentByTag("ChatInfoSideSheet");
    }

    /** A touch on a switch: the sheet acts only on pressed switches. */
    private static void press(ChatInfoSideSheet sheet, int id) {
        View view = sheet.requireView().findViewById(id);
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        // Idles so the work the click queued on the main thread runs before the caller goes on.
        Waits.idle();
    }

    private String setting(String name) {
        // Checked exceptions are wrapped in AssertionError, so setting can be used inside the
        // Waits.until lambdas, which cannot throw them.
        try {
            return call("member", "act", "bzinfo", "access_token", token(me), "to_nid", nid(other))
                    .getJSONObject("data").getString(name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The phone's gallery, as far as the chat asks it: a file's type. */
    public static class Gallery extends ContentProvider {
        @Override
        public String getType(Uri uri) {
            // Every uri reports video/mp4; the remaining overrides do nothing.
            return "video/mp4";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Picks a file in the gallery the chat's media button opens. */
    private void pick(ChatFragment chat, Uri uri) {
        // The media button must start an ACTION_PICK activity for a result; the test answers it
        // with RESULT_OK and the uri as its data.
        chat.requireView().findViewById(R.id.btn_more_input).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        Waits.idle();
    }

    private File file(String name) throws Exception {
        // The file is written under the app's cache dir, which the app can read.
        File file = new File(main.getCacheDir(), name);
        Files.write(file.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3});
        return file;
    }

    private static String recordingPath(ChatFragment chat) throws Exception {
        // Reads the fragment's private voiceHelper field, then that helper's audioFilePath;
        // renaming either field makes getDeclaredField throw NoSuchFieldException.
        Field helper = ChatFragment.class.getDeclaredField("voiceHelper");
        helper.setAccessible(true);
        Field path = VoiceHelper.class.getDeclaredField("audioFilePath");
        path.setAccessible(true);
        return (String) path.get(helper.get(chat));
    }
}
