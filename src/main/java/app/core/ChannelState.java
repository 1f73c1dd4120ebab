/*
 * Records values for nine slots: setSlot stores the value, sets bit slot in knownMask and copies
 * flag bits 0x01 and 0x02 of pressFlags into lowBits and highBits; slots of 9 or more are ignored.
 */
package app.core;

final class ChannelState {
    final int[] values = new int[9];
    int knownMask;
    int lowBits;
    int highBits;

    final void setSlot(int slot, int pressFlags, int value) {
        if (slot >= 9) {
            return;
        }

        int mask = 1 << slot;

        knownMask |= mask;
        if ((pressFlags & 0x01) != 0) {
            lowBits |= mask;
        } else {
            lowBits &= ~mask;
        }
        if ((pressFlags & 0x02) != 0) {
            highBits |= mask;
        } else {
            highBits &= ~mask;
        }

        values[slot] = value;
    }
}
