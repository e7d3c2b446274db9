package fr.mibevan.patrice.lab.build;

/// The full information describing the walls of a labyrinth.
///
class LandscapeLabyrinth implements Labyrinth {

 private final int lineCount;

 /**
  * One bit set per column, a set bit being an alley, so removers on disjoint column ranges never
  * write the same long word.
  */
 private final SimpleBitSet[] cols;

 LandscapeLabyrinth(int lineCount, int colCount) {
  // Callers pass the smaller dimension as lineCount; SwitchedLabyrinth handles portrait shapes.
  assert lineCount <= colCount;
  this.lineCount = lineCount;
  cols = new SimpleBitSet[colCount];
  for (int c = cols.length - 1; c >= 0; c--)
   cols[c] = new SimpleBitSet(lineCount);
 }

 ///
 /// Sets to alleys the cells located on even lines of the column `col`.
 ///
 /// @param col the 0-based column index
 ///
 void setAlleysOnEvenLines(int col) {
  // Called for even columns only: cells sit on the even lines of even columns.
  cols[col].setAllEvenBits();
 }

 /// Sets to an alley the cell located at `line`, `col`.
 ///
 /// @param line the line index
 /// @param col  the column index
 ///
 void setAlley(int line, int col) {
  cols[col].set(line);
 }

 /// @inheritDoc
 ///
 /// @implSpec This `Labyrinth` implementation is structured as a series of columns. Each of its
 /// column is actually a bit array where the empty cells are set to 1.
 ///
 @Override
 public int getLineCount() {
  return lineCount;
 }

 @Override
 public int getColCount() {
  return cols.length;
 }

 @Override
 public boolean isAlley(int line, int col) {
  return cols[col].get(line);
 }

 @Override
 public String toString() {
  int linCount = getLineCount();
  int colCount = getColCount();
  var b = new StringBuilder(linCount * (colCount + 1));

  for (int l = 0; l < linCount; l++) {
   for (int c = 0; c < colCount; c++)
    b.append(isAlley(l, c) ? '#' : '.');
   b.append('\n');
  }
  return b.toString();
 }    // LandscapeLabyrinth.toString

} // LandscapeLabyrinth
