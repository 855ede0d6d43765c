/*
 * Handles the avatar metadata lookup started in ChatListener.onChildAdded. It stores the remote
 * size and reuses the cached picture when the lengths match. Otherwise it downloads the picture
 * over the cached file and leaves the row to UploadSuccessListener once that download succeeds.
 */
package com.zaltelor.simpletexts.texts.home;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageTask;

import java.io.File;
import java.io.IOException;

class DownloadSuccessListener implements OnSuccessListener<StorageMetadata> {
    final ChatListener chatListener;
    /**
     * One-slot array shared with ChatListener; onSuccess writes the remote size into slot 0.
     */
    final Long[] sizes;
    final File file;
    final String peerId;
    final String content;
    final String messageId;
    final String status;
    final String senderId;

    DownloadSuccessListener(
            ChatListener chatListener,
            Long[] sizes,
            File file,
            String peerId,
            String content,
            String messageId,
            String status,
            String senderId
    ) {
        this.chatListener = chatListener;
        this.sizes = sizes;
        this.file = file;
        this.peerId = peerId;
        this.content = content;
        this.messageId = messageId;
        this.status = status;
        this.senderId = senderId;
    }

    @Override
    public void onSuccess(StorageMetadata metadata) {
        sizes[0] = metadata.getSizeBytes();
        // Counted before either branch, so ChatListener's own immediate add is skipped when this
        // has already run.
        chatListener.fragment.avatarLookups++;
        // reuse the cached picture only when it matches the stored size
        if (file.exists() && file.length() > 0L && file.length() == sizes[0]) {
            // Example: a remote size of 2048 and a cached length of 2048 reuse the file with no
            // download. A cached length of 1024 goes to the download below.
            chatListener.fragment.addMessageRecord(chatListener.fragment.refuser, peerId, content, messageId, status, senderId, file);
        } else {
            try {
                // A cached file of the wrong size (an older picture) is downloaded over.
                if (isInsideDirectory(chatListener.fragment.path, file) && (file.exists() || file.createNewFile())) {
                    StorageTask refDownload = chatListener.fragment.refpic.child(peerId).getFile(file);
                    refDownload.addOnSuccessListener(new UploadSuccessListener(this));
                    refDownload.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // A failed download is only logged, so no row comes from this
                            // listener.
                            Crashlytics.log(e.getLocalizedMessage());
                        }
                    });
                }
            } catch (IOException e) {
                // An IOException from createNewFile is only printed, so no download and no row
                // follow.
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
