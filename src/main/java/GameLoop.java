/*
 * Runs the game's single update thread: each frame of about 70 ms it starts or stops the menu
 * music, advances a numeric state machine in updateState, repaints the canvas synchronously and
 * sleeps out the rest of the frame. During play (state 6), updateGame feeds new bubbles onto a
 * path-following queue held in the packed bubbles array, lower indexes at the rear. It aims and
 * fires a bubble, snaps it into the queue, pops runs of three or more of one color, and closes the
 * gaps that are left. Most state is public and static, and screen changes are driven by key flags
 * latched on the canvas. Language, progress and ranking are read by loadRecords and written back
 * by saveRecords as one delimited string in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

// O loop principal do jogo é gerenciado por uma Thread que roda indefinidamente
// durante a execução do MIDlet. A Thread chama métodos de atualização de estado,
// e lida com transições de estado do jogo (menu, jogo, game over)

public final class GameLoop implements Runnable
{

    /**
     * Cleared only by the exit state 5; the loop in run then ends and the MIDlet is destroyed.
     */
    public boolean running;

    public GameMidlet midlet;
    public GameCanvas canvas;

    // Bolhas da fila que percorre o caminho
    public PathWalker[] bubbles = new PathWalker[100];
    
    /**
     * Colors the feeder may draw once the level's bubble quota is reached. It is sized from
     * paletteSize when the object is built. loadLevel fills its first colorCount slots with
     * 0..colorCount-1, and refreshPalette rewrites it with the colors still queued.
     */
    public int[] availableColors = new int[paletteSize];

    /**
     * One shared generator seeded from the clock, used for colors, special bubbles and the freeze
     * and reverse rolls.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Start time of the current frame, set just before updateState; run uses it both for frame
     * pacing and for the long-frame check.
     */
    public static long lastFrameTime = 0;
    
    private Thread loopThread;

    /**
     * Target frame length in milliseconds. The freeze, reverse, pause and back-up timers also
     * subtract it once per frame, so they count game time as if every frame lasted exactly this
     * long.
     */
    private static final int MILLIS_PER_FRAME = 70; // Velocidade (Qtdade de ms por frame)	
    
    /**
     * Numeric screen code dispatched by updateState. Examples: 1 is the main menu, 6 play, 7 or 27
     * the pause menu, 15 level cleared, 16 a life lost, 18 game over and 19 name entry.
     */
    public static int state;
    /**
     * Frame countdown shared by the timed screens 16, 18, 23 and 31, each of which decrements it
     * once per frame.
     */
    public static int timer = 0;
    
    /**
     * Per-screen cursor: the highlighted item in menus, the first shown line in scrolling text, or
     * the letter slot in name entry. Screens set it on entry, and leaving a screen often puts it
     * back on the item that opened it.
     */
    public static int subState = 0;

    // Entrada de código ativa no menu de pausa
    private static boolean codeEntryActive = false;
    
    /**
     * True while one queued bubble carries the frozen flag; set by a 1-in-2000 roll per play frame
     * and cleared when freezeTimer runs out.
     */
    public static boolean freezeActive = false;
    /**
     * Remaining freeze time in ms; starting at 11000 and losing 70 per frame, it lasts 158 frames.
     */
    private static short freezeTimer;
    /**
     * Set to 2000 ms when a frozen bubble is popped; while it is positive the queue does not move
     * forward and no new freeze is rolled.
     */
    private static short pauseTimer = 0;
    /**
     * True while one queued bubble carries the reversed flag; set by a 1-in-6000 roll per play
     * frame and cleared when reverseTimer runs out.
     */
    public static boolean reverseActive = false;
    private static short reverseTimer;
    /**
     * Set to 2000 ms when a reversed bubble is popped; while it is positive the queue runs
     * backwards, no new bubbles are fed and no new reverse is rolled.
     */
    private static short backUpTimer = 0;
    public static boolean soundEnabled;
    /**
     * Both flags come from digit codes typed in the pause menu and are reset each time that menu
     * opens; infiniteLives skips the life decrement in state 16, levelSkipUnlocked lets key 9 end
     * the level.
     */
    private static boolean infiniteLives = false;
    private static boolean levelSkipUnlocked = false;
    /**
     * Distance passed to PathWalker.advance for normal queue motion; every level branch in
     * loadLevel sets it to 1.
     */
    private static int stepSize = 1;
    /**
     * Number of colors the level uses: 4, 5, 6 or 7 for each group of four levels. loadLevel
     * copies it into paletteSize.
     */
    public static int colorCount = 4;
    /**
     * Count of valid colors for randomColor; equals colorCount after loadLevel and shrinks to the
     * colors still in the queue once all rows are fed.
     */
    public static int paletteSize = 10;
    /**
     * Fixed at paletteSize's starting value of 10, so refreshPalette can size its table after
     * paletteSize has shrunk; queued colors index that table, so they must stay below 10.
     */
    private static final int paletteCap = paletteSize;
    /**
     * Bubbles fed into the queue this level, compared with levelBubbleLimit; a back-up that pushes
     * a bubble off the path start decrements it, so that bubble is fed again.
     */
    private static int rowsAdded = 0;
    /**
     * Launch center, set to the middle of a 128 by 160 area in loadLevel.
     */
    public static int shooterX;
    public static int shooterY;
    /**
     * Distance from the shooter center at which a fired bubble appears.
     */
    private static int launchOffset = 10;
    /**
     * Aim in degrees, kept in 0..359 by rotateAim; 270 at level start.
     */
    public static int angle;
    /**
     * Angle captured at launch, so the bubble in flight keeps its heading while the player keeps
     * aiming.
     */
    private static int lastAngle;
    /**
     * True when no bubble is in flight; fireBubble needs it, and it is set again when the flying
     * bubble lands or leaves the area.
     */
    private static boolean readyToShoot;
    /**
     * Bubble in flight, or null; updateFlyingBubble moves it each frame and nulls it on landing or
     * leaving the area.
     */
    public static PathWalker flyingBubble = null;
    /**
     * Queue index of the first bubble the flying bubble touched, written by findCollision.
     */
    private static int hitIndex = 0;
    /**
     * Index found by canMerge of a bubble whose rear gap should close; settleAt pulls the queue
     * back from there.
     */
    private static int mergeIndex = 0;
    /**
     * Inclusive bounds of the same-color run found by findSameColorGroup.
     */
    private static int groupStart = 0;
    private static int groupEnd = 0;
    /**
     * Color of the loaded bubble and of the waiting one. Besides palette colors, 20 marks an
     * explosive bubble and 21 a bonus bubble.
     */
    public static int currentColor = 0;
    public static int nextColor = 0;
    /**
     * Color the next bonus bubble turns into; fireBubble copies it into each fired bubble's
     * bonusColor, and it keeps its last value when no bonus is rolled.
     */
    public static int bonusType = 0;
    /**
     * Chance denominators for rollSpecialBubble: 1 in 30 for explosive, then 1 in 40 for bonus.
     */
    private static int explosiveChance = 30;
    private static int bonusChance = 40;
    /**
     * Current frame of the pop animation, -1 when none; popStart and popEnd give the queue range
     * being drawn.
     */
    public static int animStep = -1;
    public static int popStart = 0;
    public static int popEnd = 0;
    public static boolean animating = false;
    /**
     * Delay between pop animation frames; the loop thread sleeps through them, so play halts while
     * a pop plays.
     */
    private static final int POP_ANIM_FRAME_TIME = 100;
    /**
     * Movement schedule: each entry is one play frame, and only frames whose entry is positive
     * move the queue.
     */
    private static int[] firePattern = new int[10];
    private static int patternIndex = 0;
    /**
     * Number of bubbles fed before the feeder stops; the level is cleared when the queue then
     * empties.
     */
    public static int levelBubbleLimit = 10;
    /**
     * Set by popGroup so the next resolveChains call makes at least one pass after an explosion.
     */
    private boolean matchPending = false;
    private boolean dropPending = false;
    /**
     * Set by the first fire press and consumed on the next call, so a bubble leaves one frame
     * after the key.
     */
    public static boolean shooting = false;
    /**
     * -1 until a language is chosen; savedLanguageIndex holds the previous choice so cancelling
     * the language menu can restore it.
     */
    public static int languageIndex;
    public static int savedLanguageIndex;
    /**
     * Current level 1..16; loadLevel briefly overwrites it with a map number and restores it.
     */
    public static int level;

    /**
     * savedLives holds the value read from storage, for comparison with lives in updateSaveFlag.
     */
    public static byte lives;
    public static byte savedLives;
    public static int score = 0;
    /**
     * Time the logo screen blocks the loop thread, in ms.
     */
    public static int logoMillis = 2 * 1000;
    /**
     * Sound setting from before the options or pause menu opened; cancelling the sound screen
     * restores it.
     */
    public static boolean soundBackup;
    /**
     * Points gathered over one resolveChains call, or by one explosion, before they are added to
     * score; a short, so it wraps above 32767.
     */
    public static short roundScore = 0;
    /**
     * Number of pops so far in one resolveChains call, minus one; each chained pop after the first
     * adds 100 points.
     */
    public static byte comboIndex = 0;
    /**
     * True when stored progress is level 1 with 3 lives; the main menu then starts play directly
     * instead of offering continue or new game.
     */
    public static boolean startNewGame = false;
    /**
     * Path position of the front bubble of the last removed range; the bubbles placed after a
     * level clear start there.
     */
    public static short lastPopIndex;
    /**
     * Bubbles added by advanceDrop after a level clear.
     */
    public static short dropCount;
    public static byte introPage;
    /**
     * 20 points per bubble added by advanceDrop, paid into score when the player confirms state
     * 15.
     */
    public static short roundBonus;
    /**
     * Where the score popup appears: the first popped bubble, or the landing point of an
     * explosive.
     */
    public static short lastX;
    public static short lastY;
    /**
     * Set while the front bubble's pathIndex is past GameMidlet.CASI_FINAL.
     */
    public static boolean dangerZone = false;
    /**
     * Toggled every 5 frames by state 31.
     */
    public static boolean blinkOn;
    /**
     * Five-entry ranking kept in ascending order of score, with index 4 the highest.
     */
    public static String[] highNames;
    public static int[] highScores;
    /**
     * Slot found by qualifiesForHighScore and filled by insertHighScore.
     */
    public static int insertRank;
    public static int savedLevel;
    /**
     * Set after a merge in resolveChains; the next overlong play frame clears it instead of
     * pausing the app.
     */
    private static boolean pauseSkipped;
    public static int largeBallSize;
    public static int largeBallOffset;
    /**
     * collisionRadius sets the reach of isTouching, scaled by how far apart two bubbles are in the
     * queue.
     */
    public static int collisionRadius;
    public static int originOffset;
    /**
     * Squared distance at or below which bubblesOverlap reports contact.
     */
    public static int collisionRadiusSq;

    /**
     * Digits typed while codeEntryActive; compared as a whole when a pause menu item is confirmed.
     */
    private String codeText = "";
    /**
     * Digit codes matched in the pause menu: the first grants infinite lives, the second unlocks
     * key 9.
     */
    private static final String endlessLivesCode = "843274634";
    private static final String levelSkipCode = "72727726822";


    /**
     * Builds the canvas with a back reference to this loop and prepares the thread; nothing runs
     * until startLoop.
     */
    public GameLoop(GameMidlet gameMidlet)
    {
        midlet = gameMidlet;
        canvas = new GameCanvas(this);

        loopThread = new Thread(this);
    }

    public final void startLoop()
    {
        loopThread.start();
    }

    /**
     * Per frame: match the music to the state, run one updateState step, pause on an overlong play
     * frame, paint synchronously, then sleep out the 70 ms budget.
     */
    public final void run()
    {
        lastFrameTime = 0;
        
        running = true;

        while ( running )
        {
            // A música de fundo toca nas telas de menu e para durante a partida
            
            if (soundEnabled) {
            	// Music plays on the main menu, the sound options, the play menu, the story, the
            	// ranking, and the how-to screen when it was opened from the main menu. Any other
            	// state stops it, and so does sound being off.
            	if ((state == 1) || 
            			(state == 10) || 
            			(state == 9) || 
            			(state == 4) || 
            			((state == 3) && (GameCanvas.howToPlayReturnState == 1)) || 
            			(state == 12)) {
            		
                    if (GameCanvas.soundPlayer != null)
                    {
                        // Checked so a running track is not restarted every frame.
                        if (!GameCanvas.soundPlayer.isStarted(GameCanvas.mainMusicId))
                        {
                            GameCanvas.soundPlayer.play(GameCanvas.mainMusicId);
                        }
                    }
            	} else {
                    if (GameCanvas.soundPlayer != null)
                    {
                        GameCanvas.soundPlayer.stop(GameCanvas.mainMusicId);
                    }            		
            	}
            } else {
                if (GameCanvas.soundPlayer != null)
                {
                    GameCanvas.soundPlayer.stop(GameCanvas.mainMusicId);
                }            	
            }
            
            // Taken before updateState, so blocking work inside it, such as pop animations and
            // settle loops, counts toward the frame time measured below.
            lastFrameTime = System.currentTimeMillis();

            updateState();
            
            // Pausa o aplicativo quando um quadro da partida demora 12 segundos ou mais
            if ((state == 6))
            {
                // This interval includes all of updateState. One such frame after a merge is
                // forgiven through pauseSkipped, which is reset once used.
                long millis = System.currentTimeMillis();
                if (millis - lastFrameTime >= 12000L)
                {
                	if (!pauseSkipped) {
                        midlet.pauseApp();
                	} else {
                		pauseSkipped = false;
                	}
                	
                }
            }            

            // serviceRepaints waits until painting is done, so the sleep below starts after the
            // frame is on screen.
            canvas.repaint();
            canvas.serviceRepaints();

            long now = System.currentTimeMillis();
            
            // Example: update and paint take 30 ms, so the thread sleeps 40 ms; at 70 ms or more
            // it still sleeps 5 ms.
            long elapsed = now - lastFrameTime;
            
            if ( elapsed<MILLIS_PER_FRAME )
            {
                sleep( MILLIS_PER_FRAME - (int)(now-lastFrameTime) );
            }
            else
            {
                sleep( 5 );
            }
        }

        // Reached only after state 5 clears running.
        midlet.notifyDestroyed();
    }
    
    /**
     * Interrupts are ignored; an interrupted sleep simply ends early.
     */
    private static void sleep(int millis)
    {
        try
        {
            Thread.sleep( millis );
        }
        catch (InterruptedException e) { }
    }    

    /**
     * Cases either set state themselves and return, or set nextState and break to the shared
     * assignment at the end. Returning without either leaves the screen unchanged for another
     * frame.
     */
    private void updateState()
    {

        byte nextState = -1;

        switch (state)
        {
            // Menu principal
            case 1:
            {
                // Soft-left or fire confirms the highlighted item, and soft-right alone jumps to
                // exit. Otherwise left and right move the cursor.
                if (!canvas.softLeftPressed && !canvas.fireKeyPressed)
                {
                    if (canvas.softRightPressed)
                    {
                        subState = 0;
                        nextState = 5;
                        break;
                    }

                    moveMainMenu();
                    return;
                }

                // Key flags stay latched until code clears them, so each confirm is cleared here
                // to act only once.
                canvas.softLeftPressed = false;
                canvas.fireKeyPressed = false;

                switch (subState)
                {
                    // JOGAR
                    case 0: 
                        // Jogador começa um jogo novo
                        if (startNewGame) {

                            // Para a música de fundo
                            if (soundEnabled && (GameCanvas.soundPlayer != null)) {
                                GameCanvas.soundPlayer.stop(GameCanvas.mainMusicId);
                            }

                            // Reached when startNewGame is set, meaning stored progress is level 1
                            // with 3 lives: there is nothing to continue, so play starts at once
                            // through the intro pages.
                            score = 0;
                            lives = 3;

                            // The level is built here and built again by state 30 when the intro
                            // ends.
                            canvas.loadPlayResources();
                            state = 20;

                            loadLevel();

                            timer = 20;

                            // Resource groups held for the intro pages; state 30 unloads the same
                            // three.
                            canvas.loadResources(26);
                            canvas.loadResources(27);
                            canvas.loadResources(29);

                            introPage = 1;

                            nextState = 30;
                            break;
                        }

                        // Otherwise the continue-or-new-game menu opens, and its back key returns
                        // to the main menu.
                        subState = 0;
                        GameCanvas.playMenuReturnState = 1;
                        nextState = 9;
                        break;

                    case 1:
                        subState = 0;
                        GameCanvas.soundReturnState = 1;

                        // Lembra se o som estava ligado antes da tela de opções
                        soundBackup = soundEnabled;
                        nextState = 10;
                        break;

                    case 2: 
                        // The old language is kept for cancel, and the cursor starts on the
                        // current one.
                        savedLanguageIndex = languageIndex;
                        GameCanvas.languageReturnState = 1;
                        subState = languageIndex;                            
                        nextState = 11;
                        break;

                    case 3: 
                        subState = 0;                            
                        GameCanvas.rankingReturnState = 1;
                        nextState = 12;
                        break;

                    case 4: 
                        // The how-to text is laid out before its screen shows;
                        // howToPlayReturnState tells case 3 where to go back.
                        subState = 0;
                        GameCanvas.howToPlayReturnState = 1;
                        canvas.layoutHowToPlayText();
                        nextState = 3;
                        break;

                    case 5: 
                        subState = 0;
                        GameCanvas.helpReturnState = 1;
                        canvas.layoutHelpText();
                        nextState = 4;
                        break;

                    // SAIR
                    case 6:
                        subState = 0;
                        nextState = 5;
                        break;

                    default: 
                        return;
                }

                state = nextState;
                return;
            }

            // Tela de texto com rolagem, volta ao estado guardado
            case 3:
            {
            	if (canvas.softRightPressed)
                {
                    canvas.softRightPressed = false;

                    // subState 4 puts the main menu cursor back on the how-to item; returning to
                    // the pause menu starts on its first item instead.
                    subState = 4;
                    state = GameCanvas.howToPlayReturnState;

                    if (state == 7)
                    {
                        subState = 0;                        
                    }

                    canvas.clearKeys();

                    return;
                }

            	moveCursorVertical();
                return;
            }

            // Tela de história com rolagem, volta ao estado guardado
            case 4:
            {
                if (canvas.softRightPressed)
                {
                    canvas.softRightPressed = false;

                    // The cursor returns to the main menu's help item, 5.
                    subState = 5;
                    state = GameCanvas.helpReturnState;

                    canvas.clearKeys();
                    
                    return;
                }

                moveCursorVertical();
                
                return;
            }

            // Sair
            case 5:
                // Ending the loop lets run reach notifyDestroyed.
                running = false;
                canvas.unloadResources(24);
                return;

            // Partida em andamento
        	case 6:
        	{
                // Opening the pause menu clears code entry and both unlocked codes, so a code only
                // lasts until the next pause.
                if (canvas.softRightPressed)
                {
                    canvas.softRightPressed = false;

                    // Abre o menu de pausa
                    subState = 0;
                    canvas.loadMenuResources();
                    canvas.disableKeyRelease();
                    soundBackup = soundEnabled;
                    codeEntryActive = false;
                    infiniteLives = false;
                    levelSkipUnlocked = false;
                    codeText = "";

                    nextState = 7;
                    break;
                }
                
                // Level skip copies the clear sequence of checkLevelState. Levels 4, 8 and 12 go
                // through the 40-frame blink of state 31 and the others go straight to 15. Two
                // bubbles are placed at lastPopIndex for advanceDrop to build on.
                if (canvas.key9Pressed) {
                	
                	canvas.key9Pressed = false;
                	
                	if (levelSkipUnlocked) { 

                    	if ((level == 4) || (level == 8) || (level == 12)) {
                    		timer = 40;
                    		state = 31;   
                    	}
                    	
                        canvas.disableKeyRelease();

                        GameCanvas.animationFrozen = true;
                        if (state != 31) state = 15;

                        roundBonus = 0;
                        dropCount = 0;

                        PathWalker b1 = new PathWalker((short) 1, (short) 0);
                        b1.advance(lastPopIndex);
                        insertBubble(b1, 0);

                        PathWalker b2 = new PathWalker((short) 1, (short) 0);
                        b2.advance(lastPopIndex);
                        insertBubble(b2, 0);

                        // Pushes bubbles from index 1 forward until bubbles 0 and 1 no longer
                        // overlap.
                        while (bubblesOverlap(bubbles[0], bubbles[1]))
                        {
                            moveBubblesFrom(1, stepSize);
                        }                		
                        return;
                	}
                	
                	return;
                	
                }

                updateGame();
            	return;
        	}
            	
            // Menu de pausa
            case 7:
            case 27:
            {
                // Soft-right resumes play; other keys go to movePauseMenu, which also collects
                // code digits.
                if (!canvas.softLeftPressed && !canvas.fireKeyPressed)
                {
                    if (canvas.softRightPressed)
                    {
                        // Volta para a partida
                        state = 6;
                        canvas.enableKeyRelease();
                        subState = 0;
                        canvas.softRightPressed = false;
                        return;
                    }

                    movePauseMenu();
                    return;
                }

                canvas.softLeftPressed = false;
                canvas.fireKeyPressed = false;
                
                // A typed code is checked whichever item is confirmed; a match only sets its flag,
                // and the item then acts as usual.
                if (codeEntryActive) {
                
                    if (codeText.compareTo(endlessLivesCode) == 0)
                    {
                        infiniteLives = true;
                    }
                    else if (codeText.compareTo(levelSkipCode) == 0)
                    {
                        levelSkipUnlocked = true;
                    }
                }
                
                // Item 1, sound, has no confirm action; movePauseMenu toggles it with left and
                // right.
                switch (subState)
                {

                    case 0: // Volta para a partida
                        state = 6;
                        canvas.enableKeyRelease();
                        break;
                        
                    case 2: // Como jogar
                        GameCanvas.howToPlayReturnState = 7;
                        subState = 0;                            
                        canvas.layoutHowToPlayText();
                        state = 3;
                        break;
                        
                    case 3: // Sair para o menu principal
                        // updateSaveFlag leaves startNewGame false, so leaving play goes to state
                        // 8, which saves progress.
                        updateSaveFlag();
                        if (!startNewGame) {
                            state = 8;
                            break;
                        }
                        canvas.unloadAll();
                        canvas.loadMenuResources();
                        subState = 0;
                        state = 1;
                        break;

                    default:
                        break;
                }
               
                canvas.clearKeys();
                
                return;
            }

            // Salva e volta ao menu principal
            case 8:
            {
            	// Play assets are dropped and menu assets reloaded before level, lives, score and
            	// ranking are saved.
            	canvas.unloadAll();
            	canvas.loadMenuResources();
                saveRecords();
                
            	subState = 0;
                nextState = 1;
            	break;
            }

            // Menu de jogar: continuar ou novo jogo
        	case 9:
            {
                // Continue (0) rebuilds the current level and resumes play directly; new game (1)
                // asks for confirmation in state 24.
                if (!canvas.softLeftPressed && !canvas.fireKeyPressed)
                {
                    if (canvas.softRightPressed)
                    {
                        canvas.softRightPressed = false;
                        subState = 0;
                        nextState = GameCanvas.playMenuReturnState;
                        break;
                    }

                    movePlayMenu();
                    return;
                }

                canvas.softLeftPressed = false;
                canvas.fireKeyPressed = false;

                switch (subState)
                {
                    case 0: // Continuar
                        // Para a música de fundo
                        if (soundEnabled && (GameCanvas.soundPlayer != null)) {
                            GameCanvas.soundPlayer.stop(GameCanvas.mainMusicId);
                        }

                        // level still holds the stored value, so the saved level restarts from its
                        // beginning with an empty queue.
                        loadLevel();

                        canvas.enableKeyRelease();
                        canvas.loadPlayResources();
                        nextState = 6;
                        break;

                    case 1: // Confirmação de novo jogo
                        nextState = 24;
                        break;
                        
                    default:
                        return;

                }

                state = nextState;
                
                return;
            }
                    
            // Opções de som
            case 10:
            {
                // Left or right toggles sound immediately; soft-right restores the value from
                // before the screen, and confirm keeps the new one.
                if (!canvas.softLeftPressed && !canvas.fireKeyPressed)
                {
                    if (canvas.softRightPressed)
                    {
                        // Volta ao menu descartando a alteração
                        canvas.softRightPressed = false;
                        soundEnabled = soundBackup;

                        subState = 1;
                        nextState = GameCanvas.soundReturnState;
                        break;
                    }

                    toggleSoundChoice();
                    return;
                }

                canvas.softLeftPressed = false;
                canvas.fireKeyPressed = false;

                // subState 1 puts the return cursor on the sound item.
                subState = 1;
                nextState = GameCanvas.soundReturnState;
                break;
            }

            // Escolha de idioma
            case 11:
            {
                // moveLanguageMenu writes languageIndex as the cursor moves; cancel restores
                // savedLanguageIndex, and confirm loads the strings for the chosen language.
                if (!canvas.softLeftPressed && !canvas.fireKeyPressed)
                {
                    if (canvas.softRightPressed)
                    {
                        canvas.softRightPressed = false;
                        languageIndex = savedLanguageIndex;
                        subState = 2;
                        nextState = GameCanvas.languageReturnState;
                        break;
                    }

                    moveLanguageMenu();
                    return;
                }

                canvas.softLeftPressed = false;
                canvas.fireKeyPressed = false;

                subState = 2;
                canvas.loadLanguage(languageIndex);
                nextState = GameCanvas.languageReturnState;
                break;
            }

            // The ranking screen only waits for soft-right, then returns with the cursor on item
            // 3.
            case 12:
            {
                if (canvas.softRightPressed)
                {
                    canvas.softRightPressed = false;
                    subState = 3;
                    state = GameCanvas.rankingReturnState;
                    canvas.clearKeys();
                    return;
                }
                return;
            }

            // Primeira escolha de idioma
            case 13:
            {
                // The first-run language choice has no cancel. Confirming turns sound on and
                // saves, which creates the record store, before the sound prompt of state 22.
                if (!canvas.softLeftPressed && !canvas.fireKeyPressed)
                {
                    moveLanguageMenu();
                    return;
                }

                canvas.softLeftPressed = false;
                canvas.fireKeyPressed = false;

                soundEnabled = true;
                canvas.loadLanguage(languageIndex);
                subState = 0;
                saveRecords();
                state = 22;
                canvas.clearKeys();
                return;
            }

            // Carrega o idioma salvo ou pede a escolha
            case 14:
            {
            	// loadRecords leaves -1 when the store was empty, so a first run asks for a
            	// language with the cursor on language 0.
            	if (languageIndex != -1) 
        		{
	                subState = 0;

                    canvas.loadLanguage(languageIndex);
	        		canvas.loadMenuResources();
	        		
	        		nextState = 22;
	        		break;
        		}	        		 

                canvas.loadLanguage(0);
                canvas.loadMenuResources();

                languageIndex = 0;                    
                subState = languageIndex;         
                
                nextState = 13;
                break;
            }

            // Fase concluída
            case 15:
            {
                // advanceDrop runs on every frame while the screen waits for confirmation.
                advanceDrop();

                if (!canvas.fireKeyPressed && !canvas.softLeftPressed)
                {
                    return;
                }

                canvas.fireKeyPressed = false;
                canvas.softLeftPressed = false;

                // Confirm pays roundBonus, clears the pause and back-up timers and moves on; after
                // level 16 the game ends through state 17.
                score += roundBonus;
                backUpTimer = 0;
                pauseTimer = 0;
                GameCanvas.animationFrozen = false;

                level++;

                if (level >= 17)
                {
                    nextState = 17;
                    break;
                }

                loadLevel();
                canvas.loadPlayResources();

                // Levels 5, 9 and 13 start a new color group and pass through the 40-frame state
                // 23 and then state 29; other levels wait in state 32 for a key.
                switch (level)
                {
                    case 5:
                    case 9:
                    case 13:
                        state = 23;
                        timer = 40;
                        return;
                    default:
                        state = 32;
                        return;
                }
            }

            // Perdeu uma vida
            case 16:
            {
                // 20 frames, about 1.4 s at 70 ms, pass before the life is taken.
                timer--;
                if (timer > 0)
                {
                    return;
                }

                if (!infiniteLives)
                {
                    lives--;
                }

                // With lives left, the same level restarts with an empty queue.
                if (lives <= 0)
                {
                    subState = 0;
                    timer = 20;
                    canvas.loadResources(28);
                    canvas.loadResources(29);
                    nextState = 18;
                    break;
                }

                canvas.enableKeyRelease();
                loadLevel();
                nextState = 6;
                break;
            }

            // Fim do jogo após a última fase
            case 17:
                level = 1;
                lives = 3;
                canvas.loadResources(28);
                canvas.loadResources(29);
                // qualifiesForHighScore also stores the insertRank used by name entry.
                nextState = qualifiesForHighScore() ? (byte) 19 : (byte) 8;
                break;

            // Game over
            case 18:
            {
                // Keys pressed during the first 20 frames are discarded, so they cannot close the
                // screen early.
                timer--;
                if (timer > 0)
                {
                    canvas.fireKeyPressed = false;
                    canvas.softLeftPressed = false;
                    return;
                }

                // Brings timer back to 1, so the next frame decrements it to 0 again and stays in
                // the wait-for-key phase: 1 to 0, back to 1, on every frame.
                timer++;

                if (!canvas.fireKeyPressed && !canvas.softLeftPressed)
                {
                    return;
                }

                canvas.fireKeyPressed = false;
                canvas.softLeftPressed = false;

                level = 1;
                lives = 3;
                nextState = qualifiesForHighScore() ? (byte) 19 : (byte) 8;
                break;
            }

            // Entrada do nome no ranking
            case 19:
            {
                // Confirm stores the score and name and moves to the save state; moveNameEntry
                // still handles arrows in this same frame.
                if (canvas.softLeftPressed || canvas.fireKeyPressed)
                {
                    canvas.softLeftPressed = false;
                    canvas.fireKeyPressed = false;

                    insertHighScore();
                    state = 8;
                    canvas.unloadResources(28);
                    canvas.unloadResources(29);
                }

                moveNameEntry();
                return;
            }

            case 21:
            {
                // The logo is drawn synchronously, and the loop thread blocks for logoMillis, 2 s,
                // before the language step.
                canvas.loadResources(17);
                
                canvas.repaint();
                canvas.serviceRepaints();
                
                sleep(logoMillis);

                canvas.unloadResources(17);            	
                nextState = 14;
                break;
            }

            // Primeira escolha de som
            case 22:
            {
                // Left or right flips sound, and confirm goes to the main menu; on first run state
                // 13 has just switched sound on.
                if (!canvas.softLeftPressed && !canvas.fireKeyPressed)
                {
                    toggleSound();
                    return;
                }

                canvas.softLeftPressed = false;
                canvas.fireKeyPressed = false;

                subState = 0;
                nextState = 1;
                break;
            }

            case 23:
            {
                // A 40-frame wait with keys discarded, then state 29 waits for a key before play.
                timer--;
                if (timer > 0)
                {
                    canvas.fireKeyPressed = false;
                    canvas.softLeftPressed = false;
                    return;
                }

                nextState = 29;
                break;
            }

            // Confirmação de novo jogo
            case 24:
            {
                // Soft-left confirms: progress is reset to level 1 and saved at once, replacing
                // the old save before play starts; soft-right goes back to the play menu.
                if (canvas.softLeftPressed)
                {
                    canvas.softLeftPressed = false;

                    // Para a música de fundo
                    if (soundEnabled && (GameCanvas.soundPlayer != null)) {
                        GameCanvas.soundPlayer.stop(GameCanvas.mainMusicId);
                    }

                    level = 1;
                    score = 0;
                    lives = 3;

                    canvas.loadPlayResources();
                    state = 20;
                    timer = 20;

                    loadLevel();
                    saveRecords();

                    canvas.loadResources(26);
                    canvas.loadResources(27);
                    canvas.loadResources(29);

                    introPage = 1;
                    nextState = 30;
                    break;
                }

                if (canvas.softRightPressed)
                {
                    canvas.softRightPressed = false;
                    nextState = 9;
                    break;
                }

                return;
            }

            case 25:
            {
                if (canvas.softRightPressed)
                {
                    canvas.softRightPressed = false;
                    subState = 0;
                    nextState = GameCanvas.helpReturnState;
                    break;
                }

                moveCursorVertical();
                return;
            }

            case 26:
            case 28:
            {
                if (canvas.softRightPressed)
                {
                    canvas.softRightPressed = false;
                    subState = 0;
                    nextState = GameCanvas.howToPlayReturnState;
                    break;
                }

                moveCursorVertical();
                return;
            }

            case 29:
            {
                if (!canvas.fireKeyPressed && !canvas.softLeftPressed)
                {
                    return;
                }

                canvas.fireKeyPressed = false;
                canvas.softLeftPressed = false;

                canvas.enableKeyRelease();
                canvas.clearKeys();

                nextState = 6;
                break;
            }

            // Telas de abertura antes da primeira fase
            case 30:
            {
                // Only soft-left or fire turn the page; soft-right skips the intro, and only on
                // page 1.
                if (!canvas.fireKeyPressed && !canvas.softLeftPressed)
                {
                    // Pular só é permitido na primeira tela
                    if (canvas.softRightPressed && introPage < 2)
                    {
                        canvas.softRightPressed = false;
                        canvas.enableKeyRelease();
                        canvas.unloadResources(26);
                        canvas.unloadResources(27);
                        canvas.unloadResources(29);

                        loadLevel();
                        canvas.loadPlayResources();
                        nextState = 6;
                        break;
                    }

                    return;
                }

                // Two pages: the second confirm makes introPage 3, which starts play.
                introPage++;

                canvas.fireKeyPressed = false;
                canvas.softLeftPressed = false;

                if (introPage > 2)
                {
                    canvas.enableKeyRelease();

                    canvas.unloadResources(26);
                    canvas.unloadResources(27);
                    canvas.unloadResources(29); 

                    loadLevel();

                    canvas.loadPlayResources();

                    nextState = 6;
                    break;
                }

                return;
            }

            // Contagem com texto piscando antes de concluir a fase
            case 31:
            {
                // With timer 40 the text toggles at 40, 35 and so on down to 0, nine toggles.
                // State 15 starts when timer reaches -1, 41 frames later.
                if (timer % 5 == 0) {
                	blinkOn = !blinkOn;
                }
                
                timer--;

                if (timer < 0) {
                	nextState = 15;
                	break;
                }
                return;
            }

            case 32:
            {
                // Waits for a key before play resumes in the new level.
                if (!canvas.fireKeyPressed && !canvas.softLeftPressed)
                {
                    return;
                }

                canvas.fireKeyPressed = false;
                canvas.softLeftPressed = false;

                canvas.enableKeyRelease();

                nextState = 6;
                break;
            }

            default:
                return;
        }

        state = nextState;
    }
    

    /**
     * Looks only at the last filled slot above index 0. If advance(stepSize) reports true, the
     * step is taken back and one more bubble is placed at lastPopIndex, pushed clear of the queue
     * and paid 20 points. It returns after one bubble, so at most one is added per frame, and a
     * confirm press in that frame is dropped.
     */
    private void advanceDrop()
    {
        for (int i = 99; i > 0; i--)
        {
            if (bubbles[i] == null)
            {
                continue;
            }

            if (bubbles[i].advance(stepSize))
            {
                bubbles[i].advance(-stepSize);
                canvas.fireKeyPressed = false;
                canvas.softLeftPressed = false;

                PathWalker bubble = new PathWalker((short) 1, (short) 0);
                bubble.advance(lastPopIndex);
                insertBubble(bubble, 0);
                while (bubblesOverlap(bubbles[0], bubbles[1]))
                {
                    moveBubblesFrom(1, stepSize);
                }
                dropCount++;
                roundBonus += 20;
                return;
            }
            break;
        }
    }

    private void toggleSound() {
    	
        // Either arrow flips sound once per press.
        if (canvas.rightKeyPressed || canvas.leftKeyPressed) {
            canvas.rightKeyPressed = false;
            canvas.leftKeyPressed = false;

            soundEnabled = !soundEnabled;             
        }
    }
    
    /**
     * Left and right pick a name slot, wrapping at both ends. Up and down cycle that slot's index
     * into charAlphabet, so up from the last index gives 0 and down from 0 gives the last.
     */
    private void moveNameEntry() {
    	
        // Move a seleção para a esquerda
    	if (canvas.leftKeyPressed) {
        	
            canvas.leftKeyPressed = false;
            subState--;
            if (subState < 0) {
                subState = GameCanvas.nameLetters.length-1;
            }
            
         // Move a seleção para a direita
        } else if (canvas.rightKeyPressed) {
        	
            canvas.rightKeyPressed = false;
            subState++;
            if (subState > (GameCanvas.nameLetters.length-1)) {
                subState = 0;
            }      
            
    	} else if (canvas.upKeyPressed) {
            canvas.upKeyPressed = false;

            GameCanvas.nameLetters[subState]++;
            
            if (GameCanvas.nameLetters[subState] > (GameCanvas.charAlphabet.length() - 1)) {
            	GameCanvas.nameLetters[subState] = 0;
            }
    	} else if (canvas.downKeyPressed) {
            canvas.downKeyPressed = false;
            
            GameCanvas.nameLetters[subState]--;
            
            if (GameCanvas.nameLetters[subState] < 0) {
            	GameCanvas.nameLetters[subState] = (byte) (GameCanvas.charAlphabet.length() - 1);
            }    		
    	}
    	
    }	
    
    private void moveLanguageMenu() {
    	
        // Move a seleção para a direita
        if (canvas.rightKeyPressed) {
        	
            canvas.rightKeyPressed = false;
            subState++;
            if (subState > (canvas.languageNames.length-1)) {
                subState = 0;
            }
            
         // Move a seleção para a esquerda
        } else if (canvas.leftKeyPressed) {
        	
            canvas.leftKeyPressed = false;
            subState--;
            if (subState < 0) {
                subState = canvas.languageNames.length-1;
            }      
            
    	}
    	
        // Assigned on every call, so languageIndex follows the cursor before confirm.
        languageIndex = subState;
    	
    }

    private void toggleSoundChoice() {
    	
    	if (canvas.rightKeyPressed || canvas.leftKeyPressed) {
        	
            canvas.rightKeyPressed = false;
            canvas.leftKeyPressed = false;
            
            // Liga ou desliga o som
            soundEnabled = !soundEnabled;
            
    	}
    }

    
    /**
     * Moves between the play menu items, wrapping past either end.
     */
    private void movePlayMenu() {
    	
        // Move a seleção para a direita
    	if (canvas.rightKeyPressed) {
        	
            canvas.rightKeyPressed = false;
            subState++;
            if (subState > (canvas.playMenuItems.length-1)) {
                subState = 0;
            }
            
         // Move a seleção para a esquerda
        } else if (canvas.leftKeyPressed) {
        	
            canvas.leftKeyPressed = false;
            subState--;
            if (subState < 0) {
                subState = canvas.playMenuItems.length-1;
            }      
            
    	}
    }

    
    
    /**
     * Moves between the main menu items with wrap: with n items, right from n-1 gives 0 and left
     * from 0 gives n-1.
     */
    private void moveMainMenu() {
    	
        // Move a seleção para a direita
    	if (canvas.rightKeyPressed) {
        	
            canvas.rightKeyPressed = false;
            subState++;
            if (subState > (canvas.mainMenuItems.length -1)) {
                subState = 0;
            }
            
         // Move a seleção para a esquerda
        } else if (canvas.leftKeyPressed) {
        	
            canvas.leftKeyPressed = false;
            subState--;
            if (subState < 0) {
                subState = canvas.mainMenuItems.length-1;
            }      
            
    	}
    }
    
    /**
     * subState is the first visible line, kept within 0..textLineCount-visibleLineCount; with 30
     * lines and 10 visible it runs from 0 to 20.
     */
    private void moveCursorVertical() {
    	
        // Rola o texto para cima
    	if (canvas.upKeyPressed) {
        	
            canvas.upKeyPressed = false;
            
            if (subState > 0) {
            	subState--;
            } else {
            	return;
            }
            
         // Rola o texto para baixo
        } else if (canvas.downKeyPressed) {
        	
            canvas.downKeyPressed = false;
            
            if (subState < (GameCanvas.textLineCount - GameCanvas.visibleLineCount)) {
            	subState++;
            } else {
            	return;
            }
            
    	}
    }
    
    private void movePauseMenu() {
    	
        // Pressing 7 or 8 starts a code with empty text, and the same press is then appended below
        // in this call, so every accepted code begins with 7 or 8.
        if (!codeEntryActive)
        {
        	if (canvas.key8Pressed || canvas.key7Pressed)
        	{
	        	codeEntryActive = true;
	        	codeText = "";
        	}
        }

        if (codeEntryActive) {
        	// One digit is recorded per frame, checked in the order 2, 3, 4, 6, 7, 8; other digit
        	// keys add nothing.
        	if (canvas.key2Pressed) {
        		
            	canvas.key2Pressed = false;
            	codeText = codeText + "2";
            	
        	} else if (canvas.key3Pressed) {
        		
            	canvas.key3Pressed = false;
            	codeText = codeText + "3";            	
            	
        	} else if (canvas.key4Pressed) {
        		
            	canvas.key4Pressed = false;
            	codeText = codeText + "4";  
            	
        	} else if (canvas.key6Pressed) {
        		
            	canvas.key6Pressed = false;
            	codeText = codeText + "6";             	
            	
        	} else if (canvas.key7Pressed) {
        		
            	canvas.key7Pressed = false;
            	codeText = codeText + "7";             	
            	
        	} else if (canvas.key8Pressed) {
        		
            	canvas.key8Pressed = false;
            	codeText = codeText + "8"; 
            	
        	} 
        }

        
        // Move a seleção para baixo
    	if (canvas.downKeyPressed) {
        	
            // Digits and arrows are read in the same call, so one frame can both add a digit and
            // move the cursor, which wraps at both ends.
            canvas.downKeyPressed = false;
            subState++;
            if (subState > (canvas.pauseMenuItems.length-1)) {
                subState = 0;
            }
            
         // Move a seleção para cima
        } else if (canvas.upKeyPressed) {
        	
            canvas.upKeyPressed = false;
            subState--;
            if (subState < 0) {
                subState = canvas.pauseMenuItems.length-1;
            }      
            
    	} else if (canvas.rightKeyPressed || canvas.leftKeyPressed) {
        	
            canvas.rightKeyPressed = false;
            canvas.leftKeyPressed = false;
            
            // Left and right only act on item 1, the sound line.
            if (subState == 1) {

            	// Liga ou desliga o som
                soundEnabled = !soundEnabled; 

            }
            
    	}
    	
    }	    
    
    
    /**
     * Order matters: feed a bubble, handle input, check for a win or loss, then move the flying
     * bubble, resolve chains and move the queue. checkLevelState may switch state, yet the
     * remaining steps of this frame still run.
     */
    private void updateGame()
    {

        addNewRow();

        // Mira, troca de bolhas e disparo
        handleInput();

        // Verifica fase concluída ou vida perdida
        checkLevelState();

        // Atualiza as bolhas
        updateBubbleFlow();
        // The freeze and reverse rolls run last, after the queue has moved.
        updateFreeze();
        updateReverse();
        
    }

    /**
     * Does nothing while a back-up runs. With reverse inactive, a roll of about 1 in 6000 per
     * frame, near 7 minutes of play at 70 ms, marks one bubble reversed; a frozen pick cancels
     * that roll. An active reverse counts down 11000 ms and then clears the flags.
     */
    private void updateReverse() {
    	
		if (backUpTimer > 0) return;
		
    	if (!reverseActive) {
	    	if (Math.abs(GameLoop.random.nextInt() % 6000) == 0) {
	            
	        	int lastActiveIndex = -1;
	            for (int i=0; i<100; i++)
	            {
	                if (bubbles[i] != null)
	                {
	                    lastActiveIndex = i;
	                }
	            }

	            // Needs at least two bubbles, since the pick comes from the slots below the last
	            // filled one.
	            if (lastActiveIndex <= 0) return;
	            
	        	int reverseIndex = Math.abs(GameLoop.random.nextInt() % lastActiveIndex);
	        	
	        	if (bubbles[reverseIndex].frozen) return;
	        	
	        	bubbles[reverseIndex].reversed = true;
	        	
	        	reverseActive = true;
	        	// At 70 ms per frame, 11000 ms lasts 158 frames.
	        	reverseTimer = 11000;
	    	}
    	} else {
    		
    		reverseTimer -= MILLIS_PER_FRAME;
        	if (reverseTimer <= 0) {
        		
        		reverseActive = false;

        		// Clearing stops at the first empty slot, the end of the packed queue.
        		for (int i=0; i<100; i++)
	            {
	                if (bubbles[i] == null)
	                {
	                    return;
	                }
	                
	                if (bubbles[i].reversed) {
	                	bubbles[i].reversed = false;
	                }
	            }
        	}
    	}
    }
    
    /**
     * Same scheme as updateReverse with a 1-in-2000 roll, near 140 s of play; no freeze starts
     * while pauseTimer runs.
     */
    private void updateFreeze() {
    	
    	if (pauseTimer > 0) return;

    	
    	if (!freezeActive) {
	    	if (Math.abs(GameLoop.random.nextInt() % 2000) == 0) {
	            
	        	int lastActiveIndex = -1;
	            for (int i=0; i<100; i++)
	            {
	                if (bubbles[i] != null)
	                {
	                    lastActiveIndex = i;
	                }
	            }

	            if (lastActiveIndex <= 0) return;
	            
	        	// Picks from index 0 to lastActiveIndex-1.
	        	int bubbleIndex = Math.abs(GameLoop.random.nextInt() % lastActiveIndex);
	        	bubbles[bubbleIndex].frozen = true;	        	
	        	freezeActive = true;
	        	freezeTimer = 11000;
	    	}
    	} else {
    		

    		freezeTimer -= MILLIS_PER_FRAME;
        	if (freezeTimer <= 0) {
        		
        		// Desativa o congelamento
        		
        		freezeActive = false;

        		for (int i=0; i<100; i++)
	            {
	                if (bubbles[i] == null)
	                {
	                    return;
	                }
	                
	                if (bubbles[i].frozen) {
	                	bubbles[i].frozen = false;
	                }
	            }
        	}
    	}
    }



    /**
     * Called after nextColor has been drawn, and may replace it. The bonus roll only happens when
     * the explosive roll fails, so a bonus comes about 29/30 times 1/40 of the time.
     */
    private void rollSpecialBubble()
    {
        // 20: bolha explosiva
        if (Math.abs(random.nextInt() % explosiveChance) == 0)
        {
            nextColor = 20;
            return;
        }

        // 21: bolha bônus que assume a cor guardada em bonusType
        if (Math.abs(random.nextInt() % bonusChance) == 0)
        {
            nextColor = 21;
            bonusType = randomColor();
        }

    }

    /**
     * Moves each bubble from fromIndex to the end of the packed queue by direction path units;
     * callers pass stepSize or plus or minus 1.
     */
    private void moveBubblesFrom(int fromIndex, int direction)
    {
        for (int i = fromIndex; i < 100; i++)
        {
            if (bubbles[i] == null)
            {
                break;
            }
            bubbles[i].advance(direction);
        }

    }

    /**
     * Flight and chain resolution run every frame, but queue motion only on frames the pattern
     * allows. A back-up takes priority over a pause, which takes priority over the normal forward
     * push.
     */
    private void updateBubbleFlow()
    {
        updateFlyingBubble();
        resolveChains();
        if (!nextPatternStep())
        {
            return;
        }
        // Example: backUpTimer 2000 drops by 70 on each moving frame, so the back-up lasts 29
        // moving frames, which is more play frames when the pattern skips some.
        if (backUpTimer > 0)
        {
            backUpTimer -= MILLIS_PER_FRAME;
            for (int i = 0; i < 100; i++)
            {
                if (bubbles[i] == null)
                {
                    break;
                }
                // A bubble that cannot step back is dropped from slot 0 and fed again later
                // through rowsAdded; i-- re-examines the bubble shifted into this slot.
                if (!bubbles[i].advance(-stepSize))
                {
                	removeFirstBubble();
                    i--;
                    rowsAdded--;
                }
            }
            // Nothing is left to back up, so normal motion resumes.
            if (bubbles[0] == null)
            {
                backUpTimer = 0;
            }
            
            return;
        }
        if (pauseTimer > 0)
        {
            pauseTimer -= MILLIS_PER_FRAME;
            return;
        }
        // Pushes the rear segment forward, up to the first bubble marked hidden.
        dropFloating(0);
    }

    /**
     * Shifts slots 1..99 down one, dropping slot 0.
     */
    private void removeFirstBubble()
    {
        for (int i = 0; i < 99; i++)
        {
            bubbles[i] = bubbles[i + 1];
        }
    }

    /**
     * Repeats while a bubble is marked active, a pop happened on the last pass, or popGroup asked
     * for a pass. Each pass refreshes flags with markChains, then either closes one gap with
     * settleAt or pops one run of three or more. All pops are summed in roundScore and added once.
     * Example: a 3-bubble pop scores 30, then a chained 4-bubble pop scores 40 + 100 = 140, 170 in
     * all.
     */
    private void resolveChains()
    {
    	
        boolean poppedThisPass = false;
        comboIndex = -1;
        roundScore = 0;
        
        while (hasPendingFall() || poppedThisPass || matchPending || dropPending)
        {
            matchPending = false;
            dropPending = false;
            poppedThisPass = false;
            
            markChains();
            
            if (canMerge())
            {
                settleAt(mergeIndex);
                // Closing a gap repaints many times within this frame, so the long-frame pause is
                // skipped once.
                pauseSkipped = true;
                continue;
            }
            
            if (findSameColorGroup())
            {
                // comboIndex starts at -1, so the first pop of a call counts as 0 and gets no
                // combo bonus.
                comboIndex++;
                animatePop();
                poppedThisPass = true;
            }
        }
        if (roundScore > 0) {
            score += roundScore;
        }
    }

    /**
     * Scores the run at 10 per bubble plus 100 per earlier pop in this call. It shows three
     * animation frames 100 ms apart on the loop thread and removes the run. It then flags the
     * bubbles now on each side of the gap so that markChains and canMerge can close it.
     */
    private void animatePop() {
    	
        roundScore = (short)(roundScore + ((groupEnd - groupStart + 1) * (10) + (100 * comboIndex)));
        
        if (comboIndex >= 0)
        {
            GameCanvas.popupPending = true;
            // The popup position is taken before removal, from the first bubble of the run.
            lastX = bubbles[groupStart].x;
            lastY = bubbles[groupStart].y;
        }

        animating = true;
        
        popStart = groupStart;
        popEnd = groupEnd;
        
        animStep = 0;
        // animationFrozen stays true for the first two frames and is released before the last
        // sleep.
        GameCanvas.animationFrozen = true;

        canvas.repaint();
        canvas.serviceRepaints();

        sleep(POP_ANIM_FRAME_TIME);

        animStep = 1;
        
        canvas.repaint();
        canvas.serviceRepaints();

        sleep(POP_ANIM_FRAME_TIME);

        animStep = 2;

        canvas.repaint();
        canvas.serviceRepaints();
        
        GameCanvas.animationFrozen = false;
        
        sleep(POP_ANIM_FRAME_TIME);


        animStep = -1;
        animating = false;

        removeRange(groupStart, groupEnd);
        
        // After removal, groupStart holds the bubble that was ahead of the run and groupStart-1
        // the one behind it; both become arrived with looping cleared, and markChains then sets
        // their hidden and looping marks.
        if (groupStart > 0 && bubbles[groupStart] != null && bubbles[groupStart - 1] != null) {
            bubbles[groupStart].arrived = true;
            bubbles[groupStart].hidden = false;
            bubbles[groupStart].looping = false;

            bubbles[groupStart - 1].arrived = true;
            bubbles[groupStart - 1].looping = false;
        }        

        // When the run was at the rear, the new rear bubble is marked hidden; once a new row is
        // inserted behind it, it counts as a segment start, and addNewRow merges it if the colors
        // match.
        if (groupStart == 0 && bubbles[groupStart] != null) {
            bubbles[groupStart].arrived = true;
            bubbles[groupStart].hidden = true;
            bubbles[groupStart].looping = false;
        }        
    }

    /**
     * True when a bubble in the packed queue still carries active, the mark set when a bubble
     * lands or a gap closes.
     */
    private boolean hasPendingFall() {
    	
    	// Verifica se alguma bolha ainda está marcada para conferir combinações
        for (int i = 0; i < 100; i++)
        {
            if (bubbles[i] == null)
            {
                return false;
            }
            if (bubbles[i].active)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the queue from front to rear over arrived bubbles. A bubble whose front neighbor is
     * arrived and of the same color gets looping. A bubble above index 0 whose rear neighbor is
     * arrived gets hidden whatever the colors. One meeting neither condition and carrying neither
     * flag loses arrived. Front neighbors are already updated when a bubble is checked; rear ones
     * are not.
     */
    private void markChains() {
    	
        for (int i = 99; i >= 0; i--)
        {
            if (bubbles[i] == null)
            {
                continue;
            }
            if (!bubbles[i].arrived)
            {
                continue;
            }
            
            // Liga bolhas vizinhas
            
            if ((i < 99) && (bubbles[i + 1] != null) && bubbles[i + 1].arrived && (bubbles[i + 1].color == bubbles[i].color))
            {
                bubbles[i].looping = true;
            }
            
            if (i > 0) {
            	
                if (bubbles[i-1].arrived) {
	                if ((bubbles[i].color == bubbles[i-1].color))
	                {
	                    bubbles[i].hidden = true;
	                }
	                else
	                {
	                    bubbles[i].hidden = true;
	                }
	            }
            	else if ((!bubbles[i].looping) && (!bubbles[i].hidden)) {
            		bubbles[i].arrived = false;
            	}

            }
        }
    }

    /**
     * Pulls bubbles from idx onward back along the path, repainting each step, until bubble idx
     * touches idx-1. It then moves them forward one unit at a time until they just stop
     * overlapping, clears the gap's flags, and marks idx-1 active so findSameColorGroup checks the
     * joined run. idx must be at least 1.
     */
    private void settleAt(int idx) {
    	
        while (!bubblesOverlap(bubbles[idx], bubbles[idx-1]))
        {
            for (int i = idx; i < 100 && bubbles[i] != null; i++)
            {
                bubbles[i].advance(-stepSize);
            }
            GameCanvas.animationFrozen = true;
            canvas.repaint();
            canvas.serviceRepaints(); 
            GameCanvas.animationFrozen = false;
        }
        
        while (bubblesOverlap(bubbles[idx], bubbles[idx-1]))
        {
            for (int i = idx; i < 100 && bubbles[i] != null; i++)
            {
                bubbles[i].advance(1);
            }
        }
        
        bubbles[idx].arrived = false;
        bubbles[idx].hidden = false;
        bubbles[idx-1].arrived = false;
        bubbles[idx-1].looping = false;
        bubbles[idx-1].active = true;
        
    }

    /**
     * Finds the first i where bubble i is arrived and hidden and its rear neighbor is arrived and
     * looping, the pair markChains flags across a gap when both sides share a color; the index
     * goes to mergeIndex.
     */
    private boolean canMerge()
    {

    	for (int i = 1; i < 100 && bubbles[i] != null && bubbles[i-1] != null; i++)
        {
            if (bubbles[i].arrived 
            		&& bubbles[i-1].arrived 
            		&& bubbles[i].hidden 
            		&& bubbles[i-1].looping)
            {
                mergeIndex = i;
                return true;
            }

        }
        
    	return false; 
    }

    /**
     * Takes the first active bubble, clears its mark, and grows the run of its color in both
     * directions. Three or more returns true; a shorter run returns false, but the mark is still
     * consumed. Example: color 2 at slots 3..5 with the anchor at 4 gives groupStart 3 and
     * groupEnd 5, a difference of 2, so it pops.
     */
    private boolean findSameColorGroup()
    {
        // Localiza a bolha marcada que serve de âncora para a busca do grupo
        
        int anchor = -1;
        for (int i = 0; i < 100; i++)
        {
            if (bubbles[i] == null)
            {
                break;
            }
            if (bubbles[i].active)
            {
                bubbles[i].active = false;
                anchor = i;
                break;
            }
        }
        
        if (anchor == -1)
        {
            return false;
        }

        groupEnd = anchor;
        groupStart = anchor;

        // Procura para trás o início do grupo
        int color = bubbles[anchor].color;
        // The backward scan has no null check and relies on the queue being packed from slot 0.
        for (int i = anchor; i >= 0; i--)
        {
            if (color != bubbles[i].color)
            {
                break;
            }
            groupStart = i;
        }

        // Procura para frente o fim do grupo
        for (int i = anchor; i < 100; i++)
        {
            if (bubbles[i] == null)
            {
                break;
            }
            if (color != bubbles[i].color)
            {
                break;
            }
            groupEnd = i;
        }

        if ((groupEnd - groupStart) >= 2)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * If the bubble has left the area it is discarded. If it touches the queue it is snapped to
     * the touched bubble's path position and inserted according to its type. Otherwise it moves 9
     * units along lastAngle, scaled by the trig values over 10000.
     */
    private void updateFlyingBubble()
    {
        if (flyingBubble == null)
        {
            return;
        }
        
        if (isOutOfBounds() == true)
        {
            flyingBubble = null;
            readyToShoot = true;

            return;
        }
        
        if (findCollision())
        {
        	// Som da bolha encaixando
        	
        	if (soundEnabled && (GameCanvas.soundPlayer != null)) {
        		GameCanvas.soundPlayer.play(GameCanvas.colocarSoundId);
        	}
        	
            // The landing bubble takes the hit bubble's exact path position; settleFrom then
            // pushes the bubbles ahead to make room.
            flyingBubble.pathIndex = bubbles[hitIndex].pathIndex;
            flyingBubble.x = bubbles[hitIndex].x;
            flyingBubble.y = bubbles[hitIndex].y;
            flyingBubble.active = true;
            
            // Bolha bônus
            if (flyingBubble.color == 21)
            {
                // A bonus bubble takes its stored color. If that differs from the hit bubble, two
                // bubbles of one new random color are added instead. If it matches, two more of
                // that color go ahead of the hit bubble and the hit bubble is marked active,
                // giving at least three in a row.
                flyingBubble.color = flyingBubble.bonusColor;
                
                if (bubbles[hitIndex].color != flyingBubble.color)
                {
                    flyingBubble.color = bubbles[hitIndex].color;
                    
                    short randCol = (short)randomColor();

                    PathWalker first = new PathWalker(randCol, (short) 0);
                    first.x = flyingBubble.x;
                    first.y = flyingBubble.y;
                    first.pathIndex = flyingBubble.pathIndex;                    
                    insertBubble(first, hitIndex + 1);
                    settleFrom(hitIndex + 1);

                    PathWalker second = new PathWalker(randCol, (short) 0);

                    // The second bubble goes in behind the hit bubble, so a gap marker on the hit
                    // bubble moves to it.
                    if (bubbles[hitIndex].hidden) {
                        second.arrived = true;
                        second.hidden = true;

                        bubbles[hitIndex].arrived = false;
                        bubbles[hitIndex].hidden = false;
                    }
                    
                    second.x = flyingBubble.x;
                    second.y = flyingBubble.y;              	
                    second.pathIndex = flyingBubble.pathIndex;
                    insertBubble(second, hitIndex);
                    settleFrom(hitIndex + 1);
                }
                else
                {
                    PathWalker bubble = new PathWalker(flyingBubble.color, (short) 0);
                    bubble.x = flyingBubble.x;
                    bubble.y = flyingBubble.y;
                    bubble.pathIndex = flyingBubble.pathIndex;
                    
                    insertBubble(bubble, hitIndex + 1);
                    settleFrom(hitIndex + 1);
                    bubble = new PathWalker(flyingBubble.color, (short) 0);
                    bubble.x = flyingBubble.x;
                    bubble.y = flyingBubble.y;
                    bubble.pathIndex = flyingBubble.pathIndex;
                    
                    insertBubble(bubble, hitIndex + 1);
                    settleFrom(hitIndex + 1);
                    bubbles[hitIndex].active = true;
                }
                flyingBubble = null;
                readyToShoot = true;
                return;
            }

            // Bolha explosiva
            if (flyingBubble.color == 20)
            {
                // l and r start at the hit bubble: l grows toward the front by up to two touching
                // bubbles, r toward the rear, and popGroup(r, l) gets them rear first. At most
                // five bubbles go.
                int l = hitIndex;
                int r = hitIndex;
                if (hitIndex + 1 < 100 && bubbles[hitIndex + 1] != null && isTouching(hitIndex, 1))
                {
                    l++;
                    if (hitIndex + 2 < 100 && bubbles[hitIndex + 2] != null && isTouching(hitIndex, 2))
                    {
                        l++;
                    }
                }
                if (hitIndex - 1 >= 0 && bubbles[hitIndex - 1] != null && isTouching(hitIndex, -1))
                {
                    r--;
                    if (hitIndex - 2 >= 0 && bubbles[hitIndex - 2] != null && isTouching(hitIndex, -2))
                    {
                        r--;
                    }
                }
                lastX = flyingBubble.x;
                lastY = flyingBubble.y;
                flyingBubble = null;
                popGroup(r, l);
                readyToShoot = true;
                return;
            }
            // classifyFlying set hidden to mean insert behind the hit bubble and looping to mean
            // insert ahead; both flags are reset here after use.
            if (flyingBubble.hidden)
            {
                flyingBubble.hidden = false;
                if (hitIndex + 1 < 100)
                {
                    // If the hit bubble began a segment, the marker passes to the new bubble now
                    // behind it. With a rear neighbor, the new bubble and that neighbor become
                    // arrived so markChains re-evaluates the gap; otherwise the new bubble becomes
                    // the hidden segment start.
                    if (bubbles[hitIndex].hidden && (hitIndex - 1) >= 0)
                    {
                        if (bubbles[hitIndex - 1] != null)
                        {
                            bubbles[hitIndex].arrived = false;
                            bubbles[hitIndex].hidden = false;
                            
                            flyingBubble.arrived = true;                            
                            bubbles[hitIndex - 1].arrived = true;
                        } else {
                            bubbles[hitIndex].arrived = false;
                            bubbles[hitIndex].hidden = false;                        	
                        	
                            flyingBubble.arrived = true;
                            flyingBubble.hidden = true;
                        }
                        
                    }
                }
                insertBubble(flyingBubble, hitIndex);
                settleFrom(hitIndex + 1);
            }
            else
            {
                flyingBubble.looping = false;
                // When inserting ahead of a hidden bubble, that bubble is marked collected and
                // restored by clearGhostFlags after settling, and the new bubble becomes arrived.
                if (hitIndex + 1 < 100 && bubbles[hitIndex + 1] != null && bubbles[hitIndex + 1].hidden)
                {
                    bubbles[hitIndex + 1].collected = true;
                    flyingBubble.arrived = true;
                }
                insertBubble(flyingBubble, hitIndex + 1);
                settleFrom(hitIndex + 1);
                clearGhostFlags();
            }
            flyingBubble = null;
            readyToShoot = true;
            return;
        }
        // Example: if coseno returned 10000, x would grow by 9 each frame.
        flyingBubble.x = (short)(flyingBubble.x + ((9 * GameMidlet.coseno(lastAngle)) / 10000));
        flyingBubble.y = (short)(flyingBubble.y + ((9 * GameMidlet.seno(lastAngle)) / 10000));
    }

    /**
     * Compares bubbles center and center+k, with a limit that grows with their distance in the
     * queue, collisionRadius times (1 + |k|). With collisionRadius 8 and k = 2, distances under 24
     * count.
     */
    private boolean isTouching(int center, int k) {
    	
        int dx = bubbles[center].x - bubbles[center+k].x;
        int dy = bubbles[center].y - bubbles[center+k].y;
        int d2 = ((dx * dx) + (dy * dy));
        int collisionBoundary = collisionRadius * (1 + Math.abs(k));
       
        if (d2 < (collisionBoundary * collisionBoundary))
        {
            return true;
        }
        else
        {
            return false;
        }
        
    }

    /**
     * Removes queue range l..r, rear first, for an explosion: four 100 ms frames on the loop
     * thread, 20 points per bubble added to score at once, then both sides of the gap marked
     * arrived, and the new rear bubble also hidden when l is 0. matchPending makes resolveChains
     * run afterwards. Example: five bubbles give 100 points.
     */
    private void popGroup(int l, int r) {
    	
        matchPending = true;        
        popStart = l;
        popEnd = r;
        animStep = 0;
        comboIndex = 0;

        GameCanvas.popupPending = true;
        roundScore = (short)((r - l + 1) * 20);

        GameCanvas.animationFrozen = true;
        
        canvas.repaint();
        canvas.serviceRepaints();
        
        sleep(POP_ANIM_FRAME_TIME);
        
        animStep = 1;
        
        canvas.repaint();
        canvas.serviceRepaints();
        
        sleep(POP_ANIM_FRAME_TIME);
        
        animStep = 2;
        
        canvas.repaint();
        canvas.serviceRepaints();
        
        sleep(POP_ANIM_FRAME_TIME);

        animStep = 3;
        
        canvas.repaint();
        canvas.serviceRepaints();

        GameCanvas.animationFrozen = false;
        
        sleep(POP_ANIM_FRAME_TIME);

        animStep = -1;
        
        score += roundScore;
        
        removeRange(l, r);
        if (l > 0)
        {
            if (bubbles[l] != null)
            {
                bubbles[l].arrived = true;
            }
            if (bubbles[l - 1] != null)
            {
                bubbles[l - 1].arrived = true;
            }
        }
        if (l == 0 && bubbles[l] != null) {
            bubbles[l].arrived = true;
            bubbles[l].hidden = true;
        }
    }

    /**
     * Returns bubbles marked collected during a landing to arrived, with no gap or join marker.
     */
    private void clearGhostFlags()
    {
        for (int i = 0; i < 100; i++)
        {
            if (bubbles[i] == null)
            {
                break;
            }
            if (bubbles[i].collected)
            {
                bubbles[i].arrived = true;
                bubbles[i].hidden = false;
                bubbles[i].looping = false;
                bubbles[i].collected = false;
            }
        }

    }

    /**
     * Makes room for a bubble inserted at i-1. It first pushes from i forward, only up to the next
     * segment start through dropFloating, while they overlap, repainting each step. It then pulls
     * everything from i back one unit at a time until they touch, and steps one unit forward.
     * Bubble i ends at the first unit position clear of i-1.
     */
    private void settleFrom(int i)
    {
        GameCanvas.animationFrozen = true;
        
        while (bubblesOverlap(bubbles[i], bubbles[i - 1]))
        {
            dropFloating(i);
            canvas.repaint();
            canvas.serviceRepaints();
        }
        
        GameCanvas.animationFrozen = false;
        
        while (!bubblesOverlap(bubbles[i], bubbles[i - 1]))
        {
            moveBubblesFrom(i, -1);
        }
        moveBubblesFrom(i, 1);
    }

    /**
     * Pushes bubbles start..end-1 forward by stepSize, where end is the first hidden bubble above
     * start or the array end. If that pushes them into the segment ahead, its flags are cleared
     * and it is nudged one unit at a time until clear. Example: with bubble 4 hidden,
     * dropFloating(0) moves 0..3; if 3 then touches 4, bubble 4 and those ahead up to the next
     * hidden one move on.
     */
    private void dropFloating(int start) {
    	
        int end = -1;
        
        // Primeira bolha oculta depois de start
        for (int i = 0; i < 100; i++)
        {
            if (bubbles[i] == null)
            {
                break;
            }
            if (bubbles[i].hidden && i > start)
            {
                end = i;
                break;
            }
        }
        
        if (end == -1)
        {
            end = 100;
        }
        
        for (int i = start; i < end && bubbles[i] != null; i++)
        {
            bubbles[i].advance(stepSize);
        }
        
        if (end < 100 && bubbles[end] != null && bubblesOverlap(bubbles[end], bubbles[end - 1]))
        {
            bubbles[end].arrived = false;
            bubbles[end].hidden = false;
            bubbles[end].looping = false;
            
            while (bubblesOverlap(bubbles[end], bubbles[end - 1]))
            {
                for (int i = end; i < 100 && bubbles[i] != null && !bubbles[i].hidden; i++)
                {
                    bubbles[i].advance(1);
                }
            }
        }
        
    }

    /**
     * Checks from the rear of the queue; the first overlap wins and is classified before hitIndex
     * is set.
     */
    private boolean findCollision() {
    	
    	// Procura uma bolha que encoste na bolha disparada e guarda seu índice em hitIndex
    	
        for (int i = 0; i < 100 && bubbles[i] != null; i++)
        {
            if (bubblesOverlap(bubbles[i], flyingBubble))
            {
                classifyFlying(i);
                hitIndex = i;
                return true;
            }
        }
        
        return false;    
    }

    /**
     * The level is cleared when the queue is empty after all levelBubbleLimit bubbles were fed.
     * Levels 4, 8 and 12 then get the 40-frame blink of state 31 and the others go to 15. Two
     * bubbles at lastPopIndex seed advanceDrop, with separation capped at 20 steps.
     */
    private void checkLevelState()
    {
        // Todas as bolhas da fase foram eliminadas
        if (bubbles[0] == null && rowsAdded == levelBubbleLimit)
        {

            if ((level == 4) || (level == 8) || (level == 12)) {
                
        		timer = 40;
        		state = 31;   
            }        	
        	
            canvas.disableKeyRelease();

            GameCanvas.animationFrozen = true;
            if (state != 31) state = 15;

            roundBonus = 0;
            dropCount = 0;

            PathWalker b1 = new PathWalker((short) 1, (short) 0);
            b1.advance(lastPopIndex);
            insertBubble(b1, 0);

            PathWalker b2 = new PathWalker((short) 1, (short) 0);
            b2.advance(lastPopIndex);
            insertBubble(b2, 0);

            for (int i = 0; bubblesOverlap(bubbles[0], bubbles[1]) && i < 20; i++)
            {
                moveBubblesFrom(1, stepSize);
            }
            
            if (soundEnabled) {
                GameCanvas.soundPlayer.play(GameCanvas.transitionMusicId);
            }
            
            return;
        }
    
        if (bubbles[0] == null) return;

        // Última bolha da fila
        int lastActiveIndex = 0;

        for (int i=0; i<100; i++)
        {
            if (bubbles[i] == null)
            {
                break;
            }
        	lastActiveIndex = i;
        }

        // A fila chegou ao fim do caminho: perde uma vida
        if (findStopBubble(bubbles[lastActiveIndex], 1) == null)
        {
            // findStopBubble returns null when the path has no free position past the front
            // bubble; that costs a life, and state 16 waits 20 frames.
            flyingBubble = null;
            timer = 20;
            state = 16;
            return;
        }

        
        // Only the front bubble, in the highest filled slot, decides dangerZone.
        for (int i = 99; i >= 0; i--)
        {
            if (bubbles[i] != null)
            {
                if (bubbles[i].pathIndex > GameMidlet.CASI_FINAL)
                {
                    dangerZone = true;
                    return;
                }
                else
                {
                    dangerZone = false;
                    return;
                }
            }
        }
        
    }

    /**
     * Feeds one bubble at the path start each play frame until levelBubbleLimit is reached. Frames
     * where the rear bubble still covers the start, or a back-up runs, feed nothing.
     */
    private void addNewRow() {
    	if (backUpTimer > 0) return;
        if (rowsAdded >= levelBubbleLimit) return;

        PathWalker bubble = new PathWalker((short)randomColor(), (short) 0);
         
        bubble.advance(0);
               
        if ((bubbles[0] != null) && bubblesOverlap(bubble, bubbles[0])) return;

        insertBubble(bubble, 0);
        
        rowsAdded++;

        // If the old rear bubble began a segment and shares the new color, the new one is marked
        // to join, and settleAt(1) pulls that segment back onto it.
        if (bubbles[1] != null 
        		&& bubbles[1].hidden 
        		&& bubbles[1].color == bubbles[0].color) { 

        	// Junta a nova bolha à segunda quando têm a mesma cor
        	bubbles[0].looping = true;
        	bubbles[0].arrived = true;
        	
            settleAt(1);
        	
        }	        
    }

    
    /**
     * Left and right are not cleared, so a held key turns the aim 8 degrees every frame; up flips
     * it 180 degrees, and down swaps the loaded and waiting bubbles once per press.
     */
    private void handleInput()
    {
        if (canvas.rightKeyPressed)
        {
            aimRight();
        }
        if (canvas.leftKeyPressed)
        {
            aimLeft();
        }
        if (canvas.upKeyPressed)
        {
            canvas.upKeyPressed = false;
            flipAim();
        }
        if (canvas.downKeyPressed)
        {
            int swap = currentColor;
            canvas.downKeyPressed = false;
            currentColor = nextColor;
            nextColor = swap;
        }
        // fireBubble is called on the press and again on the next frame through shooting.
        if (shooting || canvas.fireKeyPressed)
        {
            fireBubble();
        }
    }

    /**
     * Before the quota is met, colors are drawn uniformly from 0..paletteSize-1; after it, only
     * colors still in the queue. Example: colorCount 5 with only colors 1 and 4 left gives
     * availableColors {1, 4} and paletteSize 2, which stays reduced until loadLevel.
     */
    private int randomColor() {
    	
        int n = paletteSize;
        
        if (rowsAdded >= levelBubbleLimit)
        {
            refreshPalette();
            n = paletteSize;
            return availableColors[Math.abs(random.nextInt() % n)];
        }
        else
        {
            return Math.abs(random.nextInt() % n);
        }
    }

    /**
     * Rebuilds availableColors from the colors present in the packed queue, in increasing order,
     * and sets paletteSize to their count.
     */
    private void refreshPalette() {
    	
        boolean[] present = new boolean[paletteCap];
        
        for (int i = 0; i < 100; i++)
        {
            if (bubbles[i] == null)
            {
                break;
            }
            present[bubbles[i].color] = true;
        }
        int n = 0;
        for (int c = 0; c < paletteCap; c++)
        {
            if (present[c])
            {
                availableColors[n] = c;
                n++;
            }
        }
        paletteSize = n;
        
    }

    private void aimRight()
    {
        rotateAim(8);
    }

    private void aimLeft()
    {
        rotateAim(-8);
    }

    private void flipAim()
    {
        rotateAim(180);
    }

    /**
     * Keeps angle in 0..359 for turns smaller than 360: 354 + 8 = 362 becomes 2, and 4 - 8 = -4
     * becomes 356.
     */
    private static void rotateAim(int turn) {
    	
        angle += turn;
        if (angle < 0)
        {
            angle += 360;
        }
        else if (angle >= 360)
        {
            angle -= 360;
        }
        
    }

    /**
     * The first call arms the shot and stamps GameCanvas.animationStart. The next call launches it
     * launchOffset units from the shooter along angle, promotes the waiting bubble and draws a new
     * one, which may be special.
     */
    private void fireBubble() {
        
    	if (readyToShoot && !shooting)
        {
            shooting = true;

            GameCanvas.animationStart = System.currentTimeMillis();
            
        }
        else if (shooting)
        {
        	
        	// Som do disparo

        	if (soundEnabled && (GameCanvas.soundPlayer != null)) {
        		GameCanvas.soundPlayer.play(GameCanvas.chutarSoundId);
        	}
        	
            flyingBubble = new PathWalker((short) currentColor, (short) 0);
            
            // bonusColor is only read when the fired color is 21.
            flyingBubble.bonusColor = (short) bonusType;

            // Example: at angle 270, if coseno returned 0 and seno returned -10000, the bubble
            // would start 10 units above the shooter center.
            flyingBubble.x = (short)(shooterX + ((launchOffset * GameMidlet.coseno(angle)) / 10000));
            flyingBubble.y = (short)(shooterY + ((launchOffset * GameMidlet.seno(angle)) / 10000));
            
            lastAngle = angle;
            readyToShoot = false;
            currentColor = nextColor;
            nextColor = randomColor();
            rollSpecialBubble();
            shooting = false;

        }
    }

    /**
     * Bounds are 0..128 by 0..160, inclusive.
     */
    private boolean isOutOfBounds()
    {
        if (flyingBubble != null && ((flyingBubble.y < 0
                || flyingBubble.y > 160) || (flyingBubble.x < 0 || flyingBubble.x > 128)))
        {
            return true;
        }
        return false;
    }

    // Prepara a fase atual: mapa, cores, padrão de avanço e limite de bolhas
    private void loadLevel()
    {

    	// level is set to the map number while the resources and map load, then restored from
    	// levelCopy.
    	int levelCopy = level;
    	
        // Sixteen levels reuse four maps: 1,3,2,4 for levels 1-4 and 9-12, 1,4,3,2 for 5-8, and
        // 1,2,3,4 for 13-16.
        switch (level)
        {
	        case 1:
                colorCount = 4;
                level = 1;
                canvas.unloadResources(0);
                canvas.loadResources(0);
                midlet.leerMapa(1);
                
                stepSize = 1;

	            setLevelPattern(3);
	            levelBubbleLimit = 25;
	            break;
	        case 2:
                colorCount = 4;
                level = 3;
                canvas.unloadResources(0);
                canvas.loadResources(0);
                midlet.leerMapa(3);
                
	            setLevelPattern(3);
	            stepSize = 1;
	            levelBubbleLimit = 25;
	            break;
	        case 3:
                colorCount = 4;
                level = 2;
                canvas.unloadResources(0);
                canvas.loadResources(0);
                midlet.leerMapa(2);
                
	            setLevelPattern(4);
	            stepSize = 1;
	            levelBubbleLimit = 25;
	            break;
	        case 4:
                colorCount = 4;
                level = 4;
                canvas.unloadResources(0);
                canvas.loadResources(0);
                midlet.leerMapa(4);
                
	            setLevelPattern(4);
	            stepSize = 1;
	            levelBubbleLimit = 25;
	            break;
	        case 5:
                colorCount = 5;
                level = 1;
                canvas.unloadResources(0);
                canvas.loadResources(0);
                midlet.leerMapa(1);
                
	            stepSize = 1;
	            setLevelPattern(4);
	            levelBubbleLimit = 40;
	            break;
	        case 6:
                colorCount = 5;
                level = 4;
                canvas.unloadResources(0);
                canvas.loadResources(0);
                midlet.leerMapa(4);
                
	            setLevelPattern(4);
	            stepSize = 1;
	            levelBubbleLimit = 35;
	            break;
	        case 7:
                colorCount = 5;
                level = 3;
                canvas.unloadResources(0);
                canvas.loadResources(0);
                midlet.leerMapa(3);
                
	            setLevelPattern(4);
	            stepSize = 1;
	            levelBubbleLimit = 40;
	            break;
	        case 8:
                colorCount = 5;
                level = 2;
                canvas.unloadResources(0);
                canvas.loadResources(0);
                midlet.leerMapa(2);
                
	            setLevelPattern(4);
	            stepSize = 1;
	            levelBubbleLimit = 35;
	            break;
	        case 9:
                colorCount = 6;
                level = 1;
                canvas.unloadResources(0);
                canvas.loadResources(0);
                midlet.leerMapa(1);
                
	            stepSize = 1;

	            setLevelPattern(5);
	            levelBubbleLimit = 25;
	            break;
	        case 10:
                colorCount = 6;
                level = 3;
                canvas.unloadResources(0);
                canvas.loadResources(0);
                midlet.leerMapa(3);
                
	            setLevelPattern(5);
	            stepSize = 1;
	            levelBubbleLimit = 25;
	            break;
	        case 11:
                colorCount = 6;
                level = 2;
                canvas.unloadResources(0);
                canvas.loadResources(0);
                midlet.leerMapa(2);
                
	            setLevelPattern(5);
	            stepSize = 1;
	            levelBubbleLimit = 25;
	            break;
	        case 12:
                colorCount = 6;
                level = 4;
                canvas.unloadResources(0);
                canvas.loadResources(0);
                midlet.leerMapa(4);
                
	            setLevelPattern(5);
	            stepSize = 1;
	            levelBubbleLimit = 25;
	            break;
	        case 13:
                colorCount = 7;
                level = 1;
                canvas.unloadResources(0);
                canvas.loadResources(0);
                midlet.leerMapa(1);
                
	            stepSize = 1;
	            setLevelPattern(5);
	            levelBubbleLimit = 50;
	            break;
	        case 14:
                colorCount = 7;
                level = 2;
                canvas.unloadResources(0);
                canvas.loadResources(0);
                midlet.leerMapa(2);
                
	            setLevelPattern(5);
	            stepSize = 1;
	            levelBubbleLimit = 45;
	            break;
	        case 15:
                colorCount = 7;
                level = 3;
                canvas.unloadResources(0);
                canvas.loadResources(0);
                midlet.leerMapa(3);
                
	            setLevelPattern(6);
	            stepSize = 1;
	            levelBubbleLimit = 40;
	            break;
	        case 16:
                colorCount = 7;
                level = 4;
                canvas.unloadResources(0);
                canvas.loadResources(0);
                midlet.leerMapa(4);
                
	            setLevelPattern(6);
	            stepSize = 1;
	            levelBubbleLimit = 35;
	            break;
	        // Any other level keeps the previous map and settings but still gets the resets below.
	        default:
	            break;
        }

        level = levelCopy;
        
        // Clears the queue, resets the aim to 270 and places the shooter at (64, 80).
        for (int i = 0; i < 100; i++)
        {
            bubbles[i] = null;
        }
        
        angle = 270;
        
        shooterX = ( 128 / 2);
        shooterY = ( 160 / 2); 
        
        // The palette is reset to 0..colorCount-1 before the first draws, since randomColor reads
        // paletteSize.
        for (int i = 0; i < colorCount; i++)
        {
            availableColors[i] = i;
        }
        
        paletteSize = colorCount;
        rowsAdded = 0;
        flyingBubble = null;
        currentColor = randomColor();
        nextColor = randomColor();
        lastAngle = angle;
        readyToShoot = true;

    }

    /**
     * patternIndex is set to -1 so the first nextPatternStep reads entry 0. Example: kind 4,
     * {1,0,0,1,0}, moves the queue on 2 of every 5 play frames, and kind 5 on every other frame.
     * loadLevel uses kinds 3 to 6; other kinds keep the previous pattern.
     */
    private static void setLevelPattern(int kind)
    {
        patternIndex = -1;
        switch (kind)
        {
	        case 1:
	            firePattern = new int[]
                  {0, 0, 0, 0, 1};
	            return;
	        case 2:
	            firePattern = new int[]
                  {0, 0, 1, 0};
	            return;
	        case 3:
	            firePattern = new int[]
                  {0, 1, 0, 0, 1, 0, 0, 0, 1, 0};
	            return;
	        case 4:
	            firePattern = new int[]
                  {1, 0, 0, 1, 0};
	            return;
	        case 5:
	            firePattern = new int[]
                  {1, 0};
	            return;
	        case 6:
	            firePattern = new int[]
                  {1, 0, 1, 0, 1};
	            return;
	        case 7:
	            firePattern = new int[]
                  {1, 0, 1, 1, 0, 1, 1, 1, 0, 1};
	            return;
	        case 8:
	            firePattern = new int[]
                  {1, 1, 0, 1, 1};
	            return;
	        case 9:
	            firePattern = new int[]
                  {1, 1, 1, 1, 1, 0, 1, 1, 1, 1};
	            return;
	        case 10:
	            firePattern = new int[]
                  {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	            return;
	        default:
	            return;
        }
        
    }

    /**
     * Advances and wraps patternIndex, then reports whether this frame's entry allows movement.
     */
    private static boolean nextPatternStep()
    {
        patternIndex++;
        
        if (patternIndex >= firePattern.length)
        {
            patternIndex = 0;
        }
        
        if (firePattern[patternIndex] > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
        
    }

    /**
     * Finds the nearest free path positions ahead of and behind the hit bubble and compares
     * squared distances from the flying bubble. Being closer to the rear spot sets hidden (insert
     * behind), otherwise looping (insert ahead). A missing spot ahead forces behind, and a missing
     * spot behind forces ahead.
     */
    private void classifyFlying(int center)
    {
        // Decide de que lado da bolha atingida a bolha disparada se encaixa

        int rdx = 0;
        int rdy = 0;
        int ldx = 0;
        int ldy = 0;

        PathWalker nb = findStopBubble(bubbles[center], 1);
        if (nb == null)
        {
            flyingBubble.hidden = true;
            return;
        }

        rdx = nb.x - flyingBubble.x;
        rdy = nb.y - flyingBubble.y;
        int rd2 = ((rdx * rdx) + (rdy * rdy));

        nb = findStopBubble(bubbles[center], -1);
        if (nb == null)
        {
            flyingBubble.looping = true;
            return;
        }

        ldx = nb.x - flyingBubble.x;
        ldy = nb.y - flyingBubble.y;
        int ld2 = ((ldx * ldx) + (ldy * ldy));
        
        if (rd2 > ld2)
        {
            flyingBubble.hidden = true;
        }
        else
        {
            flyingBubble.looping = true;
        }
        
    }

    /**
     * A fresh walker advanced by the bubble's pathIndex steps one unit at a time in the chosen
     * direction until it no longer overlaps the bubble; a false from advance means the path ran
     * out, and null is returned.
     */
    private PathWalker findStopBubble(PathWalker path, int side)
    {
        PathWalker pw = new PathWalker((short)0, (short) 0);
        pw.advance(path.pathIndex);
        int dir = 1;
        if (side < 0)
        {
            dir = -1;
        }

        // Avança até sair da bolha; null se o caminho acabar antes
        while (bubblesOverlap(pw, path))
        {
            if (pw.advance(dir) == false)
            {
                return null;
            }
        }
        return pw;
    }

    /**
     * Scans from the top for the highest slot with a lower score. Example: scores {10,20,30,40,50}
     * and score 35 fail at 50 and 40 and match at 30, so insertRank is 2; equal scores never
     * qualify.
     */
    private static boolean qualifiesForHighScore()
    {
        for (int i = highScores.length - 1; i >= 0; i--)
        {
            if (highScores[i] < score)
            {
                insertRank = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Shifts entries below insertRank down one, dropping the lowest. Continuing the example:
     * {20,30,35,40,50}.
     */
    private void insertHighScore() {

        for (int i=0; i<insertRank; i++)
        {
            highScores[i] = highScores[i + 1];       	
            highNames[i] = highNames[i + 1];      	
        }

        highScores[insertRank] = score;

        // The name is built from the three letter indexes chosen in name entry.
        highNames[insertRank] = "" + GameCanvas.charAlphabet.charAt(GameCanvas.nameLetters[0]) + GameCanvas.charAlphabet.charAt(GameCanvas.nameLetters[1]) + GameCanvas.charAlphabet.charAt(GameCanvas.nameLetters[2]);
    }    

    /**
     * Reads the single record as a UTF string such as "1#3@2@450#ABC@120#...": the language, then
     * level@lives@score, then five name@score entries, each ending in '#'. An empty store sets
     * first-run defaults, including languageIndex -1. Any exception is swallowed, leaving whatever
     * was read before it.
     */
    public final void loadRecords() {
        try {
            RecordStore recordstore1 = RecordStore.openRecordStore("BD", true);
            if (recordstore1.getNumRecords() == 0) {
            	
                languageIndex = -1;
                
                level = 1;
                
                lives = 3;
                
                score = 0;
                
                highNames = new String[5];
                highScores = new int[5];

                for (int i=0; i<highNames.length; i++) {
                	highNames[i] = "";
                	highScores[i] = 0;
                }

                savedLives = 3;
                savedLevel = 1;                
                
                startNewGame = true;
                
            } else {
                ByteArrayInputStream bytearrayinputstream = 
                    new ByteArrayInputStream(recordstore1.getRecord(1));
                DataInputStream datainputstream = 
                    new DataInputStream(bytearrayinputstream);
                String loadedRecord = datainputstream.readUTF();
                int index2 = 0, index3 = 0;
                int index = loadedRecord.indexOf("#");

                // Idioma
                languageIndex = Integer.parseInt(loadedRecord.substring(0, index));
                index2 = index + 1;
                
                // Fase, vidas e pontos
                index = loadedRecord.indexOf("#", index2);
                
                String block = loadedRecord.substring(index2, index);
                level = Integer.parseInt(block.substring(0, block.indexOf("@")));
                String rest = block.substring(block.indexOf("@") + 1);
                lives = Byte.parseByte(rest.substring(0, rest.indexOf("@")));
                score = Integer.parseInt(rest.substring(rest.indexOf("@") + 1));
                
                loadedRecord = loadedRecord.substring(index + 1);
                index2 = 0;
                index3 = loadedRecord.indexOf("#");
                
                // Registros do ranking
                highNames = new String[5];
                highScores = new int[5];
                

                for (int i=0; i<highNames.length; i++) {
                	highNames[i] = loadedRecord.substring(index2, index3);
                	
                	highScores[i] = Integer.parseInt(highNames[i].substring(highNames[i].indexOf("@") + 1));
                	highNames[i] = highNames[i].substring(0, highNames[i].indexOf("@"));
                	
                    index2 = index3 + 1;
                    index3 = loadedRecord.indexOf("#", index2);                	
                }

                
                savedLives = lives;
                savedLevel = level;                
                
                // Level 1 with 3 lives means there is nothing to continue.
                if (lives == 3 && level == 1)
                {
                    startNewGame = true;
                } else {
                	startNewGame = false;
                }
                

            }
            recordstore1.closeRecordStore();
        } catch (Exception e) {
        }
    }    
    
    private static void deleteRecords()
    {
        try {
            RecordStore.deleteRecordStore("BD");
        } catch (Exception _exception) {
        }
    }

    /**
     * Deletes and recreates the store, so the one record written is record 1 of a new store, the
     * ID loadRecords reads. It writes the same '#' and '@' format and refreshes startNewGame from
     * level and lives.
     */
    private void saveRecords()
    {
        deleteRecords();
        
        try
        {
            String s = "";
            RecordStore recordstore1 = RecordStore.openRecordStore("BD", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);

            // Idioma, fase, vidas e pontos
            
            s = s + languageIndex + "#";
            s = s + level + "@" + lives + "@" + score + "#";
            
            // Registros do ranking
            for (int i=0; i<highNames.length; i++) {
                s = s + highNames[i] + "@" + highScores[i] + "#";
            }
            
            dataoutputstream.writeUTF(s);
            
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            recordstore1.addRecord(abyte0, 0, abyte0.length);
            
            recordstore1.closeRecordStore();
            
            if (level == 1 && lives == 3) {
            	startNewGame = true;
            } else {
            	startNewGame = false;
            }

        }
        catch (Exception _ex)
        {
        }
        
    }

    /**
     * Both outcomes set startNewGame false.
     */
    private static void updateSaveFlag()
    {
        if (savedLives == lives && savedLevel == level) {
            startNewGame = false;
        } else {
        	startNewGame = false;
        }
    }

    /**
     * Removes queue slots l..r inclusive by shifting r-l+1 times, after recording lastPopIndex
     * from slot r. The pause or back-up timer starts at 2000 ms if a removed bubble was frozen or
     * reversed. Example: l = 3, r = 5 shifts three times, so the old slot 6 lands in slot 3.
     */
    private void removeRange(int l, int r)
    {
        lastPopIndex = bubbles[r].pathIndex;

        if (soundEnabled && (GameCanvas.soundPlayer != null)) {
            GameCanvas.soundPlayer.play(GameCanvas.popSoundId);        			
        }

        for (int i=l; i<=r; i++)
        {
            if (bubbles[i].frozen)
            {
                pauseTimer = 2000;
            }
            
            if (bubbles[i].reversed)
            {
                backUpTimer = 2000;
            }
        }

        // Remove as bolhas do intervalo deslocando o restante da fila
        for (int aux=0; aux <= (r-l); aux ++) {
          for (int i = l; i < 99; i++)
          {
              bubbles[i] = bubbles[i + 1];
          }       	
        }

        GameCanvas.flashPhase = 2;
        GameCanvas.flashTimer = 20;
    }

    /**
     * A squared center distance at or below collisionRadiusSq counts as contact, so bubbles
     * exactly touching overlap.
     */
    private static boolean bubblesOverlap(PathWalker a, PathWalker b)
    {
        int atrueX = a.x - originOffset;
        int btrueX = b.x - originOffset;
        int atrueY = a.y - originOffset;
        int btrueY = b.y - originOffset;

        int dx = atrueX - btrueX;
        int dy = atrueY - btrueY;
        int distSquared = ((dx * dx) + (dy * dy));
        if (distSquared <= collisionRadiusSq)
        {
            return true;
        }
        else
        {
            return false;
        }
        
    }

    /**
     * Shifts slots from spotIndex up by one, discarding slot 99, and stores the bubble at
     * spotIndex.
     */
    private void insertBubble(PathWalker newBubble, int spotIndex)
    {
        for (int i = 99; i > spotIndex; i--)
        {
            bubbles[i] = bubbles[i - 1];
        }
        
        bubbles[spotIndex] = newBubble;
    }

    
}
