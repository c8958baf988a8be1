// Stand-in for Minecraft's FriendlyByteBuf; not the real class. A Netty ByteBuf view over the given
// buffer (shares its memory, keeps its own read/write positions) with Minecraft's encodings.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.DuplicatedByteBuf;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft's FriendlyByteBuf forwards every call to the source buffer, so the two share read and
 * write positions. This one is a duplicate, so reading or writing through it moves only its own
 * positions, not the source's. A bad enum ordinal raises IllegalArgumentException here instead of
 * an array index error. readNbt has no byte-size quota and wraps an IOException in
 * UncheckedIOException rather than Netty's EncoderException.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** writeUtf (max 32767 chars) */
    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, 32767); }

    /** writeUtf with a char limit */
    public FriendlyByteBuf m_130072_(String s, int max) {
        if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > max * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + max * 3 + ")");
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readUtf with a char limit */
    public String m_130136_(int max) {
        int len = m_130242_();
        if (len > max * 3) throw new RuntimeException("The received encoded string buffer length is longer than maximum allowed (" + len + " > " + max * 3 + ")");
        if (len < 0) throw new RuntimeException("The received encoded string buffer length is less than zero! Weird string!");
        if (len > readableBytes()) throw new IndexOutOfBoundsException("String length " + len + " exceeds readable bytes " + readableBytes());
        String s = toString(readerIndex(), len, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + len);
        if (s.length() > max) throw new RuntimeException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")");
        return s;
    }

    /** writeResourceLocation, readResourceLocation */
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }
    public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(32767)); }

    /** writeEnum, readEnum (by ordinal) */
    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); }
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        int i = m_130242_();
        T[] values = type.getEnumConstants();
        if (i < 0 || i >= values.length) throw new IllegalArgumentException("Bad ordinal " + i + " for " + type.getSimpleName());
        return values[i];
    }

    /** writeUUID, readUUID */
    public FriendlyByteBuf m_130077_(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }
    public UUID m_130259_() { return new UUID(readLong(), readLong()); }

    /** writeBlockPos, readBlockPos */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        writeLong(pos.m_121878_());
        return this;
    }
    public BlockPos m_130135_() { return BlockPos.m_122022_(readLong()); }

    /** writeNbt: a null tag is one zero byte */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) {
            writeByte(0);
            return this;
        }
        try {
            NbtIo.write(tag, new ByteBufOutputStream(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** readNbt */
    public CompoundTag m_130260_() {
        try {
            return NbtIo.read(new ByteBufInputStream(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
