package com.zaltelor.simpletexts.texts.model;

import com.google.firebase.database.j_2;

@j_2
public class ChatRecord {

    public ChatRecord(String userId, String userFullName, String userName, String lastText, String status, String type) {
    }
}
