/*
 * Keeps the push service's settings in one private shared-preferences file. It holds an enabled
 * flag, the login token (AES-GCM ciphertext and IV, both Base64, under a key kept in the Android
 * keystore), and a JSON map from prompt id to the epoch millis it was notified. readToken decrypts
 * on every call and returns null when a value is missing or decryption fails. clearStoredAuth
 * removes the token, IV, email and map in one edit. Key creation, token reads, auth clearing and
 * map loading are synchronized on the single INSTANCE, and hasToken goes through readToken.
 */
package push;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import h3.g_2;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushPrefs {
    public static final PushPrefs INSTANCE = new PushPrefs();

    /**
     * Defaults to true, so the service counts as enabled until stopService has written false.
     */
    public static boolean isServiceEnabled(Context context) {
        return context.getApplicationContext().getSharedPreferences("yaknet_push_prefs_v1", Context.MODE_PRIVATE)
                .getBoolean("service_enabled", true);
    }

    /**
     * Turns the service off, so the next start command and the worker loop both see it disabled.
     */
    public static void stopService(Context context) {
        context.getApplicationContext().getSharedPreferences("yaknet_push_prefs_v1", Context.MODE_PRIVATE).edit()
                .putBoolean("service_enabled", false).apply();
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so a
     * readToken right after this already returns null.
     */
    public final synchronized void clearStoredAuth(Context context) {
        context.getApplicationContext().getSharedPreferences("yaknet_push_prefs_v1", Context.MODE_PRIVATE).edit().remove("enc_token")
                .remove("enc_token_iv").remove("user_email").remove("notified_prompts_map").apply();
    }

    /**
     * Returns the key stored under this alias, or creates it if there is none. It is synchronized
     * so two callers cannot both find the key missing and generate it twice. The key serves both
     * encrypt and decrypt. The key only permits 256-bit GCM without padding.
     */
    public final synchronized SecretKey getOrCreateAesKey()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        // load(null) must be called before the AndroidKeyStore can be queried.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry("yaknet_auth_bg_aes_key_v1", null);

        // A missing entry (null), or one that is not a secret key, leads to generating a key under
        // the alias.
        if (entry instanceof KeyStore.SecretKeyEntry) {
            SecretKey secretKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            g_2.d(secretKey, "getSecretKey(...)");
            return secretKey;
        } else {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder("yaknet_auth_bg_aes_key_v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build();
            g_2.d(spec, "build(...)");
            // With an AndroidKeyStore generator, generating stores the key under the alias, so
            // later calls take the lookup branch.
            keyGenerator.init(spec);
            SecretKey secretKey = keyGenerator.generateKey();
            g_2.d(secretKey, "generateKey(...)");
            return secretKey;
        }
    }

    /**
     * Both the ciphertext and the IV must be stored. Any Base64, key or decryption failure, such
     * as a GCM tag mismatch, returns null rather than throwing.
     */
    public final synchronized String readToken(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("yaknet_push_prefs_v1", Context.MODE_PRIVATE);
        String encryptedToken = sharedPreferences.getString("enc_token", null);
        if (encryptedToken == null) {
            return null;
        }
        String encodedIv = sharedPreferences.getString("enc_token_iv", null);
        if (encodedIv == null) {
            return null;
        }
        try {
            byte[] ivBytes = Base64.decode(encodedIv, Base64.NO_WRAP);
            byte[] encryptedBytes = Base64.decode(encryptedToken, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM authentication tag length in bits; the IV is the value read from
            // enc_token_iv.
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, ivBytes);
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateAesKey(), gcmParameterSpec);
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            g_2.b(decryptedBytes);
            Charset charset = StandardCharsets.UTF_8;
            g_2.d(charset, "UTF_8");
            String token = new String(decryptedBytes, charset);
            // An empty plaintext is treated the same as no token.
            return token.length() <= 0 ? null : token;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Decrypts the token only to test it; null and empty both give false.
     */
    public final boolean hasToken(Context context) {
        String token = readToken(context);
        return !(token == null || token.length() == 0);
    }

    /**
     * Returns a new object with only recent entries; the stored JSON is not rewritten here.
     */
    public final synchronized JSONObject loadNotifiedPrompts(Context context) throws JSONException {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("yaknet_push_prefs_v1", Context.MODE_PRIVATE);
        // Stored JSON that cannot be parsed is treated as an empty map rather than thrown.
        String json = sharedPreferences.getString("notified_prompts_map", "{}");
        if (json == null) {
            json = "{}";
        }
        JSONObject stored;
        try {
            stored = new JSONObject(json);
        } catch (Exception ignored) {
            stored = new JSONObject();
        }
        JSONObject recent = new JSONObject();
        long now = System.currentTimeMillis();
        Iterator<String> it = stored.keys();
        // Keep only prompts notified within the last five minutes.
        while (it.hasNext()) {
            String promptId = it.next();
            // A value that cannot be read as a number becomes 0, which is far outside the window,
            // so the entry is dropped.
            long notifiedAt = stored.optLong(promptId, 0L);
            // An entry is kept if its age is 0 to 300000 ms inclusive. With now at 1000000, a
            // notifiedAt of 700000 gives an age of 300000 and is kept, while 699999 gives 300001
            // and is dropped. A future timestamp gives a negative age and is also dropped.
            if (0 <= now - notifiedAt && now - notifiedAt < 300001) {
                recent.put(promptId, notifiedAt);
            }
        }
        return recent;
    }
}
