package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Stand-in for NeoForge's list of loaded mods: the mods the stand-in loader constructed, plus the
 * ids named in the system property stubs.mods (comma separated), as installed mods without code.
 */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<IModInfo> mods = new ArrayList<>();

    public static ModList get() {
        return INSTANCE;
    }

    public synchronized void add(String modId) {
        if (!isLoaded(modId)) {
            mods.add(new IModInfo() {
                public String getModId() { return modId; }
                public String getDisplayName() { return modId; }
            });
        }
    }

    public synchronized List<IModInfo> getMods() {
        for (String id : System.getProperty("stubs.mods", "").split(",")) {
            if (!id.isBlank()) add(id.trim());
        }
        return new ArrayList<>(mods);
    }

    public boolean isLoaded(String modId) {
        return mods.stream().anyMatch(m -> m.getModId().equals(modId))
            || List.of(System.getProperty("stubs.mods", "").split(",")).contains(modId);
    }
}
