/*
 * Represents one ref update as a name with old and new object ids, using JGit's zero id for a
 * missing side, and converts it to and from text lines of the form "old new name". The parse
 * methods accept a string, a list of lines or a byte stream; each goes line by line through
 * parseRefDelta and silently drops lines that do not match. The predicates classify a delta by
 * which ids are zero, and toReceiveCommand converts it to a JGit ReceiveCommand.
 */
package org.tmatesoft.gitx.ref;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.error.GxException;

public class GxRefDelta {
    private static final String UTF_8 = "UTF-8";

    // matches an "<old id> <new id> <ref name>" line
    // like: 035220d42d92331199ed5d82e6b38263ef0b5129 3589cf4e0794006130288aac999f934d56db8d6e refs/heads/master
    private static final Pattern LINE_PATTERN = Pattern.compile("^([0-9a-f]{40})\\s+([0-9a-f]{40})\\s+(.+)$");

    // Reference name
    @NotNull
    private final String refName;

    // Old commit
    @NotNull
    private final ObjectId oldObjectId;

    // New commit
    @NotNull
    private final ObjectId newObjectId;

    /**
     * The ids are copied so a mutable id passed in cannot change this delta later.
     */
    public GxRefDelta(@NotNull String refName, @NotNull ObjectId oldObjectId, @NotNull ObjectId newObjectId) {
        this.refName = refName;
        this.oldObjectId = oldObjectId.copy();
        this.newObjectId = newObjectId.copy();
    }

    /**
     * Writes each delta followed by a newline in the form LINE_PATTERN reads, so parseRefDeltas
     * can read the text back; an empty list gives an empty string.
     */
    @NotNull
    public static String asRawString(@NotNull List<GxRefDelta> refDeltas) {
        StringBuilder sb = new StringBuilder();
        for (GxRefDelta refDelta : refDeltas) {
            sb.append(refDelta.toString()).append('\n');
        }
        return sb.toString();
    }

    @NotNull
    public static List<GxRefDelta> parseRefDeltas(@NotNull String input) {
        List<GxRefDelta> refDeltas = new ArrayList<GxRefDelta>();
        // Splitting on newline alone is enough for CRLF input because parseRefDelta trims the
        // carriage return.
        String[] lines = input.split("\n");
        for (String line : lines) {
            GxRefDelta refDelta = parseRefDelta(line);
            if (refDelta != null) {
                refDeltas.add(refDelta);
            }
        }
        return refDeltas;
    }

    /**
     * Only lines with two full 40-digit lowercase hex ids match; uppercase or abbreviated ids make
     * the line return null. A conversion failure is also reported as null.
     */
    @Nullable
    public static GxRefDelta parseRefDelta(String line) {
        // Trimming lets surrounding spaces, tabs and a trailing carriage return pass the anchored
        // pattern.
        line = line.trim();
        Matcher matcher = LINE_PATTERN.matcher(line);
        boolean found = matcher.find();
        if (!found) {
            return null;
        }
        String oldCommitIdString = matcher.group(1);
        String newCommitIdString = matcher.group(2);
        String ref = matcher.group(3);
        ObjectId oldCommitId, newCommitId;
        try {
            oldCommitId = ObjectId.fromString(oldCommitIdString);
            newCommitId = ObjectId.fromString(newCommitIdString);
        } catch (InvalidObjectIdException e) {
            return null;
        }
        return new GxRefDelta(ref, oldCommitId, newCommitId);
    }

    @NotNull
    public static List<GxRefDelta> parseRefDeltas(@NotNull List<String> lines) {
        List<GxRefDelta> refDeltas = new ArrayList<GxRefDelta>();
        for (String line : lines) {
            GxRefDelta refDelta = parseRefDelta(line);
            if (refDelta != null) {
                refDeltas.add(refDelta);
            }
        }
        return refDeltas;
    }

    /**
     * Reads one byte at a time and collects bytes until a newline, then decodes them as UTF-8 and
     * parses the line; decoding whole lines keeps multi-byte characters intact. IO failures are
     * wrapped in GxException.
     */
    @NotNull
    public static List<GxRefDelta> parseRefDeltas(InputStream is) throws GxException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final List<GxRefDelta> deltas = new ArrayList<GxRefDelta>();
        for (;;) {
            int r;
            try {
                r = is.read();
            } catch (IOException ioException) {
                throw GxException.wrap(ioException);
            }
            // End of stream with nothing buffered ends the loop; with bytes still buffered, the
            // next branch parses them first, and the following read, again at end of stream, then
            // breaks.
            if (r < 0 && buffer.size() == 0) {
                break;
            } else if (r < 0 || r == '\n') {
                // A last line without a newline is parsed at the end of the stream as well.
                String line;
                try {
                    line = new String(buffer.toByteArray(), UTF_8);
                } catch (UnsupportedEncodingException e) {
                    // Falls back to the platform charset if UTF-8 is reported as unsupported.
                    line = new String(buffer.toByteArray());
                }
                GxRefDelta refDelta = parseRefDelta(line);
                if (refDelta != null) {
                    deltas.add(refDelta);
                }
                buffer.reset();
            } else {
                buffer.write(r & 0xFF);
            }
        }
        return deltas;
    }

    /**
     * True only when the ref appears: old is the zero id and new is not.
     */
    public boolean isAddition() {
        return ObjectId.zeroId().equals(oldObjectId) && !ObjectId.zeroId().equals(newObjectId);
    }

    /**
     * True only when the ref disappears: new is the zero id and old is not.
     */
    public boolean isDeletion() {
        return !ObjectId.zeroId().equals(oldObjectId) && ObjectId.zeroId().equals(newObjectId);
    }

    /**
     * True only when both ids are the zero id.
     */
    public boolean isBogusChange() {
        return isNoChange() && ObjectId.zeroId().equals(newObjectId);
    }

    /**
     * Example: the same id on both sides is no change; diff in GxRefMap drops such deltas.
     */
    public boolean isNoChange() {
        return newObjectId.equals(oldObjectId);
    }

    /**
     * @return a ReceiveCommand for this GxRefDelta
     */
    @NotNull
    public ReceiveCommand toReceiveCommand() {
        // JGit's ReceiveCommand picks create, delete or update from which of the ids is the zero
        // id.
        return new ReceiveCommand(getOldObjectId(), getNewObjectId(), getRefName());
    }

    @NotNull
    public ObjectId getOldObjectId() {
        return oldObjectId;
    }

    @NotNull
    public ObjectId getNewObjectId() {
        return newObjectId;
    }

    @NotNull
    public String getRefName() {
        return refName;
    }

    @Override
    public int hashCode() {
        int result = refName.hashCode();
        result = 31 * result + oldObjectId.hashCode();
        result = 31 * result + newObjectId.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GxRefDelta that = (GxRefDelta) o;

        if (!newObjectId.equals(that.newObjectId)) return false;
        if (!oldObjectId.equals(that.oldObjectId)) return false;
        return refName.equals(that.refName);
    }

    @Override
    public String toString() {
        return oldObjectId.name() + " " + newObjectId.name() + " " + refName;
    }
}
