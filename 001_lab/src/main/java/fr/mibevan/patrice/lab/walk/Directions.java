package fr.mibevan.patrice.lab.walk;

import fr.mibevan.patrice.lab.common.Direction;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jspecify.annotations.NonNull;

/**
 * A compact sequence of {@link Direction}.
 * <p>
 * Each {@link Direction} takes 2 bits, packed from the most significant bits of
 * each {@code int} of the array. {@code startOffset} is the count of unused bits
 * before the head, {@code endOffset} the count of unused bits after the tail.
 */
public class Directions implements Iterable<Direction> {

  // si true : si le nouveau Direction est l'inverse du précédent, on les annule
  private final boolean normalize;
  private int[] intArray;
  private int startOffset;
  private int endOffset;

  public Directions(boolean normalize) {
    this.normalize = normalize;
    intArray = new int[1];
    // Starting in the middle of one int leaves 8 free slots at each end before either end needs a
    // resize.
    startOffset = 16;
    endOffset = 16;
  }

  /**
   * Access to the {@code Direction} at given index.
   * 
   * @param index index of the {@code Direction}
   * @return the {@code Direction}
   */
  public Direction get(int index) {
    if (index < 0 || index >= size()) {
      throw new NoSuchElementException("cannot get index " + index + " for size " + size());
    }

    int bitOffset = startOffset + 2 * index;
    // Java takes shift distances modulo 32, so 30 - bitOffset works in any int. For example,
    // bitOffset 34 selects int 1, and shifting by -4 (that is, 28) reads its bits 29 to 28.
    int ordinal = (intArray[bitOffset >>> 5]
        >>> (30 - bitOffset)) & 0b11;
    return Direction.forOrdinal(ordinal);
  }

  public Direction peekFirst() {
    return get(0);
  }

  public Direction peekLast() {
    return get(size() - 1);
  }

  public Direction removeFirst() {
    if (size() < 1) {
      throw new NoSuchElementException();
    }

    int bitOffset = startOffset;
    int ordinal = (intArray[bitOffset >>> 5]
        >>> (30 - bitOffset)) & 0b11;
    Direction result = Direction.forOrdinal(ordinal);
    // Vacated bits must be zeroed because adds OR new bits into place.
    intArray[bitOffset >>> 5] &= ~(0b11 << (30 - bitOffset));
    startOffset += 2;
    return result;
  }

  public Direction removeLast() {
    if (size() < 1) {
      throw new NoSuchElementException();
    }

    // Position of the last element: total bits minus the unused tail, minus one 2-bit slot.
    int bitOffset = (intArray.length << 5) - endOffset - 2;
    int ordinal = (intArray[bitOffset >>> 5]
        >>> (30 - bitOffset)) & 0b11;
    Direction result = Direction.forOrdinal(ordinal);
    intArray[bitOffset >>> 5] &= ~(0b11 << (30 - bitOffset));
    endOffset += 2;
    return result;
  }

  /**
   * Add a {@code Direction} on head. If {@code normalize} is true and if {@code
   * Direction} is opposite to current head, the head is removed.
   * 
   * @param dir {@code Direction} to add
   */
  public void addFirst(Direction dir) {
    // check normalization
    if (normalize && size() > 0 && dir.getOpposite() == peekFirst()) {
      // With normalize, adding the opposite of the head cancels both, and the size shrinks by one.
      removeFirst();
      return;
    }

    // resize if underlying array is full
    if (startOffset < 2) {
      // Prepends one int and drops every whole int of unused tail bits. For example, length 1 with
      // endOffset 16 becomes length 2, with startOffset 32.
      int newIntSize = intArray.length + 1 - (endOffset >>> 5);
      int[] newArray = new int[newIntSize];
      System.arraycopy(intArray, 0, newArray, 1, newIntSize - 1);
      intArray = newArray;

      // refresh indexes
      startOffset += 32;
      // Keeps only the partial unused bits of the last remaining int.
      endOffset &= 0b11111;
    }

    // add Direction
    int bitOffset = startOffset - 2;
    int newBits = dir.ordinal() << (30 - bitOffset);
    intArray[bitOffset >>> 5] |= newBits;
    startOffset -= 2;
  }

  /**
   * Add a {@code Direction} on tail. If {@code normalize} is true and if {@code
   * Direction} is opposite to current tail, the tail is removed.
   * 
   * @param dir {@code Direction} to add
   */
  public void addLast(Direction dir) {
    // check normalization
    if (normalize && size() > 0 && dir.getOpposite() == peekLast()) {
      removeLast();
      return;
    }

    // resize if underlying array is full
    if (endOffset < 2) {
      // Appends one int and drops every whole int of unused head bits.
      int newIntSize = intArray.length + 1 - (startOffset >>> 5);
      int[] newArray = new int[newIntSize];
      System.arraycopy(intArray, startOffset >>> 5, newArray, 0, newIntSize - 1);
      intArray = newArray;

      // refresh indexes
      startOffset &= 0b11111;
      endOffset += 32;
    }

    // add Direction
    int bitOffset = (intArray.length << 5) - endOffset;
    // endOffset - 2 equals 30 - bitOffset modulo 32, the same slot shift used elsewhere.
    int newBits = dir.ordinal() << (endOffset - 2);
    intArray[bitOffset >>> 5] |= newBits;
    endOffset -= 2;
  }

  public void addAll(Directions dirs) {
    for (Direction dir : dirs) {
      addLast(dir);
    }
  }

  /**
   * Remove a tail of given length and return it.
   * 
   * @param length length of tail to extract
   */
  public Directions removeTail(int length) {
    Directions tail = new Directions(this.normalize);
    for (int i = 0; i < length; ++i) {
      // addFirst keeps the original order of the tail. A length larger than size() throws after
      // the existing elements have already been moved.
      tail.addFirst(removeLast());
    }
    return tail;
  }

  public void clear() {
    intArray = new int[1];
    startOffset = 16;
    endOffset = 16;
  }

  public int size() {
    int indexCount = intArray.length * 32;
    int bitCount = indexCount - startOffset - endOffset;
    // A fresh instance gives (32 - 16 - 16) / 2 = 0.
    return bitCount / 2;
  }

  /**
   * Applies every direction in order, starting from location, each with the given step.
   */
  public int getRelLoc(int location, int step) {
    int result = location;
    final int length = size();
    for (int i = 0; i < length; ++i) {
      result = Location.getRelLoc(result, step, get(i));
    }
    return result;
  }

  @Override
  public String toString() {
    final int length = size();
    StringBuilder result = new StringBuilder(length);
    for (int i = 0; i < length; ++i) {
      // One ordinal digit per direction, for example "0132".
      result.append(get(i).ordinal());
    }
    return result.toString();
  }

  public Iterator<Direction> backwardIterator() {
    return new BackwardIterator();
  }

  /**
   * Local class iterating over each {@code Direction} from the latest to the
   * earliest, returning their opposites.
   *
   */
  class BackwardIterator implements Iterator<Direction> {
    /**
     * The start index is fixed at creation, so elements added later are not visited.
     */
    private int index = size() - 1;

    @Override
    public boolean hasNext() {
      return index >= 0;
    }

    @Override
    public Direction next() {
      if (index < 0) {
        throw new NoSuchElementException();
      }
      // Returning opposites from the tail retraces the path back to its start.
      return get(index--).getOpposite();
    }
  }

  @Override
  public @NonNull Iterator<Direction> iterator() {
    return new ForwardIterator();
  }

  /**
   * Local class iterating over each {@code Direction} from the earliest to the
   * latest.
   *
   */
  class ForwardIterator implements Iterator<Direction> {
    private int index = 0;

    @Override
    public boolean hasNext() {
      return index < size();
    }

    @Override
    public Direction next() {
      if (index >= size()) {
        throw new NoSuchElementException();
      }
      return get(index++);
    }
  }

}
