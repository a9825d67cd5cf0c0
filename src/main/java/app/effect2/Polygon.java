/*
 * Loads a table of polygons from an asset file and answers geometry queries about single vertices
 * and edges in 16.16 fixed point. load must return true before get is called. Edge queries join
 * vertex idx to the next vertex, wrapping from the last vertex back to vertex 0.
 */
package app.effect2;

import app.achievement.FixedMath;

import app.sound.SliderLayout;

import d.a.a.a.storage.AssetArchive;

/** 多边形数据表，从资源文件加载所有多边形的顶点坐标表。
 * 顶点坐标使用 16.16 定点格式。 */
public final class Polygon {

    private int vertexCount;
    /**
     * Interleaved x,y pairs, so vertex idx sits at coords[2*idx] and coords[2*idx+1].
     */
    private int[] coords;

    private static Polygon[] polygons;
    private static int count;

    private Polygon(int v) {
        vertexCount = v;
        coords = new int[v << 1];
    }

    public static Polygon get(int i) {
        return polygons[i];
    }

    public static boolean load() {
        // The file holds a polygon count, then for each polygon its vertex count followed by that
        // many integer x,y pairs.
        if (AssetArchive.openFile((short) -16679)) {
            count = AssetArchive.readInt();
            polygons = new Polygon[count];
            for (int i = 0; i < count; ++i) {
                Polygon p = polygons[i] = new Polygon(AssetArchive.readInt());
                int k = 0;
                for (int j = 0; j < p.vertexCount; ++j) {
                    // Shifting left by 16 turns whole-unit coordinates into 16.16, e.g. 3 becomes
                    // 196608.
                    p.coords[k++] = AssetArchive.readInt() << 16;
                    p.coords[k++] = AssetArchive.readInt() << 16;
                }
            }
            return true;
        }
        return false;
    }

    public static void clear() {
        polygons = null;
        count = 0;
    }

    public final int getVertexCount() {
        return vertexCount;
    }

    public final int xDelta(int idx, int x) {
        return x - coords[(idx << 1)];
    }

    public final boolean isLeftOf(int idx, int x, int y) {
        int nIdx = ((idx + 1 >= vertexCount) ? 0 : idx + 1) << 1;
        idx <<= 1;
        int dNX = coords[nIdx];
        int dNY = coords[nIdx + 1];
        long dX = x - coords[idx];
        long dY = y - coords[idx + 1];
        long c = dNX - coords[idx];
        long d = dNY - coords[idx + 1];
        // This is the cross product of (point minus vertex) and (edge vector), computed in long so
        // products of 16.16 values do not overflow. Points on the edge line count as true.
        // Example: edge (0,0)→(1,0) and point (0,-1) give 0*0 - (-65536*65536) > 0, so true.
        return (dX * d - dY * c) >= 0L;
    }

    public final boolean isNear(int idx, int x, int y, int th) {
        idx <<= 1;
        int dX = Math.abs(coords[idx] - x);
        int dY = Math.abs(coords[idx + 1] - y);
        // A square box test, not a circular one, with inclusive bounds on each axis.
        return dX <= th && dY <= th;
    }

    public final int yDelta(int idx, int y) {
        return y - coords[(idx << 1) + 1];
    }

    public final int edgeValue(int idx, int x, int y) {
        int nIdx = ((idx + 1 >= vertexCount) ? 0 : idx + 1) << 1;
        idx <<= 1;
        return SliderLayout.projectPoint(x, y,
                coords[idx], coords[idx + 1],
                coords[nIdx], coords[nIdx + 1]);
    }

    public final int distanceTo(int idx, int x, int y) {
        idx <<= 1;
        return FixedMath.length(coords[idx] - x, coords[idx + 1] - y);
    }
}
