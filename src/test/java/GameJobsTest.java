/*
 * Plays the game end to end, one test per job, through Phone, which drives the MIDlet by pressing
 * keys and reading its fields. Each test starts its own MIDlet, moves through screens with keypad
 * presses, and waits on the game's own fields (screenState, currentScreen, menuReady and others)
 * before it checks fields, texts or timings. The private helpers build on each other: newGame goes
 * from the main menu to the first round's keys, waitRound waits until a round takes keys,
 * skipLevel keys the pause code that ends a level, and menu waits for a menu screen to settle.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of the game (../shared/GAME.md), played through its keys. */
public class GameJobsTest
{
    /**
     * Key codes are taken from Phone so tests read as keypad presses; digit keys are passed as
     * character codes, so '0' + 3 is key '3'.
     */
    private static final int SELECT = Phone.SELECT, UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT,
            RIGHT = Phone.RIGHT, LEFT_SOFT = Phone.LEFT_SOFT, RIGHT_SOFT = Phone.RIGHT_SOFT;

    /** From the main menu: Play, then Easy, up to the first round's keys. */
    private static void newGame(Phone phone) throws Exception
    {
        phone.press(SELECT);
        // The second SELECT must wait for screen 18, or it would land on the main menu again
        // instead of picking Easy, the difficulty list's first row.
        phone.waitFor("the difficulty screen", () -> phone.num("currentScreen") == 18);
        phone.press(SELECT);
        waitRound(phone);
    }

    /** Waits until the cells have lit up and none is keyed yet. */
    private static void waitRound(Phone phone) throws Exception
    {
        // Both conditions must hold: state 9 alone is not enough, since keys pressed while
        // selectedIndex is not -1 would be taken as part of an earlier entry.
        phone.waitFor("a round's keys", () -> phone.state() == 9 && phone.num("selectedIndex") == -1);
    }

    private static short[][] lit(Phone phone)
    {
        // Each entry is one lit cell, and index 2 holds the digit the player must key, as the
        // uncovering test keys it.
        return (short[][]) phone.get("positions");
    }

    private static void wrongDigit(Phone phone) throws Exception
    {
        waitRound(phone);
        // For a first digit d from 0 to 9, d % 9 + 1 is always a different digit: 9 gives key '1',
        // 3 gives key '4'.
        phone.press('0' + lit(phone)[0][2] % 9 + 1);
    }

    /** The pause overlay's code that completes the level. */
    private static void skipLevel(Phone phone) throws Exception
    {
        // '0' opens the pause overlay, the code is typed into it, and a second '0' applies it.
        phone.press('0');
        phone.type("4463984475");
        phone.press('0');
        // The level ends in state 10, or in 12 when it was the difficulty's last level, as the
        // unlock test asserts.
        phone.waitFor("the level's end", () -> phone.state() == 10 || phone.state() == 12);
    }

    private static void inGameMenuToMainMenu(Phone phone) throws Exception
    {
        // RIGHT_SOFT opens the in-game menu, DOWN moves to its second row, and SELECT leaves for
        // the main menu.
        phone.press(RIGHT_SOFT, DOWN, SELECT);
        menu(phone, 0);
    }

    private static void menu(Phone phone, int screen) throws Exception
    {
        // Fails after Phone's 20-second limit if the screen never becomes both ready and current.
        phone.waitFor("menu screen " + screen, () -> phone.flag("menuReady") && phone.num("currentScreen") == screen);
    }

    private static String text(Phone phone, int id) throws Exception
    {
        // Ids from 65536 up select the second block of texts, as GameRulesTest's getText checks
        // show.
        return (String) phone.call("getText", id);
    }

    private static List<String> block(Phone phone)
    {
        // Row 0's wrapped lines hold the content of the text screens checked here.
        return Arrays.asList(((String[][]) phone.get("rowLines"))[0]);
    }

    @Test
    public void startShowsTheLoadingBarThenTheMainMenu() throws Exception
    {
        long start = System.currentTimeMillis();
        Phone phone = Phone.start();
        // Phone.start returns only at the main menu, so the elapsed time puts a lower bound of
        // 3000 ms on the loading bar.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        // Entry 0 of rowTexts is skipped, and entries 1 to 6 are the main menu's rows in order.
        assertEquals(Arrays.asList("Play", "Gallery", "Records", "Help", "About", "Exit"),
                Arrays.asList((String[]) phone.get("rowTexts")).subList(1, 7));
    }

    @Test
    public void keyingTheLitDigitsUncoversThePictureAndMovesOn() throws Exception
    {
        Phone phone = Phone.start();
        newGame(phone);
        // Each pass keys every lit cell's digit in the order of positions, then waits for either
        // the next round or the level's end.
        while (phone.state() != 10) {
            for (short[] cell : lit(phone)) {
                phone.press('0' + cell[2]);
            }
            phone.waitFor("the next round or the level's end", () -> phone.state() == 10
                    || phone.state() == 9 && phone.num("selectedIndex") == -1);
        }
        // Once the level ends, every grid column must be all zero.
        for (short[] column : (short[][]) phone.get("grid")) {
            assertArrayEquals(new short[column.length], column);
        }
        assertNotNull(phone.get("message"));
        phone.press(SELECT);
        phone.waitState(7);
        // SELECT on the level's message reaches state 7 with stepIndex 1, the second level.
        assertEquals(1, phone.num("stepIndex"));
    }

    @Test
    public void aWrongDigitCostsALifeAndTheThirdEndsTheGame() throws Exception
    {
        Phone phone = Phone.start();
        newGame(phone);
        // Passes leave lives at 2, then at 1; each wrong digit goes through state 14 to 11, whose
        // message waits for SELECT.
        for (int lives = 2; lives > 0; lives--) {
            wrongDigit(phone);
            phone.waitState(14);
            phone.waitState(11);
            assertEquals(lives, phone.num("lives"));
            assertNotNull(phone.get("message"));
            phone.press(SELECT);
        }
        wrongDigit(phone);
        // The third wrong digit reaches state 13 with no lives left and the second block's text 5
        // as the message.
        phone.waitState(13);
        assertEquals(0, phone.num("lives"));
        assertEquals(text(phone, 65536 + 5), phone.get("message"));
        phone.press(SELECT);
        menu(phone, 0);
    }

    @Test
    public void finishingADifficultyUnlocksTheNextAndShowsTheNewRecord() throws Exception
    {
        Phone phone = Phone.start();
        newGame(phone);
        // Easy's first two levels end in state 10; the third ends in 12 and unlocks difficulty 1.
        for (int level = 0; level < 2; level++) {
            skipLevel(phone);
            assertEquals(10, phone.state());
            phone.press(SELECT);
            waitRound(phone);
        }
        skipLevel(phone);
        assertEquals(12, phone.state());
        assertEquals(1, phone.num("unlockedDifficulty"));
        phone.press(SELECT);
        menu(phone, 14);
        phone.press(RIGHT_SOFT);
        menu(phone, 0);
        // Clearing the field in memory before the difficulty screen opens makes the following
        // check prove the unlock was read back from storage.
        phone.set("unlockedDifficulty", (byte) 0);
        phone.press(SELECT);
        menu(phone, 18);
        assertEquals("read back from the saved game", 1, phone.num("unlockedDifficulty"));
        // DOWN reaches the second difficulty, which is now open.
        phone.press(DOWN, SELECT);
        waitRound(phone);
        assertEquals(1, phone.num("difficulty"));
    }

    @Test
    public void theInGameMenuResumesShowsHelpAndReturnsToTheMainMenu() throws Exception
    {
        Phone phone = Phone.start();
        newGame(phone);
        phone.press(RIGHT_SOFT);
        menu(phone, 7);
        // SELECT on the in-game menu's first row resumes, which clears both menuReady and
        // overlayShown and keeps state 9.
        phone.press(SELECT);
        phone.waitFor("the game again", () -> !phone.flag("menuReady") && !phone.flag("overlayShown"));
        assertEquals(9, phone.state());
        // The in-game menu's third row opens Help (screen 3); RIGHT_SOFT returns to screen 7, and
        // UP then SELECT takes the second row to the main menu, which clears inGame.
        phone.press(RIGHT_SOFT, DOWN, DOWN, SELECT);
        menu(phone, 3);
        phone.press(RIGHT_SOFT);
        menu(phone, 7);
        phone.press(UP, SELECT);
        menu(phone, 0);
        assertFalse(phone.flag("inGame"));
    }

    @Test
    public void aSavedGameContinuesOrIsReplacedByANewOne() throws Exception
    {
        Phone phone = Phone.start();
        newGame(phone);
        skipLevel(phone);
        phone.press(SELECT);
        waitRound(phone);
        Thread.sleep(1200);
        inGameMenuToMainMenu(phone);
        // With stepIndex set to -1 in memory, the value 1 seen later can only come from the saved
        // game.
        phone.set("stepIndex", (short) -1);
        phone.press(SELECT);
        // With a saved game, Play opens screen 1 instead of the difficulty screen, and its first
        // row continues at stepIndex 1.
        menu(phone, 1);
        phone.press(SELECT);
        waitRound(phone);
        assertEquals(1, phone.num("stepIndex"));
        inGameMenuToMainMenu(phone);
        phone.press(SELECT);
        menu(phone, 1);
        // Screen 1's second row opens screen 19, and LEFT_SOFT there reaches the difficulty screen
        // 18 for a new game.
        phone.press(DOWN, SELECT);
        menu(phone, 19);
        phone.press(LEFT_SOFT);
        menu(phone, 18);
    }

    @Test
    public void pauseStopsTheClockAndItsCodeSkipsToTheDifficultysEnd() throws Exception
    {
        Phone phone = Phone.start();
        newGame(phone);
        // After 1100 ms of play, pausing must leave at least 1000 ms on the clock, and a second
        // later getTotalTime must not have moved.
        Thread.sleep(1100);
        phone.press('0');
        assertTrue(phone.flag("overlayShown"));
        assertFalse(phone.flag("timerRunning"));
        long time = (Long) phone.call("getTotalTime");
        assertTrue(time >= 1000);
        Thread.sleep(1000);
        assertEquals(time, phone.call("getTotalTime"));
        phone.press('0');
        assertFalse(phone.flag("overlayShown"));
        // 300 ms gives the resumed timer time to run, so the total must exceed the paused value.
        Thread.sleep(300);
        assertTrue(phone.flag("timerRunning"));
        assertTrue((Long) phone.call("getTotalTime") > time);
        // hideNotify pauses as '0' does, opening the overlay and stopping the timer.
        phone.call("hideNotify");
        assertTrue(phone.flag("overlayShown"));
        assertFalse(phone.flag("timerRunning"));
        // This code, typed into the overlay that hideNotify opened, ends the whole difficulty:
        // state 12 at stepIndex 2, Easy's last level, with difficulty 1 unlocked.
        phone.type("4444757487");
        phone.press('0');
        phone.waitState(12);
        assertEquals(2, phone.num("stepIndex"));
        assertEquals(1, phone.num("unlockedDifficulty"));
    }

    @Test
    public void theGalleryShowsThePicturesReached() throws Exception
    {
        Phone phone = Phone.start();
        // Before any level is done, the gallery shows state 16 with the start of text 65536 as its
        // message.
        phone.press(DOWN, SELECT);
        phone.waitState(16);
        phone.waitFor("the message", () -> phone.get("messageLines") != null);
        assertTrue(text(phone, 65536).startsWith(((String[]) phone.get("messageLines"))[0]));
        // UP puts the cursor back on Play, which the first SELECT in newGame needs.
        phone.press(RIGHT_SOFT, UP);
        menu(phone, 0);
        newGame(phone);
        skipLevel(phone);
        phone.press(SELECT);
        waitRound(phone);
        skipLevel(phone);
        inGameMenuToMainMenu(phone);
        phone.press(DOWN, SELECT);
        phone.waitState(16);
        assertEquals(0, phone.num("galleryIndex"));
        assertNotNull(phone.get("pageImage"));
        // From index 0, RIGHT, LEFT and '6' go to 1, then 0, then 1; each step waits for a new
        // pageImage object, so galleryIndex ends at 1.
        for (int key : new int[] { RIGHT, LEFT, '6' }) {
            Object page = phone.get("pageImage");
            phone.press(key);
            phone.waitFor("the other picture", () -> phone.state() == 16 && phone.get("pageImage") != page);
        }
        assertEquals(1, phone.num("galleryIndex"));
        // '6' past the last picture reached shows state 17 with text 65537.
        phone.press('6');
        phone.waitState(17);
        assertEquals(text(phone, 65537), phone.get("message"));
        phone.press(SELECT);
        phone.waitState(16);
        phone.press(RIGHT_SOFT);
        menu(phone, 0);
    }

    @Test
    public void recordsShowTheBestLevelsAndTimeAndCanBeReset() throws Exception
    {
        Phone phone = Phone.start();
        // Records is the third main-menu row (screen 9); its first row opens screen 20, which
        // before any game shows only text 42.
        phone.press(DOWN, DOWN, SELECT);
        menu(phone, 9);
        phone.press(SELECT);
        menu(phone, 20);
        assertEquals(Arrays.asList(text(phone, 42)), block(phone));
        // Two RIGHT_SOFTs go back to the main menu, and UP, UP returns the cursor to Play for
        // newGame.
        phone.press(RIGHT_SOFT, RIGHT_SOFT, UP, UP);
        menu(phone, 0);
        newGame(phone);
        skipLevel(phone);
        inGameMenuToMainMenu(phone);
        // After one level, the same path ends on screen 10, whose block starts with "Level:" and
        // "1".
        phone.press(DOWN, DOWN, SELECT, SELECT);
        menu(phone, 10);
        assertEquals(Arrays.asList("Level:", "1"), block(phone).subList(0, 2));
        // LEFT_SOFT on screen 10 opens screen 13; a second LEFT_SOFT resets the records and shows
        // screen 20, the empty record again.
        phone.press(LEFT_SOFT);
        menu(phone, 13);
        phone.press(LEFT_SOFT);
        menu(phone, 20);
        phone.press(RIGHT_SOFT);
        menu(phone, 9);
        phone.press(SELECT);
        menu(phone, 20);
    }

    @Test
    public void helpShowsTheGameHowToPlayAndTheControls() throws Exception
    {
        Phone phone = Phone.start();
        phone.press(DOWN, DOWN, DOWN, SELECT);
        menu(phone, 3);
        // Help's rows open screens 16, 17 and 15 in turn; each pass selects a row, checks it,
        // returns to screen 3 and moves down one row.
        int[] pages = { 16, 17, 15 };
        for (int page = 0; page < pages.length; page++) {
            phone.press(SELECT);
            menu(phone, pages[page]);
            List<String> lines = block(phone);
            if (page < 2) {
                // The first two pages start with texts 65549 and 65548.
                assertTrue(text(phone, 65549 - page).startsWith(lines.get(0)));
            } else {
                // The controls page has a line that joins texts 10 and 62 with ": ".
                assertTrue(lines.contains(text(phone, 10) + ": " + text(phone, 62)));
            }
            phone.press(RIGHT_SOFT);
            menu(phone, 3);
            phone.press(DOWN);
        }
    }

    @Test
    public void aboutShowsTheVersionFromTheDescriptor() throws Exception
    {
        Phone phone = Phone.start();
        phone.press(DOWN, DOWN, DOWN, DOWN, SELECT);
        menu(phone, 5);
        // The last line is the version read from the descriptor that the jad system property
        // names.
        assertEquals(Arrays.asList("(c) 2010,", text(phone, 65), text(phone, 0), "1.0.0"), block(phone));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        Phone phone = Phone.start();
        phone.press(DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
        // Exit is seen when the bridge's current MIDlet is no longer this one; screenState is then
        // 3.
        phone.waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertEquals(3, phone.state());
    }

    @Test
    public void theRecordAndTheSavedGameAreReadBackAfterARestart() throws Exception
    {
        // Empties MicroEmulator's file-backed record store under the user's home, so nothing
        // stored by an earlier run can satisfy the checks.
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
        Phone phone = Phone.start("--rms", "file");
        newGame(phone);
        skipLevel(phone);
        inGameMenuToMainMenu(phone);
        Phone again = Phone.start("--rms", "file");
        // The second start loads the game through a new class loader, so stepIndex and highestStep
        // of 1 can only come from the stored files.
        assertNotSame(phone.midlet.getClass(), again.midlet.getClass());
        assertEquals(1, again.num("stepIndex"));
        assertEquals(1, again.num("highestStep"));
        again.press(DOWN, DOWN, SELECT, SELECT);
        menu(again, 10);
    }

    /**
     * Deletes children before their directory, since a non-empty directory can't be deleted;
     * listFiles returns null for a plain file or a missing path, which ends the recursion.
     */
    private static void deleteAll(File file)
    {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteAll(files[i]);
        }
        file.delete();
    }
}
