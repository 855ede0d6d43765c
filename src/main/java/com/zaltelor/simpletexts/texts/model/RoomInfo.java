package com.zaltelor.simpletexts.texts.model;

public class RoomInfo {
    private final String from;
    private final String to;
    private final String status;
    private final String message;
    private final String reply;
    private final int tv;
    private final String encrypted;

    public RoomInfo(String ownerId, String id, String key, String title, int count) {
        this(ownerId, id, key, title, null, count, null);
    }


    public RoomInfo(String ownerId, String id, String key, String title, int count, String status) {
        this(ownerId, id, key, title, null, count, status);
    }


    public RoomInfo(String ownerId, String id, String lastText, String title, String key, int count) {
        this(ownerId, id, lastText, title, key, count, null);
    }


    public RoomInfo(String ownerId, String id, String lastText, String title, String key, int count, String status) {
        this.from = ownerId;
        this.to = id;
        this.status = lastText;
        this.message = title;
        this.reply = key;
        this.tv = count;
        this.encrypted = status;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getReply() {
        return reply;
    }

    public int getTv() {
        return tv;
    }

    public String getEncrypted() {
        return encrypted;
    }
}
