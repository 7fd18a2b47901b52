/*
 * Checks the chain from a web address in post text to the in-app page. An EmojiTextView in a bare
 * activity turns the address into one clickable span. Firing it starts WebViewActivity with the
 * address as its title extra. Building that activity from the same intent shows the address in the
 * toolbar and loads it through a redirect page.
 */
package com.callalix.app.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.ui.callalix.widget.EmojiTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A link in a post or comment opens the in-app web page with its address and title. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void aLinkInTextOpensTheWebPage() {
        TestApp.newProcess();
        // A plain Activity hosts the view so that the intent the span starts can be read from its
        // shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EmojiTextView text = new EmojiTextView(host);
        text.setEmojiText("看看 https://example.org/a?b=1 再说");
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // Exactly one span: the words around the address must not become links.
        assertEquals(1, links.length);
        links[0].onClick(text);

        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://example.org/a?b=1", opened.getStringExtra("title"));

        // Built from the captured intent, the page receives the very extras the span set.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, opened).setup().get();
        assertEquals("https://example.org/a?b=1", ((TextView) page.findViewById(R.id.tv_toolbar_title)).getText().toString());
        // The loaded URL is not the address itself but a redirect page whose url parameter holds
        // it percent-encoded, so ':' becomes %3A, '/' becomes %2F, '?' becomes %3F and '=' becomes
        // %3D.
        assertEquals("https://www.redirect.example/t/to/?url=https%3A%2F%2Fexample.org%2Fa%3Fb%3D1",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
