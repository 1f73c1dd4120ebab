/*
 * A Writer that buffers characters and discards the buffered text at each newline, on flush and on
 * close, so it keeps at most the current unfinished line.
 */
package app.core;

import java.io.Writer;

public final class LineWriter extends Writer {
	private StringBuilder buffer = new StringBuilder(128);

	private final String lineSeparator;

	public LineWriter(String lineSeparator) {
		this.lineSeparator = lineSeparator;
	}

	@Override
	public void close() {
		if (buffer.length() > 0) {
			buffer.delete(0, buffer.length());
		}
	}

	@Override
	public void flush() { 
		if (buffer.length() > 0) {
			buffer.delete(0, buffer.length());
		}
	}

	@Override
	public void write(char[] chars, int offset, int count) {
		for (int i = 0; i < count; i++) {
			char ch = chars[offset + i];
			// Only '\n' ends a line; a '\r' from a "\r\n" pair stays in the buffer until the
			// following '\n' clears it.
			if (ch == '\n') {
				if (buffer.length() > 0) {
					buffer.delete(0, buffer.length());
				}
			} else {
				buffer.append(ch);
			}
		}
	}
}
