/*
 * One pointer's id, position, movement since the last commit, and lifecycle state.
 */
package app.input2;

public final class TouchSlot
{
    public int id;
    public int x;
    public int y;
    public int deltaX;
    public int deltaY;
    public int state;

    public TouchSlot()
    {
        this.state = 0;
    }
}
