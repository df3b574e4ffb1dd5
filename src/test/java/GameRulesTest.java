/*
 * Checks the rules that the game's jobs rest on by calling its methods through reflection on one
 * MIDlet, started once for the class and left at its main menu. All tests share that MIDlet, so
 * each one first sets the fields its call reads (difficulty, stepIndex, the times) and then checks
 * both the result and the fields the call writes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called in the running game at its main menu. */
public class GameRulesTest
{
    /**
     * Shared by every test; start runs once before them.
     */
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception
    {
        phone = Phone.start();
    }

    private static String[] wrap(String text, Font font, int width) throws Exception
    {
        return (String[]) phone.call("wrapText", text, font, width, 0);
    }

    @Test
    public void wrapTextBreaksAtLineBreaksAndSplitsAWordWiderThanALine() throws Exception
    {
        // Entry 1 of fonts is the font measured against.
        Font font = (Font) ((Object[]) phone.get("fonts"))[1];
        // At width 100 the text breaks only at the line break.
        assertArrayEquals(new String[] { "abc", "def ghi" }, wrap("abc\ndef ghi", font, 100));
        String word = "WWWWWWWWWWWWWWWWWWWWWWWWW";
        // A word of 25 W's at width 50 must split into pieces, each narrower than 50, that join
        // back into the word.
        String[] lines = wrap(word, font, 50);
        assertTrue(lines.length > 1);
        StringBuilder all = new StringBuilder();
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) < 50);
            all.append(line);
        }
        assertEquals(word, all.toString());
    }

    @Test
    public void advanceStepStopsAtEachDifficultysLastLevel() throws Exception
    {
        // segmentCounts holds three levels for each difficulty.
        phone.call("buildStepCounts");
        short[] counts = (short[]) phone.get("segmentCounts");
        assertArrayEquals(new short[] { 3, 3, 3 }, counts);
        // last adds up to each difficulty's final step: -1 + 3 = 2, then 5, then 8; advancing from
        // last - 1 returns true and reaches last, and from last it returns false and stays.
        int last = -1;
        for (byte difficulty = 0; difficulty < 3; difficulty++) {
            last += counts[difficulty];
            phone.set("difficulty", difficulty);
            phone.set("stepIndex", (short) (last - 1));
            assertEquals(true, phone.call("advanceStep"));
            assertEquals(last, phone.num("stepIndex"));
            assertEquals(false, phone.call("advanceStep"));
            assertEquals(last, phone.num("stepIndex"));
        }
    }

    private static Object bestTime(int stepIndex, long time) throws Exception
    {
        phone.set("stepIndex", (short) stepIndex);
        // sessionTime is zeroed so that the time checked is elapsedTime alone.
        phone.set("sessionTime", 0L);
        phone.set("elapsedTime", time);
        return phone.call("checkBestTime");
    }

    @Test
    public void checkBestTimeKeepsMoreLevelsOrTheSameLevelsInLessTime() throws Exception
    {
        phone.set("difficulty", (byte) 1);
        phone.call("buildStepCounts");
        // Difficulty 1 spans steps 3 to 5. Step 4 at 50 s is a record, 60 s is slower, 40 s beats
        // it, step 3 loses even at 1 s since fewer levels were done, and step 5 wins at 90 s.
        assertEquals(true, bestTime(4, 50000L));
        assertEquals(false, bestTime(4, 60000L));
        assertEquals(true, bestTime(4, 40000L));
        assertEquals(false, bestTime(3, 1000L));
        assertEquals(true, bestTime(5, 90000L));
        // After loading from storage, the last record holds: 90000 ms and 3 levels for difficulty
        // 1.
        phone.call("loadBestTimes");
        assertEquals(90000L, ((long[]) phone.get("bestTimes"))[1]);
        assertEquals(3, ((int[]) phone.get("bestScores"))[1]);
    }

    @Test
    public void flagsOneTwoAndFiveExcludeEachOtherAndZeroClearsThem() throws Exception
    {
        // After each flag is set, exactly that one of 0, 1, 2 and 5 reads as set.
        int[] flags = { 0, 1, 2, 5 };
        for (int set : flags) {
            phone.call("setFlag", set, 1);
            for (int flag : flags) {
                assertEquals(set + " then " + flag, flag == set, phone.call("hasFlag", flag));
            }
        }
    }

    @Test
    public void getTextReadsBothLanguageFilesAndGivesNothingOutOfRange() throws Exception
    {
        // Ids below 65536 read the first file and those from 65536 up read the second; 66, 65536 +
        // 14 and 2 << 16 (131072) give "".
        assertEquals("Hidden Gallery", phone.call("getText", 0));
        assertEquals("Game over.", phone.call("getText", 65536 + 5));
        assertTrue(((String) phone.call("getText", 65536 + 12)).contains("\n"));
        assertEquals("", phone.call("getText", 66));
        assertEquals("", phone.call("getText", 65536 + 14));
        assertEquals("", phone.call("getText", 2 << 16));
    }
}
