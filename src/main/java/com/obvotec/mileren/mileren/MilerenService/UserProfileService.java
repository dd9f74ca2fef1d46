/*
 * Answers sign-in questions for the rest of the app by reading and writing the user through the
 * application's RealmDB. It keeps no copy of its own, so every call goes to storage, and signIn is
 * the only write.
 */
package com.obvotec.mileren.mileren.MilerenService;

import com.obvotec.mileren.mileren.Data.User.UserProfile;
import com.obvotec.mileren.mileren.MilerenApplication;
import com.obvotec.mileren.mileren.services.AuthenticatorService.SignInResponse;

/**
 * The signed-in user, kept through the app's RealmDB.
 */
public class UserProfileService {
    private final MilerenApplication app;

    public UserProfileService(MilerenApplication app) {
        this.app = app;
    }

    public boolean isSignedIn() {
        // Signed in means a stored sign-in response exists; the stored profile is not consulted.
        return getUserFromRealm() != null;
    }

    public SignInResponse getUserFromRealm() {
        return app.getRealmDB().getUser();
    }

    public UserProfile getUserProfileFromRealm() {
        return app.getRealmDB().getUserProfile();
    }

    public void signIn(SignInResponse user, UserProfile userProfile) {
        app.getRealmDB().saveUser(user, userProfile);
    }
}
