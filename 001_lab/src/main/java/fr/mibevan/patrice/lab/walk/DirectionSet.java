package fr.mibevan.patrice.lab.walk;

import fr.mibevan.patrice.lab.common.Direction;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;

/**
 * A set of {@link Direction} based on an {@code int} bitfield.
 * <p>
 * Bit {@code i} is set when the direction of ordinal {@code i} belongs to the set.
 */
public final class DirectionSet implements Set<Direction> {

  /**
   * Ordinals are used as shift distances into an int, so at most 32 directions fit.
   */
  private static final int CAPACITY = Direction.DIRECTIONS.size();

  // one bit per direction, indexed by ordinal
  private int elements = 0;

  @Override
  public int size() {
    return Integer.bitCount(elements);
  }

  @Override
  public boolean isEmpty() {
    return elements == 0;
  }

  @Override
  public boolean contains(Object obj) {
    // Only objects whose class is exactly Direction can be members.
    if (obj == null || obj.getClass() != Direction.class) {
      return false;
    }
    return (elements & (1 << ((Direction) obj).ordinal())) != 0;
  }

  @Override
  public @NonNull Iterator<Direction> iterator() {
    // local class
    return new Iterator<>() {
      // next index to send
      private int nextOrdinal = 0;

      @Override
      public boolean hasNext() {
        // True while any bit at or above nextOrdinal is still set.
        return (elements >>> nextOrdinal) != 0;
      }

      @Override
      public Direction next() {
        // Skips clear bits. Afterwards nextOrdinal is one past the returned ordinal.
        int mask = elements >>> nextOrdinal;
        if (mask == 0) {
          throw new NoSuchElementException();
        }
        // find set elements
        while ((mask & 1) == 0) {
          ++nextOrdinal;
          mask >>>= 1;
        }
        return Direction.forOrdinal(nextOrdinal++);
      }

      @Override
      public void remove() {
        // nextOrdinal - 1 is the last returned ordinal. This throws before any next() call, or if
        // that element was already removed.
        if (nextOrdinal == 0 || (elements & 1 << (nextOrdinal - 1)) == 0) {
          throw new IllegalStateException();
        }

        // fast and easy remove
        elements &= ~(1 << (nextOrdinal - 1));
      }
    };
  }

  /**
   * The spliterator copies the bits when it is created, so later changes to the set are not seen.
   */
  @Override
  public @NonNull Spliterator<Direction> spliterator() {
    // local class
    return new Spliterator<>() {
      // bits not yet consumed, shifted right as directions are sent
      private int remainingElements = elements;
      // next ordinal to compute
      private int nextOffset = 0;

      @Override
      public boolean tryAdvance(Consumer<? super Direction> action) {
        if (remainingElements == 0) {
          return false;
        }
        // For bits 0b10100: step 3 emits ordinal 2 and leaves 0b10, then step 2 moves nextOffset
        // to 5 and emits ordinal 4.
        int step = Integer.numberOfTrailingZeros(remainingElements) + 1;
        nextOffset += step;
        remainingElements >>>= step;
        action.accept(Direction.forOrdinal(nextOffset - 1));
        return true;
      }

      @Override
      public Spliterator<Direction> trySplit() {
        // Returning null means the stream is never split and runs sequentially.
        return null;
      }

      @Override
      public long estimateSize() {
        return Integer.bitCount(remainingElements);
      }

      @Override
      public int characteristics() {
        // ORDERED refers to ascending ordinal, the order tryAdvance emits.
        return SIZED | DISTINCT | NONNULL | ORDERED;
      }
    };
  }

  @Override
  public Object @NonNull [] toArray() {
    int copy = elements;
    Object[] result = new Object[Integer.bitCount(copy)];
    int i = 0;
    int d = 0;
    // Stops as soon as all set bits have been copied, in ascending ordinal order.
    while (i < result.length) {
      if ((copy & (1 << d)) != 0) {
        result[i++] = Direction.forOrdinal(d);
      }
      ++d;
    }
    return result;
  }

  /**
   * Tricky cast to T. Should be safe on the runtime T component type.
   */
  @Override
  @SuppressWarnings({"unchecked", "null"})
  public <T> T @NonNull [] toArray(T @NonNull [] arr) {
    int copy = elements;
    int size = Integer.bitCount(copy);
    T[] result;
    // arr is reused when it is large enough. Otherwise a new array with arr's runtime component
    // type is created.
    if (arr.length >= size) {
      result = arr;
    } else {
      result = (T[]) Array.newInstance(arr.getClass().getComponentType(), size);
    }

    int i = 0;
    int d = 0;
    while (i < size) {
      if ((copy & (1 << d)) != 0) {
        // If that component type can't hold a Direction, the store throws ArrayStoreException.
        result[i++] = (T) Direction.forOrdinal(d);
      }
      ++d;
    }
    // When arr is reused, every slot after the last direction is set to null.
    if (result.length > i) {
      Arrays.fill(result, i, result.length, null);
    }
    return result;
  }

  @Override
  public boolean add(Direction dir) {
    // A null dir throws NullPointerException here.
    int mask = 1 << dir.ordinal();
    if ((elements & mask) != 0) {
      return false;
    } else {
      elements |= mask;
      return true;
    }
  }

  @Override
  public boolean remove(Object obj) {
    if (obj == null || obj.getClass() != Direction.class) {
      return false;
    }
    int mask = 1 << ((Direction) obj).ordinal();
    if ((elements & mask) == 0) {
      return false;
    } else {
      elements &= ~mask;
      return true;
    }
  }

  @Override
  public boolean containsAll(Collection<?> coll) {
    for (Object obj : coll) {
      if (!contains(obj)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean addAll(Collection<? extends Direction> coll) {
    boolean result = false;
    for (Direction dir : coll) {
      result |= add(dir);
    }
    return result;
  }

  @Override
  public boolean retainAll(@NonNull Collection<?> coll) {
    boolean result = false;
    for (int i = 0; i < CAPACITY; ++i) {
      // coll.contains is called once for each member, in ordinal order.
      if ((elements & (1 << i)) != 0 && !coll.contains(Direction.forOrdinal(i))) {
        elements &= ~(1 << i);
        result = true;
      }
    }
    return result;
  }

  @Override
  public boolean removeAll(Collection<?> coll) {
    boolean result = false;
    for (Object obj : coll) {
      result |= remove(obj);
    }
    return result;
  }

  @Override
  public void clear() {
    elements = 0;
  }

  @Override
  public int hashCode() {
    // The sum of the members' hashes, as for any Set, consistent with equals below.
    return stream().mapToInt(Direction::hashCode).sum();
  }

  /**
   * A DirectionSet is equal to any set that contains the same directions.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Another DirectionSet compares by its bitfield, any other set by its members.
    if (obj instanceof DirectionSet other) {
      return elements == other.elements;
    } else {
      return obj instanceof Set<?> set && set.size() == size() && containsAll(set);
    }
  }

  /**
   * Returns a string representation of the set: the first character of each
   * contained direction, delimited by "DirectionSet[" and "]".
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("DirectionSet[");
    for (Direction dir : Direction.DIRECTIONS) {
      if (contains(dir)) {
        builder.append(dir.toString().charAt(0));
      }
    }
    builder.append("]");
    return builder.toString();
  }

  /**
   * Creates a set containing all directions.
   * 
   * @return a new set containing all directions
   */
  public static DirectionSet all() {
    DirectionSet result = new DirectionSet();
    // Java takes shift distances modulo 32, so -CAPACITY acts as 32 - CAPACITY. With 4 directions
    // this is -1 >>> 28 = 0b1111.
    result.elements = -1 >>> -CAPACITY;
    return result;
  }

}
