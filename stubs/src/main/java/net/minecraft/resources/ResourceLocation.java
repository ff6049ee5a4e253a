// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.resources;

/** A namespaced id, "namespace:path"; text without a colon is in the minecraft namespace. */
public class ResourceLocation {
    private final String namespace;
    private final String path;

    /**
     * Checks no characters, unlike Minecraft, which throws ResourceLocationException for an
     * invalid namespace or path.
     */
    public ResourceLocation(String text) {
        final int colon = text.indexOf(':');
        this.namespace = colon > 0 ? text.substring(0, colon) : "minecraft";
        this.path = colon >= 0 ? text.substring(colon + 1) : text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
