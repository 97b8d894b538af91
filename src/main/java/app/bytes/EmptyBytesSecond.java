/*
 * Wraps caller bytes via ByteBackedBase, overriding its default bytes with an ISO-8859-1 string
 * encoding.
 */
package app.bytes;

import java.nio.charset.StandardCharsets;

final class EmptyBytesSecond extends ByteBackedBase {

    EmptyBytesSecond(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] defaultBytes() {
        // String.getBytes builds a new array on every call, so nothing is shared between callers.
        return "".getBytes(StandardCharsets.ISO_8859_1);
    }
}
