/*
 * Tracks up to five pointers in two arrays: event handlers update workingSlots, and commitFrame
 * advances each state and copies it into publishedSlots for the per-frame reader. States are 0
 * free, 1 pressed, 2 held, 3 released after the press was seen, and 4 pressed and released while
 * still in state 1. initSlots must run before any other call, since both arrays start filled with
 * null.
 */
package app.input2;

public final class TouchSlots
{
    private static TouchSlot[] workingSlots;
    public static TouchSlot[] publishedSlots;

    static
    {
        TouchSlots.workingSlots = new TouchSlot[5];
        TouchSlots.publishedSlots = new TouchSlot[5];
    }

    /**
     * Free slots are skipped, so a stale id left in a released slot never matches.
     */
    private static TouchSlot findSlot(final int pointerId)
    {
        for (int i = 0; i < 5; ++i)
        {
            if (TouchSlots.workingSlots[i].state != 0 && TouchSlots.workingSlots[i].id == pointerId)
            {
                return TouchSlots.workingSlots[i];
            }
        }
        return null;
    }

    public static void initSlots()
    {
        for (int i = 0; i < TouchSlots.workingSlots.length; ++i)
        {
            TouchSlots.workingSlots[i] = new TouchSlot();
        }
        for (int i = 0; i < TouchSlots.publishedSlots.length; ++i)
        {
            TouchSlots.publishedSlots[i] = new TouchSlot();
        }
    }

    /**
     * A press for an id already tracked is ignored, and with all five slots busy the press is
     * dropped.
     */
    public static void pressSlot(final int pointerId, final int posX, final int posY)
    {
        TouchSlot targetSlot = findSlot(pointerId);
        if (targetSlot != null)
        {
            return;
        }
        for (int i = 0; i < 5; ++i)
        {
            if (TouchSlots.workingSlots[i].state == 0)
            {
                targetSlot = TouchSlots.workingSlots[i];
                break;
            }
        }
        if (targetSlot != null)
        {
            targetSlot.id = pointerId;
            targetSlot.x = posX;
            targetSlot.y = posY;
            targetSlot.deltaX = 0;
            targetSlot.deltaY = 0;
            targetSlot.state = 1;
        }
    }

    /**
     * Working state 1 survives its first commit, so it is published as 1 once; at the next commit
     * a published 1 becomes 2, or 3 if released meanwhile, and a published 3 or 4 frees the slot.
     */
    public static void commitFrame()
    {
        for (int i = 0; i < 5; ++i)
        {
            switch (TouchSlots.publishedSlots[i].state)
            {
                case 1:
                {
                    if (TouchSlots.workingSlots[i].state == 1)
                    {
                        TouchSlots.workingSlots[i].state = 2;
                        break;
                    }
                    else if (TouchSlots.workingSlots[i].state == 4)
                    {
                        // The press was already published, so only the release is left to report.
                        TouchSlots.workingSlots[i].state = 3;
                    }
                    break;
                }
                case 3:
                case 4:
                {
                    if (TouchSlots.workingSlots[i].state == 3 || TouchSlots.workingSlots[i].state == 4)
                    {
                        TouchSlots.workingSlots[i].state = 0;
                    }
                    break;
                }
            }
            TouchSlots.publishedSlots[i].id = TouchSlots.workingSlots[i].id;
            TouchSlots.publishedSlots[i].x = TouchSlots.workingSlots[i].x;
            TouchSlots.publishedSlots[i].y = TouchSlots.workingSlots[i].y;
            TouchSlots.publishedSlots[i].deltaX = TouchSlots.workingSlots[i].deltaX;
            TouchSlots.publishedSlots[i].deltaY = TouchSlots.workingSlots[i].deltaY;
            TouchSlots.publishedSlots[i].state = TouchSlots.workingSlots[i].state;
            // Deltas reset after copying, so the next commit reports only new movement.
            if (TouchSlots.workingSlots[i].state != 0)
            {
                TouchSlots.workingSlots[i].deltaX = 0;
                TouchSlots.workingSlots[i].deltaY = 0;
            }
        }
    }

    /**
     * Movement accumulates between commits: x 10 moving to 15 and then 22 leaves deltaX at 12.
     */
    public static void moveSlot(final int pointerId, final int posX, final int posY)
    {
        final TouchSlot targetSlot = findSlot(pointerId);
        if (targetSlot != null)
        {
            final TouchSlot touchSlot = targetSlot;
            touchSlot.deltaX += posX - targetSlot.x;
            final TouchSlot touchSlot2 = targetSlot;
            touchSlot2.deltaY += posY - targetSlot.y;
            targetSlot.x = posX;
            targetSlot.y = posY;
        }
    }

    /**
     * Adds the final movement, then marks 4 while the slot is still in state 1 and 3 otherwise.
     */
    public static void releaseSlot(final int pointerId, final int posX, final int posY)
    {
        final TouchSlot targetSlot = findSlot(pointerId);
        if (targetSlot != null)
        {
            final TouchSlot touchSlot = targetSlot;
            touchSlot.deltaX += posX - targetSlot.x;
            final TouchSlot touchSlot2 = targetSlot;
            touchSlot2.deltaY += posY - targetSlot.y;
            targetSlot.x = posX;
            targetSlot.y = posY;
            if (targetSlot.state == 1)
            {
                targetSlot.state = 4;
            }
            else
            {
                targetSlot.state = 3;
            }
        }
    }
}
