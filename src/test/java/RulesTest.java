/*
 * Checks single rules by calling the game's own methods on one shared game held in the pause menu.
 * Before each test the score is zeroed and random is reseeded with 7, so the game's random choices
 * repeat. Chains are laid with Phone.chain, and a flying ball is placed on a chain ball before
 * updateBubbleFlow runs, so each shot lands at once. Tests that change state, timers or flags put
 * them back before ending, because later tests share this game. The last tests call ResourceUtil,
 * GameMidlet and PathWalker statics directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the jobs. The game runs in MicroEmulator, paused in its pause menu (state 7), where the loop
 * leaves the chain alone; each test lays out a chain and runs the game's own step of play on it.
 */
public class RulesTest {
	/**
	 * One phone for the whole class, started once and left in the pause menu.
	 */
	private static Phone p;

	@BeforeClass
	public static void level() throws Exception {
		// playing reaches level 1-1, and SOFT_RIGHT then holds the game in state 7 for every test.
		p = Phone.playing();
		p.key(Phone.SOFT_RIGHT);
		p.waitFor(7);
	}

	@AfterClass
	public static void stop() throws Exception {
		p.stop();
	}

	@Before
	public void reset() throws Exception {
		// A zero score means each test's score checks count only its own pops.
		p.set("score", 0);
		p.set("random", new Random(7));
	}

	/** Shoots a ball of this colour straight onto the ball at index hit, and runs one step of the chain. */
	private void shoot(int color, int hit) throws Exception {
		// The ball starts on the same path point as the ball it hits, so it touches that ball on
		// the first step; a single updateBubbleFlow call must use it up and leave flyingBubble
		// null.
		Object ball = p.ball(color, ((Number) Phone.get(p.bubble(hit), "pathIndex")).intValue());
		p.set("flyingBubble", ball);
		Phone.call(p.game, "updateBubbleFlow");
		assertNull(p.get("flyingBubble"));
	}

	/**
	 * Phone.chain puts the last colour at the given point and each earlier one further back, so
	 * the last slot holds the front ball.
	 */
	private int front() throws Exception {
		int[] c = p.colors();
		return ((Number) Phone.get(p.bubble(c.length - 1), "pathIndex")).intValue();
	}

	@Test
	public void threeOfAColourPopAndTwoDoNot() throws Exception {
		// Shooting 1 at index 1 of 2,1,3 makes 2,1,1,3, only two alike, so nothing pops; a second
		// 1 at index 2 makes three 1s, which pop for 10 each, 30, leaving 2,3.
		p.chain(100, 2, 1, 3);
		shoot(1, 1);
		assertArrayEquals(new int[] { 2, 1, 1, 3 }, p.colors());
		assertEquals(0, p.num("score"));
		shoot(1, 2);
		assertArrayEquals(new int[] { 2, 3 }, p.colors());
		assertEquals(30, p.num("score"));
	}

	@Test
	public void aComboScoresMore() throws Exception {
		// Shooting 1 at index 2 of 2,2,1,1,2,0 makes three 1s (30); closing the gap brings three
		// 2s together, which pop too (30), and the combo adds 100, leaving only 0.
		p.chain(100, 2, 2, 1, 1, 2, 0);
		shoot(1, 2);
		assertArrayEquals(new int[] { 0 }, p.colors());
		assertEquals(30 + 30 + 100, p.num("score"));
	}

	@Test
	public void theExplosiveBallPopsTwoNeighboursOnEachSide() throws Exception {
		// Colour 20 hit at index 3 pops that ball and two on each side, so 0, 1, 2, 3 and 4 go,
		// scoring 5 × 20 = 100, and 5 and 6 stay.
		p.chain(100, 5, 0, 1, 2, 3, 4, 6);
		shoot(20, 3);
		assertArrayEquals(new int[] { 5, 6 }, p.colors());
		assertEquals(5 * 20, p.num("score"));
	}

	@Test
	public void theBonusBallAddsTwoBalls() throws Exception {
		// With bonusType 1, colour 21 hitting index 1 of 0,3,2 adds two balls: five in all, the 3
		// at index 2, and matching colours at 1 and 3.
		p.set("bonusType", 1);
		p.chain(100, 0, 3, 2);
		shoot(21, 1);
		int[] c = p.colors();
		assertEquals(5, c.length);
		assertEquals(3, c[2]);
		assertEquals(c[1], c[3]);

		p.chain(100, 0, 1, 2);
		Object ball = p.ball(21, ((Number) Phone.get(p.bubble(1), "pathIndex")).intValue());
		// With bonusColor 1 the two added balls take colour 1 and join the 1 they hit into three.
		Phone.set(ball, "bonusColor", (short) 1);
		p.set("flyingBubble", ball);
		Phone.call(p.game, "updateBubbleFlow");
		assertArrayEquals("two of its own colour join the one hit and pop", new int[] { 0, 2 }, p.colors());
		assertEquals(30, p.num("score"));
	}

	@Test
	public void aFrozenBallPausesTheChainAndAReversedOneBacksItUp() throws Exception {
		// Shooting 1 at index 2 pops the three 1s, the frozen ball among them; after twenty more
		// steps the front has not moved.
		p.chain(100, 0, 1, 1, 2, 3);
		Phone.set(p.bubble(1), "frozen", true);
		shoot(1, 2);
		int at = front();
		for (int i = 0; i < 20; i++) {
			Phone.call(p.game, "updateBubbleFlow");
		}
		assertEquals("frozen", at, front());

		// pauseTimer is a short field and Field.set does not narrow an Integer, so it is boxed as
		// Short; clearing it keeps the freeze out of the next part.
		p.set("pauseTimer", (short) 0);
		p.chain(100, 0, 1, 1, 2, 3);
		Phone.set(p.bubble(2), "reversed", true);
		shoot(1, 2);
		at = front();
		for (int i = 0; i < 20; i++) {
			Phone.call(p.game, "updateBubbleFlow");
		}
		assertTrue("backs up", front() < at);
		p.set("backUpTimer", (short) 0);

		// Here the shot clears the whole chain while it backs up; rowsAdded 0 and patternIndex -1
		// leave rows still due, and updateGame must keep the game in state 7.
		p.chain(100, 1, 1);
		Phone.set(p.bubble(1), "reversed", true);
		p.set("rowsAdded", 0);
		p.set("patternIndex", -1);
		shoot(1, 1);
		assertEquals(0, p.colors().length);
		Phone.call(p.game, "updateGame");
		assertEquals("the chain emptied while it backs up, with rows still to come", 7, p.state());
		p.set("backUpTimer", (short) 0);
	}

	@Test
	public void theEndOfThePath() throws Exception {
		// A front a third of the way along the path leaves dangerZone off, three quarters sets it,
		// and four points short of MAX_PUNTOS a life is lost in state 16.
		int end = (Integer) Phone.get(p.cls("GameMidlet"), "MAX_PUNTOS");
		p.chain(end / 3, 0, 1);
		Phone.call(p.game, "checkLevelState");
		assertEquals(7, p.state());
		assertEquals(false, p.get("dangerZone"));
		p.chain(end * 3 / 4, 0, 1);
		Phone.call(p.game, "checkLevelState");
		assertEquals(true, p.get("dangerZone"));
		p.chain(end - 4, 0);
		Phone.call(p.game, "checkLevelState");
		assertEquals("a life lost", 16, p.state());

		p.set("state", 7);
		// With no balls and rowsAdded equal to levelBubbleLimit the level counts as cleared in
		// state 15; state, rowsAdded and animationFrozen are then put back for later tests.
		p.chain(0);
		p.set("rowsAdded", p.get("levelBubbleLimit"));
		Phone.call(p.game, "checkLevelState");
		assertEquals("chain cleared", 15, p.state());
		p.set("state", 7);
		p.set("rowsAdded", 0);
		Phone.set(p.canvas, "animationFrozen", false);
	}

	@Test
	public void highScoresKeepTheBestFiveInOrder() throws Exception {
		// Scores are kept ascending with the best last. 10 only ties the lowest and does not
		// qualify; 35 does, and inserting it drops the 10 and shifts 20 and 30 down one slot, so
		// C, the name of 30, moves to index 1.
		p.set("highScores", new int[] { 10, 20, 30, 40, 50 });
		p.set("highNames", new String[] { "A", "B", "C", "D", "E" });
		p.set("score", 10);
		assertEquals(false, Phone.call(p.game, "qualifiesForHighScore"));
		p.set("score", 35);
		assertEquals(true, Phone.call(p.game, "qualifiesForHighScore"));
		Phone.call(p.game, "insertHighScore");
		assertArrayEquals(new int[] { 20, 30, 35, 40, 50 }, (int[]) p.get("highScores"));
		assertEquals("C", ((String[]) p.get("highNames"))[1]);
		// qualifiesForHighScore also sets insertRank; 60 beats every score, so it is 4.
		p.set("score", 60);
		assertEquals(true, Phone.call(p.game, "qualifiesForHighScore"));
		assertEquals(4, p.num("insertRank"));
	}

	@Test
	public void theSavedRecordIsReadBack() throws Exception {
		p.set("languageIndex", 2);
		p.set("level", 7);
		// lives is a byte field, so the value is boxed as Byte; Field.set only widens and would
		// reject an Integer.
		p.set("lives", (byte) 2);
		p.set("score", 1230);
		p.set("highScores", new int[] { 1, 2, 3, 4, 5 });
		p.set("highNames", new String[] { "", "AB", "ABC", "Z9", "" });
		// Saving at level 7 leaves startNewGame false. The fields are then blanked, highNames even
		// set to null, and loadRecords must restore every one, empty names included.
		Phone.call(p.game, "saveRecords");
		assertEquals(false, p.get("startNewGame"));
		p.set("languageIndex", 0);
		p.set("level", 1);
		p.set("score", 0);
		p.set("highNames", null);
		Phone.call(p.game, "loadRecords");
		assertEquals(2, p.num("languageIndex"));
		assertEquals(7, p.num("level"));
		assertEquals(2, p.num("lives"));
		assertEquals(1230, p.num("score"));
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, (int[]) p.get("highScores"));
		assertArrayEquals(new String[] { "", "AB", "ABC", "Z9", "" }, (String[]) p.get("highNames"));
		// Level 1 with 3 lives counts as no progress, so saving sets startNewGame back to true.
		p.set("level", 1);
		p.set("lives", (byte) 3);
		Phone.call(p.game, "saveRecords");
		assertEquals("level 1 with every life is no progress", true, p.get("startNewGame"));
	}

	@Test
	public void eachLanguageFileHasEverySection() throws Exception {
		String[] play = { "JUGAR", "PLAY", "JOUER", "SPIELEN" };
		// Each of the four languages is loaded in turn, and every section must have its fixed size
		// with no entry that is empty or starts with #. Language 1 is loaded again at the end, so
		// later tests see English.
		for (int lang = 0; lang < 4; lang++) {
			Phone.call(p.canvas, "loadLanguage", lang);
			int[] sizes = { 4, 3, 2, 7, 4, 1, 6, 6 };
			String[] sections = { "pauseMenuItems", "toggleLabels", "playMenuItems", "mainMenuItems", "languageNames", "dialogLines", "labels", "messages" };
			for (int i = 0; i < sections.length; i++) {
				String[] texts = (String[]) Phone.get(p.canvas, sections[i]);
				assertEquals(sections[i], sizes[i], texts.length);
				for (String t : texts) {
					assertFalse(t, t.startsWith("#") || t.isEmpty());
				}
			}
			assertEquals(play[lang], ((String[]) Phone.get(p.canvas, "mainMenuItems"))[0]);
			assertEquals("DEUTSCH", ((String[]) Phone.get(p.canvas, "languageNames"))[3]);
			assertTrue(((String) Phone.get(p.canvas, "helpText")).contains("LQSEK5001\n"));
			assertTrue(((String) Phone.get(p.canvas, "howToPlayText")).contains("\n"));
			for (String text : new String[] { "loadingText", "newGameConfirmText", "promptText" }) {
				assertFalse(((String) Phone.get(p.canvas, text)).startsWith("#"));
			}
		}
		Phone.call(p.canvas, "loadLanguage", 1);
	}

	@Test
	public void theFontMeasuresAndWrapsText() throws Exception {
		Object font = Phone.get(p.canvas, "font");
		// The three glyph widths add up to 18. Wrapping at 50 px breaks at the space and at the
		// newline; each row holds start index, inclusive end index and width, and no width may
		// exceed 50.
		assertEquals(18, Phone.call(font, "measureWidth", "AB1".toCharArray()));
		char[] text = "ONE TWO THREE\nFOUR".toCharArray();
		short[][] lines = (short[][]) Phone.call(font, "wrapLines", text, 50);
		assertEquals(3, lines.length);
		String[] expect = { "ONE TWO", "THREE", "FOUR" };
		for (int i = 0; i < 3; i++) {
			assertEquals(expect[i], new String(text, lines[i][0], lines[i][1] - lines[i][0] + 1));
			assertTrue(lines[i][2] <= 50);
		}

		Image wrapped = Image.createImage(128, 160), paged = Image.createImage(128, 160);
		Phone.call(font, "drawWrapped", wrapped.getGraphics(), text, 6, 6, 98, 106, Graphics.TOP | Graphics.LEFT);
		Phone.call(font, "drawPaged", paged.getGraphics(), text, 6, 6, 98, 106, Graphics.TOP | Graphics.LEFT, 0, 13);
		int[] a = new int[128 * 160], b = new int[128 * 160];
		wrapped.getRGB(a, 0, 128, 0, 0, 128, 160);
		paged.getRGB(b, 0, 128, 0, 0, 128, 160);
		assertArrayEquals("a page starts where the wrapped text does", a, b);

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(data);
		out.write(new byte[] { 0, (byte) 130 });
		// Of the 130 six-byte entries written by the loop, only entry 129 differs, with 9 instead
		// of 1 in its third byte, so measuring 'A' must give 9, an index above 127.
		for (int i = 0; i < 130; i++) {
			out.write(new byte[] { 0, 0, (byte) (i == 129 ? 9 : 1), 1, 0, 0 });
		}
		out.write(new byte[] { 7, 0, 2, 4, 1 });
		out.writeChar('A');
		out.write(new byte[] { 1, (byte) 129 });
		out.write((byte[]) Phone.call(Phone.get(p.canvas, "resources"), "readBytes", "tile.png"));
		Object big = p.cls("BitmapFont").getConstructor(byte[].class).newInstance(data.toByteArray());
		assertEquals("glyph rectangle 129 of 130", 9, Phone.call(big, "measureWidth", "A".toCharArray()));
	}

	@Test
	public void theResourceIndexFindsEachEntry() throws Exception {
		Object resources = Phone.get(p.canvas, "resources");
		String[] names = { "arcade.ssf", "small.ssf", "fondo1.png", "fondo2.png", "fondo3.png", "fondo4.png", "menu.png", "alpha.png",
				"sennales.png", "bola.png", "bolaInt.png", "bolica.png", "bolicaInt.png", "principal.png", "logo.png", "loguito.png", "bolaExp.png",
				"bolicaExp.png", "explosion.png", "explosion2.png", "bolaPausa.png", "bolaRetroceso.png", "tile.png", "comic1.png", "comic2.png",
				"comic3.png", "flash.png", "shooter.ani", "colocar.amr", "chutar.amr", "error.amr", "pop.amr", "mainMusic.mid", "transicion.mid" };
		// Every listed resource must be found, and its first four bytes are checked by type: PNG\r
		// from offset 1 for .png, MThd for .mid and #!AM for .amr; any other type only has to
		// exist.
		for (String name : names) {
			byte[] data = (byte[]) Phone.call(resources, "readBytes", name);
			assertNotNull(name, data);
			String head = new String(data, name.endsWith(".png") ? 1 : 0, 4, "ISO-8859-1");
			assertTrue(name + " " + head, !name.endsWith(".png") || head.equals("PNG\r"));
			assertTrue(name, !name.endsWith(".mid") || head.equals("MThd"));
			assertTrue(name, !name.endsWith(".amr") || head.equals("#!AM"));
		}
		// A name that is not in the index gives null.
		assertNull(Phone.call(resources, "readBytes", "none.png"));
	}

	@Test
	public void patchBytesRewritesThePaletteAndItsCrc() throws Exception {
		byte[] png = (byte[]) Phone.call(Phone.get(p.canvas, "resources"), "readBytes", "bola.png");
		// The top byte of each int picks the palette entry and the low three bytes give its RGB,
		// so 0x05AABBCC lands at entry 5, that is plte + 8 + 5 × 3 = plte + 23.
		assertTrue(ResourceUtil.patchBytes(png, new int[] { 0x00112233, 0x05AABBCC }));
		int plte = 8;
		// Walks the chunks after the 8-byte signature; each chunk has 4 length bytes, 4 type
		// bytes, its data and a 4-byte CRC, so the next one starts 12 + length further on.
		while (!new String(png, plte + 4, 4, "ISO-8859-1").equals("PLTE")) {
			plte += 12 + ((png[plte] & 0xFF) << 24 | (png[plte + 1] & 0xFF) << 16 | (png[plte + 2] & 0xFF) << 8 | (png[plte + 3] & 0xFF));
		}
		int len = png[plte + 3] & 0xFF;
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x33 }, java.util.Arrays.copyOfRange(png, plte + 8, plte + 11));
		assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB, (byte) 0xCC }, java.util.Arrays.copyOfRange(png, plte + 23, plte + 26));
		// The CRC covers the type and the data, len + 4 bytes, and must equal the stored value
		// that follows the data.
		CRC32 crc = new CRC32();
		crc.update(png, plte + 4, len + 4);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(png, plte + 8 + len, 4));
		assertEquals(crc.getValue(), in.readInt() & 0xFFFFFFFFL);
		// A PNG holding only IEND has no palette, so patchBytes returns false.
		assertFalse(ResourceUtil.patchBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0, 'I', 'E', 'N', 'D', 0, 0, 0, 0 }, new int[] { 0 }));
	}

	@Test
	public void readStringsAndReplace() throws Exception {
		// \n, \r\n and a final lone \r all end a line, and ¬ (0xAC in ISO-8859-1) becomes a
		// newline within a line; exactly 3 lines are asked for.
		byte[] data = "ONE\nTWO\r\nTHREE\u00acFOUR\r".getBytes("ISO-8859-1");
		String[] lines = ResourceUtil.readStrings(new DataInputStream(new ByteArrayInputStream(data)), 3);
		assertArrayEquals(new String[] { "ONE", "TWO", "THREE\nFOUR" }, lines);
		// replace must handle a pattern found several times, one at the start of the text, and no
		// match at all.
		assertEquals("A-B-", ResourceUtil.replace("A$SRL$B$SRL$", "$SRL$", "-"));
		assertEquals("-A", ResourceUtil.replace("$SRL$A", "$SRL$", "-"));
		assertEquals("AB", ResourceUtil.replace("AB", "$SRL$", "-"));
	}

	@Test
	public void sineAndCosineInEachQuadrant() {
		// Values are scaled by 10000; -30 must give the same result as 330, and 390 the same as
		// 30.
		int[] angles = { 30, 150, 210, 330, -30, 390 };
		int[] sines = { 5000, 5000, -5000, -5000, -5000, 5000 };
		for (int i = 0; i < angles.length; i++) {
			assertEquals("sin " + angles[i], sines[i], GameMidlet.seno(angles[i]));
		}
		int[] cosAngles = { 60, 120, 240, 300, 0, 180 };
		int[] cosines = { 5000, -5000, -5000, 5000, 10000, -10000 };
		for (int i = 0; i < cosAngles.length; i++) {
			assertEquals("cos " + cosAngles[i], cosines[i], GameMidlet.coseno(cosAngles[i]));
		}
	}

	@Test
	public void pathWalkerStopsAtBothEnds() {
		// A three-point path is set on GameMidlet's statics: advance(2) from 0 reaches x 12 and
		// returns true, one more step fails and stays at index 2, and going back 2 works, but
		// going 1 past index 0 fails and leaves y at 20.
		GameMidlet.MAX_PUNTOS = 3;
		GameMidlet.espiralX = new int[] { 10, 11, 12 };
		GameMidlet.espiralY = new int[] { 20, 21, 22 };
		PathWalker w = new PathWalker((short) 1, (short) 0);
		assertTrue(w.advance(2));
		assertEquals(12, w.x);
		assertFalse(w.advance(1));
		assertEquals(2, w.pathIndex);
		assertTrue(w.advance(-2));
		assertFalse(w.advance(-1));
		assertEquals(0, w.pathIndex);
		assertEquals(20, w.y);
	}
}
