package quabedex.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/** The whole content of a stream, which can be checked for UTF-8 before it is read. */
public class Utf8InputStream extends ByteArrayInputStream {
	private static final byte[] BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	public Utf8InputStream(InputStream p_in) throws IOException {
		// p_in is read to its end here and the whole content is held in memory. The stream itself
		// is not closed.
		super(p_in.readAllBytes());
	}

	/** true if the content is valid UTF-8 (with or without a byte order mark) */
	public boolean isUtf8() {
		// With REPORT the decoder throws on the first bad sequence instead of replacing it. Only
		// bytes 0 to count are checked, and pos does not move.
		try {
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(buf, 0, count));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	/** skips the UTF-8 byte order mark if the content starts with one */
	public synchronized void skipBom() {
		// This only acts at position 0, so it does nothing after a read. The count check keeps
		// buf[2] inside the content.
		if (pos == 0 && count >= BOM.length && buf[0] == BOM[0] && buf[1] == BOM[1] && buf[2] == BOM[2])
			pos = BOM.length;
	}
}
