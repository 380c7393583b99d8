/*
 * Builds ID3v2 tags byte by byte in memory and reads them back through TrackInfo.read, joining
 * artist, album, year and genre with bars. tag() writes the 10-byte header with a 7-bit size.
 * frame() writes the id, the size, two flag bytes, the encoding byte and the text. A frame's size
 * uses 7 bits per byte only for encoding 3 (UTF-8), which pairs syncsafe frame sizes with the
 * version 4 case.
 */
package com.SelneTor.zongi;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/** S3's tag reader, TrackInfo.read. */
public class TrackInfoTest {
    /**
     * 150 characters make a frame body of 151 bytes. That is 0,0,0,151 with 8 bits per byte but
     * 0,0,1,23 with 7, so a reader that uses the wrong scheme gets the wrong size.
     */
    private static final String LONG = "Album".repeat(30);

    /** v2.3 plain and v2.4 syncsafe UTF-8 frames; 150 bytes tells the sizes apart. */
    @Test
    public void readsVersion3And4Tags() throws IOException {
        assertEquals("Artist|" + LONG + "|1999|Rock", fields(tag(3, frame("TPE1", 0, "Artist"),
                frame("TALB", 0, LONG), frame("TYER", 0, "1999"), frame("TCON", 0, "Rock"), new byte[20])));
        // In UTF-8, ë takes two bytes, so Zoë is 4 bytes and checks the UTF-8 decoding.
        assertEquals("Zoë|" + LONG + "|2020|Jazz", fields(tag(4, frame("TALB", 3, LONG),
                frame("TPE1", 3, "Zoë"), frame("TDRC", 3, "2020"), frame("TCON", 3, "Jazz"))));
    }

    /** No tag gives null; an empty stream or a frame running past the tag throws. */
    @Test
    public void untaggedAndBrokenAudio() throws IOException {
        // Twelve zero bytes have no ID3 marker, so there is no tag.
        assertNull(read(new byte[12]));
        assertThrows(IOException.class, () -> read(new byte[0]));
        byte[] frame = frame("TPE1", 0, "Artist");
        // Byte 7 is the low byte of the frame size. "Artist" plus its encoding byte is 7 bytes, so
        // the size becomes 8 and the frame runs one byte past the tag.
        frame[7]++;
        assertThrows(IOException.class, () -> read(tag(3, frame)));
    }

    private static TrackInfo read(byte[] audio) throws IOException {
        return TrackInfo.read(new ByteArrayInputStream(audio));
    }

    private static String fields(byte[] audio) throws IOException {
        TrackInfo info = read(audio);
        return String.join("|", info.artist, info.album, info.year, info.genre);
    }

    private static byte[] tag(int version, byte[]... frames) {
        byte[] body = concat(frames);
        // Version byte, revision 0 and flags 0, then a 7-bit size that covers only the body, not
        // the 10-byte header.
        return concat(new byte[] {'I', 'D', '3', (byte) version, 0, 0}, size(body.length, 7), body);
    }

    private static byte[] frame(String id, int encoding, String text) {
        byte[] data = concat(new byte[] {(byte) encoding}, text.getBytes(encoding == 3 ? UTF_8 : ISO_8859_1));
        return concat(id.getBytes(ISO_8859_1), size(data.length, encoding == 3 ? 7 : 8), new byte[2], data);
    }

    private static byte[] size(int n, int bits) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Big-endian, with bits bits kept per byte. For n = 151 and bits = 7: bytes 0 and 1
            // are 0, byte 2 is 151 >> 7 = 1, and byte 3 is 151 & 127 = 23.
            b[i] = (byte) (n >> (3 - i) * bits & (1 << bits) - 1);
        }
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // writeBytes(byte[]) needs Java 11 or later.
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
