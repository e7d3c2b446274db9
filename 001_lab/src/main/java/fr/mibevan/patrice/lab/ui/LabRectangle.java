/*
 * An immutable block of lab cells, given by its first line and column and its size.
 */
package fr.mibevan.patrice.lab.ui;

record LabRectangle(int lineBase, int columnBase, int lineCount, int columnCount) {
}
