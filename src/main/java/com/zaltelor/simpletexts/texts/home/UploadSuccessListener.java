package com.zaltelor.simpletexts.texts.home;

import c.a.b.b.h.g_2;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.d_2;

/**
 * Given to the avatar download task in DownloadSuccessListener. It raises tmloadg and adds or
 * replaces the partner's row with the downloaded file.
 */
class UploadSuccessListener implements g_2<d_2.a_2> {
    final DownloadSuccessListener downloadListener;

    UploadSuccessListener(DownloadSuccessListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public void a(d_2.a_2 taskSnapshot) {
        downloadListener.chatListener.fragment.tmloadg++;

        DatabaseReference refuser = downloadListener.chatListener.fragment.refuser;
        downloadListener.chatListener.fragment.addMessageRecord(refuser, downloadListener.peerId, downloadListener.content, downloadListener.tokenId, downloadListener.status, downloadListener.sender, downloadListener.file);
    }
}
