/*
 * Immutable user profile made of six strings. When Firebase maps it, the property names come from
 * the getters: fname, lname, email, gndr, number and uname. These are the same keys
 * receive_message reads for a friend's name and username, and @IgnoreExtraProperties makes the
 * mapper skip database properties that have no matching member.
 */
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

    public ChatRecord(String firstName, String lastName, String email, String gender, String phoneNumber, String username) {
        this.fname = firstName;
        this.lname = lastName;
        this.email = email;
        this.gndr = gender;
        this.number = phoneNumber;
        this.uname = username;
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
