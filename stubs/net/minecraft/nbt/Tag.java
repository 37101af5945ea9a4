// Stand-in for net.minecraft.nbt.Tag: a named-binary-tag value; ids match vanilla's TAG_* constants.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;
    int MAX_DEPTH = 512;

    /** Writes the payload (no type byte, no name) in the binary NBT format. */
    void write(DataOutput out) throws IOException;
    byte getId();
    TagType<?> getType();
    Tag copy();
    int sizeInBytes();

    /** The SNBT text of this tag (a string tag gives its plain value). */
    default String getAsString() { return SnbtWriter.write(this); }

}
