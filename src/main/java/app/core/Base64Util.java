/*
 * Converts between raw bytes and Base64 text. encode takes the input in 3-byte groups, turns each
 * group into four characters chosen from ALPHABET by 6-bit index, and pads a final 1- or 2-byte
 * group. decode reverses this: it skips whitespace, counts trailing padding, and returns null for
 * any other character it does not recognise. The two methods share only the character table.
 */
package app.core;

import com.squareup.okhttp.internal.Util;

import java.io.UnsupportedEncodingException;

public final class Base64Util {

    /**
     * Lookup table indexed by a 6-bit value from 0 to 63. Only encode reads it; decode maps
     * characters back with explicit range arithmetic instead.
     */
    private static final byte[] ALPHABET = new byte[]{65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47};

    public static byte[] decode(byte[] input) {
        int len = input.length;
        // Upper bound on the decoded size, since every 4 characters yield at most 3 bytes; 8
        // characters give 6. Input shorter than 4 bytes rounds down to 0 and returns an empty
        // array.
        int len34 = (len / 4) * 3;
        if (len34 == 0) {
            return Util.EMPTY_BYTE_ARRAY;
        }
        byte[] output = new byte[len34];
        int padCount = 0;
        // Trim trailing whitespace and count trailing '=' padding
        while (len > 0) {
            byte b = input[len - 1];
            if (b != 10 && b != 13 && b != 32 && b != 9) {
                // Scanning backward, the first byte that is neither whitespace nor padding marks
                // the end of the data. Decoding then runs over input[0, len) and returns from
                // inside this loop.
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
                            // Only the low 24 bits of accum matter. After every fourth character
                            // those bits hold the group and are split into three bytes, so older
                            // bits shifted past bit 31 do no harm.
                            accum = (accum << 6) | c;
                            if (shift % 4 == 3) {
                                output[outpos++] = (byte) (accum >> 16);
                                output[outpos++] = (byte) (accum >> 8);
                                output[outpos++] = (byte) accum;
                            }
                            shift++;
                        }
                    }
                    // Finishes a short final group. With two pads, two characters gave 12 bits;
                    // shifting by 12 fills 24 bits and only the top byte is kept. With one pad, 18
                    // bits shift by 6 and two bytes are kept.
                    if (padCount > 0) {
                        int accum2 = accum << (padCount * 6);
                        output[outpos++] = (byte) (accum2 >> 16);
                        if (padCount == 1) {
                            output[outpos++] = (byte) (accum2 >> 8);
                        }
                    }
                    // output was sized from the raw length, including whitespace and padding, so
                    // the result is copied to exactly outpos bytes.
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
        int fullEnd = input.length - (input.length % 3);
        // The buffer is at least the encoded length: 4 input bytes give (6 << 2) / 3 = 8
        // characters, and 5 bytes give 9 slots for 8 used characters. Only j bytes become the
        // string, so empty input yields an empty string.
        byte[] output = new byte[((input.length + 2) << 2) / 3];
        int j = 0;
        for (int i = 0; i < fullEnd; i += 3) {
            // Splits three bytes into four 6-bit indexes. The & 255 masks stop negative bytes from
            // sign-extending before they are shifted right.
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
            return new String(output, 0, j, "US-ASCII");
        } catch (UnsupportedEncodingException uee) {
            // Every Java platform must support US-ASCII, so this branch marks an impossible state
            // rather than a runtime condition.
            throw new AssertionError(uee);
        }
    }

}
