/*
 * Turns a compact buffer into a PNG byte stream. The input starts with an 8-byte header of four
 * 16-bit big-endian lengths, followed by the chunk bodies. Each chunk with a nonzero length gets 4
 * bytes copied from the input, its 4 type bytes from chunkTypes and its body, and pngIendChunk
 * closes the result. The result is kept in the static output field, so calls are synchronized.
 */
package app.util;

public final class PngRebuilder {
    static byte[] output = null;
    static byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    static byte[] pngIendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    static byte[] chunkTypes = new byte[]{73, 72, 68, 82, 80, 76, 84, 69, 116, 82, 78, 83, 73, 68, 65, 84};

    private static int toUnsignedByte(int value) {
        return value < 0 ? value + 256 : value;
    }

    // Rebuilds a simplified PNG buffer from a header plus indexed chunks.
    public static final synchronized byte[] rebuild(byte[] encoded) {
        int readOffset = 8;
        int writeOffset = 8;
        // This leaves space for four type fields (16 bytes) when the third length is nonzero,
        // otherwise three (12); for example, a 100-byte input with third length 0 gives 124 bytes.
        int extraBytes = toUnsignedByte(encoded[4]) << 8 | 0;
        extraBytes |= toUnsignedByte(encoded[5]);
        extraBytes = extraBytes > 0 ? 16 : 12;
        int totalSize = 8 + 12 + encoded.length + extraBytes;
        output = null;
        output = new byte[totalSize - 8];
        System.arraycopy(pngSignature, 0, output, 0, 8);
        int chunkCount = chunkTypes.length >> 2;
        for (int i = 0; i < chunkCount; i++) {
            int chunkSize = toUnsignedByte(encoded[i << 1]) << 8 | 0;
            chunkSize |= toUnsignedByte(encoded[(i << 1) + 1]);
            if (chunkSize > 0) {
                System.arraycopy(encoded, readOffset, output, writeOffset, 4);
                readOffset += 4;
                writeOffset += 4;
                System.arraycopy(chunkTypes, i << 2, output, writeOffset, 4);
                writeOffset += 4;
                System.arraycopy(encoded, readOffset, output, writeOffset, chunkSize);
                readOffset += chunkSize;
                writeOffset += chunkSize;
            }
        }
        System.arraycopy(pngIendChunk, 0, output, writeOffset, 12);
        return output;
    }
}
