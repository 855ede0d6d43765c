// Stand-in for Firebase Storage FirebaseStorage under its minified name e_2 (e_2.g() is FirebaseStorage.g()).
package com.google.firebase.storage;

public class e_2 extends FirebaseStorage {
    private e_2() {
    }
}
