package app.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.GameHost;

@RunWith(RobolectricTestRunner.class)
public class TablesTest {
    /** The string and sine tables come from the shipped data as the game loads them at start. */
    @Test
    public void stringAndSineComeFromTheShippedData() throws Exception {
        GameHost.launch(800, 480, null).frames(3);
        // String ids 0 and 32 as stored in the shipped table.
        assertEquals("Touch to start", StringTable.getString(0));
        assertEquals("Level ", StringTable.getString(32));
        // 16.16 values, one per degree; the table holds cosines and getCos reads it 90 degrees on
        assertEquals(32768, TrigTable.getSin(60));
        assertEquals(65536, TrigTable.getSin(0));
        assertEquals(-65536, TrigTable.getSin(180));
        assertEquals(65536, TrigTable.getCos(90));
    }
}
