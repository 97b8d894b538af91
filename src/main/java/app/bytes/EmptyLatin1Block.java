/*
 * Passes its byte array to ByteBackedBase and overrides the default bytes.
 */
package app.bytes;

import java.nio.charset.StandardCharsets;

final class EmptyLatin1Block extends ByteBackedBase {
    EmptyLatin1Block(byte[] bs) {
        super(bs);
    }

    @Override
    protected final byte[] defaultBytes() {
        // Each call encodes again, returning a fresh array.
        return "".getBytes(StandardCharsets.ISO_8859_1);
    }
}
