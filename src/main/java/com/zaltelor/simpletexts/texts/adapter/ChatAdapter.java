/*
 * Binds chat messages, each held as a String array, into rows of a RecyclerView, choosing per row
 * between the from and to holders and between a text, image, video or file bubble. getItemViewType
 * maps sender and message type to one of eight view types, onCreateViewHolder makes the matching
 * holders visible in a freshly inflated chat_row, and onBindViewHolder reads those visibilities
 * back to decide what to fill. Images, videos and files are looked up under the app's files
 * directory and, when missing or empty, fetched from Firebase Storage under img_send; a freshly
 * downloaded image is passed to decryption before display. Bitmap work runs on background threads
 * and is posted back through the activity's UI thread, and the static downloading set stops a
 * rebound row from starting a second download of the same image or video.
 */
package com.zaltelor.simpletexts.texts.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageTask;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.OnProgressListener;
import com.zaltelor.simpletexts.texts.R;
import com.zaltelor.simpletexts.texts.encryption;
import com.zaltelor.simpletexts.texts.image_viewer;
import com.zaltelor.simpletexts.texts.messaging.main;
import com.zaltelor.simpletexts.texts.video_viewer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> implements View.OnClickListener {
    /**
     * Used for the files and cache directories, shared preferences, resources and starting every
     * viewer activity.
     */
    private Context mContext;
    /**
     * Each entry is read by index: 0 sender id, 2 send status, 3 message type, 4 body, 5 reply
     * text, 6 message id, which is also formatted as a millisecond timestamp. The list is held by
     * reference, so getItemCount follows changes made to it elsewhere.
     */
    private List<String[]> mMessages;
    /**
     * Width in pixels from which bubble sizes derive: text and reply bubbles are capped at 75% of
     * it, image and video slots are squares of 75% of it, and image bitmaps are resized to exactly
     * this width.
     */
    private int bubbleWidth;
    /**
     * Used only to post decoded bitmaps back to the UI thread through runOnUiThread.
     */
    private Activity activity;
    /**
     * ownerId and friendId build the storage path of file attachments, and friendId also names
     * their local folder; chatType is only checked for a pchat prefix when opening the image
     * viewer.
     */
    private String ownerId, friendId, chatType;
    /** Files whose download runs now; a row bound again meanwhile leaves them to it. */
    private static final Set<String> downloading = new HashSet<>();

    public ChatAdapter(List<String[]> messages, int bubblewidth, Context context, main mainActivity, String ownerId, String friendId, String chatType) {
        mContext = context;
        mMessages = messages;
        bubbleWidth = bubblewidth;
        activity = mainActivity;
        this.ownerId = ownerId;
        this.friendId = friendId;
        this.chatType = chatType;
    }

    /**
     * Resolves both paths canonically, so "." and ".." segments and symbolic links are collapsed
     * before comparing, and accepts only paths strictly below the files directory. The trailing
     * separator makes a sibling such as files2/x fail and makes the files directory itself fail.
     * An IOException while resolving counts as outside.
     */
    private boolean isInFilesDir(File file) {
        try {
            String base = mContext.getFilesDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows an image message in view, either from a non-empty local copy or by downloading
     * img_send/storageRef into path + imgName, passing it through decryption and then displaying
     * it. path must end with a separator because the file name is joined by plain concatenation.
     * pBar is null for to-side rows; messageHolder is hidden when a path falls outside the files
     * directory or the download fails.
     */
    private void loadImage(final ImageView view, String path, final String imgName, final String storageRef, final ProgressBar pBar, final ConstraintLayout messageHolder) {
        // The first check requires the directory itself to lie inside the files directory (a child
        // "x" of it must resolve there), the second the final file, so an imgName whose ..
        // segments lead out hides the whole row.
        if (!isInFilesDir(new File(path, "x")) || !isInFilesDir(new File(path + imgName))) {
            messageHolder.setVisibility(View.GONE);
            return;
        }
        // mkdir creates only the last level, which is enough because path is built as
        // filesDir/<id>/ and the files directory already exists.
        if (!new File(path).exists()) {
            new File(path).mkdir();
        }
        final File file = new File(path + imgName);
        // A non-empty local file is shown directly; its bitmap is decoded off the UI thread only
        // to learn its aspect ratio for the resize.
        if (file.exists() && file.length() > 0L) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (bitmap != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RequestCreator creator = Picasso.get().load(file);
                                // The height keeps the bitmap's aspect ratio at the bubble width:
                                // bubbleWidth 400 and an 800x600 bitmap give a ratio of 800/600 ≈
                                // 1.333 and a height of 400/1.333 = 300 pixels. Without the float
                                // cast, integer division would make the ratio 1 and the height
                                // 400.
                                creator.resize(bubbleWidth, (int) (bubbleWidth / ((float) bitmap.getWidth() / bitmap.getHeight())));
                                creator.into(view);
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(mContext, image_viewer.class);
                                        intent.putExtra("name", file.getAbsolutePath());
                                        // Chats whose type starts with pchat pass an extra telling
                                        // the viewer so.
                                        if (chatType.startsWith("pchat")){
                                            intent.putExtra("pchat","pchat");
                                        }
                                        // NEW_TASK is added because the start goes through the
                                        // adapter's Context rather than through an Activity
                                        // method.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mContext.startActivity(intent);
                                    }
                                });
                                if (pBar != null) {
                                    pBar.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            }).start();
            return;
        }
        // A bind arriving while this path's download runs returns here, so a second task is not
        // started for the same file.
        if (downloading.contains(file.getPath())) {
            return;
        }
        // createNewFile is true for a missing file; the length test covers a file that exists but
        // is empty, and a non-empty one was already handled above.
        try {
            // An empty file is left by a download that failed or was cut short: fetch it again.
            if (file.createNewFile() || file.length() == 0L) {
                // The path is marked before the task starts and unmarked in both the success and
                // the failure listener, keeping the set in step with running tasks.
                downloading.add(file.getPath());
                // storageRef has the form first/second/name, so for a body A_B_1.jpg the object
                // img_send/A/B/A_B_1.jpg is written into filesDir/A/A_B_1.jpg.
                StorageTask downloadTask = FirebaseStorage.getInstance().getReference("img_send").child(storageRef).getFile(file);
                downloadTask.addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(FileDownloadTask.TaskSnapshot snapshot) {
                        if (pBar != null) {
                            pBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
                downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot snapshot) {
                        downloading.remove(file.getPath());
                        if (pBar != null) {
                            pBar.setVisibility(View.GONE);
                        }

                        // The key is stored under the other participant's id: the second part of the name when the current user sent the image
                        String key;
                        // For A_B_1.jpg, a signed-in user A reads the key stored under B, any
                        // other user the key stored under A. getUid is called on the current user
                        // without a null check, so a user must be signed in when a download
                        // completes.
                        if (imgName.split("_")[0].equals("" + FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                            key = mContext.getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE).getString(imgName.split("_")[1], "");
                        } else {
                            key = mContext.getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE).getString(imgName.split("_")[0], "");
                        }
                        // Decryption and display run only when the key preferences hold a value
                        // for that id; otherwise the file stays as it was downloaded and nothing
                        // is drawn.
                        if (!key.equals("")) {

                            // Reads the whole downloaded file into memory in one buffer sized from
                            // its length; an IOException is printed and leaves data as the empty
                            // array handed on to decryptToFile.
                            byte[] data = new byte[0];
                            try (FileInputStream fis = new FileInputStream(file)) {
                                data = new byte[(int) file.length()];
                                fis.read(data, 0, (int) file.length());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The bitmap decoded next is read from the same absolute path given to
                            // decryptToFile, so decoding follows decryption on that file.
                            encryption.decryptToFile(key,data, file.getAbsolutePath());

                            // Repeats the local branch's steps (decode for the ratio, resize, set
                            // the viewer click) once decryption has run.
                            new Thread(() -> {
                                final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                if (bitmap != null) {
                                    activity.runOnUiThread(() -> {
                                        RequestCreator creator = Picasso.get().load(file);
                                        creator.resize(bubbleWidth, (int) (bubbleWidth / ((float) bitmap.getWidth() / bitmap.getHeight())));
                                        creator.into(view);
                                        view.setOnClickListener(v -> {

                                            Intent intent = new Intent(mContext, image_viewer.class);
                                            intent.putExtra("name", file.getAbsolutePath());
                                            if (chatType.startsWith("pchat")){
                                                intent.putExtra("pchat","pchat");
                                            }
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            mContext.startActivity(intent);
                                        });

                                    });
                                }
                            }).start();

                        }
                    }
                });
                downloadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        // Deleting the partial file lets the next bind find it missing, create it
                        // again and retry the download.
                        downloading.remove(file.getPath());
                        file.delete();
                        messageHolder.setVisibility(View.GONE);
                        Log.e("texts", "onFailure: " + exception.getMessage() + "  " + exception.getCause());
                    }
                });
                return;
            }
            // Reached only when createNewFile returned false and the file had content, which the
            // earlier length check normally rules out.
            Toast.makeText(mContext, "File System Error", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any exception from creating the file or starting the task hides the row instead of
            // escaping from the bind.
            messageHolder.setVisibility(View.GONE);
            Log.e("texts", "setImage: " + e.getMessage());
        }
    }

    /**
     * Turns a file message's text view into a button that opens the file in an external app. The
     * local path is filesDir/friendId/name; a missing or empty file is fetched from
     * img_send/friendId/ownerId/<last path segment>. The background shows the state: dark gray
     * when the path is outside the files directory or setup throws, alternating grays while
     * downloading, white after a failed download, and the ripple drawable once the file is
     * present.
     */
    private void loadFileButton(String filePath, TextView fileButton) {
        try {
            final File file = new File("" + filePath);
            if (!isInFilesDir(file)) {
                fileButton.setBackgroundColor(Color.DKGRAY);
                return;
            }
            Log.d("texts", "checkfile: " + file.getAbsolutePath() + "  " + file.exists());
            // The result of createNewFile is not checked; an existing empty file goes straight to
            // the download like a missing one.
            if (!file.exists() || file.length() <= 0L) {
                file.createNewFile();
                Log.d("texts", "checkfile: " + friendId + "/" + ownerId + "/" + file.getName() + "  " + file.getAbsolutePath());
                StorageTask downloadTask = FirebaseStorage.getInstance().getReference("img_send").child(friendId).child(ownerId).child(file.getName()).getFile(file);
                downloadTask.addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(FileDownloadTask.TaskSnapshot snapshot) {
                        // Alternate the background colour as the download progresses
                        int progress = Math.round(((float) snapshot.getBytesTransferred() / snapshot.getTotalByteCount()) * 100.0f);
                        // For 520 of 1000 bytes, 0.52 × 100 rounds to 52, even, giving light gray;
                        // 510 of 1000 gives 51, odd, giving dark gray. A zero total makes the
                        // ratio NaN, which Math.round turns into 0, so light gray.
                        if (progress % 2 == 0) {
                            fileButton.setBackgroundColor(Color.LTGRAY);
                        } else {
                            fileButton.setBackgroundColor(Color.DKGRAY);
                        }
                    }
                });
                downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        fileButton.setBackground(mContext.getResources().getDrawable(R.drawable.rv_ripple));
                        fileButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The file is shared through the FileProvider authority as a
                                // content URI, and read permission on it is granted to the app
                                // that handles the intent.
                                Intent intent = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(mContext, "com.zaltelor.simpletexts.texts.provider", file));
                                PackageManager packageManager = mContext.getPackageManager();
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // Starting only when at least one activity resolves the intent
                                // avoids ActivityNotFoundException; for a file type with no viewer
                                // the tap does nothing.
                                List resInfo = packageManager.queryIntentActivities(intent, 0);
                                if (resInfo.size() > 0) {
                                    mContext.startActivity(intent);
                                }
                            }
                        });
                    }
                });
                downloadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        fileButton.setBackgroundColor(Color.WHITE);
                        Log.d("texts", "onFailure: " + e.getLocalizedMessage() + " " + e.getCause());
                    }
                });
                return;
            }

            // An existing non-empty file gets the same open-on-tap handler as a finished download,
            // without contacting storage.
            Log.d("texts", "checkfile: exists");
            fileButton.setBackground(mContext.getResources().getDrawable(R.drawable.rv_ripple));
            fileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(mContext, "com.zaltelor.simpletexts.texts.provider", file));
                    PackageManager packageManager = mContext.getPackageManager();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    List resInfo = packageManager.queryIntentActivities(intent, 0);
                    if (resInfo.size() > 0) {
                        mContext.startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception thrown during setup grays the button and logs its message to
            // Crashlytics.
            fileButton.setBackgroundColor(Color.DKGRAY);
            Crashlytics.log(e.getLocalizedMessage());
        }
    }

    /**
     * Shows a thumbnail for a video message and opens video_viewer on tap. Unlike loadImage, path
     * is the full file path and no decryption step runs: the downloaded bytes are used directly. A
     * local file longer than 10 bytes counts as present; otherwise img_send/<trimmed storageRef>
     * is downloaded while the downloading set holds the path.
     */
    private void loadVideo(final String path, String storageRef, final ImageView videoView, final ProgressBar pBar, final ConstraintLayout messageHolder) {
        final File file = new File(path);
        // Both the file and its directory must resolve inside the files directory; otherwise the
        // row is hidden before anything is created.
        if (!isInFilesDir(file) || !isInFilesDir(new File(file.getParent(), "x"))) {
            messageHolder.setVisibility(View.GONE);
            return;
        }
        if (file.exists() && file.length() > 10L) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // MINI_KIND asks for the small thumbnail; a null result leaves the view
                    // without a thumbnail and without a click handler.
                    final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                    if (bitmap != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pBar != null) {
                                    pBar.setVisibility(View.GONE);
                                }
                                videoView.setImageBitmap(bitmap);
                                videoView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Intent intent = new Intent(mContext, video_viewer.class);
                                        intent.putExtra("name", file.getAbsolutePath());
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mContext.startActivity(intent);
                                    }
                                });
                            }
                        });
                    }
                }
            }).start();
            return;
        }
        File parent = new File(file.getParent());
        if (!parent.exists()) {
            // A single mkdir is enough because the parent is filesDir/<id>, one level below an
            // existing directory.
            parent.mkdir();
        }
        if (downloading.contains(file.getPath())) {
            return;
        }
        try {
            if (file.createNewFile() || file.length() == 0L) {
                downloading.add(file.getPath());
                StorageTask downloadTask = FirebaseStorage.getInstance().getReference("img_send").child(storageRef.trim()).getFile(file);
                downloadTask.addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(FileDownloadTask.TaskSnapshot snapshot) {
                        if (pBar != null) {
                            pBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // The completion listener fires after success and after failure alike, so the path
                // always leaves the downloading set here; on failure the failure listener below
                // also runs.
                downloadTask.addOnCompleteListener(new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(Task<FileDownloadTask.TaskSnapshot> task) {
                        downloading.remove(file.getPath());
                        if (pBar != null) {
                            pBar.setVisibility(View.GONE);
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                                if (bitmap != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            videoView.setImageBitmap(bitmap);
                                            videoView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    Intent intent = new Intent(mContext, video_viewer.class);
                                                    intent.putExtra("name", file.getAbsolutePath());
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    mContext.startActivity(intent);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                });
                downloadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        // Removing the file lets the next bind recreate it through createNewFile
                        // and start the download again.
                        file.delete();
                        messageHolder.setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception e) {
            // Exceptions from creating the file or starting the task hide the row rather than
            // leaving the bind.
            messageHolder.setVisibility(View.GONE);
            Log.e("texts", "setVideo: " + e.getMessage());
        }
    }

    /**
     * Counts the list's current size.
     */
    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    /**
     * Fills a row whose holder visibilities were fixed in onCreateViewHolder: the visible outer
     * holder (from or to) and then the visible inner holder (text, image, else video) decide which
     * branch runs. Every bind sets and hides the timestamp and makes this adapter the click
     * listener of the chosen holder.
     */
    @Override
    public void onBindViewHolder(final ChatViewHolder viewHolder, final int position) {
        View view = viewHolder.rowView;
        String senderId = mMessages.get(position)[0];
        String messageBody = mMessages.get(position)[4];
        String replyBody = mMessages.get(position)[5];
        // Element 6 must parse as a long: it is both the id used in view tags and the
        // epoch-millisecond time formatted below, and a non-numeric value throws
        // NumberFormatException out of the bind.
        final long messageId = Long.parseLong(mMessages.get(position)[6]);
        TextView time = view.findViewById(R.id.cr_time);
        time.setText(DateFormat.getDateTimeInstance().format(Long.valueOf(messageId)));
        // The time view is tagged time<id> only when no view in the row carries the bare id tag
        // yet; onClick finds the time view through this tag.
        if (view.findViewWithTag(messageId) == null) {
            time.setTag("time" + messageId);
        }
        // Every bind starts with the time hidden, also on a recycled row whose time had been
        // toggled open.
        time.setVisibility(View.GONE);
        String fileName;
        String fileRef;
        ConstraintLayout messageHolder = view.findViewById(R.id.messageholder_from);
        // Types 0, 1, 2 and 6 make this holder visible at creation, so its visibility tells the
        // bind which side the row belongs to.
        if (messageHolder.getVisibility() == View.VISIBLE) {
            String imgURL = mContext.getCacheDir() + "/" + senderId + ".jpg";
            String imgAddr;
            messageHolder.setTag(messageId);
            messageHolder.setVisibility(View.VISIBLE);
            ConstraintLayout textHolder = view.findViewById(R.id.messageholder_from_text);
            ConstraintLayout imageHolder = view.findViewById(R.id.messageholder_from_image);
            ConstraintLayout videoHolder =view.findViewById(R.id.messageholder_from_video);
            TextView replyTextView;
            if (textHolder.getVisibility() == View.VISIBLE) {
                TextView textView = view.findViewById(R.id.crfrom);
                textHolder.setVisibility(View.VISIBLE);
                textView.setText(messageBody);
                // For example, bubbleWidth 600 caps the text bubble at 450 pixels.
                textHolder.setMaxWidth((int) (bubbleWidth * 0.75D));
                replyTextView=view.findViewById(R.id.replyfrom);
                // A reply field equal to the string "null" marks a message without reply; the
                // reply view is then cleared and hidden so a recycled row shows no leftover reply.
                if (!replyBody.equals("null")){
                    if (replyTextView!=null){
                        replyTextView.setVisibility(View.VISIBLE);
                        replyTextView.setText(replyBody);
                        replyTextView.setMaxWidth((int) (bubbleWidth * 0.75D));
                        // measure(0, 0) measures with unspecified size, giving each view's natural
                        // width; the reply is widened to the message's measured width when
                        // narrower, so it is never narrower than the message below it.
                        replyTextView.measure(0, 0);
                        textView.measure(0, 0);
                        if (replyTextView.getMeasuredWidth()<textView.getMeasuredWidth()){
                            replyTextView.setWidth(textView.getMeasuredWidth());
                        }
                    }
                }else {
                    replyTextView.setText("");
                    replyTextView.setVisibility(View.GONE);
                }
                // Only file rows, types 6 and 7, carry the "file" tag set in onCreateViewHolder;
                // their body is the file name looked up under filesDir/friendId.
                if (("" + textView.getTag()).equals("file")) {
                    Log.d("texts", "onBindViewHolder: a");
                    String filePath = mContext.getFilesDir() + "/" + friendId + "/" + messageBody.replace("", "");
                    Log.d("texts", "onBindViewHolder: " + filePath);
                    loadFileButton(filePath, textView);
                }
            } else if (imageHolder.getVisibility() == View.VISIBLE) {
                imageHolder.setVisibility(View.VISIBLE);
                ImageView imageView = view.findViewById(R.id.cr_from_image);
                ProgressBar pBar = view.findViewById(R.id.cr_from_image_pbar);
                imageView.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                // Image slots are square, 75% of the bubble width rounded down: 600 gives 450 by
                // 450, before loadImage resizes the bitmap itself.
                layoutParams.width = (int) Math.floor(bubbleWidth * 0.75D);
                layoutParams.height = (int) Math.floor(bubbleWidth * 0.75D);
                imageView.setLayoutParams(layoutParams);

                // The body must contain at least one underscore because parts[1] is read; the
                // first two parts form the storage folders and the first also names the local
                // folder. For A_B_7.jpg that is directory filesDir/A/ and storage reference
                // A/B/A_B_7.jpg.
                String[] parts = messageBody.split("_");
                imgURL = mContext.getFilesDir().getAbsolutePath() + "/" + parts[0] + "/";
                imgAddr = "" + parts[0] + "/" + parts[1] + "/" + messageBody;

                loadImage(imageView, imgURL, messageBody, imgAddr, pBar, messageHolder);
            } else {
                videoHolder.setVisibility(View.VISIBLE);
                ImageView imageView = view.findViewById(R.id.cr_from_video);
                ProgressBar pBar = view.findViewById(R.id.cr_from_video_pbar);
                imageView.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.width = (int) Math.floor(bubbleWidth * 0.75D);
                layoutParams.height = (int) Math.floor(bubbleWidth * 0.75D);
                imageView.setLayoutParams(layoutParams);

                String[] parts = messageBody.split("_");
                // From-side videos are kept locally under the first name part, e.g.
                // filesDir/A/A_B_7.mp4 for a body A_B_7.mp4.
                fileName = parts[0] + "/" + messageBody;
                fileRef = mContext.getFilesDir() + "/" + fileName;
                String firebaseRef = "" + parts[0] + "/" + parts[1] + "/" + messageBody;

                loadVideo(fileRef, firebaseRef, imageView, pBar, messageHolder);
            }
        } else {
            messageHolder = view.findViewById(R.id.messageholder_to);
            messageHolder.setTag(messageId);
            TextView status = view.findViewById(R.id.msgstat);
            String sentStatus = mMessages.get(position)[2];
            // Only the last message in the list shows its send status; the status view of every
            // other row is hidden, which also clears it from recycled rows.
            if (mMessages.size() - 1 == position) {
                status.setVisibility(View.VISIBLE);
                // Recognised status codes are swapped for their display text; any other value is
                // shown as it is.
                switch (sentStatus) {
                    case "NOTIFIED":
                        sentStatus = "";
                        break;
                    case "RECEIVED":
                        sentStatus = "";
                        break;
                    case "SEEN":
                        sentStatus = "";
                        break;
                    case "SENT":
                        sentStatus = "";
                        break;
                    default:
                        break;
                }
                status.setTag(messageId + "status");
                status.setText(sentStatus);
            }else{
                status.setVisibility(View.GONE);
            }
            messageHolder.setVisibility(View.VISIBLE);
            ConstraintLayout textHolder = view.findViewById(R.id.messageholder_to_text);
            ConstraintLayout imageHolder = view.findViewById(R.id.messageholder_to_image);
            ConstraintLayout videoHolder = view.findViewById(R.id.messageholder_to_video);
            if (textHolder.getVisibility() == View.VISIBLE) {
                TextView textView = view.findViewById(R.id.crto);
                textHolder.setVisibility(View.VISIBLE);
                textView.setText(messageBody);
                textHolder.setMaxWidth((int) (bubbleWidth * 0.75D));
                TextView replyTextView=view.findViewById(R.id.replyto);
                if (!replyBody.equals("null")){
                    if (replyTextView!=null){
                        replyTextView.setVisibility(View.VISIBLE);
                        replyTextView.setText(replyBody);
                        replyTextView.setMaxWidth((int) (bubbleWidth * 0.75D));
                        replyTextView.measure(0, 0);
                        textView.measure(0, 0);
                        if (replyTextView.getMeasuredWidth()<textView.getMeasuredWidth()){
                            replyTextView.setWidth(textView.getMeasuredWidth());
                        }
                    }
                }else {
                    replyTextView.setText("");
                    replyTextView.setVisibility(View.GONE);
                }
                if (("" + textView.getTag()).equals("file")) {
                    Log.d("texts", "onBindViewHolder: b");
                    String filePath = mContext.getFilesDir() + "/" + friendId + "/" + messageBody.replace("", "");
                    Log.d("texts", "onBindViewHolder: file " + filePath);
                    loadFileButton(filePath, textView);
                }
            } else if (imageHolder.getVisibility() == View.VISIBLE) {
                imageHolder.setVisibility(View.VISIBLE);
                ImageView imageView = view.findViewById(R.id.cr_to_image);
                imageView.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.width = (int) Math.floor(bubbleWidth * 0.75D);
                layoutParams.height = (int) Math.floor(bubbleWidth * 0.75D);
                imageView.setLayoutParams(layoutParams);

                String[] parts = messageBody.split("_");
                fileName = mContext.getFilesDir().getAbsolutePath() + "/" + parts[0] + "/";
                fileRef = "" + parts[0] + "/" + parts[1] + "/" + messageBody;

                // To-side rows have no progress bar, so loadImage receives null and skips every
                // progress update.
                loadImage(imageView, fileName, messageBody, fileRef, null, messageHolder);
            } else {
                videoHolder.setVisibility(View.VISIBLE);
                ImageView imageView = view.findViewById(R.id.cr_to_video);
                imageView.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.width = (int) Math.floor(bubbleWidth * 0.75D);
                layoutParams.height = (int) Math.floor(bubbleWidth * 0.75D);
                imageView.setLayoutParams(layoutParams);


                String[] parts = messageBody.split("_");
                // To-side videos are kept locally under the second name part, unlike the from
                // side: A_B_7.mp4 goes to filesDir/B/A_B_7.mp4, while the storage reference is
                // A/B/A_B_7.mp4 on both sides.
                fileName = parts[1] + "/" + messageBody;
                fileRef = mContext.getFilesDir() + "/" + fileName;
                String firebaseRef = "" + parts[0] + "/" + parts[1] + "/" + messageBody;

                loadVideo(fileRef, firebaseRef, imageView, null, messageHolder);
            }
        }
        // A tap on the holder toggles its time view through onClick, which reads the id tag set on
        // the holder above.
        messageHolder.setOnClickListener(this);
    }

    /**
     * One sender-id value selects the to-side types 3, 4, 5 and 7; every other sender id gets the
     * from-side types 0, 1, 2 or 6. Message type "0" maps to a text bubble, "1" to an image, "2"
     * to a video and any other value to a file row.
     */
    @Override
    public int getItemViewType(int position) {
        String senderId = mMessages.get(position)[0];
        String messageType = mMessages.get(position)[3];
        if (senderId.equals("")) {
            if (messageType.equals("0")) {
                return 3;
            } else if (messageType.equals("1")) {
                return 4;
            } else if (messageType.equals("2")) {
                return 5;
            } else {
                return 7;
            }
        }
        if (messageType.equals("0")) {
            return 0;
        }
        if (messageType.equals("1")) {
            return 1;
        }
        if (messageType.equals("2")) {
            return 2;
        }
        return 6;
    }

    /**
     * Inflates a new chat_row for every holder and makes one outer and one inner holder visible
     * for the view type, which onBindViewHolder later reads back. RecyclerView reuses a holder
     * only for rows of the same view type, so these visibilities stay valid across binds.
     */
    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_row, parent, false);
        switch (viewType) {
            case 0:
                view.findViewById(R.id.messageholder_from).setVisibility(View.VISIBLE);
                view.findViewById(R.id.messageholder_from_text).setVisibility(View.VISIBLE);
                break;
            case 1:
                view.findViewById(R.id.messageholder_from).setVisibility(View.VISIBLE);
                view.findViewById(R.id.messageholder_from_image).setVisibility(View.VISIBLE);
                break;
            case 2:
                view.findViewById(R.id.messageholder_from).setVisibility(View.VISIBLE);
                view.findViewById(R.id.messageholder_from_video).setVisibility(View.VISIBLE);
                break;
            case 3:
                view.findViewById(R.id.messageholder_to).setVisibility(View.VISIBLE);
                view.findViewById(R.id.messageholder_to_text).setVisibility(View.VISIBLE);
                break;
            case 4:
                view.findViewById(R.id.messageholder_to).setVisibility(View.VISIBLE);
                view.findViewById(R.id.messageholder_to_image).setVisibility(View.VISIBLE);
                break;
            case 5:
                view.findViewById(R.id.messageholder_to).setVisibility(View.VISIBLE);
                view.findViewById(R.id.messageholder_to_video).setVisibility(View.VISIBLE);
                break;
            case 6:
                view.findViewById(R.id.messageholder_from).setVisibility(View.VISIBLE);
                view.findViewById(R.id.messageholder_from_text).setVisibility(View.VISIBLE);
                view.findViewById(R.id.messageholder_from_text).setBackground(mContext.getResources().getDrawable(R.drawable.rv_ripple));
                // File rows get the ripple background, the "file" tag that onBindViewHolder
                // checks, no auto-linking so the file name is not turned into a link, and 10-pixel
                // padding.
                view.findViewById(R.id.crfrom).setTag("file");
                ((TextView) view.findViewById(R.id.crfrom)).setAutoLinkMask(0);
                view.findViewById(R.id.messageholder_from_text).setPadding(10, 10, 10, 10);
                break;
            // Type 7 and any other value land here, building a to-side file row.
            default:
                view.findViewById(R.id.messageholder_to).setVisibility(View.VISIBLE);
                view.findViewById(R.id.messageholder_to_text).setVisibility(View.VISIBLE);
                view.findViewById(R.id.messageholder_to_text).setBackground(mContext.getResources().getDrawable(R.drawable.rv_ripple));
                view.findViewById(R.id.crto).setTag("file");
                ((TextView) view.findViewById(R.id.crto)).setAutoLinkMask(0);
                view.findViewById(R.id.messageholder_to_text).setPadding(10, 10, 10, 10);
                break;
        }
        return new ChatViewHolder(view);
    }

    /**
     * Toggles the time view of a tapped holder: the holder's tag is the message id, and the time
     * view carrying the tag time<id> is searched from the root view. Taps on any other view, or a
     * missing time view, change nothing.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.messageholder_from || view.getId() == R.id.messageholder_to) {
            String id = "" + view.getTag();
            TextView time = view.getRootView().findViewWithTag("time" + id);
            if (time != null) {
                if (time.getVisibility() == View.GONE) {
                    time.setVisibility(View.VISIBLE);
                } else {
                    time.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Keeps the row's root view; onBindViewHolder looks up every child through it with
     * findViewById on each bind.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder {
        private View rowView;

        ChatViewHolder(View v) {
            super(v);
            rowView = v;
        }
    }
}
