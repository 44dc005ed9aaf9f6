/*
 * Draws every screen of a 128 by 160 bubble-shooting game on a full-screen MIDP Canvas, and
 * records key presses as flags that the game loop reads. paint chooses a screen from
 * GameLoop.state, and the drawing routines read shared static game state such as bubbles, angle,
 * score and level from GameLoop. Images, fonts, sounds and the shooter animation are loaded and
 * released in numbered stages. The loading methods temporarily switch to state 20 so that a
 * progress bar is painted between stages. loadLanguage must fill the text fields before any text
 * screen is painted, and layoutHowToPlayText or layoutHelpText must run before a paged text screen
 * is shown. Key flags stay set until clearKeys runs, either directly or from an armed key release.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
	/**
	 * When true, releasing any key clears every latched key flag; when false, flags persist until
	 * clearKeys is called. Only enableKeyRelease and disableKeyRelease change it.
	 */
	private boolean keyReleaseArmed;
	/**
	 * Number of wrapped lines that fit on one help or how-to-play page; layoutText computes it,
	 * and drawPaged and drawScrollBar use it.
	 */
	public static short visibleLineCount;
	/**
	 * Total wrapped line count of the text last given to layoutText; drawScrollBar divides by it,
	 * so it must be nonzero before a paged screen is painted.
	 */
	public static short textLineCount;
	/**
	 * Width of one icon cell in sennales.png, which holds six icons side by side, set in stage 1.
	 * Each icon draw clips to one cell and shifts the sheet left by the icon index times this
	 * width. The byte cast keeps the cell under 128 pixels.
	 */
	public static byte signalWidth;
	public static byte signalHeight;
	public static byte popupTimer = 0; // how many more frames the score popup is shown
	public static boolean popupPending = false; // set to start a new score popup on the next game field frame
	/**
	 * Text position of the current score popup; popupY falls by one each frame the popup is shown.
	 */
	private static short popupX;
	private static short popupY;
	/**
	 * Points shown after the "+" sign, copied from GameLoop.roundScore when the popup starts.
	 */
	private static short popupValue;
	/**
	 * Copied from GameLoop.comboIndex. Zero shows only the points; any other value also draws an
	 * "X" multiplier above them.
	 */
	private static short popupKind;
	public static BitmapFont font;
	public static BitmapFont smallFont;
	/**
	 * Percentage from 0 to 100 that drawLoadingBar draws; the two loading methods raise it between
	 * stages.
	 */
	private static byte loadProgress;
	public String[] pauseMenuItems;
	public static byte soundReturnState;
	public String[] toggleLabels; // ON/OFF labels followed by the options screen text
	public static byte howToPlayReturnState;
	public String howToPlayText;  // Text shown on the how-to-play page
	/**
	 * Wrap width that drawPaged uses for the help and how-to-play pages. layoutText counts lines
	 * with its own width of 116 minus the icon width minus 6.
	 */
	public static int textWidth = 98;
	public static byte helpReturnState;
	public String helpText;   // Text shown on the help page
	public static byte playMenuReturnState;
	public String[] playMenuItems;
	public String[] mainMenuItems;
	public static byte languageReturnState;
	public String[] languageNames;
	public static byte rankingReturnState;
	/**
	 * The 36 selectable name characters; each entry of nameLetters is an index into this string.
	 */
	public static String charAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/**
	 * Three indices into charAlphabet for the name being entered; drawNameEntry brackets the one
	 * chosen by GameLoop.subState.
	 */
	public static byte[] nameLetters = {0, 0, 0};
	public static String promptText;
	public static String[] dialogLines;
	public static String loadingText;
	public static String newGameConfirmText;
	/**
	 * Filled by loadLanguage. Index 1 is drawn by the title banner, 2 by the level banner, 3 and 4
	 * by the result screen, and 5 by the level prompt.
	 */
	public static String[] labels;
	/**
	 * Filled by loadLanguage. Entries 0 and 1 are the intro pages, 2 is the comic panel, and 3, 4
	 * and 5 are the page footer texts.
	 */
	public static String[] messages;
	private Image backgroundImage;            // Game field background image (one per level)
	private Image ballInteriorImage;         // Interior fill image for normal ball (bolaInt.png)
	private Image menuImage;                        // Menu/HUD background image
	private Image ballFrame0;            // Ball sprite, unpatched
	private Image ballFrame1;            // Ball sprite, color variant 1
	private Image ballFrame2;            // Ball sprite, color variant 2
	private Image ballFrame3;            // Ball sprite, color variant 3
	private Image ballFrame4;            // Ball sprite, color variant 4
	private Image ballFrame5;            // Ball sprite, color variant 5
	private Image ballFrame6;            // Ball sprite, color variant 6
	private Image bolicaInteriorImage;       // Interior fill image for large ball (bolicaInt.png)
	private Image bolicaFrame0;          // Large ball sprite, unpatched (also used for the lives icons)
	private Image bolicaFrame1;          // Large ball sprite, color variant 1
	private Image bolicaFrame2;          // Large ball sprite, color variant 2
	private Image bolicaFrame3;          // Large ball sprite, color variant 3
	private Image bolicaFrame4;          // Large ball sprite, color variant 4
	private Image bolicaFrame5;          // Large ball sprite, color variant 5
	private Image bolicaFrame6;          // Large ball sprite, color variant 6
	private Image bolicaFrame7;          // Large ball sprite, color variant 7
	private Image ballPausaFrame0;        // Pause ball sprite, unpatched
	private Image ballPausaFrame1;        // Pause ball sprite, color variant 1
	private Image ballPausaFrame2;        // Pause ball sprite, color variant 2
	private Image ballPausaFrame3;        // Pause ball sprite, color variant 3
	private Image ballPausaFrame4;        // Pause ball sprite, color variant 4
	private Image ballPausaFrame5;        // Pause ball sprite, color variant 5
	private Image ballPausaFrame6;        // Pause ball sprite, color variant 6
	private Image ballRecoilFrame0;       // Recoil ball sprite, unpatched
	private Image ballRecoilFrame1;       // Recoil ball sprite, color variant 1
	private Image ballRecoilFrame2;       // Recoil ball sprite, color variant 2
	private Image ballRecoilFrame3;       // Recoil ball sprite, color variant 3
	private Image ballRecoilFrame4;       // Recoil ball sprite, color variant 4
	private Image ballRecoilFrame5;       // Recoil ball sprite, color variant 5
	private Image ballRecoilFrame6;       // Recoil ball sprite, color variant 6
	private Image flashImage;                 // Banner drawn in the top-right corner of the HUD
	private byte[] ballPausaData;                   // Raw bytes of bolaPausa.png
	private byte[] ballRecoilData;                        // Raw bytes of bolaRetroceso.png
	private Image comicImage1;               // Comic page 1 illustration
	private Image comicImage2;               // Comic page 2 illustration
	private Image comicImage3;               // Comic page 3 illustration
	private Image loadingLogoImage;                 // Small logo displayed during the loading screen
	private Image mainMenuImage;                  // Main menu background image (principal.png)
	private Image logoImage;                      // Game logo image (logo.png)
	private Image explosionSmallSheet;               // Explosion sprite sheet, 4 frames (explosion2.png)
	private Image explosionLargeSheet;               // Explosion sprite sheet, 3 frames (explosion.png)
	private Image signalsImage;                  // Signal/arrow sprites, 6 side by side (sennales.png)
	private Image tileImage;                      // Tileable panel background pattern (tile.png)
	private Image alphaOverlayImage;                  // Tiled full-screen background (alpha.png)
	private byte[] ballData;                        // Raw bytes of bola.png
	private byte[] bolicaData;                      // Raw bytes of bolica.png
	/**
	 * Key tables handed to ResourceUtil.patchBytes to derive colour variants from one ball PNG,
	 * always in ascending order. frameKeys1 is applied only to the large ball; frameKeys2 to
	 * frameKeys7 are applied to every sprite set.
	 */
	private static final int[] frameKeys1 = {
		3869704, 26943764, 47656991, 65491009, 82471260, 99585668
	};
	private static final int[] frameKeys2 = {
		3876097, 27157250, 48267267, 66954516, 83734576, 100515671
	};
	private static final int[] frameKeys3 = {
		3355392, 23488000, 43620608, 63753267, 80530483, 100650035
	};
	private static final int[] frameKeys4 = {
		3355494, 26817433, 46937036, 63727359, 80504575, 97294847
	};
	private static final int[] frameKeys5 = {
		864776, 18973973, 36683038, 54451754, 72606273, 91416420
	};
	private static final int[] frameKeys6 = {
		339773, 17596066, 34714085, 54051824, 72666354, 92133621
	};
	private static final int[] frameKeys7 = {
		923180, 19216757, 37048998, 54879684, 72906186, 91721684
	};
	/**
	 * Ids returned by PlayerPool.addPlayer in stage 24, narrowed to byte; stage 24 of
	 * unloadResources passes each one back to close.
	 */
	public static byte colocarSoundId;
	public static byte chutarSoundId;
	public static byte errorSoundId;
	public static byte popSoundId;
	public static byte mainMusicId;
	public static byte transitionMusicId;
	/**
	 * Null until stage 24 is loaded. Unloading stage 24 calls close on it without a check, so that
	 * stage must be loaded before it is unloaded.
	 */
	public static PlayerPool soundPlayer;
	private static short flashWidth; // pixel width of one banner frame
	/**
	 * Frames left before drawGameField changes the HUD banner frame. It is reset to 20, or to 1
	 * right after flashToggle turns on.
	 */
	public static byte flashTimer;
	public static byte flashPhase;    // banner frame offset
	private static boolean flashToggle;     // flips each time the banner timer runs out outside phase 2
	public static boolean animationFrozen;    // when true, the banner and blink timers are not advanced
	public static short orbitX;              // screen X position where the effect animation is drawn
	public static short orbitY;              // screen Y position where the effect animation is drawn
	/**
	 * Subtracted from GameLoop.lastFrameTime to give the elapsed time passed to
	 * effect.drawAnimation.
	 */
	public static long animationStart;       // start time of the effect animation
	/**
	 * Loaded from shooter.ani in stage 23; drawGameField draws it only while it is non-null.
	 */
	public static SpriteAnimation effect;
	public static byte recoilTimerA = 0; // blink counter for frozen bubbles (decrements, reset to 5 below -4)
	public static byte recoilTimerB = 0; // blink counter for reversed bubbles (decrements, reset to 5 below -4)
	private Image ballExplosionImage;             // Ball explosion sprite (bolaExp.png)
	private Image bolicaExplosionImage;             // Large-ball explosion sprite (bolicaExp.png)
	public boolean rightKeyPressed; // set when the right d-pad direction is pressed
	public boolean leftKeyPressed; // set when the left d-pad direction is pressed
	public boolean upKeyPressed;
	public boolean downKeyPressed;
	public boolean fireKeyPressed; // set when the fire/action key is pressed
	public boolean key2Pressed;
	public boolean key3Pressed;
	public boolean key4Pressed;
	public boolean key6Pressed;
	public boolean key7Pressed;
	public boolean key8Pressed;
	public boolean key9Pressed;
	public boolean softLeftPressed; // set when the left soft-key is pressed
	public boolean softRightPressed;
	/**
	 * Source of every image and byte resource. It is created in the constructor before the main
	 * font is read through it.
	 */
	private ResourceIndex resources;
	/**
	 * Owner whose bubbles array drawGameField walks, and whose midlet hideNotify pauses.
	 */
	public GameLoop game;

	/**
	 * Switches to full-screen mode so the fixed 128 by 160 layout can use the display, then reads
	 * the main font at once so text can be measured before any loading stage runs. The resource
	 * index has to exist before that read, which is why it is created first.
	 */
	public GameCanvas(GameLoop game) {
		int[] unusedKeys = new int[] {
				8704240, 25931479, 33583006, 75813104, 83886080,
				117462138
			};
		this.resources = new ResourceIndex();
		this.rightKeyPressed = false;
		this.leftKeyPressed = false;
		this.fireKeyPressed = false;
		this.upKeyPressed = false;
		this.downKeyPressed = false;
		super.setFullScreenMode(true);
		font = new BitmapFont(this.resources.readBytes("arcade.ssf"));
		this.game = game;
	}

	/**
	 * Loads the assets for one numbered stage; unloadResources uses the same numbers. Each stage
	 * first checks a field it sets and skips the work if that field is non-null, so repeated calls
	 * cost nothing. A stage reloads only after its unload case has cleared that field, and numbers
	 * without a case do nothing.
	 */
	public final void loadResources(int stage) {
		switch(stage) {
		case 0:
			if(this.backgroundImage == null) {
				// The background file follows the current level, so level 3 reads fondo3.png.
				// Because of the guard, a new level's background appears only after stage 0 has
				// been unloaded.
				this.backgroundImage = this.loadImage("fondo" + GameLoop.level + ".png");
				this.menuImage = this.loadImage("menu.png");
				this.alphaOverlayImage = this.loadImage("alpha.png");
			}
			break;
		case 1:
			// Signal icons
			if(this.signalsImage == null) {
				this.signalsImage = this.loadImage("sennales.png");
				// Example: a sheet 72 pixels wide gives icon cells 12 pixels wide.
				signalWidth = (byte)(this.signalsImage.getWidth() / 6);
				signalHeight = (byte)this.signalsImage.getHeight();
			}
			break;
		case 2:
			// Normal ball
			if(this.ballData == null) {
				this.ballData = this.resources.readBytes("bola.png");
				// Frame 0 is decoded before any patch, so it keeps the colours stored in the file.
				this.ballFrame0 = Image.createImage(this.ballData, 0, this.ballData.length);
				// Patch the image bytes for each color variant and re-create the image
				ResourceUtil.patchBytes(this.ballData, frameKeys2);
				// ballData is never re-read between steps. Each createImage below decodes the
				// array as every earlier patchBytes call in this sequence left it, so the order of
				// the key tables is part of each variant's result.
				this.ballFrame1 = Image.createImage(this.ballData, 0, this.ballData.length);
				ResourceUtil.patchBytes(this.ballData, frameKeys3);
				this.ballFrame2 = Image.createImage(this.ballData, 0, this.ballData.length);
				ResourceUtil.patchBytes(this.ballData, frameKeys4);
				this.ballFrame3 = Image.createImage(this.ballData, 0, this.ballData.length);
				ResourceUtil.patchBytes(this.ballData, frameKeys5);
				this.ballFrame4 = Image.createImage(this.ballData, 0, this.ballData.length);
				ResourceUtil.patchBytes(this.ballData, frameKeys6);
				this.ballFrame5 = Image.createImage(this.ballData, 0, this.ballData.length);
				ResourceUtil.patchBytes(this.ballData, frameKeys7);
				this.ballFrame6 = Image.createImage(this.ballData, 0, this.ballData.length);
				this.ballInteriorImage = this.loadImage("bolaInt.png");
				// The ball width becomes the collision distance, half of it the offset from a
				// bubble's centre to its sprite's top-left corner, and its square goes into
				// collisionRadiusSq. Example: a 12-pixel sprite gives 12, 6 and 144.
				GameLoop.collisionRadius = this.ballFrame0.getWidth();
				GameLoop.originOffset = GameLoop.collisionRadius >> 1;
				GameLoop.collisionRadiusSq = GameLoop.collisionRadius * GameLoop.collisionRadius;
			}
			break;
		case 3:
			if(this.flashImage == null) {
				this.flashImage = this.loadImage("flash.png");
				// flash.png holds five frames side by side; drawGameField shows frame indices 0 to
				// 4.
				flashWidth = (short)(this.flashImage.getWidth() / 5);
			}
			break;
		case 7:
			if(this.bolicaData == null) {
				this.bolicaData = this.resources.readBytes("bolica.png");
				// Unlike the other sprite sets, the large ball also goes through frameKeys1, which
				// gives it eight frames. The unpatched frame 0 is used for the lives icons.
				this.bolicaFrame0 = Image.createImage(this.bolicaData, 0, this.bolicaData.length);
				ResourceUtil.patchBytes(this.bolicaData, frameKeys1);
				this.bolicaFrame1 = Image.createImage(this.bolicaData, 0, this.bolicaData.length);
				ResourceUtil.patchBytes(this.bolicaData, frameKeys2);
				this.bolicaFrame2 = Image.createImage(this.bolicaData, 0, this.bolicaData.length);
				ResourceUtil.patchBytes(this.bolicaData, frameKeys3);
				this.bolicaFrame3 = Image.createImage(this.bolicaData, 0, this.bolicaData.length);
				ResourceUtil.patchBytes(this.bolicaData, frameKeys4);
				this.bolicaFrame4 = Image.createImage(this.bolicaData, 0, this.bolicaData.length);
				ResourceUtil.patchBytes(this.bolicaData, frameKeys5);
				this.bolicaFrame5 = Image.createImage(this.bolicaData, 0, this.bolicaData.length);
				ResourceUtil.patchBytes(this.bolicaData, frameKeys6);
				this.bolicaFrame6 = Image.createImage(this.bolicaData, 0, this.bolicaData.length);
				ResourceUtil.patchBytes(this.bolicaData, frameKeys7);
				this.bolicaFrame7 = Image.createImage(this.bolicaData, 0, this.bolicaData.length);
				this.bolicaInteriorImage = this.loadImage("bolicaInt.png");
				// The HUD lives row and the next-ball preview position themselves by this size and
				// half of it.
				GameLoop.largeBallSize = this.bolicaFrame1.getWidth();
				GameLoop.largeBallOffset = GameLoop.largeBallSize >> 1;
			}
			break;
		case 13:
			if(this.mainMenuImage == null) {
				this.mainMenuImage = this.loadImage("principal.png");
			}
			break;
		case 17:
			if(this.logoImage == null) {
				this.logoImage = this.loadImage("logo.png");
			}
			break;
		case 19:
			if(this.ballExplosionImage == null) {
				this.ballExplosionImage = this.loadImage("bolaExp.png");
			}
			break;
		case 20:
			if(this.bolicaExplosionImage == null) {
				this.bolicaExplosionImage = this.loadImage("bolicaExp.png");
			}
			break;
		case 21:
			// Explosion sprite sheets
			if(this.explosionSmallSheet == null) {
				this.explosionSmallSheet = this.loadImage("explosion2.png");
				this.explosionLargeSheet = this.loadImage("explosion.png");
			}
			break;
		case 22:
			if(this.ballPausaData == null) {
				this.ballPausaData = this.resources.readBytes("bolaPausa.png");
				this.ballPausaFrame0 = Image.createImage(this.ballPausaData, 0, this.ballPausaData.length);
				ResourceUtil.patchBytes(this.ballPausaData, frameKeys2);
				this.ballPausaFrame1 = Image.createImage(this.ballPausaData, 0, this.ballPausaData.length);
				ResourceUtil.patchBytes(this.ballPausaData, frameKeys3);
				this.ballPausaFrame2 = Image.createImage(this.ballPausaData, 0, this.ballPausaData.length);
				ResourceUtil.patchBytes(this.ballPausaData, frameKeys4);
				this.ballPausaFrame3 = Image.createImage(this.ballPausaData, 0, this.ballPausaData.length);
				ResourceUtil.patchBytes(this.ballPausaData, frameKeys5);
				this.ballPausaFrame4 = Image.createImage(this.ballPausaData, 0, this.ballPausaData.length);
				ResourceUtil.patchBytes(this.ballPausaData, frameKeys6);
				this.ballPausaFrame5 = Image.createImage(this.ballPausaData, 0, this.ballPausaData.length);
				ResourceUtil.patchBytes(this.ballPausaData, frameKeys7);
				this.ballPausaFrame6 = Image.createImage(this.ballPausaData, 0, this.ballPausaData.length);

				// The recoil set is built under the same guard as the pause set, from its own byte
				// array and with the same six key tables in the same order.
				this.ballRecoilData = this.resources.readBytes("bolaRetroceso.png");
				this.ballRecoilFrame0 = Image.createImage(this.ballRecoilData, 0, this.ballRecoilData.length);
				ResourceUtil.patchBytes(this.ballRecoilData, frameKeys2);
				this.ballRecoilFrame1 = Image.createImage(this.ballRecoilData, 0, this.ballRecoilData.length);
				ResourceUtil.patchBytes(this.ballRecoilData, frameKeys3);
				this.ballRecoilFrame2 = Image.createImage(this.ballRecoilData, 0, this.ballRecoilData.length);
				ResourceUtil.patchBytes(this.ballRecoilData, frameKeys4);
				this.ballRecoilFrame3 = Image.createImage(this.ballRecoilData, 0, this.ballRecoilData.length);
				ResourceUtil.patchBytes(this.ballRecoilData, frameKeys5);
				this.ballRecoilFrame4 = Image.createImage(this.ballRecoilData, 0, this.ballRecoilData.length);
				ResourceUtil.patchBytes(this.ballRecoilData, frameKeys6);
				this.ballRecoilFrame5 = Image.createImage(this.ballRecoilData, 0, this.ballRecoilData.length);
				ResourceUtil.patchBytes(this.ballRecoilData, frameKeys7);
				this.ballRecoilFrame6 = Image.createImage(this.ballRecoilData, 0, this.ballRecoilData.length);
			}
			break;
		case 23:
			if(effect == null) {
				effect = new SpriteAnimation(this.resources.readBytes("shooter.ani"));
			}
			break;
		case 24:
			if(soundPlayer == null) {
				soundPlayer = new PlayerPool();
				// Sound effects are registered with 1 as the second argument and the two music
				// tracks with 0.
				colocarSoundId = (byte)soundPlayer.addPlayer(this.resources.readBytes("colocar.amr"), 1);
				chutarSoundId = (byte)soundPlayer.addPlayer(this.resources.readBytes("chutar.amr"), 1);
				errorSoundId = (byte)soundPlayer.addPlayer(this.resources.readBytes("error.amr"), 1);
				popSoundId = (byte)soundPlayer.addPlayer(this.resources.readBytes("pop.amr"), 1);
				mainMusicId = (byte)soundPlayer.addPlayer(this.resources.readBytes("mainMusic.mid"), 0);
				transitionMusicId = (byte)soundPlayer.addPlayer(this.resources.readBytes("transicion.mid"), 0);
			}
			break;
		case 25:
			if(this.tileImage == null) {
				this.tileImage = this.loadImage("tile.png");
			}
			break;
		case 26:
			if(this.comicImage1 == null) {
				this.comicImage1 = this.loadImage("comic1.png");
			}
			break;
		case 27:
			if(this.comicImage2 == null) {
				this.comicImage2 = this.loadImage("comic2.png");
			}
			break;
		case 28:
			if(this.comicImage3 == null) {
				this.comicImage3 = this.loadImage("comic3.png");
			}
			break;
		case 29:
			if(smallFont == null) {
				// drawIntroPage and drawComicPanel both wrap and draw text with smallFont, so this
				// stage must be loaded before either runs.
				smallFont = new BitmapFont(this.resources.readBytes("small.ssf"));
			}
			break;
		case 30:
			if(this.loadingLogoImage == null) {
				// drawLoadingBar reads this image's height without a null check, so this stage
				// must be loaded before the loading screen is painted.
				this.loadingLogoImage = this.loadImage("loguito.png");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Releases what the same stage number loaded by clearing its fields. Only stage 24 does active
	 * work, closing each registered player before dropping the pool. Afterwards, loadResources for
	 * that stage reloads whatever its guard field shows as null. Stage 0 keeps the alpha overlay,
	 * but reloading stage 0 reads it again anyway because the guard checks the background.
	 */
	public final void unloadResources(int stage) {
		switch(stage) {
		case 0:
			this.backgroundImage = null;
			this.menuImage = null;
			break;
		case 1:
			this.signalsImage = null;
			break;
		case 2:
			this.ballData = null;
			this.ballFrame0 = null;
			this.ballFrame1 = null;
			this.ballFrame2 = null;
			this.ballFrame3 = null;
			this.ballFrame4 = null;
			this.ballFrame5 = null;
			this.ballFrame6 = null;
			this.ballInteriorImage = null;
			break;
		case 3:
			this.flashImage = null;
			break;
		case 7:
			this.bolicaData = null;
			this.bolicaFrame0 = null;
			this.bolicaFrame1 = null;
			this.bolicaFrame2 = null;
			this.bolicaFrame3 = null;
			this.bolicaFrame4 = null;
			this.bolicaFrame5 = null;
			this.bolicaFrame6 = null;
			this.bolicaFrame7 = null;
			this.bolicaInteriorImage = null;
			break;
		case 13:
			this.mainMenuImage = null;
			break;
		case 17:
			this.logoImage = null;
			break;
		case 19:
			this.ballExplosionImage = null;
			break;
		case 20:
			this.bolicaExplosionImage = null;
			break;
		case 21:
			this.explosionSmallSheet = null;
			this.explosionLargeSheet = null;
			break;
		case 22:
			this.ballPausaData = null;
			break;
		case 23:
			effect = null;
			break;
		case 24:
			// soundPlayer must be non-null here, so stage 24 can be unloaded only after it has
			// been loaded.
			soundPlayer.close(chutarSoundId);
			soundPlayer.close(colocarSoundId);
			soundPlayer.close(errorSoundId);
			soundPlayer.close(popSoundId);
			soundPlayer.close(mainMusicId);
			soundPlayer.close(transitionMusicId);
			soundPlayer = null;
			break;
		case 25:
			this.tileImage = null;
			break;
		case 26:
			this.comicImage1 = null;
			break;
		case 27:
			this.comicImage2 = null;
			break;
		case 28:
			this.comicImage3 = null;
			break;
		case 29:
			smallFont = null;
			break;
		case 30:
			this.loadingLogoImage = null;
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the game-field stages while the loading bar is shown. The current state is saved and
	 * replaced by 20 so that paint calls drawLoadingBar. After each stage, loadProgress rises and
	 * a forced paint runs before the next decode starts. At the end the saved state is restored,
	 * keys pressed during loading are discarded, and GameLoop.lastFrameTime restarts from the
	 * current time.
	 */
	public final void loadPlayResources() {
		byte savedState = (byte)GameLoop.state;
		GameLoop.state = 20;
		loadProgress = 0;
		this.loadResources(2);
		loadProgress = 9;
		this.repaint();
		// serviceRepaints blocks until the queued paint has run, so the bar visibly advances
		// between slow image decodes instead of jumping at the end.
		this.serviceRepaints();
		this.loadResources(3);
		loadProgress = 18;
		this.repaint();
		this.serviceRepaints();
		this.loadResources(7);
		loadProgress = 27;
		this.repaint();
		this.serviceRepaints();
		loadProgress = 36;
		loadProgress = 45;
		loadProgress = 54;
		this.loadResources(19);
		loadProgress = 63;
		this.repaint();
		this.serviceRepaints();
		this.loadResources(20);
		loadProgress = 72;
		this.repaint();
		this.serviceRepaints();
		this.loadResources(21);
		loadProgress = 81;
		this.repaint();
		this.serviceRepaints();
		this.loadResources(22);
		loadProgress = 90;
		this.repaint();
		this.serviceRepaints();
		this.loadResources(23);
		loadProgress = 100;
		this.repaint();
		this.serviceRepaints();
		// The state is restored only after every stage is loaded, so the field is never painted
		// with its sprites still null.
		GameLoop.state = savedState;
		this.clearKeys();
		GameLoop.lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * Drops the game-field stages loaded by loadPlayResources, plus the level background and HUD
	 * image. Stage numbers without a case are ignored by unloadResources. Stage 24 is not listed,
	 * so sounds stay loaded.
	 */
	public final void unloadAll() {
		this.unloadResources(0);
		this.unloadResources(2);
		this.unloadResources(3);
		this.unloadResources(7);
		this.unloadResources(14);
		this.unloadResources(15);
		this.unloadResources(16);
		this.unloadResources(18);
		this.unloadResources(19);
		this.unloadResources(20);
		this.unloadResources(21);
		this.unloadResources(22);
		this.unloadResources(23);
	}

	/**
	 * Uses the same loading-bar pattern for the menu: signal icons, the main menu image and the
	 * panel tile, at one third of the bar each. Keys are cleared before the state is restored, and
	 * lastFrameTime is left unchanged.
	 */
	public final void loadMenuResources() {
		byte savedState = (byte)GameLoop.state;
		GameLoop.state = 20;
		loadProgress = 0;
		this.loadResources(1);
		loadProgress = 33;
		this.repaint();
		this.serviceRepaints();
		this.loadResources(13);
		loadProgress = 66;
		this.repaint();
		this.serviceRepaints();
		this.loadResources(25);
		loadProgress = 100;
		this.repaint();
		this.serviceRepaints();
		this.clearKeys();
		GameLoop.state = savedState;
	}

	/**
	 * Every screen is laid out for a fixed 128 by 160 area whatever the canvas size. The clip is
	 * reset first because the drawing routines leave it narrowed. Overlay states draw the game
	 * field or a menu first and then their box on top. States 5 and 8, and any state without a
	 * case, draw nothing.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, 128, 160);
		switch(GameLoop.state) {
		case 1:
			drawMainMenu(g);
			break;
		case 3:
			drawHowToPlayPage(g);
			break;
		case 4:
			drawHelpPage(g);
			break;
		case 5:
			break;
		case 6:
			this.drawGameField(g);
			break;
		case 7:
			this.drawGameField(g);
			this.drawPauseMenu(g);
			break;
		case 8:
			break;
		case 9:
			drawPlayMenu(g);
			break;
		case 10:
			this.drawToggleMenu(g);
			break;
		case 11:
			drawLanguageMenu(g);
			break;
		case 12:
			this.drawRankList(g);
			break;
		case 13:
			this.drawFirstLanguageMenu(g);
			break;
		case 15:
			drawGameField(g);
			drawResultScreen(g);
			break;
		case 16:
			drawPromptBox(g);
			break;
		case 18:
			this.drawComicPanel(g);
			break;
		case 19:
			this.drawComicPanel(g);
			this.drawNameEntry(g);
			break;
		case 20:
			this.drawLoadingBar(g);
			break;
		case 21:
			this.drawLogo(g);
			break;
		case 22:
			drawOptionsScreen(g);
			break;
		case 23:
			this.drawGameField(g);
			this.drawTitleBanner(g);
			break;
		case 24:
			this.drawNewGameConfirm(g);
			break;
		case 25:
			drawMainMenu(g);
			drawHelpPage(g);
			break;
		case 26:
			drawMainMenu(g);
			this.drawHowToPlayPage(g);
			break;
		case 27:
			drawGameField(g);
			drawPauseMenu(g);
			break;
		case 28:
			drawGameField(g);
			drawPauseMenu(g);
			drawHowToPlayPage(g);
			break;
		case 29:
			drawGameField(g);
			drawLevelBanner(g);
			break;
		case 30:
			drawIntroPage(g);
			break;
		case 31:
			this.drawGameField(g);
			break;
		case 32:
			this.drawGameField(g);
			drawLevelPrompt(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Covers the screen with alpha.png tiles; one extra row and column fill any remainder.
	 * Example: a 30 by 30 tile gives 5 columns and 6 rows, covering 150 by 180 pixels.
	 */
	private void drawTiledBackground(Graphics g) {
		int columns = 128 / this.alphaOverlayImage.getWidth() + 1;
		int rows = 160 / this.alphaOverlayImage.getHeight() + 1;
		g.setClip(0, 0, 128, 160);

		for(int col = 0; col < columns; ++col) {
			for(int row = 0; row < rows; ++row) {
				g.drawImage(this.alphaOverlayImage, col * this.alphaOverlayImage.getWidth(), row * this.alphaOverlayImage.getHeight(), Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Asks whether to play the current level, using label 5, the level name and " ?" over the
	 * tiled background.
	 */
	private void drawLevelPrompt(Graphics g) {
		this.drawTiledBackground(g);
		int textX;
		String text;
		// Text wider than 112 pixels is wrapped to 112 pixels from x 8. Narrower text is centred
		// by starting at 64 minus half its width, so a 60-pixel string starts at x 34.
		if(font.measureWidth((labels[5] + this.getLevelName() + " ?").toCharArray()) > 112) {
			text = labels[5] + this.getLevelName() + " ?";
			font.wrapLines(text.toCharArray(), 112);
			font.drawWrapped(g, text.toCharArray(), 8, 80 - font.lineHeight, 112, 160, Graphics.TOP | Graphics.LEFT);
		} else {
			text = labels[5] + this.getLevelName() + " ?";
			textX = 64 - (font.measureWidth(text.toCharArray()) >> 1);
			font.drawWrapped(g, text.toCharArray(), textX, 80 - font.lineHeight, 128, 160, Graphics.TOP | Graphics.LEFT);
		}

		// Clips to one icon cell in the bottom-left corner and shifts the sheet left by three
		// cells, so only icon 3 shows.
		g.setClip(0, 160 - signalHeight, signalWidth, signalHeight);
		g.drawImage(this.signalsImage, -(signalWidth * 3), 160 - signalHeight, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws three centred lines around y 80: two labels, then the drop count times the round
	 * bonus, for example "7 X 10". The third line sits two line heights plus one line spacing
	 * below 80.
	 */
	private void drawResultScreen(Graphics g) {
		this.drawTiledBackground(g);
		font.drawWrapped(g, labels[3].toCharArray(), 64 - (font.measureWidth(labels[3].toCharArray()) >> 1), 80 - font.lineHeight, 128, 160, Graphics.TOP | Graphics.LEFT);
		font.drawWrapped(g, labels[4].toCharArray(), 64 - (font.measureWidth(labels[4].toCharArray()) >> 1), 80 + font.lineHeight, 128, 160, Graphics.TOP | Graphics.LEFT);
		font.drawWrapped(g, (GameLoop.dropCount + " X " + GameLoop.roundBonus).toCharArray(), 64 - (font.measureWidth((GameLoop.dropCount + " X " + GameLoop.roundBonus).toCharArray()) >> 1), 80 + (font.lineHeight << 1) + font.lineSpacing, 128, 160, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 160 - signalHeight, signalWidth, signalHeight);
		g.drawImage(this.signalsImage, -(signalWidth * 3), 160 - signalHeight, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Full-screen panel with icons 3 and 2 in its bottom corners, and the confirmation text
	 * wrapped to 116 pixels from x 6.
	 */
	private void drawNewGameConfirm(Graphics g) {
		drawPanel(g, 0, 0, 128, 160, (byte)3, (byte)2, false);
		font.drawWrapped(g, newGameConfirmText.toCharArray(), 6, 8, 116, 160, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Two-page story screen. Page 1 shows comicImage1 with messages[0], plus messages[3] at the
	 * left and messages[4] right-aligned at x 120. Any other introPage value shows comicImage2
	 * with messages[1] and only messages[5]. The comic images and smallFont must already be
	 * loaded.
	 */
	private void drawIntroPage(Graphics g) {
		int lineCount;
		int boxHeight;
		drawPanel(g, 0, 0, 128, 160, (byte)-1, (byte)-1, false);
		g.setClip(0, 0, 128, 160);
		if(GameLoop.introPage == 1) {
			// The white box is two lines taller than the wrapped text. Example: 3 lines with a
			// small-font line height of 8 and a spacing of 2 give (3 + 2) * 10 = 50 pixels. The
			// spacing comes from the main font, not from smallFont.
			lineCount = smallFont.wrapLines(messages[0].toCharArray(), 108).length;
			boxHeight = (lineCount + 2) * (smallFont.lineHeight + font.lineSpacing);
			g.setColor(255, 255, 255);
			g.fillRect(8, 65, 112, boxHeight);
			g.setColor(0, 0, 0);
			g.drawRect(8, 65, 112, boxHeight);
			g.drawImage(this.comicImage1, 64, 35, Graphics.HCENTER | Graphics.VCENTER);
			smallFont.drawWrapped(g, messages[0].toCharArray(), 10, 65 + smallFont.lineHeight, 108, boxHeight, Graphics.TOP | Graphics.LEFT);
			font.drawString(g, messages[3].toCharArray(), 8, 152 - font.lineHeight, Graphics.TOP | Graphics.LEFT);
			font.drawString(g, messages[4].toCharArray(), 120 - font.measureWidth(messages[4].toCharArray()), 152 - font.lineHeight, Graphics.TOP | Graphics.LEFT);
		} else {
			lineCount = smallFont.wrapLines(messages[1].toCharArray(), 108).length;
			boxHeight = (lineCount + 2) * (smallFont.lineHeight + font.lineSpacing);
			g.setColor(255, 255, 255);
			g.fillRect(8, 65, 112, boxHeight);
			g.setColor(0, 0, 0);
			g.drawRect(8, 65, 112, boxHeight);
			g.drawImage(this.comicImage2, 64, 35, Graphics.HCENTER | Graphics.VCENTER);
			smallFont.drawWrapped(g, messages[1].toCharArray(), 10, 65 + smallFont.lineHeight, 108, boxHeight, Graphics.TOP | Graphics.LEFT);
			font.drawString(g, messages[5].toCharArray(), 8, 152 - font.lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Only levels 1, 5, 9 and 13, the first stage of each group in getLevelName, get a numbered
	 * suffix; any other level shows label 2 alone.
	 */
	private void drawLevelBanner(Graphics g) {
		String suffix = "";
		switch(GameLoop.level) {
		case 1:
			suffix = "1 ?";
			break;
		case 5:
			suffix = "2 ?";
			break;
		case 9:
			suffix = "3 ?";
			break;
		case 13:
			suffix = "4 ?";
			break;
		default:
			break;
		}
		String text = labels[2] + suffix;
		// Uses one less than the wrapped line count, so single-line text adds no height and the
		// panel stays 53 pixels tall, from y 53 to 106. Each extra line adds one line height plus
		// the spacing.
		int lineCount = font.wrapLines(text.toCharArray(), 112).length - 1;
		int textHeight = lineCount * (font.lineHeight + font.lineSpacing);
		drawPanel(g, 0, 53, 128, textHeight + 53, (byte)3, (byte)-1, false);
		font.drawWrapped(g, text.toCharArray(), 8, 80 - font.lineHeight, 112, textHeight + 53, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fixed 53-pixel panel from y 53 to 106, with label 1 centred just above y 80.
	 */
	private void drawTitleBanner(Graphics g) {
		drawPanel(g, 0, 53, 128, 53, (byte)-1, (byte)-1, false);
		font.drawString(g, labels[1].toCharArray(), 64, 80 - font.lineHeight, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Shows the sound setting in a small panel with side icons: toggleLabels[0] when sound is on
	 * and toggleLabels[1] when it is off. The options text, toggleLabels[2], is wrapped near the
	 * top.
	 */
	private void drawOptionsScreen(Graphics g) {
		drawPanel(g, 0, 0, 128, 160, (byte)3, (byte)-1, false);
		drawPanel(g, 19, 116, 90, 22, (byte)-1, (byte)-1, true);
		if(GameLoop.soundEnabled) {
			font.drawString(g, this.toggleLabels[0].toCharArray(), 64, 120, Graphics.TOP | Graphics.HCENTER);
		} else {
			font.drawString(g, this.toggleLabels[1].toCharArray(), 64, 120, Graphics.TOP | Graphics.HCENTER);
		}
		font.drawWrapped(g, toggleLabels[2].toCharArray(), 8, 16, 112, 160, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws nothing until stage 17 has loaded the logo; after that, a white screen with the logo
	 * centred.
	 */
	private void drawLogo(Graphics g) {
		if(this.logoImage == null) {
			return;
		}
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 128, 160);
		g.drawImage(this.logoImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Draws nothing until loadLanguage has set loadingText, and it needs the tile and loguito
	 * images. The bar outline is 85 pixels wide and sits below the logo, filled in proportion to
	 * loadProgress; 50 fills 50 * 85 / 100 = 42 pixels.
	 */
	private void drawLoadingBar(Graphics g) {
		if(loadingText == null) {
			return;
		}
		drawPanel(g, 0, 0, 128, 160, (byte)-1, (byte)-1, false);
		// A packed RGB value; the scroll bar and the innermost panel border use the same colour.
		g.setColor(15897600);
		g.setClip(0, 0, 128, 160);
		g.drawImage(this.loadingLogoImage, 64, 68, Graphics.HCENTER | Graphics.VCENTER);
		g.fillRect(22, 80 + this.loadingLogoImage.getHeight() / 2, loadProgress * 85 / 100, 4);
		g.drawRect(22, 80 + this.loadingLogoImage.getHeight() / 2, 85, 4);
	}

	/**
	 * Shows comicImage3 with messages[2] in a white box sized as in drawIntroPage. State 18 shows
	 * it alone, and state 19 shows it under the name entry.
	 */
	private void drawComicPanel(Graphics g) {
		drawPanel(g, 0, 0, 128, 160, (byte)3, (byte)-1, false);
		g.setClip(0, 0, 128, 160);
		g.drawImage(comicImage3, 64, 35, Graphics.HCENTER | Graphics.VCENTER);
		int lineCount = smallFont.wrapLines(messages[2].toCharArray(), 108).length;
		int boxHeight = (lineCount + 2) * (smallFont.lineHeight + font.lineSpacing);
		g.setColor(255, 255, 255);
		g.fillRect(8, 65, 112, boxHeight);
		g.setColor(0, 0, 0);
		g.drawRect(8, 65, 112, boxHeight);
		smallFont.drawWrapped(g, messages[2].toCharArray(), 10, 65 + smallFont.lineHeight, 108, boxHeight, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The box is the wrapped line count times the line height plus spacing, plus 6 pixels of
	 * padding above and below. Two lines of 8 plus 2 give 32 pixels, and the text starts 6 pixels
	 * below the top at 70.
	 */
	private void drawPromptBox(Graphics g) {
		int lineCount = font.wrapLines(dialogLines[0].toCharArray(), 112).length;
		int boxHeight = lineCount * (font.lineSpacing + font.lineHeight) + 6 + 6;
		drawPanel(g, 0, 70, 128, boxHeight, (byte)-1, (byte)-1, false);
		font.drawWrapped(g, dialogLines[0].toCharArray(), 8, 76, 112, boxHeight, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the prompt panel, then the three name letters and the score. GameLoop.subState 0 or 1
	 * brackets that letter; any other value brackets the third. Example: letters {0, 1, 2},
	 * subState 1 and score 500 give "A<B>C   500".
	 */
	private void drawNameEntry(Graphics g) {
		String nameLine = null;
		int lineCount = font.wrapLines(promptText.toCharArray(), 112).length;
		int textHeight = (lineCount - 1) * (font.lineHeight + font.lineSpacing);
		drawPanel(g, 0, 53, 128, textHeight + 53 + font.lineHeight, (byte)3, (byte)-1, false);
		// The selected letter is framed by "<" and ">"
		if(GameLoop.subState == 0) {
			nameLine = "<" + charAlphabet.charAt(nameLetters[0]) + ">" + charAlphabet.charAt(nameLetters[1]) + charAlphabet.charAt(nameLetters[2]) + "   " + GameLoop.score;
		} else if(GameLoop.subState == 1) {
			nameLine = "" + charAlphabet.charAt(nameLetters[0]) + "<" + charAlphabet.charAt(nameLetters[1]) + ">" + charAlphabet.charAt(nameLetters[2]) + "   " + GameLoop.score;
		} else {
			nameLine = "" + charAlphabet.charAt(nameLetters[0]) + charAlphabet.charAt(nameLetters[1]) + "<" + charAlphabet.charAt(nameLetters[2]) + ">   " + GameLoop.score;
		}

		font.drawWrapped(g, promptText.toCharArray(), 8, 61, 112, textHeight + 53, Graphics.TOP | Graphics.LEFT);
		// The name line sits 18 pixels plus one line height below the bottom of the wrapped prompt
		// text.
		font.drawString(g, nameLine.toCharArray(), 64, textHeight + 53 + 16 + font.lineHeight + 2, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Shows the help text starting at line GameLoop.subState, visibleLineCount lines per page.
	 * Both counts refer to the wrapping computed by layoutHelpText.
	 */
	private void drawHelpPage(Graphics g) {
		drawPanel(g, 0, 0, 128, 160, (byte)-1, (byte)4, false);
		this.drawScrollBar(g);
		font.drawPaged(g, helpText.toCharArray(), 6, 6, textWidth, 122 - signalHeight - 6, Graphics.TOP | Graphics.LEFT, GameLoop.subState, visibleLineCount);
	}

	/**
	 * Rows are 160 / (n + 2) pixels apart, starting one row down. Entries are drawn from the last
	 * index to the first, so the last array entry is at the top. Example: 5 entries give 22-pixel
	 * rows at y 22 to 110.
	 */
	private void drawRankList(Graphics g) {
		int rowHeight = 160 / (GameLoop.highNames.length + 2);
		int y = rowHeight;
		drawPanel(g, 0, 0, 128, 160, (byte)-1, (byte)4, false);

		for(int i = GameLoop.highNames.length - 1; i >= 0; --i) {
			font.drawString(g, (GameLoop.highNames[i] + " " + GameLoop.highScores[i]).toCharArray(), 64, y, Graphics.TOP | Graphics.HCENTER);
			y += rowHeight;
		}
	}

	/**
	 * Same layout as drawLanguageMenu, but only icon 3 is drawn in the bottom-left corner.
	 */
	private void drawFirstLanguageMenu(Graphics g) {
		g.drawImage(this.mainMenuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawPanel(g, 19, 116, 90, 22, (byte)-1, (byte)-1, true);
		font.drawString(g, this.languageNames[GameLoop.languageIndex].toCharArray(), 64, 120, Graphics.TOP | Graphics.HCENTER);
		g.setClip(2, 160 - signalHeight - 2, signalWidth, signalHeight);
		g.drawImage(this.signalsImage, 2 - signalWidth * 3, 160 - signalHeight - 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Shows the language name chosen by GameLoop.languageIndex, with icon 3 at the bottom left and
	 * icon 4 at the bottom right.
	 */
	private void drawLanguageMenu(Graphics g) {
		g.drawImage(this.mainMenuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawPanel(g, 19, 116, 90, 22, (byte)-1, (byte)-1, true);
		font.drawString(g, this.languageNames[GameLoop.languageIndex].toCharArray(), 64, 120, Graphics.TOP | Graphics.HCENTER);
		g.setClip(2, 160 - signalHeight - 2, signalWidth, signalHeight);
		g.drawImage(this.signalsImage, 2 - signalWidth * 3, 160 - signalHeight - 2, Graphics.TOP | Graphics.LEFT);
		g.setClip(126 - signalWidth, 160 - signalHeight - 2, signalWidth, signalHeight);
		// 126 minus signalWidth is the cell's left edge; shifting the sheet four more cells left
		// puts icon 4 into that cell.
		g.drawImage(this.signalsImage, 126 - signalWidth - signalWidth * 4, 160 - signalHeight - 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Sound on/off selector over the main menu image, using the same icons as the language menu.
	 */
	private void drawToggleMenu(Graphics g) {
		g.drawImage(this.mainMenuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawPanel(g, 19, 116, 90, 22, (byte)-1, (byte)-1, true);
		if(GameLoop.soundEnabled) {
			font.drawString(g, this.toggleLabels[0].toCharArray(), 64, 120, Graphics.TOP | Graphics.HCENTER);
		} else {
			font.drawString(g, this.toggleLabels[1].toCharArray(), 64, 120, Graphics.TOP | Graphics.HCENTER);
		}

		g.setClip(2, 160 - signalHeight - 2, signalWidth, signalHeight);
		g.drawImage(this.signalsImage, 2 - signalWidth * 3, 160 - signalHeight - 2, Graphics.TOP | Graphics.LEFT);
		g.setClip(126 - signalWidth, 160 - signalHeight - 2, signalWidth, signalHeight);
		g.drawImage(this.signalsImage, 126 - signalWidth - signalWidth * 4, 160 - signalHeight - 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The loop draws only the item whose index equals GameLoop.subState; a subState outside the
	 * list leaves the panel empty.
	 */
	private void drawPlayMenu(Graphics g) {
		g.drawImage(this.mainMenuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawPanel(g, 19, 116, 90, 22, (byte)-1, (byte)-1, true);

		for(int i = 0; i < this.playMenuItems.length; ++i) {
			if(GameLoop.subState == i) {
				font.drawString(g, this.playMenuItems[i].toCharArray(), 64, 120, Graphics.TOP | Graphics.HCENTER);
				break;
			}
		}

		g.setClip(2, 160 - signalHeight - 2, signalWidth, signalHeight);
		g.drawImage(this.signalsImage, 2 - signalWidth * 3, 160 - signalHeight - 2, Graphics.TOP | Graphics.LEFT);
		g.setClip(126 - signalWidth, 160 - signalHeight - 2, signalWidth, signalHeight);
		g.drawImage(this.signalsImage, 126 - signalWidth - signalWidth * 4, 160 - signalHeight - 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Current main-menu item in the bottom panel, with side icons and icons 3 and 4 in the lower
	 * corners.
	 */
	private void drawMainMenu(Graphics g) {
		g.drawImage(this.mainMenuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawPanel(g, 19, 116, 90, 22, (byte)-1, (byte)-1, true);

		for(int i = 0; i < this.mainMenuItems.length; ++i) {
			if(GameLoop.subState == i) {
				font.drawString(g, this.mainMenuItems[i].toCharArray(), 64, 120, Graphics.TOP | Graphics.HCENTER);
				break;
			}
		}

		g.setClip(2, 160 - signalHeight - 2, signalWidth, signalHeight);
		g.drawImage(this.signalsImage, 2 - signalWidth * 3, 160 - signalHeight - 2, Graphics.TOP | Graphics.LEFT);
		g.setClip(126 - signalWidth, 160 - signalHeight - 2, signalWidth, signalHeight);
		g.drawImage(this.signalsImage, 126 - signalWidth - signalWidth * 4, 160 - signalHeight - 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Same paging as drawHelpPage, over the how-to-play text laid out by layoutHowToPlayText.
	 */
	private void drawHowToPlayPage(Graphics g) {
		drawPanel(g, 0, 0, 128, 160, (byte)-1, (byte)4, false);
		this.drawScrollBar(g);
		font.drawPaged(g, howToPlayText.toCharArray(), 6, 6, textWidth, 122 - signalHeight - 6, Graphics.TOP | Graphics.LEFT, GameLoop.subState, visibleLineCount);
	}

	/**
	 * Items are spread over the 80-pixel panel at steps of 80 / (n + 2), starting one step below y
	 * 40 and 2 pixels higher. With 3 items the step is 16 and the rows are at 54, 70 and 86. Text
	 * starts at twice the icon width minus 5.
	 */
	private void drawPauseMenu(Graphics g) {
		int step = 80 / (this.pauseMenuItems.length + 2);
		int y = step + 40;
		drawPanel(g, 0, 40, 128, 80, (byte)3, (byte)4, false);
		int x = signalWidth + signalWidth - 5;
		y -= 2;

		for(int i = 0; i < this.pauseMenuItems.length; ++i) {
			// Ball marker left of the selected row
			if(GameLoop.subState == i) {
				// Clips to a square two originOffsets wide so only one ball sprite shows, placed
				// three originOffsets left of the text.
				g.setClip(x - GameLoop.originOffset * 3, y + 0, GameLoop.originOffset * 2, GameLoop.originOffset * 2);
				g.drawImage(this.ballFrame1, x - GameLoop.originOffset * 3, y + 0, Graphics.TOP | Graphics.LEFT);
			}
			// Row 1 shows the current sound setting in angle brackets instead of its own item
			// text.
			if(i == 1) {
				if(GameLoop.soundEnabled) {
					font.drawString(g, ("<" + this.toggleLabels[0] + ">").toCharArray(), x, y, Graphics.TOP | Graphics.LEFT);
				} else {
					font.drawString(g, ("<" + this.toggleLabels[1] + ">").toCharArray(), x, y, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				font.drawString(g, this.pauseMenuItems[i].toCharArray(), x, y, Graphics.TOP | Graphics.LEFT);
			}
			y += step;
		}
	}

	/**
	 * Draws the playing field in layers: background and HUD, bubble grid, explosions, next-ball
	 * preview, aim arrow, shooter animation, flying ball, loaded ball, score popup and a corner
	 * icon. It also advances the banner, blink and popup counters, so each call is one animation
	 * frame. Colour codes 0 to 6 map to sprite variants 0, 2, 4, 5, 1, 3 and 6 in the normal,
	 * pause and recoil sets. Codes 20 and 21 use the explosion and interior images.
	 */
	private void drawGameField(Graphics g) {
		// The level background starts below the HUD image, whose height decides where the field
		// begins.
		g.drawImage(this.backgroundImage, 0, this.menuImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		g.drawImage(this.menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// The first life icon starts at 18 minus one and a half sizes minus 2. With size 10 and
		// offset 5 the icons are at x 1, 13 and 25, each step the size plus 2.
		int lifeX = 18 - (GameLoop.largeBallOffset + GameLoop.largeBallSize + 2);

		for(int i = 0; i < GameLoop.lives; ++i) {
			g.drawImage(this.bolicaFrame0, lifeX, 6, Graphics.TOP | Graphics.LEFT);
			lifeX += GameLoop.largeBallSize + 2;
		}

		font.drawString(g, getLevelName().toCharArray(), 50, 4, Graphics.TOP | Graphics.HCENTER);
		font.drawString(g, String.valueOf(GameLoop.score).toCharArray(), 118, 4, Graphics.TOP | Graphics.RIGHT);
		if(this.flashImage != null) {
			// State 31 alternates frames 0 and 2 by GameLoop.blinkOn and leaves the banner timers
			// untouched.
			if(GameLoop.state == 31) {
				g.setClip(128 - flashWidth, 0, flashWidth, this.flashImage.getHeight());
				g.drawImage(this.flashImage, 128 - flashWidth - flashWidth * (GameLoop.blinkOn ? 0 : 2), 0, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setClip(128 - flashWidth, 0, flashWidth, this.flashImage.getHeight());
				// Clipping to the right-most frame width and shifting the sheet left by f frames
				// shows frame f. Here f is flashPhase plus 1 while flashToggle is on, so 0 to 4.
				g.drawImage(this.flashImage, 128 - flashWidth - flashWidth * (flashPhase + (flashToggle ? 1 : 0)), 0, Graphics.TOP | Graphics.LEFT);
				if(!animationFrozen) {
					// Outside the danger zone, phase 3 shows for 21 frames. flashToggle then turns
					// on with a 1-frame timer, so frame 4 shows for 2 frames before the toggle
					// turns off and the timer returns to 20. In the danger zone the same pattern
					// uses frames 0 and 1. dangerZone is read only when the timer runs out.
					--flashTimer;
					if(flashTimer < 0) {
						flashTimer = 20;
						// Leaving phase 2 does not flip the toggle; this method never sets phase 2
						// itself.
						if(flashPhase == 2) {
							if(GameLoop.dangerZone) {
								flashPhase = 0;
							} else {
								flashPhase = 3;
							}
						} else {
							flashPhase = GameLoop.dangerZone ? (byte)0 : (byte)3;
							flashToggle = !flashToggle;
							if(flashToggle) {
								flashTimer = 1;
							}
						}
					}
				}
			}
		}
		// Bubbles are clipped to the play area below the HUD.
		g.setClip(1, 22, 125, 137);

		// Frozen and reversed bubbles blink: their alternate sprite is drawn while the blink timer is negative
		for(int i = 0; i < 100; ++i) {
			// While an explosion runs (animStep 0 or more), bubbles popStart to popEnd are skipped
			// here and drawn as explosion frames below. The loop stops at the first empty slot, so
			// no bubble after a null entry is drawn.
			if(GameLoop.animStep < 0 || i < GameLoop.popStart || i > GameLoop.popEnd) {
				if(this.game.bubbles[i] == null) {
					break;
				}

				// recoilTimerA is one counter shared by every frozen bubble, lowered once per
				// frozen bubble drawn unless animationFrozen is set. From 5 it gives five normal
				// draws (4 down to 0), then five pause-sprite draws (-1 to -5), then resets.
				// Several frozen bubbles in one frame therefore fall at different points of the
				// cycle.
				if(this.game.bubbles[i].frozen) {
					if(!animationFrozen) {
						--recoilTimerA;
					}

					if(recoilTimerA < 0) {
						switch(this.game.bubbles[i].color) {
						case 0:
							g.drawImage(this.ballPausaFrame0, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
							break;
						case 1:
							g.drawImage(this.ballPausaFrame2, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
							break;
						case 2:
							g.drawImage(this.ballPausaFrame4, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
							break;
						case 3:
							g.drawImage(this.ballPausaFrame5, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
							break;
						case 4:
							g.drawImage(this.ballPausaFrame1, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
							break;
						case 5:
							g.drawImage(this.ballPausaFrame3, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
							break;
						case 6:
							g.drawImage(this.ballPausaFrame6, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
							break;
						default:
							break;
						}

						if(recoilTimerA < -4) {
							recoilTimerA = 5;
						}
						// continue skips the normal sprite. A frozen bubble whose timer is not
						// negative falls through to the reversed check, and then to the normal
						// sprite.
						continue;
					}
				}

				// Same five-and-five cycle as for frozen bubbles, on its own shared counter,
				// recoilTimerB, using the recoil sprites.
				if(this.game.bubbles[i].reversed) {
					if(!animationFrozen) {
						--recoilTimerB;
					}

					if(recoilTimerB < 0) {
						switch(this.game.bubbles[i].color) {
						case 0:
							g.drawImage(this.ballRecoilFrame0, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
							break;
						case 1:
							g.drawImage(this.ballRecoilFrame2, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
							break;
						case 2:
							g.drawImage(this.ballRecoilFrame4, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
							break;
						case 3:
							g.drawImage(this.ballRecoilFrame5, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
							break;
						case 4:
							g.drawImage(this.ballRecoilFrame1, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
							break;
						case 5:
							g.drawImage(this.ballRecoilFrame3, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
							break;
						case 6:
							g.drawImage(this.ballRecoilFrame6, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
							break;
						default:
							break;
						}

						if(recoilTimerB < -4) {
							recoilTimerB = 5;
						}
						continue;
					}
				}

				switch(this.game.bubbles[i].color) {
				case 0:
					g.drawImage(this.ballFrame0, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
					break;
				case 1:
					g.drawImage(this.ballFrame2, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					g.drawImage(this.ballFrame4, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
					break;
				case 3:
					g.drawImage(this.ballFrame5, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
					break;
				case 4:
					g.drawImage(this.ballFrame1, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
					break;
				case 5:
					g.drawImage(this.ballFrame3, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
					break;
				case 6:
					g.drawImage(this.ballFrame6, this.game.bubbles[i].x - GameLoop.originOffset, this.game.bubbles[i].y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
					break;
				default:
					break;
				}
			}
		}

		// When GameLoop.animating is true, the three-frame large sheet is used, otherwise the
		// four-frame small sheet. The clip is one frame cell placed 3 pixels up and left of the
		// sprite corner, and shifting the sheet by animStep cells selects the frame. An animStep
		// at or beyond the frame count shows an empty cell.
		if(GameLoop.animStep >= 0) {
			if(GameLoop.animating) {
				for(int i = GameLoop.popStart; i <= GameLoop.popEnd; ++i) {
					g.setClip(this.game.bubbles[i].x - GameLoop.originOffset - 3, this.game.bubbles[i].y - 3 - GameLoop.originOffset, this.explosionLargeSheet.getWidth() / 3, this.explosionLargeSheet.getHeight());
					g.drawImage(this.explosionLargeSheet, this.game.bubbles[i].x - 3 - GameLoop.originOffset - GameLoop.animStep * this.explosionLargeSheet.getWidth() / 3, this.game.bubbles[i].y - 3 - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				for(int i = GameLoop.popStart; i <= GameLoop.popEnd; ++i) {
					g.setClip(this.game.bubbles[i].x - GameLoop.originOffset - 3, this.game.bubbles[i].y - 3 - GameLoop.originOffset, this.explosionSmallSheet.getWidth() / 4, this.explosionSmallSheet.getHeight());
					g.drawImage(this.explosionSmallSheet, this.game.bubbles[i].x - 3 - GameLoop.originOffset - GameLoop.animStep * this.explosionSmallSheet.getWidth() / 4, this.game.bubbles[i].y - 3 - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// Next ball preview below the shooter
		g.setClip(1, 22, 125, 137);
		// Colour codes 0 to 6 select large-ball frames 1, 3, 5, 6, 2, 4 and 7; the unpatched frame
		// 0 is used only for the lives icons.
		switch(GameLoop.nextColor) {
		case 0:
			g.drawImage(this.bolicaFrame1, 64 - GameLoop.largeBallOffset, 90, Graphics.TOP | Graphics.LEFT);
			break;
		case 1:
			g.drawImage(this.bolicaFrame3, 64 - GameLoop.largeBallOffset, 90, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			g.drawImage(this.bolicaFrame5, 64 - GameLoop.largeBallOffset, 90, Graphics.TOP | Graphics.LEFT);
			break;
		case 3:
			g.drawImage(this.bolicaFrame6, 64 - GameLoop.largeBallOffset, 90, Graphics.TOP | Graphics.LEFT);
			break;
		case 4:
			g.drawImage(this.bolicaFrame2, 64 - GameLoop.largeBallOffset, 90, Graphics.TOP | Graphics.LEFT);
			break;
		case 5:
			g.drawImage(this.bolicaFrame4, 64 - GameLoop.largeBallOffset, 90, Graphics.TOP | Graphics.LEFT);
			break;
		case 6:
			g.drawImage(this.bolicaFrame7, 64 - GameLoop.largeBallOffset, 90, Graphics.TOP | Graphics.LEFT);
			break;
		case 20:
			g.drawImage(this.bolicaExplosionImage, 64 - GameLoop.largeBallOffset, 90, Graphics.TOP | Graphics.LEFT);
			break;
		case 21:
			g.drawImage(this.bolicaInteriorImage, 64 - GameLoop.largeBallOffset, 90, Graphics.TOP | Graphics.LEFT);
			break;
		default:
			break;
		}

		// Aim arrow from the shooter position along GameLoop.angle, 20 pixels long.
		drawAimArrow(g, GameLoop.shooterX, GameLoop.shooterY, GameLoop.angle, 20);
		// One of 8 animation directions, 45 degrees each
		int direction = (GameLoop.angle + 23) / 45;
		// Rounding to the nearest 45 degrees gives 8 from 337 degrees up, the same direction as 0.
		// Angle 90 gives 113 / 45 = 2, and angle 350 gives 8, which becomes 0.
		if(direction > 7) {
			direction = 0;
		}

		// A point 20 pixels from (64, 80): X uses the cosine of angle plus 180 and Y subtracts the
		// sine. seno and coseno are divided by 10000, and the results are cast to short.
		orbitX = (short)(64 + 20 * GameMidlet.coseno(GameLoop.angle + 180) / 10000);
		orbitY = (short)(80 - 20 * GameMidlet.seno(GameLoop.angle) / 10000);
		if(effect != null) {
			// The animation frame comes from the time since animationStart, measured against
			// GameLoop.lastFrameTime.
			effect.drawAnimation(g, direction, GameLoop.lastFrameTime - animationStart, orbitX, orbitY, false);
		}

		g.setClip(1, 22, 125, 137);
		// Drawn only while a ball is in flight, centred on its x and y by subtracting
		// originOffset.
		if(GameLoop.flyingBubble != null) {
			switch(GameLoop.flyingBubble.color) {
			case 0:
				g.drawImage(this.ballFrame0, GameLoop.flyingBubble.x - GameLoop.originOffset, GameLoop.flyingBubble.y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
				break;
			case 1:
				g.drawImage(this.ballFrame2, GameLoop.flyingBubble.x - GameLoop.originOffset, GameLoop.flyingBubble.y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
				break;
			case 2:
				g.drawImage(this.ballFrame4, GameLoop.flyingBubble.x - GameLoop.originOffset, GameLoop.flyingBubble.y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
				break;
			case 3:
				g.drawImage(this.ballFrame5, GameLoop.flyingBubble.x - GameLoop.originOffset, GameLoop.flyingBubble.y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
				break;
			case 4:
				g.drawImage(this.ballFrame1, GameLoop.flyingBubble.x - GameLoop.originOffset, GameLoop.flyingBubble.y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
				break;
			case 5:
				g.drawImage(this.ballFrame3, GameLoop.flyingBubble.x - GameLoop.originOffset, GameLoop.flyingBubble.y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
				break;
			case 6:
				g.drawImage(this.ballFrame6, GameLoop.flyingBubble.x - GameLoop.originOffset, GameLoop.flyingBubble.y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
				break;
			case 20:
				g.drawImage(this.ballExplosionImage, GameLoop.flyingBubble.x - GameLoop.originOffset, GameLoop.flyingBubble.y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
				break;
			case 21:
				g.drawImage(this.ballInteriorImage, GameLoop.flyingBubble.x - GameLoop.originOffset, GameLoop.flyingBubble.y - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
				break;
			default:
				break;
			}
		}

		// The loaded ball sits centred on (64, 80), the same centre the shooter animation is
		// placed around.
		switch(GameLoop.currentColor) {
		case 0:
			g.drawImage(this.ballFrame0, 64 - GameLoop.originOffset, 80 - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
			break;
		case 1:
			g.drawImage(this.ballFrame2, 64 - GameLoop.originOffset, 80 - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			g.drawImage(this.ballFrame4, 64 - GameLoop.originOffset, 80 - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
			break;
		case 3:
			g.drawImage(this.ballFrame5, 64 - GameLoop.originOffset, 80 - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
			break;
		case 4:
			g.drawImage(this.ballFrame1, 64 - GameLoop.originOffset, 80 - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
			break;
		case 5:
			g.drawImage(this.ballFrame3, 64 - GameLoop.originOffset, 80 - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
			break;
		case 6:
			g.drawImage(this.ballFrame6, 64 - GameLoop.originOffset, 80 - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
			break;
		case 20:
			g.drawImage(this.ballExplosionImage, 64 - GameLoop.originOffset, 80 - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
			break;
		case 21:
			g.drawImage(this.ballInteriorImage, 64 - GameLoop.originOffset, 80 - GameLoop.originOffset, Graphics.TOP | Graphics.LEFT);
			break;
		default:
			break;
		}

		// Score popup rises one pixel per frame for 20 frames
		if(popupPending) {
			// The values are captured once when the popup starts, so later changes in GameLoop do
			// not move or change it. A start at x 98 or more moves 50 pixels left, and at y 130 or
			// more moves 50 pixels up, to keep the text on screen.
			popupPending = false;
			popupTimer = 20;
			popupX = GameLoop.lastX;
			popupY = GameLoop.lastY;
			popupValue = GameLoop.roundScore;
			popupKind = (short)GameLoop.comboIndex;
			if(popupX >= 98) {
				popupX -= 50;
			}

			if(popupY >= 130) {
				popupY -= 50;
			}
		}

		// Each frame lowers popupTimer and raises the text by one pixel, so after 20 frames it
		// disappears 20 pixels above its start.
		if(popupTimer > 0) {
			--popupTimer;
			--popupY;
			if(popupKind == 0) {
				font.drawString(g, ("+" + popupValue).toCharArray(), popupX, popupY + font.lineHeight, Graphics.TOP | Graphics.LEFT);
			} else {
				// The multiplier sits one line above the points, shifted right by half the points'
				// width; popupKind 2 with value 150 draws "X2" above "+150".
				font.drawString(g, ("X" + popupKind).toCharArray(), popupX + font.measureWidth(("" + popupValue).toCharArray()) / 2, popupY, Graphics.TOP | Graphics.LEFT);
				font.drawString(g, ("+" + popupValue).toCharArray(), popupX, popupY + font.lineHeight, Graphics.TOP | Graphics.LEFT);
			}
		}

		// Icon 5 in the bottom-right corner, 2 pixels in from both edges.
		g.setClip(128 - signalWidth - 2, 160 - signalHeight - 2, signalWidth, signalHeight);
		g.drawImage(this.signalsImage, 128 - signalWidth - signalWidth * 5 - 2, 160 - signalHeight - 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Track height is 160 minus twice (icon height plus 12), because the shift binds after the
	 * additions. Bar ends are percentages of textLineCount, with the bottom capped at 100.
	 * Example: icon height 12, subState 10, 40 lines, 12 visible: track 112, top 25, bottom 55,
	 * fill from y 18 + 28 = 46 with height 30 * 112 / 100 + 1 = 34.
	 */
	private void drawScrollBar(Graphics g) {
		int trackHeight = 160 - (signalHeight + 6 + 6 << 1);
		int top = GameLoop.subState * 100 / textLineCount;
		int bottom = (GameLoop.subState + visibleLineCount) * 100 / textLineCount;
		if(bottom > 100) {
			bottom = 100;
		}

		g.setColor(15897600);
		g.setClip(0, 0, 128, 160);
		g.fillRect(116, signalHeight + 6 + top * trackHeight / 100, 4, (bottom - top) * trackHeight / 100 + 1);
		g.drawRect(116, signalHeight + 6, 4, trackHeight);
	}

	/**
	 * Fills a rectangle with tile.png and draws four nested 1-pixel borders in different colours.
	 * showSignals places icons 0 and 1 just outside the left and right edges. leftSignal and
	 * rightSignal, when not -1, choose the icon for the bottom-left and bottom-right corners
	 * inside the borders. The method returns with the clip still set to the last region it drew
	 * into.
	 */
	private void drawPanel(Graphics g, int startX, int startY, int width, int height, byte leftSignal, byte rightSignal, boolean showSignals) {
		int panelHeight = height;
		int panelWidth = width;
		int panelY = startY;
		int panelX = startX;
		g.setClip(0, 0, 128, 160);
		// One extra row and column of tiles cover a partial tile; the clip set next trims them to
		// the panel.
		int columns = width / tileImage.getWidth() + 1;
		int rows = height / tileImage.getHeight() + 1;
		g.setClip(startX, startY, width, height);

		for(int col = 0; col < columns; ++col) {
			for(int row = 0; row < rows; ++row) {
				g.drawImage(tileImage, startX + col * tileImage.getWidth(), startY + row * tileImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		}

		// Signal icons just outside the left and right edges
		if(showSignals) {
			g.setClip(panelX - signalWidth - 2, panelY + 2 + 2, signalWidth, signalHeight);
			g.drawImage(this.signalsImage, panelX - signalWidth - 2 - signalWidth * 0, panelY + 2 + 2, Graphics.TOP | Graphics.LEFT);
			g.setClip(panelX + panelWidth + 2, panelY + 2 + 2, signalWidth, signalHeight);
			g.drawImage(this.signalsImage, panelX + panelWidth + 2 - signalWidth * 1, panelY + 2 + 2, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 128, 160);
		}

		// Four nested border rectangles
		g.setColor(7867920);
		// Each border passes width and height minus 1 because drawRect covers one extra pixel.
		// After each border the rectangle shrinks by one pixel on every side.
		g.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
		++panelX;
		++panelY;
		panelWidth -= 2;
		panelHeight -= 2;
		g.setColor(15293888);
		g.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
		++panelX;
		++panelY;
		panelWidth -= 2;
		panelHeight -= 2;
		g.setColor(16772096);
		g.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
		++panelX;
		++panelY;
		panelWidth -= 2;
		panelHeight -= 2;
		g.setColor(15897600);
		g.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
		++panelX;
		++panelY;
		panelWidth -= 2;
		panelHeight -= 2;
		// After four insets the area is 4 pixels inside the outer edge: a 90 by 22 panel at (19,
		// 116) leaves 82 by 14 at (23, 120), where the corner icons are drawn.
		if(rightSignal > -1) {
			g.setClip(panelX + panelWidth - signalWidth, panelY + panelHeight - signalHeight, signalWidth, signalHeight);
			g.drawImage(this.signalsImage, panelX + panelWidth - signalWidth - signalWidth * rightSignal, panelY + panelHeight - signalHeight, Graphics.TOP | Graphics.LEFT);
		}

		if(leftSignal > -1) {
			g.setClip(panelX, panelY + panelHeight - signalHeight, signalWidth, signalHeight);
			g.drawImage(this.signalsImage, panelX - signalWidth * leftSignal, panelY + panelHeight - signalHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The base points lie 5 pixels either side of the centre, at right angles to the aim. Black
	 * lines from both base points to each step along the axis, up to length minus 3, fill a
	 * triangle. White lines then join the tip, at full length, to both base points. seno and
	 * coseno are divided by 10000.
	 */
	private static void drawAimArrow(Graphics g, int centerX, int centerY, int angle, int length) {
		int leftX = centerX + 5 * GameMidlet.coseno(angle + 90) / 10000;
		int leftY = centerY + 5 * GameMidlet.seno(angle + 90) / 10000;
		int rightX = centerX + 5 * GameMidlet.coseno(angle - 90) / 10000;
		int rightY = centerY + 5 * GameMidlet.seno(angle - 90) / 10000;
		g.setColor(0, 0, 0);
		for(int i = 0; i < length - 2; ++i) {
			g.drawLine(leftX, leftY, centerX + i * GameMidlet.coseno(angle) / 10000, centerY + i * GameMidlet.seno(angle) / 10000);
			g.drawLine(rightX, rightY, centerX + i * GameMidlet.coseno(angle) / 10000, centerY + i * GameMidlet.seno(angle) / 10000);
		}

		int tipX = centerX + length * GameMidlet.coseno(angle) / 10000;
		int tipY = centerY + length * GameMidlet.seno(angle) / 10000;
		g.setColor(255, 255, 255);
		g.drawLine(tipX, tipY, leftX, leftY);
		g.drawLine(tipX, tipY, rightX, rightY);
	}

	/**
	 * Sets a flag for each handled key and never clears one; flags stay set until clearKeys runs,
	 * either directly or from an armed keyReleased. The negative codes are device codes for the
	 * soft, fire and direction keys. Keys 2, 4, 6 and 8 also set the matching direction flags, and
	 * key 5 sets fire, so the game sees one input for both.
	 */
	public final void keyPressed(int keyCode) {
		switch(keyCode) {
			case -7:
				this.softRightPressed = true;
				return;
			case -6:
				this.softLeftPressed = true;
				return;
			case -5:
				this.fireKeyPressed = true;
				return;
			case -4:
				this.rightKeyPressed = true;
				return;
			case -3:
				this.leftKeyPressed = true;
				return;
			case -2:
				this.downKeyPressed = true;
				return;
			case -1:
				this.upKeyPressed = true;
				return;
			case KEY_POUND:
				return;
			case KEY_STAR:
				return;
			case KEY_NUM0:
				return;
			case KEY_NUM1:
				return;
			case KEY_NUM2:
				this.upKeyPressed = true;
				this.key2Pressed = true;
				return;
			case KEY_NUM3:
				this.key3Pressed = true;
				return;
			case KEY_NUM4:
				this.leftKeyPressed = true;
				this.key4Pressed = true;
				return;
			case KEY_NUM5:
				this.fireKeyPressed = true;
				return;
			case KEY_NUM6:
				this.rightKeyPressed = true;
				this.key6Pressed = true;
				return;
			case KEY_NUM7:
				this.key7Pressed = true;
				return;
			case KEY_NUM8:
				this.downKeyPressed = true;
				this.key8Pressed = true;
				return;
			case KEY_NUM9:
				this.key9Pressed = true;
				return;
			default:
				return;
		}
	}

	/**
	 * Releasing any key clears every flag, not just that key's, and only while armed.
	 */
	public final void keyReleased(int keyCode) {
		if(!this.keyReleaseArmed) {
			return;
		} else {
			this.clearKeys();
		}
	}

	public final void enableKeyRelease() {
		this.keyReleaseArmed = true;
	}

	public final void disableKeyRelease() {
		this.keyReleaseArmed = false;
	}

	/**
	 * Resets every flag that keyPressed can set.
	 */
	public final void clearKeys() {
		this.upKeyPressed = false;
		this.key2Pressed = false;
		this.key3Pressed = false;
		this.leftKeyPressed = false;
		this.key4Pressed = false;
		this.fireKeyPressed = false;
		this.rightKeyPressed = false;
		this.key6Pressed = false;
		this.key7Pressed = false;
		this.downKeyPressed = false;
		this.key8Pressed = false;
		this.key9Pressed = false;
		this.softLeftPressed = false;
		this.softRightPressed = false;
		this.fireKeyPressed = false;
		this.leftKeyPressed = false;
		this.rightKeyPressed = false;
		this.upKeyPressed = false;
		this.downKeyPressed = false;
	}

	private Image loadImage(String filename) {
		return this.resources.readImage(filename);
	}

	/**
	 * Counts the wrapped lines of text at 116 minus the icon width minus 6 pixels, and how many
	 * lines fit in 160 minus twice (6 plus the icon height) minus 6. It needs the icon size from
	 * stage 1 and the text from loadLanguage.
	 */
	private static void layoutText(String text) {
		textLineCount = (short)GameCanvas.font.wrapLines(text.toCharArray(), 116 - signalWidth - 6).length;
		visibleLineCount = (short)font.linesFor(160 - (6 + signalHeight << 1) - 6);
	}

	/**
	 * Must run after each loadLanguage call, before the how-to-play page is painted.
	 */
	public final void layoutHowToPlayText() {
		layoutText(this.howToPlayText);
	}

	/**
	 * Must run after each loadLanguage call, before the help page is painted.
	 */
	public final void layoutHelpText() {
		layoutText(this.helpText);
	}

	/**
	 * Levels 1 to 16 are named group-stage, four stages per group, so level 6 becomes "2-2". Any
	 * other level gives null, and drawGameField calls toCharArray on the result, so GameLoop.level
	 * must be 1 to 16 whenever the field is drawn.
	 */
	private String getLevelName() {
		String name = null;
		switch(GameLoop.level) {
		case 1:
			name = "1-1";
			break;
		case 2:
			name = "1-2";
			break;
		case 3:
			name = "1-3";
			break;
		case 4:
			name = "1-4";
			break;
		case 5:
			name = "2-1";
			break;
		case 6:
			name = "2-2";
			break;
		case 7:
			name = "2-3";
			break;
		case 8:
			name = "2-4";
			break;
		case 9:
			name = "3-1";
			break;
		case 10:
			name = "3-2";
			break;
		case 11:
			name = "3-3";
			break;
		case 12:
			name = "3-4";
			break;
		case 13:
			name = "4-1";
			break;
		case 14:
			name = "4-2";
			break;
		case 15:
			name = "4-3";
			break;
		case 16:
			name = "4-4";
			break;
		default:
			break;
		}

		return name;
	}

	public final void hideNotify() {
		// Called when the app goes to background — delegate to MIDlet pause
		this.game.midlet.pauseApp();
	}

	/**
	 * Reads a language file as lines and splits it into screen texts at lines starting with "#".
	 * Index 0 is skipped. List sections are counted up to the next "#" line, and each single-line
	 * section is followed by one separator. The order is pause items, toggle labels, how-to-play,
	 * help, play menu, main menu, language names, one skipped single-line section, dialog lines,
	 * loading text, new-game text, labels, prompt and messages.
	 */
	public final void loadLanguage(int langIdx) {
		String filename = "";
		// Indices 0 to 3 choose the file; any other value leaves the name empty.
		switch(langIdx) {
		case 0:
			filename = "idiomaESP.lng";
			break;
		case 1:
			filename = "idiomaENG.lng";
			break;
		case 2:
			filename = "idiomaFRA.lng";
			break;
		case 3:
			filename = "idiomaALE.lng";
			break;
		default:
			break;
		}

		String[] lines = ResourceUtil.readStrings(ResourceUtil.openStream("/" + filename), 54);

		// Sections are separated by lines starting with "#"
		int count = 0;
		// Counting stops at the first "#" line or at the end. Lines [header, A, B, #, ...] give
		// count 2, and the next section starts at index 1 + 3 = 4.
		for(int i = 1; i < lines.length && !lines[i].startsWith("#"); ++i) {
			++count;
		}
		this.pauseMenuItems = new String[count];
		int index = 0;
		for(int i = 1; i < 1 + count; ++i) {
			this.pauseMenuItems[index] = lines[i];
			++index;
		}

		int start = 1 + (count + 1);
		count = 0;
		for(int i = start; i < lines.length && !lines[i].startsWith("#"); ++i) {
			++count;
		}
		this.toggleLabels = new String[count];
		index = 0;
		for(int i = start; i < start + count; ++i) {
			this.toggleLabels[index] = lines[i];
			++index;
		}

		start += count + 1;
		// A single-line section is its text line plus a separator, so the index moves by 2.
		this.howToPlayText = lines[start];
		start += 2;
		this.helpText = lines[start];
		// Every "$SRL$" marker in the help text is handed to ResourceUtil.replace together with a
		// fixed string.
		this.helpText = ResourceUtil.replace(this.helpText, "$SRL$", "LQSEK5001");
		start += 2;

		count = 0;
		for(int i = start; i < lines.length && !lines[i].startsWith("#"); ++i) {
			++count;
		}
		this.playMenuItems = new String[count];
		index = 0;
		for(int i = start; i < start + count; ++i) {
			this.playMenuItems[index] = lines[i];
			++index;
		}

		start += count + 1;
		count = 0;
		for(int i = start; i < lines.length && !lines[i].startsWith("#"); ++i) {
			++count;
		}
		this.mainMenuItems = new String[count];
		index = 0;
		for(int i = start; i < start + count; ++i) {
			this.mainMenuItems[index] = lines[i];
			++index;
		}

		start += count + 1;
		count = 0;
		for(int i = start; i < lines.length && !lines[i].startsWith("#"); ++i) {
			++count;
		}
		this.languageNames = new String[count];
		index = 0;
		for(int i = start; i < start + count; ++i) {
			this.languageNames[index] = lines[i];
			++index;
		}

		start += count + 1;
		// Skips one single-line section and its separator after the language names; that text is
		// not stored.
		start += 2;
		count = 0;
		for(int i = start; i < lines.length && !lines[i].startsWith("#"); ++i) {
			++count;
		}
		dialogLines = new String[count];
		index = 0;
		for(int i = start; i < start + count; ++i) {
			dialogLines[index] = lines[i];
			++index;
		}

		start += count + 1;
		// Until this is set, drawLoadingBar draws nothing.
		loadingText = lines[start];
		start += 2;
		newGameConfirmText = lines[start];
		start += 2;

		count = 0;
		for(int i = start; i < lines.length && !lines[i].startsWith("#"); ++i) {
			++count;
		}
		labels = new String[count];
		index = 0;
		for(int i = start; i < start + count; ++i) {
			labels[index] = lines[i];
			++index;
		}

		start += count + 1;
		promptText = lines[start];
		start += 2;

		count = 0;
		for(int i = start; i < lines.length && !lines[i].startsWith("#"); ++i) {
			++count;
		}
		// The last section runs to the next "#" line or the end of the file.
		messages = new String[count];
		index = 0;
		for(int i = start; i < start + count; ++i) {
			messages[index] = lines[i];
			++index;
		}
	}

}
