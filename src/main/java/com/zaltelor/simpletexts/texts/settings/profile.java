/*
 * Shows the signed-in user's name, email and number from "users/<uid>" and manages their profile
 * picture. A picture comes from the camera (request 3) or a document picker (request 2), passes
 * through the crop library for an oval 1:1 crop and is previewed. The upload button then sends it
 * to Firebase Storage at "pimg/<uid>". The file "<cacheDir>/<uid>.jpg" serves as the local
 * picture: loadProfileImage shows it and downloads the stored copy when the file is missing, empty
 * or a different size. The URI fields carry files from onActivityResult to the upload, and uid
 * keys every database, storage and cache path.
 */
package com.zaltelor.simpletexts.texts.settings;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageTask;
import com.google.firebase.storage.UploadTask;
import com.zaltelor.simpletexts.texts.MainActivity;
import com.zaltelor.simpletexts.texts.R;
import com.zaltelor.simpletexts.texts.rhome;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class profile extends AppCompatActivity implements View.OnClickListener {

    private TextView firstNameView, lastNameView, emailView, numberView;
    private ImageView profileImage;
    private Dialog editDialog;
    private String uid, cameraPath;
    /**
     * resultUri is the cropped image that gets uploaded, and imageUri holds the same URI so the
     * completion handler can delete it. cameraUri marks the camera temp file so it can be removed
     * after upload.
     */
    private Uri imageUri, cameraUri, resultUri;
    private Button uploadButton;

    /**
     * The current user is read once, when the activity object is constructed. The null check in
     * onCreate decides whether uid is set at all.
     */
    private final FirebaseUser currentUser= FirebaseAuth.getInstance().getCurrentUser();
    private final DatabaseReference usersRef=FirebaseDatabase.getInstance().getReference("users");
    private final FirebaseStorage storage=FirebaseStorage.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sessionPref = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        String theme = sessionPref.getString("theme", "white");
        if (currentUser != null) {
            uid=currentUser.getUid();
        }else {
            // finish() does not leave onCreate, so MainActivity is still started and the rest of
            // the method still runs.
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
        // The theme must be applied before setContentView for the inflated views to use it.
        if (theme.equals("dark")) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.AppTheme);
        }
        setContentView(R.layout.settings_profile);
        Toolbar toolbar = findViewById(R.id.tlbar);
        setSupportActionBar(toolbar);
        firstNameView = findViewById(R.id.fname);
        lastNameView = findViewById(R.id.lname);
        emailView = findViewById(R.id.email);
        numberView = findViewById(R.id.number);
        ImageView editImg = findViewById(R.id.editimg);
        editImg.setOnClickListener(this);
        profileImage = findViewById(R.id.pimg);
        uploadButton = findViewById(R.id.upload);

        // The dialog is built once and reused. Its camera and gallery buttons route through
        // onClick just like the screen's own views.
        editDialog = new Dialog(this);
        editDialog.setContentView(R.layout.profile_dialog);
        Button dialogCameraBtn = editDialog.findViewById(R.id.profile_camera_button);
        dialogCameraBtn.setOnClickListener(this);
        Button dialogGalleryBtn = editDialog.findViewById(R.id.profile_gallery_button);
        dialogGalleryBtn.setOnClickListener(this);

        loadProfileImage();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause reports "OFFLINE" and onResume reports "ONLINE", so the status follows the
        // screen's visibility.
        rhome.setOnlineStatus("OFFLINE", uid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        rhome.setOnlineStatus("ONLINE", uid);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        rhome.setOnlineStatus("ONLINE", uid);
        // The user's record is read once on each start. Each field is cast to CharSequence, so the
        // stored values are expected to be strings. A null value clears its view.
        usersRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                firstNameView.setText((CharSequence)dataSnapshot.child("fname").getValue());
                lastNameView.setText((CharSequence)dataSnapshot.child("lname").getValue());
                emailView.setText((CharSequence)dataSnapshot.child("email").getValue());
                numberView.setText((CharSequence)dataSnapshot.child("number").getValue());

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // The upload case depends on resultUri, and the upload button only gets this listener in
        // onActivityResult after a successful crop.
        switch(v.getId()) {
            case R.id.editimg:
                editDialog.show();
                break;
            case R.id.profile_camera_button:
                openCamera();
                editDialog.dismiss();
                break;
            case R.id.profile_gallery_button:
                openGallery();
                editDialog.dismiss();
                break;
            case R.id.upload:
                uploadImage(resultUri);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // There are three request codes: the crop library's own code, 2 for the gallery and 3 for
        // the camera. Both pickers feed into the crop step, so only this first branch sets
        // resultUri and shows the upload button.
        if(requestCode==CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            if(resultCode == RESULT_OK){
                resultUri=CropImage.getActivityResult(data).getUri();
                imageUri = resultUri;

                profileImage.setImageURI(resultUri);
                uploadButton.setVisibility(View.VISIBLE);
                uploadButton.setOnClickListener(this);

            }else{
                // A cancelled or failed crop only logs the result code. The preview and any
                // earlier resultUri stay as they were.
                Crashlytics.log("image upload failed"+resultCode);
            }
        }
        else if(requestCode==2 && resultCode == RESULT_OK){
            if(data!=null) {
                CropImage.ActivityBuilder cropImage = CropImage.activity(data.getData());
                cropImage.setCropShape(CropImageView.CropShape.OVAL);
                cropImage.setAspectRatio(1, 1);
                cropImage.start(this);
            }

        }else if (requestCode == 3 && resultCode == RESULT_OK){
            // The camera wrote its output to the EXTRA_OUTPUT file, so the image location comes
            // from cameraPath rather than from data.
            CropImage.ActivityBuilder cropImage = CropImage.activity(Uri.parse(cameraPath));
            cropImage.setCropShape(CropImageView.CropShape.OVAL);
            cropImage.setAspectRatio(1, 1);
            cropImage.start(this);
            // cameraUri is remembered so the upload's completion handler can delete the temp
            // capture.
            cameraUri = Uri.parse(cameraPath);
        }
    }

    // Copies the picked image into the cache file used as the local profile picture.
    private void copyImageToCache(String path){
        // This path must match the one in loadProfileImage, because both treat this file as the
        // local profile picture.
        String cachePath =getApplicationContext().getCacheDir()+"/"+uid+".jpg";
        BufferedInputStream is = null;
        BufferedOutputStream os = null;
        try {
            is=new BufferedInputStream(new FileInputStream(path));
            // Passing false truncates any older cache copy instead of appending to it.
            os=new BufferedOutputStream(new FileOutputStream(cachePath, false));
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream. Only len bytes are written, because the last chunk
            // is usually shorter than 1024.
            while((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
        }catch (IOException e){
            e.printStackTrace();
        }finally {
            try {
                if(is!=null)
                    is.close();
                if(os!=null)
                    os.close();
                // The cache file is shown only after both streams close, so the view reads the
                // finished file.
                profileImage.setImageURI(Uri.fromFile(new File(cachePath)));
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // The button stays hidden until the next successful crop makes it visible again.
        uploadButton.setVisibility(View.GONE);
    }

    private void uploadImage(Uri uri){
        String path=uri.getPath();
        // putFile starts the upload right away. The synchronous copy on the next line finishes
        // before any listener runs on the main thread, so the cropped file still exists when it is
        // copied, ahead of its deletion in onComplete.
        StorageTask<UploadTask.TaskSnapshot> uploadTask = storage.getReference().child("pimg/"+uid).putFile(uri);
        copyImageToCache(path);
        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Each progress event shows another long toast.
                Toast.makeText(profile.this, "U P L O A D I N G", Toast.LENGTH_LONG).show();
            }
        });
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Crashlytics.log(e.getLocalizedMessage());
                Toast.makeText(profile.this, "FAILED DUE TO SOME REASON PLEASE TRY AGAIN", Toast.LENGTH_SHORT).show();
            }
        });
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Toast.makeText(profile.this, "NEW PROFILE PICTURE UPLOADED", Toast.LENGTH_SHORT).show();
            }
        });
        uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(Task<UploadTask.TaskSnapshot> task) {
                // Once the upload has read it, removes the cropped image and the camera temp file. The
                // cache copy made above stays as the local picture.
                if(imageUri!=null){
                    File file = new File(""+imageUri.getPath());
                    if(file.exists())
                        file.delete();
                }
                if(cameraUri!=null){
                    File file = new File(""+cameraUri.getPath());
                    if(file.exists())
                        file.delete();
                }
                // Shows the new cache copy and checks it against the stored picture, which now is the
                // new one unless the upload failed.
                loadProfileImage();
            }
        });
    }

    // Shows the cached picture and downloads the stored one when the cache is missing or differs in size.
    private void loadProfileImage(){
        String cachePath = getApplicationContext().getCacheDir()+"/"+uid+".jpg";
        final File file=new File(cachePath);
        // An empty file is treated as missing and triggers a fresh download.
        if(file.exists() && file.length()>0){
            RequestCreator requestCreator = Picasso.get().load(file);
            requestCreator.fit();
            requestCreator.into(profileImage);
            // File size is the only comparison, so a stored picture of exactly the same byte
            // length is not downloaded again. If the metadata request fails, the cached picture
            // stays shown.
            storage.getReference("pimg/"+uid).getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata storageMetadata) {
                    if(file.length()!=storageMetadata.getSizeBytes()){
                        // getFile writes over the same cache file, and Picasso then shows the
                        // downloaded image.
                        StorageTask<FileDownloadTask.TaskSnapshot> storageTask=storage.getReference("pimg/"+uid).getFile(file);
                        storageTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                RequestCreator requestCreator = Picasso.get().load(file);
                                requestCreator.fit();
                                requestCreator.into(profileImage);
                            }
                        });
                        storageTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // If the download fails, the bundled default drawable replaces the
                                // picture.
                                RequestCreator requestCreator = Picasso.get().load(R.drawable.pimg);
                                requestCreator.fit();
                                requestCreator.into(profileImage);
                            }
                        });
                    }
                }
            });
        }else{
            // With no usable cache copy, the stored picture is downloaded straight into the cache
            // path. Success shows it, and failure falls back to the default drawable.
            StorageTask<FileDownloadTask.TaskSnapshot> storageTask=storage.getReference("pimg/"+uid).getFile(file);
            storageTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    RequestCreator requestCreator = Picasso.get().load(file);
                    requestCreator.fit();
                    requestCreator.into(profileImage);
                }
            });
            storageTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    RequestCreator requestCreator = Picasso.get().load(R.drawable.pimg);
                    requestCreator.fit();
                    requestCreator.into(profileImage);
                }
            });

        }

    }


    private void openCamera(){
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // createTempFile gives a unique "temppic…jpg" name in the cache directory. The file is
            // created even when no camera app is found below.
            File photoFile =  File.createTempFile("temppic",".jpg", getApplicationContext().getCacheDir());
            if (capture.resolveActivity(getPackageManager()) != null) {
                capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.zaltelor.simpletexts.texts.provider", photoFile));
                Uri photoUri = Uri.fromFile(photoFile);
                cameraPath=""+photoUri;
                startActivityForResult(capture, 3);
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    private void openGallery() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE and "image/jpeg" limits the picker to JPEG
        // documents that can be opened as streams. The chosen content URI comes back in the
        // result's data.
        Intent gallery=new Intent(Intent.ACTION_OPEN_DOCUMENT);
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        gallery.setType("image/jpeg");
        startActivityForResult(gallery, 2);
    }

}
