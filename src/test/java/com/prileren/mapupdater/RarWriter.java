/*
 * Builds a RAR 4 archive in memory from name and content pairs and writes it to a file in one go,
 * so that junrar-based extraction can be tested. A fixed signature and a main header come first,
 * then one file header per pair, each followed by the content stored as is, then an end header.
 * block() puts each header's 16-bit CRC in front of it, so each header size written into the
 * buffers counts those two extra bytes.
 */
package com.prileren.mapupdater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Writes a RAR 4 archive with stored (uncompressed) entries, for test data: no Debian package here
 * creates RAR archives. Names ending in '/' are directories; '\' separates folders, as RAR does.
 */
class RarWriter {
    /**
     * One fixed timestamp for every entry, so equal input gives equal bytes.
     */
    private static final int DOS_TIME = (46 << 25) | (1 << 21) | (1 << 16);

    /**
     * Arguments alternate name, content; a directory's content is never read, so null is allowed
     * there, and an odd count fails on the missing content.
     */
    static void write(File archive, String... namesAndContents) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        // The buffer's 11 bytes plus the 2 CRC bytes from block() give the 13 written as this
        // header's size.
        block(out, ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0x73).putShort((short) 0).putShort((short) 13).putShort((short) 0).putInt(0));
        for (int i = 0; i < namesAndContents.length; i += 2) {
            String name = namesAndContents[i];
            boolean directory = name.endsWith("/");
            // Stored names use '\' and directories lose their trailing '/', so "Map/" is stored as
            // "Map".
            byte[] fileName = (directory ? name.substring(0, name.length() - 1) : name)
                    .replace('/', '\\').getBytes(StandardCharsets.US_ASCII);
            byte[] data = directory ? new byte[0] : namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
            CRC32 crc = new CRC32();
            crc.update(data);
            // Directory entries differ from files only in these flag and attribute values and
            // carry no data.
            int flags = 0x8000 | (directory ? 0x00E0 : 0);
            // The puts fill exactly 30 bytes plus the name, and block() adds 2 CRC bytes, hence
            // the size 32 + name length; both numbers must change together.
            block(out, ByteBuffer.allocate(30 + fileName.length).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 0x74).putShort((short) flags).putShort((short) (32 + fileName.length))
                    .putInt(data.length).putInt(data.length).put((byte) 2).putInt((int) crc.getValue())
                    .putInt(DOS_TIME).put((byte) 20).put((byte) 0x30).putShort((short) fileName.length)
                    .putInt(directory ? 0x10 : 0x20).put(fileName));
            out.write(data);
        }
        // 5 buffer bytes plus 2 CRC bytes give the 7 written as the end header's size.
        block(out, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0x7B).putShort((short) 0x4000).putShort((short) 7));
        try (FileOutputStream file = new FileOutputStream(archive)) {
            out.writeTo(file);
        }
    }

    /** A header: the low 16 bits of the CRC32 of its bytes after the CRC field, then those bytes. */
    private static void block(ByteArrayOutputStream out, ByteBuffer header) {
        // array() returns the whole backing array, so each buffer must be allocated at exactly the
        // size its puts fill, or trailing zeros would be checksummed and written.
        byte[] bytes = header.array();
        CRC32 crc = new CRC32();
        crc.update(bytes);
        int headCrc = (int) crc.getValue() & 0xFFFF;
        // The CRC is written low byte first, in the same little-endian order as the header fields.
        out.write(headCrc & 0xFF);
        out.write(headCrc >> 8);
        out.write(bytes, 0, bytes.length);
    }
}
