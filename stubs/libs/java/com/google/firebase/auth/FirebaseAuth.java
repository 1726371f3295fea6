// Stand-in for Firebase Authentication, a sign-in service that does not run here: signing in with
// a custom token always succeeds.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * The token is ignored here; Firebase verifies it.
     */
    public Task<Void> signInWithCustomToken(String token) {
        return new Task<>();
    }
}
