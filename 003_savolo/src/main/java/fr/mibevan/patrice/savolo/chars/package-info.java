@NullMarked
package fr.mibevan.patrice.savolo.chars;

import org.jspecify.annotations.NullMarked;
