/*
 * Relocates and retires config files under config/hundredyearswar. moveLegacyFile moves an old
 * file to its new path only when nothing is there yet, and returns the path the caller should
 * read. archiveDeprecated turns a retired file into a ".Deprecated" sibling that starts with a
 * notice. Both use move helpers that try an atomic move first and fall back to a plain move when
 * the file system cannot do one.
 */
package minelio.hundred_years_war.main.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class ConfigFileMigration {
    public static final Path CONFIG_ROOT = Path.of("config", "hundredyearswar");
    public static final Path TARGET_LISTS_DIR = CONFIG_ROOT.resolve("target_lists");
    public static final Path CLIENT_DATA_DIR = CONFIG_ROOT.resolve("client_data");

    private ConfigFileMigration() {
    }

    /**
     * Moves a legacy config file to its new location when the target does not exist yet.
     */
    public static Path moveLegacyFile(Path legacyPath, Path newPath) {
        // With no legacy file there is nothing to migrate, so callers simply use the new path.
        if (!Files.isRegularFile(legacyPath)) {
            return newPath;
        }

        // An existing new file wins; the legacy file stays where it is and is only logged.
        if (Files.exists(newPath)) {
            HywLogger.LOGGER.warn(
                    "Legacy config {} was not moved because {} already exists",
                    legacyPath,
                    newPath
            );
            return newPath;
        }

        try {
            Files.createDirectories(newPath.getParent());
            move(legacyPath, newPath);
            HywLogger.LOGGER.info("Moved legacy config from {} to {}", legacyPath, newPath);
            return newPath;
        } catch (IOException e) {
            HywLogger.LOGGER.error("Failed to move legacy config from {} to {}", legacyPath, newPath, e);
            // On failure the legacy path is returned so the caller can still read the old
            // settings.
            return legacyPath;
        }
    }

    /**
     * Replaces a deprecated config file with a ".Deprecated" sibling that carries an explanatory header.
     */
    public static void archiveDeprecated(Path legacyPath, String mergedConfigName) {
        if (!Files.isRegularFile(legacyPath)) {
            return;
        }

        // Example: a legacy file foo.json becomes foo.json.Deprecated, written first as
        // foo.json.Deprecated.tmp.
        Path deprecatedPath = legacyPath.resolveSibling(legacyPath.getFileName() + ".Deprecated");
        Path temporaryPath = deprecatedPath.resolveSibling(deprecatedPath.getFileName() + ".tmp");
        try {
            String content = Files.readString(legacyPath, StandardCharsets.UTF_8);
            String notice = "// DEPRECATED: This configuration file is no longer used.\n"
                    + "// Its settings have been merged into " + mergedConfigName + ".\n"
                    + "// The content below is retained only for reference.\n\n";
            Files.writeString(temporaryPath, notice + content, StandardCharsets.UTF_8);
            // The legacy file is first moved onto the deprecated name, which empties its old
            // location, and then the copy with the notice replaces it. If the second move fails,
            // the deprecated file still holds the raw content.
            replace(legacyPath, deprecatedPath);
            replace(temporaryPath, deprecatedPath);
            HywLogger.LOGGER.info("Archived deprecated config {} as {}", legacyPath, deprecatedPath);
        } catch (IOException e) {
            HywLogger.LOGGER.error("Failed to archive deprecated config {}", legacyPath, e);
        } finally {
            try {
                // Removes the temp file when the write or a move failed; after a success it is
                // already gone.
                Files.deleteIfExists(temporaryPath);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Without REPLACE_EXISTING this move fails if the target path already exists.
     */
    private static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target);
        }
    }

    private static void replace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
