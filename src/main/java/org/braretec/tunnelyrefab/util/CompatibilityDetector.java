package org.braretec.tunnelyrefab.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import net.minecraft.SharedConstants;

/**
 * Detects Minecraft version, modpack info, and other compatibility data
 */
public class CompatibilityDetector {
    
    /**
     * Compatibility information for compatibility checking
     */
    public static class CompatibilityInfo {
        public final String minecraftVersion;
        public final String modLoader; // fabric, forge, quilt, etc.
        public final String modpackId; // CF, Modrinth or custom ID if detected
        public final String modpackVersion; // Version if detected
        
        public CompatibilityInfo(String minecraftVersion, String modLoader, String modpackId, String modpackVersion) {
            this.minecraftVersion = minecraftVersion;
            this.modLoader = modLoader;
            this.modpackId = modpackId;
            this.modpackVersion = modpackVersion;
        }
        
        @Override
        public String toString() {
            // Nulls print as placeholders, e.g. "MC:<version> Loader:vanilla Modpack:none/n/a".
            return String.format("MC:%s Loader:%s Modpack:%s/%s",
                minecraftVersion,
                modLoader != null ? modLoader : "vanilla",
                modpackId != null ? modpackId : "none",
                modpackVersion != null ? modpackVersion : "n/a");
        }
        
        /**
         * Checks if this client is compatible with another set of compatibility data
         */
        public boolean isCompatibleWith(CompatibilityInfo other) {
            // Must have same Minecraft version
            if (!minecraftVersion.equals(other.minecraftVersion)) {
                // Exact string match. Two clients that both fell back to "Unknown" count as the
                // same version.
                return false;
            }
            
            // Must have same mod loader
            String thisLoader = modLoader != null ? modLoader : "vanilla";
            // A null loader is treated as "vanilla", so null and "vanilla" match each other.
            String otherLoader = other.modLoader != null ? other.modLoader : "vanilla";
            if (!thisLoader.equals(otherLoader)) {
                return false;
            }
            
            // If both have modpack IDs, they must match
            if (modpackId != null && other.modpackId != null) {
                // If only one side has a modpack ID, the modpack is not compared at all and the
                // pair stays compatible.
                if (!modpackId.equals(other.modpackId)) {
                    return false;
                }
                // If same modpack, versions should match too
                if (modpackVersion != null && other.modpackVersion != null) {
                    // Versions are compared only when both sides have one. A missing version on
                    // either side is accepted.
                    if (!modpackVersion.equals(other.modpackVersion)) {
                        return false;
                    }
                }
            }
            
            return true;
        }
    }
    
    /**
     * Detects all compatibility information
     */
    public static CompatibilityInfo detect() {
        String minecraftVersion = detectMinecraftVersion();
        String modLoader = detectModLoader();
        String modpackId = detectModpackId();
        // Must come after the ID, because the ID prefix decides which file the version is read
        // from.
        String modpackVersion = detectModpackVersion(modpackId);
        
        return new CompatibilityInfo(minecraftVersion, modLoader, modpackId, modpackVersion);
    }
    
    /**
     * Detects the Minecraft version
     */
    private static String detectMinecraftVersion() {
        try {
            // Get Minecraft version from SharedConstants
            String version = SharedConstants.getCurrentVersion().name();
            // Empty or null becomes "Unknown", so minecraftVersion is never null when built by
            // detect.
            if (version == null || version.isEmpty()) {
                return "Unknown";
            }
            return version;
        } catch (Exception e) {
            System.err.println("[Tunnely] Failed to detect Minecraft version: " + e.getMessage());
            return "Unknown";
        }
    }
    
    /**
     * Detects which mod loader is being used (Fabric, Forge, NeoForge, Quilt, or vanilla)
     */
    private static String detectModLoader() {
        // Detection is by class presence, in order. Any environment that exposes the Fabric loader
        // API class reports "fabric", whatever else is loaded.
        try {
            // Try Fabric
            Class.forName("net.fabricmc.loader.api.FabricLoader");
            return "fabric";
        } catch (ClassNotFoundException e) {
            // Not Fabric, try Forge
            try {
                Class.forName("net.minecraftforge.fml.common.Mod");
                // Could be Forge or NeoForge - try to differentiate
                try {
                    // NeoForge is only checked once the Forge Mod class has been found.
                    Class.forName("net.neoforged.neoforge.common.NeoForge");
                    return "neoforge";
                } catch (ClassNotFoundException ex) {
                    return "forge";
                }
            } catch (ClassNotFoundException ex) {
                // Not Forge/NeoForge, try Quilt
                try {
                    Class.forName("org.quiltmc.loader.api.QuiltLoader");
                    return "quilt";
                } catch (ClassNotFoundException q) {
                    // Vanilla or unsupported loader
                    return null;
                }
            }
        }
    }
    
    /**
     * Detects CurseForge, Modrinth or custom modpack ID
     */
    private static String detectModpackId() {
        // Try CurseForge first
        Optional<String> curseId = detectCurseForgeModpack();
        // First match wins: CurseForge, then Modrinth, then the custom file. A pack with both
        // manifests reports the CurseForge ID.
        if (curseId.isPresent()) {
            return curseId.get();
        }
        
        // Try Modrinth
        Optional<String> modrinthId = detectModrinthModpack();
        if (modrinthId.isPresent()) {
            return modrinthId.get();
        }
        
        // Try custom modpack info
        Optional<String> customId = detectCustomModpack();
        if (customId.isPresent()) {
            return customId.get();
        }
        
        return null;
    }
    
    /**
     * Detects modpack version
     */
    private static String detectModpackVersion(String modpackId) {
        if (modpackId == null) {
            return null;
        }
        
        // Chosen by prefix only. A custom ID that happens to start with "curse:" or "modrinth:"
        // has its version read from that platform's file.
        if (modpackId.startsWith("curse:")) {
            return detectCurseForgeVersion();
        } else if (modpackId.startsWith("modrinth:")) {
            return detectModrinthVersion();
        } else {
            return detectCustomModpackVersion();
        }
    }
    
    /**
     * Detects CurseForge modpack via manifest.json
     */
    private static Optional<String> detectCurseForgeModpack() {
        try {
            // A relative path, so it resolves against the process working directory.
            Path manifestPath = Paths.get("manifest.json");
            if (Files.exists(manifestPath)) {
                String content = Files.readString(manifestPath);
                JsonObject manifest = JsonParser.parseString(content).getAsJsonObject();
                
                // Prefer the projectID as identifier
                if (manifest.has("projectID")) {
                    // A projectID of 12345 gives "curse:12345". A non-numeric projectID throws,
                    // which ends in empty, and the name fallback is never tried.
                    int projectId = manifest.get("projectID").getAsInt();
                    return Optional.of("curse:" + projectId);
                } else if (manifest.has("name")) {
                    // Fallback to modpack name as identifier
                    String name = manifest.get("name").getAsString();
                    // Keeps only letters, digits, underscore and hyphen: "My Pack! v2" becomes
                    // "curse:MyPackv2".
                    return Optional.of("curse:" + name.replaceAll("[^a-zA-Z0-9_-]", ""));
                }
            }
        } catch (Exception e) {
            // CurseForge info not available or not parseable
        }
        // Any read or parse error also ends here, so detection falls through to the next source.
        return Optional.empty();
    }
    
    /**
     * Detects CurseForge modpack version
     */
    private static String detectCurseForgeVersion() {
        try {
            Path manifestPath = Paths.get("manifest.json");
            if (!Files.exists(manifestPath)) {
                return null;
            }
            
            String content = Files.readString(manifestPath);
            JsonObject manifest = JsonParser.parseString(content).getAsJsonObject();
            
            // Try to get version
            if (manifest.has("version")) {
                // Read again from the file instead of reusing the earlier parse. The result is
                // null if the key is absent or unreadable.
                return manifest.get("version").getAsString();
            }
            
            return null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Detects Modrinth modpack via modrinth.index.json
     */
    private static Optional<String> detectModrinthModpack() {
        try {
            Path modrinthPath = Paths.get("modrinth.index.json");
            if (Files.exists(modrinthPath)) {
                String content = Files.readString(modrinthPath);
                JsonObject index = JsonParser.parseString(content).getAsJsonObject();
                
                // Modrinth index has a name field
                if (index.has("name")) {
                    String name = index.get("name").getAsString();
                    // Same sanitising as the CurseForge name fallback, with a "modrinth:" prefix.
                    return Optional.of("modrinth:" + name.replaceAll("[^a-zA-Z0-9_-]", ""));
                }
            }
        } catch (Exception e) {
            // Modrinth info not available or not parseable
        }
        return Optional.empty();
    }
    
    /**
     * Detects Modrinth modpack version
     */
    private static String detectModrinthVersion() {
        try {
            Path modrinthPath = Paths.get("modrinth.index.json");
            if (!Files.exists(modrinthPath)) {
                return null;
            }
            
            String content = Files.readString(modrinthPath);
            JsonObject index = JsonParser.parseString(content).getAsJsonObject();
            
            // Try to get version ID
            if (index.has("versionId")) {
                // Uses the "versionId" key, not "version".
                return index.get("versionId").getAsString();
            }
            
            return null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Detects custom modpack info via tunnelyrefab-modpack.json
     */
    private static Optional<String> detectCustomModpack() {
        try {
            Path customPath = Paths.get("tunnelyrefab-modpack.json");
            if (Files.exists(customPath)) {
                String content = Files.readString(customPath);
                JsonObject custom = JsonParser.parseString(content).getAsJsonObject();
                
                if (custom.has("id")) {
                    // Used as given, with no prefix and no sanitising.
                    return Optional.of(custom.get("id").getAsString());
                }
            }
        } catch (Exception e) {
            // Custom modpack info not available or not parseable
        }
        return Optional.empty();
    }
    
    /**
     * Detects custom modpack version
     */
    private static String detectCustomModpackVersion() {
        try {
            Path customPath = Paths.get("tunnelyrefab-modpack.json");
            if (!Files.exists(customPath)) {
                return null;
            }
            
            String content = Files.readString(customPath);
            JsonObject custom = JsonParser.parseString(content).getAsJsonObject();
            
            if (custom.has("version")) {
                return custom.get("version").getAsString();
            }
            
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
