/*
 * Assembles byte commands for a receipt printer. Text is reduced to printable ASCII, and bitmaps
 * are scaled and thresholded into 1-bit raster rows. buildReceipt concatenates the init sequence,
 * title, lines, a raster band and a feed into one array. The singleton holds no state, so its
 * methods can be called in any order.
 */
package printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.List;

public final class EscPosReceiptBuilder {

    public static final EscPosReceiptBuilder INSTANCE = new EscPosReceiptBuilder();

    private EscPosReceiptBuilder() {
    }

    public byte[] initializePrinter() {
        return new byte[]{0x1B, 0x40};
    }

    private byte[] encodeText(String value) {
        // NFD splits accented letters into base plus combining marks, which the next line strips,
        // so "é" becomes "e"; any remaining char outside space through tilde, except newline,
        // becomes '?', one byte per char.
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD);
        String withoutAccents = normalized.replaceAll("\\p{Mn}+", "");
        byte[] bytes = new byte[withoutAccents.length()];
        for (int i = 0; i < withoutAccents.length(); i++) {
            char ch = withoutAccents.charAt(i);
            boolean printable = ch >= 0x20 && ch <= 0x7E;
            byte safe = printable || ch == '\n' ? (byte) ch : (byte) '?';
            bytes[i] = safe;
        }
        return bytes;
    }

    public byte[] buildFeed(int lines) {
        // Only the low 8 bits of lines are sent, so 256 wraps to 0.
        return new byte[]{0x1B, 0x64, (byte) lines};
    }

    public byte[] bitmapToRaster(Bitmap source, int widthDots, int thresholdBrightness) throws IOException {
        Bitmap scaled = source;
        if (source.getWidth() != widthDots) {
            // Keeps the aspect ratio, and the long product avoids int overflow: 1000x500 scaled to
            // 384 dots gives height 192, while max(…,1) keeps very flat images at least one row.
            int scaledHeight = (int) ((long) source.getHeight() * widthDots / source.getWidth());
            scaled = Bitmap.createScaledBitmap(source, widthDots, Math.max(scaledHeight, 1), true);
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Rounds up to whole bytes: 384 dots use 48 bytes, while 385 use 49, with the last byte
        // padded by zero bits.
        int widthBytes = (widthDots + 7) / 8;
        int[] rowPixels = new int[scaled.getWidth()];
        int maxChunkHeight = 128;
        // Rows go out in chunks of at most 128, each with its own header giving width in bytes and
        // chunk height as low/high byte pairs; 300 rows give 128, 128 and 44.
        for (int offsetY = 0; offsetY < scaled.getHeight(); offsetY += maxChunkHeight) {
            int chunkHeight = Math.min(maxChunkHeight, scaled.getHeight() - offsetY);
            output.write(new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) widthBytes, (byte) (widthBytes >> 8),
                    (byte) chunkHeight, (byte) (chunkHeight >> 8)});
            for (int row = 0; row < chunkHeight; row++) {
                int y = offsetY + row;
                scaled.getPixels(rowPixels, 0, scaled.getWidth(), 0, y, scaled.getWidth(), 1);
                byte[] line = new byte[widthBytes];
                int maxX = Math.min(scaled.getWidth(), widthDots);
                for (int x = 0; x < maxX; x++) {
                    int px = rowPixels[x];
                    int alpha = Color.alpha(px);
                    // Mostly transparent pixels count as white; others use a 299/587/114
                    // per-thousand weighting of red, green and blue.
                    int gray = alpha < 128 ? 255 : (Color.red(px) * 299 + Color.green(px) * 587 + Color.blue(px) * 114) / 1000;
                    if (gray < thresholdBrightness) {
                        int byteIndex = x >> 3;
                        // The leftmost pixel is the high bit: x=10 goes to byte 1 with mask 0x20.
                        int bitMask = 0x80 >> (x & 7);
                        line[byteIndex] |= bitMask;
                    }
                }
                output.write(line);
            }
        }
        return output.toByteArray();
    }

    byte[] bitmapToRaster(Bitmap source, int widthDots) throws IOException {
        return bitmapToRaster(source, widthDots, 160);
    }

    public byte[] buildReceipt(String title, List<String> lines, int widthDots) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(initializePrinter());
            output.write(new byte[]{});
            output.write(new byte[]{});
            output.write(encodeText(title + "\n"));
            output.write(new byte[]{});
            for (String line : lines) {
                output.write(encodeText(line + "\n"));
            }
            output.write(new byte[]{});
            // Every pixel is black, gray 0, so with the default threshold of 160 each bit of this
            // 24-row band is set.
            Bitmap qr = Bitmap.createBitmap(widthDots, 24, Bitmap.Config.ARGB_8888);
            qr.eraseColor(Color.BLACK);
            output.write(bitmapToRaster(qr, widthDots));
            output.write(buildFeed(4));
            return output.toByteArray();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked after erasure, so the checked exception escapes undeclared;
        // the RuntimeException return type lets callers write throw sneakyThrow(e) to end the
        // path.
        throw (T) thrown;
    }

}
