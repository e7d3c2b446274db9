/*
 * Gathers a stream of Direction values into one DirectionSet: each stream partition starts from an
 * empty set, adds each direction, and partial sets are merged into the first, which is then
 * returned as the result.
 */
package fr.mibevan.patrice.lab.walk;

import fr.mibevan.patrice.lab.common.Direction;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

public class DirectionSetCollector implements Collector<Direction, DirectionSet, DirectionSet> {

  @Override
  public Supplier<DirectionSet> supplier() {
    return DirectionSet::new;
  }

  @Override
  public BiConsumer<DirectionSet, Direction> accumulator() {
    return DirectionSet::add;
  }

  @Override
  public BinaryOperator<DirectionSet> combiner() {
    // Merging mutates and returns ds1; a direction present in both sets is added once, because add
    // ignores bits already set.
    return (ds1, ds2) -> {
      // fast and easy add
      ds1.addAll(ds2);
      return ds1;
    };
  }

  @Override
  public Function<DirectionSet, DirectionSet> finisher() {
    return ds -> ds;
  }

  @Override
  public Set<Characteristics> characteristics() {
    // IDENTITY_FINISH lets streams skip the finisher, and UNORDERED holds because a set's content
    // does not depend on the order of its elements.
    return Set.of(Characteristics.IDENTITY_FINISH, Characteristics.UNORDERED);
  }

}
