/*
 * Plays each screen of the game through its keys on a fresh emulated phone per test, reading the
 * canvas's fields by reflection to see where each key took it. Phone.press holds a key until the
 * game thread has taken it, so each assertion reads the state after that key alone. Waits on
 * states and fields give the game thread time for images, count-downs and the CPU. Each phone is
 * closed after its test so its game thread does not run on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of the game, played through its keys. */
public class GameJobsTest {
	private Phone phone;

	@Before
	public void startThePhone() throws Exception {
		// A new phone per test starts the MIDlet from its splash, so no test sees another's
		// screens or counters.
		phone = new Phone();
	}

	@After
	public void endTheGame() throws Exception {
		phone.close();
	}

	@Test
	public void startRunsTheSplashAndTheTitleIntoTheMainMenu() throws Exception {
		phone.waitForState(Phone.SPLASH, 2000);
		// The OK is pressed and let go directly during the splash; the later check that the screen
		// is MENU and not SELECT shows the press was dropped.
		phone.canvas.keyPressed(Phone.OK);
		phone.canvas.keyReleased(Phone.OK);
		Phone.waitFor(() -> phone.get("logoImage") != null, 2000);
		assertNotNull("the splash shows /cwa.png", phone.get("logoImage"));
		phone.waitForState(Phone.TITLE, 10000);
		phone.toMenu();
		Thread.sleep(500);
		assertEquals("a press on the splash is dropped", Phone.MENU,
				phone.state());
		Phone.waitFor(() -> phone.get("titleImage") != null, 1000);
		assertNotNull("the menu shows sprite 15", phone.get("titleImage"));
		// stepTimer reads -1 once the title intro has run out.
		assertEquals("the title intro ran to its end", -1, phone.num("stepTimer"));
	}

	@Test
	public void menuCursorWrapsAndOkOpensTheEntryUnderIt() throws Exception {
		phone.toMenu();
		// The cursor runs over four entries, 0 to 3: UP from 0 wraps to 3 and DOWN from 3 back to
		// 0. '7' acts as DOWN and '1' as UP, so from 1, up twice gives 3.
		phone.press(Phone.UP);
		assertEquals(3, phone.num("menuCursor"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.num("menuCursor"));
		phone.press('7');
		assertEquals(1, phone.num("menuCursor"));
		phone.pressAll('1', '1');
		assertEquals(3, phone.num("menuCursor"));
		// Let go without waiting for the game thread, unlike press; the move from 3 to 0 still
		// happens.
		phone.canvas.keyPressed('7');
		phone.canvas.keyReleased('7');
		Phone.waitFor(() -> phone.num("menuCursor") != 3, 1000);
		assertEquals("a key let go within a frame still counts", 0,
				phone.num("menuCursor"));
		phone.press(Phone.UP);
		phone.press(Phone.DOWN);
		// Entry 0 opens hero select.
		phone.press(Phone.OK);
		phone.waitForState(Phone.SELECT, 1000);
	}

	@Test
	public void helpTurnsItsPagesAndGoesBackWhereItCameFrom() throws Exception {
		phone.toMenu();
		// Entry 1 is Help, which keeps its page index in menuCursor.
		phone.pressAll(Phone.DOWN, Phone.OK);
		phone.waitForState(Phone.HELP, 1000);
		int[] pages = new int[5];
		int[] keys = { Phone.UP, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP };
		for (int i = 0; i < keys.length; i++) {
			phone.press(keys[i]);
			pages[i] = phone.num("menuCursor");
		}
		// Pages do not wrap: UP on page 0 and DOWN on page 2, the last, leave the page as it was.
		assertArrayEquals(new int[] { 0, 1, 2, 2, 1 }, pages);
		phone.press(Phone.BACK);
		phone.waitForState(Phone.MENU, 1000);

		phone.toFight();
		// Waits until the round timer has started counting down, so the pause comes from a running
		// fight.
		Phone.waitFor(() -> phone.num("roundTimer") < 60, 3000);
		phone.press(Phone.BACK);
		phone.waitForState(Phone.PAUSE, 1000);
		// In the pause menu, two DOWNs and OK reach Help, and Back from there returns to the pause
		// screen, not the main menu.
		phone.pressAll(Phone.DOWN, Phone.DOWN, Phone.OK);
		phone.waitForState(Phone.HELP, 1000);
		phone.press(Phone.BACK);
		phone.waitForState(Phone.PAUSE, 1000);
	}

	@Test
	public void aboutOpensAndBackReturnsToTheMenu() throws Exception {
		phone.toMenu();
		// Entry 2 is About.
		phone.pressAll(Phone.DOWN, Phone.DOWN, Phone.OK);
		phone.waitForState(Phone.ABOUT, 1000);
		Phone.waitFor(() -> phone.get("logoImage") != null, 1000);
		assertNotNull("About shows the logo", phone.get("logoImage"));
		phone.press(Phone.BACK);
		phone.waitForState(Phone.MENU, 1000);
	}

	@Test
	public void exitFromTheMenuAndFromThePauseMenuEndsTheMidlet() throws Exception {
		phone.toMenu();
		assertNotNull(MIDletBridge.getMIDletContext(phone.midlet));
		// UP from entry 0 wraps to entry 3, Exit.
		phone.pressAll(Phone.UP, Phone.OK);
		assertEnded();

		phone.close();
		// A fresh phone, since the first one's MIDlet is now gone.
		phone = new Phone().toMenu().toFight();
		phone.press(Phone.BACK);
		phone.waitForState(Phone.PAUSE, 1000);
		phone.pressAll(Phone.UP, Phone.OK);
		assertEnded();
	}

	private void assertEnded() throws InterruptedException {
		// The MIDlet's context is gone once the phone has destroyed it; exitRequested shows the
		// game asked for that.
		Phone.waitFor(() -> MIDletBridge.getMIDletContext(phone.midlet) == null, 3000);
		assertTrue((Boolean) phone.get("exitRequested"));
		assertNull("the phone destroyed the MIDlet",
				MIDletBridge.getMIDletContext(phone.midlet));
	}

	@Test
	public void heroSelectWrapsAllWaysAndOkTakesTheHeroIntoTheFight() throws Exception {
		phone.toMenu().press(Phone.OK);
		phone.waitForState(Phone.SELECT, 1000);
		// The heroes form a grid of six in rows of three: LEFT and RIGHT step by one and UP and
		// DOWN by three, all wrapping, so LEFT from 0 gives 5 and UP from 0 gives 3.
		int[] keys = { Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN, Phone.RIGHT,
				Phone.RIGHT, Phone.DOWN, Phone.RIGHT };
		int[] heroes = new int[keys.length];
		for (int i = 0; i < keys.length; i++) {
			phone.press(keys[i]);
			heroes[i] = phone.num("heroIndex");
		}
		assertArrayEquals(new int[] { 5, 0, 3, 0, 1, 2, 5, 0 }, heroes);
		// LEFT from 0 picks hero 5, whose sprite must then be loaded and which the CPU must not
		// get.
		phone.press(Phone.LEFT);
		phone.press(Phone.OK);
		phone.waitForState(Phone.ROUND_SETTINGS, 1000);
		phone.press(Phone.OK);
		phone.waitForState(Phone.FIGHT, 10000);
		Phone.waitFor(() -> (Boolean) phone.get("fightReady"), 2000);
		assertEquals(5, phone.player());
		assertNotNull(((Image[][]) phone.get("fighterSprites"))[5][0]);
		assertTrue(phone.cpu() != 5);
	}

	@Test
	public void roundSettingsCycleBothWaysAndOkCountsDownIntoRoundOne() throws Exception {
		phone.toMenu().press(Phone.OK);
		phone.waitForState(Phone.SELECT, 1000);
		phone.press(Phone.OK);
		phone.waitForState(Phone.ROUND_SETTINGS, 1000);
		// The round count starts at 3 and RIGHT steps it by 2 up to 11 before wrapping to 3; LEFT
		// runs the same cycle backwards.
		assertEquals(3, phone.num("menuCursor"));
		int[] up = new int[5];
		for (int i = 0; i < up.length; i++) {
			phone.press(Phone.RIGHT);
			up[i] = phone.num("menuCursor");
		}
		assertArrayEquals(new int[] { 5, 7, 9, 11, 3 }, up);
		int[] down = new int[5];
		for (int i = 0; i < down.length; i++) {
			phone.press(Phone.LEFT);
			down[i] = phone.num("menuCursor");
		}
		assertArrayEquals(new int[] { 11, 9, 7, 5, 3 }, down);
		// With 5 rounds chosen, OK goes to the WIN screen for the count-down into round 1;
		// stepTimer is allowed 1 either side of 17.
		phone.pressAll(Phone.RIGHT, Phone.OK);
		assertEquals(Phone.WIN, phone.state());
		assertEquals(5, phone.num("roundLimit"));
		assertEquals(1, phone.num("roundNumber"));
		assertEquals("the count-down starts at 3", 17, phone.num("stepTimer"), 1);
		phone.waitForState(Phone.FIGHT, 5000);
		assertEquals(1, phone.num("roundNumber"));
	}

	@Test
	public void aWalkMovesThePlayerAPunchTakesHealthAndTheCpuAttacks() throws Exception {
		phone.toMenu().toFight();
		short[][] fighters = phone.fighters();
		int player = phone.player(), cpu = phone.cpu();
		int start = fighters[player][5];
		// '5' is held without a release, so the walk goes on until the player is more than 8 past
		// where it began.
		phone.canvas.keyPressed('5');
		Phone.waitFor(() -> fighters[player][5] > start + 8, 3000);
		phone.canvas.keyReleased('5');
		assertTrue("the walk moved the player", fighters[player][5] > start + 8);

		int[][] stats = (int[][]) phone.get("stats");
		// A stats[1][0] above 0 is read as a CPU attack, and stats[0][1] as a landed player punch.
		Phone.waitFor(() -> stats[1][0] > 0, 10000);
		assertTrue("the CPU walked in and attacked", stats[1][0] > 0);
		punchUntil(() -> stats[0][1] > 0 && fighters[player][1] < 100);
		assertTrue("the player's punch landed", stats[0][1] > 0);
		assertTrue(fighters[cpu][1] < 100);
		assertTrue("the CPU's attack took health", fighters[player][1] < 100);
	}

	private void punchUntil(BooleanSupplier done) throws Exception {
		// Presses '3' every 100 ms until the condition holds or 20 seconds pass; callers assert
		// afterwards, so a timeout fails there.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			phone.press('3');
			Thread.sleep(100);
		}
	}

	@Test
	public void backAndHidingPauseOkInAFightReturnsToTheMenu() throws Exception {
		phone.toMenu().toFight();
		// Back toggles between the fight and its pause screen.
		phone.press(Phone.BACK);
		phone.waitForState(Phone.PAUSE, 1000);
		phone.press(Phone.BACK);
		phone.waitForState(Phone.FIGHT, 1000);

		Display display = Display.getDisplay(phone.midlet);
		// Showing another screen, as an incoming call would, hides the canvas and pauses the
		// fight; OK back on the canvas resumes it.
		display.setCurrent(new Form("Incoming call"));
		phone.waitForState(Phone.PAUSE, 2000);
		display.setCurrent(phone.canvas);
		phone.press(Phone.OK);
		phone.waitForState(Phone.FIGHT, 1000);

		// OK during the fight leaves for the main menu and marks the fight not ready.
		phone.press(Phone.OK);
		phone.waitForState(Phone.MENU, 1000);
		assertFalse((Boolean) phone.get("fightReady"));
	}

	@Test
	public void knockOutsCountAndTheLastRoundLeadsToAchievements() throws Exception {
		phone.toMenu().toFight();
		int[] wins = (int[]) phone.get("winCounts");
		// At 1 health the CPU falls to the first punch, a win that moves play to round 2.
		phone.fighters()[phone.cpu()][1] = 1;
		punchUntil(() -> phone.state() != Phone.FIGHT);
		assertEquals(Phone.WIN, phone.state());
		assertArrayEquals(new int[] { 1, 0 }, wins);
		assertEquals(2, phone.num("roundNumber"));

		for (int round = 2; round <= 3; round++) {
			phone.waitForState(Phone.FIGHT, 8000);
			Phone.waitFor(() -> (Boolean) phone.get("fightReady"), 2000);
			assertEquals(round, phone.num("roundNumber"));
			// At 1 health the player loses to the CPU's next hit; 30 seconds leaves the CPU time
			// to walk in.
			phone.fighters()[phone.player()][1] = 1;
			Phone.waitFor(() -> phone.state() != Phone.FIGHT, 30000);
			assertEquals(Phone.LOSE, phone.state());
		}
		// After three rounds, one won and two lost, Achievements comes up and then the main menu,
		// which zeroes this same winCounts array in place.
		assertArrayEquals(new int[] { 1, 2 }, wins);
		phone.waitForState(Phone.ACHIEVEMENTS, 4000);
		int[][] stats = (int[][]) phone.get("stats");
		assertTrue(stats[0][1] >= 1 && stats[1][1] >= 2);
		phone.waitForState(Phone.MENU, 7000);
		assertArrayEquals(new int[] { 0, 0 }, wins);
	}

	@Test
	public void hashThreeTimesKeepsThePlayersHealthAndPowerFull() throws Exception {
		phone.toMenu().toFight();
		// Three '#' presses set lockPower, after which the player's health and power read 100 even
		// after a CPU hit and with power set to 50.
		phone.pressAll('#', '#', '#');
		assertTrue((Boolean) phone.get("lockPower"));
		short[][] fighters = phone.fighters();
		fighters[phone.player()][2] = 50;
		int[][] stats = (int[][]) phone.get("stats");
		Phone.waitFor(() -> stats[1][1] > 0, 30000);
		phone.press(Phone.BACK);
		phone.waitForState(Phone.PAUSE, 1000);
		assertTrue("the CPU hit the player", stats[1][1] > 0);
		assertEquals(100, fighters[phone.player()][1]);
		assertEquals(100, fighters[phone.player()][2]);
	}
}
