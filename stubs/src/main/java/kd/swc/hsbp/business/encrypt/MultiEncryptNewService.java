/*
 * Stand-in for the payroll base library's encryption service: derives an AES data key from the
 * text a user enters with the JDK's PBKDF2 (HMAC-SHA256), of the level's length, and gives it in
 * Base64.
 */
package kd.swc.hsbp.business.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import kd.swc.hsbp.common.enums.EncryptLevelEnum;
import kd.swc.hsbp.common.enums.EncryptTypeEnum;

public class MultiEncryptNewService {
    private static final int ITERATIONS = 65536;
    private final EncryptTypeEnum type;
    private final EncryptLevelEnum level;

    public MultiEncryptNewService(EncryptTypeEnum type, EncryptLevelEnum level) {
        this.type = type;
        this.level = level;
    }

    public String getSecretKey(String text) {
        try {
            PBEKeySpec spec = new PBEKeySpec(text.toCharArray(), (type.name() + "/" + level.name()).getBytes(StandardCharsets.UTF_8),
                    ITERATIONS, level.getKeyBits());
            byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(new SecretKeySpec(derived, "AES").getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("key derivation failed", e);
        }
    }
}
