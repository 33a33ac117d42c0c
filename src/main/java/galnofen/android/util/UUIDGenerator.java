/*
 * Builds a random UUID string by hashing 10 bytes from a freshly reseeded SecureRandom into a
 * name-based, version 3 UUID.
 */
package galnofen.android.util;

import java.security.SecureRandom;
import java.util.UUID;

public class UUIDGenerator {
	public static String generateSecureUUID() {
        SecureRandom random = new SecureRandom();
        Integer.toString(random.nextInt());
        random.setSeed(random.generateSeed(16));
        byte[] key = new byte[10];
        random.nextBytes(key);
        UUID uuid = UUID.nameUUIDFromBytes(key);
        return uuid.toString();
    }
}
