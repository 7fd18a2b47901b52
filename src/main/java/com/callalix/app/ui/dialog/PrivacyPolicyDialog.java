/*
 * Shows a consent dialog with no title that cannot be cancelled. Its body is either plain text
 * from the caller or a built-in notice with two tappable document links and fixed bold ranges.
 * onCreate inflates the layout, fills the text view and wires both buttons, and each button
 * dismisses the dialog before calling the matching listener method. Taps on the links go to
 * openBrowser, which hands a URL to whatever app handles a view intent. The listener and the
 * optional text are fixed at construction and read only in onCreate and the click handlers.
 */
package com.callalix.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.callalix.app.R;

/**
 * 隐私政策弹窗
 */
public class PrivacyPolicyDialog extends Dialog {
    
    /**
     * Receives the agree or disagree result; it may be null, in which case the buttons only close
     * the dialog.
     */
    private OnPrivacyResponseListener listener;
    /**
     * Stays null with the two-argument constructor, and onCreate then builds the linked notice;
     * any non-null value, even an empty string, is shown as plain text with no links or bold
     * styling.
     */
    private String policyContent;
    
    public PrivacyPolicyDialog(Context context, OnPrivacyResponseListener listener) {
        super(context);
        this.listener = listener;
    }
    
    public PrivacyPolicyDialog(Context context, String policyContent, OnPrivacyResponseListener listener) {
        super(context);
        this.listener = listener;
        this.policyContent = policyContent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The no-title feature must be requested before the setContentView call below, because
        // Android rejects feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancelling disabled, the back key and outside taps do not close the dialog, so the
        // two buttons and their callbacks are the only way out.
        setCancelable(false);
        
        // 加载布局
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_privacy_policy, null);
        setContentView(view);
        
        // 初始化控件
        TextView tvPrivacyText = view.findViewById(R.id.privacy_policy_text);
        Button btnAgree = view.findViewById(R.id.btn_agree);
        Button btnDisagree = view.findViewById(R.id.btn_disagree);
        
        // 设置隐私政策内容
        if (policyContent != null) {
            tvPrivacyText.setText(policyContent);
        } else {
            // 使用默认隐私政策内容
            setupPrivacyTextWithLinks(tvPrivacyText);
        }
        
        // 设置"同意"按钮点击事件
        btnAgree.setOnClickListener(v -> {
            try {
                // dismiss is called only while the dialog is showing, and it runs before the
                // callback, so the listener always runs after the dialog has been asked to close.
                if (isShowing()) {
                    dismiss();
                }
                if (listener != null) {
                    listener.onAgree();
                }
            } catch (Exception e) {
                // An exception from dismissal or from onAgree is printed and swallowed instead of
                // propagating out of the click handler.
                e.printStackTrace();
            }
        });
        
        // 设置"不同意"按钮点击事件
        btnDisagree.setOnClickListener(v -> {
            try {
                // Same order as the agree button: close first, then report onDisagree.
                if (isShowing()) {
                    dismiss();
                }
                if (listener != null) {
                    listener.onDisagree();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    
    /**
     * 设置带有可点击链接的隐私政策文本
     */
    private void setupPrivacyTextWithLinks(TextView textView) {
        // The link lookups below search this text for the two bracketed titles, and the styling
        // spans use fixed character offsets into it, so any edit must keep both titles and update
        // those offsets.
        String fullText = "欢迎来到悦友app,我们将通过《隐私政策》及《用户协议》，帮助您了解我们为您提供的服务、我们如何处理个人信息以及您享有的权利。我们会严格按照相关法律法规要求，采取各种安全措施来保护您的个人信息。\n" +
                "点击\"同意\"按钮，表示您已知情并同意以上协议和以下约定。\n" +
                "1.禁止未成年人注册使用。\n" +
                "2.为了保障软件的安全运行和账户安全，我们会申请收集您的设备信息、IP地址、MAC地址。\n" +
                "3.上传或拍摄图片、视频，需要使用您的存储、相机、麦克风权限。\n" +
                "4.我们可能会申请位置权限，用于为您推荐您可能感兴趣的内容。\n" +
                "5.为了帮助您发现更多朋友，我们会申请通讯录权限。\n" +
                "6.我们尊重您的选择权，您可以访问、修改、删除您的个人信息并管理您的授权，我们也为您提供注销、投诉渠道。\n";
        
        SpannableString spannableString = new SpannableString(fullText);
        
        // 设置《隐私政策》为可点击链接
        ClickableSpan privacyClickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 打开隐私政策网页
                openBrowser("https://www.app.example/about/privacy.html");
            }
            
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // super applies the default link color and underline, and both are then
                // overridden, so the two links share one look with no underline.
                ds.setUnderlineText(false);
                ds.setColor(Color.parseColor("#FF3366"));
            }
        };
        
        // 设置《用户协议》为可点击链接
        ClickableSpan termsClickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 打开用户协议网页
                openBrowser("https://www.app.example/about/agreement.html");
            }
            
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(Color.parseColor("#FF3366"));
            }
        };
        
        // 查找《隐私政策》和《用户协议》的位置
        int privacyStart = fullText.indexOf("《隐私政策》");
        int privacyEnd = privacyStart + "《隐私政策》".length();
        
        int termsStart = fullText.indexOf("《用户协议》");
        int termsEnd = termsStart + "《用户协议》".length();
        
        // 应用可点击样式
        spannableString.setSpan(privacyClickSpan, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(termsClickSpan, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // 重点内容加粗（固定位置，对应上方文本）
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 129, 139, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 129, 139, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 169, 184, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 169, 184, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 205, 216, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 205, 216, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 227, 231, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 227, 231, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 268, 273, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 268, 273, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // 设置文本和链接可点击
        textView.setText(spannableString);
        // Without LinkMovementMethod the text view does not pass taps to the ClickableSpan
        // objects, so the links would render but do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    /**
     * 打开浏览器访问网页
     */
    private void openBrowser(String url) {
        try {
            // Uri.parse does not validate the string. startActivity throws
            // ActivityNotFoundException when no app can view the URL, and that or any other
            // failure is printed and ignored, leaving the dialog open.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 隐私政策回调接口
     */
    public interface OnPrivacyResponseListener {
        /**
         * Called after the agree button has dismissed the dialog.
         */
        void onAgree();
        /**
         * Called after the disagree button has dismissed the dialog.
         */
        void onDisagree();
    }
}
