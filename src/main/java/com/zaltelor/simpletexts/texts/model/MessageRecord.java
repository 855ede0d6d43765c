package com.zaltelor.simpletexts.texts.model;

import java.io.File;

public class MessageRecord {
    private final String sender;
    private final String text;
    private final String peerId;
    private final String timestamp;
    private final String statusAndSenderId;
    private final File file;

    public MessageRecord(String sender, String text, String peerId, String timestamp, String statusAndSenderId, File file) {
        this.sender = sender;
        this.text = text;
        this.peerId = peerId;
        this.timestamp = timestamp;
        this.statusAndSenderId = statusAndSenderId;
        this.file = file;
    }

    public File getFile() {
        return this.file;
    }

    public String getReceiver() {
        return text;
    }

    public String getTokenId() {
        return statusAndSenderId;
    }

    public String getText() {
        return peerId;
    }

    public String getSender() {
        return sender;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
