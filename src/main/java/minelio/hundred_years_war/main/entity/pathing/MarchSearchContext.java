/*
 * Turns a list of blocker positions into a SHA-256 hex fingerprint, hashing each point's x, y and
 * z as three doubles in list order. Order and exact coordinate values therefore change the result.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.world.phys.Vec3;

final class MarchSearchContext {
    private MarchSearchContext() {}

    static String fingerprint(List<Vec3> blockers) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            var buffer = ByteBuffer.allocate(24);
            for (var blocker : blockers) {
                // The 24-byte buffer is reused for each point, and clear() rewinds it so the three
                // puts overwrite the previous point.
                buffer.clear();
                buffer.putDouble(blocker.x).putDouble(blocker.y).putDouble(blocker.z);
                digest.update(buffer.array());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(
                    "Java runtime is missing SHA-256", impossible);
        }
    }
}
