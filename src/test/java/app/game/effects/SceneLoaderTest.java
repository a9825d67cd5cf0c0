package app.game.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import a.a.a.b.flags.ResearchState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "a.a.a.", "timeline."})
public class SceneLoaderTest {
    // One row per level of world 0: the actor types in sprite order, with index 0 the ball.
    private static final int[][] TYPES = {{0, 6, 3}, {0, 0, 1, 6, 6, 3}, {0, 12, 6, 6, 6, 3}};
    // The ball's start (x, y) per level in whole pixels, compared after << 16.
    private static final int[][] BALL = {{250, 384}, {200, 250}, {200, 384}};

    /**
     * Each level of world 0 loads from the shipped data: its actors stand where the level puts
     * them, its balls get one shot each in the one-shot levels, and its world steps while the
     * level runs, the balls resting until they are shot.
     */
    @Test
    public void theShippedLevelsLoadAndTheirWorldsStep() throws Exception {
        LevelPlay play = LevelPlay.start(0);
        assertEquals(20, ResearchState.length());
        for (int level = 0; level < 3; level++) {
            // start(0) has already entered level 0.
            if (level > 0) play.enter(level);
            PhysicsWorld world = play.world();
            assertEquals(1280 << 16, world.getWidth());
            assertEquals(768 << 16, world.getHeight());
            assertEquals(TYPES[level].length, world.getSpriteCount());
            for (int i = 0; i < TYPES[level].length; i++) {
                assertEquals(TYPES[level][i], world.getSprite(i).getType());
                assertTrue(world.getSprite(i).isActive());
            }
            Actor ball = world.getSprite(0);
            assertEquals(BALL[level][0] << 16, ball.getX());
            assertEquals(BALL[level][1] << 16, ball.getY());
            // Levels 0 and 1 give the ball one shot, and level 2 gives -1.
            assertEquals(level < 2 ? 1 : -1, ball.getPhase());

            int tick = world.getTick();
            play.run(20);
            assertTrue(world.getTick() > tick);
            // After 20 frames the tick is a multiple of 4, so it may only advance in steps of 4.
            assertEquals(0, world.getTick() % 4);
            // x is unchanged because an unshot ball rests.
            assertEquals(BALL[level][0] << 16, ball.getX());
            assertTrue(world.isSettled());
        }
    }
}
