/*
 * Shows the terms and conditions, rendered from an HTML string resource, on a screen colored by
 * AppCssColors keys, and records the user's acceptance. The only way to leave the screen is the
 * button. It stores the accepted flag in SharedPrefsData and then finishes, because onBackPressed
 * is overridden to do nothing.
 */
package com.mellabex.driverslibrary;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellabex.driverslibrary.utils.AppCssColors;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

public class TermsAndConditionsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.terms_and_conditions);

        ((RelativeLayout) findViewById(R.id.mainRL)).setBackgroundColor(AppCssColors.getColor(
                "screen_background_color", this));

        ((RelativeLayout) findViewById(R.id.titleRL)).setBackgroundColor(AppCssColors.getColor(
                "navigation_bar_color", this));

        ((TextView) findViewById(R.id.terms_and_conditionsTV))
                .setText(Html.fromHtml(getString(R.string.terms_and_conditions)));

        ((Button) findViewById(R.id.terms_and_conditionsB)).setBackgroundColor(
                AppCssColors.getColor("action_button_color", this));

        ((Button) findViewById(R.id.terms_and_conditionsB)).setTextColor(AppCssColors.getColor(
                "action_button_text_color", this));

        ((Button) findViewById(R.id.terms_and_conditionsB)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is stored before finish; this is the only place on this screen where
                // acceptance is recorded.
                SharedPrefsData.setTermsAndConditionsAccepted(true);
                finish();
            }
        });
    }

    /**
     * The body is empty and super is not called, so Back does nothing and the user must press the
     * accept button to leave.
     */
    @Override
    public void onBackPressed() {
    }
}
