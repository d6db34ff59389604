/*
 * Reads and writes the fixed prefix of an encrypted file in this order: version byte, header-size
 * byte, original length as a long, and a flag short whose lowest bit marks compression.
 */
package jp.co.syvotro.httpd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Header {

    public Header() { this(0); }

    public Header(final int version) {
        this.version = version;
        // This matches the bytes save writes: 1 + 1 + 8 + 2 = 12.
        headsize = 12;
        compress = false;
    }

    public int version;

    public int headsize;

    public boolean compress;

    public long origsize;

    private static final int BIT_COMPRESS = 1 << 0;

    public void load(final DataInputStream in)
        throws IOException {
        version = in.readByte();
        headsize = in.readByte();
        origsize = in.readLong();
        final short bits = in.readShort();
        compress = (bits & BIT_COMPRESS) == BIT_COMPRESS;
    }

    public void save(final DataOutputStream out)
        throws IOException {
        out.writeByte(version);
        out.writeByte(headsize);
        out.writeLong(origsize);
        short bits = 0;
        if (compress) {
            bits |= BIT_COMPRESS;
        }
        out.writeShort(bits);
    }

}
