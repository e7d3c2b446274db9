package fr.mibevan.patrice.lab.build;

/// Wrapper of another type of [Labyrinth], which provides to access a different structural
/// orientation than what the delegate allows to access.
///
class SwitchedLabyrinth implements Labyrinth {

 /**
  * Every query swaps lines and columns, so a landscape delegate can serve portrait dimensions.
  */
 private final Labyrinth delegate;

 SwitchedLabyrinth(Labyrinth delegate) {
  this.delegate = delegate;
 }

 /// @implSpec This class transposes the structure offered by the wrapped labyrinth type.
 ///
 @Override
 public int getLineCount() {
  return delegate.getColCount();
 }

 @Override
 public int getColCount() {
  return delegate.getLineCount();
 }

 @Override
 public boolean isAlley(int line, int col) {
  // A line here is a column of the delegate, and a column here is a line of the delegate.
  return delegate.isAlley(col, line);
 }

 @Override
 public String toString() {
  int lineCount = getLineCount();
  int colCount = getColCount();
  var b = new StringBuilder(lineCount * (colCount + 1));

  for (int l = 0; l < lineCount; l++) {
   for (int c = 0; c < colCount; c++)
    b.append(isAlley(l, c) ? '#' : ' ');
   b.append('\n');
  }
  return b.toString();
 }

} // SwitchedLabyrinth
