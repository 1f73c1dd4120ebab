/*
 * Sends single-byte writes to the array write, so subclasses only handle byte arrays.
 */
package app.core;

import java.io.IOException;
import java.io.OutputStream;

public abstract class SingleByteOutputStream extends OutputStream {

	public boolean closed;

	
	@Override
	public final void write(int oneByte) throws IOException {
		// The cast keeps only the low 8 bits of the int.
		write(new byte[] {(byte)oneByte});
	}
}
