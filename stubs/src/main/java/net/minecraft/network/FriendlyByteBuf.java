// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

/** A Netty buffer with the game's encodings, under the SRG names the game has at runtime. */
public class FriendlyByteBuf {
    /**
     * Wraps the buffer and forwards only these calls; the game's class extends ByteBuf and
     * delegates every method to it.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** readVarInt: VarInt, 7-bit groups, low group first, high bit set on all but the last byte; 1-5 bytes. */
    public int m_130242_() {
        int value = 0;
        int count = 0;
        byte b;
        do {
            if (count >= 5) throw new DecoderException("VarInt too big");
            b = source.readByte();
            value |= (b & 127) << (7 * count++);
        } while ((b & 128) != 0);
        return value;
    }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public byte readByte() {
        return source.readByte();
    }

    public ByteBuf writeByte(int value) {
        return source.writeByte(value);
    }

    public int readerIndex() {
        return source.readerIndex();
    }

    public int writerIndex() {
        return source.writerIndex();
    }

    public boolean release() {
        return source.release();
    }
}
