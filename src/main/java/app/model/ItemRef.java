/*
 * Identifies an item by a name and two short numbers, read from and written to a binary stream in
 * the same order: UTF name, then major, then minor.
 */
package app.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ItemRef {
    public String name = "";
    public short major = 0;
    public short minor = 0;

    public ItemRef() {
    }

    public ItemRef(DataInputStream in) throws IOException {
        read(in);
    }

    public ItemRef(String name, short major, short minor) {
        this.name = name;
        this.major = major;
        this.minor = minor;
    }

    public void read(DataInputStream in) throws IOException {
        this.name = in.readUTF();
        this.major = in.readShort();
        this.minor = in.readShort();
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeUTF(this.name);
        out.writeShort(this.major);
        out.writeShort(this.minor);
    }

    /**
     * The key leaves out the name, so references that differ only in name share a key; major 3 and
     * minor 7 give "3:7".
     */
    public final String toKey() {
        return this.major + ":" + this.minor;
    }

    /**
     * Compares all three fields; a null argument throws NullPointerException.
     */
    public final boolean sameAs(ItemRef other) {
        return this.name.equals(other.name) && this.major == other.major && this.minor == other.minor;
    }
}
