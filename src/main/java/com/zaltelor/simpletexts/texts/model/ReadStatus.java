/*
 * Holds a friend's display name and id.
 */
package com.zaltelor.simpletexts.texts.model;

public class ReadStatus {
    private final String name;
    private final String friendId;

    /**
     * The status argument is accepted but not stored, so it cannot be read back.
     */
    public ReadStatus(String name, String status, String friendId) {
        this.name = name;
        this.friendId = friendId;
    }

    public String getFriendId() {
        return this.friendId;
    }

    public String getName() {
        return name;
    }
}
