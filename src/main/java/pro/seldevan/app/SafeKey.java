package pro.seldevan.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

// Ключ сейфа, обёрнутый ключом из Android Keystore. Ключ Keystore требует
// подтверждения пользователя (действует 30 секунд); в prefs лежат только
// iv и шифротекст.
final class SafeKey {
    private static final String ALIAS = "seldevan_safe_bio";
    private static final String PREFS = "safebio";
    static final int REQ = 7321;

    private SafeKey() {}

    // состояние: none — нет защищённой блокировки, off — не сохранено, on — сохранено
    static String state(Context c) {
        // Android Keystore user-authentication keys need API 23, so older devices report "none"
        // without touching prefs.
        if (Build.VERSION.SDK_INT < 23) return "none";
        KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
        if (km == null || !km.isKeyguardSecure()) return "none";
        // Only the presence of the ciphertext decides "on"; the Keystore entry itself is not
        // checked here.
        return prefs(c).getString("ct", "").isEmpty() ? "off" : "on";
    }

    // «забыть»: уничтожаем ключ и обёртку
    static void forget(Context c) {
        // Prefs are cleared before the key is deleted, so a failing Keystore call still leaves
        // state() reporting "off".
        prefs(c).edit().clear().apply();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(ALIAS);
        } catch (Exception ignored) {}
    }

    /**
     * Both entry points pass again=true, so the first UserNotAuthenticatedException may open the
     * device-credential screen once.
     */
    static void save(MainActivity a, String pass) { run(a, "save", pass, true); }
    static void open(MainActivity a) { run(a, "open", null, true); }

    // ответ на ConfirmDeviceCredential
    private static String pendingOp, pendingKey;
    /**
     * Pending fields are cleared before use, so a second or stray result with no pending operation
     * does nothing.
     */
    static void onResult(MainActivity a, boolean ok) {
        String op = pendingOp, pass = pendingKey;
        pendingOp = pendingKey = null;
        if (op == null) return;
        if (!ok) { reply(a, op, false, null, "cancel"); return; }
        // The retry passes again=false: if authentication still fails, the caller gets "auth"
        // instead of another prompt loop.
        run(a, op, pass, false);
    }

    private static void run(MainActivity a, String op, String pass, boolean again) {
        try {
            if ("save".equals(op)) {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                // Saving always passes create=true to key(), so every save replaces the Keystore
                // key and makes any older wrapped value undecryptable.
                c.init(Cipher.ENCRYPT_MODE, key(again));
                // The passphrase is URL-safe Base64; mapping '-' and '_' back lets the standard
                // decoder read it.
                byte[] keyB = Base64.decode(
                    pass.replace('-', '+').replace('_', '/'), Base64.NO_WRAP);
                // Only a 32-byte key is accepted; any other length is rejected before anything is
                // written.
                if (keyB.length != 32) { reply(a, op, false, null, "bad_key"); return; }
                byte[] ct = c.doFinal(keyB);
                // The plaintext key bytes are zeroed right after encryption.
                java.util.Arrays.fill(keyB, (byte) 0);
                // The IV comes from the cipher itself, since GCM encryption with a Keystore key
                // generates its own; it is stored next to the ciphertext.
                prefs(a).edit()
                    .putString("iv", Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
                    .putString("ct", Base64.encodeToString(ct, Base64.NO_WRAP))
                    .apply();
                reply(a, op, true, null, null);
            } else {
                SharedPreferences p = prefs(a);
                if (p.getString("ct", "").isEmpty()) { reply(a, op, false, null, "off"); return; }
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                // The tag length 128 must match the default used on encryption, or doFinal fails
                // authentication.
                c.init(Cipher.DECRYPT_MODE, key(false),
                    new GCMParameterSpec(128, Base64.decode(p.getString("iv", ""), Base64.NO_WRAP)));
                byte[] out = c.doFinal(Base64.decode(p.getString("ct", ""), Base64.NO_WRAP));
                // The key is encoded for the reply before the buffer is zeroed; the order matters.
                reply(a, op, true, Base64.encodeToString(out, Base64.NO_WRAP), null);
                java.util.Arrays.fill(out, (byte) 0);
            }
        } catch (UserNotAuthenticatedException e) {
            // On the retry path no further prompt is shown; the operation ends with "auth".
            if (!again) { reply(a, op, false, null, "auth"); return; }
            // просим подтвердить устройство и повторяем операцию в onResult
            KeyguardManager km = (KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE);
            Intent ci = km == null ? null : km.createConfirmDeviceCredentialIntent(
                "Сейф Seldevan", "save".equals(op)
                    ? "Подтвердите, что это вы: дальше сейф будет открываться так же"
                    : "Подтвердите, что это вы");
            if (ci == null) { reply(a, op, false, null, "none"); return; }
            // The pass is kept in a static field only while the confirmation screen is open.
            pendingOp = op; pendingKey = pass;
            a.startActivityForResult(ci, REQ); // дальше — onResult выше
        } catch (KeyPermanentlyInvalidatedException e) {
            // ключ стал недействителен — обёртку выбрасываем
            forget(a);
            // A permanently invalidated key cannot decrypt the stored wrapper, so both are dropped
            // and the caller sees "changed".
            reply(a, op, false, null, "changed");
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null" rather than omitting the
            // error.
            reply(a, op, false, null, String.valueOf(e.getMessage()));
        }
    }

    /**
     * create=true always yields a new key; create=false returns the existing one or throws "off".
     */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            // при создании старый ключ пересоздаём
            if (create) ks.deleteEntry(ALIAS);
            else return (SecretKey) ks.getKey(ALIAS, null);
        } else if (!create) {
            throw new IllegalStateException("off");
        }
        KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .setUserAuthenticationValidityDurationSeconds(30)
            .build());
        return kg.generateKey();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void reply(MainActivity a, String op, boolean ok, String key, String err) {
        try {
            JSONObject o = new JSONObject().put("op", op).put("ok", ok);
            if (key != null) o.put("key", key);
            if (err != null) o.put("error", err);
            // Failures while building or delivering the event are swallowed.
            a.event("safebio", o);
        } catch (Exception ignored) {}
    }
}
