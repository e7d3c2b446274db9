/*
 * Represents a cell position as floor, line and column, and packs it into one int so that
 * LabColors can store positions in arrays.
 */
package fr.mibevan.patrice.lab3d.build;

public record LabPoint(int floor, int line, int column) {

    public LabPoint {
        if (floor < 0 || floor > 1023) {
            throw new IllegalArgumentException("illegal floor value " + floor);
        }
        if (line < 0 || line > 2047) {
            throw new IllegalArgumentException("illegal line value " + line);
        }
        if (column < 0 || column > 2047) {
            throw new IllegalArgumentException("illegal column value " + column);
        }
    }

    public LabPoint add(int f, int l, int c) {
        return new LabPoint(floor + f, line + l, column + c);
    }

    /**
     * Floor goes in bits 22 to 31, line in bits 11 to 21 and column in bits 0 to 10. For example,
     * (1, 2, 3) gives 4194304 + 4096 + 3 = 4198403. Floors up to 1023 can set the sign bit, which
     * is why decode uses >>>.
     */
    static int encode(int floor, int line, int column) {
        return (floor << 22) | (line << 11) | column;
    }

    static LabPoint decode(int encoded) {
        return new LabPoint(encoded >>> 22 & 0b1111111111, encoded >>> 11 & 0b11111111111, encoded & 0b11111111111);
    }
}
