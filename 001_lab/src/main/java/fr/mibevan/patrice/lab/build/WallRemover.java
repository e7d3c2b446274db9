package fr.mibevan.patrice.lab.build;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntUnaryOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/// Class that removes walls in an internal [Labyrinth], chosen randomly and avoiding making
/// enclosed area.
///
final class WallRemover {

 private static final Logger LOGGER
   = LogManager.getLogger(WallRemover.class);

 private final LandscapeLabyrinth lab;

 private final Colors colors;

 private final IntInterval columnInterval;

 private final float easierCoef;

 /**
  * Walls are packed as column << 16 | line and kept in three consecutive parts: kept walls in [0,
  * unremovedCount), walls still to test, then removed walls at the end.
  */
 private final int[] removables;

 private int unremovedCount;

 private int removableCount;

 private int toShuffleCount;

 WallRemover(LandscapeLabyrinth lab, Colors colors,
   IntInterval columnInterval,
   float easierCoef) {
  LOGGER.trace("entering WallRemover interval={}", columnInterval);
  this.lab = lab;
  this.colors = colors;
  this.easierCoef = easierCoef;

  this.columnInterval = columnInterval;
  int columnCount = columnInterval.size();
  // Two adjacent columns hold lineCount removable walls: (lineCount - 1) / 2 on the even column,
  // (lineCount + 1) / 2 on the odd one. An odd column count adds one column of the start's parity.
  // Example: 5 lines, columns [0, 3): 5 + 2 = 7.
  int remCount = columnCount / 2 * lab.getLineCount();
  if ((columnCount & 1) != 0)
   remCount += (lab.getLineCount() - 1) / 2
     + (columnInterval.start() & 1);
  removableCount = remCount;
  // Index of the last unshuffled entry; -1 when there is no wall.
  toShuffleCount = remCount - 1;
  unremovedCount = 0;
  removables = new int[remCount];
  LOGGER.trace("exiting WallRemover removableCount={}", remCount);
 }

 LandscapeLabyrinth getLab() {
  return lab;
 }

 void init() {
  initDefinitiveAlleys();
  initRemovableWalls();
 }

 private void initDefinitiveAlleys() {
  // First even column at or after start: 3 gives 4, and 4 gives 4.
  for (int column = columnInterval.start() + 1 & ~1;
       column < columnInterval.fence(); column += 2) {
   lab.setAlleysOnEvenLines(column);
  }
 }

 /// Initializes [#removables] with the indices of all the future removable walls.
 ///
 /// @implSpec Note that the future removable walls starts by the top wall of the leftmost cell,
 /// then the leftmost wall between the two top cells, the top wall of the first cell at the
 /// right of the leftmost one, etc. None of the outermost walls is indexed (see
 /// [#initDefinitiveAlleys()]).
 ///
 private void initRemovableWalls() {
  LOGGER.trace("entering initWalls");
  int halfLineCount = lab.getLineCount() / 2;
  int removableIndex = 0;  // the index of the next wall to update

  for (int column = columnInterval.start();
       column < columnInterval.fence(); column++) {
   int oddColumn = column & 1;

   /*====== Indexes all the removable and non-definitive walls within the column 'column' =====*/
   // index of the first one of these walls at line 1 if 'column' is even, at line 0 if
   // 'column' is odd
   int removable = column << Integer.SIZE / 2
     | 1 - oddColumn;
   // index fence to respect the structure defined at the top of this method
   int indexFence = removableIndex + halfLineCount + oddColumn;

   while (removableIndex < indexFence) {
    removables[removableIndex] = removable;
    removable += 2;
    removableIndex++;
   }
  }

  assert removableIndex == removables.length;
  LOGGER.trace("exiting initWalls");
 }

 /// Shuffles a part of [#removables], so that all the future removable walls end in a random
 /// order.
 ///
 /// @param  divider the number of calls that will be used to prepare all the future removable
 /// walls
 ///
 void shuffleWalls(int divider) {
  LOGGER.trace("entering shuffleWalls {}", divider);
  // current() is evaluated here, in the calling thread.
  shuffleWalls(divider, ThreadLocalRandom.current()::nextInt);
  LOGGER.trace("exiting shuffleWalls {}", divider);
 }

 void shuffleWalls(int divider, IntUnaryOperator randomProducer) {
  // Incremental Fisher-Yates from the top: each call shuffles 1 / divider of what is left, and
  // divider 1 gives limit 0, which completes the shuffle. Example: 99 left with divider 4 shuffles
  // indices 99 down to 76.
  int limit = toShuffleCount - toShuffleCount / divider;

  for (int i = toShuffleCount; i > limit; i--)
   swapWalls(i, randomProducer.applyAsInt(i + 1));

  toShuffleCount = limit;
 }

 private void swapWalls(int i, int j) {
  int tmp = removables[i];
  removables[i] = removables[j];
  removables[j] = tmp;
 }

 /// Removes the `divider`-th part of the remaining removable walls, in the order of
 /// [#removables], while checking that the future labyrinth will not have enclosed area.
 ///
 /// @apiNote This method needs the [#removables] array to be (randomly) sorted.
 ///
 void removeWalls(int divider) {
  LOGGER.trace("entering buildPartOfPerfectLab {}", divider);
  int limit = removableCount - removableCount / divider;

  while (removableCount > limit) {
   int removable = removables[unremovedCount];
   int line = removable & (1 << Short.SIZE) - 1;
   int column = removable >>> Integer.SIZE / 2;
   if (colors.testAndRemove(line, column)) {
    lab.setAlley(line, column);
    // Removed walls move to the end; the last untested wall takes this slot and is tested next.
    swapWalls(unremovedCount, unremovedCount + removableCount - 1);
   } else // unremovedCount precedes removableCount
    unremovedCount++;

   removableCount--;
  }
  LOGGER.trace("exiting buildPartOfPerfectLab {}", divider);
 }

 void removeMoreWalls() {
  LOGGER.trace("entering removeMoreWalls");
  // Kept walls join cells that are already connected, so reopening them adds loops: coef 0 reopens
  // none and coef 1 reopens all. Example: 40 kept with coef 0.25 leaves 30.
  int count = Math.round(unremovedCount * (1 - easierCoef));
  while (unremovedCount > count) {
   unremovedCount--;
   int removable = removables[unremovedCount];
   lab.setAlley(removable & (1 << Short.SIZE) - 1,
     removable >>> Integer.SIZE / 2);
  }

  LOGGER.trace("exiting removeMoreWalls");
 }

 @Override
 public String toString() {
  StringBuilder sb = new StringBuilder();

  sb.append("{unremoved:[");
  for (int i = 0; i < unremovedCount; i++)
   appendLC(sb, removables[i]);

  sb.append("],removable:[");
  for (int i = 0; i < removableCount; i++)
   appendLC(sb, removables[unremovedCount + i]);

  sb.append("],removed:[");
  for (int i = unremovedCount + removableCount;
       i < removables.length; i++)
   appendLC(sb, removables[i]);

  sb.append("]}");
  return sb.toString();
 }

 private static void appendLC(StringBuilder sb, int removable) {
  sb.append('L');
  sb.append(removable & (1 << Short.SIZE) - 1);
  sb.append('C');
  sb.append(removable >>> Integer.SIZE / 2);
  sb.append(',');
 }

} // WallRemover
