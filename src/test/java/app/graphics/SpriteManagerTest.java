/*
 * Finds the first sprite whose origin is positive on both axes, draws it at 400, 240 on a cleared
 * screen and checks that its box is offset by that origin. Pixels just inside the box carry the
 * colour ShadowPMGraphics.colorOf gives its texture, and pixels just outside stay 0.
 */
package app.graphics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowPMGraphics;
import start.GameHost;

@RunWith(RobolectricTestRunner.class)
public class SpriteManagerTest {
    /** A sprite from the table the game loads at start lands with its origin on the point drawn at. */
    @Test
    public void spriteLandsWithItsOriginOnThePoint() throws Exception {
        GameHost.launch(800, 480, null).frames(3);
        GlGraphics.setClip(0, 0, 800, 480);
        GlGraphics.setBlack();
        GlGraphics.fillScreen();
        int id = 0;
        // Sprites with a zero or negative origin are skipped, since with them the offset would not
        // be tested; the loop relies on at least one sprite qualifying.
        while (SpriteManager.sprites[id].originX <= 0 || SpriteManager.sprites[id].originY <= 0) {
            id++;
        }
        SpriteInfo sprite = SpriteManager.sprites[id];

        SpriteManager.drawSprite(id, 400, 240);
        int color = ShadowPMGraphics.colorOf(SpriteManager.textures[sprite.textureIndex].size);
        // With an origin of 20, 10 the box would start at 380, 230 and run width by height from
        // there.
        int left = 400 - sprite.originX;
        int top = 240 - sprite.originY;
        assertEquals(color, ShadowPMGraphics.pixel(left + 1, top + 1));
        assertEquals(color, ShadowPMGraphics.pixel(left + sprite.width - 2, top + sprite.height - 2));
        assertEquals(0, ShadowPMGraphics.pixel(left - 2, top + 1));
        assertEquals(0, ShadowPMGraphics.pixel(left + 1, top - 2));
        assertEquals(0, ShadowPMGraphics.pixel(left + sprite.width + 1, top + sprite.height + 1));
    }
}
