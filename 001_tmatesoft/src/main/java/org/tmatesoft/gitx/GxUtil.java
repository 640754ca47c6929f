/*
 * Static helpers for text and Git data: hex formatting of byte arrays, message formatting that
 * tolerates failure, UTF-8 encoding and decoding, reading a blob as a string, and turning a
 * slash-separated path into a file name or a name pattern. detectPathPattern builds on
 * extractFileName, and the other helpers stand alone.
 */
package org.tmatesoft.gitx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.error.GxException;

public class GxUtil {
    /**
     * Discards each byte written. DUMMY_IN below reports end of stream on every read.
     */
    public static final OutputStream DUMMY_OUT = new OutputStream() {
        @Override
        public void write(int b) {
            //pass
        }
    };
    public static final InputStream DUMMY_IN = new InputStream() {
        @Override
        public int read() {
            return -1;
        }
    };
    public static final String DEFAULT_ENCODING = "UTF-8";
    public static final String EMPTY_STRING = "";

    /**
     * Works on any byte array, not only a digest. Each byte becomes two lowercase hex digits: -1
     * masks to 255 and gives "ff", and 10 gives "a", which is padded to "0a".
     */
    public static String formatSHA256(byte[] digest) {
        StringBuilder buffer = new StringBuilder();
        for (byte b : digest) {
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                buffer.append('0');
            }
            buffer.append(hex);
        }

        return buffer.toString();
    }

    @NotNull
    public static String format(@NotNull PersonIdent person) {
        return person.getName() + " <" + person.getEmailAddress() + ">";
    }

    /**
     * With no values the message is returned as is, so a lone "%" is not interpreted, and a null
     * message gives "<null>". If String.format throws, as for format("a %d", "x") where a String
     * is passed for %d, the fallback gives "a %dx".
     */
    @NotNull
    public static String format(@Nullable String message, Object... values) {
        if (message == null || values == null || values.length <= 0) {
            return message == null ? "<null>" : message;
        }

        try {
            return String.format(message, values);
        } catch (Throwable th) {
            return emergencyFormat(message, values);
        }
    }

    /**
     * Appends the values directly after the message with no separator, and puts "; " only between
     * values.
     */
    @NotNull
    private static String emergencyFormat(@NotNull String message, Object... values) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(message);

        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                Object value = values[i];
                buffer.append(value);

                if (i != values.length - 1) {
                    buffer.append("; ");
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Uses UTF-8, and falls back to the platform default charset only if UTF-8 is reported
     * unsupported.
     */
    @NotNull
    public static byte[] encode(@NotNull String text) {
        try {
            return text.getBytes(DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    public static String decode(@NotNull byte[] data) {
        try {
            return new String(data, DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /**
     * Reads the whole object into a buffer presized to its size, then decodes it as UTF-8. The
     * reader stays open, and the caller owns it.
     */
    @NotNull
    public static String loadBlob(@NotNull ObjectId blobId, @NotNull ObjectReader reader) throws GxException {
        try {
            ObjectLoader ol = reader.open(blobId);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream((int) ol.getSize());
            ol.copyTo(buffer);

            return buffer.toString(GxUtil.DEFAULT_ENCODING);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * For example, "src/Main.java" gives "*.java" and "a.tar.gz" gives "*.gz". "dir/Makefile"
     * gives "Makefile", ".gitignore" stays ".gitignore" because its only dot is at index 0, and
     * "/" gives an empty string.
     */
    @NotNull
    public static String detectPathPattern(@NotNull String path) {
        String name = extractFileName(path);

        if (EMPTY_STRING.equals(name)) {
            return EMPTY_STRING;
        }

        int idx = name.lastIndexOf(".");
        if (idx < 0) {
            //no extension
            return name;
        }

        if (idx == 0) {
            //no name, only extension
            return name;
        }

        return "*" + name.substring(idx, name.length());
    }

    /**
     * Only '/' counts as a separator. Trailing slashes are stripped first, so "a/b/" gives "b".
     */
    public static String extractFileName(@NotNull String path) {
        if (EMPTY_STRING.equals(path)) {
            return EMPTY_STRING;
        }

        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - "/".length());
        }

        int idx = path.lastIndexOf('/');
        if (idx < 0) {
            return path;
        }

        return path.substring(idx + 1, path.length());
    }
}
