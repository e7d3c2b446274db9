package fr.mibevan.patrice.lab.build;

import java.util.BitSet;
import java.util.concurrent.atomic.AtomicIntegerArray;

/// All the colors of the cells of an entire labyrinth, making it easy to check whether two cells
/// have the same color.
///
final class Colors {

 private final int colorLineCount;

 private final int colorColumnCount;

 /**
  * Union-find forest stored column by column: entry i holds its parent color, a root holds itself,
  * and a parent index is never larger than its own index.
  */
 private final AtomicIntegerArray intArray;

 Colors(int lineCount, int columnCount) {
  assert lineCount >= 1 && lineCount <= LabFactory.DIMENSION_MAX_VALUE
    && (lineCount & 1) != 0;
  assert columnCount >= 1 && columnCount <= LabFactory.DIMENSION_MAX_VALUE
    && (columnCount & 1) != 0;

  // Cells sit on even lines and even columns, so an odd count n gives (n + 1) / 2 of them: 5 lines
  // give 3.
  colorLineCount = (lineCount + 1) / 2;
  colorColumnCount = (columnCount + 1) / 2;

  intArray
    = new AtomicIntegerArray(colorLineCount * colorColumnCount);
  for (int i = intArray.length() - 1; i >= 0; i--)
   intArray.setPlain(i, i);
 }

 /// Tests whether the neighboring cells defined by `labLine` and `labColumn` have the same color,
 /// and if not, merges them into a single color. Two neighboring cells are always
 /// `(labLine - 1 | labLine + 1, labColumn)` or `(labLine, labColumn - 1 | labColumn + 1)`.
 ///
 /// @return `true` if the two cells initially have different colors, `false` otherwise.
 ///
 boolean testAndRemove(int labLine, int labColumn) {
  // Exactly one coordinate is odd, so the position is a wall between two cells.
  assert ((labLine ^ labColumn) & 1) != 0;

  boolean onNextLine = (labLine & 1) != 0;
  labLine = labLine >> 1;
  labColumn = labColumn >> 1;
  assert labLine >= 0 && labLine < colorLineCount;
  assert labColumn >= 0 && labColumn < colorColumnCount;
  int smallestColor = labColumn * colorLineCount + labLine;
  // On an odd line the wall joins the cells above and below, which are adjacent in the same
  // column; otherwise it joins the cell in the next column.
  int largestColor = smallestColor + (onNextLine ? 1 : colorLineCount);
  // The link succeeds only if the larger color is still a root; after a concurrent merge the loop
  // looks up both roots again.
  do {
   int color1 = getColorWithShortening(smallestColor);
   int color2 = getColorWithShortening(largestColor);
   if (color1 == color2) return false;
   largestColor = Math.max(color1, color2);
   smallestColor = color1 + color2 - largestColor;
  }
  while (!intArray.compareAndSet(largestColor, largestColor, smallestColor));
  return true;
 }

 /**
  * Path halving: each visited entry is repointed to its grandparent, which is still one of its
  * ancestors.
  */
 private int getColorWithShortening(int index) {
  for (; ; ) {
   int next = intArray.get(index);
   if (next == index) return index;
   next = intArray.get(next);
   intArray.set(index, next);
   index = next;
  }
 }

 int computeColorCount() {
  BitSet colorSet = new BitSet(intArray.length());
  for (int i = intArray.length() - 1; i >= 0; i--)
   colorSet.set(getColor(i));
  return colorSet.cardinality();
 }

 /**
  * Read-only lookup, so counting colors does not modify the forest; the count is 1 once all cells
  * are connected.
  */
 private int getColor(int index) {
  for (; ; ) {
   int next = intArray.get(index);
   if (next == index) return index;
   index = next;
  }
 }

} // Colors
