package net.minecraft.resources;

/**
 * Stand-in for Minecraft's ResourceLocation: a namespace and a path.
 */
public final class ResourceLocation {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        // The path is not checked in this stub. Minecraft throws when it has characters outside
        // the allowed set.
        return new ResourceLocation("minecraft", path);
    }

    public String getPath() { return path; }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
