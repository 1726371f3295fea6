/*
 * Keeps one process-wide holder that signs in to Firebase with a stored custom token. It attaches
 * a child listener to the logged-in user's notification node in the Realtime Database. The first
 * initialize call signs in and attaches the listener when sign-in completes, and later calls only
 * swap the listener. setListeners detaches the previous listener before attaching a new one, so at
 * most one listener set here is active.
 */
package com.mellabex.driverslibrary.notif;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.mellabex.driverslibrary.utils.SharedPrefsData;

public class FirebaseInstance {

    private static final String LOG_TAG = FirebaseInstance.class.toString();
    private static FirebaseInstance instance;
    private FirebaseAuth mAuth;
    private DatabaseReference mFirebaseDatabaseJobsReference;
    private ChildEventListener jobsChildEventListener;
    private Boolean isInitialised = false;

    public static FirebaseInstance getInstance() {
        if (instance == null) {
            instance = new FirebaseInstance();
        }
        return instance;
    }

    private FirebaseInstance() {
    }

    public void initialize(ChildEventListener childEventListener) {
        mAuth = FirebaseAuth.getInstance();
        // The flag is set right after the sign-in request, not on completion. A second call during
        // sign-in therefore attaches its listener at once, and the pending completion later
        // replaces it with the first listener.
        if (!isInitialised) {
            mAuth.signInWithCustomToken(SharedPrefsData.getFirebaseToken())
                    .addOnCompleteListener(task -> {
                        Log.d(LOG_TAG, "signInWithCustomToken:onComplete:" + task.isSuccessful());
                        setListeners(childEventListener);
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {

                        }
                    });
            isInitialised = true;
        } else {
            setListeners(childEventListener);
        }
    }

    private void setListeners(ChildEventListener childEventListener) {
        // Must run before the reference field is reassigned, because it detaches from the old
        // reference.
        deleteListeners();

        if (SharedPrefsData.isUserLoggedIn()) {
            jobsChildEventListener = childEventListener;
            mFirebaseDatabaseJobsReference = FirebaseDatabase.getInstance().getReference("/users/" + SharedPrefsData.getUserId() + "/driver/notification");
            mFirebaseDatabaseJobsReference.addChildEventListener(childEventListener);
        }
    }

    private void deleteListeners() {
        if (jobsChildEventListener != null) {
            mFirebaseDatabaseJobsReference.removeEventListener(jobsChildEventListener);
        }
    }

    public Boolean isInitialised() {
        return isInitialised;
    }
}
