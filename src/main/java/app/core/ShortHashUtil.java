package app.core;

/**
 * The hash stored with each lyngo in the translation table. A short form of one to six letters
 * a-z packs into a number in base 27, case ignored; any other word hashes to -1, which means it is
 * kept whole.
 */
public final class ShortHashUtil {

    public static int hash(String word) {
        String lower = word.toLowerCase();
        if (lower.length() == 0 || lower.length() > 6) return -1;
        int hash = 0;
        for (int i = 0; i < lower.length(); i++) {
            char ch = lower.charAt(i);
            if (ch < 'a' || ch > 'z') return -1;
            hash = hash * 27 + (ch - 'a' + 1);
        }
        return hash;
    }
}
