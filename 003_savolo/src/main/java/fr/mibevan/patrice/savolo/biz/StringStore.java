package fr.mibevan.patrice.savolo.biz;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Interns strings as int ids. Id 0 is always "". Each record on disk is a 2-byte UTF-8 length, the
 * bytes, 0xFF padding and a 4-byte index, filling whole 16-byte chunks.
 */
class StringStore {

    private static final Logger LOGGER = LogManager.getLogger(StringStore.class);

    // Strings are saved to the disk by blocks of CHUNK_SIZE bytes.
    private static final int CHUNK_SIZE = 16;

    // One Java character (utf-16) uses from 1 to 3 UTF-8 bytes, so 3 is the max number of byte for each character.
    private static final int UTF8_BYTES_PER_JAVA_CHAR = 3;

    // A string is saved to the disk with the length of its UTF-8 representation,
    // this length is saved on two bytes, so the string cannot exceed 65 535 bytes.
    private static final int MAX_STRING_LENGTH = (2 << 15) / UTF8_BYTES_PER_JAVA_CHAR;
    /**
     * 21845 chars times 3 gives 65535, the largest value the unsigned 2-byte length can hold.
     */
    private static final int MAX_UTF8_BYTES_LENGTH = MAX_STRING_LENGTH * UTF8_BYTES_PER_JAVA_CHAR;

    private static final byte[] PADDING_BYTES = new byte[CHUNK_SIZE];

    private static final CharsetEncoder UTF_8_ENCODER;

    static {
        // Fill a buffer with all bits on to identify easily where it was filled and where it was truncated.
        Arrays.fill(PADDING_BYTES, (byte) ~0);

        UTF_8_ENCODER = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    private final Path path;
    private final List<String> table = new ArrayList<>();
    private final HashMap<String, Integer> map = new HashMap<>();
    private int nextToSave;

    StringStore(Path path) {
        this.path  = path;
        put("");
        // The empty string is never written, so saving starts at 1.
        nextToSave = table.size(); // When the file is rewritten this value shall be updated.
        if (Files.exists(path)) {
            load();
        }
    }

    /**
     * Truncated texts share ids: two long texts with the same first 21845 chars map to one entry.
     */
    private static String constrainedString(String text) {
        if (text.length() > MAX_STRING_LENGTH) {
            LOGGER.warn("Length {} exceeds {} for string {}", text.length(), MAX_STRING_LENGTH, text);
            var newLen = MAX_STRING_LENGTH; // Length of truncated string
            // newLen-1 is the last character (index starting at 0)
            // if newLen-1 is a high surrogate then the newLen-th character shall be removed as it is also part of a surrogate pair.
            if (Character.isHighSurrogate(text.charAt(newLen - 1))) {
                // This keeps a surrogate pair from being split. The result is then 21844 chars.
                newLen--;
            }
            return text.substring(0, newLen);
        }
        return text;
    }

    int put(String str) {
        return map.computeIfAbsent(constrainedString(str),
                key -> {
                    table.add(key);
                    return table.size() - 1;
                }).intValue();
    }

    private void put(int index, String str) {
        if (index < table.size()) {
            LOGGER.error("Index {} cannot be reused", index);
        } else if (index > table.size()) {
            // Placeholders keep every later string at its stored index.
            LOGGER.warn("Lost strings with index in range [{},{}]", table.size(), index - 1);
            while (index > table.size()) {
                table.add("???" + table.size());
            }
        }
        assert index == table.size();
        table.add(str);
        // For a duplicate text, the first index stays the lookup result.
        var knownIndex = map.putIfAbsent(str, index);
        if (knownIndex != null) {
            LOGGER.warn("String {} with index {} was already known with index {}", str, index, knownIndex);
        }
    }

    String get(int index) {
        if (index < 0 || index >= table.size()) {
            LOGGER.warn("no string known for index {}", index);
            return "???" + index;
        }
        return table.get(index);
    }

    /**
     * Example: 10 bytes give 31/16 = 1 chunk (2+10+4 = 16). 11 bytes give 32/16 = 2 chunks.
     */
    private static int getChunkCount(int strByteCount) {
        // A record holds the 2-byte length, the string bytes and the 4-byte index,
        // rounded up to a whole number of chunks.
        return (strByteCount + CHUNK_SIZE + 4 + 1) / CHUNK_SIZE;
    }
    
    private void load() {
        // Load the file content.
        LOGGER.trace("entering load from {}", path);
        boolean needRewrite = false;
        long pos = 0L;
        try (var channel = Files.newByteChannel(path, StandardOpenOption.READ)) {
            // Sized for the longest record: 4097 chunks, or 65552 bytes.
            final var buffer = ByteBuffer.allocate(getChunkCount(MAX_UTF8_BYTES_LENGTH) * CHUNK_SIZE);
            while (pos < channel.size()) {
                buffer.clear();
                buffer.limit(CHUNK_SIZE);
                // Read the first chunk of the next string.
                if (channel.read(buffer) != CHUNK_SIZE) {
                    // This is unexpected so this is the end of the file.
                    LOGGER.warn("EOF with a partial chunk");
                    needRewrite = true;
                    break;
                }
                // Masked to read the length as unsigned, 0 to 65535.
                final var len = buffer.getShort(0) & 0xFFFF;
                final var limit = getChunkCount(len) * CHUNK_SIZE;
                // Read the remaining chunks.
                buffer.limit(limit);
                channel.read(buffer);
                if (buffer.position() != limit) {
                    // This is unexpected so let's resynchronize.
                    LOGGER.warn("Expected chunks for {} bytes but got only {} bytes", limit, buffer.position());
                    needRewrite = true;
                    pos = resynchronize(channel, pos);
                    continue;
                }
                // Extract the string from the buffer.
                buffer.position(2);
                buffer.limit(2 + len);
                final var str = StandardCharsets.UTF_8.decode(buffer).toString();
                // Verify the index (here, the four latest bytes).
                buffer.limit(limit);
                final var index = buffer.getInt(limit - 4);
                // Indexes must rise, and a jump of 1000 or more is treated as garbage.
                if (index < table.size() || index - table.size() >= 1000) {
                    // Implausible index, so let's resynchronize.
                    LOGGER.warn("bad index {} found ({} was expected)", index, table.size());
                    needRewrite = true;
                    pos = resynchronize(channel, pos);
                    continue;
                }
                // Put the string in the array. The index was checked above.
                put(index, str);
                pos += limit;
                // Go on with the next string in the file.
            }
        } catch (IOException exception) {
            LOGGER.warn("Decoding error after position {}. The file will be rewrited.", pos, exception);
            needRewrite = true;
        }
        // After any damage, the whole file is rewritten on the next save.
        nextToSave = needRewrite ? 1 : table.size();  // Indicates which strings need to be rewritten. 1 because 0 is always the empty String
        LOGGER.trace("exiting load at pos={} with table.size()={}", pos, table.size());
    }

    private long resynchronize(SeekableByteChannel channel, long pos) throws IOException {
        // Scan the file chunk by chunk from the current aligned position until a chunk
        // ends with a plausible index, which marks the end of a string record.
        final var buffer = ByteBuffer.allocate(CHUNK_SIZE);
        // Rounds down to a chunk boundary, since records always start on one.
        pos &= ~(CHUNK_SIZE -1);
        channel.position(pos);
        var resynchronized = false;
        do {
            buffer.clear();
            // Fewer than 16 bytes left: the position stays at the last full chunk so that load
            // stops there.
            if (channel.read(buffer) != CHUNK_SIZE) {
                // The end of the file was reached: stop here.
                channel.position(pos);
                resynchronized = true;
            } else {
                pos += CHUNK_SIZE;
                // Check whether the index value is plausible.
                final var index = buffer.getInt(12);
                if (index >= table.size() && index - table.size() < 1000) {
                    resynchronized = true;
                }
            }
        } while (! resynchronized);
        LOGGER.warn("resynchronized at position {}", pos);
        return pos;
    }

    void save() {
        try (var channel = Files.newByteChannel(path, StandardOpenOption.WRITE, StandardOpenOption.CREATE)) {
            // Fix a potential corruption at the end of the file (unaligned by chunk or it is empty).
            setFilePosition(channel);
            final var buffer = ByteBuffer.allocate(getChunkCount(MAX_UTF8_BYTES_LENGTH) * CHUNK_SIZE);
            while (nextToSave < table.size()) {
                final var str = get(nextToSave);
                assert str.length() <= MAX_STRING_LENGTH;
                buffer.clear();
                buffer.position(2);
                // There is no risk of overflow here, a string size (in UTF-8) is at maximum MAX_STRING_LENGTH * UTF8_BYTES_PER_JAVA_CHAR,
                // which fits in the buffer with its length and its index.
                UTF_8_ENCODER.encode(CharBuffer.wrap(str), buffer, true);
                final var byteCount = buffer.position() - 2;
                buffer.putShort(0, (short) byteCount);
                // Fills the gap so that the index lands in the last 4 bytes of the final chunk.
                buffer.put(PADDING_BYTES, 0, getChunkCount(byteCount) * CHUNK_SIZE - byteCount - 6);
                buffer.putInt(nextToSave);
                buffer.flip();
                channel.write(buffer);
                nextToSave++;
            }
        } catch (IOException exception) {
            LOGGER.error("error while saving the strings to {}", path, exception);
        }
    }

    private void setFilePosition(SeekableByteChannel channel) throws IOException {
        // Fix a potential corruption at the end of the file (unaligned by chunk or it is empty).
        if (nextToSave == 1) {
            // the file shall be written from the beginning.
            LOGGER.info("Writing file {} from beginning", path);
            // After a damaged load, every string from index 1 is written again from scratch.
            channel.truncate(0);
        } else {
            // Restart to write after the end of the file.
            var pos = channel.size();
            if ((pos & (CHUNK_SIZE - 1)) != 0) {
                LOGGER.warn("Unaligned end of file detected. Truncating to restore alignment.");
                // New records are written over the partial tail chunk.
                pos &= ~(CHUNK_SIZE - 1); // Clear low bits.
            }
            channel.position(pos);
        }
    }
}
