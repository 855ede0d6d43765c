package com.zaltelor.simpletexts.texts.model;

public class ReadStatus {
    private final String sender;
    private final String receiver;

    public ReadStatus(String sender, String status, String receiver) {
        this.sender = sender;
        this.receiver = receiver;
    }

    public String getReceiver() {
        return this.receiver;
    }

    public String getSender() {
        return sender;
    }
}
