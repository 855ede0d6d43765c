package com.zaltelor.simpletexts.texts.home;

import com.google.android.gms.tasks.OnSuccessListener;

import com.google.firebase.storage.FileDownloadTask;

/**
 * Given to the avatar download task in DownloadSuccessListener. It raises avatarLookups and adds or
 * replaces the partner's row with the downloaded file.
 */
class UploadSuccessListener implements OnSuccessListener<FileDownloadTask.TaskSnapshot> {
    final DownloadSuccessListener downloadListener;

    UploadSuccessListener(DownloadSuccessListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
        downloadListener.chatListener.fragment.avatarLookups++;

        downloadListener.chatListener.fragment.addMessageRecord(downloadListener.chatListener.fragment.refuser, downloadListener.peerId, downloadListener.content, downloadListener.messageId, downloadListener.status, downloadListener.senderId, downloadListener.file);
    }
}
