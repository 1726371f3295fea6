/*
 * Shows the login form, filled in from SharedPrefsData, and on a click sends the credentials
 * through DoLoginTask, which calls ServerCommunications.login off the UI thread. A reply that
 * lists at least one vehicle connects the chat and opens the vehicle chooser with that list. An
 * empty or missing list instead shows the server's reason, or a fixed message, in showError's
 * dialog. The progress dialog in mDialog is made in onPreExecute and dismissed in onPostExecute,
 * both on the UI thread. The jump to HomeActivity for a driver already logged in comes after the
 * form is set up, so the form is ready when the user comes back to it.
 */
package com.mellabex.driverslibrary;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mellabex.driverslibrary.data.Contact;
import com.mellabex.driverslibrary.data.Vehicle;
import com.mellabex.driverslibrary.utils.AppCssColors;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.ChatUtils;
import com.mellabex.driverslibrary.utils.MyHttpResponse;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start. A driver already logged in goes straight to HomeActivity; otherwise the login
 * opens VehicleActivity with the driver's vehicles. This screen stays below them, so that the
 * logout paths return to it by finishing theirs.
 */
public class LoginActivity extends Activity {

    private EditText mUsername;
    private EditText mPassword;
    private CheckBox mSavePassword;
    private CheckBox mLoginAtBoot;
    /**
     * Shared with DoLoginTask: its onPreExecute creates this dialog and its onPostExecute
     * dismisses it.
     */
    private ProgressDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        findViewById(R.id.mainLL).setBackgroundColor(AppCssColors.getColor("screen_background_color", this));

        mUsername = (EditText) findViewById(R.id.username);
        mPassword = (EditText) findViewById(R.id.password);
        mSavePassword = (CheckBox) findViewById(R.id.savePassword);
        mLoginAtBoot = (CheckBox) findViewById(R.id.loginAtBoot);

        mUsername.setText(SharedPrefsData.getUsername());
        // The password field stays empty unless saving was chosen at the last login; the username
        // is always restored.
        if (SharedPrefsData.isPasswordSaved()) {
            mPassword.setText(SharedPrefsData.getPassword());
        }
        mSavePassword.setChecked(SharedPrefsData.isPasswordSaved());
        mLoginAtBoot.setChecked(SharedPrefsData.loginAtBoot());

        Button login = (Button) findViewById(R.id.btn_login);
        login.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
        login.setTextColor(AppCssColors.getColor("action_button_text_color", this));
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the username is trimmed. A username of spaces becomes "" and is refused,
                // while a password of spaces passes the empty check and is sent as typed.
                String username = mUsername.getText().toString().trim();
                String password = mPassword.getText().toString();
                if (username.equals("") || password.equals("")) {
                    showError(getString(R.string.login_empty_fields));
                    return;
                }
                // The boot choice is stored before the task runs, so it is kept even when the
                // login then fails; login() itself stores the save-password choice.
                SharedPrefsData.setLoginAtBoot(mLoginAtBoot.isChecked());
                new DoLoginTask(username, password, mSavePassword.isChecked()).execute();
            }
        });

        if (SharedPrefsData.isUserLoggedIn()) {
            startActivity(new Intent(this, HomeActivity.class));
        }
    }

    private void showError(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.login_error_title));
        dialog.setContentView(R.layout.loginerror);
        ((TextView) dialog.findViewById(R.id.errorContent)).setText(message);
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Dialog.show() throws when the activity's window is gone, as when the login reply arrives
        // after the screen has closed; the exception is logged instead of crashing the app.
        try {
            dialog.show();
        } catch (Exception e) {
            AppLogging.logDialogException(LoginActivity.this.getClass(), e);
        }
    }

    private class DoLoginTask extends AsyncTask<Void, Integer, MyHttpResponse> {

        private final String mUser;
        private final String mPass;
        private final boolean mSave;

        DoLoginTask(String username, String password, boolean savePassword) {
            mUser = username;
            mPass = password;
            mSave = savePassword;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(LoginActivity.this);
            mDialog.setMessage(getString(R.string.msg_connecting_short));
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);
            try {
                mDialog.show();
            } catch (Exception e) {
                AppLogging.logDialogException(LoginActivity.this.getClass(), e);
            }
        }

        @Override
        protected MyHttpResponse doInBackground(Void... params) {
            // Runs on a worker thread. login never returns null, so onPostExecute reads the
            // response without a check.
            return ServerCommunications.login(LoginActivity.this, mUser, mPass, mSave);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(MyHttpResponse response) {
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                AppLogging.logDialogException(LoginActivity.this.getClass(), e);
            }

            // payload is the ArrayList that login() built from the reply's "vehicles" array, or
            // null when the call failed. For example, a 401 leaves it null and ends in showError.
            ArrayList<Vehicle> vehicles = (ArrayList<Vehicle>) response.payload;
            if (vehicles != null && vehicles.size() > 0) {
                // The driver goes on line in the chat as the contact that the server gives with the login.
                try {
                    ChatUtils.setPrimaryUrl(SharedPrefsData.getChatUrl());
                    ChatUtils.setContact(new Contact(new JSONObject(response.getContent()).getJSONObject("messagingContact")));
                    ChatUtils.connect();
                } catch (JSONException | URISyntaxException e) {
                    AppLogging.logGeneralException(LoginActivity.class, e);
                }
                Intent intent = new Intent(LoginActivity.this, VehicleActivity.class);
                intent.putParcelableArrayListExtra(VehicleActivity.VEHICLES_LIST, vehicles);
                startActivity(intent);
            } else {
                // The server gives its reason as {"text": ...}.
                try {
                    // Empty content, or a reply without "text", throws JSONException and falls
                    // back to the fixed login_failed message.
                    showError(new JSONObject(response.getContent()).getString("text"));
                } catch (JSONException e) {
                    showError(getString(R.string.login_failed));
                }
            }
        }
    }
}
