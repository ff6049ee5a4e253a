// Stand-in for the host (Minecraft 1.20.1, SRG names): what the launch plugin patches, for a host that runs it.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Gzip'd NBT: a root compound (tag 10) with an empty name, string tags (8), an end tag (0). */
public class NbtIo {
    private static final int TAG_END = 0;
    private static final int TAG_STRING = 8;
    private static final int TAG_COMPOUND = 10;

    /** readCompressed */
    public static CompoundTag m_128939_(InputStream in) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            // The root's type and name are skipped unchecked; the game throws when the root is not
            // a compound.
            data.readByte();
            data.readUTF();
            final CompoundTag tag = new CompoundTag();
            // Every entry is read as a string; the game reads each entry by its tag type.
            while (data.readByte() != TAG_END) {
                final String key = data.readUTF();
                tag.putString(key, data.readUTF());
            }
            return tag;
        }
    }

    /** writeCompressed: tag first, as the game declares it (the launch plugin's write patch looks for a stream first). */
    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            data.writeByte(TAG_COMPOUND);
            data.writeUTF("");
            for (Map.Entry<String, String> e : tag.strings.entrySet()) {
                data.writeByte(TAG_STRING);
                data.writeUTF(e.getKey());
                data.writeUTF(e.getValue());
            }
            data.writeByte(TAG_END);
        }
    }
}
