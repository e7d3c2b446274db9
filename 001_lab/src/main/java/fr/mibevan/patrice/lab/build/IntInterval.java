package fr.mibevan.patrice.lab.build;

import java.util.ArrayList;
import java.util.List;

/// Range of the *int* values from `start` (inclusive) to `fence` (exclusive). For `fence &lt;
/// start`, the interval is illegal.
///
/// @param start the lower inclusive endpoint
/// @param fence the upper exclusive endpoint
///
public record IntInterval(
 int start,
 int fence) {

 /// Builds a new instance, by checking that `fence &gt;= start`.
 ///
 /// @throws IllegalArgumentException if `fence &lt; start`
 ///
 public IntInterval {
  // start == fence is allowed and gives an empty interval.
  if (start > fence)
   throw new IllegalArgumentException(
     "Illegal interval [" + start + ", " + fence + "[");
 }

 ///    Returns the size of this interval, which is 0 if it is empty.
 /// @return the size of this interval
 ///
 int size() {
  return fence - start;
 }

 /// @param count number of sub-intervals
 /// @return a maximum of `count` sub-intervals such that:
 ///
 /// - the union of the intervals is the complete interval;
 /// - two consecutive intervals are contiguous and ordered according to increasing endpoint
 ///   values;
 /// - the size of the intervals are in a range of at most 1 from each other.
 ///
 /// For an interval of size at most 1, returns itself.
 ///
 /// @throws IllegalArgumentException if the parameter is lower than 1
 ///
 List<IntInterval> splitIntoAtMost(int count) {
  if (count < 1)
   throw new IllegalArgumentException(
     "cannot divide an interval into "
       + count + " parts");
  int wholeSize = size();
  // An interval of size 0 or 1, or a split into one part, is returned as the only element.
  if (wholeSize <= 1 || count == 1)
   return List.of(this);

  // There are never more parts than values, so every part holds at least one value: size 2 split
  // into 5 gives 2 parts.
  int resultSize = Math.min(count, wholeSize);
  int subSize = wholeSize / resultSize;

  var intervals = getIntervals(subSize, wholeSize, resultSize);

  return List.copyOf(intervals);
 }

 private List<IntInterval> getIntervals(int subSize, int wholeSize,
   int resultSize) {
  assert subSize >= 1;

  // The first wholeSize % resultSize parts get one extra value: [0, 10) into 3 gives [0, 4), [4,
  // 7), [7, 10).
  int largeCount = wholeSize % resultSize;
  var intervals = new ArrayList<IntInterval>(resultSize);
  int subStart = start();
  int i;
  for (i = 0; i < largeCount; i++) {
   int subFence = subStart + subSize + 1;
   intervals.add(new IntInterval(subStart, subFence));
   subStart = subFence;
  }
  for (; i < resultSize; i++) {
   int subFence = subStart + subSize;
   intervals.add(new IntInterval(subStart, subFence));
   subStart = subFence;
  }
  assert fence() == subStart;
  assert resultSize == intervals.size();
  return intervals;
 }

} // IntInterval
