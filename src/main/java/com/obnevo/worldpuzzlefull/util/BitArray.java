package com.obnevo.worldpuzzlefull.util;

/**
 * Fixed number of bits kept in ints: bit i is 2^(i % 32) of bits[i / 32].
 */
public class BitArray {
    public int[] bits;
    int mSize;

    public BitArray(int nbits) {
        mSize = nbits;
        bits = new int[(nbits + 31) / 32];
    }

    /**
     * Overwrites the int at index with value.
     */
    public void setBulk(int index, int value) {
        bits[index] = value;
    }

    /**
     * Bits past the end read as false.
     */
    public boolean get(int i) {
        return i >= 0 && i < mSize && (bits[i / 32] & (1 << (i % 32))) != 0;
    }

    public void flip(int i) {
        bits[i / 32] ^= 1 << (i % 32);
    }

    public void xor(BitArray other) {
        for (int i = 0; i < bits.length; i++) {
            bits[i] ^= other.bits[i];
        }
    }

    public BitArray copy() {
        BitArray result = new BitArray(mSize);
        result.bits = bits.clone();
        return result;
    }
}
