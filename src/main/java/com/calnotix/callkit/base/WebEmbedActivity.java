/*
 * Displays a web page in an embedded WebView, loading the URL passed in the video_url extra. A
 * WebViewClient and a WebChromeClient keep the toolbar title and a progress bar in step with
 * loading. Progress updates fill the bar, a finished page fades it out, and an error hides it at
 * once. Links with an http or https scheme stay in the WebView, while other schemes are handed to
 * the system. The lifecycle callbacks forward pause and resume to the WebView and destroy it when
 * the activity ends.
 */
package com.calnotix.callkit.base;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnotix.callkit.R;
import com.calnotix.callkit.util.WebViewUtils;

public class WebEmbedActivity extends BaseActivity {
    private WebView webView;
    private TextView titleView;
    private ProgressBar progressBar;
    private String pageUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callkit_activity_web_embed);

        webView = findViewById(R.id.wb_embed_details);
        titleView = findViewById(R.id.toolbar_tv_title);

        WebViewUtils.configWebView(webView, false);
        webView.setBackgroundResource(android.R.color.transparent);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Shows the WebView and fades the progress bar out, hiding the bar once the
                // animation ends. The toolbar then takes the loaded page's title.
                webView.setVisibility(View.VISIBLE);
                Animation disappear = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.disappear_alpha_anim);
                disappear.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                progressBar.startAnimation(disappear);
                titleView.setText(view.getTitle());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load rather than proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matches both http and https. Any other scheme goes to an ACTION_VIEW intent, and
                // an exception while starting it is ignored. Returning true means the WebView
                // never loads the URL on its own.
                if (url.startsWith("http")) {
                    view.loadUrl(url);
                } else {
                    try {
                        WebEmbedActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                    }
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only values up to 100 update the bar.
                if (newProgress <= 100) {
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleView.setText(title);
            }
        });

        // A missing or empty extra leaves the WebView without a page.
        pageUrl = getIntent().getStringExtra("video_url");
        if (!TextUtils.isEmpty(pageUrl)) {
            webView.loadUrl(pageUrl);
        }
        progressBar = findViewById(R.id.pbar_detail_progressbar);
        // The bar is shown from the start and stays until the page finishes or fails.
        progressBar.setVisibility(View.VISIBLE);

        // The toolbar back icon finishes the activity, with BaseActivity's slide-out transition.
        findViewById(R.id.toolbar_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy: the WebView is taken out of the hierarchy, then destroyed.
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView's processing along with the activity. onResume below restarts it.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }
}
