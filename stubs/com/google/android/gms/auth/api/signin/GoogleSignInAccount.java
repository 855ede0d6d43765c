// Stand-in for Google Sign-In GoogleSignInAccount: a signed-in account, with an id token derived from its e-mail.
package com.google.android.gms.auth.api.signin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleSignInAccount {
    private static final Map<String, GoogleSignInAccount> ISSUED = new ConcurrentHashMap<>();
    private final String email, displayName, idToken;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
        idToken = UUID.nameUUIDFromBytes(("id-token:" + email).getBytes(StandardCharsets.UTF_8)).toString();
        ISSUED.put(idToken, this);
    }

    // Plays Google's token check: the account an id token was issued for, or null.
    public static GoogleSignInAccount issued(String idToken) {
        return ISSUED.get(idToken);
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
