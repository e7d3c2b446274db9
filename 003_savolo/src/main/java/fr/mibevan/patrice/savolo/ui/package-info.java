@NullMarked
package fr.mibevan.patrice.savolo.ui;

import org.jspecify.annotations.NullMarked;
