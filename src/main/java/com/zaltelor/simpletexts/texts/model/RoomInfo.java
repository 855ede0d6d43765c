package com.zaltelor.simpletexts.texts.model;

public class RoomInfo {

    public RoomInfo(String ownerId, String id, String key, String title, int count) {
    }


    public RoomInfo(String ownerId, String id, String key, String title, int count, String status) {
    }


    public RoomInfo(String ownerId, String id, String lastText, String title, String key, int count) {
    }


    public RoomInfo(String ownerId, String id, String lastText, String title, String key, int count, String status) {
    }
}
