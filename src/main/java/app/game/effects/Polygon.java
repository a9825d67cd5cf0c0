/*
 * Loads a table of polygons from a bundled file and answers geometric queries on their vertices
 * and edges. load must succeed before get, which indexes the shared static array, and clear drops
 * that array. Vertex coordinates are stored as x,y pairs in 16.16 fixed point, so query points
 * passed in must use the same scale.
 */
package app.game.effects;

import app.bundle.BfcReader;
import app.game.FixedMath;
import app.render.Painter;

public final class Polygon {
	
	private int vertexCount;
	/**
	 * Interleaved x,y per vertex; vertex i sits at indices 2i and 2i+1.
	 */
	private int[] coords;
	private static int polygonCount; 
	private static Polygon[] polygons;
	
	public Polygon() {}	
	
	private Polygon(int vertexCount) {
		this.vertexCount = vertexCount;
		this.coords = new int[vertexCount << 1];
	}
	
	public static Polygon get(int polygonIndex) {
		return Polygon.polygons[polygonIndex];
	}
	
	public static boolean load() {
		boolean result = false;
		
		// The file holds a polygon count, then for each polygon a vertex count followed by that
		// many x,y integer pairs. When the file cannot be opened, false is returned and any
		// previously loaded array stays as it was.
		if (BfcReader.openFile((short) -16679)) {
			
			// load number of polygons
			Polygon.polygonCount = BfcReader.readInt();
			
			// init polygons
			Polygon.polygons = new Polygon[Polygon.polygonCount]; 
			
			// iterate through polygons
			for (int polygonIndex = 0; polygonIndex < Polygon.polygonCount; ++polygonIndex) {							
				
				// create polygon with the specified number of vertices
				Polygon.polygons[polygonIndex] = new Polygon(BfcReader.readInt());
				
				// iterate through polygon vertices
				for(int vertexIndex = 0, coordIndex = 0; vertexIndex < Polygon.polygons[polygonIndex].vertexCount; ++vertexIndex, ++coordIndex) {
					
					// load vertex coords (16.16 fixed point)
					Polygon.polygons[polygonIndex].coords[coordIndex++] = BfcReader.readInt() << 16;
					// coordIndex advances twice per vertex, once through ++ above and once in the
					// loop header.
					Polygon.polygons[polygonIndex].coords[coordIndex] = BfcReader.readInt() << 16;		
				}
			}
			
			result = true;
		}
		
		return result;
	}
	
	public static void clear() {
		Polygon.polygons = null;
		Polygon.polygonCount = 0;
	}
	
	public final int getVertexCount() {
		return vertexCount;
	}
	
	/**
	 * Signed difference, the point minus the vertex x.
	 */
	public final int xDistance(int vertexIndex, int point) {
		return point - this.coords[(vertexIndex << 1)];
	}
	
	public final int yDistance(int vertexIndex, int point) {
		return point - this.coords[(vertexIndex << 1) + 1];
	}
	
	public final int distanceTo(int vertexIndex, int x, int y) {
		return FixedMath.hypotFixed(this.coords[vertexIndex << 1] - x, this.coords[(vertexIndex << 1) + 1] - y);
	}
	
	public final boolean isLeftOf(int vertexIndex, int x, int y) {
		// The last vertex pairs with vertex 0, closing the polygon; nextVertexIndex ends up as a
		// coords index rather than a vertex number.
		int nextVertexIndex = vertexIndex + 1;
		if (nextVertexIndex >= this.vertexCount) {
			nextVertexIndex = 0;
		} else {
			nextVertexIndex = nextVertexIndex << 1;
		}
		
		// Cross product of the edge and the point offset, computed in long because products of
		// 16.16 differences overflow int. With vertex (0,0), next (1,0) and point (0,-1) it is 1,
		// so true; point (0,1) gives -1, so false.
		long vectorProduct = 
			-(long) (y - this.coords[(vertexIndex << 1) + 1]) * 
			(long) (this.coords[nextVertexIndex] - this.coords[(vertexIndex << 1)]) + 
			(long) (this.coords[nextVertexIndex + 1] - this.coords[(vertexIndex << 1) + 1]) * 
			(long) (x - this.coords[(vertexIndex << 1)]);

		// A point lying exactly on the edge line counts as true.
		return vectorProduct >= 0L;	
	}
	
	public final int lerpEdge(int vertexIndex, int x, int y) {
		int nextVertexIndex = vertexIndex + 1;
		if (nextVertexIndex >= this.vertexCount) {
			nextVertexIndex = 0;
		} else {
			nextVertexIndex = nextVertexIndex << 1;
		}
		
		vertexIndex = vertexIndex << 1;
		
		return Painter.projectOntoSegment(x, y, 
			this.coords[vertexIndex],
			this.coords[vertexIndex + 1],
			this.coords[nextVertexIndex],
			this.coords[nextVertexIndex + 1]);
	}
	
	/**
	 * Per-axis box test rather than a circular distance: each coordinate must be within epsilon on
	 * its own.
	 */
	public final boolean isNear(int vertexIndex, int x, int y, int epsilon) {
		vertexIndex = vertexIndex << 1;
		return 
			Math.abs(this.coords[vertexIndex] - x) <= epsilon && 
			Math.abs(this.coords[vertexIndex + 1] - y) <= epsilon;	
	}

}
