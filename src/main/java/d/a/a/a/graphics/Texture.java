/*
 * Holds an OpenGL texture name with its size rounded up to a power of two and FixedMath
 * reciprocals of that size, which the sprite code multiplies by pixel positions to get texture
 * coordinates.
 */
package d.a.a.a.graphics;

import app.achievement.FixedMath;

public final class Texture {
      public int   glId;
      public short width;
      public short height;
      public int   invWidth;
      public int   invHeight;
      public int   alphaMode;
      
      public Texture(int glId, short width, short height) {
            this.glId = glId;
            width = nextPowerOfTwo(width);
            height = nextPowerOfTwo(height);
            this.width = width;
            this.height = height;
            this.invWidth = FixedMath.div(65536, width << 16);
            this.invHeight = FixedMath.div(65536, height << 16);
      }
      
      /**
       * Copies the highest set bit of value-1 into every lower bit, then adds one: 100 becomes 99,
       * then 127, then 128, while 64 stays 64 and 0 stays 0.
       */
      private static short nextPowerOfTwo(short value) {
            value = (short)(value - 1);
            value |= (short)(value >> 1);
            value |= (short)(value >> 2);
            value |= (short)(value >> 4);
            value |= (short)(value >> 8);
            value |= (short)(value >> 16);
            return ++value;
      }
}
