package app.input;

public final class TouchSlot {
    
    public int slotId;
    
    public int posX;
    
    public int posY;
    
    public int deltaX;
    
    public int deltaY;
    
    // 0 free, 1 pressed, 2 held, 3 released, 4 pressed and released before commit
    public int state;
    
    public TouchSlot() {
        this.state = 0;
    }
}
