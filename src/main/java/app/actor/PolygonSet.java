/*
 * Loads a table of polygons from an asset archive section and answers geometric queries about a
 * single vertex or about the edge that starts at it. Each polygon keeps its vertices as
 * interleaved x,y ints scaled by 65536 (16.16 fixed point). load must succeed before getShape is
 * used, and unload drops the table. Edge queries pair vertex from with the next vertex, and the
 * last vertex wraps to vertex 0, so the outline is closed.
 */
package app.actor;

import app.leaderboard.PageLayout;
import app.storage2.AssetArchive;
import app.social.LeaderboardFetchTask;

/**
 * Container about polygons assets resource.
 */
public final class PolygonSet {
    private int   pointCount;
    private int[] coords;

    private static int shapeCount;
    private static PolygonSet[] shapes;

    public static PolygonSet getShape(int id) {
        return shapes[id];
    }

    /**
     * Load from assets archive.
     */
    public static boolean load() {
        // If the section cannot be selected, the previously loaded table is left as it was.
        if (!AssetArchive.select((short) -16679)) {
            return false;
        }

        // The section holds the shape count, then for each shape its point count followed by that
        // many x,y int pairs.
        shapeCount = AssetArchive.readInt();
        shapes = new PolygonSet[shapeCount];

        int i, j;
        PolygonSet shape;
        for (i = 0; i < shapeCount; i++) {
            shapes[i] = new PolygonSet(AssetArchive.readInt());

            shape = shapes[i];
            for (j = 0; j < shape.pointCount; j++) {
                // A raw coordinate of 3 is stored as 196608, so callers must pass x, y and
                // distances in the same 16.16 scale.
                shape.coords[j * 2]     = AssetArchive.readInt() << 16;
                shape.coords[j * 2 + 1] = AssetArchive.readInt() << 16;
            }
        }

        return true;
    }

    public static void unload() {
        shapes = null;
        shapeCount = 0;
    }

    private PolygonSet(int pointCount) {
        this.pointCount = pointCount;
        // Two ints per point: x at index 2*i, y at 2*i+1.
        coords = new int[pointCount << 1];
    }

    public final int getPointCount() {
        return pointCount;
    }

    /**
     * Check if point lies within maxDist of the given vertex on both axes.
     */
    public final boolean isNear(int from, int x, int y, int maxDist) {
        // This tests a square box, not a circle: with vertex (10,10), point (12,5) and maxDist 4,
        // x passes (2) but y fails (5), so the result is false.
        return Math.abs(coords[from << 1] - x) <= maxDist &&
            Math.abs(coords[(from << 1) + 1] - y) <= maxDist;
    }

    public final int deltaY(int from, int y) {
        return y - this.coords[(from << 1) + 1];
    }

    public final int deltaX(int from, int x) {
        return x - this.coords[from << 1];
    }

    public final int distanceTo(int from, int x, int y) {
        return LeaderboardFetchTask.lengthFixed(
            this.coords[from << 1] - x,
            this.coords[(from << 1) + 1] - y
        );
    }

    public final int interpolate(int from, int y, int targetY) {
        int to = from + 1;
        // The result becomes an array index, not a vertex number. With pointCount 4, from 1 gives
        // index 4, and from 3 wraps to index 0.
        to = (to >= this.pointCount) ? 0 : (to << 1);
        from <<= 1;

        return PageLayout.projectOntoSegment(
            y,
            targetY,
            this.coords[from],
            this.coords[from + 1],
            this.coords[to],
            this.coords[to + 1]
        );
    }

    /**
     * Cross product of the edge (from -> next vertex) and (from -> point) is non-negative.
     */
    public final boolean isOnLeftSide(int from, int x, int y) {
        int next = from + 1;
        next = (next >= this.pointCount) ? 0 : (next << 1);

        from <<= 1;

        // The long casts keep the product from overflowing, because coordinates already scaled by
        // 65536 multiply past the int range. For an edge (0,0)->(1,0), point (0,-1) yields 1 and
        // returns true, and point (0,1) yields -1 and returns false. Points on the edge's line
        // yield 0 and count as true.
        return
            -(long) (y - this.coords[from + 1]) * (this.coords[next] - this.coords[from])
            + (long) (this.coords[next + 1] - this.coords[from + 1]) * (x - this.coords[from])
            >= 0L;
    }
}
