@NullMarked
package fr.mibevan.patrice.savolo.spi;

import org.jspecify.annotations.NullMarked;
