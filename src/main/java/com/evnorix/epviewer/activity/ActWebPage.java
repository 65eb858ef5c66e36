/*
 * Shows one web page in a full-window WebView, taking its URL from the WEB_LINK extra that ActWall
 * sets. JavaScript and the wide viewport are turned on. A spinner shows while each page loads and
 * hides when it finishes.
 */
package com.evnorix.epviewer.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.evnorix.epviewer.R;

public class ActWebPage extends Activity {
    
    private WebView mWebView;
    private ProgressBar mSpinner;
    
    private String url;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this comes first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        url = getIntent().getStringExtra(ActWall.WEB_LINK);
        
        setContentView(R.layout.act_web_page);
        
        mWebView = (WebView) findViewById(R.id.wall_web_view);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setUseWideViewPort(true);

        mSpinner = (ProgressBar) findViewById(R.id.wall_web_view_spinner);
        // With a WebViewClient set, links followed inside the page load in this WebView rather
        // than in another app.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mSpinner.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                mSpinner.setVisibility(View.GONE);
            }
        });
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_act_web_page, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The settings item is consumed without any further action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
