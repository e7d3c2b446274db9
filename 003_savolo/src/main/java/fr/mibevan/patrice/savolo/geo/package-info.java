/**
 * Makes types in this package non-null by default unless marked otherwise.
 */
@NullMarked
package fr.mibevan.patrice.savolo.geo;

import org.jspecify.annotations.NullMarked;
