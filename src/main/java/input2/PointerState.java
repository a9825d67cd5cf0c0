package input2;

/**
 * One touch pointer's id, position, movement since the last commit, and phase.
 */
public final class PointerState {
	public int id;

	public int x;

	public int y;

	public int dx;

	public int dy;

	public int state = 0;
}
