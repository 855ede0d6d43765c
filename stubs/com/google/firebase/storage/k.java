// Stand-in for Firebase Storage StorageMetadata under its minified name k (the result type of getMetadata()).
package com.google.firebase.storage;

public class k extends StorageMetadata {
    k(long size) {
        super(size);
    }
}
