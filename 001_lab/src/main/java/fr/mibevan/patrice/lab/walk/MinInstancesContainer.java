package fr.mibevan.patrice.lab.walk;

import java.util.ArrayList;
import java.util.List;

/**
 * Define a container to be the aggregator in the collector
 */
public class MinInstancesContainer<T> {
    /**
     * Only meaningful while instances is non-empty; an empty stream leaves Integer.MAX_VALUE and
     * no instances.
     */
    private int minValue = Integer.MAX_VALUE;
    private final List<T> instances = new ArrayList<>();


    public int getMinValue() {
        return minValue;
    }


    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }


    public List<T> getInstances() {
        return instances;
    }
}
