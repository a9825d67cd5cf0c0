/*
 * Maps a 16-bit input onto a table entry in proportion to the table's length, first wrapping the
 * input or clamping it to the range 0 to 65535.
 */
package app.actor;

public final class LookupTable {
  private int[] mArray;
  private int mLength;
  private boolean mJustUnsigned;
  private int mID;

  public LookupTable(int[] data, int id, boolean isJustUnsigned) {
    mArray = data;
    mLength = data.length;
    mJustUnsigned = isJustUnsigned;
    mID = id;
  }

  public final int getBaseId() {
    return mID;
  }

  public final int lookup(int value) {
    if (mJustUnsigned) {
      value = value & 0xffff;
    } else {
      if (value < 0) {
        value = 0;
      }
      if (value >= (1 << 16)) {
        value = (1 << 16) - 1; // Keep below the top bound
      }
    }
    // With 4 entries, 32768 gives index (32768 * 4) >> 16 = 2, and 65535 gives 3.
    return mArray[(value * mLength) >> 16]; // Get the correct index
  }
}
