/*
 * Shows a help web page full-screen in a WebView. The address comes from the "url" intent extra
 * or, without it, a default manual address run through AppUtil.toFrenchUrl, and an "anchor" extra
 * is appended as a fragment. Page starts, finishes and errors are only logged, and links open
 * inside the same WebView.
 */
package com.norrelia.mytrails;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrelia.mytrails.util.AppUtil;
import com.norrelia.mytrails.util.Logger;

public class Help extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyTrailsApp.getInstance().finishCreating();

        String url = getIntent().getStringExtra("url");
        // Only a missing "url" extra triggers the default; a supplied URL is used exactly as
        // given.
        if (url == null) {
            url = "https://www.trail-guide.example/manual/?template=simple";
            url = AppUtil.toFrenchUrl(url);
        }
        String anchor = getIntent().getStringExtra("anchor");
        // The anchor is appended to either the supplied or the default URL, so an anchor of "faq"
        // yields "...?template=simple#faq".
        if (anchor != null) {
            url += "#" + anchor;
        }

        WebView wv = new WebView(this);
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.debug("MyTrails", "Help: onPageStarted " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.debug("MyTrails", "Help: onPageFinished " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.debug("MyTrails", "Help: onReceivedError " + errorCode + " - " + description + " - " + failingUrl);
            }

            // Returning false lets this WebView load every clicked link itself instead of handing
            // it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        setContentView(wv);
        wv.loadUrl(url);
    }
}
