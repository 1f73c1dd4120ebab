/*
 * Builds time zones from a compact binary stream. read checks a tag byte and produces a
 * fixed-offset zone, a CompiledZone, or a CompiledZone wrapped by CachedZone. A CompiledZone
 * answers queries by binary search over a table of transition instants. Past the last entry, it
 * hands off to an optional RuleZone, which derives yearly transitions from a start rule and an end
 * rule, each a TransitionRule placed on a UTC calendar. Every offset and instant in the stream is
 * read through readMillis.
 */
package app.core;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public final class ZoneDataReader {
    private final ArrayList entries = new ArrayList(10);

    /**
     * The tag byte selects the layout of what follows, and any other tag raises IOException; str
     * becomes the zone id.
     */
    public static DateTimeZone read(DataInput dataInput, String str) throws IOException {
        switch (dataInput.readUnsignedByte()) {
            case 67:
                return CachedZone.wrap(CompiledZone.read(dataInput, str));
            case 70:
                // Reads the name, then the offset, then the savings; Java evaluates arguments left
                // to right, so this matches the stream order.
                DateTimeZone fixedZone = new FixedZone(str, dataInput.readUTF(), (int) readMillis(dataInput), (int) readMillis(dataInput));
                // A fixed zone equal to DateTimeZone.UTC is replaced by that shared instance.
                return fixedZone.equals(DateTimeZone.UTC) ? DateTimeZone.UTC : fixedZone;
            case 80:
                return CompiledZone.read(dataInput, str);
            default:
                throw new IOException("Invalid encoding");
        }
    }

    // The two high bits of the first byte select the unit: half hours, minutes, seconds or a raw long.
    static long readMillis(DataInput dataInput) throws IOException {
        // Example: bytes 0x40 00 00 3C give tag 1 and value 60, so 60 minutes or 3600000 ms, while
        // a single byte 0x02 gives tag 0 and 2 half hours, also 3600000 ms.
        int unsignedByte = dataInput.readUnsignedByte();
        switch (unsignedByte >> 6) {
            case 1:
                // The six low bits plus three more bytes form a signed 30-bit count of minutes:
                // shifting left 26 and then right 2 places the six bits above the three bytes and
                // copies their top bit as the sign.
                return (((unsignedByte << 26) >> 2) | (dataInput.readUnsignedByte() << 16) | (dataInput.readUnsignedByte() << 8) | dataInput.readUnsignedByte()) * 60000L;
            case 2:
                // The six low bits plus four more bytes form a signed 38-bit count of seconds,
                // sign-extended by the same shift-left, shift-right step on a long.
                return ((((long) unsignedByte) << 58) >> 26 | (dataInput.readUnsignedByte() << 24) | (dataInput.readUnsignedByte() << 16) | (dataInput.readUnsignedByte() << 8) | dataInput.readUnsignedByte()) * 1000L;
            case 3:
                // The first byte only carries the tag; the full eight-byte value follows as
                // milliseconds.
                return dataInput.readLong();
            default:
                // Tag 0: the low six bits alone, sign-extended, count half hours, so the range is
                // -32 to 31 half hours, that is -16 to +15.5 hours.
                return 1800000 * (((long) (unsignedByte << 26)) >> 26);
        }
    }

    /**
     * Zone backed by parallel arrays indexed by transition: the instant it starts, then the wall
     * offset, the standard offset and the name key from that instant on. Instants after the last
     * entry go to tailZone when present; otherwise the last entry's values persist.
     */
    static final class CompiledZone extends DateTimeZone {
        private final long[] transitions;
        private final int[] wallOffsets;
        private final int[] standardOffsets;
        private final String[] nameKeys;
        private final RuleZone tailZone;

        static CompiledZone read(DataInput dataInput, String str) throws IOException {
            // Name keys are stored once in a pool and referenced by index from each transition.
            int unsignedShort = dataInput.readUnsignedShort();
            String[] strArr = new String[unsignedShort];
            for (int i = 0; i < unsignedShort; i++) {
                strArr[i] = dataInput.readUTF();
            }
            int readInt = dataInput.readInt();
            long[] jArr = new long[readInt];
            int[] iArr = new int[readInt];
            int[] iArr2 = new int[readInt];
            String[] strArr2 = new String[readInt];
            int i2 = 0;
            // Each transition is read as instant, wall offset, standard offset, then a pool index.
            while (i2 < readInt) {
                jArr[i2] = ZoneDataReader.readMillis(dataInput);
                iArr[i2] = (int) ZoneDataReader.readMillis(dataInput);
                iArr2[i2] = (int) ZoneDataReader.readMillis(dataInput);
                try {
                    // The index takes one byte when the pool has fewer than 256 keys and two bytes
                    // otherwise; an index outside the pool becomes IOException rather than
                    // escaping as an array error.
                    strArr2[i2] = strArr[unsignedShort < 256 ? dataInput.readUnsignedByte() : dataInput.readUnsignedShort()];
                    i2++;
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw new IOException("Invalid encoding");
                }
            }
            // A trailing boolean says whether a RuleZone follows: its standard offset, then a
            // TransitionRule, name key and savings for the start rule, then the same for the end
            // rule.
            return new CompiledZone(str, jArr, iArr, iArr2, strArr2, dataInput.readBoolean() ? new RuleZone(str, (int) readMillis(dataInput), new ZoneOffsetRule(TransitionRule.read(dataInput), dataInput.readUTF(), (int) readMillis(dataInput)), new ZoneOffsetRule(TransitionRule.read(dataInput), dataInput.readUTF(), (int) readMillis(dataInput))) : null);
        }

        private CompiledZone(String str, long[] jArr, int[] iArr, int[] iArr2, String[] strArr, RuleZone ruleZone) {
            super(str);
            this.transitions = jArr;
            this.wallOffsets = iArr;
            this.standardOffsets = iArr2;
            this.nameKeys = strArr;
            this.tailZone = ruleZone;
        }

        @Override
        public final String getNameKey(long j) {
            // Example with transitions {100, 200}: j = 150 searches to -2, whose complement 1 is
            // the insertion point, so the key of transition 0 applies. j = 200 is an exact hit on
            // index 1, and j = 250 gives insertion point 2, which is past the table.
            int binarySearch = Arrays.binarySearch(this.transitions, j);
            if (binarySearch >= 0) {
                return this.nameKeys[binarySearch];
            }
            int i = binarySearch ^ -1;
            if (i < this.transitions.length) {
                if (i > 0) {
                    return this.nameKeys[i - 1];
                }
                // Instants before the first transition report the key UTC.
                return "UTC";
            } else if (this.tailZone == null) {
                return this.nameKeys[i - 1];
            } else {
                return this.tailZone.findRule(j).nameKey;
            }
        }

        @Override
        public final int getOffset(long j) {
            int binarySearch = Arrays.binarySearch(this.transitions, j);
            if (binarySearch >= 0) {
                return this.wallOffsets[binarySearch];
            }
            int i = binarySearch ^ -1;
            if (i < this.transitions.length) {
                // Likewise, instants before the first transition have offset 0.
                return i > 0 ? this.wallOffsets[i - 1] : 0;
            }
            if (this.tailZone == null) {
                return this.wallOffsets[i - 1];
            }
            // Past the table, the tail's standard offset plus the savings of whichever rule is in
            // force applies.
            return this.tailZone.standardOffset + this.tailZone.findRule(j).savings;
        }

        @Override
        public final boolean isFixed() {
            return false;
        }

        @Override
        public final long nextTransition(long j) {
            long j2 = j;
            int binarySearch = Arrays.binarySearch(this.transitions, j2);
            // Index of the first transition strictly after j; an exact hit skips past itself.
            int i = binarySearch >= 0 ? binarySearch + 1 : binarySearch ^ -1;
            if (i < this.transitions.length) {
                return this.transitions[i];
            }
            if (this.tailZone == null) {
                return j2;
            }
            long j3 = this.transitions[this.transitions.length - 1];
            if (j2 < j3) {
                j2 = j3;
            }
            return this.tailZone.nextTransition(j2);
        }

        @Override
        public final long previousTransition(long j) {
            long j2 = j;
            int binarySearch = Arrays.binarySearch(this.transitions, j2);
            // Results are reported one millisecond before the transition instant: an exact hit
            // returns j - 1, with a guard so Long.MIN_VALUE does not wrap.
            if (binarySearch >= 0) {
                if (j2 > Long.MIN_VALUE) {
                    j2--;
                }
                return j2;
            }
            int i = binarySearch ^ -1;
            if (i < this.transitions.length) {
                // Returns one millisecond before the latest transition below j; before the first
                // transition, j comes back unchanged.
                if (i > 0 && this.transitions[i - 1] > Long.MIN_VALUE) {
                    j2 = this.transitions[i - 1] - 1;
                }
                return j2;
            }
            // Past the table, the tail is tried first, and its answer is used only if it lies
            // strictly before j; otherwise the result is just before the last table transition.
            if (this.tailZone != null) {
                long previousTransition = this.tailZone.previousTransition(j2);
                if (previousTransition < j2) {
                    return previousTransition;
                }
            }
            if (this.transitions[i - 1] > Long.MIN_VALUE) {
                j2 = this.transitions[i - 1] - 1;
            }
            return j2;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof CompiledZone) {
                CompiledZone compiledZone = (CompiledZone) obj;
                if (this.id.equals(compiledZone.id) && Arrays.equals(this.transitions, compiledZone.transitions) && Arrays.equals(this.nameKeys, compiledZone.nameKeys) && Arrays.equals(this.wallOffsets, compiledZone.wallOffsets) && Arrays.equals(this.standardOffsets, compiledZone.standardOffsets)) {
                    return this.tailZone == null ? compiledZone.tailZone == null : this.tailZone.equals(compiledZone.tailZone);
                }
            }
            return false;
        }
    }

    /**
     * Zone with a standard offset and two alternating rules that recur every year without end;
     * findRule picks the rule in force, and offset and name come from it.
     */
    static final class RuleZone extends DateTimeZone {
        final int standardOffset;
        private ZoneOffsetRule startRule;
        private ZoneOffsetRule endRule;

        RuleZone(String str, int i, ZoneOffsetRule zoneOffsetRule, ZoneOffsetRule zoneOffsetRule2) {
            super(str);
            this.standardOffset = i;
            this.startRule = zoneOffsetRule;
            this.endRule = zoneOffsetRule2;
        }

        @Override
        public final String getNameKey(long j) {
            return findRule(j).nameKey;
        }

        @Override
        public final int getOffset(long j) {
            return this.standardOffset + findRule(j).savings;
        }

        @Override
        public final boolean isFixed() {
            return false;
        }

        @Override
        public final long nextTransition(long j) {
            long j2;
            int i = this.standardOffset;
            ZoneOffsetRule zoneOffsetRule = this.startRule;
            ZoneOffsetRule zoneOffsetRule2 = this.endRule;
            try {
                // Each rule is asked for its next occurrence with the other rule's savings, since
                // the two alternate and the other one is in force until this one fires.
                long nextOccurrence = zoneOffsetRule.rule.nextOccurrence(j, i, zoneOffsetRule2.savings);
                // A negative result for a positive j means the arithmetic wrapped, so it is
                // replaced by j just as a thrown exception is.
                j2 = (j <= 0 || nextOccurrence >= 0) ? nextOccurrence : j;
            } catch (ArithmeticException | IllegalArgumentException e) {
                j2 = j;
            }
            long j3;
            try {
                long nextOccurrence2 = zoneOffsetRule2.rule.nextOccurrence(j, i, zoneOffsetRule.savings);
                j3 = (j <= 0 || nextOccurrence2 >= 0) ? nextOccurrence2 : j;
            } catch (ArithmeticException | IllegalArgumentException e) {
                j3 = j;
            }
            // The earlier of the two occurrences is the next transition.
            return j2 > j3 ? j3 : j2;
        }

        @Override
        public final long previousTransition(long j) {
            long j2;
            // Starting one millisecond later lets an occurrence exactly at j be found, because
            // previousOccurrence only returns instants strictly before its argument.
            long j3 = j + 1;
            int i = this.standardOffset;
            ZoneOffsetRule zoneOffsetRule = this.startRule;
            ZoneOffsetRule zoneOffsetRule2 = this.endRule;
            try {
                long previousOccurrence = zoneOffsetRule.rule.previousOccurrence(j3, i, zoneOffsetRule2.savings);
                // A positive result for a negative start means the arithmetic wrapped, so the
                // start itself is used instead.
                j2 = (j3 >= 0 || previousOccurrence <= 0) ? previousOccurrence : j3;
            } catch (ArithmeticException | IllegalArgumentException e) {
                j2 = j3;
            }
            long j4;
            try {
                long previousOccurrence2 = zoneOffsetRule2.rule.previousOccurrence(j3, i, zoneOffsetRule.savings);
                j4 = (j3 >= 0 || previousOccurrence2 <= 0) ? previousOccurrence2 : j3;
            } catch (ArithmeticException | IllegalArgumentException e2) {
                j4 = j3;
            }
            // Takes the later of the two occurrences minus one, matching CompiledZone's practice
            // of reporting the millisecond before a transition.
            return (j2 > j4 ? j2 : j4) - 1;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof RuleZone) {
                RuleZone ruleZone = (RuleZone) obj;
                return this.id.equals(ruleZone.id) && this.standardOffset == ruleZone.standardOffset && this.startRule.equals(ruleZone.startRule) && this.endRule.equals(ruleZone.endRule);
            }
            return false;
        }

        final ZoneOffsetRule findRule(long j) {
            long j2;
            long j3;
            int i = this.standardOffset;
            ZoneOffsetRule zoneOffsetRule = this.startRule;
            ZoneOffsetRule zoneOffsetRule2 = this.endRule;
            try {
                j2 = zoneOffsetRule.rule.nextOccurrence(j, i, zoneOffsetRule2.savings);
            } catch (ArithmeticException | IllegalArgumentException e) {
                j2 = j;
            }
            try {
                j3 = zoneOffsetRule2.rule.nextOccurrence(j, i, zoneOffsetRule.savings);
            } catch (ArithmeticException | IllegalArgumentException e2) {
                j3 = j;
            }
            // The rule whose next occurrence is further away fired most recently and so is in
            // force. Example: start in March, end in October, j in June gives the next end in
            // October before the next start the following March, so the start rule applies.
            return j2 > j3 ? this.startRule : this.endRule;
        }
    }

    /**
     * One half of a RuleZone: when it fires, it sets the name key reported and the savings added
     * to the standard offset while it is in force.
     */
    static final class ZoneOffsetRule {
        final TransitionRule rule;
        final String nameKey;
        final int savings;

        ZoneOffsetRule(TransitionRule transitionRule, String str, int i) {
            this.rule = transitionRule;
            this.nameKey = str;
            this.savings = i;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof ZoneOffsetRule) {
                ZoneOffsetRule zoneOffsetRule = (ZoneOffsetRule) obj;
                return this.savings == zoneOffsetRule.savings && this.nameKey.equals(zoneOffsetRule.nameKey) && this.rule.equals(zoneOffsetRule.rule);
            }
            return false;
        }
    }

    /**
     * Yearly rule placing one instant per year from a month, a day of the month, an optional
     * weekday adjustment and a time of day, read in the time base named by mode.
     */
    static final class TransitionRule {
        /**
         * Only 'u', 'w' or 's'; the constructor rejects anything else.
         */
        private char mode;
        private int month;
        /**
         * Read as a signed byte, so it can be negative.
         */
        private int dayOfMonth;
        /**
         * 0 means no weekday adjustment; any other value is the target weekday.
         */
        private int dayOfWeek;
        /**
         * True moves forward to the target weekday, false moves back.
         */
        private boolean advanceDayOfWeek;
        private int millisOfDay;

        static TransitionRule read(DataInput dataInput) throws IOException {
            return new TransitionRule((char) dataInput.readUnsignedByte(), dataInput.readUnsignedByte(), dataInput.readByte(), dataInput.readUnsignedByte(), dataInput.readBoolean(), (int) ZoneDataReader.readMillis(dataInput));
        }

        private TransitionRule(char c, int i, int i2, int i3, boolean z, int i4) {
            if (c == 'u' || c == 'w' || c == 's') {
                this.mode = c;
                this.month = i;
                this.dayOfMonth = i2;
                this.dayOfWeek = i3;
                this.advanceDayOfWeek = z;
                this.millisOfDay = i4;
                return;
            }
            // Surfaces from read as an unchecked exception, not as IOException.
            throw new IllegalArgumentException("Unknown mode: " + c);
        }

        public final long nextOccurrence(long j, int i, int i2) {
            // Offset that turns UTC into the rule's time base: wall, standard or UTC.
            int i3;
            if (this.mode == 'w') {
                i3 = i + i2;
            } else if (this.mode != 's') {
                i3 = 0;
            } else {
                i3 = i;
            }
            // j2 is j shifted into the rule's time base; the same shift is subtracted from the
            // result to give back a UTC instant.
            long j2 = j + ((long) i3);
            ChronologyFactory chronology = ChronologyFactory.utc();
            long time = chronology.monthOfYear().set(j2, this.month);
            long start = chronology.millisOfDay().add(chronology.millisOfDay().set(time, 0), this.millisOfDay);
            time = nextValid(chronology, start);
            // Without a weekday, the candidate is used if strictly after j2, else the same date a
            // year later.
            if (this.dayOfWeek == 0) {
                return (time > j2 ? time : nextValid(chronology, chronology.year().add(time, 1))) - ((long) i3);
            }
            time = applyDayOfWeek(chronology, time);
            if (time > j2) {
                return time - ((long) i3);
            }
            // Not strictly after j2, so month, day and weekday are placed again one year later.
            return applyDayOfWeek(chronology, nextValid(chronology, chronology.monthOfYear().set(chronology.year().add(time, 1), this.month))) - ((long) i3);
        }

        public final long previousOccurrence(long j, int i, int i2) {
            // Offset that turns UTC into the rule's time base: wall, standard or UTC.
            int i3;
            if (this.mode == 'w') {
                i3 = i + i2;
            } else if (this.mode != 's') {
                i3 = 0;
            } else {
                i3 = i;
            }
            long j2 = j + ((long) i3);
            ChronologyFactory chronology = ChronologyFactory.utc();
            long time = chronology.monthOfYear().set(j2, this.month);
            long start = chronology.millisOfDay().add(chronology.millisOfDay().set(time, 0), this.millisOfDay);
            time = previousValid(chronology, start);
            if (this.dayOfWeek == 0) {
                // Mirror of nextOccurrence: the result must be strictly before j2, else the
                // placement is redone a year earlier.
                return (time < j2 ? time : previousValid(chronology, chronology.year().add(time, -1))) - ((long) i3);
            }
            time = applyDayOfWeek(chronology, time);
            if (time < j2) {
                return time - ((long) i3);
            }
            return applyDayOfWeek(chronology, previousValid(chronology, chronology.monthOfYear().set(chronology.year().add(time, -1), this.month))) - ((long) i3);
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof TransitionRule) {
                TransitionRule transitionRule = (TransitionRule) obj;
                return this.mode == transitionRule.mode && this.month == transitionRule.month && this.dayOfMonth == transitionRule.dayOfMonth && this.dayOfWeek == transitionRule.dayOfWeek && this.advanceDayOfWeek == transitionRule.advanceDayOfWeek && this.millisOfDay == transitionRule.millisOfDay;
            }
            return false;
        }

        /**
         * Tries the day of month as given; only a month 2, day 29 rule recovers from a failure, by
         * stepping forward year by year to the next leap year, and any other error is rethrown.
         */
        private long nextValid(ChronologyFactory chronology, long j) {
            try {
                return applyDayOfMonth(chronology, j);
            } catch (IllegalArgumentException e) {
                // February 29th only exists in leap years
                if (this.month != 2 || this.dayOfMonth != 29) {
                    throw e;
                }
                long j2 = j;
                while (!chronology.year().isLeap(j2)) {
                    j2 = chronology.year().add(j2, 1);
                }
                return applyDayOfMonth(chronology, j2);
            }
        }

        /**
         * Same as nextValid, but steps back to the previous leap year.
         */
        private long previousValid(ChronologyFactory chronology, long j) {
            try {
                return applyDayOfMonth(chronology, j);
            } catch (IllegalArgumentException e) {
                // February 29th only exists in leap years
                if (this.month != 2 || this.dayOfMonth != 29) {
                    throw e;
                }
                long j2 = j;
                while (!chronology.year().isLeap(j2)) {
                    j2 = chronology.year().add(j2, -1);
                }
                return applyDayOfMonth(chronology, j2);
            }
        }

        private long applyDayOfMonth(ChronologyFactory chronology, long j) {
            // Example of the negative branch: day -1 sets day 1, adds a month and then adds -1
            // day, landing on the last day of the original month.
            if (this.dayOfMonth >= 0) {
                j = chronology.dayOfMonth().set(j, this.dayOfMonth);
            } else {
                // Negative values count back from the end of the month
                j = chronology.dayOfMonth().add(chronology.monthOfYear().add(chronology.dayOfMonth().set(j, 1), 1), this.dayOfMonth);
            }
            return j;
        }

        private long applyDayOfWeek(ChronologyFactory chronology, long j) {
            int current = chronology.dayOfWeek().get(j);
            // Signed distance from the current weekday to the target. Example: current 5 and
            // target 1 give -4, which advancing turns into +3; current 3 and target 7 give +4,
            // which moving back turns into -3.
            int i = this.dayOfWeek - current;
            if (i != 0) {
                if (this.advanceDayOfWeek) {
                    if (i < 0) {
                        i += 7;
                    }
                } else if (i > 0) {
                    i -= 7;
                }
                j = chronology.dayOfWeek().add(j, i);
            }
            return j;
        }
    }
}
