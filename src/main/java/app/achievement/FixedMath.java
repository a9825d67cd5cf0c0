/*
 * Provides static 16.16 fixed-point helpers, where an int holds a value times 65536, and also
 * serves as a friend record holding a user id, display name and permission level, as filled in by
 * FriendsTask. The static helpers share no state; magnitudeFixed feeds its squared sum into sqrt.
 */
package app.achievement;

public final class FixedMath {
  private String userId;
  private String name;
  private int permission;

  public static int multiplyFixed(int a, int b)
  {
    long a2 = a;
    long b2 = b;

    // The operands are widened to long so the 32.32 product can't overflow, and shifting by 16
    // brings it back to 16.16. For example, 2.0 (131072) times 1.5 (98304) gives 196608, which is
    // 3.0.
    long c = a2 * b2 >> 16;

    return (int)c;
  }

  // digit-pair integer square root, shifted left by 8 bits
  public static long sqrt(long num) {
    long c = 0L;
    long d = 1L;
    long rest = num;
    // Finds c, the largest power of 100 not above num, so that digits can then be taken two at a
    // time from the top. For 150 this loop ends with c = 100.
    while (rest > 0L) {
      long next = 100L * d;
      rest = num / next;
      c = d;
      d = next;
    }
    long a = 0L;
    // Each pass appends the largest decimal digit to a whose square stays at most num / c. For
    // 150, a becomes 1 and then 12, so the method returns 12 << 8 = 3072. An input of zero skips
    // both loops and returns 0.
    while (c > 0L) {
      long b = num / c;
      long start = 10L * a;
      long i = start;
      while (i < 10L + start) {
        if (i * i > b) break;
        a = i;
        i += 1L;
      }
      c /= 100L;
    }
    return a << 8;
  }

  public static int divideFixed(int a, int b)
  {
    // A zero divisor returns Integer.MAX_VALUE whatever the sign of a.
    if (b == 0) {
      return 2147483647;
    }
    long c = a;

    // Shifting the dividend up by 16 keeps the quotient in 16.16. For example, 1.0 (65536) / 2.0
    // (131072) gives 32768, which is 0.5.
    return (int)((c << 16) / b);
  }

  public static int magnitudeFixed(int vX, int vY) {
    long x = vX;
    long y = vY;
    // Each squared component is shifted back to 16.16 before summing. The shift by 8 in sqrt then
    // restores 16.16 scale, because the root of a value times 65536 is its root times 256. For
    // components 3.0 and 4.0 the sum is 1638400 and the result is 327680, which is 5.0.
    long mag2 = (x * x >> 16) + (y * y >> 16);

    long mag = sqrt(mag2);

    return (int)mag;
  }

  public FixedMath()
  {
  }

  /**
   * Friend record constructor; FriendsTask passes permission 1.
   */
  public FixedMath(String userId, String name, int permission)
  {
    this.userId = userId;
    this.name = name;
    this.permission = permission;
  }

  public final String getUserId()
  {
    return this.userId;
  }

  public final String getName() {
    return this.name;
  }

  public final int getPermission() {
    return this.permission;
  }
}
