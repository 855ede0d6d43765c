package com.zaltelor.simpletexts.texts.home;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageTask;

import java.io.File;
import java.io.IOException;

/**
 * Reuses <cacheDir>/<peer>.jpg when its length equals sizes[0]; otherwise it downloads into that
 * file and UploadSuccessListener adds the row.
 */
class DownloadSuccessListener implements OnSuccessListener<StorageMetadata> {
    final ChatListener chatListener;
    /**
     * A one-element array created by ChatListener for each message.
     */
    final Long[] sizes;
    final File file;
    final String peerId;
    final String content;
    final String tokenId;
    final String status;
    final String sender;

    DownloadSuccessListener(
            ChatListener chatListener,
            Long[] sizes,
            File file,
            String peerId,
            String content,
            String tokenId,
            String status,
            String sender
    ) {
        this.chatListener = chatListener;
        this.sizes = sizes;
        this.file = file;
        this.peerId = peerId;
        this.content = content;
        this.tokenId = tokenId;
        this.status = status;
        this.sender = sender;
    }

    @Override
    public void onSuccess(StorageMetadata taskSnapshot) {
        sizes[0] = taskSnapshot.getSizeBytes();
        chatListener.fragment.tmloadg++;
        // reuse the cached picture only when it matches the stored size
        if (file.exists() && file.length() > 0L && file.length() == sizes[0]) {
            chatListener.fragment.addMessageRecord(chatListener.fragment.refuser, peerId, content, tokenId, status, sender, file);
        } else {
            try {
                // A cached file of the wrong size (an older picture) is downloaded over.
                if (isInsideDirectory(chatListener.fragment.path, file) && (file.exists() || file.createNewFile())) {
                    StorageTask refDownload = chatListener.fragment.refpic.child(peerId).getFile(file);
                    refDownload.addOnSuccessListener(new UploadSuccessListener(this));
                    refDownload.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Crashlytics.log(e.getLocalizedMessage());
                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean isInsideDirectory(String base, File file) {
        try {
            String basePath = new File(base).getCanonicalPath();
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
