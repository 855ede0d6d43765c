package com.zaltelor.simpletexts.texts.model;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class ChatRecord {
    private final String fname;
    private final String lname;
    private final String email;
    private final String gndr;
    private final String number;
    private final String uname;

    public ChatRecord(String userId, String userFullName, String userName, String lastText, String status, String type) {
        this.fname = userId;
        this.lname = userFullName;
        this.email = userName;
        this.gndr = lastText;
        this.number = status;
        this.uname = type;
    }

    public String getFname() {
        return fname;
    }

    public String getLname() {
        return lname;
    }

    public String getEmail() {
        return email;
    }

    public String getGndr() {
        return gndr;
    }

    public String getNumber() {
        return number;
    }

    public String getUname() {
        return uname;
    }
}
