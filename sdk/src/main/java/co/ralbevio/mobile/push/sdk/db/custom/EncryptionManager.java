package co.ralbevio.mobile.push.sdk.db.custom;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.SdkTags;
import co.ralbevio.mobile.push.sdk.api.db.SdkDatabaseSecretKeyGenerator;
import co.ralbevio.mobile.push.sdk.api.encryption.EncryptionAlgorithm;
import co.ralbevio.mobile.push.sdk.api.encryption.SdkEncryptionProvider;
import co.ralbevio.mobile.push.sdk.encryption.EncryptionPreferences;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.io.File;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Helper class to provide the option to configure an SQLite database to use encryption.
 * The actual encryption is delegated to an implementation of SdkEncryptionProvider.
 * This helper class is responsible for generating and using SQL key pragma for configuring the database,
 * and for managing the encrypted secret.
 */
public class EncryptionManager implements SdkTags {
    private static final String TAG = "EncryptionManager";
    private Context context;
    private SdkEncryptionProvider sdkEncryptionProvider;
    private SdkDatabaseSecretKeyGenerator sdkDatabaseSecretKeyGenerator;

    protected static EncryptionManager instance;

    EncryptionManager(Context context) {
        super();
        this.context = context;

        try {
            sdkEncryptionProvider = (SdkEncryptionProvider) Class.forName(EncryptionPreferences.getEncryptionImpl(context)).newInstance();
        } catch (Exception e) {
            Logger.e(TAG, "Failed to create sdk encryption provider", e, "DB");
        }

        try {
            sdkDatabaseSecretKeyGenerator = (SdkDatabaseSecretKeyGenerator) Class.forName(EncryptionPreferences.getKeyGeneratorImpl(context)).newInstance();
        } catch (Exception e) {
            Logger.e(TAG, "Failed to create sdk key generator", e, "DB");
        }
    }

    /**
     *  Clear encryption for a database (delete secret key and keystore key, if it's stored in the keystore)
     *  @param dbName the database name to delete encryption for
     */
    public void clear(String dbName) {
        Logger.d(TAG, "Clear encryption for: " + dbName, "DB");
        if (sdkEncryptionProvider != null) {
            EncryptionAlgorithm encryptionAlgorithm = sdkEncryptionProvider.getEncryptionAlgorithm();
            if (encryptionAlgorithm != null) {
                try {
                    encryptionAlgorithm.deleteKey(context, dbName);
                    Logger.d(TAG, "Keystore key deleted: " + encryptionAlgorithm.hasKey(context, dbName), "DB");
                } catch (Exception e) {
                    Logger.e(TAG, "Failed to delete key", e, "DB");
                }
            }
        }
        // The stored secret is removed even when there is no provider or deleting the keystore key
        // threw.
        EncryptionPreferences.setDatabaseSecretKey(context, dbName, null);
        Logger.d(TAG, "Deleted secret key for " + dbName, "DB");

    }

    /**
     * Called to configure the database.
     * This method generates and executes SQL pragma commands to set and use the key.
     * The key is generated using the sdkDatabaseSecretKeyGenerator, and is stored through the encryption
     * algorithm set in the sdkEncryptionProvider.
     * @param sqLiteDatabase The database to configure with SQL pragma commands
     */
    public void onDatabaseConfigure(SQLiteDatabase sqLiteDatabase, boolean newDb) {

        if (sdkEncryptionProvider != null && sdkDatabaseSecretKeyGenerator != null) {

            String dbName = new File(sqLiteDatabase.getPath()).getName();

            Logger.d(TAG, "Configuring database: " + dbName, "DB");

            // Becomes true only when a fresh secret was generated and persisted during this call.
            boolean rekey = false;

            if (EncryptionPreferences.isDatabaseEncrypted(context)) {

                long now = System.currentTimeMillis();
                long nextKeyRotationTime = EncryptionPreferences.getNextKeyRotationTime(context, dbName);

                SecretKeyPair secretKeyPair = new SecretKeyPair();

                // get the encrypted secret key from shared preferences
                secretKeyPair.setEncryptedSecretKey(EncryptionPreferences.getDatabaseSecretKey(context, dbName));

                // If secret key is not found in shared preferences, generate a new secret key and save it.
                // store it under the dbName config.
                if (secretKeyPair.getEncryptedSecretKey() == null) {
                    rekey = generateSecretDatabaseKeyPair(dbName, now, secretKeyPair);
                } else {
                    decryptDatabaseSecretKey(dbName, secretKeyPair);
                }

                // A new secret for an existing file needs "rekey" to encrypt the data already
                // there. A new database only needs "key" before first use.
                String pragmaStatement = "PRAGMA " + (rekey &&
                       !newDb ? "rekey" : "key") + " = " + sdkDatabaseSecretKeyGenerator.createPragmaParam(secretKeyPair.getSecretKey());
                sqLiteDatabase.execSQL(pragmaStatement);

                // Rotation runs only after the current key is applied. The stored time is -1 when
                // never set, so it is skipped until a time has been saved.
                if (nextKeyRotationTime > 0 && nextKeyRotationTime < now) {
                    this.rekey(sqLiteDatabase, dbName, now);
                }
            } else if (EncryptionPreferences.getDatabaseSecretKey(context, dbName) != null) {
                    unEncrypt(sqLiteDatabase, dbName);
            }
        }
    }

    private void unEncrypt(SQLiteDatabase sqLiteDatabase, String dbName) {
        try {
            // database is not encrypted
            SecretKeyPair secretKeyPair = new SecretKeyPair();

            // get the encrypted secret key from shared preferences
            secretKeyPair.setEncryptedSecretKey(EncryptionPreferences.getDatabaseSecretKey(context, dbName));

            decryptDatabaseSecretKey(dbName, secretKeyPair);

            // The file has to be opened with its current secret before "rekey" to an empty string
            // can remove encryption.
            String pragmaStatement = "PRAGMA key = " + sdkDatabaseSecretKeyGenerator.createPragmaParam(secretKeyPair.getSecretKey());
            sqLiteDatabase.execSQL(pragmaStatement);
            sqLiteDatabase.execSQL("PRAGMA rekey = ''");
            clear(dbName);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to remove encryption", e, "DB");
        }
    }

    private void rekey(SQLiteDatabase sqLiteDatabase, String dbName, long now) {
        // The stored secret must keep matching the database, so a failed rekey puts it back.
        byte[] currentEncryptedSecretKey = EncryptionPreferences.getDatabaseSecretKey(context, dbName);
        try {

            SecretKeyPair newSecretKey = new SecretKeyPair();
            // Without a stored new secret the database keeps its current key.
            if (!generateSecretDatabaseKeyPair(dbName, now, newSecretKey)) {
                return;
            }

            String pragmaStatement = "PRAGMA rekey = " + sdkDatabaseSecretKeyGenerator.createPragmaParam(newSecretKey.getSecretKey());
            sqLiteDatabase.execSQL(pragmaStatement);

        } catch (Exception e) {
            EncryptionPreferences.setDatabaseSecretKey(context, dbName, currentEncryptedSecretKey);
            Logger.e(TAG, "Failed to generate next key", e, "DB");
        }
    }

    /**
     * On failure the error is logged and the secret key stays null.
     */
    private void decryptDatabaseSecretKey(String dbName, SecretKeyPair secretKeyPair) {
        try {
            EncryptionAlgorithm encryptionAlgorithm = sdkEncryptionProvider.getEncryptionAlgorithm();
            if (!encryptionAlgorithm.hasKey(context, dbName)) {
                sdkEncryptionProvider.getEncryptionAlgorithm().generateKey(context, dbName);
            }
            secretKeyPair.setSecretKey(encryptionAlgorithm.decrypt(secretKeyPair.getEncryptedSecretKey(), dbName));
        } catch (Exception e) {
            Logger.e(TAG, "Failed to decrypt secret key", e, "DB");
        }
    }

    /**
     * Returns true only after the new secret is encrypted and stored. Next rotation is now plus
     * the interval, e.g. 1000 + 500 = 1500.
     */
    private boolean generateSecretDatabaseKeyPair(String dbName, long now, SecretKeyPair secretKeyPair) {
        boolean hasNewKey = false;
        try {
            EncryptionAlgorithm encryptionAlgorithm = sdkEncryptionProvider.getEncryptionAlgorithm();
            secretKeyPair.setSecretKey(sdkDatabaseSecretKeyGenerator.generateKey(context));
            if (!encryptionAlgorithm.hasKey(context, dbName)) {
                sdkEncryptionProvider.getEncryptionAlgorithm().generateKey(context, dbName);
            }
            secretKeyPair.setEncryptedSecretKey(encryptionAlgorithm.encrypt(secretKeyPair.getSecretKey(), dbName));
            EncryptionPreferences.setDatabaseSecretKey(context, dbName, secretKeyPair.getEncryptedSecretKey());
            hasNewKey = true;
            long rotationInterval = EncryptionPreferences.getKeyRotationInterval(context);
            EncryptionPreferences.setNextKeyRotationTime(context, dbName, now + rotationInterval);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to generate secret key", e, "DB");
        }
        return hasNewKey;
    }


    /**
     * The first caller's context is kept; later contexts are ignored.
     */
    public static synchronized EncryptionManager getInstance(Context context) {
        if (instance == null) {
            instance = new EncryptionManager(context);
        }
        return instance;
    }

    static class SecretKeyPair {

        private byte[] secretKey;

        private byte[] encryptedSecretKey;

        public byte[] getSecretKey() {
            return secretKey;
        }

        public void setSecretKey(byte[] secretKey) {
            this.secretKey = secretKey;
        }

        public byte[] getEncryptedSecretKey() {
            return encryptedSecretKey;
        }

        public void setEncryptedSecretKey(byte[] encryptedSecretKey) {
            this.encryptedSecretKey = encryptedSecretKey;
        }

        public SecretKeyPair() {
        }

    }
}
