package fr.mibevan.patrice.lab3d.build;

/**
 * Union-find over encoded locations: each cell holds the LabPoint encoding of its parent, and a
 * root holds its own encoding.
 */
class LabColors {
    private final int[][][] locs;

    LabColors(int size) {

        // Only cells whose line or column is odd get a parent here; lines and columns 0 and 2*size
        // are not set.
        locs = new int[size][2 * size + 1][2 * size + 1];
        for (int f = locs.length - 1; f >= 0; f--) {
            for (int l = 2 * size - 1; l > 0; l--) {
                for (int c = 2 * size - 1; c > 0; c--) {
                    if (((l | c) & 1) != 0) {
                        setColor(f, l, c, LabPoint.encode(f, l, c));
                    }
                }
            }
        }
    }

    /**
     * Returns the root encoding and repoints every cell on the path to it; recursion depth equals
     * the chain length.
     */
    int getColor(int f, int l, int c) {
        var color = locs[f][l][c];
        var lp = LabPoint.decode(color);
        if (lp.floor() == f && lp.line() == l && lp.column() == c) {
            // color of the location is the location itself
            return color;
        }

        // follow the chain and record the color for all locations
        color = getColor(lp.floor(), lp.line(), lp.column());
        setColor(f, l, c, color);

        // return color of the location
        return color;
    }

    /**
     * The wall at (l, c) separates the cells one step back and one step forward along dir.
     */
    boolean testAndRemove(int f, int l, int c, Dir dir) {
        if (linkTogether(f, l - dir.deltaLineX(), c - dir.deltaColumnZ(),
                f, l + dir.deltaLineX(), c + dir.deltaColumnZ())) {
            // need to link two different alleys together, successfully done
            // we will now always remove the straight wall
            linkTogether(f, l, c, f, l - dir.deltaLineX(), c - dir.deltaColumnZ());
            return true;
        }

        // the two sides of the straight wall are already linked together, keep the wall!
        return false;
    }

    /**
     * color0 is a root, so repointing it to color1 merges the whole set; returns false when
     * already joined.
     */
    boolean linkTogether(int f0, int l0, int c0, int f1, int l1, int c1) {
        var color0 = getColor(f0, l0, c0);
        var color1 = getColor(f1, l1, c1);
        boolean needToLink = color0 != color1;
        if (needToLink) {
            // need to link two different alleys together
            // to link them, change all the chain so that the end alley has the same color as the second one
            var lp = LabPoint.decode(color0);
            setColor(lp.floor(), lp.line(), lp.column(), color1);
        }
        return needToLink;
    }

    private void setColor(int f, int l, int c, int color) {
        locs[f][l][c] = color;
    }
}
