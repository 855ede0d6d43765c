// Stand-in for Firebase Auth PhoneAuthCredential: a verification id with the code typed for it.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
    private final String verificationId, code;

    PhoneAuthCredential(String verificationId, String code) {
        super(null);
        this.verificationId = verificationId;
        this.code = code;
    }

    @Override
    FirebaseUser user() {
        String number = PhoneAuthProvider.numberFor(verificationId, code);
        return number == null ? null : new FirebaseUser(null, number, null);
    }
}
