// Stand-in for the host (Minecraft 1.20.1): what the launch plugin patches, for a host that runs it.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

/** A compound of string tags. */
public class CompoundTag {
    /**
     * Holds only strings; the game's compound holds any tag type.
     */
    final Map<String, String> strings = new LinkedHashMap<>();

    public void putString(String key, String value) {
        strings.put(key, value);
    }

    /** The empty string for a missing key. */
    public String getString(String key) {
        return strings.getOrDefault(key, "");
    }
}
