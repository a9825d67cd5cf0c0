/*
 * Loads a set of closed polygons from a BFC file and answers geometric queries about their
 * vertices and edges. load reads a count, then for each outline a vertex count followed by integer
 * x/y pairs, which it stores shifted into 16.16 fixed point. get then returns an outline by index
 * until unload drops them all. Edge queries treat the last vertex as joined back to vertex 0.
 */
package app.entity;

import app.game.engine.LayoutUtils;
import app.leaderboard.service.ScoreSubmitter;
import app.storage.BfcFileReader;

public final class Outline
{
	// Interleaved x/y coordinates in 16.16 fixed point
	private int[] points;

	private int vertexCount;
	private static int outlineCount;

	private static Outline[] outlines;

	private Outline(int count)
	{
		vertexCount = count;

		points = new int[count << 1];
	}

	public static Outline get(int index)
	{
		return outlines[index];
	}

	public static boolean load()
	{
		if (BfcFileReader.openFile((short) -16679))
		{
			// The count is stored and the array sized in one step, and the rest of the file must
			// follow this exact read order; if the file cannot be opened, the previously loaded
			// outlines stay in place.
			outlines = new Outline[outlineCount = BfcFileReader.readInt()];

			for (int i = 0; i < outlineCount; ++i)
			{
				outlines[i] = new Outline(BfcFileReader.readInt());

				Outline outline = outlines[i];

				int index = 0;
				int pair = 0;

				while (index < outline.vertexCount)
				{
					outline.points[pair++] = BfcFileReader.readInt() << 16;

					outline.points[pair++] = BfcFileReader.readInt() << 16;

					++index;
				}
			}

			return true;
		}

		return false;
	}

	public static void unload()
	{
		outlines = null;
		outlineCount = 0;
	}

	public final int getVertexCount()
	{
		return vertexCount;
	}

	public final boolean isLeftOf(int index, int px, int py)
	{
		int j = index + 1;

		// The last vertex pairs with vertex 0, which closes the polygon.
		if (j >= vertexCount)
		{
			j = 0;
		}
		else
		{
			j <<= 1;
		}

		index <<= 1;

		// The differences are widened to long so that products of two 16.16 values cannot overflow
		// an int.
		long dx = points[j] - points[index];
		long dy = points[j + 1] - points[index + 1];
		long vx = px - points[index];
		long vy = py - points[index + 1];
		// Sign of the cross product between the edge and the vector to the point
		long cand = dy * vx - vy * dx;
		// Example: an edge from (0,0) to (1,0) gives dx 65536 and dy 0, and the point (0,1) gives
		// vy 65536, so cand is negative and the result is false; a point on the edge's line gives
		// 0 and counts as true.
		return cand >= 0;
	}

	public final int interpolate(int index, int px, int py)
	{
		int a = index + 1;

		if (a >= vertexCount)
		{
			a = 0;
		}
		else
		{
			a <<= 1;
		}

		index <<= 1;

		return LayoutUtils.projectPointOntoLine(px, py, points[index], points[index + 1],
		                                        points[a], points[a + 1]);
	}

	public final int distance(int index, int x1, int y1)
	{
		index <<= 1;

		return ScoreSubmitter.magnitudeFixed(points[index] - x1, points[index + 1] - y1);
	}

	public final int offsetX(int index, int px)
	{
		return px - this.points[index << 1];
	}

	public final int offsetY(int index, int py)
	{
		return py - this.points[(index << 1) + 1];
	}

	public final boolean isNear(int index, int x, int y, int r)
	{
		index <<= 1;
		// The test covers a square of half-width r around the vertex and includes its edges.
		return Math.abs(points[index] - x) <= r && Math.abs(points[index + 1] - y) <= r;
	}
}
