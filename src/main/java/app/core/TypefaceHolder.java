/*
 * Holds an unwrapped font per instance and one Typeface shared by all instances.
 */
package app.core;

import android.graphics.Typeface;

public final class TypefaceHolder {
	public ObjectWrapper font;
	public static Typeface typeface;
	
	public TypefaceHolder() {
	}
	
	public TypefaceHolder(ObjectWrapper font) {
		this.font = ParcelHelper.unwrap(font);
	}
}
