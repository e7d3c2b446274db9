/*
 * A stream Collector that keeps every element tied for the smallest int produced by the evaluator,
 * together with that value, in a MinInstancesContainer. Accumulation and combining both keep ties
 * and drop larger values, and the finisher returns the container unchanged. An empty stream yields
 * no instances, with minValue left at Integer.MAX_VALUE.
 */
package fr.mibevan.patrice.lab.walk;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.Collector;

/**
 * Find the instances with the minimum value
 */
public class MinInstancesCollector<T> implements Collector<T, MinInstancesContainer<T>, MinInstancesContainer<T>> {

    private final ToIntFunction<T> valueEvaluator;


    public MinInstancesCollector(ToIntFunction<T> valueEvaluator) {
        this.valueEvaluator = valueEvaluator;
    }


    @Override
    public Supplier<MinInstancesContainer<T>> supplier() {
        return MinInstancesContainer::new;
    }


    @Override
    public BiConsumer<MinInstancesContainer<T>, T> accumulator() {
        return (accu, node) -> {
            int value = this.valueEvaluator.applyAsInt(node);
            // An empty container forces comp to 1, so the first element always sets the minimum,
            // even when its value is Integer.MAX_VALUE. A positive comp means a smaller value:
            // clear the list and keep this one. Zero means a tie: append. Example: values 3, 1, 1,
            // 2 give minimum 1 with two instances.
            int comp = accu.getInstances().isEmpty() ? 1 : Integer.compare(accu.getMinValue(), value);
            if (comp >= 0) {
                if (comp > 0) {
                    accu.setMinValue(value);
                    accu.getInstances().clear();
                }
                accu.getInstances().add(node);
            }
        };
    }


    @Override
    public BinaryOperator<MinInstancesContainer<T>> combiner() {
        return (accu1, accu2) -> {
            if (accu1.getInstances().isEmpty()) {
                return accu2;
            } else if (accu2.getInstances().isEmpty()) {
                return accu1;
            } else {
                // accu1 is always returned. Its list is replaced by accu2's on a smaller minimum,
                // extended on a tie, and left unchanged when accu2's minimum is larger.
                int comp = Integer.compare(accu1.getMinValue(), accu2.getMinValue());
                if (comp >= 0) {
                    if (comp > 0) {
                        accu1.setMinValue(accu2.getMinValue());
                        accu1.getInstances().clear();
                    }
                    accu1.getInstances().addAll(accu2.getInstances());
                }
                return accu1;
            }
        };
    }


    @Override
    public Function<MinInstancesContainer<T>, MinInstancesContainer<T>> finisher() {
        return (accu -> accu);
    }


    @Override
    public Set<Characteristics> characteristics() {
        // Only IDENTITY_FINISH is declared, so the finisher may be skipped. Without UNORDERED,
        // ties are kept in encounter order.
        return Set.of(Characteristics.IDENTITY_FINISH);
    }
}
