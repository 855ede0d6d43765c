// Stand-in for Firebase Auth FirebaseUser: a signed-in user, whose uid is derived from the e-mail or phone number.
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {
    private final String uid, email, phoneNumber, displayName;

    FirebaseUser(String email, String phoneNumber, String displayName) {
        String key = email != null ? email : phoneNumber;
        uid = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getDisplayName() {
        return displayName;
    }
}
