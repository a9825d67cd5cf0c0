/*
 * Growable array that gathers FriendInfo batches in the order they are added. toArray returns only
 * the filled part.
 */
package app.social2;

public final class FriendList
{
    private FriendInfo[] items = new FriendInfo[ 10 ];
    private int size;
    
    public final void add(FriendInfo[] arr)
    {
        final int newAmount = arr.length;
        
        int newSize = items.length;
        
        // Capacity doubles until the batch fits. For example, with 10 slots holding 8, adding 5
        // needs 13, so capacity becomes 20 and the 8 are copied. An empty batch changes nothing.
        while (newSize < size + newAmount)
        {
            newSize *= 2;
        }
        
        if (newSize != items.length)
        {
            FriendInfo[] newArr = new FriendInfo[ newSize ];
            for (int i = 0; i < size; i++)
            {
                newArr[ i ] = items[ i ];
            }
            
            items = newArr;
        }
        
        for (int i = 0; i < arr.length; i++)
        {
            items[ size + i ] = arr[ i ];
        }
        
        size += arr.length;
    }
    
    public final FriendInfo[] toArray()
    {
        FriendInfo[] arr = new FriendInfo[ this.size ];
        for (int i = 0; i < size; i++)
        {
            arr[ i ] = items[ i ];
        }
        return arr;
    }
}
