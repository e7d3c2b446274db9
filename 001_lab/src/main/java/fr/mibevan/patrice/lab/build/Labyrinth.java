package fr.mibevan.patrice.lab.build;

/// A perfect labyrinth, i.e. without enclosed area.
///
public interface Labyrinth {

    ///    Returns the number of line cells, which is the "height".
    /// @return the number of lines
    ///
    int getLineCount();

    ///    Returns the number of column cells, which is the "width".
    /// @return the number of columns
    ///
    int getColCount();

    /// Returns if there is no wall at the cell referenced by a line and a column.
    ///
    /// @param line 0-based cell line
    /// @param col  0-based cell column
    ///
    /// @return `true` only if there is no wall at the cell `line`, `col`, i.e. the cell is an
    /// alley
    ///
    boolean isAlley(int line, int col);

} // Labyrinth
