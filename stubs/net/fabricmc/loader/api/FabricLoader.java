/* Stand-in for Fabric Loader: which mods are loaded and where the config folder is. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    public final Set<String> loadedMods = new LinkedHashSet<>(Set.of("minecraft", "fabricloader", "fabric-api", "newchat"));
    public Path gameDir = Path.of(".");

    public static FabricLoader getInstance() { return INSTANCE; }

    public boolean isModLoaded(String id) { return loadedMods.contains(id); }

    public Path getGameDir() { return gameDir; }

    public Path getConfigDir() { return gameDir.resolve("config"); }
}
