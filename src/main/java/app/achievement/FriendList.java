/*
 * Collects friend records into a growable array, appending them in batches and returning a copy of
 * the filled part. Capacity starts at 10.
 */
package app.achievement;

public final class FriendList {
  private int size;
  private FixedMath[] items = new FixedMath[10];

  public final void addAll(FixedMath[] items)
  {
    int sz = items.length;

    int cap = this.items.length;
    // Capacity doubles until the batch fits. Adding 5 records to 8 stored needs 13, so capacity
    // goes from 10 to 20 and the old entries are copied across. An empty batch changes nothing.
    while (cap < this.size + sz) {
      cap *= 2;
    }
    if (cap != this.items.length) {
      FixedMath[] newArr = new FixedMath[cap];
      for (int j = 0; j < this.size; j++) {
        newArr[j] = this.items[j];
      }
      this.items = newArr;
    }
    for (int i = 0; i < items.length; i++) {
      this.items[(this.size + i)] = items[i];
    }

    this.size += items.length;
  }

  public final FixedMath[] toArray() {
    // Returns a new array of exactly size entries, so records added later don't appear in it.
    FixedMath[] arr = new FixedMath[this.size];
    for (int i = 0; i < this.size; i++) {
      arr[i] = this.items[i];
    }
    return arr;
  }
}
