@NullMarked
package fr.mibevan.patrice.savolo.conjug;

import org.jspecify.annotations.NullMarked;
