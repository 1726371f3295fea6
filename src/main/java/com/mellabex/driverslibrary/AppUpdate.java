/*
 * Shows an update prompt and can send the user to this app's store listing. onCreate inflates the
 * layout, looks up the views, then attaches click handlers. That order matters because the
 * handlers are set on the looked-up button fields. "Later" just closes the screen. "Install" and
 * "required" both open the listing and then close.
 */
package com.mellabex.driverslibrary;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppUpdate extends Activity {
    private Context mContext;
    private LinearLayout mLlUpdateAvailable, mLlUpdateRequired;
    private TextView mTvLater, mTvNow;
    private TextView mTvRequired;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);
        mContext = this;
        // Must run before initClickListner, which dereferences the button fields assigned here.
        ininUi();
        initClickListner();
    }

    private void ininUi() {
        mLlUpdateAvailable = (LinearLayout) findViewById(R.id.ll_update_available);
        mLlUpdateRequired = (LinearLayout) findViewById(R.id.ll_update_required);
        mTvLater = (TextView) findViewById(R.id.btn_later);
        mTvNow = (TextView) findViewById(R.id.btn_install);
        mTvRequired = (TextView) findViewById(R.id.btn_update_required);

    }

    private void initClickListner() {
        mTvLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTvNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlayStore();
                // Finishing right after startActivity leaves the store screen in front and drops
                // this prompt from the back stack.
                finish();
            }
        });
        mTvRequired.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlayStore();
                finish();
            }
        });

    }

    /**
     * Builds a market: link from this app's package name. If no activity handles it, startActivity
     * throws ActivityNotFoundException and the same details page is opened over https instead.
     */
    private void openPlayStore() {
        String appPackageName = AppUpdate.this.getPackageName(); // getPackageName() from Context or Activity object
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            // no Play Store app installed, fall back to the web page
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
