/**
 * With JSpecify, types in this package are non-null unless marked otherwise.
 */
@NullMarked
package fr.mibevan.patrice.savolo.biz;

import org.jspecify.annotations.NullMarked;
