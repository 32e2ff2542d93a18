/*
 * The keyed hash kept in ChatMessage.repeatHash: HMAC-SHA256 of the text under the server's
 * repeatSecret, as lowercase hex. The same text and secret always give the same hash, so repeated
 * messages can be recognised without keeping their text; another secret gives another hash.
 */
package dev.karim.newchat.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class RepeatHasher {
    private RepeatHasher() {}

    public static String hash(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // An HMAC key may not be empty, so a missing secret is one zero byte.
            String key = secret == null || secret.isEmpty() ? "\0" : secret;
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
