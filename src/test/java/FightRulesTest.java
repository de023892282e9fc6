/*
 * Checks the fight rules by calling the canvas's input, hit, turn, move and CPU methods directly
 * and reading its fields through Phone's reflection. One phone and canvas serve every test, and
 * before each test the round fields are reset and both fighters placed far apart at full health
 * and power, so no test sees what another left behind. Fighter rows are read by index as the
 * assertions use them: 0 the movement action, 1 health, 2 power, 5 x, 6 height, 7 attack move, 8
 * facing, 9 the move's frame count, which is 1 on its last frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the fights rest on, checked on the canvas of a started game whose
 * fight (hero 0 against a CPU) is paused, so that its thread leaves the
 * fighters alone.
 */
public class FightRulesTest {
	/**
	 * P and B are forward and back for a fighter facing right; facing left they swap, as the first
	 * test checks.
	 */
	private static final int P = Phone.RIGHT, B = Phone.LEFT, UP = Phone.UP,
			DOWN = Phone.DOWN;
	private static Phone phone;
	private static FightingCanvas canvas;
	private short[][] fighters;
	private short player, cpu;

	@BeforeClass
	public static void startAFight() throws Exception {
		// Static, so the emulator starts once for the whole class and every test shares this
		// paused fight.
		phone = new Phone().toMenu().toFight();
		phone.press(Phone.BACK);
		phone.waitForState(Phone.PAUSE, 1000);
		canvas = phone.canvas;
	}

	@AfterClass
	public static void endTheGame() throws Exception {
		phone.close();
	}

	@Before
	public void standTheFightersApart() {
		// Reset first because tests that end a round leave the screen on WIN or LOSE and change
		// the counters; winCounts and stats get fresh arrays, so a test must fetch them after this
		// call.
		phone.set("screenState", (short) Phone.PAUSE);
		phone.set("stepTimer", (short) 0);
		phone.set("roundTimer", (short) 60);
		phone.set("roundNumber", 1);
		phone.set("winCounts", new int[2]);
		phone.set("stats", new int[2][2]);
		fighters = phone.fighters();
		player = (short) phone.player();
		cpu = (short) phone.cpu();
		// 12 and 164 put the fighters far apart, the player facing right and the CPU facing left.
		place(player, 12, 0);
		place(cpu, 164, Phone.LEFT_FACING);
		// Old keys and move history would otherwise feed into the next test's resolveInputs or
		// runCpuTurn.
		canvas.clearInputs();
		((Vector<?>) phone.get("moveHistory")).removeAllElements();
	}

	private void place(short fighter, int x, int facing) {
		short[] f = fighters[fighter];
		// Clears action, attack, frame and field 10, then gives full health and power and a
		// standing height of 188.
		f[0] = f[7] = f[9] = f[10] = 0;
		f[1] = f[2] = 100;
		f[5] = (short) x;
		f[6] = 188;
		f[8] = (short) facing;
		f[12] = 24;
		f[13] = 32;
	}

	/** Queues keys as the fight's key handler does, aged by the given millis. */
	@SuppressWarnings("unchecked")
	private void queue(long age, int... keys) {
		// Timestamps are backdated by age, so a test can make keys look older than the combo
		// window or stale; the two queues hold strings, key and time at matching positions.
		long now = System.currentTimeMillis();
		for (int key : keys) {
			((Vector<String>) phone.get("inputKeys")).addElement("" + key);
			((Vector<String>) phone.get("inputTimes")).addElement("" + (now - age));
		}
	}

	/** The player's movement action and attack move after the keys. */
	private int[] resolve(int facing, int... keys) {
		// Clears the previous action and attack so the result comes only from these keys, all
		// queued as fresh.
		fighters[player][0] = fighters[player][7] = 0;
		fighters[player][8] = (short) facing;
		canvas.clearInputs();
		queue(0, keys);
		canvas.resolveInputs();
		return new int[] { fighters[player][0], fighters[player][7] };
	}

	@Test
	public void keySequencesStartTheMovesOfTheHelpPages() {
		// Each case is the keys, then the expected {action, attack}; for example DOWN, forward,
		// '3' at full power gives attack 9, while forward twice gives action 2 and no attack.
		int[][][] cases = {
				{ { '3' }, { 0, 1 } }, { { P, '3' }, { 0, 2 } },
				{ { DOWN, '3' }, { 0, 3 } }, { { '6' }, { 0, 4 } },
				{ { P, '6' }, { 0, 5 } }, { { DOWN, '6' }, { 0, 6 } },
				{ { UP, '3' }, { 0, 7 } }, { { UP, '6' }, { 0, 8 } },
				{ { DOWN, P, '3' }, { 0, 9 } },
				{ { DOWN, B, B, '3' }, { 0, 9 } },
				{ { DOWN, P, P, '3' }, { 0, 9 } }, { { B, P, '3' }, { 0, 9 } },
				{ { P, P }, { 2, 0 } }, { { '9' }, { 6, 0 } } };
		for (int[][] c : cases) {
			assertArrayEquals(java.util.Arrays.toString(c[0]), c[1],
					resolve(0, c[0]));
		}
		assertArrayEquals("forward is left when facing left", new int[] { 0, 2 },
				resolve(Phone.LEFT_FACING, B, '3'));
		assertArrayEquals("a lone forward waits for more keys", new int[] { 0, 0 },
				resolve(0, P));
		// One point under full power, the same DOWN, forward, '3' falls back to attack 5.
		fighters[player][2] = 99;
		assertArrayEquals("753 below full power is a heavy kick",
				new int[] { 0, 5 }, resolve(0, DOWN, P, '3'));
	}

	@Test
	public void aKeyLeftAlonePastTheComboWindowIsAPlainStep() {
		int[][] steps = { { P, 1 }, { UP, 3 }, { DOWN, 4 }, { B, 1 } };
		for (int[] step : steps) {
			fighters[player][0] = 0;
			// Keys 300 ms old are past the combo window, so each is resolved alone into a step
			// action.
			queue(300, step[0]);
			canvas.resolveInputs();
			assertEquals("key " + step[0], step[1], fighters[player][0]);
		}
		fighters[player][0] = 0;
		// An attack in progress on the CPU's side turns the back key from a step (1) into a
		// defence (5).
		fighters[cpu][7] = 2;
		queue(300, B);
		canvas.resolveInputs();
		assertEquals("back while the CPU attacks defends", 5, fighters[player][0]);

		fighters[player][0] = fighters[player][7] = 0;
		// A key 1100 ms old is stale; the fresh '3' queued behind it starts no attack either, and
		// the whole queue is emptied.
		queue(1100, P);
		queue(0, '3');
		canvas.resolveInputs();
		assertEquals("stale keys are dropped", 0, fighters[player][7]);
		assertEquals(0, ((Vector<?>) phone.get("inputKeys")).size());
	}

	@Test
	public void hitsTakeHealthOnTheirLastFrameAndFillPowerUpToFull() {
		int[][] stats = (int[][]) phone.get("stats");
		// Frame 2 is not the last, so no health is taken; frame 1 is. Move 2 takes 15 * 2 / 4 = 7
		// in integer division, leaving 93, and counts one hit in stats[0][1].
		fighters[player][9] = 2;
		canvas.applyHit(player, 2);
		assertEquals("no damage before the last frame", 100, fighters[cpu][1]);
		fighters[player][9] = 1;
		canvas.applyHit(player, 2);
		assertEquals(100 - 15 * 2 / 4, fighters[cpu][1]);
		assertEquals(1, stats[0][1]);

		fighters[cpu][1] = 100;
		// Move 4 takes 8 * 2 / 4 = 4, and its power gain from 90 stops at 100.
		fighters[player][2] = 90;
		canvas.applyHit(player, 4);
		assertEquals(100 - 8 * 2 / 4, fighters[cpu][1]);
		assertEquals("power is capped at full", 100, fighters[player][2]);

		fighters[cpu][1] = 100;
		// Move 9 lands on frame 5 for 40 * 2 / 4 = 20 and empties the player's power; health 80 is
		// no knock-out, so the screen stays paused.
		fighters[player][9] = 5;
		canvas.applyHit(player, 9);
		assertEquals("a special hits on any frame", 100 - 40 * 2 / 4,
				fighters[cpu][1]);
		assertEquals("a special spends the power", 0, fighters[player][2]);
		assertEquals(Phone.PAUSE, phone.state());
	}

	@Test
	public void aKnockOutOrTheTimerRunningOutEndsTheRound() {
		int[] wins = (int[]) phone.get("winCounts");
		fighters[player][9] = 1;
		// Health 3 under a 7-point hit is a knock-out: a win counted in winCounts[0], with round 2
		// next.
		fighters[cpu][1] = 3;
		canvas.applyHit(player, 2);
		assertEquals(Phone.WIN, phone.state());
		assertArrayEquals(new int[] { 1, 0 }, wins);
		assertEquals(2, phone.num("roundNumber"));

		// Resets the round and hands out a new winCounts array, hence the refetch.
		standTheFightersApart();
		wins = (int[]) phone.get("winCounts");
		fighters[cpu][9] = 1;
		fighters[player][1] = 1;
		canvas.applyHit(cpu, 2);
		assertEquals(Phone.LOSE, phone.state());
		assertArrayEquals(new int[] { 0, 1 }, wins);

		standTheFightersApart();
		wins = (int[]) phone.get("winCounts");
		// With the timer at 0, the hit on frame 2 takes no health but ends the round on the health
		// lead: 100 against 50 wins, then 40 against 50 loses.
		phone.set("roundTimer", (short) 0);
		fighters[cpu][1] = 50;
		fighters[player][9] = 2;
		canvas.applyHit(player, 2);
		assertEquals("time out, the player ahead", Phone.WIN, phone.state());
		phone.set("screenState", (short) Phone.PAUSE);
		fighters[player][1] = 40;
		canvas.applyHit(player, 2);
		assertEquals("time out, the CPU ahead", Phone.LOSE, phone.state());
		assertArrayEquals(new int[] { 1, 1 }, wins);
		phone.set("screenState", (short) Phone.PAUSE);
	}

	@Test
	public void theCpuIsNeverThePlayerAndKeepsEachRoundsExclusions() {
		short hero = player;
		// The CPU heroes each round may not pick: round 1 rules out 1 and 4, round 2 only 4, round
		// 3 none; 15 draws per case make a broken rule likely to show.
		int[][] excluded = { { 1, 4 }, { 4 }, {} };
		try {
			for (short p = 0; p < 6; p++) {
				phone.set("playerIndex", p);
				for (int round = 1; round <= 3; round++) {
					phone.set("roundNumber", round);
					for (int i = 0; i < 15; i++) {
						canvas.pickCpuFighter();
						int choice = phone.cpu();
						assertTrue(choice >= 0 && choice < 5 && choice != p);
						for (int x : excluded[round - 1]) {
							assertTrue("round " + round + " took " + x, choice != x);
						}
					}
				}
			}
		} finally {
			// The canvas is shared by all tests, so the player and CPU picked before this test are
			// put back.
			phone.set("playerIndex", hero);
			phone.set("cpuIndex", cpu);
		}
	}

	@Test
	public void fightersTurnWhenTheyPassAndArePushedApartWhenTooClose() {
		place(player, 60, 0);
		place(cpu, 100, Phone.LEFT_FACING);
		canvas.faceOpponent(player);
		// At 40 apart, each fighter is pushed 4 outward, to a gap of 48.
		assertEquals(56, fighters[player][5]);
		assertEquals(104, fighters[cpu][5]);
		assertEquals(0, fighters[player][8]);

		place(player, 100, 0);
		place(cpu, 90, Phone.LEFT_FACING);
		// Frame 3 means a move is under way, so the player keeps facing right although it has
		// passed the CPU.
		fighters[player][9] = 3;
		canvas.faceOpponent(player);
		assertEquals("no turn in the middle of a move", 0, fighters[player][8]);
		fighters[player][9] = 0;
		canvas.faceOpponent(player);
		assertEquals(Phone.LEFT_FACING, fighters[player][8]);
		assertEquals(0, fighters[cpu][8]);
		// Once turned, each fighter is pushed 24 away from the other.
		assertEquals(100 + 24, fighters[player][5]);
		assertEquals(90 - 24, fighters[cpu][5]);
	}

	@Test
	public void movesThatWouldLeaveTheScreenAreUndone() {
		// Rows whose x after equals x are steps the canvas undoes; the height change of -4 is kept
		// every time, taking 188 to 184.
		int[][] moves = { // facing, x, dx, x after
				{ 0, 50, 10, 60 }, { 0, 2, -5, 2 }, { 0, 125, 5, 125 },
				{ Phone.LEFT_FACING, 50, -5, 50 },
				{ Phone.LEFT_FACING, 172, 5, 172 } };
		for (int[] m : moves) {
			place(player, m[1], m[0]);
			canvas.moveFighter(player, (short) m[2], (short) -4);
			assertEquals(m[3], fighters[player][5]);
			assertEquals("the height moves freely", 184, fighters[player][6]);
		}
	}

	@Test
	public void theCpuAnswersAMoveRepeatedThreeTimesWithItsSpecial() {
		Vector<?> history = (Vector<?>) phone.get("moveHistory");
		// Only the second history, the same move four times running, gets the CPU's special 9; in
		// the first, the 2 breaks the run. The history is emptied after each turn.
		int[][] histories = { { 1, 2, 1, 1 }, { 1, 1, 1, 1 } };
		int[] answers = new int[2];
		for (int i = 0; i < histories.length; i++) {
			history.removeAllElements();
			place(cpu, 164, Phone.LEFT_FACING);
			for (int move : histories[i]) {
				canvas.startPlayerMove((short) move);
			}
			fighters[player][7] = 0;
			canvas.runCpuTurn();
			answers[i] = fighters[cpu][7];
		}
		assertArrayEquals(new int[] { 0, 9 }, answers);
		assertEquals(0, history.size());

		history.removeAllElements();
		place(cpu, 164, Phone.LEFT_FACING);
		for (int i = 0; i < 4; i++) {
			canvas.startPlayerMove((short) 9);
		}
		// Four specials in a row from the player get no special back.
		canvas.runCpuTurn();
		assertTrue("no answer to the player's own special", fighters[cpu][7] != 9);
	}

	@Test
	public void anAttackReachesTheSameHeightFacingEitherWay() {
		int[] heights = { 165, 178 };
		boolean[] right = new boolean[2], left = new boolean[2];
		for (int i = 0; i < heights.length; i++) {
			// The two set-ups mirror each other about x = 88 (20 + 156 and 70 + 106 both make
			// 176), so the gap of 50 is the same either way and only the facing differs.
			place(player, 20, 0);
			place(cpu, 70, Phone.LEFT_FACING);
			fighters[player][7] = 2;
			fighters[cpu][6] = (short) heights[i];
			right[i] = canvas.hitsOpponent(player);
			place(player, 156, Phone.LEFT_FACING);
			place(cpu, 106, 0);
			fighters[player][7] = 2;
			fighters[cpu][6] = (short) heights[i];
			left[i] = canvas.hitsOpponent(player);
		}
		// A target height of 165 is out of reach of move 2 and 178 within it, on both sides.
		assertArrayEquals(new boolean[] { false, true }, right);
		assertArrayEquals(right, left);
	}
}
