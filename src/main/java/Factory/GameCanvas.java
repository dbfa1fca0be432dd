/*
 * Runs the game on its own thread. Each tick calls updateGame and then repaints, at about 80 ms
 * per tick. Key presses become a single pending command that updateGame consumes, and the phase
 * value selects which screen logic runs. In play, pieces cross a 3x3 grid of rotatable tiles: each
 * tick a piece steps along a pixel path chosen from the tile it is on. When a path ends, the piece
 * turns by that tile's table entry and then moves to the next cell, bounces back, or scores or
 * costs a life below the grid. The high score and settings persist through RecordStorage as one
 * slash-separated string.
 */
package Factory;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {

    public static final int DESIGN_WIDTH = 176;
    public static final int DESIGN_HEIGHT = 208;

    /**
     * run keeps looping only while this field refers to the running thread, so stopLoop ends the
     * loop after the current tick.
     */
    private Thread thread = null;
    private final FactoryMIDlet midlet;
    private final GameScreen renderer;
    private final SoundEffects sound;
    private RecordStorage store;

    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int lastKey;
    private static boolean isBusy;
    /**
     * keyPressed sets this and keyReleased clears it; updateGame clears it once handled, except
     * CMD_MENU_2, which stays set so the exit check at the end of updateGame sees it.
     */
    private static int command;
    private static int tempCounter;
    public static boolean paused;
    /**
     * There are 27 slots. Slots 0..8 hold the 3x3 grid tiles and slots 9..26 hold moving pieces
     * and short-lived effects. Loops over pieces run from slot 9 to the last.
     */
    public static Sprite[] cells = new Sprite[9 + 3 * 6];
    /**
     * One shared tick counter: the spawn countdown in play, the intro countdown, the menu idle
     * time and the timeout of the other screens.
     */
    public static int timer;

    public static int phase;
    /**
     * Ranges 0 to 5 and wraps: 0 new game, 1 help, 2 sound, 3 vibration, 4 credits, 5 exit.
     */
    public static int menuIndex;
    public static int score;
    public static int level;
    public static int timeLeft;
    public static int levelDuration;
    public static int lives;
    /**
     * Correct deliveries still needed before the level advances.
     */
    public static int goalCount;
    /**
     * Count of moving pieces; it is used to speed up the next spawn when at most one remains.
     */
    public static int activeSprites;
    /**
     * Correct deliveries per exit column, indexes 0 to 2.
     */
    public static int[] hits = new int[3];
    private static int spawnInterval;
    private static final int MENU_COUNT = 3;
    public static int highScore;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;

    private static final byte PIECE_LIMIT = 80;

    public static final byte PHASE_LOAD = 0;
    public static final byte PHASE_MENU = 10;
    public static final byte PHASE_HELP = 20;
    public static final byte PHASE_INTRO = 30;
    public static final byte PHASE_PLAY = 40;
    /**
     * updateGame handles this value like the game-over and help screens.
     */
    public static final byte BASE_60 = 60;
    public static final byte PHASE_OVER = 70;
    public static final byte PHASE_CREDITS = 80;

    /**
     * Digit keys 0 to 9 become commands 20 to 29; in play, commands 21 to 29 rotate tiles 0 to 8.
     */
    private static final int CMD_NONE = 0;
    private static final int CMD_MENU_1 = 1;
    private static final int CMD_MENU_2 = 2;
    private static final int CMD_UP = 10;
    private static final int CMD_DOWN = 11;
    private static final int CMD_LEFT = 12;
    private static final int CMD_RIGHT = 13;
    private static final int CMD_FIRE = 14;
    private static final int CMD_DIGIT_BASE = 20;

    public static final byte STATE_IDLE = 0;
    public static final byte STATE_TILE = 20;
    private static final byte STATE_BOMB = 40;
    private static final byte STATE_EFFECT = 70;
    private static final byte STATE_HELP_FLAG = 80;

    private static final byte CELL_EMPTY = 0;
    private static final byte CELL_ONE = 1;
    private static final byte CELL_TWO = 2;
    private static final byte CELL_THREE = 3;
    public static final byte CELL_NINE = 9;
    public static final byte CELL_EIGHTEEN = 18;
    public static final byte CELL_TWENTY_SEVEN = 27;

    private static final byte[] DIR_DELTA = new byte[]{ (byte)-3, (byte)1, (byte)-1, (byte)3 };

    /**
     * Rows are the tile code from tileCodeAt (0..8) and columns the current direction: 0 up, 1
     * right, 2 down, 3 left. The value is the direction the piece leaves in. Code 9 never reaches
     * this table because turns happen only while gridY < 4.
     */
    private static final byte[][] TURN_TABLE = new byte[][]{
        { 0, 0, 2, 0 },
        { 0, 0, 1, 0 },
        { 1, 0, 0, 2 },
        { 3, 2, 0, 0 },
        { 0, 0, 3, 0 },
        { 0, 0, 2, 0 },
        { 0, 1, 0, 3 },
        { 0, 0, 2, 0 },
        { 0, 1, 0, 3 }
    };

    /**
     * Maps up to down and right to left, and back; it is used to send a blocked piece back the way
     * it came.
     */
    private static final byte[] OPPOSITE_DIR = new byte[]{ 2, 3, 0, 1 };

    /**
     * Indexed by tile code times 4 plus direction, giving the MOVE_PATHS row to follow. Example:
     * code 0 heading down (2) gives path 0, the long entry path. Code 9, the row below the grid,
     * gives path 13 for any direction.
     */
    private static final byte[] SHAPE_INDEX = new byte[]{
        0, 0, 0, 0, 0, 0, 1, 7,
        8, 0, 0, 2, 9, 3, 0, 0,
        0, 10, 4, 0, 11, 0, 5, 0,
        0, 6, 0, 12, 11, 0, 5, 0,
        0, 6, 0, 12, 13, 13, 13, 13
    };

    // Per-step x/y offsets along each track shape, terminated by 99
    private static final byte[][] MOVE_PATHS = new byte[][]{
        { 89, -17, 89, -12, 87, -8, 84, -6, 77, -5, 70, -5, 63, -5, 56, -5, 49, -5, 42, -5, 35, -5, 28, -5, 21, -5, 14, -5, 7, -5, 3, -4, 1, -1, 0, 3, 0, 8, 0, 13, 0, 18, 99 },
        { -1, -19, -1, -13, -1, -8, 0, -3, 3, 0, 8, 1, 13, 1, 19, 1, 99 },
        { 19, -1, 13, -1, 8, -1, 3, 0, 0, 3, -1, 8, -1, 13, -1, 19, 99 },
        { -19, -1, -13, -1, -8, -1, -3, 0, 0, 3, 1, 8, 1, 13, 1, 19, 99 },
        { 1, -19, 1, -13, 1, -8, 0, -3, -3, 0, -8, 1, -13, 1, -19, 1, 99 },
        { 0, -20, 0, -14, 0, -8, 0, -3, 0, 3, 0, 8, 0, 14, 0, 20, 99 },
        { -20, 0, -14, 0, -8, 0, -3, 0, 3, 0, 8, 0, 14, 0, 20, 0, 99 },
        { 19, 1, 13, 1, 8, 1, 3, 0, 0, -3, -1, -8, -1, -13, -1, -19, 99 },
        { -1, 19, -1, 13, -1, 8, 0, 3, 3, 0, 8, -1, 13, -1, 19, -1, 99 },
        { 1, 19, 1, 13, 1, 8, 0, 3, -3, 0, -8, -1, -13, -1, -19, -1, 99 },
        { -19, 1, -13, 1, -8, 1, -3, 0, 0, -3, 1, -8, 1, -13, 1, -19, 99 },
        { 0, 20, 0, 14, 0, 8, 0, 3, 0, -3, 0, -8, 0, -14, 0, -20, 99 },
        { 20, 0, 14, 0, 8, 0, 3, 0, -3, 0, -8, 0, -14, 0, -20, 0, 99 },
        { 0, -20, 0, -14, 0, -8, 0, -3, 99 }
    };

    /**
     * Rows are the tile code being entered (0 to 9) and columns the direction just moved. A 0
     * means that side is closed. Row 0, which is off the grid or the top row, is closed on every
     * side. Row 9 lets pieces enter only moving down.
     */
    private static final byte[][] BLOCKED_TABLE = new byte[][]{
        { 0, 0, 0, 0 },
        { 0, 0, 1, 1 },
        { 1, 0, 0, 1 },
        { 1, 1, 0, 0 },
        { 0, 1, 1, 0 },
        { 1, 0, 1, 0 },
        { 0, 1, 0, 1 },
        { 1, 0, 1, 0 },
        { 0, 1, 0, 1 },
        { 0, 0, 1, 0 }
    };

    /**
     * These tables are indexed by level, capped at 4. At 80 ms per tick, an interval of 120 spawns
     * a piece about every 9.6 s and one of 60 about every 4.8 s. A time of 1200 ticks lasts about
     * 96 s.
     */
    private static final byte[] LEVEL_GOALS = new byte[]{ 5, 8, 12, 18, 20 };
    private static final byte[] LEVEL_SPAWN_INTERVALS = new byte[]{ 120, 110, 95, 80, 60 };
    private static final int[] LEVEL_TIMES = new int[]{ 1200, 1600, 2100, 2700, 3200 };

    private static final Random random = new Random();

    /**
     * Caches the screen size and centre, creates one Sprite per slot, then loads or creates the
     * save before any sound plays.
     */
    GameCanvas(FactoryMIDlet midlet) {
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;

        renderer = new GameScreen(this);
        sound = new SoundEffects();
        sound.setLights(0, 99);
        soundEnabled = true;
        vibrationEnabled = true;
        menuIndex = 0;
        highScore = 0;
        lastKey = 0;

        for (int i = 0; i < cells.length; i++) {
            cells[i] = new Sprite();
        }

        // The save is loaded before playIntro so a stored sound-off setting is honoured. A save
        // that cannot be parsed starts a new game, which needs the cells; any other failure keeps
        // the defaults set above.
        try {
            store = new RecordStorage("Factory");
            // A new store gets a record with the defaults, so later reads and updates of the last
            // record find one.
            if (store.getRecordCount() == 0) {
                String data = buildSaveData();
                store.addRecord(data);
            } else {
                String data = store.readLastRecord();
                parseSaveData(data);
            }
        } catch (Exception ignored) {
        }
        // The loading screen comes first, also after that new game.
        phase = PHASE_LOAD;

        if (soundEnabled) {
            sound.playIntro();
        }
    }

    public synchronized void startLoop() {
        thread = new Thread(this);
        thread.start();
    }

    public synchronized void stopLoop() {
        thread = null;
    }

    /**
     * Each pass updates, repaints synchronously and sleeps for the rest of an 80 ms frame.
     * Example: a 30 ms pass sleeps 50 ms. A pass of 80 ms or more starts the next one at once.
     */
    public void run() {
        Thread current = Thread.currentThread();
        while (current == thread) {
            long startTime = System.currentTimeMillis();
            updateGame();
            repaint(0, 0, screenWidth, screenHeight);
            serviceRepaints();
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed < 80L) {
                try {
                    // Sleeping inside the monitor makes startLoop and stopLoop, which are
                    // synchronized, wait until the sleep ends.
                    synchronized (this) {
                        Thread.sleep(80L - elapsed);
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Maps a key code to one command. Negative codes are device keys, 35 and 42 are '#' and '*',
     * and 48 to 57 are '0' to '9'. Example: key 53 gives command 25. The FIRE game action
     * overrides any mapping above.
     */
    public void keyPressed(int key) {
        lastKey = key;
        switch (key) {
            case -1:
                command = CMD_UP;
                break;
            case -2:
                command = CMD_DOWN;
                break;
            case -3:
                command = CMD_LEFT;
                break;
            case -4:
                command = CMD_RIGHT;
                break;
            case -5:
            case -6:
            case -20:
            case 5:
                command = CMD_MENU_1;
                break;
            case -7:
            case -21:
                command = CMD_MENU_2;
                break;
            case 35:
            case 42:
                command = CMD_FIRE;
                break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                command = CMD_DIGIT_BASE + key - 48;
                break;
        }
        if (key == getKeyCode(FIRE)) {
            command = CMD_FIRE;
        }
    }

    /**
     * Any release clears the command, so a command that updateGame has not consumed is lost once
     * the key is let go.
     */
    public void keyReleased(int key) {
        command = CMD_NONE;
    }

    /**
     * Builds highScore/sound/vibration/ padded with '*' to 32 characters. Example:
     * "120/true/false/" has 15 characters, so 17 stars follow.
     */
    private String buildSaveData() {
        String data = highScore + "/" + soundEnabled + "/" + vibrationEnabled + "/";
        int length = data.length();
        for (; length < 32; length++) {
            data += "*";
        }
        return data;
    }

    /**
     * Splits on '/'. Text after the last slash, such as the star padding, is dropped. A missing
     * field or a non-numeric score throws inside the try, which starts a new game instead.
     */
    private void parseSaveData(String data) {
        int index = 0;
        int length = data.length();
        String token = "";
        String[] parts = new String[3];
        for (int i = 0; i < length; i++) {
            if (data.charAt(i) != '/') {
                token += data.charAt(i);
            } else {
                parts[index] = token;
                token = "";
                index++;
            }
        }
        try {
            highScore = Integer.valueOf(parts[0]).intValue();
            if (parts[1].equals("true")) {
                soundEnabled = true;
            } else {
                soundEnabled = false;
            }
            if (parts[2].equals("true")) {
                vibrationEnabled = true;
            } else {
                vibrationEnabled = false;
            }
        } catch (Exception ignored) {
            startNewGame();
        }
    }

    /**
     * Writes the current settings over the last record, closes the store, then quits through the
     * MIDlet.
     */
    private void saveAndExit() {
        store.updateRecord(buildSaveData());
        store.closeStore();
        midlet.quit();
    }

    /**
     * Takes the top 16 bits of a random int (0 to 65535), multiplies by max and drops 16 bits,
     * giving 0 to max-1. Example: max 4 and bits 49152 give 4*49152>>16 = 3.
     */
    private static int randomScaled(int max) {
        return max * (random.nextInt() >>> 16) >> 16;
    }

    /**
     * Scans from slot 0, so after setupLevel clears every slot the nine tiles land in slots 0 to
     * 8. Returns null when all 27 slots are in use.
     */
    private Sprite findFreeCell() {
        for (int index = 0; index < cells.length; index++) {
            Sprite cell = cells[index];
            if (cell.state == STATE_IDLE) {
                return cell;
            }
        }
        return null;
    }

    public void paint(Graphics graphics) {
        renderer.paint(graphics);
        // Requests garbage collection after every frame.
        System.gc();
    }

    private void toggleSound() {
        soundEnabled = !soundEnabled;
        if (soundEnabled) {
            sound.playIntro();
        } else {
            sound.stopSound();
        }
    }

    private void toggleVibration() {
        vibrationEnabled = !vibrationEnabled;
        if (vibrationEnabled) {
            sound.vibrate();
        }
    }

    private void resetToMenu() {
        System.gc();
        phase = PHASE_MENU;
        command = CMD_NONE;
        renderer.visible = true;
    }

    /**
     * Positions are stored in 24.8 fixed point, so pixel 41 becomes 10496. Grid coordinates reset
     * to cell (0,0), the top row, where every piece starts.
     */
    private void initCell(Sprite sprite, int state, int direction, int image, int pixelX, int pixelY,
            int timer) {
        sprite.state = (byte) state;
        sprite.direction = (byte) direction;
        sprite.image = (byte) image;
        sprite.pixelX = pixelX << 8;
        sprite.pixelY = pixelY << 8;
        sprite.timer = timer;
        sprite.gridX = 0;
        sprite.gridY = 0;
    }

    /**
     * lives is set to 4 here and setupLevel adds one, so a game starts with 5 lives.
     */
    public void startNewGame() {
        phase = PHASE_INTRO;
        score = 0;
        level = 0;
        lives = 4;
        setupLevel();
    }

    /**
     * Clears every slot, sets the level's spawn interval, goal and time, then refills slots 0 to 8
     * with randomly turned tiles.
     */
    private void setupLevel() {
        byte[] offsets = new byte[]{ 22, 67, 112 };

        for (int index = 0; index < cells.length; index++) {
            cells[index].state = STATE_IDLE;
        }

        int index = level;
        if (index > 4) {
            index = 4;
        }

        activeSprites = 0;
        spawnInterval = LEVEL_SPAWN_INTERVALS[index];
        goalCount = LEVEL_GOALS[index];
        levelDuration = LEVEL_TIMES[index];
        timeLeft = levelDuration;

        hits[0] = 0;
        hits[1] = 0;
        hits[2] = 0;

        // Each new level, including the first, grants one extra life.
        lives = lives + 1;

        for (int i = 0; i < 9; i++) {
            int direction = randomScaled(4);
            // A tile's image is 0 or 4, so tileCodeAt yields codes 1..8 from it.
            int image = randomScaled(2) << 2;

            // Tile 0 is limited to codes 1 or 4 for image 0 and code 5 for image 4. BLOCKED_TABLE
            // opens all three from above, so a piece entering at column 0 is never lost on its
            // first step.
            if (i == 0) {
                if (image == 0) {
                    direction = (direction & 1) * 3;
                } else {
                    direction = 0;
                }
            }

            // Tile centres lie at x 63, 108 or 153 and y 67, 112 or 157. Example: i = 5 gives x
            // 153 and y 112.
            int pixelX = offsets[i % 3] + 41;
            int pixelY = offsets[i / 3] + 45;
            
            initCell(findFreeCell(), STATE_TILE, direction, image, pixelX, pixelY, 0);
        }
    }

    /**
     * Returns 0 for the top row (y 0) and for x outside 0 to 2, and 9 for rows below the grid.
     * Otherwise it returns image + direction + 1 of the tile in slot (y-1)*3+x, giving 1 to 8.
     * Example: x 2, y 2 reads slot 5.
     */
    private byte tileCodeAt(int x, int y) {
        int empty = 0;
        byte cellIndex = (byte) (y * 3 + x);

        if (cellIndex < 3) {
            return (byte) empty;
        }

        if (x >= 0 && x <= 2) {
            if (y > 3) {
                return 9;
            }
            byte tile = (byte) (cellIndex - 3);
            return (byte) (cells[tile].image + cells[tile].direction + 1);
        }
        return (byte) empty;
    }

    private void updateGame() {
        if (phase == PHASE_PLAY) {
            if (command != CMD_NONE) {
                // In play, MENU_1 or FIRE toggles pause.
                if (command == CMD_MENU_1 || command == CMD_FIRE) {
                    paused = !paused;
                } else if (command > CMD_DIGIT_BASE && command < 30) {
                    int cell = command - CMD_DIGIT_BASE - 1;
                    cells[cell].direction = (byte) ((cells[cell].direction + 1) & 3);
                    for (int index = 9; index < cells.length; index++) {
                        Sprite sprite = cells[index];
                        if (sprite.state != STATE_IDLE && (sprite.gridY - 1) * 3 + sprite.gridX == cell) {
                            sprite.direction = (byte) ((sprite.direction + 1) & 3);
                        }
                    }
                }

                // Each command acts once, so holding a key does not repeat it.
                if (command != CMD_MENU_2) {
                    command = CMD_NONE;
                }
            }

            // While paused, nothing below runs, including the countdown of timeLeft.
            if (paused) {
                return;
            }

            timer++;
            // timer is incremented before the > test, so a spawn comes every spawnInterval + 1
            // ticks. Example: an interval of 120 spawns every 121 ticks.
            if (timer > spawnInterval) {
                timer = 0;
                Sprite sprite = findFreeCell();
                if (sprite != null) {
                    // New pieces get image 10..12, a bomb colour, and their column is image - 10.
                    initCell(sprite, STATE_BOMB, 2, randomScaled(3) + 10, 152, 0, 0);
                    activeSprites++;
                }
            }

            for (int index = 9; index < cells.length; index++) {
                Sprite sprite = cells[index];
                byte gridX = sprite.gridX;
                byte gridY = sprite.gridY;

                // An effect rises 2 pixels per tick (512 is 2 in 24.8) until its timer runs out.
                if (sprite.state == STATE_EFFECT) {
                    sprite.timer--;
                    if (sprite.timer <= 0) {
                        sprite.state = STATE_IDLE;
                    } else {
                        sprite.pixelY -= 512;
                    }
                } else if (sprite.state == STATE_BOMB) {
                    // timer is the index of the step pair along the path. After a cell change it
                    // is set to -1, so the new path starts at pair 0.
                    sprite.timer++;
                    byte path = SHAPE_INDEX[(tileCodeAt(gridX, gridY) << 2) + sprite.direction];
                    int step = sprite.timer << 1;
                    // Position is the path offset plus the cell centre, x = gridX*45 + 63 and y =
                    // gridY*45 + 22. Example: grid (1,2) with offset (3,0) gives pixel (111,112),
                    // which is tile 4's centre plus 3.
                    sprite.pixelX = (MOVE_PATHS[path][step] << 8) + ((gridX * 45 + 41 + 22) << 8);
                    sprite.pixelY = (MOVE_PATHS[path][step + 1] << 8) + ((gridY * 45 + 22) << 8);

                    // Looks ahead one pair for the 99 end mark, so the path's last pair is drawn
                    // before the piece acts.
                    if (MOVE_PATHS[path][step + 2] == 99) {
                        // Row 4 lies below the grid, where the piece leaves at an exit column.
                        if (gridY >= 4) {
                            int pixelX = gridX * 45 + 41 + 22;
                            int pixelY = gridY * 45 + 1;
                            Sprite freeCell = findFreeCell();

                            sprite.state = STATE_IDLE;
                            activeSprites--;

                            // The delivery is correct when the exit column matches the piece's
                            // colour.
                            if (gridX == sprite.image - 10) {
                                hits[gridX]++;
                                // + binds tighter than <<, so a delivery is worth (level+1)*4
                                // points: 4 on level 0 and 12 on level 2.
                                score += level + 1 << 2;

                                if (freeCell != null) {
                                    initCell(freeCell, STATE_EFFECT, 0, 13, pixelX, pixelY, 20);
                                }

                                goalCount--;
                                if (goalCount <= 0) {
                                    level++;
                                    setupLevel();
                                    phase = PHASE_INTRO;
                                    // The round intro counts from 0, as it does for round 1.
                                    timer = 0;
                                    renderer.visible = true;
                                }
                            } else {
                                if (freeCell != null) {
                                    initCell(freeCell, STATE_EFFECT, 0, 14, pixelX, pixelY, 20);
                                }

                                Sprite spare = findFreeCell();
                                if (spare != null) {
                                    initCell(spare, STATE_EFFECT, 0, 8, pixelX, pixelY, 10);
                                }

                                // A wrong exit costs a life, and the game ends when the lives
                                // reach 0 or less (two losses can come in one tick).
                                lives--;
                                if (vibrationEnabled) {
                                    sound.vibrate();
                                }
                            }
                        } else {
                            // The piece turns by the tile it just crossed, then moves one cell in
                            // the new direction.
                            byte turn = TURN_TABLE[tileCodeAt(gridX, gridY)][sprite.direction];
                            sprite.direction = turn;

                            byte oldY = gridY;
                            if (turn == 0) {
                                gridY--;
                            } else if (turn == 1) {
                                gridX++;
                            } else if (turn == 2) {
                                gridY++;
                            } else if (turn == 3) {
                                gridX--;
                            }

                            byte next = tileCodeAt(gridX, gridY);
                            if (BLOCKED_TABLE[next][turn] == 0) {
                                // A piece blocked below the top row reverses and replays a path in
                                // the same cell. A piece blocked while still on row 0 is lost and
                                // costs a life.
                                if (oldY > 0) {
                                    sprite.direction = OPPOSITE_DIR[turn];
                                    sprite.timer = -1;
                                } else {
                                    sprite.state = STATE_IDLE;
                                    activeSprites--;
                                    lives--;

                                    Sprite freeCell = findFreeCell();
                                    if (freeCell != null) {
                                        initCell(freeCell, STATE_EFFECT, 0, 14, 48, 17, 20);
                                    }

                                    // When at most one piece remains, the next spawn is brought
                                    // forward to about 11 ticks away.
                                    if (activeSprites <= 1) {
                                        timer = spawnInterval - 10;
                                    }
                                }
                            } else {
                                // The move is committed only when the next cell accepts the piece.
                                sprite.gridX = gridX;
                                sprite.gridY = gridY;
                                sprite.timer = -1;

                                // Setting timer to spawnInterval spawns on the next tick, because
                                // the check runs after the increment and uses >.
                                if (gridY >= 4 && activeSprites <= 1) {
                                    timer = spawnInterval;
                                }
                            }
                        }
                    }
                }
            }

            // The game ends when time reaches 0 or lives drop to 0 or below. The high score is
            // updated in memory here and written only by saveAndExit.
            timeLeft--;
            if (timeLeft == 0 || lives <= 0) {
                phase = PHASE_OVER;
                renderer.visible = true;
                if (score > highScore) {
                    highScore = score;
                }
            }
        } else if (phase == PHASE_INTRO) {
            // At tick 10 the round's first piece appears at the first offset of the entry path. At
            // tick 31 play begins.
            if (timer == 10) {
                int image = randomScaled(3) + 10;
                initCell(findFreeCell(), STATE_BOMB, 2, image, MOVE_PATHS[0][0], MOVE_PATHS[0][1], 0);
                activeSprites++;
            }

            timer++;
            if (timer > 30) {
                phase = PHASE_PLAY;
                renderer.visible = true;
                timer = 0;
            }
        } else if (phase == PHASE_MENU) {
            if (command != CMD_NONE) {
                // Up or '2' moves up and down or '8' moves down, wrapping through items 0 to 5.
                // '5' or FIRE selects the item, and MENU_1 always starts a game.
                if (command == CMD_UP || command == CMD_DIGIT_BASE + 2) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 5;
                    }
                } else if (command == CMD_DOWN || command == CMD_DIGIT_BASE + 8) {
                    menuIndex++;
                    if (menuIndex > 5) {
                        menuIndex = 0;
                    }
                }

                if (command == CMD_DIGIT_BASE + 5 || command == CMD_FIRE) {
                    if (menuIndex == 0) {
                        startNewGame();
                    } else if (menuIndex == 1) {
                        phase = PHASE_HELP;
                    } else if (menuIndex == 2) {
                        toggleSound();
                    } else if (menuIndex == 3) {
                        toggleVibration();
                    } else if (menuIndex == 4) {
                        phase = PHASE_CREDITS;
                    } else if (menuIndex == 5) {
                        command = CMD_MENU_2;
                    }
                }

                if (command == CMD_MENU_1) {
                    startNewGame();
                }

                // Any command resets the idle count; 400 idle ticks, about 32 s, switch to the
                // credits.
                timer = 0;
                if (command != CMD_MENU_2) {
                    command = CMD_NONE;
                }
                renderer.visible = true;
            }

            timer++;
            if (timer >= 400) {
                timer = 0;
                phase = PHASE_CREDITS;
                renderer.visible = true;
            }
        } else if (phase == PHASE_LOAD) {
            // Waits until the renderer reports 18 loaded images.
            if (renderer.loadedImages >= 18) {
                phase = PHASE_MENU;
                renderer.visible = true;
            }
        } else if (phase == BASE_60 || phase == PHASE_OVER || phase == PHASE_HELP) {
            // timer stops at 200; any command returns to the menu.
            if (timer < 200) {
                timer++;
            }

            if (command != CMD_NONE) {
                phase = PHASE_MENU;
                command = CMD_NONE;
                timer = 0;
                renderer.visible = true;
            }
        } else if (phase == PHASE_CREDITS) {
            if (timer < 200) {
                timer++;
            }

            // The credits return to the menu after 200 ticks, about 16 s, or on any command.
            if (timer == 200 || command != CMD_NONE) {
                phase = PHASE_MENU;
                command = CMD_NONE;
                timer = 0;
                renderer.visible = true;
            }
        }

        // On the load and menu screens (phase 10 or below), MENU_2 saves and quits. On any other
        // screen it returns to the menu.
        if (command == CMD_MENU_2) {
            if (phase <= PHASE_MENU) {
                saveAndExit();
            } else {
                resetToMenu();
            }
        }
    }

}
