/*
 * Wraps a RandomAccessFile with big-endian unsigned readers used to walk a font file's tables;
 * callers also use the public file field directly to seek and read raw bytes.
 */
package app.dialog;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FontFileReader {
    public FontFileReader(File file, String mode) throws FileNotFoundException {
        this.file = new RandomAccessFile(file, mode);
    }
    public RandomAccessFile file = null;

    public int skip(int byteCount) throws IOException {
        return this.file.skipBytes(byteCount);
    }

    public int readUnsignedByte() throws IOException {
        // RandomAccessFile.read returns 0 to 255, or -1 at end of file.
        return this.file.read();
    }

    public long readUInt32() throws IOException {
        long num0 = this.readUnsignedByte();
        long num1 = this.readUnsignedByte();
        long num2 = this.readUnsignedByte();
        long num3 = this.readUnsignedByte();

        if (num3 < 0) {
            throw new EOFException();
        }

        // Big-endian: bytes 00 01 00 00 give 65536.
        return (num0 << 24) + (num1 << 16) + (num2 << 8) + (num3 << 0);
    }

    public int readUInt16() throws IOException {
        return this.file.readUnsignedShort();
    }

    public void close() throws IOException {
        this.file.close();
        // After close, any further read throws NullPointerException.
        this.file = null;
    }
}
