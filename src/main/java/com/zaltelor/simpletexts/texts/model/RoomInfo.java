/*
 * Immutable message entry holding the sender, receiver, status, text, an optional reply, a numeric
 * type and an encryption marker. The three shorter constructors delegate to the seven-argument one
 * and pass null for whichever of reply and encrypted they leave out. When Firebase maps it, the
 * getters give the keys from, to, status, message, reply, tv and encrypted.
 */
package com.zaltelor.simpletexts.texts.model;

public class RoomInfo {
    private final String from;
    private final String to;
    private final String status;
    private final String message;
    private final String reply;
    /**
     * Stores the constructor's type argument and exposes it under the name tv.
     */
    private final int tv;
    /**
     * Null unless one of the constructors taking encrypted was used.
     */
    private final String encrypted;

    public RoomInfo(String senderId, String receiverId, String status, String message, int type) {
        this(senderId, receiverId, status, message, null, type, null);
    }


    public RoomInfo(String senderId, String receiverId, String status, String message, int type, String encrypted) {
        this(senderId, receiverId, status, message, null, type, encrypted);
    }


    /**
     * Has six parameters like the overload above, but the String reply comes before the int type;
     * that order is what tells a call to this constructor apart from one that ends in the String
     * encrypted.
     */
    public RoomInfo(String senderId, String receiverId, String status, String message, String reply, int type) {
        this(senderId, receiverId, status, message, reply, type, null);
    }


    public RoomInfo(String senderId, String receiverId, String status, String message, String reply, int type, String encrypted) {
        this.from = senderId;
        this.to = receiverId;
        this.status = status;
        this.message = message;
        this.reply = reply;
        this.tv = type;
        this.encrypted = encrypted;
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
