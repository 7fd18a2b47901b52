/*
 * Robolectric tests of the messages tab in MainActivity. Each test starts a fresh process with a
 * signed-in user and seeds chat messages through ChatFixtures. launch then selects the tab in the
 * bottom navigation and keeps the MessageFragment and its RecyclerView in fields that names,
 * rowOf, pull and menu all read, so launch must come before any of them. The first test checks
 * conversation order, unread counts, opening a chat, pinning and deleting, calling pull after each
 * change. The second, on an xxhdpi screen, checks the own QR card activity with its copy, save and
 * share buttons, and that scanning the card's link opens that user's profile.
 */
package com.callalix.app.ui.message;

import static com.callalix.app.ui.chat.ChatFixtures.row;
import static com.callalix.app.ui.chat.ChatFixtures.say;
import static com.callalix.app.ui.chat.ChatFixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.chat.ChatFixtures;
import com.callalix.app.ui.chat.ChatFragment;
import com.callalix.app.ui.profile.QcodeActivity;
import com.callalix.app.ui.scan.ScanDialogFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages tab: conversations, and the "+" menu's own card and scanner. The WeChat SDK's
 * classes come without the stack map frames the JVM's verifier wants; instrumented, they get them.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTabTest {

    /**
     * Set before each test; the tests send messages to this user's nid and compare the card
     * against it.
     */
    private JSONObject me;
    /**
     * main, tab and list stay null until launch; every helper below reads them.
     */
    private MainActivity main;
    private MessageFragment tab;
    private RecyclerView list;

    @Before
    public void openTheTab() {
        TestApp.newProcess();
        TestApp.agreePrivacy();
        // Signed in before any launch, so the tab opens on this user's conversations.
        me = TestApp.signedInUser("女");
    }

    private void launch() {
        // Selecting navigation_message and idling lets the navigation host put the MessageFragment
        // in place as its primary navigation fragment, which is where it is read from.
        main = TestApp.launchMain().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_message);
        Waits.idle();
        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        tab = (MessageFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
        list = tab.requireView().findViewById(R.id.recyclerView);
    }

    /** The conversation names, top to bottom. */
    private List<String> names() {
        // Walks every adapter position, so the answer follows the adapter's current order; this is
        // what the order assertions compare.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(text(row(list, i), R.id.tv_name));
        }
        return names;
    }

    private View rowOf(String name) {
        // Only a name already in the list gives a real row; a missing name gives index -1, so
        // callers pass names they have waited for.
        return row(list, names().indexOf(name));
    }

    /** A pull on the list. */
    private void pull() throws Exception {
        // Takes SwipeRefreshLayout's private mListener by reflection and calls onRefresh directly,
        // the callback a swipe would fire, without simulating the gesture; it throws if no
        // listener is set.
        SwipeRefreshLayout refresh = tab.requireView().findViewById(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        Waits.idle();
    }

    private View menu(int item) {
        // Each call taps iv_add anew and takes the latest PopupWindow Robolectric recorded,
        // asserting it shows before answering the item view inside it.
        tab.requireView().findViewById(R.id.iv_add).performClick();
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(item);
    }

    @Test
    public void conversationsListOpenPinAndDelete() throws Exception {
        // The second sender sends two messages and the last one, so the test expects that sender
        // to rank above the first, with an unread count of 2 and the preview 睡了吗.
        JSONObject first = ChatFixtures.user("男", "");
        JSONObject second = ChatFixtures.user("男", "");
        String myNid = me.getString("nid");
        say(first, myNid, "早上好");
        say(second, myNid, "晚上好");
        say(second, myNid, "睡了吗");
        launch();
        String firstName = first.getString("nickname");
        String secondName = second.getString("nickname");
        // Three rows are expected: the two senders and the 仙侣系统通知 row, whose delete action stays
        // hidden.
        Waits.until("the conversations", () -> list.getAdapter().getItemCount() == 3);
        assertEquals(List.of("仙侣系统通知", secondName, firstName), names());
        assertEquals("2", text(rowOf(secondName), R.id.tv_unread_count));
        assertEquals("睡了吗", text(rowOf(secondName), R.id.tv_message));
        assertEquals(View.GONE, rowOf("仙侣系统通知").findViewById(R.id.tv_delete).getVisibility());

        // Opening the first conversation shows a ChatFragment on the tab's child manager addressed
        // to the first sender's nid; its one message must load before the chat is dismissed.
        rowOf(firstName).findViewById(R.id.constraint_layout).performClick();
        ChatFragment chat = ChatFixtures.shownChat(tab.getChildFragmentManager());
        assertEquals(first.getString("nid"), chat.requireArguments().getString("to_nid"));
        Waits.until("the chat's history", () -> ChatFixtures.list(chat).getAdapter().getItemCount() == 1);
        chat.dismiss();
        // The list is refreshed with pull, after which the first conversation's unread badge must
        // be gone.
        pull();
        Waits.until("the first read", () -> rowOf(firstName).findViewById(R.id.tv_unread_count).getVisibility() == View.GONE);

        // Pinning followed by a pull must put the first conversation on top, above the system
        // notice, and turn its pin label into 取消置顶.
        rowOf(firstName).findViewById(R.id.tv_pin).performClick();
        pull();
        Waits.until("the pinned one first", () -> names().get(0).equals(firstName)
                && text(rowOf(firstName), R.id.tv_pin).equals("取消置顶"));

        // Deleting the second conversation is confirmed through the dialog's positive button; the
        // toast 删除成功 marks the deletion done, and the next pull must show only the pinned row and
        // the notice.
        rowOf(secondName).findViewById(R.id.tv_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Waits.until("the conversation deleted", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        pull();
        Waits.until("the list without it", () -> names().equals(List.of(firstName, "仙侣系统通知")));
    }

    /** On a phone's screen: the saved card is cut from the screen in pixels. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void addFriendShowsMyCardAndScanningACardOpensThatUser() throws Exception {
        // The xxhdpi qualifier gives real pixel sizes, so the QR bitmap on the card can be
        // decoded.
        launch();
        menu(R.id.tv_add_friend).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(QcodeActivity.class.getName(), started.getComponent().getClassName());
        // The card activity is built from the very intent the menu started, so it gets the same
        // extras.
        QcodeActivity card = Robolectric.buildActivity(QcodeActivity.class, started).setup().get();
        String myNid = me.getString("nid");
        assertEquals(myNid, text(card.findViewById(android.R.id.content), R.id.tv_username_nid));
        // The QR image is decoded back to text with ZXing, and the text must end with the share
        // path plus the nid in Base64 with NO_WRAP.
        String link = decode(((BitmapDrawable) ((ImageView) card.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap());
        assertTrue(link.endsWith("/u/?op=share&nid=" + Base64.encodeToString(myNid.getBytes(), Base64.NO_WRAP)));

        card.findViewById(R.id.iv_copy_username_id).performClick();
        ClipboardManager clipboard = (ClipboardManager) card.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(myNid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Granting READ_MEDIA_IMAGES and registering an output stream for image id 1 under
        // MediaStore's external images lets the save write into album, whose size then shows that
        // bytes arrived.
        shadowOf(card.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        shadowOf(card.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), album);
        card.findViewById(R.id.btn_save_image).performClick();
        Waits.idle();
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        assertTrue(album.size() > 0);
        // With no client installed for this share, the toast 请先安装微信客户端 is expected and the button
        // stays visible.
        card.findViewById(R.id.btn_share_wechat).performClick();
        Waits.idle();
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, card.findViewById(R.id.btn_share_wechat).getVisibility());

        menu(R.id.tv_scan).performClick();
        // Scan first asks for CAMERA; the grant is then made on the shadow and the result handed
        // to MainActivity by hand, since the test itself stands for the user's answer.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Waits.idle();
        // Once the permission is granted, ScanDialog must be on the tab's child manager.
        ScanDialogFragment scanner = (ScanDialogFragment) tab.getChildFragmentManager().findFragmentByTag("ScanDialog");
        assertNotNull(scanner);
        // The scanner's private callback is fetched by reflection and given a QR_CODE result
        // carrying the card's decoded link, in place of a camera read.
        Field callback = ScanDialogFragment.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scanner)).barcodeResult(
                new BarcodeResult(new Result(link, null, null, BarcodeFormat.QR_CODE), null));
        // Scanning the signed-in user's own link must hand a UserProfile fragment to the
        // activity's manager with that nid as user_nid.
        Fragment page = ChatFixtures.handedTo(main.getSupportFragmentManager(), "UserProfile");
        assertEquals(myNid, page.requireArguments().getString("user_nid"));
    }

    private static String decode(Bitmap qr) throws Exception {
        // Copies the bitmap's pixels row by row into one array, with the width as stride, for
        // RGBLuminanceSource; decode throws if it finds no QR code.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
