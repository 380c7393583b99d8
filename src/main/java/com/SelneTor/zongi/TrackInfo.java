package com.SelneTor.zongi;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The artist, album, year and genre of a track, from the text frames of the ID3v2 tag at the
 * start of its audio.
 */
final class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";
    String genre = "";

    /**
     * Reads the tag at the start of the audio: null when the audio has none.
     *
     * @throws IOException when the audio is empty, or its tag is cut short or broken
     */
    static TrackInfo read(InputStream audio) throws IOException {
        DataInputStream in = new DataInputStream(audio);
        byte[] header = new byte[10];
        in.readFully(header);
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return null;
        }
        int version = header[3];
        byte[] tag = new byte[syncsafe(header, 6)];
        in.readFully(tag);
        TrackInfo info = new TrackInfo();
        for (int at = 0; at + 10 <= tag.length && tag[at] != 0; ) {
            String id = new String(tag, at, 4, StandardCharsets.ISO_8859_1);
            int size = version >= 4 ? syncsafe(tag, at + 4) : ByteBuffer.wrap(tag, at + 4, 4).getInt();
            if (size < 0 || size > tag.length - at - 10) {
                throw new IOException("broken ID3 frame " + id);
            }
            String text = text(tag, at + 10, size);
            if (id.equals("TPE1")) {
                info.artist = text;
            } else if (id.equals("TALB")) {
                info.album = text;
            } else if (id.equals("TYER") || id.equals("TDRC")) {
                info.year = text;
            } else if (id.equals("TCON")) {
                info.genre = text;
            }
            at += 10 + size;
        }
        return info;
    }

    /** A 28-bit number stored 7 bits a byte. */
    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    /** A text frame's content: an encoding byte, then the text. */
    private static String text(byte[] b, int at, int size) {
        if (size < 1) {
            return "";
        }
        Charset[] encodings = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        Charset encoding = encodings[b[at] & 3];
        return new String(b, at + 1, size - 1, encoding).replace("\u0000", "").trim();
    }
}
