/*
 * Keeps five touch slots written by the event handlers and a snapshot copy that commitSlots
 * refreshes for the frame to read. Slots are found by the pointer id they hold, and createSlots
 * must run first, since both arrays start out holding nulls.
 */
package app.input;

public final class TouchSlots {

    public static TouchSlot[] snapshotSlots = new TouchSlot[5];

    private static TouchSlot[] currentSlots = new TouchSlot[5];
    
    /**
     * Free slots are skipped, so a released slot still matches its id until a commit frees it.
     */
    private static TouchSlot findSlot(int id) {
        for (int i = 0; i < currentSlots.length; i++)
            if (currentSlots[i].state != 0 && currentSlots[i].slotId == id)
                return currentSlots[i];
        return null;
    }
    
    public static void createSlots() {
        for (int i = 0; i < currentSlots.length; i++)
            currentSlots[i] = new TouchSlot();
        
        for (int i = 0; i < snapshotSlots.length; i++)
            snapshotSlots[i] = new TouchSlot();
    }
    
    public static void pressSlot(int id, int posX, int posY) {
        TouchSlot slot = findSlot(id);
        // A press for an id already held is ignored; when all five slots are in use the press is
        // dropped.
        if (slot != null)
            return;
        
        for (int i = 0; i < currentSlots.length; i++) {
            if (currentSlots[i].state == 0) {
                slot = currentSlots[i];
                break;
            }
        }
        
        if (slot != null) {
            slot.slotId  = id;
            slot.posX    = posX;
            slot.posY    = posY;
            slot.deltaX  = 0;
            slot.deltaY  = 0;
            slot.state   = 1;
        }
    }
    
    // Copies the current slots into the snapshot and advances their states:
    // pressed (1) becomes held (2), released (3 or 4) becomes free (0).
    public static void commitSlots() {
        for (int i = 0; i < currentSlots.length; i++) {
            // A state advances only if the current slot still has the state the last snapshot saw,
            // so changes made since that commit are kept for the next snapshot.
            switch (snapshotSlots[i].state) {
                case 1:
                    if (currentSlots[i].state == 1)
                        currentSlots[i].state = 2;
                    break;
            
                case 3:
                case 4:
                    if (currentSlots[i].state == 3 || currentSlots[i].state == 4)
                        currentSlots[i].state = 0;
                    break;
            }
            
            snapshotSlots[i].slotId = currentSlots[i].slotId;
            snapshotSlots[i].posX   = currentSlots[i].posX;
            snapshotSlots[i].posY   = currentSlots[i].posY;
            snapshotSlots[i].deltaX = currentSlots[i].deltaX;
            snapshotSlots[i].deltaY = currentSlots[i].deltaY;
            snapshotSlots[i].state  = currentSlots[i].state;
            
            // Deltas restart from zero after each commit, so a snapshot's delta is the movement
            // since the previous one.
            if (currentSlots[i].state != 0) {
                currentSlots[i].deltaX = 0;
                currentSlots[i].deltaY = 0;
            }
        }
    }
    
    public static void moveSlot(int id, int posX, int posY) {
        TouchSlot slot = findSlot(id);
        if (slot != null) {
            slot.deltaX += posX - slot.posX;
            slot.deltaY += posY - slot.posY;
            slot.posX = posX;
            slot.posY = posY;
        }
    }
    
    public static void releaseSlot(int id, int posX, int posY) {
        TouchSlot slot = findSlot(id);
        if (slot == null)
            return;
        
        slot.deltaX += posX - slot.posX;
        slot.deltaY += posY - slot.posY;
        slot.posX = posX;
        slot.posY = posY;
        
        boolean committed = false;
        // committed is true when the last snapshot shows this slot pressed; a press not yet seen
        // there becomes 4, so update still sends the press before the release.
        for (int i = 0; i < currentSlots.length; i++)
            if (currentSlots[i] == slot && snapshotSlots[i].state == 1)
                committed = true;
        
        // A slot released before its press was committed gets state 4
        if (slot.state == 1 && !committed)
            slot.state = 4;
        else
            slot.state = 3;
    }
}
