/*
 * Drives the running game through Phone by pressing keys, waiting on the game's state field and
 * reading its fields by reflection, with one test per job and a few branches. Each test builds its
 * own phone, from a cold start, from the main menu or already playing level 1-1, and the @After
 * hook stops it. Helpers chain the common routes: bonusCounted waits out the end-of-level count,
 * skipLevel and toLevel2 use the level-skip code to move on, saveAndQuit leaves through the pause
 * menu, and record reads the saved store back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs in JOBS.md, one test each and a few of their branches, played through the running MIDlet. */
public class JobsTest {
	private Phone p;

	@After
	public void stop() throws Exception {
		// Null when a test failed before its phone started, or when the test ended the MIDlet
		// itself.
		if (p != null) {
			p.stop();
		}
	}

	private static final int FIRE = Phone.FIRE, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, UP = Phone.UP, DOWN = Phone.DOWN;
	private static final int SOFT_LEFT = Phone.SOFT_LEFT, SOFT_RIGHT = Phone.SOFT_RIGHT;

	/**
	 * Reads a String[] field of the canvas, such as a menu's item texts in the current language.
	 */
	private String[] texts(String name) throws Exception {
		return (String[]) Phone.get(p.canvas, name);
	}

	/**
	 * Opens the store BD without creating it (false), so this throws if nothing was ever saved,
	 * then reads record 1 as one length-prefixed UTF string for the tests to search.
	 */
	private String record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("BD", false);
		String s = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF();
		rs.closeRecordStore();
		return s;
	}

	/** Level complete: waits for the bonus count to end. */
	private int bonusCounted() throws Exception {
		// waitFor fails the test unless state 15 comes within 600 polls of 50 ms, about 30
		// seconds.
		p.waitFor(15);
		// Polls every 400 ms until two reads in a row agree, so the count has stopped growing;
		// starting at -1 forces at least one read and sleep even when the first value is 0.
		for (int drops = -1; drops != p.num("dropCount"); Thread.sleep(400)) {
			drops = p.num("dropCount");
		}
		return p.num("dropCount");
	}

	/** Finishes the level with key 9 (after the level-skip code) and goes on past the bonus count. */
	private void skipLevel() throws Exception {
		// The char '9' is sent as its code 57; as pauseMenuCodes shows, it ends the level only
		// after the level-skip code has been entered.
		p.key('9');
		bonusCounted();
		p.key(FIRE);
		// waitWhile does not assert, so callers follow it with their own waitFor on the state they
		// expect next.
		p.waitWhile(15);
	}

	/** Plays on to level 1-2 with the level-skip code; returns the score. */
	private int toLevel2() throws Exception {
		// code opens the pause menu, types the digits, confirms and waits for state 6 again.
		p.code("72727726822");
		skipLevel();
		// FIRE passes the page shown after level 1-1, and state 6 means level 1-2 is being played;
		// the score read then is what saves and high scores are later compared with.
		p.key(FIRE);
		p.waitFor(6);
		return p.num("score");
	}

	/** Pause menu, main menu: the progress is saved. */
	private void saveAndQuit() throws Exception {
		// From state 7, the pause menu, UP then FIRE picks the row that returns to the main menu
		// in state 1; startUp finds the main-menu texts in that state.
		p.key(SOFT_RIGHT);
		p.waitFor(7);
		p.key(UP);
		p.key(FIRE);
		p.waitFor(1);
	}

	@Test
	public void startUp() throws Exception {
		p = Phone.start();
		// Right after launch, before anything is waited on, the game is in state 21.
		assertEquals(21, p.state());
		p.waitFor(13);
		// Index 0 is Spanish; RIGHT, RIGHT, LEFT moves 0 to 1 to 2 and back to 1, which must then
		// be English.
		assertEquals("ESPANOL", texts("languageNames")[0]);
		p.key(RIGHT);
		p.key(RIGHT);
		p.key(LEFT);
		p.key(FIRE);
		p.waitFor(22);
		assertEquals("ENGLISH", texts("languageNames")[p.num("languageIndex")]);
		assertEquals("DO YOU WANT SOUND?", texts("toggleLabels")[2]);
		// RIGHT on the sound question clears soundEnabled at once, before FIRE confirms it.
		p.key(RIGHT);
		assertEquals(false, p.get("soundEnabled"));
		p.key(FIRE);
		p.waitFor(1);
		assertEquals("PLAY", texts("mainMenuItems")[0]);
	}

	@Test
	public void mainMenu() throws Exception {
		p = Phone.atMenu();
		String[] items = texts("mainMenuItems");
		// Seven items: seven RIGHT presses give subState 1 to 6 and then wrap to 0 (7 % 7), and
		// LEFT from 0 wraps to 6.
		assertEquals(7, items.length);
		for (int i = 1; i <= 7; i++) {
			p.key(RIGHT);
			assertEquals(i % 7, p.num("subState"));
		}
		p.key(LEFT);
		assertEquals(6, p.num("subState"));
		// Three more LEFT presses go from 6 to 3, the ranking item that opens state 12; leaving it
		// keeps subState at 3, and SOFT_RIGHT on the main menu leads to state 5.
		p.key(LEFT);
		p.key(LEFT);
		p.key(LEFT);
		p.key(FIRE);
		p.waitFor(12);
		p.key(SOFT_RIGHT);
		p.waitFor(1);
		assertEquals(3, p.num("subState"));
		p.key(SOFT_RIGHT);
		p.waitFor(5);
	}

	@Test
	public void newGame() throws Exception {
		p = Phone.atMenu();
		// In a fresh run FIRE on PLAY opens state 30 at intro page 1; FIRE turns to page 2,
		// SOFT_RIGHT stays in state 30, and FIRE starts level 1 with 3 lives and no score.
		p.key(FIRE);
		p.waitFor(30);
		assertEquals(1, p.num("introPage"));
		p.key(FIRE);
		assertEquals(2, p.num("introPage"));
		p.key(SOFT_RIGHT);
		assertEquals(30, p.state());
		p.key(FIRE);
		p.waitFor(6);
		assertEquals(1, p.num("level"));
		assertEquals(3, p.num("lives"));
		assertEquals(0, p.num("score"));
	}

	@Test
	public void playingALevel() throws Exception {
		p = Phone.playing();
		// flashTimer must change within 1.5 s, which shows the banner animating without reading
		// any pixels.
		int banner = ((Number) Phone.get(p.canvas, "flashTimer")).intValue();
		Thread.sleep(1500);
		assertNotEquals("the HUD banner is drawn and animates", banner, ((Number) Phone.get(p.canvas, "flashTimer")).intValue());
		// Slot 0 of bubbles must hold a ball, and its pathIndex must grow within a second while
		// play runs.
		assertNotNull(p.bubble(0));
		Object front = p.bubble(0);
		int at = ((Number) Phone.get(front, "pathIndex")).intValue();
		Thread.sleep(1000);
		assertTrue("the chain moves along the path", ((Number) Phone.get(front, "pathIndex")).intValue() > at);

		// The aim starts at 270. RIGHT turns it by a multiple of 8 above 270 and UP flips it by
		// 180 modulo 360; with one step of 8, RIGHT gives 278 and UP gives 98.
		assertEquals(270, p.num("angle"));
		p.key(RIGHT);
		int angle = p.num("angle");
		assertTrue(angle > 270 && (angle - 270) % 8 == 0);
		p.key(UP);
		assertEquals((angle + 180) % 360, p.num("angle"));
		p.key(LEFT);
		// LEFT must again move the aim by a multiple of 8; Java's % gives 0 for negative multiples
		// too.
		assertEquals(0, (p.num("angle") - angle - 180) % 8);

		// DOWN swaps the loaded and next colours; FIRE then launches the loaded one, so the old
		// current colour comes back as current and animationStart is set.
		int current = p.num("currentColor"), next = p.num("nextColor");
		p.key(DOWN);
		assertEquals(next, p.num("currentColor"));
		assertEquals(current, p.num("nextColor"));
		p.key(FIRE);
		assertEquals(current, p.num("currentColor"));
		assertNotEquals(0L, Phone.get(p.canvas, "animationStart"));
	}

	@Test
	public void levelComplete() throws Exception {
		p = Phone.playing();
		// The skip code is entered and 9 ends level 1-1. Each drop counted is worth 20, so 12
		// drops give a roundBonus of 240, and that bonus is the whole score when level 2 starts.
		p.code("72727726822");
		p.key('9');
		int drops = bonusCounted();
		assertTrue(drops > 0);
		assertEquals(20 * drops, p.num("roundBonus"));
		p.key(FIRE);
		p.waitFor(32);
		assertEquals(2, p.num("level"));
		assertEquals(20 * drops, p.num("score"));
		p.key(FIRE);
		p.waitFor(6);
		// Each of three more skips passes through state 32 to the next level; finishing level 4
		// leads to state 23 instead, with level already 5, then to state 29 and FIRE back to play.
		skipLevel();
		p.waitFor(32);
		p.key(FIRE);
		p.waitFor(6);
		skipLevel();
		p.waitFor(32);
		p.key(FIRE);
		p.waitFor(6);
		skipLevel();
		assertEquals(23, p.state());
		assertEquals(5, p.num("level"));
		p.waitFor(29);
		p.key(FIRE);
		p.waitFor(6);
	}

	@Test
	public void losingALifeAndGameOver() throws Exception {
		p = Phone.playing();
		int score = toLevel2();
		// Lives count down from 3; each pass loses one from the pause menu, and while lives remain
		// the game returns to state 6.
		for (int life = 2; life >= 0; life--) {
			// the chain is put near the path's end, where it would roll in a few minutes
			p.key(SOFT_RIGHT);
			p.waitFor(7);
			// MAX_PUNTOS is read from GameMidlet as loaded by the MIDlet's own class loader, and
			// the chain holds two balls of colours 0 and 1.
			p.chain((Integer) Phone.get(p.cls("GameMidlet"), "MAX_PUNTOS") - 3, 0, 1);
			p.key(FIRE);
			p.waitFor(16);
			p.waitWhile(16);
			assertEquals(life, p.num("lives"));
			if (life > 0) {
				assertEquals(6, p.state());
			}
		}
		// With no lives left the game reaches state 18; after 1.5 s FIRE opens state 19, where UP,
		// RIGHT and DOWN edit the name to B9A before FIRE stores it.
		p.waitFor(18);
		Thread.sleep(1500);
		p.key(FIRE);
		p.waitFor(19);
		p.key(UP);
		p.key(RIGHT);
		p.key(DOWN);
		p.key(FIRE);
		p.waitFor(1);
		String[] names = (String[]) p.get("highNames");
		// The table keeps scores ascending with the best last (see RulesTest), so this score lands
		// in slot 4 and in the record as name@score#.
		assertEquals("B9A", names[4]);
		assertEquals(score, ((int[]) p.get("highScores"))[4]);
		assertTrue(record().contains("B9A@" + score + "#"));
	}

	@Test
	public void pauseMenu() throws Exception {
		p = Phone.playing();
		p.key(SOFT_RIGHT);
		p.waitFor(7);
		// On the second row RIGHT turns sound off and LEFT turns it back on; the third row opens
		// state 3, how to play, and SOFT_RIGHT goes back to the pause menu.
		assertEquals("<ON>", "<" + texts("toggleLabels")[0] + ">");
		p.key(DOWN);
		p.key(RIGHT);
		assertEquals(false, p.get("soundEnabled"));
		p.key(LEFT);
		assertEquals(true, p.get("soundEnabled"));
		p.key(DOWN);
		p.key(FIRE);
		p.waitFor(3);
		p.key(SOFT_RIGHT);
		p.waitFor(7);
		p.key(FIRE);
		p.waitFor(6);
		// Saved at level 1 with 3 lives, the record must contain #1@3@.
		saveAndQuit();
		assertTrue(record().contains("#1@3@"));
	}

	@Test
	public void pauseMenuCodes() throws Exception {
		p = Phone.playing();
		// One code sets infiniteLives, and 9 then leaves play in state 6; only after the
		// level-skip code does 9 end the level into state 15.
		p.code("843274634");
		assertEquals(true, p.get("infiniteLives"));
		p.key('9');
		assertEquals(6, p.state());
		p.code("72727726822");
		assertEquals(true, p.get("levelSkipUnlocked"));
		p.key('9');
		p.waitFor(15);
	}

	@Test
	public void continuingASavedGame() throws Exception {
		p = Phone.playing();
		int score = toLevel2();
		saveAndQuit();
		// With a save present, FIRE on PLAY opens state 9, whose first item CONTINUE restores
		// level, score and lives.
		p.key(FIRE);
		p.waitFor(9);
		assertEquals("CONTINUE", texts("playMenuItems")[0]);
		p.key(FIRE);
		p.waitFor(6);
		assertEquals(2, p.num("level"));
		assertEquals(score, p.num("score"));
		assertEquals(3, p.num("lives"));

		saveAndQuit();
		p.key(FIRE);
		p.waitFor(9);
		// The second item opens state 24; SOFT_RIGHT backs out to state 9, and on the second try
		// SOFT_LEFT goes on to the intro in state 30 with level 1 and score 0.
		p.key(RIGHT);
		p.key(FIRE);
		p.waitFor(24);
		p.key(SOFT_RIGHT);
		p.waitFor(9);
		p.key(FIRE);
		p.waitFor(24);
		p.key(SOFT_LEFT);
		p.waitFor(30);
		assertEquals(1, p.num("level"));
		assertEquals(0, p.num("score"));
	}

	@Test
	public void soundOption() throws Exception {
		p = Phone.atMenu();
		// Item 1 opens state 10, where RIGHT clears soundEnabled; SOFT_RIGHT leaves without
		// keeping the change, so sound is on again.
		p.key(RIGHT);
		p.key(FIRE);
		p.waitFor(10);
		p.key(RIGHT);
		assertEquals(false, p.get("soundEnabled"));
		p.key(SOFT_RIGHT);
		p.waitFor(1);
		assertEquals(true, p.get("soundEnabled"));
		p.key(FIRE);
		p.waitFor(10);
		// FIRE keeps what the page shows, which after LEFT is sound off.
		p.key(LEFT);
		p.key(FIRE);
		p.waitFor(1);
		assertEquals(false, p.get("soundEnabled"));
	}

	@Test
	public void languageOption() throws Exception {
		p = Phone.atMenu();
		// Item 2 opens state 11; RIGHT moves from English to index 2, and FIRE applies the French
		// texts to every section, the pause menu included.
		p.key(RIGHT);
		p.key(RIGHT);
		p.key(FIRE);
		p.waitFor(11);
		p.key(RIGHT);
		p.key(FIRE);
		p.waitFor(1);
		assertEquals("JOUER", texts("mainMenuItems")[0]);
		assertEquals("CONTINUER", texts("pauseMenuItems")[0]);
		assertEquals("COMMENT JOUER", texts("pauseMenuItems")[2]);
		p.key(FIRE);
		p.waitFor(11);
		// SOFT_RIGHT after another RIGHT drops the change, leaving index 2.
		p.key(RIGHT);
		p.key(SOFT_RIGHT);
		p.waitFor(1);
		assertEquals(2, p.num("languageIndex"));
		assertEquals("JOUER", texts("mainMenuItems")[0]);
	}

	@Test
	public void ranking() throws Exception {
		p = Phone.atMenu();
		// Four LEFT presses from 0 wrap to item 3, the ranking in state 12, which holds five
		// names.
		p.key(LEFT);
		p.key(LEFT);
		p.key(LEFT);
		p.key(LEFT);
		p.key(FIRE);
		p.waitFor(12);
		assertEquals(5, ((String[]) p.get("highNames")).length);
		p.key(SOFT_RIGHT);
		p.waitFor(1);
	}

	@Test
	public void howToPlayAndHelpPages() throws Exception {
		p = Phone.atMenu();
		// Four RIGHT presses select item 4, the how-to-play page in state 3. Its text has more
		// lines than fit, so two DOWN presses scroll to subState 2 and UP scrolls back.
		for (int i = 0; i < 4; i++) {
			p.key(RIGHT);
		}
		p.key(FIRE);
		p.waitFor(3);
		assertTrue(((Number) Phone.get(p.canvas, "textLineCount")).intValue() > ((Number) Phone.get(p.canvas, "visibleLineCount")).intValue());
		p.key(DOWN);
		p.key(DOWN);
		assertEquals(2, p.num("subState"));
		p.key(UP);
		assertEquals(1, p.num("subState"));
		p.key(SOFT_RIGHT);
		p.waitFor(1);
		// Back on the menu, RIGHT moves to item 5, the help page in state 4.
		p.key(RIGHT);
		p.key(FIRE);
		p.waitFor(4);
		assertTrue(((String) Phone.get(p.canvas, "helpText")).contains("LQSEK5001"));
		p.key(SOFT_RIGHT);
		p.waitFor(1);
	}

	@Test
	public void exit() throws Exception {
		p = Phone.atMenu();
		// LEFT from 0 selects item 6, which ends the MIDlet; the loop waits up to 40 polls of 50
		// ms for MicroEmulator to move off it.
		p.key(LEFT);
		p.key(FIRE);
		for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() == p.midlet; i++) {
			Thread.sleep(50);
		}
		assertEquals(false, p.get("running"));
		assertNotEquals(p.midlet, MIDletBridge.getCurrentMIDlet());
		p = null;
	}

	@Test
	public void interruption() throws Exception {
		p = Phone.atMenu();
		p.key(LEFT);
		p.key(LEFT);
		p.key(FIRE);
		p.waitFor(4);
		// hideNotify, as the platform calls it when the canvas is hidden, moves the help page to
		// state 25 and the how-to-play page to state 26; SOFT_RIGHT returns to the menu from both.
		Phone.call(p.canvas, "hideNotify");
		assertEquals(25, p.state());
		p.key(SOFT_RIGHT);
		p.waitFor(1);
		p.key(LEFT);
		p.key(LEFT);
		p.key(LEFT);
		p.key(FIRE);
		p.waitFor(3);
		Phone.call(p.canvas, "hideNotify");
		assertEquals(26, p.state());
		p.key(SOFT_RIGHT);
		p.waitFor(1);

		p.key(FIRE);
		p.waitFor(30);
		p.key(SOFT_RIGHT);
		p.waitFor(6);
		// During play, pauseApp gives state 27, and FIRE resumes play.
		Phone.call(p.midlet, "pauseApp");
		assertEquals(27, p.state());
		p.key(FIRE);
		p.waitFor(6);
	}

	@Test
	public void records() throws Exception {
		// Deletes MicroEmulator's file-backed BD store under the user's home, so this run starts
		// as a first run; with --rms file the store outlives p.stop() and the second start reads
		// it.
		new File(System.getProperty("user.home"), ".microemulator/suite-null/BD.rs").delete();
		p = Phone.start("--rms", "file");
		p.waitFor(13);
		// LEFT from index 0 wraps to 3, German; after the sound question, FIRE on PLAY and
		// SOFT_RIGHT at the intro go straight to play.
		p.key(LEFT);
		p.key(FIRE);
		p.waitFor(22);
		p.key(FIRE);
		p.waitFor(1);
		p.key(FIRE);
		p.waitFor(30);
		p.key(SOFT_RIGHT);
		p.waitFor(6);
		int score = toLevel2();
		saveAndQuit();
		p.stop();

		p = Phone.start("--rms", "file");
		// The second run goes straight to state 22, with language 3, level, lives and score read
		// back; the high names stay five empty strings because none was entered.
		p.waitFor(22);
		assertEquals(3, p.num("languageIndex"));
		assertEquals("SPIELEN", texts("mainMenuItems")[0]);
		assertEquals(2, p.num("level"));
		assertEquals(3, p.num("lives"));
		assertEquals(score, p.num("score"));
		assertArrayEquals(new String[] { "", "", "", "", "" }, (String[]) p.get("highNames"));
	}

	@Test
	public void sound() throws Exception {
		p = Phone.atMenu();
		// mainMusicId must be a positive handle; isStarted is checked 300 ms after the menu
		// appears and again once a new game is playing, where the music must have stopped.
		Object sound = Phone.get(p.canvas, "soundPlayer");
		int music = ((Number) Phone.get(p.canvas, "mainMusicId")).intValue();
		assertTrue("the MIDI player opens", music > 0);
		Thread.sleep(300);
		assertEquals(true, Phone.call(sound, "isStarted", music));
		p.key(FIRE);
		p.waitFor(30);
		p.key(SOFT_RIGHT);
		p.waitFor(6);
		Thread.sleep(300);
		assertEquals(false, Phone.call(sound, "isStarted", music));
	}

	@Test
	public void theGameEndsAfterLevel16() throws Exception {
		p = Phone.playing();
		p.key(SOFT_RIGHT);
		p.waitFor(7);
		p.set("level", 16);
		p.key(FIRE);
		p.waitFor(6);
		p.code("72727726822");
		skipLevel();
		p.waitFor(19);
		assertEquals(1, p.num("level"));
		assertNotNull("the name-entry page has its art and font", Phone.get(p.canvas, "comicImage3"));
		assertNotNull(Phone.get(p.canvas, "smallFont"));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void aFrameOfTwelveSecondsPausesPlay() throws Exception {
		p = Phone.playing();
		Thread loop = null;
		// The game loop is the thread with GameLoop.run on its stack.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals("GameLoop") && e.getMethodName().equals("run")) {
					loop = t;
				}
			}
		}
		// the phone stalls the game in the middle of a frame
		for (boolean stalled = false; !stalled;) {
			// Each pass suspends the loop and looks for updateGame on its stack; if it is absent
			// the thread is resumed and caught again, so the stall only ever falls inside an
			// update.
			loop.suspend();
			for (StackTraceElement e : loop.getStackTrace()) {
				stalled |= e.getMethodName().equals("updateGame");
			}
			if (stalled) {
				// 12.1 s, just over the twelve seconds in the test name.
				Thread.sleep(12100);
			}
			loop.resume();
		}
		// The long frame must put the game in state 27, the same state pauseApp gives in
		// interruption.
		p.waitFor(27);
		p.key(FIRE);
		p.waitFor(6);
	}
}
