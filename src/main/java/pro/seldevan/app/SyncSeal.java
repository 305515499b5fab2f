/*
 * Authenticates and decrypts sealed sync data using only HMAC-SHA256. b64d turns text into bytes.
 * open() splits those bytes into IV, ciphertext and tag, derives separate encryption and MAC keys
 * from the 32-byte key, and checks the tag over IV plus ciphertext. Only after that check does it
 * XOR the ciphertext with a counter-driven keystream.
 */
package pro.seldevan.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Расшифровка запечатанных данных синхронизации: HMAC-SHA256 как
 * генератор потока и как MAC.
 */
final class SyncSeal {
    private SyncSeal() {}

    static byte[] hmac(byte[] key, byte[] m) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(m);
    }

    /**
     * Accepts both the standard and the URL-safe alphabet, skips whitespace, stops at the first
     * '=' and treats null as empty. Output length is n*6/8: 4 symbols give 3 bytes, 3 symbols give
     * 2, and leftover bits short of a byte are dropped.
     */
    static byte[] b64d(String s) {
        s = (s == null ? "" : s).trim();
        int[] code = new int[s.length()];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int v;
            if (c >= 'A' && c <= 'Z') v = c - 'A';
            else if (c >= 'a' && c <= 'z') v = c - 'a' + 26;
            else if (c >= '0' && c <= '9') v = c - '0' + 52;
            else if (c == '+' || c == '-') v = 62;
            else if (c == '/' || c == '_') v = 63;
            else if (c == '=') break;
            else {
                if (Character.isWhitespace(c)) continue;
                throw new IllegalArgumentException("не base64");
            }
            code[n++] = v;
        }
        byte[] out = new byte[n * 6 / 8];
        int buf = 0, bits = 0, p = 0;
        for (int i = 0; i < n; i++) {
            // Bits accumulate from high to low; once 8 are available, the top byte is emitted and
            // masked off, so buf never holds more than 13 bits.
            buf = (buf << 6) | code[i];
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                if (p < out.length) out[p++] = (byte) (buf >> bits);
                buf &= (1 << bits) - 1;
            }
        }
        return out;
    }

    /** iv(16) + шифротекст (поток HMAC-SHA256 со счётчиком) + MAC(32). */
    static byte[] open(byte[] key, byte[] sealed) throws Exception {
        // 48 is the fixed overhead of a 16-byte IV and a 32-byte tag, so a 48-byte input carries
        // an empty plaintext.
        if (key == null || key.length != 32 || sealed == null || sealed.length < 48)
            throw new IllegalArgumentException("повреждённые данные");
        int n = sealed.length - 48;
        byte[] iv = new byte[16], ct = new byte[n], mac = new byte[32];
        System.arraycopy(sealed, 0, iv, 0, 16);
        System.arraycopy(sealed, 16, ct, 0, n);
        System.arraycopy(sealed, 16 + n, mac, 0, 32);
        // Two HMACs of the key over different labels give separate keys for the keystream and for
        // the tag.
        byte[] ek = hmac(key, "seldevan-enc".getBytes(StandardCharsets.UTF_8));
        byte[] mk = hmac(key, "seldevan-mac".getBytes(StandardCharsets.UTF_8));
        byte[] body = new byte[16 + n];
        System.arraycopy(iv, 0, body, 0, 16);
        System.arraycopy(ct, 0, body, 16, n);
        // подпись проверяется до расшифровки: не тот ключ или порченые
        // данные — сразу ошибка, а не мусор
        if (!MessageDigest.isEqual(hmac(mk, body), mac))
            throw new SecurityException("не сходится подпись — ключ не тот");
        byte[] pt = new byte[n];
        byte[] block = new byte[16 + 4];
        System.arraycopy(iv, 0, block, 0, 16);
        int i = 0;
        // Each 32-byte keystream block is HMAC(ek, IV followed by the big-endian counter i). For
        // example, 52 bytes of ciphertext use all of block 0 and 20 bytes of block 1.
        for (int off = 0; off < n; off += 32, i++) {
            block[16] = (byte) (i >>> 24);
            block[17] = (byte) (i >>> 16);
            block[18] = (byte) (i >>> 8);
            block[19] = (byte) i;
            byte[] ks = hmac(ek, block);
            for (int j = 0; j < 32 && off + j < n; j++)
                pt[off + j] = (byte) (ct[off + j] ^ ks[j]);
        }
        return pt;
    }
}
