package app.bytes;

/**
 * Holds the bytes it is built with; each subclass names the bytes it stands for by default.
 */
abstract class ByteBackedBase {
    final byte[] bytes;

    ByteBackedBase(byte[] bytes) {
        this.bytes = bytes;
    }

    protected abstract byte[] defaultBytes();
}
