package net.neoforged.fml;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for NeoForge's list of loaded mods: the mods the stand-in loader constructed, plus the
 * ids named in the system property stubs.mods (comma separated), as installed mods without code.
 */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> mods = new HashSet<>();

    public static ModList get() {
        return INSTANCE;
    }

    /**
     * NeoForge's ModList has no public add method; in this stub the loader calls it to record each
     * mod it constructs.
     */
    public synchronized void add(String modId) {
        mods.add(modId);
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.contains(modId)
            || Arrays.stream(System.getProperty("stubs.mods", "").split(",")).map(String::trim).anyMatch(modId::equals);
    }
}
