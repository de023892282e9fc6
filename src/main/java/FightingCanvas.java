/*
 * Runs a two-fighter keypad fighting game on one canvas and one game thread. run() ticks every
 * frameDelay ms. Each tick it passes the pending key to handleKey, and in a fight it resolves the
 * player's buffered keys and the CPU's choice before a synchronous repaint. paint() both draws and
 * moves the screen state machine on: splash, title, menu, hero select, round settings, fight,
 * result and achievements. Each fighter is a row of fighterState picked by playerIndex or
 * cpuIndex. drawFighter steps its animation and calls updateFighter, which moves fighters, tests
 * hit boxes and calls applyHit to change health, power and the round result.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FightingCanvas extends FullCanvas implements Runnable {
	/**
	 * Owning MIDlet; only quitGame calls back into it, to end the application.
	 */
	private HeroMIDlet midlet = null;
	/**
	 * Ends the run loop at the next check of the loop condition; resetMatch sets it back to false.
	 */
	private boolean exitRequested = false;
	/**
	 * Target length of one tick in milliseconds. drawSplash runs the splash at 80 and restores 125
	 * when it ends. comboWindow is taken from the initial 125 in the constructor, so it stays 250.
	 */
	private short frameDelay = 125;
	/**
	 * Fixed layout size; every screen position in this class is derived from these two values, not
	 * from the canvas size.
	 */
	private short screenWidth = 176;
	private short screenHeight = 208;
	private Thread gameThread;
	/**
	 * False until setupFight has loaded the round's images and placed both fighters; resetMatch
	 * clears it, so the next fight tick loads them again.
	 */
	private boolean fightReady = false;
	/**
	 * Digit sheet; setupFight also treats a null here as the sign that this round's stage images
	 * still need loading.
	 */
	private Image digitSprites = null;
	private Image stageImage = null;
	private Image scrollImage = null;
	/**
	 * Walk speed in pixels per update. updateFighter raises it by one per call up to 4, and
	 * keyReleased drops it to 0. It is one field shared by both fighters, so updates of either
	 * fighter advance it.
	 */
	private int moveSpeed = 0;
	/**
	 * One-based round counter. roundNumber % 3 selects the stage in setupFight and drawBackground,
	 * and the CPU pool in pickCpuFighter. It is advanced as soon as a round is decided, before the
	 * result screen shows.
	 */
	private int roundNumber = 1;
	/**
	 * Rounds in the match, chosen on the round settings screen as 3, 5, 7, 9 or 11. resetMatch
	 * treats any round number above it as a request for a full reset, which is why callers pass
	 * roundLimit + 1.
	 */
	private int roundLimit = 0;
	/**
	 * CPU fighter picked for each stage group: index 0 for round % 3 == 1, index 1 for 2, index 2
	 * for 0. A value of -1 means not yet picked.
	 */
	private int[] aiChoices = { -1, -1, -1 };
	/**
	 * Rounds won, [0] by the player and [1] by the CPU; the achievements screen shows each side's
	 * losses as the other side's wins.
	 */
	private int[] winCounts = { 0, 0 };
	/**
	 * Per-side counters, row 0 for the player and row 1 for the CPU: [0] counts attacks started
	 * and [1] counts hits landed. "Hit by" on the achievements screen reads the other row's hit
	 * count.
	 */
	private int[][] stats = new int[2][2];
	/**
	 * Set by three '#' presses in resolveInputs; while it is set, applyHit refills the player's
	 * health and power after every hit. Only a full reset in resetMatch clears it.
	 */
	private boolean lockPower = false;
	private final short spawnDelay = 21;
	/**
	 * True while the knockdown animation in drawFlyingEffect runs. Knockdown hits set it, and
	 * drawFlyingEffect clears it on its last frame.
	 */
	private boolean effectActive = false;
	/**
	 * Frames left in the knockdown animation; -1 means it has not been armed yet.
	 */
	private short effectTimer = -1;

	/**
	 * Intro text per hero index 0 to 5, already broken into lines of about 20 characters; the
	 * select screen scrolls the selected hero's lines through a clipped box.
	 */
	String[][] speeches = {
			{ "    I'm acknowledge-", "dly tall and handso-", "me!In Changbanpo, I ",
					"came in and went o-", "ut of enemy position",
					"seven times for sa-", "ving our prince, and",
					"destroyed 800 thou-", "sandenemies of Cao",
					" Cao. Nobody can be", "called the most vali-",
					"ant warrior except", "me!!!" },
			{ "    I'm always in the", "front. I killed Xiahou",
					"Yuan on Dingjun Mo-", "untain in a second. ",
					"Everybody knows", "my strength. Am I",
					" not the most vali-", "ant warrior??!!" },
			{ "    I used to follow", "Sun Ce to fight bat-",
					"tles all over the cou-", "ntry. I protected our",
					"king Sun Quan in City", "of Xuan. After that I",
					"also blocked Cao Cao", "with Zhou Yu and Ch-",
					"eng Pu in Red Cliffs. ", "From fighting skills ",
					"or from looks, I mu-", "st be the No.1 fight-",
					"er!" },
			{ "    I'm the most bea-", "utiful woman in thr-",
					"ee kingdoms. You will", "be defeated by me",
					"forever!" },
			{ "    I'm not so easy to", " handle. I fought wi-",
					"th Zhang Xiu in City", "of Wan and with Ma",
					"Chao in Tongguan. I", "am also the comm-",
					"ander of the imper-", "ial army. I,m the def",
					"inite competitor of", "this fame!" },
			{ "    Who is the top w-", "arrior!? Are you arg-",
					"uing over that?It m-", "ust be me! No doubt!" } };

	// States
	private final short stateInit = 5;
	private final short stateSplash = 6;
	private final short stateTitleIntro = 10;
	private final short stateMenu = 15;
	private final short stateSelect = 20;
	private final short stateFight = 25;
	private final short statePause = 30;
	private final short stateWin = 35;
	private final short stateLose = 40;
	private final short stateMoves = 45;
	private final short stateNotice = 50;
	private final short stateConfirm = 55;
	private final short stateAbout = 60;
	private final short stateAchievements = 65;
	private final short stateRoundSettings = 70;
	/**
	 * Current screen. Both run and paint switch on it, and paint itself moves it on for the timed
	 * screens. It starts at stateInit, which paint turns into the splash on the first frame.
	 */
	private short screenState = stateInit;

	/**
	 * Facing values double as DirectGraphics transforms: 0 draws a sprite as stored, and
	 * leftFacing mirrors it. drawSprite anchors a fighter on the edge behind it. So a right-facing
	 * fighter's x is its left edge and a left-facing fighter's x is its right edge, which every
	 * range and collision test relies on.
	 */
	private final short rightFacing = 0;
	// DirectGraphics horizontal flip, used as the "facing left" marker
	private final short leftFacing = 8192;
	/**
	 * Feet line of both fighters at rest; sprites are drawn bottom-anchored, and shadows always
	 * sit on this line, even during a jump.
	 */
	private final short groundY = 188;

	private short[][] moveWeights = {
			{ 5, 5, 5, 5, 6 },
			{ 7, 7, 4, 4, 4 },
			{ 5, 4, 6, 7, 3 },
			{ 7, 7, 7, 4, 4 },
			{ 3, 3, 3, 6, 4 },
			{ 5, 5, 4, 4, 5 }
	};

	/*
	 * Per fighter: [0] movement action, [1] health, [2] power, [3] frame
	 * toggle, [4] visible, [5] x, [6] y, [7] attack move, [8] facing
	 * transform, [9] frames left, [10] frame count, [11] side key held,
	 * [12] width, [13] height, [14] hit spark shown, [15]/[16] spark
	 * position, [17] projectile active, [18]/[19] projectile position,
	 * [23] last key, [24] last side key.
	 */
	private short[][] fighterState = {
			{ 0, 100, 0, 0, 1, 12, groundY, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0 },
			{ 0, 100, 0, 0, 1, 12, groundY, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0 },
			{ 0, 100, 0, 0, 1, 12, groundY, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0 },
			{ 0, 100, 0, 0, 1, 12, groundY, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0 },
			{ 0, 100, 0, 0, 1, 12, groundY, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0 },
			{ 0, 100, 0, 0, 1, 12, groundY, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0 } };

	/**
	 * Attack animations, indexed [fighter][move in slot 7][frame]; each value is an index into
	 * that fighter's sprites. A move lasts as many ticks as its row has entries. Rows play from
	 * the last entry to the first because slot 9 counts down, so fighter 1's move 1 row {9, 9, 8}
	 * shows sprite 8 last. Row 0 matches slot 7 being 0, which drawFighter treats as no attack.
	 */
	private short[][][] animFrames = {
			{
					{ 1 },
					{ 8, 8 },
					{ 9, 9 },
					{ 10, 10, 10 },
					{ 11, 11 },
					{ 12, 12, 12 },
					{ 13, 13, 13 },
					{ 14, 14, 14, 14, 14, 14, 14, 14 },
					{ 15, 15, 15, 15, 15, 15, 15, 15 },
					{ 8, 8, 8, 8, 8, 8, 8 }, { 9, 9, 9, 2, 9, 9 },
					{ 9, 9, 9, 9, 9, 9 }, { 9, 9, 9, 9, 2, 11, 11, 2, 11, 11 }
			},
			{
					{ 1 },
					{ 9, 9, 8 },
					{ 9, 9, 9, 9, 8 },
					{ 18, 18, 17 },
					{ 10, 10 },
					{ 11, 11, 11 },
					{ 12, 12, 12 },
					{ 14, 14, 14, 14, 13, 13, 13, 13 },
					{ 15, 15, 15, 15, 15, 15, 15, 15 },
					{ 9, 9, 9, 9, 9, 8, 8 },
					{ 9, 9, 9, 9, 9, 8 },
					{ 9, 9, 9, 8 },
					{ 9, 9, 9, 9, 8, 9, 9, 9, 9, 8 }
			},
			{
					{ 1 },
					{ 8, 8 },
					{ 10, 10, 9 },
					{ 16, 16, 16 },
					{ 11, 11 },
					{ 12, 12, 12 },
					{ 13, 13, 13 },
					{ 14, 14, 14, 14, 14, 14, 14, 14 },
					{ 15, 15, 15, 15, 15, 15, 15, 15 },
					{ 8, 8, 8, 8, 8, 8, 8 },
					{ 10, 10, 1, 12, 12, 12 },
					{ 10, 10, 10, 9, 8, 8, 1, 8, 8, 1, 8, 8 },
					{ 10, 10, 10, 9, 10, 10, 10, 9 }
			},
			{
					{ 1 },
					{ 8, 8 },
					{ 10, 10, 9 },
					{ 16, 16, 16 },
					{ 11, 11 },
					{ 12, 8, 12 },
					{ 13, 13, 13 },
					{ 14, 14, 14, 14, 14, 14, 14, 14 },
					{ 15, 15, 15, 15, 15, 15, 15, 15 },
					{ 8, 8, 8, 8, 8, 8, 8 },
					{ 16, 16, 16, 16, 16, 16 },
					{ 16, 16, 16, 16, 16, 16 },
					{ 16, 16, 16, 16, 16, 16 }
			},
			{
					{ 1 },
					{ 8, 8 },
					{ 10, 10, 9 },
					{ 15, 15, 15 },
					{ 11, 11 },
					{ 11, 8, 11 },
					{ 12, 12, 12 },
					{ 13, 13, 13, 13, 13, 13, 13, 13 },
					{ 14, 14, 14, 14, 14, 14, 14, 14 },
					{ 17, 17, 17, 17, 17, 16, 16 },
					{ 17, 17, 17, 17, 17, 17 },
					{ 17, 17, 17, 17, 17, 17 },
					{ 17, 17, 17, 17, 17, 17 }
			},
			{
					{ 1 },
					{ 8, 8 },
					{ 8, 8, 10, 9 },
					{ 15, 15, 15 },
					{ 11, 11 },
					{ 11, 1, 11 },
					{ 12, 12, 12 },
					{ 13, 13, 13, 13, 13, 13, 13, 13 },
					{ 14, 14, 14, 14, 14, 14, 14, 14 },
					{ 18, 18, 18, 18, 18, 8, 8 },
					{ 0, 1 },
					{ 3, 4 },
					{ 4, 5 }
			}
	};

	/**
	 * Hit boxes per fighter and sprite index, as {x offset, y offset up from the feet, width,
	 * height}. hitsOpponent and updateFighter look up the entry for the sprite the attack shows
	 * this frame, and mirror the x offset for a left-facing fighter.
	 */
	short[][][] hitboxes = {
			{
					{ 0, 0, 24, 32 },
					{ 0, 0, 24, 31 },
					{ 0, 0, 24, 32 },
					{ 0, 0, 24, 32 },
					{ 0, 0, 24, 32 },
					{ 0, 0, 35, 21 },
					{ 0, 0, 16, 31 },
					{ 171, 2, 19, 30 },
					{ 22, 11, 8, 5 },
					{ 22, 8, 21, 4 },
					{ 46, 7, 8, 4 },
					{ 24, 11, 5, 5 },
					{ 23, 11, 7, 6 },
					{ 21, 20, 8, 4 },
					{ 33, 18, 7, 4 },
					{ 25, 25, 6, 5 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 }
			},
			{
					{ 0, 0, 26, 30 },
					{ 0, 0, 26, 29 },
					{ 0, 0, 26, 29 },
					{ 0, 0, 26, 30 },
					{ 0, 0, 25, 29 },
					{ 0, 0, 24, 25 },
					{ 0, 0, 22, 32 },
					{ 0, 35, 23, 26 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 25, 8, 5, 6 },
					{ 21, 6, 8, 6 },
					{ 24, 19, 5, 6 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 22, 17, 6, 6 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 }
			},
			{
					{ 0, 0, 25, 29 },
					{ 0, 0, 25, 28 },
					{ 0, 0, 25, 31 },
					{ 0, 0, 25, 28 },
					{ 0, 0, 25, 29 },
					{ 0, 0, 25, 25 },
					{ 0, 0, 22, 28 },
					{ 147, 7, 18, 24 },
					{ 32, 13, 13, 2 },
					{ 0, 0, 0, 0 },
					{ 25, 24, 9, 4 },
					{ 25, 11, 5, 6 },
					{ 27, 6, 7, 7 },
					{ 21, 20, 7, 6 },
					{ 26, 14, 14, 2 },
					{ 23, 24, 7, 4 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 }
			},
			{
					{ 0, 0, 23, 28 },
					{ 0, 0, 23, 27 },
					{ 0, 0, 23, 28 },
					{ 0, 0, 23, 29 },
					{ 0, 0, 23, 26 },
					{ 0, 0, 23, 23 },
					{ 0, 0, 18, 28 },
					{ 0, 0, 14, 22 },
					{ 14, 7, 11, 5 },
					{ 0, 0, 0, 0 },
					{ 15, 11, 7, 9 },
					{ 21, 9, 9, 9 },
					{ 21, 9, 9, 9 },
					{ 17, 18, 7, 4 },
					{ 15, 7, 10, 5 },
					{ 17, 20, 5, 6 },
					{ 15, 7, 10, 5 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 }
			},
			{
					{ 0, 0, 28, 31 },
					{ 0, 0, 28, 30 },
					{ 0, 0, 28, 33 },
					{ 0, 0, 28, 32 },
					{ 0, 0, 28, 29 },
					{ 0, 0, 28, 27 },
					{ 0, 0, 23, 30 },
					{ 191, 16, 22, 25 },
					{ 27, 7, 7, 5 },
					{ 0, 0, 0, 0 },
					{ 23, 18, 12, 9 },
					{ 28, 11, 3, 8 },
					{ 25, 22, 8, 5 },
					{ 24, 7, 10, 5 },
					{ 25, 22, 8, 5 },
					{ 26, 7, 8, 5 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 }
			},
			{
					{ 0, 0, 25, 45 },
					{ 0, 0, 25, 44 },
					{ 0, 0, 28, 34 },
					{ 0, 0, 28, 33 },
					{ 0, 0, 25, 45 },
					{ 0, 0, 25, 45 },
					{ 0, 0, 21, 44 },
					{ 0, 0, 17, 45 },
					{ 22, 22, 8, 4 },
					{ 22, 21, 21, 4 },
					{ 26, 14, 8, 4 },
					{ 24, 23, 5, 5 },
					{ 23, 22, 7, 6 },
					{ 23, 7, 7, 3 },
					{ 27, 10, 12, 6 },
					{ 24, 7, 8, 6 },
					{ 0, 0, 0, 0 },
					{ 24, 23, 5, 5 },
					{ 23, 22, 7, 6 },
					{ 0, 0, 21, 1 },
					{ 0, 0, 18, 5 },
					{ 0, 0, 16, 8 },
					{ 0, 0, 25, 5 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 },
					{ 0, 0, 0, 0 }
			}
	};

	/**
	 * Movement-action animations, indexed [fighter][action in slot 0][frame], used like animFrames
	 * for the non-attack actions 1 to 6. Every fighter has the same rows. The jump row, action 3,
	 * has 8 entries, so its countdown walks through all 8 jumpOffsets in updateFighter.
	 */
	private short[][][] attackFrames = {
			{
					{ 0, 1 },
					{ 2, 3 },
					{ 2, 3 },
					{ 4, 4, 4, 4, 4, 4, 4, 4 },
					{ 5, 5 },
					{ 6, 6 },
					{ 7, 7 }
			},
			{
					{ 0, 1 },
					{ 2, 3 },
					{ 2, 3 },
					{ 4, 4, 4, 4, 4, 4, 4, 4 },
					{ 5, 5 },
					{ 6, 6 },
					{ 7, 7 }
			},
			{
					{ 0, 1 },
					{ 2, 3 },
					{ 2, 3 },
					{ 4, 4, 4, 4, 4, 4, 4, 4 },
					{ 5, 5 },
					{ 6, 6 },
					{ 7, 7 }
			},
			{
					{ 0, 1 },
					{ 2, 3 },
					{ 2, 3 },
					{ 4, 4, 4, 4, 4, 4, 4, 4 },
					{ 5, 5 },
					{ 6, 6 },
					{ 7, 7 }
			},
			{
					{ 0, 1 },
					{ 2, 3 },
					{ 2, 3 },
					{ 4, 4, 4, 4, 4, 4, 4, 4 },
					{ 5, 5 },
					{ 6, 6 },
					{ 7, 7 }
			},
			{
					{ 0, 1 },
					{ 2, 3 },
					{ 2, 3 },
					{ 4, 4, 4, 4, 4, 4, 4, 4 },
					{ 5, 5 },
					{ 6, 6 },
					{ 7, 7 }
			}
	};

	/**
	 * Sprite slots per roster index. loadSprites fills only the player's and the CPU's rows, and
	 * resetMatch nulls them again.
	 */
	private Image[][] fighterSprites = new Image[6][30];
	/**
	 * Shared effect images from resource 11: drawFlyingEffect uses 0 to 2, drawHitSpark uses 3,
	 * and drawSprite uses 5 as the ground shadow.
	 */
	private Image[] effectSprites = new Image[6];
	/**
	 * Select-screen images from resource 9. Entries 0 to 5 are the grid portraits and 7 is the
	 * background tile. Entries 8 onward are one large picture per hero, and 14 onward are two
	 * animation frames per hero.
	 */
	private Image[] portraits = new Image[26];
	/**
	 * Small face per roster index from resource 12, drawn beside the health bars.
	 */
	private Image[] avatars = new Image[6];
	/**
	 * Select-screen tick cycling 0 to 6; it flips the background tiles and blinks the arrow.
	 */
	private int animTick = 0;
	/**
	 * Milliseconds within which buffered keys are read as one combo: 250 at the initial
	 * frameDelay.
	 */
	private final int comboWindow;

	/**
	 * Roster index, and fighterState row, of the player's fighter; set from heroIndex when the
	 * hero is confirmed.
	 */
	private short playerIndex = 0;
	/**
	 * Roster index of the CPU fighter, chosen by pickCpuFighter each time a fight is set up.
	 */
	private short cpuIndex = 0;
	/**
	 * Cursor on the 3 by 2 hero grid, 0 to 5, left to right and then top to bottom.
	 */
	private int heroIndex = 0;

	/**
	 * Buffered combat key codes stored as decimal strings. inputTimes holds the matching press
	 * times as strings, and every add and remove touches both vectors together.
	 */
	private Vector inputKeys;
	private Vector inputTimes;
	/**
	 * The player's latest attack moves as strings, at most six; runCpuTurn reacts when the first
	 * three are equal.
	 */
	private Vector moveHistory;

	/**
	 * X that centres the stage image, set when the image is loaded.
	 */
	private short backdropX = 0;
	/**
	 * X of the scrolling strip on the third stage; drawBackground walks it from 176 down to 88 and
	 * then back to 176.
	 */
	private short scrollX;
	/**
	 * General frame counter shared by the splash, title, select, result and achievements screens;
	 * each transition into a screen that reads it sets it first.
	 */
	private short stepTimer = 0;
	/**
	 * Current colour of the full power bar, swapped every frame while power is 100.
	 */
	private int flashColor = 0x441BDC;

	/**
	 * The negative codes are the device's arrow and soft-key codes. keyPressed rewrites keypad 1,
	 * 7, 4 and 5 to the four arrow codes, so menus and combos only see arrows.
	 */
	private final short KEY_UP_ARROW = -1;
	private final short KEY_DOWN_ARROW = -2;
	private final short KEY_LEFT_ARROW = -3;
	private final short KEY_RIGHT_ARROW = -4;
	/**
	 * Soft keys: select confirms, or leaves a fight for the menu; back pauses or goes back.
	 */
	private final short keySelect = -6;
	private final short keyBack = -7;
	private final short keyOne = '1';
	private final short keyFour = '4';
	private final short keyFive = '5';
	private final short keySeven = '7';
	private final short keyThree = '3';
	private final short keySix = '6';
	private final short keyTwo = '2';
	private final short keyNine = '9';
	/**
	 * Set by keyPressed on the UI thread and cleared by handleKey on the game thread, so each
	 * press is handled once.
	 */
	private boolean inputPending = false;
	/**
	 * True from a press to its release; while it is set, drawFighter restarts a finished movement
	 * action, which keeps a walk going.
	 */
	private boolean keyHeld = false;
	/**
	 * Cursor shared by the menus, the help page number (0 to 2) and the round count on the
	 * settings screen.
	 */
	private short menuCursor = 0;
	private Image titleImage;
	Image logoImage;
	Image spareImage;
	/**
	 * Seconds left in the round; handleKey also reads a value below 60 as a sign that a fight has
	 * been running.
	 */
	private short roundTimer = 60;
	/**
	 * Start time of the period timed by hasTimedOut; 0 means no period has started.
	 */
	private long timerStart = 0;

	public FightingCanvas(HeroMIDlet midlet) {
		this.midlet = midlet;
		this.scrollX = screenWidth;
		// Computed here from the 125 ms default, before drawSplash changes frameDelay.
		this.comboWindow = 2 * frameDelay;
		this.inputKeys = new Vector();
		this.inputTimes = new Vector();
		this.moveHistory = new Vector();
		// The game thread starts at once, so run begins ticking from stateInit as soon as the
		// canvas exists.
		startThread();
	}

	/** Main loop run by the game thread. */
	public void run() {
		// One tick per pass. An InterruptedException or exitRequested ends the loop and then the
		// application.
		while (!exitRequested) {
			try {
				long beginTime = currentTime();
				// The key is handled here on the game thread rather than in keyPressed, so menu
				// and fight state change only between frames.
				if (inputPending) {
					// keyPressed stores the press, already mapped to arrow codes, in slot 23 of
					// the player's row.
					handleKey(fighterState[playerIndex][23]);
				}
				switch (screenState) {
				case stateInit:
					repaint();
					serviceRepaints();
					break;
				case stateSplash:
					repaint();
					serviceRepaints();
					break;
				case stateTitleIntro:
					repaint();
					serviceRepaints();
					break;
				case stateMenu:
					repaint();
					serviceRepaints();
					break;
				case stateSelect:
					// Entering hero select frees the title picture before the 26 portraits are
					// unpacked, once per visit.
					if (titleImage != null) {
						titleImage = null;
						System.gc();
						Thread.yield();
					}
					if (portraits[0] == null) {
						loadSprites(portraits, (short) 9);
					}
					repaint();
					serviceRepaints();
					break;
				case stateFight:
					// The first fight tick of every round loads its images and places both
					// fighters.
					if (!fightReady) {
						setupFight();
					}
					// Player keys are resolved and the CPU decides before the repaint, where
					// drawFighter moves both fighters and applies hits.
					resolveInputs();
					runCpuTurn();
					repaint();
					serviceRepaints();
					break;
				case statePause:
					repaint();
					serviceRepaints();
					break;
				case stateWin:
					repaint();
					serviceRepaints();
					break;
				case stateLose:
					repaint();
					serviceRepaints();
					break;
				case stateMoves:
					repaint();
					serviceRepaints();
					break;
				case stateNotice:
					repaint();
					serviceRepaints();
					break;
				case stateConfirm:
					repaint();
					serviceRepaints();
					break;
				case stateAbout:
					repaint();
					serviceRepaints();
					break;
				case stateAchievements:
					repaint();
					serviceRepaints();
					break;
				case stateRoundSettings:
					repaint();
					serviceRepaints();
					break;
				}
				// Sleeps for what is left of the tick: 40 ms of work at 125 ms gives an 85 ms
				// sleep, and work longer than the tick gives no sleep.
				long elapsed = currentTime() - beginTime;
				if (elapsed < frameDelay) {
					Thread.sleep(frameDelay - elapsed);
				}
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				System.out.println("The error code is 1. \n" + e.toString());
				resetMatch(roundLimit + 1);
				screenState = stateMenu;
			}
		}
		// Reached only after the loop ends; exits the MIDlet.
		quitGame();
	}

	/**
	 * Paints every screen in the game by dispatching to the drawing helpers for
	 * the active {@code screenState} value.
	 */
	protected void paint(Graphics g) {
		try {
			// DirectGraphics supplies the ARGB colours and the mirrored drawing used on several
			// screens.
			DirectGraphics direct = DirectUtils.getDirectGraphics(g);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));

			switch (screenState) {
			case stateInit:
				// The first frame draws nothing and only moves on to the splash.
				screenState = stateSplash;
				break;

			case stateSplash:
				drawSplash(g);
				break;

			case stateTitleIntro:
				// drawTitleIntro reports true after 16 frames, about 2 seconds at 125 ms per tick.
				if (drawTitleIntro(g, 16)) {
					screenState = stateMenu;
					stepTimer = -1;
				}
				break;

			case stateMenu:
				// The title picture is reloaded whenever hero select or the help page has dropped
				// it.
				if (null == titleImage) {
					titleImage = loadSprite((short) 15);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(titleImage, screenWidth / 2, screenHeight / 2,
						Graphics.VCENTER | Graphics.HCENTER);
				g.setColor(0x513010);
				// the selected entry blinks
				fighterState[playerIndex][3] ^= 1;
				if (menuCursor == 0) {
					if (fighterState[playerIndex][3] == 0) {
						g.drawString("", screenWidth / 2, 60,
								Graphics.TOP | Graphics.HCENTER);
					} else {
						g.drawString("Start", screenWidth / 2, 60,
								Graphics.TOP | Graphics.HCENTER);
					}
				} else {
					g.drawString("Start", screenWidth / 2, 60,
							Graphics.TOP | Graphics.HCENTER);
				}
				if (menuCursor == 1) {
					if (fighterState[playerIndex][3] == 0) {
						g.drawString("", screenWidth / 2, 85,
								Graphics.TOP | Graphics.HCENTER);
					} else {
						g.drawString("Help", screenWidth / 2, 85,
								Graphics.TOP | Graphics.HCENTER);
					}
				} else {
					g.drawString("Help", screenWidth / 2, 85,
							Graphics.TOP | Graphics.HCENTER);
				}
				if (menuCursor == 2) {
					if (fighterState[playerIndex][3] == 0) {
						g.drawString("", screenWidth / 2, 110,
								Graphics.TOP | Graphics.HCENTER);
					} else {
						g.drawString("About", screenWidth / 2, 110,
								Graphics.TOP | Graphics.HCENTER);
					}
				} else {
					g.drawString("About", screenWidth / 2, 110,
							Graphics.TOP | Graphics.HCENTER);
				}
				if (menuCursor == 3) {
					if (fighterState[playerIndex][3] == 0) {
						g.drawString("", screenWidth / 2, 135,
								Graphics.TOP | Graphics.HCENTER);
					} else {
						g.drawString("Exit", screenWidth / 2, 135,
								Graphics.TOP | Graphics.HCENTER);
					}
				} else {
					g.drawString("Exit", screenWidth / 2, 135,
							Graphics.TOP | Graphics.HCENTER);
				}
				g.setColor(0xffffff);
				g.drawString("OK", 2, screenHeight - 2,
						Graphics.BOTTOM | Graphics.LEFT);
				break;

			case stateSelect:
				// animTick runs 0 to 6 and then back to 0.
				if (animTick > 5) {
					animTick = 0;
				} else {
					animTick++;
				}
				for (int column = 0; column < 6; column++) {
					for (int row = 0; row < 7; row++) {
						// Tiles the screen with 32 px copies of portrait 7, mirrored while
						// animTick is below 3, so the background flips every few frames.
						direct.drawImage(portraits[7], column * 32, row * 32,
								Graphics.TOP | Graphics.LEFT,
								animTick < 3 ? leftFacing : rightFacing);
					}
				}
				for (int row = 0; row < 2; row++) {
					for (int column = 0; column < 3; column++) {
						// Portrait index is row * 3 + column, matching heroIndex: row 1, column 2
						// is hero 5, drawn at x 130 and y 62.
						g.drawImage(portraits[row * 3 + column],
								column * 57 + 16, row * 36 + 26,
								Graphics.TOP | Graphics.LEFT);
						// Heroes other than the one under the cursor are dimmed by a translucent
						// white box.
						if (row * 3 + column != heroIndex) {
							direct.setARGBColor(0x66FFFFFF);
							g.fillRoundRect(column * 57 + 16,
									row * 36 + 26, 29, 29, 2, 2);
						} else {
							// stepTimer counts frames since the cursor last moved, because
							// handleKey sets it to 0 on every move.
							stepTimer++;
							g.drawImage(portraits[row * 3 + column + 8],
									110, 106,
									Graphics.TOP | Graphics.HCENTER);
							// Toggles the hero's own slot 3 to alternate two frames: hero 2 shows
							// portraits 18 and 19 in turn.
							fighterState[heroIndex][3] ^= 1;
							g.drawImage(portraits[14 + heroIndex * 2
									+ fighterState[heroIndex][3]], 18, 134,
									Graphics.BOTTOM | Graphics.LEFT);

							// The speech box appears once the cursor has rested on the same hero
							// for more than 4 frames.
							if (stepTimer > 4) {
								direct.setARGBColor(0x77FF0000);
								g.drawRect(16, 138, screenWidth - 32, 44);
								direct.setARGBColor(0x99FFFFFF);
								g.fillRect(17, 139, screenWidth - 33, 43);
								g.setClip(16, 142, screenWidth - 32, 36);
								g.setColor(0xffff00);
								for (int line = 0; line < speeches[heroIndex].length; line++) {
									g.drawString(speeches[heroIndex][line], 24,
											120 + line * 15 - (stepTimer - 8) * 2,
											Graphics.TOP | Graphics.LEFT);
								}
								g.setClip(0, 0, screenWidth, screenHeight);
							}
						}
					}
				}
				// The arrow at the bottom left shows only on odd animTick values.
				if (animTick % 2 == 1) {
					direct.fillTriangle(2, screenHeight - 6, 8, screenHeight - 6,
							5, screenHeight - 2, 0xffffff00);
				}
				break;

			case stateFight:
				// The player is drawn after the CPU, so it is on top; hit sparks, projectiles, the
				// knockdown effect and the HUD follow above both.
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawBackground(g);
				// Slot 4 is cleared while a fighter is replaced by the knockdown animation.
				if (fighterState[cpuIndex][4] == 1) {
					drawFighter(g, cpuIndex);
				}
				if (fighterState[playerIndex][4] == 1) {
					drawFighter(g, playerIndex);
				}
				if (fighterState[playerIndex][14] == 1) {
					drawHitSpark(g, playerIndex);
				}
				if (fighterState[cpuIndex][14] == 1) {
					drawHitSpark(g, cpuIndex);
				}
				if (fighterState[playerIndex][17] == 1) {
					drawAttack(g, playerIndex);
				}
				if (fighterState[cpuIndex][17] == 1) {
					drawAttack(g, cpuIndex);
				}
				if (effectActive) {
					drawFlyingEffect(g);
				}
				drawPowerBars(g, fighterState[playerIndex][1],
						fighterState[playerIndex][2], 15, 2, playerIndex);
				drawPowerBars(g, fighterState[cpuIndex][1],
						fighterState[cpuIndex][2], screenWidth - 15, 2, cpuIndex);
				g.drawImage(avatars[playerIndex], 1, 1,
						Graphics.TOP | Graphics.LEFT);
				// The CPU's face is mirrored so it looks toward the player.
				direct.drawImage(avatars[cpuIndex], screenWidth - 1, 1,
						Graphics.TOP | Graphics.RIGHT, leftFacing);
				g.setColor(0xff);
				g.drawString("" + roundTimer, screenWidth / 2, 2,
						Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xff);
				g.drawString("Ronud  " + roundNumber, screenWidth - 2,
						screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				g.setColor(0xff0000);
				// One red square per round won, one row starting from each side of the screen.
				for (int i = 0; i < winCounts[0]; i++) {
					g.fillRect(i * 6 + 15, 8, 4, 4);
				}
				for (int i = 0; i < winCounts[1]; i++) {
					g.fillRect(screenWidth - 21 - i * 6, 8, 4, 4);
				}
				// hasTimedOut turns true once per period, so roundTimer drops about once a second.
				// The state check stops a round that applyHit already decided earlier in this
				// paint from being counted twice. At 0 the healthier fighter wins, and a tie goes
				// to the CPU.
				if (hasTimedOut(1000) && --roundTimer <= 0
						&& screenState == stateFight) {
					if (fighterState[playerIndex][1] > fighterState[cpuIndex][1]) {
						screenState = stateWin;
						winCounts[0]++;
					} else {
						screenState = stateLose;
						winCounts[1]++;
					}
					// roundNumber now names the next round; the result screen compares it with
					// roundLimit.
					roundNumber++;
				}
				break;

			case statePause:
				g.setClip(0, 0, screenWidth, screenHeight);
				direct.setARGBColor(0x77CCCCCC);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xffff00);
				fighterState[playerIndex][3] ^= 1;
				g.drawString("Resume", screenWidth / 2, 60,
						Graphics.TOP | Graphics.HCENTER);
				g.drawString("Return menu", screenWidth / 2, 85,
						Graphics.TOP | Graphics.HCENTER);
				g.drawString("Help", screenWidth / 2, 110,
						Graphics.TOP | Graphics.HCENTER);
				g.drawString("Exit", screenWidth / 2, 135,
						Graphics.TOP | Graphics.HCENTER);
				// Every entry is drawn in yellow first, then the selected one is drawn again in
				// brown over it.
				g.setColor(0x513010);
				switch (menuCursor) {
				case 0:
					g.drawString("Resume", screenWidth / 2, 60,
							Graphics.TOP | Graphics.HCENTER);
					break;
				case 1:
					g.drawString("Return menu", screenWidth / 2, 85,
							Graphics.TOP | Graphics.HCENTER);
					break;
				case 2:
					g.drawString("Help", screenWidth / 2, 110,
							Graphics.TOP | Graphics.HCENTER);
					break;
				case 3:
					g.drawString("Exit", screenWidth / 2, 135,
							Graphics.TOP | Graphics.HCENTER);
					break;
				}
				g.setColor(0xffffff);
				g.drawString("OK", 2, screenHeight - 2,
						Graphics.BOTTOM | Graphics.LEFT);
				break;

			case stateWin:
				g.setClip(0, 0, screenWidth, screenHeight);
				direct.setARGBColor(0x77CCCCCC);
				g.fillRect(0, 0, screenWidth, screenHeight);
				direct.setARGBColor(0x77FF0000);
				g.drawRect(24, 24, screenWidth - 48, screenHeight - 48);
				direct.setARGBColor(0x77777777);
				g.fillRect(25, 25, screenWidth - 49, screenHeight - 49);
				// roundNumber was already advanced, so this holds while another round remains. The
				// result text shows for 16 frames, then "Round n" with 3, 2 and 1 for 8 frames
				// each. At frame 40 the round state is reset, keeping match totals because
				// roundNumber is not above roundLimit, and the fight resumes. The settings screen
				// enters here with stepTimer 17, so the first round opens straight into the
				// countdown.
				if (roundNumber <= roundLimit) {
					if (stepTimer < 16) {
						g.setColor(0xff0000);
						g.drawString("You win!", screenWidth / 2, 78,
								Graphics.TOP | Graphics.HCENTER);
					} else if (stepTimer >= 16 && stepTimer < 24) {
						g.setColor(0xffff00);
						g.drawString("Round " + roundNumber, screenWidth / 2, 78,
								Graphics.TOP | Graphics.HCENTER);
						g.drawString("3", screenWidth / 2, 99,
								Graphics.TOP | Graphics.HCENTER);
					} else if (stepTimer >= 24 && stepTimer < 32) {
						g.setColor(0xffff00);
						g.drawString("Round " + roundNumber, screenWidth / 2, 78,
								Graphics.TOP | Graphics.HCENTER);
						g.drawString("2", screenWidth / 2, 99,
								Graphics.TOP | Graphics.HCENTER);
					} else if (stepTimer >= 32 && stepTimer < 40) {
						g.setColor(0xffff00);
						g.drawString("Round " + roundNumber, screenWidth / 2, 78,
								Graphics.TOP | Graphics.HCENTER);
						g.drawString("1", screenWidth / 2, 99,
								Graphics.TOP | Graphics.HCENTER);
					} else if (stepTimer >= 40) {
						g.setColor(0xffff00);
						g.drawString("Round " + roundNumber, screenWidth / 2, 78,
								Graphics.TOP | Graphics.HCENTER);
						g.drawString("Start", screenWidth / 2, 99,
								Graphics.TOP | Graphics.HCENTER);
						resetMatch(roundNumber);
						screenState = stateFight;
					}
					stepTimer++;
				} else {
					// After the last round the result shows for 16 frames. Then the achievements
					// screen starts with stepTimer 39, which the increment below makes 40.
					if (stepTimer < 16) {
						direct.setARGBColor(0xffff0000);
						g.drawString("You win!", screenWidth / 2, 78,
								Graphics.TOP | Graphics.HCENTER);
					} else {
						screenState = stateAchievements;
						stepTimer = 39;
					}
					stepTimer++;
				}
				break;

			case stateLose:
				g.setClip(0, 0, screenWidth, screenHeight);
				direct.setARGBColor(0x77CCCCCC);
				g.fillRect(0, 0, screenWidth, screenHeight);
				direct.setARGBColor(0xffffff00);
				g.drawRect(24, 24, screenWidth - 48, screenHeight - 48);
				direct.setARGBColor(0x77777777);
				g.fillRect(25, 25, screenWidth - 49, screenHeight - 49);
				// Same sequence as the win screen, with the loss text.
				if (roundNumber <= roundLimit) {
					if (stepTimer < 16) {
						g.setColor(0xff0000);
						g.drawString("You lose!", screenWidth / 2, 78,
								Graphics.TOP | Graphics.HCENTER);
					} else if (stepTimer >= 16 && stepTimer < 24) {
						g.setColor(0xffff00);
						g.drawString("Round " + roundNumber, screenWidth / 2, 78,
								Graphics.TOP | Graphics.HCENTER);
						g.drawString("3", screenWidth / 2, 99,
								Graphics.TOP | Graphics.HCENTER);
					} else if (stepTimer >= 24 && stepTimer < 32) {
						g.setColor(0xffff00);
						g.drawString("Round " + roundNumber, screenWidth / 2, 78,
								Graphics.TOP | Graphics.HCENTER);
						g.drawString("2", screenWidth / 2, 99,
								Graphics.TOP | Graphics.HCENTER);
					} else if (stepTimer >= 32 && stepTimer < 40) {
						g.setColor(0xffff00);
						g.drawString("Round " + roundNumber, screenWidth / 2, 78,
								Graphics.TOP | Graphics.HCENTER);
						g.drawString("1", screenWidth / 2, 99,
								Graphics.TOP | Graphics.HCENTER);
					} else if (stepTimer >= 40) {
						g.setColor(0xffff00);
						g.drawString("Round " + roundNumber, screenWidth / 2, 78,
								Graphics.TOP | Graphics.HCENTER);
						g.drawString("Start", screenWidth / 2, 99,
								Graphics.TOP | Graphics.HCENTER);
						resetMatch(roundNumber);
						screenState = stateFight;
					}
					stepTimer++;
				} else {
					if (stepTimer < 16) {
						g.setColor(0xff0000);
						g.drawString("You lose!", screenWidth / 2, 78,
								Graphics.TOP | Graphics.HCENTER);
					} else {
						screenState = stateAchievements;
						stepTimer = 39;
					}
					stepTimer++;
				}
				break;

			case stateMoves:
				// The help page can be opened from the main menu, so the title picture is dropped
				// here.
				if (titleImage != null) {
					titleImage = null;
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				direct.setARGBColor(0x77CCCCCC);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// menuCursor is the page number, kept within 0 to 2 by handleKey.
				switch (menuCursor) {
				case 0:
					g.setColor(0xff0000);
					g.drawString("Common Moves", screenWidth / 2, 8,
							Graphics.TOP | Graphics.HCENTER);
					g.setColor(0xffff00);
					g.drawString("Walk: 5", 16, 35, Graphics.TOP | Graphics.LEFT);
					g.drawString("Run: 5>5", 16, 56, Graphics.TOP | Graphics.LEFT);
					g.drawString("Jump: 1", 16, 77, Graphics.TOP | Graphics.LEFT);
					g.drawString("Crouch: 7", 16, 98, Graphics.TOP | Graphics.LEFT);
					g.drawString("Defend: 4", 16, 119, Graphics.TOP | Graphics.LEFT);
					g.drawString("Crouch & Defend: 2/9", 16, 140,
							Graphics.TOP | Graphics.LEFT);
					g.setColor(0xffffff);
					g.drawString("Page down", screenWidth / 2, screenHeight - 2,
							Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString("Menu", screenWidth - 2, screenHeight - 2,
							Graphics.BOTTOM | Graphics.RIGHT);
					break;
				case 1:
					g.setColor(0xff0000);
					g.drawString("Common Moves - Punch", screenWidth / 2, 8,
							Graphics.TOP | Graphics.HCENTER);
					g.setColor(0xffff00);
					g.drawString("Light Punch: 3", 16, 35,
							Graphics.TOP | Graphics.LEFT);
					g.drawString("Heavy Punch: 53", 16, 56,
							Graphics.TOP | Graphics.LEFT);
					g.drawString("Down Punch: 73", 16, 77,
							Graphics.TOP | Graphics.LEFT);
					g.drawString("Air Punch: 13", 16, 98,
							Graphics.TOP | Graphics.LEFT);
					g.setColor(0xffffff);
					g.drawString("Page up/down", screenWidth / 2, screenHeight - 2,
							Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString("Menu", screenWidth - 2, screenHeight - 2,
							Graphics.BOTTOM | Graphics.RIGHT);
					break;
				case 2:
					g.setColor(0xff0000);
					g.drawString("Common Moves - Kick", screenWidth / 2, 8,
							Graphics.TOP | Graphics.HCENTER);
					g.setColor(0xffff00);
					g.drawString("Light Kick: 6", 16, 35,
							Graphics.TOP | Graphics.LEFT);
					g.drawString("Heavy Kick: 56", 16, 56,
							Graphics.TOP | Graphics.LEFT);
					g.drawString("Down Kick: 76", 16, 77,
							Graphics.TOP | Graphics.LEFT);
					g.drawString("Air Kick: 16", 16, 98,
							Graphics.TOP | Graphics.LEFT);
					g.drawString("Common Combo: 753", 16, 119,
							Graphics.TOP | Graphics.LEFT);
					g.setColor(0xffffff);
					g.drawString("Page up", screenWidth / 2, screenHeight - 2,
							Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString("Menu", screenWidth - 2, screenHeight - 2,
							Graphics.BOTTOM | Graphics.RIGHT);
					break;
				}
				break;

			case stateAbout:
				drawAbout(g, "Fighting Empire", "1.1");
				g.setColor(0xffffff);
				g.drawString("BACK", screenWidth - 2, screenHeight - 2,
						Graphics.BOTTOM | Graphics.RIGHT);
				break;

			case stateAchievements:
				g.setClip(0, 0, screenWidth, screenHeight);
				direct.setARGBColor(0x77CCCCCC);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xff0000);
				g.drawString("Achievements", screenWidth / 2, 4,
						Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xffff00);
				g.drawString("Player", 24, 30, Graphics.TOP | Graphics.LEFT);
				// The player's "Hit by" is the CPU's hit count, and the CPU column uses the
				// player's.
				g.drawString("Win: " + winCounts[0], 2, 51,
						Graphics.TOP | Graphics.LEFT);
				g.drawString("Lose: " + winCounts[1], 2, 72,
						Graphics.TOP | Graphics.LEFT);
				g.drawString("Attack: " + stats[0][0], 2, 93,
						Graphics.TOP | Graphics.LEFT);
				g.drawString("Hit: " + stats[0][1], 2, 114,
						Graphics.TOP | Graphics.LEFT);
				g.drawString("Hit by: " + stats[1][1], 2, 135,
						Graphics.TOP | Graphics.LEFT);
				g.setColor(0xff0000);
				g.drawLine(screenWidth / 2, 30, screenWidth / 2, 30 + 138);
				g.setColor(0xffff00);
				g.drawString("CPU", 24 + screenWidth / 2, 30,
						Graphics.TOP | Graphics.LEFT);
				g.drawString("Win: " + winCounts[1], 4 + screenWidth / 2, 51,
						Graphics.TOP | Graphics.LEFT);
				g.drawString("Lose: " + winCounts[0], 4 + screenWidth / 2, 72,
						Graphics.TOP | Graphics.LEFT);
				g.drawString("Attack: " + stats[1][0], 4 + screenWidth / 2, 93,
						Graphics.TOP | Graphics.LEFT);
				g.drawString("Hit: " + stats[1][1], 4 + screenWidth / 2, 114,
						Graphics.TOP | Graphics.LEFT);
				g.drawString("Hit by: " + stats[0][1], 4 + screenWidth / 2, 135,
						Graphics.TOP | Graphics.LEFT);
				// Counts down from 40: the first frame shows 39 / 8 + 1 = 5 seconds, and the menu
				// returns when stepTimer drops below 1, about 39 frames later.
				stepTimer--;
				if (stepTimer < 1) {
					resetMatch(roundLimit + 1);
					screenState = stateMenu;
				}
				g.setColor(0xffffff);
				g.drawString("Return menu after " + (stepTimer / 8 + 1) + "S.",
						screenWidth - 2, screenHeight - 2,
						Graphics.BOTTOM | Graphics.RIGHT);
				break;

			case stateRoundSettings:
				g.setClip(0, 0, screenWidth, screenHeight);
				direct.setARGBColor(0x77CCCCCC);
				g.fillRect(0, 0, screenWidth, screenHeight);
				direct.setARGBColor(0x77FF0000);
				g.drawRect(24, 24, screenWidth - 48, screenHeight - 48);
				direct.setARGBColor(0x77777777);
				g.fillRect(25, 25, screenWidth - 49, screenHeight - 49);
				g.setColor(0xffff00);
				g.drawString("Round Settings", screenWidth / 2, 75,
						Graphics.TOP | Graphics.HCENTER);
				// Here menuCursor holds the round count, 3 to 11 in steps of 2.
				g.drawString("<  " + menuCursor + "  >", screenWidth / 2, 99,
						Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xffffff);
				g.drawString("OK", 2, screenHeight - 2,
						Graphics.BOTTOM | Graphics.LEFT);
				break;
			}
		} catch (Exception e) {
			// A drawing error resets the whole match and returns to the menu, as in run.
			resetMatch(roundLimit + 1);
			screenState = stateMenu;
		}
	}

	/** Paints the animated logo splash screen. */
	protected void drawSplash(Graphics g) {
		// Each row is {source x, source y, width, height, x offset, y offset}. The clip is set to
		// the part's place on screen, and the whole logo image is shifted so only that region of
		// it shows. The array is rebuilt on every call, so the += below starts from 16 each frame.
		int[][] LOGO_PARTS = { { 0, 15, 85, 13, 16, 0 }, { 92, 0, 16, 14, 16, 0 },
				{ 0, 0, 89, 15, 14, 0 }, { 0, 28, 118, 10, 0, 70 } };
		final int LOGO_WIDTH = 118;
		final int LOGO_HEIGHT = 35;
		final int LOGO_BOTTOM_MARGIN = 6;

		// Centres the logo: (176 - 118) / 2 = 29 across and (208 - 35) / 2 - 6 = 80 down.
		final int LOGO_X = (this.screenWidth - LOGO_WIDTH) / 2;
		final int LOGO_Y = (this.screenHeight - LOGO_HEIGHT) / 2
				- LOGO_BOTTOM_MARGIN;

		// The splash runs at 80 ms per tick; the normal 125 comes back when the splash ends.
		this.frameDelay = 80;
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (null == logoImage) {
			logoImage = loadImage("/cwa.png");
		}

		for (int i = 0; i < LOGO_PARTS.length; i++) {
			if (i == 1) {
				// Part 1 shows only on frames 19 to 32, sliding right 5 px a frame; at frame 20
				// its x offset is 16 + 10 = 26. On other frames -500 puts it off screen.
				if (stepTimer > 18 && stepTimer < 33) {
					LOGO_PARTS[i][4] += (stepTimer - 18) * 5;
				} else {
					LOGO_PARTS[i][4] = -500;
				}
			} else if (i == 3) {
				// Part 3 drops in on frames 41 to 44: frame 41 gives 25 + 6 * 6 * 3 = 133 and
				// frame 44 gives 25 + 3 * 3 * 3 = 52. From frame 45 it rests at 25. The >= 45 test
				// comes first, so the quadratic covers only 41 to 44.
				if (stepTimer >= 45) {
					LOGO_PARTS[i][5] = 25;
				} else if (stepTimer > 40 && stepTimer < 47) {
					LOGO_PARTS[i][5] = 25
							+ (7 - (stepTimer - 40))
							* (7 - (stepTimer - 40)) * 3;
				} else {
					LOGO_PARTS[i][5] = -500;
				}
			}

			g.setClip(LOGO_X + LOGO_PARTS[i][4], LOGO_Y + LOGO_PARTS[i][5],
					LOGO_PARTS[i][2], LOGO_PARTS[i][3]);
			g.drawImage(logoImage, LOGO_X - LOGO_PARTS[i][0] + LOGO_PARTS[i][4],
					LOGO_Y - LOGO_PARTS[i][1] + LOGO_PARTS[i][5],
					Graphics.TOP | Graphics.LEFT);
			// a black cover over the first part opens vertically
			if (i == 0) {
				// The colour is still black from the background, so these rects hide part 0. It is
				// fully covered until frame 5, then the cover loses one row at the top and one at
				// the bottom each frame: 13 - 2 * 3 = 7 rows remain at frame 8.
				if (stepTimer < 5) {
					g.fillRect(LOGO_X + LOGO_PARTS[i][4],
							LOGO_Y + LOGO_PARTS[i][5], LOGO_PARTS[i][2],
							LOGO_PARTS[i][3]);
				} else if (stepTimer >= 5 && stepTimer < 13) {
					g.fillRect(LOGO_X + LOGO_PARTS[i][4],
							LOGO_Y + LOGO_PARTS[i][5] + (stepTimer - 5),
							LOGO_PARTS[i][2],
							LOGO_PARTS[i][3] - (stepTimer - 5) * 2);
				}
			} else if (i == 3) {
				// black bars close in from both sides, then the title follows
				g.setClip(0, 0, screenWidth, screenHeight);
				// Each bar is 176 * (frame - 60) / 16 px wide; at frame 68 each is 88 px, and
				// together they cover the screen.
				if (stepTimer >= 60 && stepTimer < 69) {
					g.fillRect(0, 0, screenWidth * (stepTimer - 60) / 16,
							screenHeight);
					g.fillRect(screenWidth - screenWidth * (stepTimer - 60) / 16,
							0, screenWidth * (stepTimer - 60) / 16,
							screenHeight);
				} else if (stepTimer == 69) {
					g.fillRect(0, 0, screenWidth * (stepTimer - 60) / 16,
							screenHeight);
					g.fillRect(screenWidth - screenWidth * (stepTimer - 60) / 16,
							0, screenWidth * (stepTimer - 60) / 16,
							screenHeight);
					// Frame 69 frees the logo, restores the normal tick and hands stepTimer, reset
					// to 0, to the title intro.
					logoImage = null;
					stepTimer = 0;
					this.frameDelay = 125;
					screenState = stateTitleIntro;
				}
			}
		}
		stepTimer++;
	}

	/** Displays an about screen with developer and version information. */
	protected void drawAbout(Graphics g, String name, String ver) {
		final int FONT_HEIGHT = 14;
		final int MARGIN = 2;

		// {source x, source y, width, height} of the logo region shown, the same region as the
		// splash's first part.
		final int[] LOGO_PART = { 0, 15, 85, 13 };

		// Loaded on demand; leaving the about screen with back releases it.
		if (null == logoImage) {
			logoImage = loadImage("/cwa.png");
		}

		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffff00);
		// The three lines above the logo stack upward one font height plus a margin apart; the two
		// lines below it stack downward the same way.
		g.drawString(name, screenWidth / 2,
				screenHeight / 2 - LOGO_PART[3] / 2 - 8 - MARGIN * 2
						- FONT_HEIGHT * 2,
				Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString("Version: " + ver, screenWidth / 2,
				screenHeight / 2 - LOGO_PART[3] / 2 - 8 - MARGIN * 1
						- FONT_HEIGHT * 1,
				Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString("www.studio.example", screenWidth / 2,
				screenHeight / 2 - LOGO_PART[3] / 2 - 8 - MARGIN * 0
						- FONT_HEIGHT * 0,
				Graphics.BOTTOM | Graphics.HCENTER);

		g.setClip(screenWidth / 2 - LOGO_PART[2] / 2, screenHeight / 2
				- LOGO_PART[3] / 2 + MARGIN * 2, LOGO_PART[2], LOGO_PART[3]);
		g.drawImage(logoImage, screenWidth / 2 - LOGO_PART[2] / 2 - LOGO_PART[0],
				screenHeight / 2 - LOGO_PART[3] / 2 - LOGO_PART[1] + MARGIN * 2,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);

		g.drawString("Copyright Example Studio 2005", screenWidth / 2, screenHeight
				/ 2 + LOGO_PART[3] / 2 + 16 + MARGIN * 0 + FONT_HEIGHT * 0,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("All Rights Reserved", screenWidth / 2,
				screenHeight / 2 + LOGO_PART[3] / 2 + 16 + MARGIN * 1
						+ FONT_HEIGHT * 1, Graphics.TOP | Graphics.HCENTER);
	}

	/** Maps keypad events to combat actions or menu navigation. */
	protected void keyPressed(int keyCode) {
		// Presses are queued only while the player has neither a movement action nor an attack
		// running. During one, only side keys are recorded, as the held direction that steers
		// jumps and jump attacks.
		if (fighterState[playerIndex][0] == 0
				&& fighterState[playerIndex][7] == 0) {
			// Keypad digits are folded onto arrow codes (1 up, 7 down, 4 left, 5 right), and 2
			// onto '9', so menus and combos see one code per function.
			if (keyCode == keyOne) {
				fighterState[playerIndex][23] = KEY_UP_ARROW;
			} else if (keyCode == keySeven) {
				fighterState[playerIndex][23] = KEY_DOWN_ARROW;
			} else if (keyCode == keyFour) {
				fighterState[playerIndex][23] = KEY_LEFT_ARROW;
			} else if (keyCode == keyFive) {
				fighterState[playerIndex][23] = KEY_RIGHT_ARROW;
			} else if (keyCode == keyTwo) {
				fighterState[playerIndex][23] = keyNine;
			} else {
				// Other keys, such as 3, 6, 9, '#' and the soft keys, pass through unchanged.
				fighterState[playerIndex][23] = (short) keyCode;
			}
			inputPending = true;
			keyHeld = true;
		} else {
			if (keyCode == KEY_LEFT_ARROW || keyCode == KEY_RIGHT_ARROW
					|| keyCode == keyFour || keyCode == keyFive) {
				// Slot 24 holds the side key and slot 11 marks it as held; keyReleased clears slot
				// 11.
				fighterState[playerIndex][24] = (short) keyCode;
				fighterState[playerIndex][11] = 1;
			}
		}
	}

	/**
	 * Clears the held-key flags when a key is released; a press that the game
	 * thread has not taken yet stays pending.
	 */
	protected void keyReleased(int keyCode) {
		keyHeld = false;
		fighterState[playerIndex][11] = 0;
		if (!inputPending) {
			// Slot 23 is overwritten only after handleKey has taken the press, so a tap released
			// before the next tick is still handled.
			fighterState[playerIndex][23] = (short) keyCode;
		}
		fighterState[playerIndex][24] = (short) keyCode;
		// The next walk ramps up again from speed 1.
		moveSpeed = 0;
	}

	/**
	 * Processes navigation and combat key presses according to the current
	 * screen.
	 */
	protected void handleKey(int keyCode) {
		// Each state clears inputPending, so run does not handle the same press twice.
		switch (screenState) {
		case stateMenu:
			inputPending = false;
			switch (keyCode) {
			case keySelect:
				fighterState[playerIndex][3] = 0;

				switch (menuCursor) {
				case 0:
					System.out.print("new game");
					screenState = stateSelect;
					// stepTimer restarts for the select screen's speech delay.
					stepTimer = 0;

					if (titleImage != null) {
						titleImage = null;
						System.gc();
						Thread.yield();
					}
					break;
				case 1:
					menuCursor = 0;
					screenState = stateMoves;
					break;
				case 2:
					screenState = stateAbout;
					break;
				case 3: // exit
					quitGame();
					break;
				}
				break;
			case KEY_UP_ARROW:
				// Up and down wrap around the four entries.
				menuCursor = (short) (menuCursor <= 0 ? 3 : menuCursor - 1);
				break;
			case KEY_DOWN_ARROW:
				menuCursor = (short) (menuCursor >= 3 ? 0 : menuCursor + 1);
				break;
			}
			break;
		case stateSelect:
			inputPending = false;
			switch (keyCode) {
			case keySelect:
				stepTimer = 0;
				// The confirmed hero becomes the player's row, and 3 rounds is offered as the
				// default.
				playerIndex = (short) heroIndex;
				menuCursor = 3;
				screenState = stateRoundSettings;

				// Portraits are not needed in a fight, so they are freed before the fight sprites
				// are loaded.
				for (int i = 0; i < portraits.length; i++) {
					portraits[i] = null;
				}
				System.gc();
				Thread.yield();
				break;
			case KEY_RIGHT_ARROW:
				stepTimer = 0;
				// Left and right step through all six heroes with wrap-around, so right from 5
				// goes to 0.
				heroIndex = (heroIndex >= 5 ? 0 : heroIndex + 1);
				break;
			case KEY_LEFT_ARROW:
				stepTimer = 0;
				heroIndex = (heroIndex <= 0 ? 5 : heroIndex - 1);
				break;
			case KEY_DOWN_ARROW:
				stepTimer = 0;
				// Up and down switch rows by adding or subtracting 3 with wrap-around: down from 4
				// gives 7 - 6 = 1.
				heroIndex += 3;
				if (heroIndex > 5) {
					heroIndex -= 6;
				}
				break;
			case KEY_UP_ARROW:
				stepTimer = 0;
				heroIndex -= 3;
				if (heroIndex < 0) {
					heroIndex += 6;
				}
				break;
			}
			break;
		case stateFight:
			inputPending = false;
			switch (keyCode) {
			// Back pauses; select abandons the match.
			case keyBack:
				screenState = statePause;
				break;
			case keySelect:
				resetMatch(roundLimit + 1);
				screenState = stateMenu;
				break;
			// Combat keys are buffered with their press time, and resolveInputs reads them on the
			// same tick. Side arrows, 1 and 7 arrive here as arrow codes, and keypad 2 arrives as
			// '9'.
			case KEY_RIGHT_ARROW:
			case KEY_LEFT_ARROW:
			case KEY_DOWN_ARROW:
			case KEY_UP_ARROW:
			case 35: // '#'
			case keyTwo:
			case keyThree:
			case keySix:
			case keyNine:
				inputKeys.addElement(intToString(keyCode));
				inputTimes.addElement(longToString(currentTime()));
				break;
			}
			break;
		case statePause:
			inputPending = false;
			switch (keyCode) {
			case keyBack:
				screenState = stateFight;
				break;
			case keySelect:
				switch (menuCursor) {
				case 0:
					screenState = stateFight;
					break;
				case 1:
					resetMatch(roundLimit + 1);
					screenState = stateMenu;
					break;
				case 2:
					menuCursor = 0;
					screenState = stateMoves;
					break;
				case 3:
					quitGame();
					break;
				}
				break;
			case KEY_UP_ARROW:
				menuCursor = (short) (menuCursor == 0 ? 3 : menuCursor - 1);
				break;
			case KEY_DOWN_ARROW:
				menuCursor = (short) (menuCursor == 3 ? 0 : menuCursor + 1);
				break;
			}
			break;
		case stateMoves:
			inputPending = false;
			switch (keyCode) {
			case keyBack:
				// roundTimer below 60 means a fight has already run, so help was opened from pause
				// and back returns there; otherwise help came from the main menu.
				if (roundTimer < 60) {
					screenState = statePause;
				} else {
					resetMatch(roundLimit + 1);
					screenState = stateMenu;
				}
				break;
			case KEY_UP_ARROW:
				// Page moves are clamped, not wrapped.
				menuCursor = (short) (menuCursor <= 0 ? 0 : menuCursor - 1);
				break;
			case KEY_DOWN_ARROW:
				menuCursor = (short) (menuCursor >= 2 ? 2 : menuCursor + 1);
				break;
			}
			break;
		case stateNotice:
			inputPending = false;
			switch (keyCode) {
			case keyBack:
				screenState = stateMenu;
				break;
			}
			break;
		case stateAbout:
			inputPending = false;
			switch (keyCode) {
			case keyBack:
				// Frees the logo loaded by drawAbout.
				logoImage = null;
				resetMatch(roundLimit + 1);
				screenState = stateMenu;
				break;
			}
			break;
		case stateAchievements:
			inputPending = false;
			switch (keyCode) {
			case keyBack:
				resetMatch(roundLimit + 1);
				screenState = stateMenu;
				break;
			}
			break;
		case stateRoundSettings:
			inputPending = false;
			switch (keyCode) {
			case keySelect:
				// Entering the win screen with stepTimer 17 skips its result text, so the first
				// round opens straight into the 3, 2, 1 countdown.
				roundLimit = menuCursor;
				menuCursor = 0;
				stepTimer = 17;
				screenState = stateWin;
				break;
			case KEY_RIGHT_ARROW:
				// Right steps through 3, 5, 7, 9 and 11, then wraps to 3; left runs the other way
				// and wraps from 3 to 11.
				menuCursor = (short) (menuCursor >= 11 ? 3 : menuCursor + 2);
				break;
			case KEY_LEFT_ARROW:
				menuCursor = (short) (menuCursor <= 3 ? 11 : menuCursor - 2);
				break;
			}
			break;
		default:
			inputPending = false;
			break;
		}
	}

	/** Picks a random CPU fighter other than the player, limited by round. */
	protected void pickCpuFighter() {
		// Each call builds a new generator seeded with the current time.
		Random random = new Random(new Date().getTime());
		boolean searching = true;
		while (searching) {
			// absValue of a remainder by 5 gives 0 to 4.
			cpuIndex = (short) absValue(random.nextInt() % 5);
			// Each stage group limits the pool. Rounds 1, 4, 7 and so on exclude fighters 1 and 4,
			// rounds 2, 5, 8 exclude 4, and rounds 3, 6, 9 allow anyone but the player. Every pool
			// keeps at least two candidates besides the player, so the loop ends.
			switch (roundNumber % 3) {
			case 0:
				if (cpuIndex != playerIndex) {
					aiChoices[2] = cpuIndex;
					searching = false;
				}
				break;
			case 1:
				if (cpuIndex != playerIndex && cpuIndex != 1
						&& cpuIndex != 4) {
					aiChoices[0] = cpuIndex;
					searching = false;
				}
				break;
			case 2:
				if (cpuIndex != playerIndex && cpuIndex != 4) {
					aiChoices[1] = cpuIndex;
					searching = false;
				}
				break;
			}
		}
	}

	/** Implements the simple CPU decision making for attacks and movement. */
	protected void runCpuTurn() {
		// The CPU acts by its facing, which decides which direction is toward the player.
		switch (fighterState[cpuIndex][8]) {
		case rightFacing:
			// If the first three history entries are the same move, there are more than three
			// entries, and the player is not in move 9, the CPU answers with its own move 9 and
			// forgets the history.
			if (fighterState[playerIndex][7] != 9
					&& moveHistory.size() > 3
					&& moveHistory.elementAt(0).equals(moveHistory.elementAt(1))
					&& moveHistory.elementAt(1).equals(moveHistory.elementAt(2))) {
				setCpuSpecial(9);
				moveHistory.removeAllElements();
			} else if (fighterState[playerIndex][5] - fighterState[cpuIndex][5] >= getFighterWidth(cpuIndex)
					+ getFighterWidth(playerIndex) + 6) {
				setCpuMove(1, KEY_RIGHT_ARROW);
			} else {
				startRandomSpecial();
			}
			break;
		case leftFacing:
			if (fighterState[playerIndex][7] != 9
					&& moveHistory.size() > 3
					&& moveHistory.elementAt(0).equals(moveHistory.elementAt(1))
					&& moveHistory.elementAt(1).equals(moveHistory.elementAt(2))) {
				setCpuSpecial(9);
				moveHistory.removeAllElements();
			} else if (fighterState[cpuIndex][5] - fighterState[playerIndex][5] >= getFighterWidth(cpuIndex)
					+ getFighterWidth(playerIndex) + 6) {
				setCpuMove(1, KEY_LEFT_ARROW);
			} else {
				startRandomSpecial();
			}
			break;
		}
	}

	/** Forces the CPU to perform a movement command. */
	protected void setCpuMove(int move, int dir) {
		// A new action starts only when the CPU is idle, but the direction in slot 23 is updated
		// on every call. Slot 10 keeps the length, and slot 9 counts it down.
		if (fighterState[cpuIndex][0] == 0
				&& fighterState[cpuIndex][7] == 0) {
			fighterState[cpuIndex][0] = (short) move;
			fighterState[cpuIndex][10] = (short) attackFrames[cpuIndex][move].length;
			fighterState[cpuIndex][9] = fighterState[cpuIndex][10];
		}
		fighterState[cpuIndex][23] = (short) dir;
	}

	/** Chooses a random movement action and direction for the CPU. */
	protected void chooseRandomAction() {
		Random random = new Random(new Date().getTime());
		short move = (short) absValue(random.nextInt() % 4);
		short direction = (short) absValue(random.nextInt() % 1);
		if (fighterState[cpuIndex][0] == 0
				&& fighterState[cpuIndex][7] == 0) {
			fighterState[cpuIndex][0] = move;
			fighterState[cpuIndex][10] = (short) attackFrames[cpuIndex][move].length;
			fighterState[cpuIndex][9] = fighterState[cpuIndex][10];
		}
		fighterState[cpuIndex][23] = direction == 0 ? KEY_LEFT_ARROW : KEY_RIGHT_ARROW;
	}

	/**
	 * Triggers a special move for the CPU fighter using the provided animation
	 * index.
	 */
	protected void setCpuSpecial(int move) {
		// Starts the attack only when the CPU is idle; otherwise the call does nothing.
		if (fighterState[cpuIndex][7] == 0
				&& fighterState[cpuIndex][0] == 0) {
			fighterState[cpuIndex][7] = (short) move;
			fighterState[cpuIndex][10] = (short) animFrames[cpuIndex][move].length;
			fighterState[cpuIndex][9] = fighterState[cpuIndex][10];
		}
	}

	/**
	 * Selects a random special move for the CPU if it is currently idle and not
	 * attacking.
	 */
	protected void startRandomSpecial() {
		if (fighterState[cpuIndex][7] == 0
				&& fighterState[cpuIndex][0] == 0) {
			// Picks move 0 to 8 from a time-seeded generator, and every pick counts as a CPU
			// attack in stats.
			short move = (short) absValue(new Random(new Date().getTime()).nextInt() % 9);
			fighterState[cpuIndex][7] = move;
			fighterState[cpuIndex][10] = (short) animFrames[cpuIndex][move].length;
			fighterState[cpuIndex][9] = fighterState[cpuIndex][10];
			stats[1][0]++;
		}
	}

	/** Creates and starts the main game loop thread. */
	protected void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/** Requests the application to terminate. */
	protected void quitGame() {
		this.exitRequested = true;
		midlet.exit();
	}

	/**
	 * Clears all fight-related state and prepares for the next round or a new
	 * match.
	 */
	protected void resetMatch(int round) {
		// A round above roundLimit means a full reset. Otherwise only the current round's state
		// and images are cleared, and match totals survive.
		fightReady = false;
		exitRequested = false;

		// Clears every slot of both active rows, health and visibility included, and setupFight
		// sets them again. This runs before playerIndex and cpuIndex may be zeroed below, so it
		// clears the rows of the fighters just used.
		for (int i = 0; i < fighterState[playerIndex].length; i++) {
			fighterState[playerIndex][i] = 0;
			fighterState[cpuIndex][i] = 0;
		}
		effectActive = false;
		effectTimer = -1;
		timerStart = 0;
		// Releasing every image lets setupFight load a fresh set for the next pairing.
		for (int i = 0; i < effectSprites.length; i++) {
			effectSprites[i] = null;
		}
		for (int i = 0; i < avatars.length; i++) {
			avatars[i] = null;
		}
		for (int i = 0; i < fighterSprites[playerIndex].length; i++) {
			fighterSprites[playerIndex][i] = null;
		}
		for (int i = 0; i < fighterSprites[cpuIndex].length; i++) {
			fighterSprites[cpuIndex][i] = null;
		}
		for (int i = 0; i < portraits.length; i++) {
			portraits[i] = null;
		}
		digitSprites = null;
		stageImage = null;
		if (scrollImage != null) {
			scrollImage = null;
		}
		if (titleImage != null) {
			titleImage = null;
		}
		stepTimer = 0;
		// heroIndex and menuCursor start from 0 on the next visit to hero select or the menu.
		heroIndex = 0;
		menuCursor = 0;
		roundTimer = 60;
		clearInputs();
		// Full reset only: the cheat, round count, CPU picks, wins and stats all start over, and
		// both fighters fall back to row 0 until a hero is chosen.
		if (round > roundLimit) {
			lockPower = false;
			roundNumber = 1;
			for (int i = 0; i < aiChoices.length; ++i) {
				aiChoices[i] = -1;
			}
			for (int i = 0; i < winCounts.length; ++i) {
				winCounts[i] = 0;
			}
			for (int i = 0; i < stats.length; ++i) {
				for (int j = 0; j < stats[i].length; ++j) {
					stats[i][j] = 0;
				}
			}
			playerIndex = 0;
			cpuIndex = 0;
		}
		System.gc();
		Thread.yield();
	}

	/**
	 * Loads sprites and backgrounds for the selected fighters and initializes
	 * vital state.
	 */
	protected void setupFight() {
		// The CPU is picked first because its sprites are loaded next.
		pickCpuFighter();
		loadSprites(fighterSprites[playerIndex], playerIndex);
		loadSprites(fighterSprites[cpuIndex], cpuIndex);
		loadSprites(effectSprites, (short) 11);
		loadSprites(avatars, (short) 12);
		// resetMatch nulls digitSprites, so the stage for the new round number is loaded here
		// every round.
		if (digitSprites == null) {
			digitSprites = loadSprite((short) 13);

			// Rounds 1, 4, 7 use resource 6, rounds 2, 5, 8 use resource 7, and rounds 3, 6, 9 use
			// resource 8 plus the scrolling strip from resource 14.
			switch (roundNumber % 3) {
			case 0:
				stageImage = loadSprite((short) 8);
				backdropX = (short) ((screenWidth - stageImage.getWidth()) / 2);
				scrollImage = loadSprite((short) 14);
				break;
			case 1:
				stageImage = loadSprite((short) 6);
				backdropX = (short) ((screenWidth - stageImage.getWidth()) / 2);
				break;

			case 2:
				stageImage = loadSprite((short) 7);
				backdropX = (short) ((screenWidth - stageImage.getWidth()) / 2);
				break;
			}
		}
		// Both fighters start with full health and power on the ground: the player's left edge at
		// x 12 facing right, and the CPU's right edge at x 164 facing left.
		fightReady = true;
		fighterState[playerIndex][1] = 100;
		fighterState[playerIndex][2] = 100;
		fighterState[playerIndex][4] = 1;
		fighterState[playerIndex][5] = 12;
		fighterState[playerIndex][6] = groundY;
		fighterState[playerIndex][8] = rightFacing;

		fighterState[cpuIndex][1] = 100;
		fighterState[cpuIndex][2] = 100;
		fighterState[cpuIndex][4] = 1;
		fighterState[cpuIndex][5] = (short) (screenWidth - 12);
		fighterState[cpuIndex][6] = groundY;
		fighterState[cpuIndex][8] = leftFacing;
	}

	/**
	 * Called when the screen is hidden; pauses a running fight.
	 */
	protected void hideNotify() {
		// Only a running fight becomes paused; other screens keep their state.
		screenState = screenState == stateFight ? statePause : screenState;
	}

	/**
	 * Returns the current system time in milliseconds.
	 */
	protected long currentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Helper for computing the absolute value of an integer.
	 */
	protected int absValue(int value) {
		if (value < 0) {
			return 0 - value;
		}
		return value;
	}

	/**
	 * Checks whether a timer has reached the provided timeout in milliseconds.
	 */
	protected boolean hasTimedOut(int timeoutMillis) {
		final long timeSinceStart;

		// The first call after a reset starts the period, and a later call returns true once more
		// than timeoutMillis has passed, clearing the start. The call after that starts the next
		// period. With 1000 and calls 125 ms apart, true comes at 1125 ms, and the next one 1250
		// ms after that.
		if (this.timerStart == 0) {
			this.timerStart = currentTime();
		}
		timeSinceStart = currentTime() - this.timerStart;

		if (timeSinceStart > timeoutMillis) {
			this.timerStart = 0;
			return true;
		} else {
			return false;
		}
	}

	protected int mod(int left, int right) {
		// Remainder by truncating division, the same as % in Java: mod(123, 10) is 3.
		return left - left / right * right;
	}

	protected String intToString(int value) {
		return Integer.toString(value);
	}

	protected String longToString(long value) {
		return Long.toString(value);
	}

	protected int parseInt(String value) {
		return Integer.parseInt(value);
	}

	protected long parseLong(String value) {
		return Long.parseLong(value);
	}

	/**
	 * Loads an image from the provided resource path.
	 */
	protected Image loadImage(String path) {
		Image img = null;

		try {
			// Returns null when the image cannot be created, after printing the error.
			img = Image.createImage(path);
		} catch (Exception e) {
			System.out.println("The error code is 11.\n " + e.toString());
			return null;
		}
		return img;
	}

	/**
	 * Draws one frame of a fighter with its ground shadow, anchored at the
	 * feet and mirrored when facing left.
	 */
	protected void drawSprite(Graphics g, int fighter, Image[] sprites,
			int xPos, int yPos, short frame, int transform) {
		int width = sprites[frame].getWidth();
		int height = sprites[frame].getHeight();
		DirectGraphics direct = DirectUtils.getDirectGraphics(g);
		switch (transform) {
		case rightFacing:
			// The shadow is centred half the fighter's width in front of the back-edge anchor,
			// which puts it under the body, and it stays on groundY during jumps.
			direct.drawImage(effectSprites[5], xPos
					+ getFighterWidth((short) fighter) / 2, groundY,
					Graphics.HCENTER | Graphics.VCENTER, transform);
			// The clip is the frame's box, with its bottom-left at the anchor for a right-facing
			// fighter and its bottom-right there for a left-facing one. It is reset to the full
			// screen afterwards.
			g.setClip(xPos, yPos - height, width, height);
			direct.drawImage(sprites[frame], xPos, yPos,
					Graphics.LEFT | Graphics.BOTTOM, transform);
			g.setClip(0, 0, screenWidth, screenHeight);
			break;
		case leftFacing:
			direct.drawImage(effectSprites[5], xPos
					- getFighterWidth((short) fighter) / 2, groundY,
					Graphics.HCENTER | Graphics.VCENTER, transform);
			g.setClip(xPos - width, yPos - height, width, height);
			direct.drawImage(sprites[frame], xPos, yPos,
					Graphics.RIGHT | Graphics.BOTTOM, transform);
			g.setClip(0, 0, screenWidth, screenHeight);
			break;
		}
	}

	private short getFighterWidth(short fighterIndex) {
		// Slot 12 is the width of the sprite drawn last, refreshed by drawFighter every frame;
		// slot 13 holds the height the same way.
		return fighterState[fighterIndex][12];
	}

	private short getFighterHeight(short fighterIndex) {
		return fighterState[fighterIndex][13];
	}

	private void loadSprites(Image[] spriteSet, short spriteIndex) {
		// SPRITE_LENGTH gives the total bytes of each numbered resource, and each IMAGE_LENGTHS
		// row gives the sizes of the images packed back to back inside it.
		final int[] SPRITE_LENGTH = { 8232, 10599, 8741, 8173, 10233, 9056,
				3298, 2039, 1124, 11901, 8632, 1696, 1875, 196, 347, 2912, 219 };
		final int[][] IMAGE_LENGTHS = {
				{ 515, 504, 499, 486, 498, 456, 464, 466, 530, 509, 468, 516,
						499, 506, 495, 527, 294 },
				{ 529, 528, 514, 507, 498, 492, 513, 476, 538, 545, 508, 493,
						506, 517, 520, 516, 247, 508, 514, 239, 245, 246, 400 },
				{ 512, 504, 506, 504, 503, 486, 484, 445, 513, 476, 562, 487,
						475, 492, 504, 515, 483, 290 },
				{ 425, 422, 420, 406, 419, 405, 397, 370, 428, 375, 494, 465,
						465, 425, 420, 427, 407, 425, 286, 292 },
				{ 521, 511, 504, 516, 507, 504, 503, 487, 536, 545, 593, 526,
						514, 524, 514, 522, 545, 472, 299, 299, 291 },
				{ 533, 526, 495, 506, 521, 515, 468, 448, 471, 520, 503, 513,
						540, 458, 540, 458, 290, 290, 461 }, { 3298 },
				{ 2039 },
				{ 1124 },
				{ 502, 576, 541, 532, 554, 555, 225, 263, 350, 417, 343, 415,
						314, 284, 515, 504, 529, 528, 512, 504, 425, 422, 521,
						511, 533, 526 }, { 8632 },
				{ 351, 358, 267, 239, 255, 226 },
				{ 311, 311, 350, 291, 306, 306 },
				{ 196 },
				{ 347 },
				{ 2912 },
				{ 219 } };

		final int LOAD_TOTAL = SPRITE_LENGTH[spriteIndex];
		int offset = 0;
		final byte[] SPRITE_BYTES = new byte[LOAD_TOTAL];
		InputStream stream;

		try {
			// The resource name is the index, for example "/11.png" for the effect images.
			stream = getClass().getResourceAsStream(
					"/" + spriteIndex + ".png");
			// each stored byte is shifted by 5
			for (int i = 0; i < LOAD_TOTAL; i++) {
				SPRITE_BYTES[i] = (byte) (stream.read() - 5);
			}

			// Images are cut from consecutive slices: in resource 11 the first starts at 0, the
			// second at 351 and the third at 709.
			for (int i = 0; i < IMAGE_LENGTHS[spriteIndex].length; i++) {
				spriteSet[i] = Image.createImage(SPRITE_BYTES, offset,
						IMAGE_LENGTHS[spriteIndex][i]);
				offset = offset + IMAGE_LENGTHS[spriteIndex][i];
			}
			stream.close();
			System.gc();
			Thread.yield();
		} catch (Exception e) {
			// Errors are printed, and slots filled before the failure keep their images.
			e.printStackTrace();
		}
	}

	private Image loadSprite(short spriteIndex) {
		// Same unpacking as loadSprites, but it returns only the first image of the resource, or
		// null when loading fails.
		final int[] SPRITE_LENGTH = { 8232, 10599, 8741, 8173, 10233, 9056,
				3374, 2549, 1157, 11901, 8632, 1696, 1875, 196, 556, 3486, 219 };
		final int[][] IMAGE_LENGTHS = {
				{ 515, 504, 499, 486, 498, 456, 464, 466, 530, 509, 468, 516,
						499, 506, 495, 527, 294 },
				{ 529, 528, 514, 507, 498, 492, 513, 476, 538, 545, 508, 493,
						506, 517, 520, 516, 247, 508, 514, 239, 245, 246, 400 },
				{ 512, 504, 506, 504, 503, 486, 484, 445, 513, 476, 562, 487,
						475, 492, 504, 515, 483, 290 },
				{ 425, 422, 420, 406, 419, 405, 397, 370, 428, 375, 494, 465,
						465, 425, 420, 427, 407, 425, 286, 292 },
				{ 521, 511, 504, 516, 507, 504, 503, 487, 536, 545, 593, 526,
						514, 524, 514, 522, 545, 472, 299, 299, 291 },
				{ 533, 526, 495, 506, 521, 515, 468, 448, 471, 520, 503, 513,
						540, 458, 540, 458, 290, 290, 461 }, { 3374 },
				{ 2549 },
				{ 1157 },
				{ 502, 576, 541, 532, 554, 555, 225, 263, 350, 417, 343, 415,
						314, 284, 515, 504, 529, 528, 512, 504, 425, 422, 521,
						511, 533, 526 }, { 8632 },
				{ 351, 358, 267, 239, 255, 226 },
				{ 311, 311, 350, 291, 306, 306 },
				{ 196 },
				{ 556 },
				{ 3486 },
				{ 219 } };

		final int LOAD_TOTAL = SPRITE_LENGTH[spriteIndex];
		int offset = 0;
		final byte[] SPRITE_BYTES = new byte[LOAD_TOTAL];
		Image image;
		DataInputStream stream;

		try {
			stream = new DataInputStream(getClass().getResourceAsStream(
					"/" + spriteIndex + ".png"));
			for (int i = 0; i < LOAD_TOTAL; i++) {
				SPRITE_BYTES[i] = (byte) (stream.read() - 5);
			}
			image = Image.createImage(SPRITE_BYTES, offset, IMAGE_LENGTHS[spriteIndex][0]);
			stream.close();
			System.gc();
			Thread.yield();
			return image;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Draws one cell of a sprite sheet at the given position. */
	protected void drawSheetFrame(Graphics g, Image spriteSheet, int xPos,
			int yPos, int totalRows, int totalColumns, int row, int column,
			int transform) {
		final int frameWidth = spriteSheet.getWidth() / totalColumns;
		final int frameHeight = spriteSheet.getHeight() / totalRows;
		g.setClip(xPos, yPos, frameWidth, frameHeight);
		g.translate(xPos - frameWidth * column, yPos - frameHeight * row);
		DirectUtils.getDirectGraphics(g).drawImage(spriteSheet, 0, 0,
				Graphics.TOP | Graphics.LEFT, transform);
		g.translate(-xPos + frameWidth * column, -yPos + frameHeight * row);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** Renders a numeric value from right to left using the digit sprite sheet. */
	protected void drawNumber(Graphics g, int number, int xPos, int yPos) {
		final int FIGURE_WIDTH = 7;
		int figures = 0;
		while (number > 0) {
			drawSheetFrame(g, digitSprites, xPos - figures * FIGURE_WIDTH,
					yPos, 1, 10, 0, number >= 10 ? mod(number, 10) : number, 0);
			number /= 10;
			figures++;
		}
	}

	/** Animates the opening title sequence for several frames. */
	protected boolean drawTitleIntro(Graphics g, int endFrame) {
		// The arena and logo are painted on frames 0 and 1; later frames only count up until
		// endFrame.
		if (stepTimer <= 1) {
			// paint white background
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Loaded as locals, so nothing keeps them after this call.
			Image arena = loadSprite((short) 10);
			Image logo = loadSprite((short) 16);

			g.drawImage(arena, screenWidth / 2, screenHeight / 2,
					Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else if (stepTimer >= endFrame) {
			return true;
		}
		stepTimer++;
		return false;
	}

	/** Draws the health and power bars for a given fighter. */
	protected void drawPowerBars(Graphics g, int health, int power, int xPos,
			int yPos, int fighter) {
		final int LIFE_BAR_W = 60;
		final int POWER_BAR_W = 60;
		final int LIFE_BAR_H = 4;
		final int POWER_BAR_H = 4;

		int originalColour = g.getColor();
		// The translation is added so the bars keep their place if g is translated.
		int barX = xPos + g.getTranslateX();
		int barY = yPos + g.getTranslateY();
		if (fighter == playerIndex) {
			g.setColor(0xff0000);
			// The player's health bar grows right from xPos: a red back with yellow health 60 *
			// health / 100 px wide, so health 55 gives 33 px.
			g.fillRoundRect(barX, barY, LIFE_BAR_W, LIFE_BAR_H, 2, 2);
			g.setColor(0xfffb00);
			g.fillRoundRect(barX, barY, LIFE_BAR_W * health / 100, LIFE_BAR_H,
					2, 2);
			g.setColor(0xa797e2);
			// The power bar and its label sit at the bottom left of the screen whatever xPos is.
			g.fillRoundRect(48, screenHeight - POWER_BAR_H - 4, POWER_BAR_W,
					POWER_BAR_H, 2, 2);
			g.setColor(0x0000ff);
			g.drawString("Power", 2, screenHeight - 2,
					Graphics.BOTTOM | Graphics.LEFT);
			if (power == 100) {
				// a full power bar flashes
				if (flashColor != 0x441BDC) {
					flashColor = 0x441BDC;
				} else {
					flashColor = 0x66FFCC;
				}
				g.setColor(flashColor);
				g.fillRoundRect(48, screenHeight - POWER_BAR_H - 4,
						POWER_BAR_W * power / 100, POWER_BAR_H, 2, 2);
			} else {
				g.setColor(0x66FFCC);
				g.fillRoundRect(48, screenHeight - POWER_BAR_H - 4,
						POWER_BAR_W * power / 100, POWER_BAR_H, 2, 2);
			}
		} else if (fighter == cpuIndex) {
			g.setColor(0x0FF0000B);
			// The CPU's health bar ends at xPos and grows left, so damage shrinks it toward the
			// right edge of the screen.
			g.fillRoundRect(barX - LIFE_BAR_W, barY, LIFE_BAR_W, LIFE_BAR_H, 2, 2);
			g.setColor(0xfffb00);
			g.fillRoundRect(barX - LIFE_BAR_W * health / 100, barY,
					LIFE_BAR_W * health / 100, LIFE_BAR_H, 2, 2);
		}
		g.setColor(originalColour);
	}

	protected void drawHitSpark(Graphics g, short fighter) {
		// Drawn at the position that updateFighter or drawAttack stored; the flag is then cleared,
		// so each spark lasts one frame.
		DirectUtils.getDirectGraphics(g).drawImage(
				this.effectSprites[3], this.fighterState[fighter][15],
				this.fighterState[fighter][16],
				Graphics.TOP | Graphics.HCENTER,
				this.fighterState[fighter][8]);
		this.fighterState[fighter][14] = 0;
	}

	protected void drawFlyingEffect(Graphics g) {
		// The knocked-down fighter is the one whose slot 4 is 0. The player is checked first, and
		// row 0 is used when neither is hidden.
		short hitIndex = 0;
		if (this.fighterState[playerIndex][4] == 0) {
			hitIndex = playerIndex;
		} else if (this.fighterState[cpuIndex][4] == 0) {
			hitIndex = cpuIndex;
		}

		final short[] ofs = { 0, 2, -2, 5, -5, 18, 9, 4, 0, -4, -9, -18 };
		final short[] anim = { 2, 2, 2, 2, 2, 1, 0, 1, 0, 1, 0, 1 };
		int drawDir = this.fighterState[hitIndex][8] == rightFacing ? -1
				: 1;

		// The first call only arms the 12-frame sequence and draws nothing.
		if (this.effectTimer == -1) {
			this.fighterState[hitIndex][4] = 0;
			this.effectTimer = (short) anim.length;
		} else {
			// Each later frame counts from 11 down to 0. The victim moves 6 px opposite to its
			// facing and vertically by ofs[timer]; those values add to 0, so it ends at the height
			// it started. Frames 11 to 5 alternate knockdown images 1 and 0, and frames 4 to 0
			// hold image 2.
			this.effectTimer--;
			moveFighter(hitIndex, (short) (6 * drawDir),
					ofs[this.effectTimer]);
			DirectGraphics direct = DirectUtils.getDirectGraphics(g);
			switch (this.fighterState[hitIndex][8]) {
			case rightFacing:
				direct.drawImage(this.effectSprites[anim[this.effectTimer]],
						this.fighterState[hitIndex][5],
						this.fighterState[hitIndex][6],
						Graphics.BOTTOM | Graphics.LEFT, rightFacing);
				break;
			case leftFacing:
				direct.drawImage(this.effectSprites[anim[this.effectTimer]],
						this.fighterState[hitIndex][5],
						this.fighterState[hitIndex][6],
						Graphics.BOTTOM | Graphics.RIGHT, leftFacing);
				break;
			}
			// On the last frame the victim is shown again and the effect ends.
			if (this.effectTimer == 0) {
				this.effectActive = false;
				this.fighterState[hitIndex][4] = 1;
				this.effectTimer = -1;
			}
		}
	}

	protected void moveFighter(short fighter, short dx, short dy) {
		short opponent = getOpponent(fighter);
		// Moves first, then undoes the horizontal step if it broke the bounds. A right-facing
		// fighter's left edge stays within 0 and 176 minus both widths; a left-facing fighter's
		// right edge stays within both widths and 176. With widths 24 and 26, a right-facing x may
		// not exceed 126. Vertical moves are not limited.
		this.fighterState[fighter][5] += dx;
		this.fighterState[fighter][6] += dy;
		switch (this.fighterState[fighter][8]) {
		case rightFacing:
			if (this.fighterState[fighter][5] < 0) {
				this.fighterState[fighter][5] -= dx;
			} else if (this.fighterState[fighter][5] > this.screenWidth
					- (getFighterWidth(opponent) + getFighterWidth(fighter))) {
				this.fighterState[fighter][5] -= dx;
			}
			break;
		case leftFacing:
			if (this.fighterState[fighter][5] < getFighterWidth(opponent)
					+ getFighterWidth(fighter)) {
				this.fighterState[fighter][5] -= dx;
			} else if (this.fighterState[fighter][5] > this.screenWidth) {
				this.fighterState[fighter][5] -= dx;
			}
			break;
		}
	}

	/** Scrolls the backdrop based on the selected round background. */
	protected void drawBackground(Graphics g) {
		// The strip drops 1 px per frame from 176 and jumps back to 176 after it reaches 88.
		this.scrollX = (this.scrollX <= this.screenWidth / 2) ? this.screenWidth
				: (short) (this.scrollX - 1);
		// The stage drawn follows the same round % 3 grouping that setupFight used to load it.
		switch (roundNumber % 3) {
		case 0:
			g.setColor(0x28AEFF);
			g.fillRect(0, 0, this.screenWidth, 45);
			g.setColor(0xCEF1FF);
			g.fillRect(0, 45, this.screenWidth, 128);
			// Three copies of the strip are drawn 88 px apart.
			g.drawImage(scrollImage, scrollX, 9,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(scrollImage, scrollX - this.screenWidth / 2, 9,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(scrollImage, scrollX - this.screenWidth, 9,
					Graphics.TOP | Graphics.LEFT);

			g.setColor(0x9A9D9F);
			g.fillRect(0, 128, this.screenWidth, 80);
			g.drawImage(stageImage, backdropX, 52,
					Graphics.TOP | Graphics.LEFT);

			break;

		case 1:
			g.drawImage(stageImage, backdropX, 0,
					Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			g.setColor(0x28AEFF);
			g.fillRect(0, 0, this.screenWidth, 128);
			g.drawImage(stageImage, backdropX, 0,
					Graphics.TOP | Graphics.LEFT);

			break;
		}
	}

	protected void drawAttack(Graphics g, short fighter) {
		// Draws the fighter's projectile for its current attack and tests it against the opponent.
		// Which moves have a projectile depends on the roster index: fighter 1 has them for moves
		// 1, 2, 3, 7 and 9, and the others only for move 9.
		final short opponent = getOpponent(fighter);

		DirectGraphics direct = DirectUtils.getDirectGraphics(g);
		switch (fighter) {
		case 1:
			switch (fighterState[fighter][7]) {
			case 1:
			case 3:
				switch (fighterState[fighter][8]) {
				case rightFacing:
					// Sprite 20 on countdown 2 and sprite 21 on countdown 1, the frames on which
					// updateFighter spawns and then moves this projectile.
					if (fighterState[fighter][9] == 2) {
						direct.drawImage(fighterSprites[fighter][20],
								fighterState[fighter][18],
								fighterState[fighter][19],
								Graphics.VCENTER | Graphics.LEFT,
								fighterState[fighter][8]);
					} else if (fighterState[fighter][9] == 1) {
						direct.drawImage(fighterSprites[fighter][21],
								fighterState[fighter][18],
								fighterState[fighter][19],
								Graphics.VCENTER | Graphics.LEFT,
								fighterState[fighter][8]);
					}

					// A right-facing projectile hits once its far end reaches the opponent's left
					// edge (x minus width) and its y lies between the opponent's top and feet. On
					// a hit the opponent is pushed 6 px, the projectile is removed and the hit is
					// applied.
					if (fighterState[fighter][18]
							+ fighterSprites[fighter][21].getWidth() >= fighterState[opponent][5]
							- getFighterWidth(opponent)
							&& fighterState[fighter][19] <= fighterState[opponent][6]
							&& fighterState[fighter][19] >= fighterState[opponent][6]
									- getFighterHeight(opponent)) {
						moveFighter(opponent, (short) 6, (short) 0);
						fighterState[fighter][17] = 0;
						applyHit(fighter, 1);
					}
					break;
				case leftFacing:
					if (fighterState[fighter][9] == 2) {
						direct.drawImage(fighterSprites[fighter][20],
								fighterState[fighter][18],
								fighterState[fighter][19],
								Graphics.VCENTER | Graphics.RIGHT,
								fighterState[fighter][8]);
					} else if (fighterState[fighter][9] == 1) {
						direct.drawImage(fighterSprites[fighter][21],
								fighterState[fighter][18],
								fighterState[fighter][19],
								Graphics.VCENTER | Graphics.RIGHT,
								fighterState[fighter][8]);
					}

					if (fighterState[fighter][18]
							- fighterSprites[fighter][21].getWidth() <= fighterState[opponent][5]
							+ getFighterWidth(opponent)
							&& fighterState[fighter][19] <= fighterState[opponent][6]
							&& fighterState[fighter][19] >= fighterState[opponent][6]
									- getFighterHeight(opponent)) {
						moveFighter(opponent, (short) -6, (short) 0);
						fighterState[fighter][17] = 0;
						applyHit(fighter, 1);
					}
					break;
				}
				break;
			case 7:
				switch (fighterState[fighter][8]) {
				case rightFacing:
					// Countdown 4, the spawn frame in updateFighter, shows sprite 20; later frames
					// show sprite 21.
					if (fighterState[fighter][9] == 4) {
						direct.drawImage(fighterSprites[fighter][20],
								fighterState[fighter][18],
								fighterState[fighter][19],
								Graphics.VCENTER | Graphics.LEFT,
								fighterState[fighter][8]);
					} else {
						direct.drawImage(fighterSprites[fighter][21],
								fighterState[fighter][18],
								fighterState[fighter][19],
								Graphics.VCENTER | Graphics.LEFT,
								fighterState[fighter][8]);
					}

					if (fighterState[fighter][18]
							+ fighterSprites[fighter][21].getWidth() >= fighterState[opponent][5]
							- getFighterWidth(opponent)
							&& fighterState[fighter][19] <= fighterState[opponent][6]
							&& fighterState[fighter][19] >= fighterState[opponent][6]
									- getFighterHeight(opponent)) {
						moveFighter(opponent, (short) 6, (short) 0);
						fighterState[fighter][17] = 0;
						applyHit(fighter, 7);
					}
					break;
				case leftFacing:
					if (fighterState[fighter][9] == 4) {
						direct.drawImage(fighterSprites[fighter][20],
								fighterState[fighter][18],
								fighterState[fighter][19],
								Graphics.VCENTER | Graphics.RIGHT,
								fighterState[fighter][8]);
					} else {
						direct.drawImage(fighterSprites[fighter][21],
								fighterState[fighter][18],
								fighterState[fighter][19],
								Graphics.VCENTER | Graphics.RIGHT,
								fighterState[fighter][8]);
					}

					if (fighterState[fighter][18]
							- fighterSprites[fighter][21].getWidth() <= fighterState[opponent][5]
							+ getFighterWidth(opponent)
							&& fighterState[fighter][19] <= fighterState[opponent][6]
							&& fighterState[fighter][19] >= fighterState[opponent][6]
									- getFighterHeight(opponent)) {
						moveFighter(opponent, (short) -6, (short) 0);
						fighterState[fighter][17] = 0;
						applyHit(fighter, 7);
					}
					break;
				}
				break;
			case 2:
				switch (fighterState[fighter][8]) {
				case rightFacing:
					direct.drawImage(fighterSprites[fighter][22],
							fighterState[fighter][18],
							fighterState[fighter][19],
							Graphics.VCENTER | Graphics.LEFT,
							fighterState[fighter][8]);

					if (fighterState[fighter][18]
							+ fighterSprites[fighter][22].getWidth() >= fighterState[opponent][5]
							- getFighterWidth(opponent)
							&& fighterState[fighter][19] <= fighterState[opponent][6]
							&& fighterState[fighter][19] >= fighterState[opponent][6]
									- getFighterHeight(opponent)) {
						// Instead of a push, this projectile leaves a hit spark at the opponent's
						// middle.
						fighterState[fighter][15] = (short) (fighterState[opponent][5] - getFighterWidth(opponent) / 2);
						fighterState[fighter][16] = fighterState[fighter][19];
						fighterState[fighter][14] = 1;
						fighterState[fighter][17] = 0;
						applyHit(fighter, 2);
					}
					break;
				case leftFacing:
					direct.drawImage(fighterSprites[fighter][22],
							fighterState[fighter][18],
							fighterState[fighter][19],
							Graphics.VCENTER | Graphics.RIGHT,
							fighterState[fighter][8]);

					if (fighterState[fighter][18]
							- fighterSprites[fighter][22].getWidth() <= fighterState[opponent][5]
							+ getFighterWidth(opponent)
							&& fighterState[fighter][19] <= fighterState[opponent][6]
							&& fighterState[fighter][19] >= fighterState[opponent][6]
									- getFighterHeight(opponent)) {
						fighterState[fighter][15] = (short) (fighterState[opponent][5] + getFighterWidth(opponent) / 2);
						fighterState[fighter][16] = fighterState[fighter][19];
						fighterState[fighter][14] = 1;
						fighterState[fighter][17] = 0;
						applyHit(fighter, 2);
					}
					break;
				}
				break;
			case 9:
				switch (fighterState[fighter][8]) {
				case rightFacing:
					direct.drawImage(fighterSprites[fighter][22],
							fighterState[fighter][18],
							fighterState[fighter][19] - 5,
							Graphics.VCENTER | Graphics.RIGHT,
							fighterState[fighter][8]);
					direct.drawImage(fighterSprites[fighter][22],
							fighterState[fighter][18],
							fighterState[fighter][19] + 5,
							Graphics.VCENTER | Graphics.RIGHT,
							fighterState[fighter][8]);

					// A move 9 hit hides the opponent and starts the knockdown animation.
					if (fighterState[fighter][18] >= fighterState[opponent][5]
							- getFighterWidth(opponent)
							&& fighterState[fighter][19] <= fighterState[opponent][6]
							&& fighterState[fighter][19] >= fighterState[opponent][6]
									- getFighterHeight(opponent)) {
						fighterState[fighter][17] = 0;
						effectActive = true;
						fighterState[opponent][4] = 0;
						applyHit(fighter, 9);
					}
					break;
				case leftFacing:
					direct.drawImage(fighterSprites[fighter][22],
							fighterState[fighter][18],
							fighterState[fighter][19] - 5,
							Graphics.VCENTER | Graphics.LEFT,
							fighterState[fighter][8]);
					direct.drawImage(fighterSprites[fighter][22],
							fighterState[fighter][18],
							fighterState[fighter][19] + 5,
							Graphics.VCENTER | Graphics.LEFT,
							fighterState[fighter][8]);

					if (fighterState[fighter][18] <= fighterState[opponent][5]
							+ getFighterWidth(opponent)
							&& fighterState[fighter][19] <= fighterState[opponent][6]
							&& fighterState[fighter][19] >= fighterState[opponent][6]
									- getFighterHeight(opponent)) {
						fighterState[fighter][17] = 0;
						effectActive = true;
						fighterState[opponent][4] = 0;
						applyHit(fighter, 9);
					}
					break;
				}
				break;
			}
			break;
		case 3:
			switch (fighterState[fighter][7]) {
			case 9:
				// Fighter 3's move 9 projectile alternates two images using the fighter's slot 3
				// toggle.
				fighterState[fighter][3] ^= 1;
				switch (fighterState[fighter][8]) {
				case rightFacing:
					if (fighterState[fighter][3] == 1) {
						direct.drawImage(fighterSprites[fighter][18],
								fighterState[fighter][18],
								fighterState[fighter][19] - 2,
								Graphics.VCENTER | Graphics.HCENTER, rightFacing);
					} else {
						direct.drawImage(fighterSprites[fighter][19],
								fighterState[fighter][18] + 2,
								fighterState[fighter][19],
								Graphics.VCENTER | Graphics.HCENTER,
								leftFacing);
					}

					if (fighterState[fighter][18] >= fighterState[opponent][5]
							- getFighterWidth(opponent)
							&& fighterState[fighter][19] <= fighterState[opponent][6]
							&& fighterState[fighter][19] >= fighterState[opponent][6]
									- getFighterHeight(opponent)) {
						fighterState[fighter][17] = 0;
						effectActive = true;
						fighterState[opponent][4] = 0;
						applyHit(fighter, 9);
					}
					break;
				case leftFacing:
					if (fighterState[fighter][3] == 1) {
						direct.drawImage(fighterSprites[fighter][18],
								fighterState[fighter][18],
								fighterState[fighter][19] - 2,
								Graphics.VCENTER | Graphics.HCENTER, rightFacing);
					} else {
						direct.drawImage(fighterSprites[fighter][19],
								fighterState[fighter][18] + 2,
								fighterState[fighter][19],
								Graphics.VCENTER | Graphics.HCENTER,
								leftFacing);
					}

					if (fighterState[fighter][18] <= fighterState[opponent][5]
							+ getFighterWidth(opponent)
							&& fighterState[fighter][19] <= fighterState[opponent][6]
							&& fighterState[fighter][19] >= fighterState[opponent][6]
									- getFighterHeight(opponent)) {
						fighterState[fighter][17] = 0;
						effectActive = true;
						fighterState[opponent][4] = 0;
						applyHit(fighter, 9);
					}
					break;
				}
				break;
			}
			break;
		case 0:
			switch (fighterState[fighter][7]) {
			case 9:
				switch (fighterState[fighter][8]) {
				case rightFacing:
					direct.drawImage(fighterSprites[fighter][16],
							fighterState[fighter][18],
							fighterState[fighter][19],
							Graphics.VCENTER | Graphics.RIGHT,
							fighterState[fighter][8]);

					if (fighterState[fighter][18] >= fighterState[opponent][5]
							- getFighterWidth(opponent)
							&& fighterState[fighter][19] <= fighterState[opponent][6]
							&& fighterState[fighter][19] >= fighterState[opponent][6]
									- getFighterHeight(opponent)) {
						fighterState[fighter][17] = 0;
						effectActive = true;
						fighterState[opponent][4] = 0;
						applyHit(fighter, 9);
					}
					break;
				case leftFacing:
					direct.drawImage(fighterSprites[fighter][16],
							fighterState[fighter][18],
							fighterState[fighter][19],
							Graphics.VCENTER | Graphics.LEFT,
							fighterState[fighter][8]);

					if (fighterState[fighter][18] <= fighterState[opponent][5]
							+ getFighterWidth(opponent)
							&& fighterState[fighter][19] <= fighterState[opponent][6]
							&& fighterState[fighter][19] >= fighterState[opponent][6]
									- getFighterHeight(opponent)) {
						fighterState[fighter][17] = 0;
						effectActive = true;
						fighterState[opponent][4] = 0;
						applyHit(fighter, 9);
					}
					break;
				}
				break;
			}
			break;
		case 2:
			switch (fighterState[fighter][7]) {
			case 9:
				switch (fighterState[fighter][8]) {
				case rightFacing:
					direct.drawImage(fighterSprites[fighter][17],
							fighterState[fighter][18],
							fighterState[fighter][19],
							Graphics.VCENTER | Graphics.RIGHT,
							fighterState[fighter][8]);

					if (fighterState[fighter][18] >= fighterState[opponent][5]
							- getFighterWidth(opponent)
							&& fighterState[fighter][19] <= fighterState[opponent][6]
							&& fighterState[fighter][19] >= fighterState[opponent][6]
									- getFighterHeight(opponent)) {
						fighterState[fighter][17] = 0;
						effectActive = true;
						fighterState[opponent][4] = 0;
						applyHit(fighter, 9);
					}
					break;
				case leftFacing:
					direct.drawImage(fighterSprites[fighter][17],
							fighterState[fighter][18],
							fighterState[fighter][19],
							Graphics.VCENTER | Graphics.LEFT,
							fighterState[fighter][8]);

					if (fighterState[fighter][18] <= fighterState[opponent][5]
							+ getFighterWidth(opponent)
							&& fighterState[fighter][19] <= fighterState[opponent][6]
							&& fighterState[fighter][19] >= fighterState[opponent][6]
									- getFighterHeight(opponent)) {
						fighterState[fighter][17] = 0;
						effectActive = true;
						fighterState[opponent][4] = 0;
						applyHit(fighter, 9);
					}
					break;
				}
				break;
			}
			break;
		case 4:
			switch (fighterState[fighter][7]) {
			case 9:
				switch (fighterState[fighter][8]) {
				case rightFacing:
					direct.drawImage(fighterSprites[fighter][20],
							fighterState[fighter][18],
							fighterState[fighter][19],
							Graphics.VCENTER | Graphics.RIGHT,
							fighterState[fighter][8]);

					if (fighterState[fighter][18] >= fighterState[opponent][5]
							- getFighterWidth(opponent)
							&& fighterState[fighter][19] <= fighterState[opponent][6]
							&& fighterState[fighter][19] >= fighterState[opponent][6]
									- getFighterHeight(opponent)) {
						fighterState[fighter][17] = 0;
						effectActive = true;
						fighterState[opponent][4] = 0;
						applyHit(fighter, 9);
					}
					break;
				case leftFacing:
					direct.drawImage(fighterSprites[fighter][20],
							fighterState[fighter][18],
							fighterState[fighter][19],
							Graphics.VCENTER | Graphics.LEFT,
							fighterState[fighter][8]);

					if (fighterState[fighter][18] <= fighterState[opponent][5]
							+ getFighterWidth(opponent)
							&& fighterState[fighter][19] <= fighterState[opponent][6]
							&& fighterState[fighter][19] >= fighterState[opponent][6]
									- getFighterHeight(opponent)) {
						fighterState[fighter][17] = 0;
						effectActive = true;
						fighterState[opponent][4] = 0;
						applyHit(fighter, 9);
					}
					break;
				}
				break;
			}
			break;
		case 5:
			switch (fighterState[fighter][7]) {
			case 9:
				switch (fighterState[fighter][8]) {
				case rightFacing:
					direct.drawImage(fighterSprites[fighter][16],
							fighterState[fighter][18],
							fighterState[fighter][19],
							Graphics.VCENTER | Graphics.RIGHT,
							fighterState[fighter][8]);

					if (fighterState[fighter][18] >= fighterState[opponent][5]
							- getFighterWidth(opponent)
							&& fighterState[fighter][19] <= fighterState[opponent][6]
							&& fighterState[fighter][19] >= fighterState[opponent][6]
									- getFighterHeight(opponent)) {
						fighterState[fighter][17] = 0;
						effectActive = true;
						fighterState[opponent][4] = 0;
						applyHit(fighter, 9);
					}
					break;
				case leftFacing:
					direct.drawImage(fighterSprites[fighter][16],
							fighterState[fighter][18],
							fighterState[fighter][19],
							Graphics.VCENTER | Graphics.LEFT,
							fighterState[fighter][8]);

					if (fighterState[fighter][18] <= fighterState[opponent][5]
							+ getFighterWidth(opponent)
							&& fighterState[fighter][19] <= fighterState[opponent][6]
							&& fighterState[fighter][19] >= fighterState[opponent][6]
									- getFighterHeight(opponent)) {
						fighterState[fighter][17] = 0;
						effectActive = true;
						fighterState[opponent][4] = 0;
						applyHit(fighter, 9);
					}
					break;
				}
				break;
			}
			break;
		}
	}

	protected void resolveInputs() {
		// Keeps only the four newest keys.
		if (inputKeys.size() > 4) {
			inputKeys.removeElementAt(0);
			inputTimes.removeElementAt(0);
		}

		// Unfilled entries stay 0, which is no key code, so patterns only match keys that were
		// actually pressed.
		int[] keySeq = new int[4];
		int prevKey = 0;

		// a single key left alone past the combo window counts as a plain move
		if (inputTimes.size() != 1
				|| currentTime()
						- parseLong((String) inputTimes.elementAt(0)) < comboWindow) {
			// A buffer that is not a lone stale key is copied for matching, and any key older than
			// 4 combo windows (1 s) clears the buffer. A lone key under 250 ms old is copied too,
			// so an attack key fires at once. A lone arrow waits out the window and is then taken
			// as prevKey below.
			for (int i = 0; i < inputTimes.size(); i++) {
				if (currentTime()
						- parseLong((String) inputTimes.elementAt(i)) > 4 * comboWindow) {
					clearInputs();
				} else {
					keySeq[i] = parseInt((String) inputKeys.elementAt(i));
				}
			}
		} else {
			// The lone key is removed so it is acted on only once.
			prevKey = parseInt((String) inputKeys.elementAt(0));
			inputKeys.removeElementAt(0);
			inputTimes.removeElementAt(0);
		}

		// Combos are checked from longest to shortest. "Forward" means toward the opponent, so
		// right while facing right.
		if (keySeq[0] == KEY_DOWN_ARROW
				&& keySeq[1] == (fighterState[playerIndex][8] == rightFacing ? KEY_LEFT_ARROW
						: KEY_RIGHT_ARROW)
				&& keySeq[2] == (fighterState[playerIndex][8] == rightFacing ? KEY_LEFT_ARROW
						: KEY_RIGHT_ARROW) && keySeq[3] == keyThree) {
			// Down, back, back, 3 gives move 9.
			startPlayerMove((short) 9);
		} else if (keySeq[0] == KEY_DOWN_ARROW
				&& keySeq[1] == (fighterState[playerIndex][8] == rightFacing ? KEY_RIGHT_ARROW
						: KEY_LEFT_ARROW)
				&& keySeq[2] == (fighterState[playerIndex][8] == rightFacing ? KEY_RIGHT_ARROW
						: KEY_LEFT_ARROW) && keySeq[3] == keyThree) {
			// Down, forward, forward, 3 also gives move 9.
			startPlayerMove((short) 9);
		} else if (keySeq[0] == (fighterState[playerIndex][8] == rightFacing ? KEY_LEFT_ARROW
				: KEY_RIGHT_ARROW)
				&& keySeq[1] == (fighterState[playerIndex][8] == rightFacing ? KEY_RIGHT_ARROW
						: KEY_LEFT_ARROW) && keySeq[2] == keyThree) {
			// Back, forward, 3 gives move 9.
			startPlayerMove((short) 9);
		} else if (keySeq[0] == 35 && keySeq[1] == 35 && keySeq[2] == 35) {
			// '#' three times keeps the player's health and power full
			lockPower = true;
		} else if (keySeq[0] == KEY_DOWN_ARROW
				&& keySeq[1] == (fighterState[playerIndex][8] == rightFacing ? KEY_RIGHT_ARROW
						: KEY_LEFT_ARROW) && keySeq[2] == keyThree) {
			// Down, forward, 3 (the help page's 753 while facing right) gives move 9 with a full
			// power bar, and move 5 otherwise.
			if (fighterState[playerIndex][2] == 100) {
				startPlayerMove((short) 9);
			} else {
				startPlayerMove((short) 5);
			}
		} else if (keySeq[0] == KEY_UP_ARROW && keySeq[1] == keySix) {
			// Up then 6 (the help page's 16) gives move 8.
			startPlayerMove((short) 8);
		} else if (keySeq[0] == KEY_UP_ARROW && keySeq[1] == keyThree) {
			// Up then 3 (13) gives move 7.
			startPlayerMove((short) 7);
		} else if (keySeq[0] == KEY_DOWN_ARROW && keySeq[1] == keySix) {
			// Down then 6 (76) gives move 6.
			startPlayerMove((short) 6);
		} else if (keySeq[0] == (fighterState[playerIndex][8] == rightFacing ? KEY_RIGHT_ARROW
				: KEY_LEFT_ARROW)
				&& keySeq[1] == keySix) {
			// Forward then 6 (56 while facing right) gives move 5.
			startPlayerMove((short) 5);
		} else if (keySeq[0] != keySix && keySeq[1] != keySix
				&& keySeq[2] != keySix && keySeq[3] != keySix) {
			// With no 6 in the buffer, down then 3 (73) gives move 3, and forward then 3 (53)
			// gives move 2.
			if (keySeq[0] == KEY_DOWN_ARROW && keySeq[1] == keyThree) {
				startPlayerMove((short) 3);
			} else if (keySeq[0] == (fighterState[playerIndex][8] == rightFacing ? KEY_RIGHT_ARROW
					: KEY_LEFT_ARROW)
					&& keySeq[1] == keyThree) {
				startPlayerMove((short) 2);
			} else if (keySeq[0] != keyThree && keySeq[1] != keyThree
					&& keySeq[2] != keyThree && keySeq[3] != keyThree) {
				// With no 3 either, forward twice starts the run action 2, and any 9 starts action
				// 6.
				if (keySeq[0] != keyNine && keySeq[1] != keyNine
						&& keySeq[2] != keyNine && keySeq[3] != keyNine) {
					if (keySeq[0] == (fighterState[playerIndex][8] == rightFacing ? KEY_RIGHT_ARROW
							: KEY_LEFT_ARROW)
							&& keySeq[1] == (fighterState[playerIndex][8] == rightFacing ? KEY_RIGHT_ARROW
									: KEY_LEFT_ARROW)) {
						if (fighterState[playerIndex][0] == 0) {
							fighterState[playerIndex][0] = 2;
						}
						fighterState[playerIndex][10] = (short) attackFrames[playerIndex][2].length;
						fighterState[playerIndex][9] = fighterState[playerIndex][10];
						clearInputs();
					}
				} else {
					if (fighterState[playerIndex][0] == 0) {
						fighterState[playerIndex][0] = 6;
					}
					fighterState[playerIndex][10] = (short) attackFrames[playerIndex][6].length;
					fighterState[playerIndex][9] = fighterState[playerIndex][10];
					clearInputs();
				}
			} else {
				// A 3 that fits no pattern gives move 1.
				startPlayerMove((short) 1);
			}
		} else {
			// A 6 that fits no pattern gives move 4.
			startPlayerMove((short) 4);
		}

		// prevKey holds a lone arrow that outlived the combo window.
		switch (prevKey) {
		case KEY_RIGHT_ARROW:
			// Right gives action 5 while the CPU attacks without facing left, or while the player
			// already has an action; otherwise it starts a walk, action 1. Left mirrors this with
			// the opposite facing.
			if ((fighterState[cpuIndex][7] != 0 && fighterState[cpuIndex][8] != leftFacing)
					|| fighterState[playerIndex][0] != 0) {
				fighterState[playerIndex][0] = 5;
				fighterState[playerIndex][10] = (short) attackFrames[playerIndex][5].length;
				fighterState[playerIndex][9] = fighterState[playerIndex][10];
			} else {
				fighterState[playerIndex][0] = 1;
				fighterState[playerIndex][10] = (short) attackFrames[playerIndex][1].length;
				fighterState[playerIndex][9] = fighterState[playerIndex][10];
			}
			clearInputs();
			break;
		case KEY_LEFT_ARROW:
			if ((fighterState[cpuIndex][7] != 0 && fighterState[cpuIndex][8] != rightFacing)
					|| fighterState[playerIndex][0] != 0) {
				fighterState[playerIndex][0] = 5;
				fighterState[playerIndex][10] = (short) attackFrames[playerIndex][5].length;
				fighterState[playerIndex][9] = fighterState[playerIndex][10];
			} else {
				fighterState[playerIndex][0] = 1;
				fighterState[playerIndex][10] = (short) attackFrames[playerIndex][1].length;
				fighterState[playerIndex][9] = fighterState[playerIndex][10];
			}
			clearInputs();
			break;
		case KEY_DOWN_ARROW:
			// Down starts action 4 and up starts action 3 only when the player is idle, but the
			// countdown is reset either way.
			if (fighterState[playerIndex][0] == 0
					&& fighterState[playerIndex][7] == 0) {
				fighterState[playerIndex][0] = 4;
			}
			fighterState[playerIndex][10] = (short) attackFrames[playerIndex][4].length;
			fighterState[playerIndex][9] = fighterState[playerIndex][10];
			clearInputs();
			break;
		case KEY_UP_ARROW:
			if (fighterState[playerIndex][0] == 0
					&& fighterState[playerIndex][7] == 0) {
				fighterState[playerIndex][0] = 3;
			}
			fighterState[playerIndex][10] = (short) attackFrames[playerIndex][3].length;
			fighterState[playerIndex][9] = fighterState[playerIndex][10];
			clearInputs();
			break;
		}
	}

	protected void startPlayerMove(short move) {
		// Starts the attack whatever the player is doing. Slot 10 keeps the row length for
		// drawFighter, and slot 9 counts it down.
		fighterState[playerIndex][7] = move;
		fighterState[playerIndex][10] = (short) animFrames[playerIndex][move].length;
		fighterState[playerIndex][9] = fighterState[playerIndex][10];
		clearInputs();
		// Dropping the oldest entry before adding keeps at most six entries.
		if (moveHistory.size() > 5) {
			moveHistory.removeElementAt(0);
		}
		moveHistory.addElement(intToString(move));
		stats[0][0]++;
	}

	protected void clearInputs() {
		inputKeys.removeAllElements();
		inputTimes.removeAllElements();
	}

	protected void drawFighter(Graphics g, short fighter) {
		// A fighter runs either a movement action (slot 0) or an attack (slot 7). With neither
		// set, or both, the idle branch alternates sprites 0 and 1.
		if (fighterState[fighter][7] == 0
				&& fighterState[fighter][0] != 0) {
			if (fighterState[fighter][9] > 0) {
				// The countdown drops before updateFighter and before the frame lookup. So a row
				// of length n is shown from index n - 1 down to 0, and updateFighter sees the same
				// value.
				fighterState[fighter][9]--;
				updateFighter(fighter);
				// Width and height are refreshed from the frame being drawn, so every range and
				// collision test uses the current pose.
				fighterState[fighter][12] = (short) this.fighterSprites[fighter][this.attackFrames[fighter][fighterState[fighter][0]][fighterState[fighter][9]]]
						.getWidth();
				fighterState[fighter][13] = (short) this.fighterSprites[fighter][this.attackFrames[fighter][fighterState[fighter][0]][fighterState[fighter][9]]]
						.getHeight();
				drawSprite(
						g,
						fighter,
						fighterSprites[fighter],
						fighterState[fighter][5],
						fighterState[fighter][6],
						attackFrames[fighter][fighterState[fighter][0]][fighterState[fighter][9]],
						fighterState[fighter][8]);
				if (fighterState[fighter][9] == 0) {
					// A held key restarts the finished action, so walking continues while the key
					// stays down.
					if (keyHeld) {
						fighterState[fighter][9] = fighterState[fighter][10];
					} else {
						fighterState[fighter][0] = 0;
						fighterState[fighter][9] = 0;
						fighterState[fighter][10] = 0;
					}
				}
			}
		} else if (fighterState[fighter][7] != 0
				&& fighterState[fighter][0] == 0) {
			if (fighterState[fighter][9] > 0) {
				fighterState[fighter][9]--;
				updateFighter(fighter);
				fighterState[fighter][12] = (short) this.fighterSprites[fighter][this.animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]]
						.getWidth();
				fighterState[fighter][13] = (short) this.fighterSprites[fighter][this.animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]]
						.getHeight();
				drawSprite(
						g,
						fighter,
						fighterSprites[fighter],
						fighterState[fighter][5],
						fighterState[fighter][6],
						animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]],
						fighterState[fighter][8]);
				if (fighterState[fighter][9] == 0) {
					// When the attack's last frame has been shown, the fighter returns to idle.
					fighterState[fighter][7] = 0;
					fighterState[fighter][9] = 0;
					fighterState[fighter][10] = 0;
				}
			}
		} else {
			fighterState[fighter][3] ^= 1;
			fighterState[fighter][12] = (short) this.fighterSprites[fighter][fighterState[fighter][3]]
					.getWidth();
			fighterState[fighter][13] = (short) this.fighterSprites[fighter][fighterState[fighter][3]]
					.getHeight();
			drawSprite(g, fighter, fighterSprites[fighter],
					fighterState[fighter][5], fighterState[fighter][6],
					fighterState[fighter][3], fighterState[fighter][8]);
		}
	}

	protected void updateFighter(short fighter) {
		short opponent;
		// Vertical jump steps, read at countdown values 7 down to 0: 0, -28, -16, -4, 0, 4, 16,
		// 28. They add up to 0, so the fighter lands where it took off.
		final int[] jumpOffsets = { 28, 16, 4, 0, -4, -16, -28, 0 };
		// Speed ramps 1, 2, 3, 4 over successive calls and then stays at 4.
		int speed = moveSpeed < 4 ? ++moveSpeed : 4;
		opponent = getOpponent(fighter);

		switch (fighterState[fighter][0]) {
		case 1:
			// A walk moves in the direction stored in slot 23. In range of an idle opponent, both
			// move half the speed, so the walker pushes it. At speed 4 each moves 2 px; at speed 1
			// neither moves, because -1 / 2 is 0.
			switch (fighterState[fighter][23]) {
			case KEY_LEFT_ARROW:
				if (inAttackRange(fighter, (short) 1)) {
					if (fighterState[opponent][7] == 0) {
						moveFighter(fighter, (short) (-speed / 2), (short) 0);
						moveFighter(opponent, (short) (-speed / 2), (short) 0);
					}
				} else {
					moveFighter(fighter, (short) (-speed), (short) 0);
				}
				break;
			case KEY_RIGHT_ARROW:
				if (inAttackRange(fighter, (short) 2)) {
					if (fighterState[opponent][7] == 0) {
						moveFighter(fighter, (short) (speed / 2), (short) 0);
						moveFighter(opponent, (short) (speed / 2), (short) 0);
					}
				} else {
					moveFighter(fighter, (short) (speed), (short) 0);
				}
				break;
			}
			break;
		case 2:
			// A run moves twice the walking speed, or pushes the opponent along at the full speed.
			switch (fighterState[fighter][23]) {
			case KEY_LEFT_ARROW:
				if (inAttackRange(fighter, (short) 1)) {
					moveFighter(fighter, (short) (-speed), (short) 0);
					moveFighter(opponent, (short) (-speed), (short) 0);
				} else {
					moveFighter(fighter, (short) (-speed * 2), (short) 0);
				}
				break;
			case KEY_RIGHT_ARROW:
				if (inAttackRange(fighter, (short) 2)) {
					moveFighter(fighter, (short) (speed), (short) 0);
					moveFighter(opponent, (short) (speed), (short) 0);
				} else {
					moveFighter(fighter, (short) (speed * 2), (short) 0);
				}
				break;
			}
			break;
		case 3:
			// A held side key steers the jump at twice the speed, and faceOpponent turns the
			// fighter if it lands past the opponent.
			if (fighterState[fighter][11] == 1) {
				switch (fighterState[fighter][24]) {
				case KEY_LEFT_ARROW:
				case keyFour:
					moveFighter(fighter, (short) (-speed * 2), (short) 0);
					break;
				case KEY_RIGHT_ARROW:
				case keyFive:
					moveFighter(fighter, (short) (speed * 2), (short) 0);
					break;
				}

			}
			fighterState[fighter][6] += jumpOffsets[fighterState[fighter][9]];
			faceOpponent(fighter);
			break;
		}
		// Attack moves: most test the current frame's hit box against the opponent and apply that
		// move's effect on contact.
		switch (fighterState[fighter][7]) {
		case 1:
			switch (fighter) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
				// Move 1 pushes the opponent 2 px away on contact.
				if (hitsOpponent(fighter)) {
					switch (fighterState[fighter][8]) {
					case rightFacing:
						moveFighter(opponent, (short) 2, (short) 0);
						break;
					case leftFacing:
						moveFighter(opponent, (short) -2, (short) 0);
						break;
					}
					applyHit(fighter, 1);
				}
				break;
			// Fighter 1's move 1 fires a projectile instead. It spawns on countdown 2 at 28 px
			// ahead and 16 px up, moves 20 px ahead and 6 px down per frame, and is removed at 0.
			// With the 3-frame row, that is one spawn frame and one flight frame.
			case 1:
				switch (fighterState[fighter][9]) {
				case 2:
					fighterState[fighter][17] = 1;
					fighterState[fighter][18] = fighterState[fighter][8] == rightFacing ? (short) (fighterState[fighter][5] + 28)
							: (short) (fighterState[fighter][5] - 28);
					fighterState[fighter][19] = (short) (fighterState[fighter][6] - 16);
					break;
				case 0:
					fighterState[fighter][17] = 0;
					break;
				default:
					fighterState[fighter][18] += fighterState[fighter][8] == rightFacing ? 20
							: -20;
					fighterState[fighter][19] += 6;
					break;
				}

				// Hits land only on an opponent whose movement action is below 5.
				if (hitsOpponent(fighter) && fighterState[opponent][0] < 5) {
					switch (fighterState[fighter][8]) {
					case rightFacing:
						moveFighter(opponent, (short) 2, (short) 0);
						break;
					case leftFacing:
						moveFighter(opponent, (short) -2, (short) 0);
						break;
					}
					applyHit(fighter, 1);
				}
				break;
			}
			break;
		case 2:
			switch (fighter) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
				if (hitsOpponent(fighter) && fighterState[opponent][0] < 5) {
					switch (fighterState[fighter][8]) {
					case rightFacing:
						// On a hit the spark goes at the attacker's front edge, at a height taken
						// from the current hit box.
						fighterState[fighter][15] = (short) (fighterState[fighter][5] + getFighterWidth(fighter));
						fighterState[fighter][16] = (short) (fighterState[fighter][6]
								- hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][1] + hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][3] / 2);
						fighterState[fighter][14] = 1;
						break;
					case leftFacing:
						fighterState[fighter][15] = (short) (fighterState[fighter][5] - getFighterWidth(fighter));
						fighterState[fighter][16] = (short) (fighterState[fighter][6]
								- hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][1] + hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][3] / 2);
						fighterState[fighter][14] = 1;
						break;
					}
					applyHit(fighter, 2);
				}
				break;
			case 1:
				switch (fighterState[fighter][9]) {
				case 3:
					fighterState[fighter][17] = 1;
					fighterState[fighter][18] = fighterState[fighter][8] == rightFacing ? (short) (fighterState[fighter][5] + 25)
							: (short) (fighterState[fighter][5] - 25);
					fighterState[fighter][19] = (short) (fighterState[fighter][6] - 16);
					break;
				case 0:
					fighterState[fighter][17] = 0;
					break;
				default:
					fighterState[fighter][18] += fighterState[fighter][8] == rightFacing ? 15
							: -15;
					break;
				}
				if (hitsOpponent(fighter) && fighterState[opponent][0] < 5) {
					switch (fighterState[fighter][8]) {
					case rightFacing:
						moveFighter(opponent, (short) 2, (short) 0);
						break;
					case leftFacing:
						moveFighter(opponent, (short) -2, (short) 0);
						break;
					}
					applyHit(fighter, 2);
				}
				break;
			}
			break;
		case 3:
			switch (fighter) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
				if (hitsOpponent(fighter) && fighterState[opponent][0] < 5) {
					switch (fighterState[fighter][8]) {
					case rightFacing:
						moveFighter(opponent, (short) 2, (short) 0);
						break;
					case leftFacing:
						moveFighter(opponent, (short) -2, (short) 0);
						break;
					}
					applyHit(fighter, 3);
				}
				break;
			case 1:
				switch (fighterState[fighter][9]) {
				case 2:
					fighterState[fighter][17] = 1;
					fighterState[fighter][18] = fighterState[fighter][8] == rightFacing ? (short) (fighterState[fighter][5] + 28)
							: (short) (fighterState[fighter][5] - 28);
					fighterState[fighter][19] = (short) (fighterState[fighter][6] - 10);
					break;
				case 0:
					fighterState[fighter][17] = 0;
					break;
				default:
					fighterState[fighter][18] += fighterState[fighter][8] == rightFacing ? 12
							: -12;
					fighterState[fighter][19] += 6;
					break;
				}
				if (hitsOpponent(fighter) && fighterState[opponent][0] < 5) {
					switch (fighterState[fighter][8]) {
					case rightFacing:
						moveFighter(opponent, (short) 2, (short) 0);
						break;
					case leftFacing:
						moveFighter(opponent, (short) -2, (short) 0);
						break;
					}
					applyHit(fighter, 3);
				}
				break;
			}

			break;
		case 4:
			if (hitsOpponent(fighter) && fighterState[opponent][0] < 5) {
				switch (fighterState[fighter][8]) {
				case rightFacing:
					// Move 4 pushes the opponent by half the overlap: widths 24 and 26 with
					// anchors 40 apart give (50 - 40) / 2 = 5 px.
					moveFighter(
							opponent,
							(short) ((getFighterWidth(fighter)
									+ getFighterWidth(opponent) - absValue(fighterState[fighter][5]
									- fighterState[opponent][5])) / 2),
							(short) (0));
					break;
				case leftFacing:
					moveFighter(opponent, (short) (-((getFighterWidth(fighter)
							+ getFighterWidth(opponent) - absValue(fighterState[fighter][5]
							- fighterState[opponent][5])) / 2)), (short) (0));
					break;
				}
				applyHit(fighter, 4);
			}
			break;
		case 5:
			if (hitsOpponent(fighter) && fighterState[opponent][0] < 5) {
				switch (fighterState[fighter][8]) {
				case rightFacing:
					fighterState[fighter][15] = (short) (fighterState[fighter][5] + getFighterWidth(fighter));
					fighterState[fighter][16] = (short) (fighterState[fighter][6]
							- getFighterHeight(fighter) + hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][1]);
					fighterState[fighter][14] = 1;
					break;
				case leftFacing:
					fighterState[fighter][15] = (short) (fighterState[fighter][5] - getFighterWidth(fighter));
					fighterState[fighter][16] = (short) (fighterState[fighter][6]
							- getFighterHeight(fighter) + hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][1]);
					fighterState[fighter][14] = 1;
					break;
				}
				applyHit(fighter, 5);
			}
			break;
		case 6:
			if (hitsOpponent(fighter) && fighterState[opponent][0] < 5) {
				// Move 6 hides the opponent and starts the knockdown animation.
				fighterState[opponent][4] = 0;
				effectActive = true;
				applyHit(fighter, 6);
			}
			break;
		case 7:
			switch (fighter) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
				// Jumping attacks steer with the held side key, follow jumpOffsets, and turn to
				// face the opponent on their last frame.
				if (fighterState[fighter][11] == 1) {
					if (fighterState[fighter][24] != KEY_RIGHT_ARROW
							&& fighterState[fighter][24] != keyFive) {
						moveFighter(fighter, (short) (-speed * 2), (short) 0);
					} else {
						moveFighter(fighter, (short) (speed * 2), (short) 0);
					}
				}
				moveFighter(fighter, (short) (0),
						(short) (jumpOffsets[fighterState[fighter][9]]));
				if (hitsOpponent(fighter) && fighterState[opponent][0] < 5) {
					switch (fighterState[fighter][8]) {
					case rightFacing:
						fighterState[fighter][15] = (short) (fighterState[fighter][5] + getFighterWidth(fighter));
						fighterState[fighter][16] = (short) (fighterState[fighter][6]
								- hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][1] + hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][3] / 2);
						fighterState[fighter][14] = 1;
						break;
					case leftFacing:
						fighterState[fighter][15] = (short) (fighterState[fighter][5] - getFighterWidth(fighter));
						fighterState[fighter][16] = (short) (fighterState[fighter][6]
								- hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][1] + hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][3] / 2);
						fighterState[fighter][14] = 1;
						break;
					}
					applyHit(fighter, 7);
				}
				faceOpponent(fighter);
				break;
			case 1:
				if (fighterState[fighter][11] == 1) {
					if (fighterState[fighter][24] != KEY_RIGHT_ARROW
							&& fighterState[fighter][24] != keyFive) {
						moveFighter(fighter, (short) (-speed * 2), (short) 0);
					} else {
						moveFighter(fighter, (short) (speed * 2), (short) 0);
					}
				}
				moveFighter(fighter, (short) (0),
						(short) (jumpOffsets[fighterState[fighter][9]]));
				if (hitsOpponent(fighter) && fighterState[opponent][0] < 5) {
					switch (fighterState[fighter][8]) {
					case rightFacing:
						fighterState[fighter][15] = (short) (fighterState[fighter][5] + getFighterWidth(fighter));
						fighterState[fighter][16] = (short) (fighterState[fighter][6]
								- hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][1] + hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][3] / 2);
						fighterState[fighter][14] = 1;
						break;
					case leftFacing:
						fighterState[fighter][15] = (short) (fighterState[fighter][5] - getFighterWidth(fighter));
						fighterState[fighter][16] = (short) (fighterState[fighter][6]
								- hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][1] + hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][3] / 2);
						fighterState[fighter][14] = 1;
						break;
					}
					applyHit(fighter, 7);
				}
				faceOpponent(fighter);
				// Fighter 1 also fires a projectile from this jump: it spawns on countdown 4 and
				// moves 20 px ahead and 6 px down per frame.
				if (fighterState[fighter][9] == 4) {
					fighterState[fighter][17] = 1;
					fighterState[fighter][18] = fighterState[fighter][8] == rightFacing ? (short) (fighterState[fighter][5] + 28)
							: (short) (fighterState[fighter][5] - 28);
					fighterState[fighter][19] = (short) (fighterState[fighter][6] - 16);
				} else if (fighterState[fighter][9] == 0) {
					fighterState[fighter][17] = 0;
				} else {
					fighterState[fighter][18] += fighterState[fighter][8] == rightFacing ? 20
							: -20;
					fighterState[fighter][19] += 6;
				}
				break;
			}
			break;
		case 8:
			if (fighterState[fighter][11] == 1) {
				if (fighterState[fighter][24] != KEY_RIGHT_ARROW
						&& fighterState[fighter][24] != keyFive) {
					moveFighter(fighter, (short) (-speed * 2), (short) 0);
				} else {
					moveFighter(fighter, (short) (speed * 2), (short) 0);
				}
			}
			moveFighter(fighter, (short) (0),
					(short) (jumpOffsets[fighterState[fighter][9]]));
			if (hitsOpponent(fighter) && fighterState[opponent][0] < 5) {
				switch (fighterState[fighter][8]) {
				case rightFacing:
					fighterState[fighter][15] = (short) (fighterState[fighter][5] + getFighterWidth(fighter));
					fighterState[fighter][16] = (short) (fighterState[fighter][6]
							- hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][1] + hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][3] / 2);
					fighterState[fighter][14] = 1;
					break;
				case leftFacing:
					fighterState[fighter][15] = (short) (fighterState[fighter][5] - getFighterWidth(fighter));
					fighterState[fighter][16] = (short) (fighterState[fighter][6]
							- hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][1] + hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][3] / 2);
					fighterState[fighter][14] = 1;
					break;
				}
				applyHit(fighter, 8);
			}
			faceOpponent(fighter);
			break;
		case 9:
			switch (fighter) {
			case 0:
				// Move 9 projectiles spawn on countdown 4, at a distance ahead and a height that
				// depend on the fighter. They move 25 px per frame after that and are removed at
				// 0.
				if (fighterState[fighter][9] == 4) {
					fighterState[fighter][17] = 1;
					fighterState[fighter][18] = fighterState[fighter][8] == rightFacing ? (short) (fighterState[fighter][5] + 38)
							: (short) (fighterState[fighter][5] - 38);
					fighterState[fighter][19] = (short) (fighterState[fighter][6] - 20);
				} else if (fighterState[fighter][9] == 0) {
					fighterState[fighter][17] = 0;
				} else if (fighterState[fighter][9] < 4) {
					fighterState[fighter][18] += fighterState[fighter][8] == rightFacing ? 25
							: -25;
				}
				break;
			case 1:
				if (fighterState[fighter][9] == 4) {
					fighterState[fighter][17] = 1;
					fighterState[fighter][18] = fighterState[fighter][8] == rightFacing ? (short) (fighterState[fighter][5] + 38)
							: (short) (fighterState[fighter][5] - 38);
					fighterState[fighter][19] = (short) (fighterState[fighter][6] - 16);
				} else if (fighterState[fighter][9] == 0) {
					fighterState[fighter][17] = 0;
				} else if (fighterState[fighter][9] < 4) {
					fighterState[fighter][18] += fighterState[fighter][8] == rightFacing ? 25
							: -25;
				}
				break;
			case 2:
				if (fighterState[fighter][9] == 4) {
					fighterState[fighter][17] = 1;
					fighterState[fighter][18] = fighterState[fighter][8] == rightFacing ? (short) (fighterState[fighter][5] + 45)
							: (short) (fighterState[fighter][5] - 45);
					fighterState[fighter][19] = (short) (fighterState[fighter][6] - 12);
				} else if (fighterState[fighter][9] == 0) {
					fighterState[fighter][17] = 0;
				} else if (fighterState[fighter][9] < 4) {
					fighterState[fighter][18] += fighterState[fighter][8] == rightFacing ? 25
							: -25;
				}
				break;
			case 3:
				if (fighterState[fighter][9] == 4) {
					fighterState[fighter][17] = 1;
					fighterState[fighter][18] = fighterState[fighter][8] == rightFacing ? (short) (fighterState[fighter][5] + 45)
							: (short) (fighterState[fighter][5] - 45);
					fighterState[fighter][19] = (short) (fighterState[fighter][6] - 20);
				} else if (fighterState[fighter][9] == 0) {
					fighterState[fighter][17] = 0;
				} else if (fighterState[fighter][9] < 4) {
					fighterState[fighter][18] += fighterState[fighter][8] == rightFacing ? 25
							: -25;
				}
				break;
			case 4:
				if (fighterState[fighter][9] == 4) {
					fighterState[fighter][17] = 1;
					fighterState[fighter][18] = fighterState[fighter][8] == rightFacing ? (short) (fighterState[fighter][5] + 45)
							: (short) (fighterState[fighter][5] - 45);
					fighterState[fighter][19] = (short) (fighterState[fighter][6] - 17);
				} else if (fighterState[fighter][9] == 0) {
					fighterState[fighter][17] = 0;
				} else if (fighterState[fighter][9] < 4) {
					fighterState[fighter][18] += fighterState[fighter][8] == rightFacing ? 25
							: -25;
				}
				break;
			case 5:
				if (fighterState[fighter][9] == 4) {
					fighterState[fighter][17] = 1;
					fighterState[fighter][18] = fighterState[fighter][8] == rightFacing ? (short) (fighterState[fighter][5] + 45)
							: (short) (fighterState[fighter][5] - 45);
					fighterState[fighter][19] = (short) (fighterState[fighter][6] - 17);
				} else if (fighterState[fighter][9] == 0) {
					fighterState[fighter][17] = 0;
				} else if (fighterState[fighter][9] < 4) {
					fighterState[fighter][18] += fighterState[fighter][8] == rightFacing ? 25
							: -25;
				}
				break;
			}
			break;
		case 10:
			switch (fighter) {
			case 0:
				if (fighterState[fighter][9] > 3) {
					if (fighterState[fighter][8] == leftFacing) {
						moveFighter(fighter, (short) -8, (short) 0);
					} else {
						moveFighter(fighter, (short) 8, (short) 0);
					}
				}
				if (hitsOpponent(fighter)) {
					effectActive = true;
					fighterState[opponent][4] = 0;
				}
				break;
			}
			break;
		case 11:
			switch (fighter) {
			case 0:
				moveFighter(fighter, (short) (jumpOffsets[fighterState[fighter][9]]),
						(short) (0));
				break;
			}
			faceOpponent(fighter);
			break;
		case 12:
			switch (fighter) {
			case 0:
				if (fighterState[fighter][9] < 3) {
					switch (fighterState[fighter][8]) {
					case rightFacing:
						if (inAttackRange(fighter, (short) 2)) {
							moveFighter(fighter, (short) (12), (short) (0));
							moveFighter(opponent, (short) 12, (short) 0);
						} else {
							moveFighter(fighter, (short) 12, (short) 0);
						}
						break;
					case leftFacing:
						if (inAttackRange(fighter, (short) 1)) {
							moveFighter(fighter, (short) -12,
									(short) (0));
							moveFighter(opponent, (short) -12, (short) 0);
						} else {
							moveFighter(fighter, (short) -12, (short) 0);
						}
						break;
					}
				}
				if (fighterState[fighter][9] < 4 && hitsOpponent(fighter)) {
					effectActive = true;
					fighterState[opponent][4] = 0;
				}
				break;
			}
			faceOpponent(fighter);
			break;
		}
	}

	protected void applyHit(short fighter, int move) {
		short opponent = getOpponent(fighter);
		// Damage per fighter and move; the applied value is half of it, rounded down, so 15
		// becomes 7.
		final int[][] MOVE_HURT_GAUGE = {
				{ 0, 8, 15, 10, 8, 15, 10, 6, 10, 40, 50, 60, 60 },
				{ 0, 6, 12, 8, 7, 12, 9, 4, 10, 40, 50, 55, 60 },
				{ 0, 6, 15, 11, 10, 15, 10, 6, 12, 40, 45, 55, 65 },
				{ 0, 8, 15, 7, 8, 12, 10, 6, 10, 40, 45, 60, 55 },
				{ 0, 7, 17, 10, 12, 15, 10, 7, 11, 50, 50, 60, 55 },
				{ 0, 8, 15, 12, 14, 15, 10, 8, 12, 40, 45, 50, 40 }	};
		// Power change per move: +16 for moves 4, 5, 6 and 8, and -100 for moves 9 to 12, so a
		// special empties a full bar.
		final int[][] MOVE_POWER_GAUGE = {
				{ 0, 0, 0, 0, 16, 16, 16, 0, 16, -100, -100, -100, -100 },
				{ 0, 0, 0, 0, 16, 16, 16, 0, 16, -100, -100, -100, -100 },
				{ 0, 0, 0, 0, 16, 16, 16, 0, 16, -100, -100, -100, -100 },
				{ 0, 0, 0, 0, 16, 16, 16, 0, 16, -100, -100, -100, -100 },
				{ 0, 0, 0, 0, 16, 16, 16, 0, 16, -100, -100, -100, -100 },
				{ 0, 0, 0, 0, 16, 16, 16, 0, 16, -100, -100, -100, -100 }	};

		switch (fighter) {
		case 0:
		case 2:
		case 3:
		case 4:
		case 5:
			// Moves below 9 count only on the frame with countdown 1, so a move that touches the
			// opponent over several frames hits once. Move 9 counts on each call.
			if (move < 9) {
				if (fighterState[fighter][9] == 1) {
					fighterState[opponent][1] -= MOVE_HURT_GAUGE[fighter][move] * 2 / 4;
					fighterState[fighter][2] += MOVE_POWER_GAUGE[fighter][move];
					if (fighter == playerIndex) {
						stats[0][1]++;
					} else if (fighter == cpuIndex) {
						stats[1][1]++;
					}
				}
			} else {
				fighterState[opponent][1] -= MOVE_HURT_GAUGE[fighter][move] * 2 / 4;
				fighterState[fighter][2] += MOVE_POWER_GAUGE[fighter][move];
				if (fighter == playerIndex) {
					stats[0][1]++;
				} else if (fighter == cpuIndex) {
					stats[1][1]++;
				}
			}
			break;
		case 1:
			// For fighter 1, the projectile moves (1, 2, 3, 7) and moves 9 to 12 count on each
			// call, since the projectile is removed on its hit. Its other moves count on countdown
			// 1.
			switch (move) {
			case 9:
				fighterState[opponent][1] -= MOVE_HURT_GAUGE[fighter][move] * 2 / 4;
				fighterState[fighter][2] += MOVE_POWER_GAUGE[fighter][move];
				if (fighter == playerIndex) {
					stats[0][1]++;
				} else if (fighter == cpuIndex) {
					stats[1][1]++;
				}
				break;
			case 10:
			case 11:
			case 12:
			case 1:
			case 2:
			case 3:
			case 7:
				fighterState[opponent][1] -= MOVE_HURT_GAUGE[fighter][move] * 2 / 4;
				fighterState[fighter][2] += MOVE_POWER_GAUGE[fighter][move];
				if (fighter == playerIndex) {
					stats[0][1]++;
				} else if (fighter == cpuIndex) {
					stats[1][1]++;
				}
				break;
			case 4:
			case 5:
			case 6:
			case 8:
				if (fighterState[fighter][9] == 1) {
					fighterState[opponent][1] -= MOVE_HURT_GAUGE[fighter][move] * 2 / 4;
					fighterState[fighter][2] += MOVE_POWER_GAUGE[fighter][move];
					if (fighter == playerIndex) {
						stats[0][1]++;
					} else if (fighter == cpuIndex) {
						stats[1][1]++;
					}
				}
				break;
			}
			break;
		}

		// Health below 1 ends the round against the victim and advances roundNumber. Otherwise, a
		// timer at 0 decides by health, and a tie goes to the CPU.
		if (fighterState[opponent][1] < 1) {
			if (opponent == playerIndex) {
				screenState = stateLose;
				winCounts[1]++;
			} else {
				screenState = stateWin;
				winCounts[0]++;
			}
			roundNumber++;
		} else if (roundTimer <= 0) {
			if (fighterState[playerIndex][1] > fighterState[cpuIndex][1]) {
				screenState = stateWin;
				winCounts[0]++;
			} else {
				screenState = stateLose;
				winCounts[1]++;
			}
			roundNumber++;
		}
		// Power is capped at 100; lockPower then refills the player whatever happened.
		if (fighterState[fighter][2] > 100) {
			fighterState[fighter][2] = 100;
		}
		if (lockPower) {
			fighterState[playerIndex][1] = 100;
			fighterState[playerIndex][2] = 100;
		}
	}

	protected short getOpponent(short fighter) {
		short opponent;
		// Any row other than the player's maps to the player.
		if (fighter == playerIndex) {
			opponent = cpuIndex;
		} else {
			opponent = playerIndex;
		}
		return opponent;
	}

	protected boolean hitsOpponent(short fighter) {
		short opponent = getOpponent(fighter);
		boolean hit = false;
		switch (fighterState[fighter][8]) {
		case rightFacing:
			// Tests overlap between the current hit box and the opponent's body. Facing right, the
			// box spans from x + offset to x + offset + width; it must reach the opponent's left
			// edge (x minus width) while its start stays at or before the opponent's x. Vertically
			// the box runs from feet - offset - height to feet - offset, and it must meet the
			// opponent's span from feet - height to feet. Facing left mirrors the x test.
			if (fighterState[fighter][5]
					+ hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][0]
					+ hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][2] >= fighterState[opponent][5]
					- getFighterWidth(opponent)
					&& fighterState[fighter][6]
							- hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][1] >= fighterState[opponent][6]
							- getFighterHeight(opponent)
					&& fighterState[fighter][5]
							+ hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][0] <= fighterState[opponent][5]
					&& fighterState[fighter][6]
							- hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][1]
							- hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][3] <= fighterState[opponent][6]) {
				hit = true;
			}
			break;
		case leftFacing:
			if (fighterState[fighter][5]
					- hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][0]
					- hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][2] <= fighterState[opponent][5]
					+ getFighterWidth(opponent)
					&& fighterState[fighter][6]
							- hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][1] >= fighterState[opponent][6]
							- getFighterHeight(opponent)
					&& fighterState[fighter][5]
							- hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][0] >= fighterState[opponent][5]
					&& fighterState[fighter][6]
							- hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][1]
							- hitboxes[fighter][animFrames[fighter][fighterState[fighter][7]][fighterState[fighter][9]]][3] <= fighterState[opponent][6]) {
				hit = true;
			}
			break;
		}
		return hit;
	}

	protected void faceOpponent(short fighter) {
		short opponent = getOpponent(fighter);
		int distance;
		// Runs only on the last frame of a jump or jump attack. If the fighters overlap without
		// crossing, both are pushed apart by half the overlap. If the front edge passed the
		// opponent's x but the fighter's own x did not, both turn, their x moves to the new back
		// edge, and they are separated. If the fighter is fully past, both just turn.
		if (fighterState[fighter][9] == 0) {

			switch (fighterState[fighter][8]) {
			case rightFacing:
				if (fighterState[fighter][5] + getFighterWidth(fighter) >= fighterState[opponent][5]
						- getFighterWidth(opponent)
						&& fighterState[fighter][5] + getFighterWidth(fighter) < fighterState[opponent][5]) {
					// Widths 24 and 26 with anchors 44 apart give (50 - 44) / 2 = 3 px each way.
					distance = (getFighterWidth(fighter)
							+ getFighterWidth(opponent) - (fighterState[opponent][5] - fighterState[fighter][5])) / 2;
					moveFighter(opponent, (short) (distance), (short) (0));
					moveFighter(fighter, (short) (-distance), (short) (0));
				} else if (fighterState[fighter][5] + getFighterWidth(fighter) >= fighterState[opponent][5]
						&& fighterState[fighter][5] < fighterState[opponent][5]) {
					distance = absValue(fighterState[opponent][5]
							- fighterState[fighter][5]) / 2;
					// Turning moves the anchor to the other edge, because the anchor is always on
					// the back edge.
					fighterState[fighter][5] += getFighterWidth(fighter);
					fighterState[fighter][8] = leftFacing;
					fighterState[opponent][5] -= getFighterWidth(opponent);
					fighterState[opponent][8] = rightFacing;
					moveFighter(opponent, (short) (-distance), (short) (0));
					moveFighter(fighter, (short) (distance), (short) (0));
				} else if (fighterState[fighter][5] >= fighterState[opponent][5]) {
					fighterState[fighter][5] += getFighterWidth(fighter);
					fighterState[fighter][8] = leftFacing;
					fighterState[opponent][5] -= getFighterWidth(opponent);
					fighterState[opponent][8] = rightFacing;
				}
				break;
			case leftFacing:
				if (fighterState[fighter][5] - getFighterWidth(fighter) > fighterState[opponent][5]
						&& fighterState[fighter][5] - getFighterWidth(fighter) <= fighterState[opponent][5]
								+ getFighterWidth(opponent)) {
					distance = (getFighterWidth(fighter)
							+ getFighterWidth(opponent) - (fighterState[fighter][5] - fighterState[opponent][5])) / 2;
					moveFighter(opponent, (short) (-distance), (short) (0));
					moveFighter(fighter, (short) (distance), (short) (0));
				} else if (fighterState[fighter][5] - getFighterWidth(fighter) <= fighterState[opponent][5]
						&& fighterState[fighter][5] > fighterState[opponent][5]) {
					distance = absValue(fighterState[opponent][5]
							- fighterState[fighter][5]) / 2;
					fighterState[fighter][5] -= getFighterWidth(fighter);
					fighterState[fighter][8] = rightFacing;
					fighterState[opponent][5] += getFighterWidth(opponent);
					fighterState[opponent][8] = leftFacing;
					moveFighter(opponent, (short) (distance), (short) (0));
					moveFighter(fighter, (short) (-distance), (short) (0));
				} else if (fighterState[fighter][5] <= fighterState[opponent][5]) {
					fighterState[fighter][5] -= getFighterWidth(fighter);
					fighterState[fighter][8] = rightFacing;
					fighterState[opponent][5] += getFighterWidth(opponent);
					fighterState[opponent][8] = leftFacing;
				}
				break;
			}
		}
	}

	protected boolean inAttackRange(short attacker, short moveType) {
		boolean hit = false;
		short opponent = getOpponent(attacker);

		// Type 1 is asked when walking or running left, type 2 when going right. For type 1, a
		// right-facing attacker's x must lie from the opponent's x minus twice its width up to the
		// opponent's x. A left-facing attacker's x must lie from the opponent's x to both widths
		// beyond it. The attacker must also share height: its feet within the opponent's span, or
		// its top at or below the opponent's feet.
		switch (moveType) {
		case 1:
			switch (fighterState[attacker][8]) {
			case rightFacing:
				if (fighterState[attacker][5] <= fighterState[opponent][5]
						&& fighterState[attacker][5] >= fighterState[opponent][5]
								- getFighterWidth(opponent)
								- getFighterWidth(opponent)) {
					if ((fighterState[attacker][6] >= fighterState[opponent][6]
							- getFighterHeight(opponent) && fighterState[attacker][6] <= fighterState[opponent][6])
							|| (fighterState[attacker][6]
									- getFighterHeight(attacker) >= fighterState[opponent][6] && fighterState[attacker][6]
									- getFighterHeight(attacker) >= fighterState[opponent][6]
									- getFighterHeight(opponent))) {
						hit = true;
					}
				}
				break;
			case leftFacing:
				if (fighterState[attacker][5] >= fighterState[opponent][5]
						&& fighterState[attacker][5] < fighterState[opponent][5]
								+ getFighterWidth(opponent)
								+ getFighterWidth(attacker)) {
					if ((fighterState[attacker][6] >= fighterState[opponent][6]
							- getFighterHeight(opponent) && fighterState[attacker][6] <= fighterState[opponent][6])
							|| (fighterState[attacker][6]
									- getFighterHeight(attacker) >= fighterState[opponent][6] && fighterState[attacker][6]
									- getFighterHeight(attacker) >= fighterState[opponent][6]
									- getFighterHeight(opponent))) {
						hit = true;
					}
				}
				break;
			}
			break;
		case 2:
			// Type 2 has only a right-facing case, so it is false for a left-facing attacker.
			switch (fighterState[attacker][8]) {
			case rightFacing:
				if (fighterState[attacker][5] <= fighterState[opponent][5]
						&& fighterState[attacker][5] >= fighterState[opponent][5]
								- getFighterWidth(opponent)
								- getFighterWidth(opponent)) {
					if ((fighterState[attacker][6] >= fighterState[opponent][6]
							- getFighterHeight(opponent) && fighterState[attacker][6] <= fighterState[opponent][6])
							|| (fighterState[attacker][6]
									- getFighterHeight(attacker) >= fighterState[opponent][6] && fighterState[attacker][6]
									- getFighterHeight(attacker) >= fighterState[opponent][6]
									- getFighterHeight(opponent))) {
						hit = true;
					}
				}
				break;
			}
			break;
		case 3:
			switch (fighterState[attacker][8]) {
			case rightFacing:
				if (fighterState[attacker][5] <= fighterState[opponent][5]
						&& fighterState[attacker][5] >= fighterState[opponent][5]
								- getFighterWidth(opponent)
								- getFighterWidth(opponent)) {
					if ((fighterState[attacker][6] <= fighterState[opponent][6] && fighterState[attacker][6] >= fighterState[opponent][6]
							- getFighterHeight(opponent))
							|| (fighterState[attacker][6]
									- getFighterHeight(attacker) <= fighterState[opponent][6] && fighterState[attacker][6]
									- getFighterHeight(attacker) >= fighterState[opponent][6]
									- getFighterHeight(opponent))) {
						hit = true;
					}
				}
				break;
			case leftFacing:
				if (fighterState[attacker][5] > fighterState[opponent][5]
						&& fighterState[attacker][5] <= fighterState[opponent][5]
								+ getFighterWidth(opponent)
								+ getFighterWidth(attacker)) {
					if ((fighterState[attacker][6] <= fighterState[opponent][6] && fighterState[attacker][6] >= fighterState[opponent][6]
							- getFighterHeight(opponent))
							|| (fighterState[attacker][6]
									- getFighterHeight(attacker) <= fighterState[opponent][6] && fighterState[attacker][6]
									- getFighterHeight(attacker) >= fighterState[opponent][6]
									- getFighterHeight(opponent))) {
						hit = true;
					}
				}
				break;
			}
			break;
		case 4:
			switch (fighterState[attacker][8]) {
			case rightFacing:
				if (fighterState[attacker][5] <= fighterState[opponent][5]
						&& fighterState[attacker][5] >= fighterState[opponent][5]
								- getFighterWidth(opponent)
								- getFighterWidth(opponent)) {
					if ((fighterState[attacker][6] <= fighterState[opponent][6] && fighterState[attacker][6] >= fighterState[opponent][6]
							- getFighterHeight(opponent))
							|| (fighterState[attacker][6]
									- getFighterHeight(attacker) <= fighterState[opponent][6] && fighterState[attacker][6]
									- getFighterHeight(attacker) >= fighterState[opponent][6]
									- getFighterHeight(opponent))) {
						hit = true;
					}
				}
				break;
			case leftFacing:
				if (fighterState[attacker][5] > fighterState[opponent][5]
						&& fighterState[attacker][5] <= fighterState[opponent][5]
								+ getFighterWidth(opponent)
								+ getFighterWidth(attacker)) {
					if ((fighterState[attacker][6] <= fighterState[opponent][6] && fighterState[attacker][6] >= fighterState[opponent][6]
							- getFighterHeight(opponent))
							|| (fighterState[attacker][6]
									- getFighterHeight(attacker) <= fighterState[opponent][6] && fighterState[attacker][6]
									- getFighterHeight(attacker) >= fighterState[opponent][6]
									- getFighterHeight(opponent))) {
						hit = true;
					}
				}
				break;
			}
			break;
		}
		return hit;
	}
}
