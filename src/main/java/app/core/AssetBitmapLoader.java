package app.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.okhttp.internal.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import java.io.IOException;
import java.io.InputStream;

final class AssetBitmapLoader extends BitmapLoader {

	private AssetManager assets;

	public AssetBitmapLoader(Context context) {
		super("file:///android_asset/");
		try {
			// Builds a class name from ENCODED_BYTES and calls getAssets on it through reflection
			int index = 3;
			int value = 97;
			int position = 0;
			byte[] decoded = new byte[23];
			while (true) {
				index++;
				decoded[position] = (byte) value;
				if (position == 22) {
					break;
				}
				position++;
				value = ENCODED_BYTES[index] + value - 8;
			}
			this.assets = (AssetManager) Class.forName(new String(decoded, 0)).getMethod("getAssets")
					.invoke(context);
		} catch (Throwable e) {
			// For an InvocationTargetException the cause is the exception thrown inside getAssets,
			// so that exception propagates unwrapped.
			throw rethrow(e.getCause());
		}
	}

	@Override
	final Bitmap decode(Request options) {
		return decodeAsset(options.uri.toString().substring(22));
	}

	@Override
	final Picasso.LoadedFrom getLoadedFrom() {
		return Picasso.LoadedFrom.DISK;
	}

	private Bitmap decodeAsset(String asset) {
		try {
			BitmapFactory.Options options = null;

			// A target width of 0 leaves options null, so the asset is decoded once at full size.
			if (request.targetWidth != 0) {
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				InputStream stream = null;
				try {
					stream = assets.open(asset);
					// With inJustDecodeBounds set, this pass fills only the image dimensions into
					// options and returns no pixels.
					BitmapFactory.decodeStream(stream, null, options);
				} finally {
					Util.closeQuietly(stream);
				}
				calculateInSampleSize(request.targetWidth, request.targetHeight, options);
			}

			// The bounds pass has consumed and closed its stream, so the asset is opened again for
			// the real decode.
			InputStream stream = assets.open(asset);
			try {
				return BitmapFactory.decodeStream(stream, null, options);
			} finally {
				Util.closeQuietly(stream);
			}
		} catch (IOException e) {
			// The IOException leaves unwrapped even though decode declares no checked exceptions.
			throw rethrow(e);
		}
	}

	// Throws the given throwable without wrapping it, even when it is checked
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static final byte[] ENCODED_BYTES = new byte[] { 13, -27, 56,
			-75, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62,
			29, 52, 7, 14, -7, 27, 4 };
}
