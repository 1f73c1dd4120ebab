/*
 * Keeps a set of short forms and finds them in text. Each added word goes whole into a word set,
 * or, when ShortHashUtil.hash gives something other than -1, into a hash set as its hash and
 * length packed into one long. findRanges splits the text on whitespace, lower-cases each token,
 * checks it with and without trailing punctuation, and returns each match with its start index.
 * The mutators and findRanges lock the instance, so filling and reading do not overlap.
 */
package app.core;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lyngo short forms the chat input highlights: a word kept whole, or its ShortHashUtil hash and
 * length. Filled on a background thread and read on the main one.
 */
public final class DictionaryCache {

    /**
     * This class never assigns it, so it stays null until some caller sets it.
     */
    public static DictionaryCache instance;

    private static final Pattern WORD = Pattern.compile("\\S+");
    private static final Pattern TRAILING_PUNCTUATION = Pattern.compile("[.,!?;:]+$");

    private final HashSet<String> words = new HashSet<String>();
    private final HashSet<Long> hashes = new HashSet<Long>();

    public synchronized void addWord(String word) {
        words.add(word.toLowerCase());
    }

    public synchronized void addHash(int hash, int length) {
        // The hash goes above the low 8 bits, which hold the length: hash 5 with length 3 packs to
        // 5*256+3 = 1283.
        hashes.add(((long) hash << 8) | length);
    }

    /**
     * Not synchronized itself, but each branch calls a synchronized adder.
     */
    public void add(String word) {
        int hash = ShortHashUtil.hash(word);
        if (hash == -1) {
            addWord(word);
        } else {
            addHash(hash, word.length());
        }
    }

    public synchronized void remove(String word) {
        int hash = ShortHashUtil.hash(word);
        if (hash == -1) {
            words.remove(word.toLowerCase());
        } else {
            hashes.remove(((long) hash << 8) | word.length());
        }
    }

    private boolean contains(String word) {
        int hash = ShortHashUtil.hash(word);
        // The word-set lookup is exact, so the word must already be lower-cased, and findRanges
        // makes sure of this.
        return hash == -1 ? words.contains(word) : hashes.contains(((long) hash << 8) | word.length());
    }

    /** The known short forms in the text, lower-cased, each with the index it starts at. */
    public synchronized HashSet<TranslationRange> findRanges(String text) {
        HashSet<TranslationRange> ranges = new HashSet<TranslationRange>();
        Matcher matcher = WORD.matcher(text);
        while (matcher.find()) {
            String word = matcher.group().toLowerCase();
            if (!contains(word)) {
                // An unknown token such as "brb!!" is tried again as "brb". The recorded start is
                // still the token's. A token of only punctuation becomes empty and is skipped.
                word = TRAILING_PUNCTUATION.matcher(word).replaceFirst("");
                if (word.length() == 0 || !contains(word)) continue;
            }
            ranges.add(new TranslationRange(word, matcher.start()));
        }
        return ranges;
    }

    /**
     * equals and hashCode use both text and start, so the same word at two places gives two
     * ranges.
     */
    public static final class TranslationRange {
        public String text;
        public int start;

        public TranslationRange(String text, int start) {
            this.text = text;
            this.start = start;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TranslationRange && ((TranslationRange) o).start == start
                    && ((TranslationRange) o).text.equals(text);
        }

        @Override
        public int hashCode() {
            return text.hashCode() * 31 + start;
        }
    }
}
