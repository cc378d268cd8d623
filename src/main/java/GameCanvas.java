import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen in three phases: 1 title, 2 level, 3 round. Each frame steps the level's stage
 * events, then draws the phase. The round is a plain stand-in for the battle system, which this
 * project does not hold: it shows its list of spell ids and ends on any key. Tiles are drawn as
 * plain coloured cells.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static final int EVENT_CAPACITY = 8;
    private static final int CELL = 16;
    public static int screenWidth;
    public static int screenHeight;
    public byte[] flags;
    public short[][] itemCounts;
    public String[][] itemInfo = new String[60][1];
    public byte[] heroStats = new byte[3];
    public byte playerStartX;
    public short level;
    public short[][] unitStats;
    public int[] expTable;
    public int[] levelExpTable;
    public byte[][] baseTiles;
    public byte[][] decorTiles;
    public byte[][] blockFlags;
    public byte playerX;
    public byte playerY;
    public StageEvent[] events;
    public byte eventCount = 0;
    public byte activeEvent = 0;
    public boolean busy = false;
    public boolean paused = false;
    public short backupValue;
    public byte phase = 1;
    public byte subState = 0;
    public String message;
    public final Vector spells = new Vector();

    public GameCanvas() {
        GameCanvas.screenWidth = this.getWidth();
        GameCanvas.screenHeight = this.getHeight();
    }
    
    // Repaints about every 50 ms; each paint is one frame.
    public final void run() {
        while (true) {
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (final InterruptedException e) {
            }
        }
    }
    
    /**
     * In a level, steps the busy event, or else starts the first event whose conditions hold; then
     * draws the phase as it stands after that step.
     */
    protected final void paint(final Graphics graphics) {
        if (this.phase == 2) {
            if (this.busy) {
                this.events[this.activeEvent].update(this, graphics);
            } else {
                for (int i = 0; i < this.eventCount; ++i) {
                    if (this.events[i].meetsConditions(this)) {
                        this.activeEvent = (byte)i;
                        this.events[i].update(this, graphics);
                        break;
                    }
                }
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0xFFFFFF);
        if (this.phase == 1) {
            graphics.drawString("Press any key", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
            return;
        }
        if (this.phase == 3) {
            graphics.drawString("Round " + this.spells, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // The decor tile, when not 0, is drawn over the base tile; the player over both.
        for (int row = 0; row < this.baseTiles.length; ++row) {
            for (int col = 0; col < this.baseTiles[row].length; ++col) {
                graphics.setColor(0x208020 + this.baseTiles[row][col] * 0x403010);
                graphics.fillRect(col * CELL, row * CELL, CELL, CELL);
                if (this.decorTiles[row][col] != 0) {
                    graphics.setColor(this.decorTiles[row][col] * 0x305070);
                    graphics.fillRect(col * CELL + 4, row * CELL + 4, CELL - 8, CELL - 8);
                }
            }
        }
        graphics.setColor(0xFFFF00);
        graphics.fillArc(this.playerX * CELL + 2, this.playerY * CELL + 2, CELL - 4, CELL - 4, 0, 360);
        if (this.paused) {
            // The message box takes three lines at the bottom; the text wraps at its width.
            final Font font = graphics.getFont();
            int y = GameCanvas.screenHeight - 3 * font.getHeight();
            graphics.setColor(0x000080);
            graphics.fillRect(0, y, GameCanvas.screenWidth, 3 * font.getHeight());
            graphics.setColor(0xFFFFFF);
            int start = 0;
            for (int end = 1; end <= this.message.length(); ++end) {
                if (end == this.message.length() || font.substringWidth(this.message, start, end + 1 - start) > GameCanvas.screenWidth) {
                    graphics.drawSubstring(this.message, start, end - start, 0, y, Graphics.TOP | Graphics.LEFT);
                    start = end;
                    y += font.getHeight();
                }
            }
        }
    }
    
    /**
     * On the title any key starts a new game, in a round it ends the round, in a level it clears the
     * pause.
     */
    protected final void keyPressed(final int keyCode) {
        if (this.phase == 1) {
            this.flags = new byte[1000];
            this.itemCounts = new short[60][1];
            this.unitStats = new short[3][16];
            this.expTable = new int[3];
            this.load("/game.txt", new Vector());
            this.enterLevel(1);
        } else if (this.phase == 3) {
            this.phase = 2;
        } else {
            this.paused = false;
        }
    }
    
    public final void appendMessage(final String text, final int type) {
        this.message = text;
        this.paused = true;
    }
    
    // Empties the round's list of spells.
    public final void resetState() {
        this.spells.removeAllElements();
    }
    
    public final void addSpell(final int id) {
        this.spells.addElement(new Integer(id));
    }
    
    public final void beginRound() {
        this.phase = 3;
    }
    
    /**
     * Loads the level's grid and events, then replays the tile edits of each event whose flags
     * already hold.
     */
    public final void enterLevel(final int level) {
        final Vector events = new Vector();
        this.load("/level" + level + ".txt", events);
        this.events = new StageEvent[events.size()];
        events.copyInto(this.events);
        this.eventCount = (byte)this.events.length;
        for (int i = 0; i < this.eventCount; ++i) {
            this.events[i].applyTileEdits(this);
        }
        this.phase = 2;
    }
    
    public final void releaseResources() {
        this.baseTiles = null;
        this.decorTiles = null;
        this.blockFlags = null;
        this.events = null;
        this.eventCount = 0;
    }
    
    // Reads a UTF-8 resource and hands each line to readLine; events found go to events.
    private void load(final String name, final Vector events) {
        try {
            final InputStreamReader reader = new InputStreamReader(this.getClass().getResourceAsStream(name), "UTF-8");
            final StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                if (c == '\n' || c == -1) {
                    this.readLine(line.toString(), events);
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char)c);
                }
            } while (c != -1);
            reader.close();
        } catch (final IOException e) {
            throw new RuntimeException(e.toString());
        }
    }
    
    /**
     * Fields are split at single spaces and the first names the entry; the lines under an event
     * line fill that event.
     */
    private void readLine(final String line, final Vector events) {
        final Vector fields = new Vector();
        int start = 0;
        for (int end = line.indexOf(' '); end >= 0; end = line.indexOf(' ', start)) {
            fields.addElement(line.substring(start, end));
            start = end + 1;
        }
        fields.addElement(line.substring(start));
        final String[] f = new String[fields.size()];
        fields.copyInto(f);
        final StageEvent last = events.isEmpty() ? null : (StageEvent)events.lastElement();
        if (f[0].equals("item")) {
            this.itemInfo[Integer.parseInt(f[1])][0] = f[2];
        } else if (f[0].equals("unit")) {
            for (int i = 0; i < 16; ++i) {
                this.unitStats[Integer.parseInt(f[1])][i] = (short)Integer.parseInt(f[i + 2]);
            }
        } else if (f[0].equals("exp")) {
            this.levelExpTable = new int[f.length - 1];
            for (int i = 0; i < this.levelExpTable.length; ++i) {
                this.levelExpTable[i] = Integer.parseInt(f[i + 1]);
            }
        } else if (f[0].equals("map")) {
            this.baseTiles = new byte[Integer.parseInt(f[1])][Integer.parseInt(f[2])];
            this.decorTiles = new byte[this.baseTiles.length][this.baseTiles[0].length];
            this.blockFlags = new byte[this.baseTiles.length][this.baseTiles[0].length];
        } else if (f[0].equals("event")) {
            // Flags stay zero-length until a flag line, so an event without flags never replays
            // its tile edits.
            final StageEvent event = new StageEvent();
            event.npcId = Integer.parseInt(f[1]);
            event.triggerId = Integer.parseInt(f[2]);
            event.conditions = new short[EVENT_CAPACITY][2];
            event.flags = new short[0][2];
            event.messages = new String[EVENT_CAPACITY];
            event.messageTypes = new byte[EVENT_CAPACITY];
            event.effectCodes = new short[EVENT_CAPACITY];
            event.effectValues = new short[EVENT_CAPACITY];
            event.tileEdits = new byte[EVENT_CAPACITY][5];
            events.addElement(event);
        } else if (f[0].equals("cond")) {
            last.addCondition(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
        } else if (f[0].equals("flag")) {
            if (last.flags.length == 0) {
                last.flags = new short[EVENT_CAPACITY][2];
            }
            last.addFlag(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
        } else if (f[0].equals("msg")) {
            last.addMessage(line.substring(f[0].length() + f[1].length() + 2), Integer.parseInt(f[1]));
        } else if (f[0].equals("reward")) {
            last.addReward(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
        } else if (f[0].equals("warp")) {
            last.setWarp(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
        } else if (f[0].equals("edit")) {
            last.addTileEdit(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]));
        } else if (f[0].equals("round")) {
            last.setSpellIds(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
        }
    }
}
