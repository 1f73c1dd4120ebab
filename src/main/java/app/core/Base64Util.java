package app.core;

import com.squareup.okhttp.internal.Util;

import java.io.UnsupportedEncodingException;

public final class Base64Util {

    private static final byte[] ALPHABET = new byte[]{(byte)65, (byte)66, (byte)67, (byte)68, (byte)69, (byte)70, (byte)71, (byte)72, (byte)73, (byte)74, (byte)75, (byte)76, (byte)77, (byte)78, (byte)79, (byte)80, (byte)81, (byte)82, (byte)83, (byte)84, (byte)85, (byte)86, (byte)87, (byte)88, (byte)89, (byte)90, (byte)97, (byte)98, (byte)99, (byte)100, (byte)101, (byte)102, (byte)103, (byte)104, (byte)105, (byte)106, (byte)107, (byte)108, (byte)109, (byte)110, (byte)111, (byte)112, (byte)113, (byte)114, (byte)115, (byte)116, (byte)117, (byte)118, (byte)119, (byte)120, (byte)121, (byte)122, (byte)48, (byte)49, (byte)50, (byte)51, (byte)52, (byte)53, (byte)54, (byte)55, (byte)56, (byte)57, (byte)43, (byte)47};

    /**
     * Returns null if any byte is not whitespace, padding or a base64 symbol. Inputs shorter than
     * four bytes give an empty array.
     */
    public static byte[] decode(byte[] input) {
        int len = input.length;
        // This is an upper bound on the output size: 8 input bytes allow 6 output bytes.
        // Whitespace and padding only make the real result smaller.
        int len34 = (len / 4) * 3;
        if (len34 == 0) {
            return Util.EMPTY_BYTE_ARRAY;
        }
        byte[] output = new byte[len34];
        int padCount = 0;
        // Trim trailing whitespace and count trailing '=' padding
        while (len > 0) {
            // The backward scan stops at the first byte that is neither whitespace nor '='.
            // Decoding then covers only input[0..len).
            byte b = input[len - 1];
            if (b != 10 && b != 13 && b != 32 && b != 9) {
                if (b != 61) {
                    int outpos = 0;
                    int accum = 0;
                    int shift = 0;
                    for (int i = 0; i < len; i++) {
                        int c = input[i];
                        if (c != 10 && c != 13 && c != 32 && c != 9) {
                            if (c >= 65 && c <= 90) {
                                c -= 65;
                            } else if (c >= 97 && c <= 122) {
                                c -= 71;
                            } else if (c >= 48 && c <= 57) {
                                c += 4;
                            } else if (c == 43) {
                                c = 62;
                            } else if (c != 47) {
                                return null;
                            } else {
                                c = 63;
                            }
                            // Each symbol adds 6 bits. After every fourth symbol the low 24 bits
                            // hold three whole bytes, and the byte casts below drop any higher
                            // bits.
                            accum = (accum << 6) | ((byte) c);
                            if (shift % 4 == 3) {
                                output[outpos++] = (byte) (accum >> 16);
                                output[outpos++] = (byte) (accum >> 8);
                                output[outpos++] = (byte) accum;
                            }
                            shift++;
                        }
                    }
                    // Leftover symbols are shifted up to a full 24-bit group. One '=' leaves 3
                    // symbols (18 bits), which give 2 bytes. Two '=' leave 2 symbols, which give 1
                    // byte. Without padding, an incomplete final group is not written.
                    if (padCount > 0) {
                        int accum2 = accum << (padCount * 6);
                        output[outpos++] = (byte) (accum2 >> 16);
                        if (padCount == 1) {
                            output[outpos++] = (byte) (accum2 >> 8);
                        }
                    }
                    // Trims the result to the bytes actually produced.
                    byte[] ret = new byte[outpos];
                    System.arraycopy(output, 0, ret, 0, outpos);
                    return ret;
                }
                padCount++;
            }
            len--;
        }
        // Only whitespace and padding: nothing to decode.
        return Util.EMPTY_BYTE_ARRAY;
    }

    public static String encode(byte[] input) {
        // This is the end of the whole 3-byte groups. For example, 10 bytes give fullEnd 9 and one
        // leftover byte.
        int fullEnd = input.length - (input.length % 3);
        // Allows room for 4 characters per started group, so 10 bytes give 16. j tracks the real
        // length, so any extra space is never emitted.
        byte[] output = new byte[((input.length + 2) << 2) / 3];
        int j = 0;
        for (int i = 0; i < fullEnd; i += 3) {
            // Masking with 255 treats the signed byte as 0..255 before it is shifted.
            output[j++] = ALPHABET[(input[i] & 255) >> 2];
            output[j++] = ALPHABET[((input[i] & 3) << 4) | ((input[i + 1] & 255) >> 4)];
            output[j++] = ALPHABET[((input[i + 1] & 15) << 2) | ((input[i + 2] & 255) >> 6)];
            output[j++] = ALPHABET[input[i + 2] & 63];
        }
        // 61 is the '=' padding character
        switch (input.length % 3) {
            case 1:
                output[j++] = ALPHABET[(input[fullEnd] & 255) >> 2];
                output[j++] = ALPHABET[(input[fullEnd] & 3) << 4];
                output[j++] = 61;
                output[j++] = 61;
                break;
            case 2:
                output[j++] = ALPHABET[(input[fullEnd] & 255) >> 2];
                output[j++] = ALPHABET[((input[fullEnd] & 3) << 4) | ((input[fullEnd + 1] & 255) >> 4)];
                output[j++] = ALPHABET[(input[fullEnd + 1] & 15) << 2];
                output[j++] = 61;
                break;
        }
        try {
            // Every Java platform must support US-ASCII, so this catch should never run.
            return new String(output, 0, j, "US-ASCII");
        } catch (UnsupportedEncodingException uee) {
            throw new AssertionError(uee);
        }
    }

}
