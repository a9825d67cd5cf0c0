package social.achievements;

/**
 * Represents a friends list that is used during the friends requesting process. This is not
 * intended to be a mutable data structure beyond its use in that activity.
 */
public final class FriendListBuilder {
	
	public FriendListBuilder() {
		this.items = new Friend[10];
		this.count = 0;
	}
	
	/**
	 * newItems must not be null. An empty array changes nothing.
	 */
	public final void addAll(Friend[] newItems) {
		int newSize = newItems.length;
		int newCapacity = this.items.length;
		// Doubles until everything fits. With capacity 10 and count 8, adding 15 needs 23, so 10
		// goes to 20 and then 40.
		while (newCapacity < (this.count + newSize)) {
			newCapacity = newCapacity * 2;
		}
		
		// Grow the backing array if needed.
		if (newCapacity != this.items.length) {
			// Only the first count slots are copied. Slots past count are never read.
			Friend[] copy = new Friend[newCapacity];
			
			// Copy the old items over, these include the first 'count' items
			for (int i = 0; i < this.count; i++) {
				copy[i] = this.items[i];
			}
			this.items = copy;			
		}
		
		// Copy across the items, the capacity is ready for them.
		for (int i = 0; i < newItems.length; i++) {
			this.items[this.count + i] = newItems[i];
		}
		
		// Now we can update the count.
		this.count += newItems.length;
	}
	
	public final Friend[] toArray() {
		// Returns a copy trimmed to count, so later adds do not show in it.
		Friend[] newArray = new Friend[this.count];
		for (int i = 0; i < this.count; i++) {
			newArray[i] = this.items[i];
		}
		return newArray;
	}
	
	private Friend[] items;
	private int count;
}
