package com.zaltelor.simpletexts.texts.model;

import com.google.firebase.database.j_2;

@j_2
public class EmptyRecord {

    public EmptyRecord() {
    }
}
