/*
 * Hands its byte array to ByteBackedBase and overrides the default with Latin-1-encoded bytes.
 */
package app.bytes;

import java.nio.charset.StandardCharsets;

final class EmptyLatin1Part extends ByteBackedBase {
    EmptyLatin1Part(byte[] bs) {
        super(bs);
    }

    @Override
    protected final byte[] defaultBytes() {
        return "".getBytes(StandardCharsets.ISO_8859_1);
    }
}
