/*
 * Builds a binary packet in a growing in-memory buffer, writing integers in little-endian order,
 * and toByteArray returns a copy of all bytes written so far.
 */
package ru.lanmezo.app;

import java.io.ByteArrayOutputStream;

public class PacketWriter {

    protected ByteArrayOutputStream buffer;

    public PacketWriter() {
        buffer = new ByteArrayOutputStream();
    }

    /**
     * Writes into a caller's array at pos and pos + 1, low byte first: 0x1234 becomes 0x34, 0x12.
     */
    protected static void putShortLE(int shortValue, byte[] buffer, int pos) {
        buffer[pos + 0] = (byte) (shortValue & 0xFF);
        buffer[pos + 1] = (byte) ((shortValue >> 8) & 0xFF);
    }

    byte[] toByteArray() {
        return buffer.toByteArray();
    }

    void writeByte(byte b) {
        buffer.write(b);
    }

    void writeString(String s) {
        try {
            // Written as UTF-8 bytes with no length prefix or terminator; exceptions are printed
            // and the string is dropped.
            buffer.write(s.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void writeBytes(byte[] b) {
        try {
            buffer.write(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void writeShort(int s) {
        // LE
        buffer.write(s & 0xFF);
        buffer.write((s >> 8) & 0xFF);
    }

    /**
     * Example: 0x01020304 is written as 04 03 02 01.
     */
    void writeInt(int n) {
        // LE
        buffer.write(n & 0xFF);
        buffer.write((n >> 8) & 0xFF);
        buffer.write((n >> 16) & 0xFF);
        buffer.write((n >> 24) & 0xFF);
    }

    void writeUnsignedByte(int n) {
        // Keeps only the low 8 bits, so 300 is written as 44.
        buffer.write(n & 0xFF);
    }
}
