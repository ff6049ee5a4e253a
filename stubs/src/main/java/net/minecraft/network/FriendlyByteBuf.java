// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

/**
 * A Netty buffer with the game's encodings. The SRG-named methods the mod calls delegate to
 * readVarInt/writeVarInt, the names the launch plugin patches.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** VarInt: 7-bit groups, low group first, high bit set on all but the last byte; 1-5 bytes. */
    public int readVarInt() {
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

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        return readVarInt();
    }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        return writeVarInt(value);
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
