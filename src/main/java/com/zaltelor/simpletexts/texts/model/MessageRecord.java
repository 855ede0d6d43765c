package com.zaltelor.simpletexts.texts.model;

import java.io.File;

public class MessageRecord {
    private final String sender;
    private final String text;
    private final String messaging;
    private final String timestamp;
    private final String tokenId;
    private final File file;

    public MessageRecord(String sender, String text, String messaging, String type, String tokenId, File path) {
        this.sender = sender;
        this.text = text;
        this.messaging = messaging;
        this.timestamp = type;
        this.tokenId = tokenId;
        this.file = path;
    }

    public File getFile() {
        return this.file;
    }

    public String getReceiver() {
        return text;
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getText() {
        return messaging;
    }

    public String getSender() {
        return sender;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
