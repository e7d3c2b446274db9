package fr.mibevan.patrice.lab.build;

import java.util.Arrays;

/// A diminished bit set, similar to [java.util.BitSet] but without range checking.
///
final class SimpleBitSet {

 /// log2 of the number of bits in each entry of `words`.
 private static final int ADDRESS_SHIFT = 6;

 /// Binary 01010101 01010101 01010101 01010101 01010101 01010101 01010101 01010101
 private static final long EVEN_BITS_WORD = 0x5555555555555555L;

 /// The little-endian array of bitmap words comprising this bitset
 private final long[] words;

 SimpleBitSet(int length) {
  if (length < 0) throw new NegativeArraySizeException(
    "length " + length + " shouldn't be negative");
  // Rounds up to whole 64-bit words: length 64 gives 1 word, 65 gives 2, and 0 gives none.
  words = new long[(length - 1 >> ADDRESS_SHIFT) + 1];
 }

 void setAllEvenBits() {
  Arrays.fill(words, EVEN_BITS_WORD);
 }

 /// Sets a bit in this bit set to 1, without range checking. The index must be positive and
 /// lower than the length to which this instance has been allocated.
 ///
 void set(int n) {
  // Java masks a long shift count to its low 6 bits, so 1L << n already selects the bit within the
  // word.
  words[n >> ADDRESS_SHIFT] |= 1L << n;
 }

 /// Returns `true` if and only if the element at `n` is set to 1, without range-checking.
 ///
 boolean get(int n) {
  return (words[n >> ADDRESS_SHIFT] & 1L << n) != 0;
 }

} // SimpleBitSet
