/*
 * Shows the driver's own profile, lets the driver edit first name, last name and phone, and
 * replaces the portrait with a camera photo that is cropped and uploaded. onCreate starts a
 * profile fetch on a background thread; its result fills the views and then starts a task that
 * asks the server for the portrait address, which is downloaded with RxJava and shown. Saving runs
 * an edit task that stores the new username and fetches the profile again on success. The tasks
 * share the activity's fields and check mActive before touching the UI, which onResume sets and
 * onPause clears.
 */
package com.mellabex.driverslibrary;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellabex.driverslibrary.data.DriverInfo;
import com.mellabex.driverslibrary.data.JobNotification;
import com.mellabex.driverslibrary.data.MyDb;
import com.mellabex.driverslibrary.utils.AppCssColors;
import com.mellabex.driverslibrary.utils.AppLogging;
import com.mellabex.driverslibrary.utils.MyHttpResponse;
import com.mellabex.driverslibrary.utils.ServerCommunications;
import com.mellabex.driverslibrary.utils.SharedPrefsData;
import com.mellabex.driverslibrary.utils.chat.UnReadInformerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DriverInfoActivity extends UnReadInformerActivity {


    /**
     * Profile written by DoGetDriverInfoTask on its background thread; null before the first fetch
     * ends and after any fetch that returns null, so the edit task checks it and display code runs
     * only when it is set.
     */
    private DriverInfo mDriver;
    /**
     * True while the edit form is shown, so onResume can restore the same view after the screen
     * was covered.
     */
    private boolean mEditing;
    /**
     * True only between an onResume that found no queued notification and the next onPause; each
     * task's onPostExecute returns early while it is false.
     */
    private boolean mActive;
    /** Set when a profile result was dropped while the screen was inactive; it is fetched again on resume. */
    private boolean mReloadProfile;
    /**
     * Progress dialog replaced by each fetch or edit task's onPreExecute; every dismiss acts on
     * whatever dialog the field holds at that moment.
     */
    private ProgressDialog mDialog;
    /**
     * Phone as sent by the last edit, with one leading zero removed; written on the background
     * thread and read in onPostExecute to build the stored username.
     */
    private String mPhone;

    /**
     * One instance passed to both the portrait address fetch and the portrait upload, so both
     * calls see the same two ids.
     */
    private PortraitDetails mPortraitDetails = new PortraitDetails();

    /**
     * Request codes that let onActivityResult tell the camera result from the crop result; any two
     * distinct values work.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 4758;
    /**
     * Media store entry created just before the camera starts; the camera writes the full photo
     * there and onActivityResult reads it back.
     */
    private Uri imageUri;
    private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 7458;
    /**
     * Bitmap from the camera or the crop step; the upload task compresses this field, and on
     * success the same bitmap is shown.
     */
    private Bitmap mReceivedPortrait;

    /**
     * The layout must be set before initBlinkButton and initUI look up views. The fetch task's
     * onPreExecute runs at once and shows the progress dialog, but its onPostExecute is posted to
     * the main thread and so cannot run until onCreate has returned and initUI has wired the
     * views.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.driver_info);

        initBlinkButton();

        new DoGetDriverInfoTask().execute();

        initUI();
    }

    public void onResume() {

        super.onResume();

        // A pending job notification sends the driver to the notifications screen with its
        // message, payload, data and sound flag as extras.
        JobNotification jobNotification = MyDb.getInstance().getNextNotification();

        // A queued job notification takes priority over this screen. The return skips setting
        // mActive, restoring the profile view and fetching a dropped profile again.
        if (jobNotification != null) {

            Intent intent = new Intent(this, NotificationsActivity.class);
            intent.putExtra("message", jobNotification.getMessage());
            intent.putExtra("payload", jobNotification.getPayload());
            intent.putExtra("data", jobNotification.getData());
            intent.putExtra("play_sound", jobNotification.getPlaySound());
            // NEW_TASK together with SINGLE_TOP reuses a notifications screen already on top
            // instead of stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            return;
        }

        // Only set once no notification is pending. While it stays false, every task's
        // onPostExecute returns early, so results that arrive while another screen covers this one
        // are dropped and never touch the UI; a dropped profile is fetched again here.
        mActive = true;

        // The flag is cleared before the task starts, so one dropped result leads to exactly one
        // new fetch.
        if (mReloadProfile) {
            mReloadProfile = false;
            new DoGetDriverInfoTask().execute();
        }

        // Restores whichever view was showing before the pause, because the layout itself does not
        // record the choice.
        if (mEditing) {
            showEditProfileView();
        } else {
            showProfileView();
        }
    }

    /**
     * Clearing the flag makes any task that finishes while paused drop its result: the profile
     * fetch marks itself for reload, the others are lost.
     */
    public void onPause() {

        super.onPause();

        mActive = false;
    }

    /**
     * Colors the screen and the buttons from named entries in AppCssColors and attaches the click
     * handlers; the cancel button keeps its layout colors. The screen starts on the read-only
     * profile view.
     */
    private void initUI() {

        RelativeLayout background = (RelativeLayout) findViewById(R.id.rlDriverInfoWrapper);
        background.setBackgroundColor(AppCssColors.getColor("screen_background_color", this));

        RelativeLayout topBar = (RelativeLayout) findViewById(R.id.titleRL);
        topBar.setBackgroundColor(AppCssColors.getColor("navigation_bar_color", this));

        Button back = (Button) findViewById(R.id.back);
        back.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
        back.setTextColor(AppCssColors.getColor("action_button_text_color", this));
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button updatePicture = (Button) findViewById(R.id.driverChange);
        updatePicture.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
        updatePicture.setTextColor(AppCssColors.getColor("action_button_text_color", this));
        updatePicture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // using native camera
                // start the image capture Intent

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");

                // Inserting an empty row first gives the camera a content Uri to write into;
                // ACTION_IMAGE_CAPTURE without EXTRA_OUTPUT would return only a small thumbnail.
                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        });

        Button editProfile = (Button) findViewById(R.id.editProfile);
        editProfile.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
        editProfile.setTextColor(AppCssColors.getColor("action_button_text_color", this));
        editProfile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Recorded so that onResume shows the form again after the screen returns.
                mEditing = true;

                showEditProfileView();
            }
        });

        Button cancelEditing = (Button) findViewById(R.id.cancelEditing);
        cancelEditing.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Leaves the edit fields as typed; they are refilled only when a profile fetch
                // succeeds.
                mEditing = false;

                showProfileView();
            }
        });

        Button saveProfile = (Button) findViewById(R.id.saveProfile);
        saveProfile.setBackgroundColor(AppCssColors.getColor("action_button_color", this));
        saveProfile.setTextColor(AppCssColors.getColor("action_button_text_color", this));
        saveProfile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The task reads the edit fields itself and leaves edit mode when its result
                // arrives.
                new DoEditDriverInfoTask().execute();
            }
        });

        showProfileView();
    }

    /**
     * Exactly one of the two containers is visible after this method or showProfileView.
     */
    private void showEditProfileView() {

        LinearLayout normalView = (LinearLayout) findViewById(R.id.normalView);
        LinearLayout editView = (LinearLayout) findViewById(R.id.editView);
        normalView.setVisibility(View.GONE);
        editView.setVisibility(View.VISIBLE);
    }

    private void showProfileView() {

        LinearLayout normalView = (LinearLayout) findViewById(R.id.normalView);
        LinearLayout editView = (LinearLayout) findViewById(R.id.editView);
        normalView.setVisibility(View.VISIBLE);
        editView.setVisibility(View.GONE);
    }

    /**
     * Two steps come back here. After a capture, the full photo is read from imageUri, written as
     * a JPEG file and handed to the system crop activity for a square 512 by 512 result. After the
     * crop, the bitmap is taken from the returned Uri or from the "data" extra and uploaded. A
     * cancelled step or a null bitmap shows the picture error dialog; an IOException while reading
     * the capture is only printed, with no dialog.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {

                try {
                    mReceivedPortrait = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    if (mReceivedPortrait != null) {

                        getRealPathFromURI(imageUri);

                        // Fixed file name on external storage, so each capture overwrites the
                        // previous temporary copy.
                        File cameraImage = new File(Environment.getExternalStorageDirectory().toString(), "DriverImage86.jpg");
                        FileOutputStream tmpFile;
                        try {
                            tmpFile = new FileOutputStream(cameraImage);
                            mReceivedPortrait.compress(Bitmap.CompressFormat.JPEG, 85, tmpFile);
                            tmpFile.flush();
                            tmpFile.close();

                            // setDataAndType replaces the Uri given to the constructor, so the
                            // crop activity reads the JPEG just written rather than the media
                            // store entry.
                            Intent cropIntent = new Intent("com.android.camera.action.CROP", imageUri);
                            cropIntent.setDataAndType(Uri.fromFile(cameraImage), "image/*");
                            // Equal aspect values with a 512 by 512 output ask for a square crop;
                            // return-data asks for the cropped bitmap in the "data" extra read
                            // further down.
                            cropIntent.putExtra("outputX", 512);
                            cropIntent.putExtra("outputY", 512);
                            cropIntent.putExtra("aspectX", 1);
                            cropIntent.putExtra("aspectY", 1);
                            cropIntent.putExtra("scale", true);
                            cropIntent.putExtra("return-data", true);
                            // If no activity handles the crop action, startActivityForResult
                            // throws; the catch below then uploads the camera bitmap uncropped.
                            startActivityForResult(cropIntent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
                        } catch (Exception e) {

                            AppLogging.logGeneralException(getClass(), e);

                            // fall back to uploading the uncropped image
                            new DoSendDriverPortraitTask().execute();
                        }
                    } else {
                        showErrorWithPicture();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                showErrorWithPicture();
            }
        } else if (requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                try {
                    // A returned Uri is preferred; otherwise the bitmap comes from the "data"
                    // extra. If reading the Uri throws, mReceivedPortrait still holds the camera
                    // bitmap from the capture step, so that one is uploaded.
                    if(data.getData()!=null) {
                        mReceivedPortrait = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                    }
                    else {
                        Bundle extras = data.getExtras();
                        mReceivedPortrait = (Bitmap) extras.get("data");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (mReceivedPortrait != null) {
                    new DoSendDriverPortraitTask().execute();
                } else {
                    showErrorWithPicture();
                }
            } else {
                showErrorWithPicture();
            }
        }
    }

    /**
     * Looks up the DATA column for the given content Uri and returns its value from the first row
     * of the result.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Error dialog for a failed or cancelled picture step, built on the same loginerror layout as
     * every other error dialog in this class; its OK button only closes it.
     */
    private void showErrorWithPicture() {
        final Dialog dialog = new Dialog(DriverInfoActivity.this);
        dialog.setTitle(getResources().getString(R.string.di_change_error_title));

        dialog.setContentView(R.layout.loginerror);

        TextView text = (TextView) dialog.findViewById(R.id.errorContent);
        text.setText(getResources().getString(R.string.di_change_error));

        Button dialogButton = (Button) dialog.findViewById(R.id.ok);
        dialogButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(this,
                AppCssColors.getColor("button_lightblue", this),
                AppCssColors.getColor("button_mediumblue", this)));
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    AppLogging.logDialogException(DriverInfoActivity.this.getClass(), e);
                }
            }
        });

        dialog.show();
    }

    /**
     * Copies mDriver into both the read-only labels and the edit fields, so callers must have a
     * non-null mDriver. The phone is shown as "+" prefix "-" number: prefix "1" and phone
     * "5551234" give "+1-5551234". The edit field gets only the number, because the prefix is not
     * editable here and the edit task sends the profile's prefix.
     */
    private void displayDriverInfo() {

        TextView name = (TextView) findViewById(R.id.name);
        TextView phone = (TextView) findViewById(R.id.phone);
        TextView company = (TextView) findViewById(R.id.company);
        TextView license = (TextView) findViewById(R.id.license);
        TextView vehicleMake = (TextView) findViewById(R.id.make);
        TextView vehicleModel = (TextView) findViewById(R.id.model);
        TextView vehiclePlate = (TextView) findViewById(R.id.plate);

        EditText nameEditFirst = (EditText) findViewById(R.id.nameFirstEdit);
        EditText nameEditLast = (EditText) findViewById(R.id.nameLastEdit);
        EditText phoneEdit = (EditText) findViewById(R.id.phoneEdit);

        TextView phone1Prefix = (TextView) findViewById(R.id.phone1Prefix);

        name.setText(mDriver.getDriverName());
        // String concatenation prints "null" in place of a missing prefix or number.
        phone.setText("+" + mDriver.getDriverPhonePrefix() + "-" + mDriver.getDriverPhone());
        nameEditFirst.setText(mDriver.getDriverFirstName());
        nameEditLast.setText(mDriver.getDriverLastName());
        phoneEdit.setText(mDriver.getDriverPhone());

        phone1Prefix.setText("+" + mDriver.getDriverPhonePrefix() + "-");

        company.setText(mDriver.getCompanyName());
        license.setText(mDriver.getLicenseNumber());
        vehicleMake.setText(mDriver.getVehicleMake());
        vehicleModel.setText(mDriver.getVehicleModel());
        vehiclePlate.setText(mDriver.getVehiclePlate());
    }

    /**
     * Opens the address on the io scheduler, decodes the stream and delivers the bitmap on the
     * main thread to the portrait ImageView. An IOException emits null and returns before
     * onCompleted, and onErrorReturn turns any other failure into null, so a failed or undecodable
     * download clears the image instead of ending with an error. The finally block disconnects in
     * every case.
     */
    private void displayDriverPortrait(final String src) {

        Observable.create(new Observable.OnSubscribe<Bitmap>() {

            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {

                Bitmap bitmap = null;
                HttpURLConnection httpURLConnection = null;

                try {
                    URL url = new URL(src);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.connect();
                    InputStream input = httpURLConnection.getInputStream();
                    // decodeStream returns null for data that is not an image, which also clears
                    // the ImageView.
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    subscriber.onNext(bitmap);
                } catch (IOException e) {
                    subscriber.onNext(null);
                    return;
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }

                subscriber.onCompleted();
            }
        }).onErrorReturn(new Func1<Throwable, Bitmap>() {

            @Override
            public Bitmap call(Throwable throwable) {
                return null;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {

                    @Override
                    public void call(Bitmap img) {

                        ImageView imageView = (ImageView) findViewById(R.id.driverImage);
                        imageView.setImageBitmap(img);
                    }
                });
    }

    /**
     * Shows a bitmap already held in memory, with no network call.
     */
    private void displayDriverPortrait(final Bitmap img) {

        ImageView imageView = (ImageView) findViewById(R.id.driverImage);
        imageView.setImageBitmap(img);
    }

    /**
     * Loads the profile: onPreExecute shows a cancelable progress dialog, doInBackground fetches
     * into mDriver, and onPostExecute fills the views and starts the portrait fetch, or shows an
     * error dialog when the fetch returned null.
     */
    private class DoGetDriverInfoTask extends AsyncTask<Void, Integer, Void> {

        protected void onPreExecute() {

            mDialog = new ProgressDialog(DriverInfoActivity.this);
            mDialog.setMessage(getString(R.string.di_retrieving));

            // showing indeterminate progress bar
            mDialog.setIndeterminate(true);

            // showing cancel option to the progess bar
            mDialog.setCancelable(true);

            // Showing a dialog can throw when the window is no longer valid; the exception is
            // logged instead of crashing the screen.
            try {
                mDialog.show();
            } catch (Exception e) {
                AppLogging.logDialogException(DriverInfoActivity.this.getClass(), e);
            }
        }

        protected Void doInBackground(Void... params) {

            // Assigned directly, so a failed fetch replaces an earlier profile with null.
            mDriver = ServerCommunications.getDriverInfo(DriverInfoActivity.this);

            return null;
        }

        protected void onPostExecute(Void result) {

            try {
                mDialog.dismiss();
            } catch (Exception e) {
                AppLogging.logDialogException(DriverInfoActivity.this.getClass(), e);
            }

            // The dialog is dismissed before this check so it does not stay up; a result dropped
            // here is fetched again by the next onResume.
            if (!mActive) {
                mReloadProfile = true;
                return;
            }

            if (mDriver != null) {

                displayDriverInfo();

                // The portrait address is requested only after the profile loaded.
                new DoGetDriverPortraitTask().execute();

            } else {
                final Dialog dialog = new Dialog(DriverInfoActivity.this);
                dialog.setTitle(getResources().getString(R.string.err_driver_title));

                dialog.setContentView(R.layout.loginerror);

                TextView text = (TextView) dialog.findViewById(R.id.errorContent);
                text.setText(getResources().getString(R.string.err_driver));

                Button dialogButton = (Button) dialog.findViewById(R.id.ok);
                dialogButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(DriverInfoActivity.this,
                        AppCssColors.getColor("button_lightblue", DriverInfoActivity.this),
                        AppCssColors.getColor("button_mediumblue", DriverInfoActivity.this)));
                // if button is clicked, close the custom dialog
                dialogButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            AppLogging.logDialogException(DriverInfoActivity.this.getClass(), e);
                        }
                    }
                });

                try {
                    dialog.show();
                } catch (Exception e) {
                    AppLogging.logDialogException(DriverInfoActivity.this.getClass(), e);
                }
            }
        }
    }

    /**
     * Sends the edited name and phone: doInBackground builds the request from the edit fields, and
     * onPostExecute leaves edit mode, then either stores the new username and fetches the profile
     * again or shows an error that includes the server's reason when it gives one.
     */
    private class DoEditDriverInfoTask extends AsyncTask<Void, Integer, MyHttpResponse> {

        protected void onPreExecute() {

            mDialog = new ProgressDialog(DriverInfoActivity.this);
            mDialog.setMessage(getString(R.string.di_updating));

            // showing indeterminate progress bar
            mDialog.setIndeterminate(true);

            // showing cancel option to the progess bar
            mDialog.setCancelable(true);

            try {
                mDialog.show();
            } catch (Exception e) {
                AppLogging.logDialogException(DriverInfoActivity.this.getClass(), e);
            }
        }

        protected MyHttpResponse doInBackground(Void... params) {

            EditText nameEditFirst = (EditText) findViewById(R.id.nameFirstEdit);
            EditText nameEditLast = (EditText) findViewById(R.id.nameLastEdit);
            EditText phoneEdit = (EditText) findViewById(R.id.phoneEdit);

            String firstName = nameEditFirst.getText().toString().trim();
            String lastName = nameEditLast.getText().toString().trim();
            mPhone = phoneEdit.getText().toString().trim();

            // Drops exactly one leading zero, since the prefix is sent apart: "0712345" becomes
            // "712345" and "00712" becomes "0712". An empty field stays empty.
            if (mPhone.length() > 0 && mPhone.charAt(0) == '0')
                mPhone = mPhone.substring(1);

            // Without a loaded profile there is no phone prefix to send: the edit fails as with no reply.
            if (mDriver == null)
                return null;

            return ServerCommunications.editDriverInfo(firstName, lastName, mPhone, mDriver.getDriverPhonePrefix());
        }

        protected void onPostExecute(MyHttpResponse response) {

            try {
                mDialog.dismiss();
            } catch (Exception e) {
                AppLogging.logDialogException(DriverInfoActivity.this.getClass(), e);
            }

            // Unlike the profile fetch, no reload flag is set, so an edit result that arrives
            // while paused is lost and the form keeps its mode.
            if (!mActive) {
                return;
            }

            // Edit mode ends whatever the outcome; on failure the typed values stay in the hidden
            // form.
            mEditing = false;

            showProfileView();

            String reason = null;

            // Status 200 or 201 counts as success. The username joins prefix and phone with no
            // separator: prefix "1" and phone "5551234" give "15551234". Fetching the profile
            // again makes the labels show what the server stored.
            if (response != null && (response.getStatusCode() == 200 || response.getStatusCode() == 201)) {

                SharedPrefsData.setUsername(mDriver.getDriverPhonePrefix() + mPhone);

                new DoGetDriverInfoTask().execute();

            } else {

                final Dialog dialog = new Dialog(DriverInfoActivity.this);
                dialog.setTitle(getResources().getString(R.string.di_editing_error_title));

                dialog.setContentView(R.layout.loginerror);

                TextView text = (TextView) dialog.findViewById(R.id.errorContent);

                // An error body is read as JSON and its "text" field, when present and non-empty,
                // is appended after the reason label. For content {"text":"Phone in use"} the
                // message becomes the base text, a space, the reason label, a space and "Phone in
                // use"; invalid JSON or no field leaves the base text only.
                try {
                    if (response != null) {

                        JSONObject object = new JSONObject(response.getContent());
                        if (object.has("text")) {
                            reason = object.getString("text");
                        }
                    }
                } catch (JSONException e) {
                    AppLogging.logGeneralException(DriverInfoActivity.this.getClass(), e);
                }

                text.setText(getResources().getString(R.string.di_editing_error) + ((reason == null || reason.equals("")) ? "" : " " + getResources().getString(R.string.di_editing_error_reason) + " " + reason));

                Button dialogButton = (Button) dialog.findViewById(R.id.ok);
                dialogButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(DriverInfoActivity.this,
                        AppCssColors.getColor("button_lightblue", DriverInfoActivity.this),
                        AppCssColors.getColor("button_mediumblue", DriverInfoActivity.this)));
                // if button is clicked, close the custom dialog
                dialogButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            AppLogging.logDialogException(DriverInfoActivity.this.getClass(), e);
                        }
                    }
                });

                try {
                    dialog.show();
                } catch (Exception e) {
                    AppLogging.logDialogException(DriverInfoActivity.this.getClass(), e);
                }
            }
        }
    }

    /**
     * Asks the server for the portrait address, with no progress dialog. A null result shows the
     * fetch error dialog, an empty string shows the no-picture dialog, and any other string is
     * downloaded and shown.
     */
    private class DoGetDriverPortraitTask extends AsyncTask<Void, Integer, String> {

        protected String doInBackground(Void... params) {

            return ServerCommunications.getDriverPortrait(mPortraitDetails);
        }

        protected void onPostExecute(String src) {

            // A result that arrives while paused is dropped and not fetched again until a new
            // profile fetch succeeds.
            if (!mActive) {
                return;
            }

            if (src != null) {

                if (src.equals("")) {

                    final Dialog dialog = new Dialog(DriverInfoActivity.this);
                    dialog.setTitle(getResources().getString(R.string.di_get_picture_empty_title));

                    dialog.setContentView(R.layout.loginerror);

                    TextView text = (TextView) dialog.findViewById(R.id.errorContent);
                    text.setText(getResources().getString(R.string.di_get_picture_empty));

                    Button dialogButton = (Button) dialog.findViewById(R.id.ok);
                    dialogButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(DriverInfoActivity.this,
                            AppCssColors.getColor("button_lightblue", DriverInfoActivity.this),
                            AppCssColors.getColor("button_mediumblue", DriverInfoActivity.this)));
                    // if button is clicked, close the custom dialog
                    dialogButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                AppLogging.logDialogException(DriverInfoActivity.this.getClass(), e);
                            }
                        }
                    });

                    try {
                        dialog.show();
                    } catch (Exception e) {
                        AppLogging.logDialogException(DriverInfoActivity.this.getClass(), e);
                    }
                } else {

                    displayDriverPortrait(src);
                }
            } else {
                final Dialog dialog = new Dialog(DriverInfoActivity.this);
                dialog.setTitle(getResources().getString(R.string.di_get_picture_error_title));

                dialog.setContentView(R.layout.loginerror);

                TextView text = (TextView) dialog.findViewById(R.id.errorContent);
                text.setText(getResources().getString(R.string.di_get_picture_error));

                Button dialogButton = (Button) dialog.findViewById(R.id.ok);
                dialogButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(DriverInfoActivity.this,
                        AppCssColors.getColor("button_lightblue", DriverInfoActivity.this),
                        AppCssColors.getColor("button_mediumblue", DriverInfoActivity.this)));
                // if button is clicked, close the custom dialog
                dialogButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            AppLogging.logDialogException(DriverInfoActivity.this.getClass(), e);
                        }
                    }
                });

                try {
                    dialog.show();
                } catch (Exception e) {
                    AppLogging.logDialogException(DriverInfoActivity.this.getClass(), e);
                }
            }
        }
    }

    /**
     * Uploads mReceivedPortrait and on success shows it locally without downloading it again.
     */
    private class DoSendDriverPortraitTask extends AsyncTask<Void, Integer, Boolean> {

        protected Boolean doInBackground(Void... params) {

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so Bitmap.compress ignores the quality argument; the whole encoded
            // image is held in memory before sending.
            mReceivedPortrait.compress(Bitmap.CompressFormat.PNG, 0, out);
            byte[] buffer = out.toByteArray();

            return ServerCommunications.sendDriverPortrait(buffer, mPortraitDetails);
        }

        protected void onPostExecute(Boolean response) {

            if (!mActive) {
                return;
            }

            // Dismisses whatever progress dialog mDialog holds at this point, since this task
            // opens none of its own.
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                AppLogging.logDialogException(DriverInfoActivity.this.getClass(), e);
            }

            if (response) {

                displayDriverPortrait(mReceivedPortrait); // just display the newly sent picture

            } else {

                final Dialog dialog = new Dialog(DriverInfoActivity.this);
                dialog.setTitle(getResources().getString(R.string.di_send_picture_error_title));

                dialog.setContentView(R.layout.loginerror);

                TextView text = (TextView) dialog.findViewById(R.id.errorContent);
                text.setText(getResources().getString(R.string.di_send_picture_error));

                Button dialogButton = (Button) dialog.findViewById(R.id.ok);
                dialogButton.setBackgroundDrawable(AppCssColors.selectorBackgroundColor(DriverInfoActivity.this,
                        AppCssColors.getColor("button_lightblue", DriverInfoActivity.this),
                        AppCssColors.getColor("button_mediumblue", DriverInfoActivity.this)));
                // if button is clicked, close the custom dialog
                dialogButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            AppLogging.logDialogException(DriverInfoActivity.this.getClass(), e);
                        }
                    }
                });

                try {
                    dialog.show();
                } catch (Exception e) {
                    AppLogging.logDialogException(DriverInfoActivity.this.getClass(), e);
                }
            }
        }
    }

    /**
     * Two nullable portrait ids, both null at first; the single instance in mPortraitDetails is
     * handed to both server calls that deal with the portrait.
     */
    public class PortraitDetails {

        public Integer portraitAssetId = null;
        public Integer portraitVersionId = null;
    }
}
