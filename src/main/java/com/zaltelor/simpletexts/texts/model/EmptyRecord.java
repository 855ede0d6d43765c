/*
 * Carries no data, only a public no-argument constructor; @IgnoreExtraProperties lets Firebase
 * drop any properties in data mapped onto it.
 */
package com.zaltelor.simpletexts.texts.model;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class EmptyRecord {

    public EmptyRecord() {
    }
}
