/*
 * Holds static key-handling helpers used by the key exchange listeners, plus a bare activity.
 * setupKeyExchange loads the user's own secret from key/skey/<uid> into prefs and attaches a
 * KeyExchangeListener for one contact. storeSeed turns an exchanged value into a numeric seed kept
 * per contact in prefs. The encrypt and decrypt methods apply Blowfish with a string key to Base64
 * strings or to files. currentUser is shared static state that setupKeyExchange refreshes and both
 * listeners read.
 */
package com.zaltelor.simpletexts.texts;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.util.Base64Utils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class encryption extends AppCompatActivity {

    /**
     * Read once at class load and refreshed in setupKeyExchange; it is null when nobody is signed
     * in.
     */
    static FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.encryption);
    }

    public static void setupKeyExchange(String ownKey, final String friendId, final SharedPreferences sp) {
        final FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        if (currentUser != null) {
            // The own secret is fetched only while prefs hold no "key".
            if (sp.getString("key", "").equals("")) {
                final String uid = currentUser.getUid();
                Log.d("texts", "encrypt: " + uid);
                // Both nodes are kept synced locally, so their data stays cached for the
                // listeners.
                FirebaseDatabase.getInstance().getReference("key").child("skey").child(uid).keepSynced(true);
                FirebaseDatabase.getInstance().getReference("key").child(uid).keepSynced(true);

                mDatabase.getReference("key").child("skey").child(uid).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            mDatabase.getReference("key").child(uid).child("cd").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot cdSnapshot) {
                                    String hashedUid = "" + ("" + uid.hashCode()).hashCode();
                                    String key;
                                    // No cd marker means the skey value is still encrypted under
                                    // the fixed literal key. It is decrypted with that literal,
                                    // re-encrypted under hashedUid and written back, and cd is set
                                    // so later reads use hashedUid. The write triggers the outer
                                    // listener again, which then takes the hashedUid branch.
                                    if (cdSnapshot.getValue() == null) {
                                        key = "YOUR_DEFAULT_KEY";
                                        mDatabase.getReference("key").child(uid).child("cd").setValue("");
                                        mDatabase.getReference("key").child("skey").child(uid).setValue(encrypt(hashedUid, decrypt("YOUR_DEFAULT_KEY", "" + dataSnapshot.getValue())));
                                    } else {
                                        key = hashedUid;
                                    }
                                    // dataSnapshot holds the value from before any rewrite above,
                                    // which is why key matches the way that value was encrypted.
                                    sp.edit().putString("key", decrypt(key, "" + dataSnapshot.getValue())).apply();
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }

            // The contact listener is attached whether or not the own key was fetched just now.
            if (currentUser != null)
                mDatabase.getReference("key").child(currentUser.getUid()).child(friendId).addValueEventListener(new KeyExchangeListener(mDatabase, friendId, ownKey, sp));
        }
    }

    static void storeSeed(String key, SharedPreferences sp, String friendId) {
        storeSeedImpl(key, sp, friendId);
    }

    private static void storeSeedImpl(String key, SharedPreferences sp, String friendId) {
            /*Convert key to seed*/
        int keyLength = key.length();
        // Worked example for "1234567890123": 13 chars give keyFloor 2 and mod 3. Seed becomes
        // 12345, then is divided by 67890 because the chunk index is even and seed exceeds 1,
        // giving about 0.18184. The tail 123 divides it to about 0.0014783, and the scaling below
        // brings it to about 1.478e15.
        int keyFloor = (int) Math.floor(keyLength / 5);
        int mod = (int) Math.floor(keyLength % 5);

        double seed = 1.0;
        for (int i = 1; i <= keyFloor; i++) {
            String seedChunk = key.substring((i - 1) * 5, i * 5);
            // Even-indexed chunks divide only while seed is above 1; otherwise the chunk
            // multiplies.
            if (i % 2 == 0 && seed > 1.0)
                seed = seed / Float.parseFloat(seedChunk);
            else
                seed = seed * Float.parseFloat(seedChunk);
        }
        if (mod != 0) {
            double seedChunk = Double.parseDouble(key.substring(keyFloor * 5));
            // A zero tail is skipped; a negative seed is multiplied by the tail instead of
            // divided.
            if (seedChunk != 0.0) {
                if (seed < 0.0)
                    seed = seed * seedChunk;
                else
                    seed = seed / seedChunk;
            }
        }

        double upperBound = Double.parseDouble("" + 100000000000000000L);
        double lowerBound = Double.parseDouble("" + 1000000000000000L);

        // Shifts the decimal point until the value lies between 1e15 and 1e17, then rounds it to a
        // whole number.
        double number = seed;
        while (number > upperBound)
            number = number / 10;
        while (number < lowerBound)
            number = number * 10;

        // Only the first seed for a contact is kept; a later call leaves an existing entry
        // unchanged.
        if (("" + sp.getString(friendId, "null")).equals("null"))
            sp.edit().putString(friendId, String.valueOf(Math.round(number))).apply();
    }

    public static void encryptToFile(String key, byte[] bytesToCrypt, String newLocation) {
        try {
            // The key bytes come from the platform default charset, and "Blowfish" alone uses the
            // provider's default mode and padding, so both directions must use this same form.
            SecretKeySpec secretKey = new SecretKeySpec(("" + key).getBytes(), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            File outputFile = new File(newLocation);
            byte[] encryptedBytes = cipher.doFinal(bytesToCrypt);
            try {
                if (!outputFile.exists()) {
                    outputFile.createNewFile();
                }
                try (FileOutputStream outputStream = new FileOutputStream(outputFile.getAbsolutePath())) {
                    outputStream.write(encryptedBytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void decryptToFile(String key, byte[] bytesToDecrypt, String newLocation) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(("" + key).getBytes(), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] decryptedBytes = cipher.doFinal(bytesToDecrypt);

            try {
                // As with encryptToFile, a failure is only printed and the target file may be left
                // missing or unchanged.
                if (!(new File(newLocation).exists()))
                    (new File(newLocation)).createNewFile();
                try (FileOutputStream outputStream = new FileOutputStream(newLocation)) {
                    outputStream.write(decryptedBytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String encrypt(String key, String text) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(("" + key).getBytes(), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // Returns the ciphertext as Base64 text, the form decrypt expects.
            return Base64Utils.encode(cipher.doFinal(text.getBytes()));
        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure the exception message is returned in place of ciphertext.
            return ex.getLocalizedMessage();
        }
    }

    public static String decrypt(String key, String text) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(("" + key).getBytes(), "Blowfish");
            byte[] encryptedBytes = Base64Utils.decode(text);
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            return new String(decryptedBytes);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Returns the exception message on failure; callers detect it by its text, such as
            // "pad block corrupted" or a leading "pad".
            return ex.getLocalizedMessage();
        }
    }
}
