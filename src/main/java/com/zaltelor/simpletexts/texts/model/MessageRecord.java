/*
 * Immutable value for one chat message: the peer's name and id, the text, a timestamp string, a
 * combined status-and-sender string and an attached File. The constructor stores each argument as
 * given and the getters return them unchanged. The class neither parses the combined string nor
 * checks the file.
 */
package com.zaltelor.simpletexts.texts.model;

import java.io.File;

public class MessageRecord {
    private final String peerName;
    private final String text;
    private final String peerId;
    private final String timestamp;
    private final String statusAndSenderId;
    private final File file;

    public MessageRecord(String peerName, String text, String peerId, String timestamp, String statusAndSenderId, File file) {
        this.peerName = peerName;
        this.text = text;
        this.peerId = peerId;
        this.timestamp = timestamp;
        this.statusAndSenderId = statusAndSenderId;
        this.file = file;
    }

    public File getFile() {
        return this.file;
    }

    public String getText() {
        return text;
    }

    public String getStatusAndSenderId() {
        return statusAndSenderId;
    }

    public String getPeerId() {
        return peerId;
    }

    public String getPeerName() {
        return peerName;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
