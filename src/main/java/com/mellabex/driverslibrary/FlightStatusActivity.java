/*
 * Opens a flight status web page in a WebView, under a custom action bar that shows the flight
 * number and a close button. onCreate reads the page URL and flight number from the intent extras,
 * builds the action bar, and then calls renderWebPage. renderWebPage ties the page-load callbacks
 * to the progress bar and loads the URL with JavaScript enabled. The WebViewClient shows the bar
 * when a page starts; the WebChromeClient updates it and hides it at 100.
 */
package com.mellabex.driverslibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FlightStatusActivity extends AppCompatActivity {
    private boolean isRedirected;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_PROGRESS);
        setProgressBarVisibility(true);
        setContentView(R.layout.activity_flight_status);

        String flightStatusURL = getIntent().getExtras().getString("FLIGHT_NUMBER_URL");
        String flightNumber = getIntent().getExtras().getString("FLIGHT_NUMBER");
        final WebView webview = (WebView) findViewById(R.id.webview);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because setCustomView attaches it to the action bar.
        View v = inflator.inflate(R.layout.flight_status_action_bar_layout, null);

        v.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBar.setCustomView(v);
        TextView title = (TextView) v.findViewById(R.id.tvFlightNumber);
        title.setText(flightNumber);
        // Must be assigned before renderWebPage runs, because its callbacks use it.
        mProgressBar = (ProgressBar) findViewById(R.id.pb);
        renderWebPage(webview, flightStatusURL);
    }

    protected void  renderWebPage(WebView webview, String flightStatusURL) {
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Every page start, such as following a link inside the page, shows the bar again.
                // Only onProgressChanged hides it.
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

        });
        webview.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
                mProgressBar.setProgress(progress);
                // Progress runs from 0 to 100. Only a finished load hides the bar, so a load that
                // stalls leaves it visible.
                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

        });
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(flightStatusURL);
    }

}
