package gl.texture;

import app.leaderboard.service.FriendsCallback;

import dk.torlatro.android.PMGraphics;

import javax.microedition.khronos.opengles.GL10;

public final class GraphicsRenderer
{
  public static GL10 gl;
  public static boolean useAlternateBlend;
  
  static
  {
    System.loadLibrary("rflib");
    useAlternateBlend = true;
  }
  
  public static final void beginFrame()
  {
    PMGraphics.beginFrame();
  }
  
  public static final void clear()
  {
    PMGraphics.clear();
  }
  
  public static final void clearDirty()
  {
    PMGraphics.setDirty(false);
  }
  
  public static final void deinit()
  {
    PMGraphics.deinit();
  }
  
  // An x of 32768 centers the text horizontally.
  public static void drawText(int x, int y, String text, int font)
  {
    int length = text.length();
    int clipHeight = PMGraphics.getClipHeight();
    int clipY = PMGraphics.getClipY();
    if ((y + FontTables.ascent[font] >= clipY) && (clipY + clipHeight >= y))
    {
      if (x == 32768) {
        x = (PMGraphics.getTargetWidth() - FontTables.measureWidth(text, font)) / 2;
      }
      TextureCache.loadFrame(FontTables.fontIds[font]);
      short textureIndex = TextureCache.frames[FontTables.fontIds[font]].textureIndex;
      int format = 0xF & TextureCache.formats[textureIndex];
      int blendMode = 0;
      switch (format)
      {
      case 0: 
      case 12: 
        blendMode = 2;
        break;
      case 13: 
        blendMode = useAlternateBlend ? 1 : 2;
        break;
      default: 
        break;
      }
      int n = 0;
      while (n < length)
      {
        char c = (char)(text.charAt(n) & 0xFF);
        int nextX;
        if ((x <= PMGraphics.getTargetWidth()) && (c != '\u000f'))
        {
          short glyph = FontTables.glyphIndex[font][c];
          nextX = FontTables.glyphAdvances[font] == null ? FontTables.baseAdvance[font] + x + FontTables.spacing[font] : FontTables.glyphAdvances[font][c] + x + FontTables.spacing[font];
          if (glyph != -1)
          {
            int height = FontTables.ascent[font];
            int width;
            if (FontTables.glyphAdvances[font] == null) {
              width = FontTables.baseAdvance[font];
            } else {
              width = FontTables.glyphAdvances[font][c];
            }
            Texture texture = TextureCache.textures[textureIndex];
            int u0 = FriendsCallback.fixedMultiply(FontTables.glyphOffsets[font][glyph] << 16, texture.uScale);
            int v0 = FriendsCallback.fixedMultiply(FontTables.glyphRows[font][glyph] * (FontTables.ascent[font] + 1) << 16, texture.vScale);
            int u1 = u0 + FriendsCallback.fixedMultiply(width << 16, texture.uScale);
            int v1 = v0 + FriendsCallback.fixedMultiply(height << 16, texture.vScale);
            drawImage(texture.textureId, blendMode, (short)width, (short)height, (short)0, (short)0, u0 + 0, v0 + 0, u1 + 0, v1 + 0, x, y, false, 0, 255, 65536, 65536);
          }
        }
        else
        {
          nextX = x;
        }
        n++;
        x = nextX;
      }
    }
  }
  
  public static final void drawImage(int textureId, int blendMode, short width, short height, short offsetX, short offsetY, int u0, int v0, int u1, int v1, int x, int y, boolean flip, int rotation, int alpha, int scaleX, int scaleY)
  {
    PMGraphics.drawImage(textureId, blendMode, width, height, offsetX, offsetY, u0, v0, u1, v1, x, y, flip, rotation, alpha, scaleX, scaleY);
  }
  
  public static void setGl(GL10 gl)
  {
    GraphicsRenderer.gl = gl;
    // 7937 is GL_RENDERER.
    String renderer = gl.glGetString(7937);
    if (renderer.contains("PowerVR")) {
      useAlternateBlend = false;
    } else if (!renderer.contains("PixelFlinger")) {
      renderer.contains("FIMG");
    }
  }
  
  public static final void init()
  {
    PMGraphics.init();
  }
  
  public static final void setClip(int x, int y, int width, int height)
  {
    PMGraphics.setClip(x, y, width, height);
  }
  
  public static final void setColor(int color)
  {
    PMGraphics.setColor(color);
  }
  
  public static final void flush()
  {
    PMGraphics.flush();
  }
  
  public static final int getClipHeight()
  {
    return PMGraphics.getClipHeight();
  }
  
  public static final int getClipWidth()
  {
    return PMGraphics.getClipWidth();
  }
  
  public static final int getClipX()
  {
    return PMGraphics.getClipX();
  }
  
  public static final int getClipY()
  {
    return PMGraphics.getClipY();
  }
  
  public static final void setBlack()
  {
    PMGraphics.setColor(0, 0, 0);
  }
  
  public static final void fillScreen()
  {
    PMGraphics.fillRect(0, 0, 1280, 752);
  }
  
  public static final void setScreen(int width, int height, boolean flag)
  {
    PMGraphics.setScreen(1280, 752, width, height, flag);
  }
}
