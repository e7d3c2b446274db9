/**
 * JSpecify: the package's types are treated as non-null unless marked otherwise.
 */
@NullMarked
package fr.mibevan.patrice.savolo.oper;

import org.jspecify.annotations.NullMarked;
