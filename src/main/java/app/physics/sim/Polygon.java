/*
 * Loads a table of polygon shapes from an asset file into a static array and answers geometric
 * queries on a single shape's vertices and edges. Call loadShapes first: getShape simply indexes
 * the array it fills, and clearShapes drops it again. Coordinates are held as 16.16 fixed-point
 * values. Edge queries treat the vertices as a closed loop, so the edge after the last vertex runs
 * back to vertex 0.
 */
package app.physics.sim;

import app.effects.LayoutUtil;
import app.leaderboard.service.FriendsCallback;
import app.storage3.AssetFileCache;

public final class Polygon {
    private static int shapeCount;
    /**
     * Filled by loadShapes and indexed by getShape; null until a load succeeds and again after
     * clearShapes.
     */
    private static Polygon[] shapes;
    private int vertexCount;
    /**
     * Interleaved x,y pairs, so vertex i's x is at 2*i and its y at 2*i+1.
     */
    private int[] coords;

    private Polygon(int vertexCount) {
        this.vertexCount = vertexCount;
        coords = new int[vertexCount << 1];
    }

    public static Polygon getShape(int index) {
        return shapes[index];
    }

    /**
     * The file holds a shape count, then for each shape a vertex count followed by that many x,y
     * pairs; if the file fails to open, the method returns false and leaves the existing table
     * untouched.
     */
    public static boolean loadShapes() {
        boolean success = false;
        if (AssetFileCache.openFile((short) -16679)) {
            shapes = new Polygon[shapeCount = AssetFileCache.readInt()];
            for (int i = 0; i < shapeCount; i++) {
                shapes[i] = new Polygon(AssetFileCache.readInt());
                Polygon shape = shapes[i];
                int coordIndex = 0;
                for (int v = 0; v < shape.vertexCount; v++) {
                    // Shifting left by 16 turns a whole-unit coordinate into fixed point, e.g. 3
                    // becomes 196608.
                    shape.coords[coordIndex++] = AssetFileCache.readInt() << 16;
                    shape.coords[coordIndex++] = AssetFileCache.readInt() << 16;
                }
            }
            success = true;
        }
        return success;
    }

    public static void clearShapes() {
        shapes = null;
        shapeCount = 0;
    }

    public final int getVertexCount() {
        return vertexCount;
    }

    /**
     * Returns how far value lies from the vertex's x coordinate; a positive result means value is
     * greater.
     */
    public final int offsetX(int vertexIndex, int value) {
        return value - coords[vertexIndex << 1];
    }

    public final boolean isLeftOfEdge(int edgeIndex, int px, int py) {
        // Finds the start of the next vertex's pair, wrapping to index 0 after the last vertex;
        // only the non-wrapping case needs the doubling.
        int nextEdge = edgeIndex + 1;
        if (nextEdge >= vertexCount) {
            nextEdge = 0;
        } else {
            nextEdge <<= 1;
        }
        int curEdge = edgeIndex << 1;
        // Longs are used because multiplying two 16.16 values overflows an int.
        long dx = coords[nextEdge] - coords[curEdge];
        long dy = coords[++nextEdge] - coords[++curEdge];
        long ex = px - coords[--curEdge];
        long ey = py - coords[++curEdge];
        // sign of the cross product of the edge and the vector to the point
        return (-ey * dx + dy * ex) >= 0L;
    }

    /**
     * A box test: each axis is checked on its own against eps, so corners of the square count as
     * near.
     */
    public final boolean isNearVertex(int vertexIndex, int px, int py, int eps) {
        vertexIndex <<= 1;
        return Math.abs(coords[vertexIndex] - px) <= eps
                && Math.abs(coords[++vertexIndex] - py) <= eps;
    }

    public final int offsetY(int vertexIndex, int value) {
        return value - coords[(vertexIndex << 1) + 1];
    }

    /**
     * Uses the same closing-edge wrap as isLeftOfEdge and passes the edge's endpoints, with the
     * point, to the projection helper.
     */
    public final int edgeInterpolate(int edgeIndex, int px, int py) {
        int nextEdge = edgeIndex + 1;
        if (nextEdge >= vertexCount) {
            nextEdge = 0;
        } else {
            nextEdge <<= 1;
        }
        int curEdge = edgeIndex << 1;
        int ax = coords[curEdge];
        int ay = coords[++curEdge];
        int bx = coords[nextEdge];
        int by = coords[++nextEdge];
        return LayoutUtil.projectOntoSegment(px, py, ax, ay, bx, by);
    }

    /**
     * Passes the per-axis offsets from the point to the vertex to the magnitude helper.
     */
    public final int vertexDistance(int vertexIndex, int px, int py) {
        vertexIndex <<= 1;
        return FriendsCallback.fixedMagnitude(coords[vertexIndex] - px,
                coords[++vertexIndex] - py);
    }
}
