/*
 * Runs the start-up sequence and main menu on a full-screen canvas, then builds the level the
 * player picked. The constructor loads the string table and data tables from /local.bin, realizes
 * a MIDI player and starts gameThread. That thread shows a splash, polls for keys that keyPressed
 * records, hands each one to handleAction, and repaints whenever needsRepaint is set. paint draws
 * one of four screens chosen by screenState. When the loop ends, the thread either destroys the
 * app or calls loadLevel to fill the static fields of GameCanvas, Enemy and Sprite, then drops the
 * menu tables and calls app.showScreen(0).
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen extends FullCanvas
{
    /**
     * Byte offset in /local.bin where the per-hero and per-level block starts. It is read last by
     * loadStrings and is only valid if that call succeeded; otherwise it stays -1.
     */
    int resourceOffset;
    byte cachedBytes[];
    /**
     * One row per hero choice. Picking a hero copies row heroType into GameCanvas.playerStats.
     */
    byte heroStats[][];
    /**
     * Set by the exit item or by key -7 while item 6 is selected. After the loop it decides
     * whether the thread destroys the app or loads a level.
     */
    boolean quitRequested;
    public static Font font;
    int screenHeight;
    /**
     * Whole text lines that fit in the screen less 10 pixels. For example, a 208-pixel screen with
     * a 13-pixel font gives 15. UP and DOWN scroll by half of this, here 7.
     */
    int linesPerPage;
    /**
     * The value paint gets from drawWrappedText on the controls screen, plus one. -1 means not yet
     * measured, which stops DOWN from scrolling.
     */
    int scrollRange;
    int scrollOffset;
    /**
     * Offset used by the last controls paint. -1 forces the next paint to redraw.
     */
    int lastScrollOffset;
    int selectedItem;
    int menuLevel;
    /**
     * 0 loading text, 1 splash and menu, 2 the str[19] text page, 3 the scrolling controls list.
     */
    int screenState;

    /**
     * Each menu array holds indexes into str, and selectedItem indexes the array for the current
     * menuLevel (0 main, 1 confirm a new game, 2 hero choice).
     */
    private byte[] heroMenuItems;  
    /**
     * Game actions whose key names the controls screen lists, in the same order as labels
     * str[20..26].
     */
    int controlActions[];
    private byte[] mainMenuItems;  
    /**
     * True while the menu loop polls. paint draws the menu line only while it is set.
     */
    boolean running;
    Player music;
    /**
     * Row 0 holds per-parameter maxima and row 1 minima. loadLevel copies them into Enemy before
     * they are released.
     */
    public static int enemyRanges[][];
    private byte[] confirmMenuItems;  
    boolean needsRepaint;
    Image splash;

    String str[];
    static final int maxAttempts = 200;
    /**
     * Grey level passed to drawOutlinedString for menu text; 255 in all three channels draws
     * white.
     */
    static final int fullBrightness = 255;

    /**
     * Suffixes for the music and sound items: index 0 when the setting is 0, index 1 otherwise.
     */
    private byte[] toggleLabelIds;

    Thread gameThread;
    /**
     * Top of the menu line, leaving 5 pixels plus one font height at the bottom.
     */
    int textBaseY;
    int screenWidth;
    int lastKeyCode;
    /**
     * Written by keyPressed on the UI thread and cleared by gameThread. Only the latest key
     * between two polls is kept.
     */
    boolean keyPending;


    /**
     * All fields must be set before gameThread starts, since the thread and keyPressed read them
     * straight away.
     */
    public GameScreen(final midlet app)
    {
        this.quitRequested = false;
        this.needsRepaint = true;
        this.scrollRange = -1;
        this.scrollOffset = 0;
        this.lastScrollOffset = -1;
        this.resourceOffset = -1;
        this.str = null;
        this.mainMenuItems = new byte[] {
            0, 1, 2, 3, 4, 5, 6
        };
        this.toggleLabelIds = new byte[] {
            7, 8
        };
        this.confirmMenuItems = new byte[] {
            9, 10
        };
        this.heroMenuItems = new byte[] {
            11, 12, 13, 14
        };
        this.controlActions = new int[] {
            UP, DOWN, LEFT, RIGHT, FIRE, GAME_A, GAME_C
        };
        this.screenState = 0;
        this.running = false;
        this.selectedItem = 0;
        this.menuLevel = 0;
        this.keyPending = false;
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        // For example, a 208-pixel screen with a 13-pixel font gives 190.
        this.textBaseY = (screenHeight - 5) - font.getHeight();
        this.linesPerPage = (screenHeight - 10) / font.getHeight();
        try
        {
            // A failure here is swallowed, leaving str null and resourceOffset at -1.
            loadStrings();
        } catch(Exception ignore) { }
        try
        {
            // A music failure is swallowed and music stays null, so later calls on it throw inside
            // their own catch blocks. With the intro skipped the menu never runs to play or close
            // the tune, so none is made.
            if(!midlet.skipIntro)
            {
                music = Manager.createPlayer(getClass().getResourceAsStream("/h.mid"), "audio/midi");
                music.realize();
            }
        }
        catch(Exception ignore) { }
        // The whole menu, and the level loading after it, runs on this thread so the UI thread
        // stays free to deliver keys and paints.
        gameThread = new Thread() {

            
            public void run() {
                // With loading false, screen 0 shows only the "Loading ..." text, without the
                // level line.
                midlet.loading = false;
                if(!midlet.skipIntro)
                {
                    repaint();
                    // Paints screen 0 and waits for it before the slower image load.
                    serviceRepaints();
                    try
                    {
                        // If the image fails to load, splash stays null.
                        splash = Image.createImage("/s.png");
                    } catch(Exception ignore) { }
                    screenState = 1;
                    repaint();
                    serviceRepaints();
                    // loadGame runs before the unlocked check. While unlocked is 0, item 0 is
                    // excluded from the main menu, so the selection starts on item 1.
                    midlet.loadGame();
                    if(midlet.unlocked == 0)
                        selectedItem = 1;
                    try
                    {
                        if(midlet.musicOn != 0)
                        {
                            music.stop();
                            music.setLoopCount(-1);
                            music.start();
                        }
                    } catch(Exception _ex) { }
                    // The pause happens once per app.introShown. It allows up to 50 waits of 100
                    // ms, about five seconds. A key ends it early and is consumed, so it does not
                    // also act on the menu.
                    if(!app.introShown)
                    {
                        app.introShown = true;
                        for(int w = 0; w < 50; w++)
                        {
                            try
                            {
                                Thread.sleep(100L);
                            } catch(Exception ignore) { }
                            if(keyPending)
                            {
                                keyPending = false;
                                break;
                            }
                        }

                    }
                    // Fixes the start selection before the first menu paint.
                    clampSelection();
                    running = true;
                    while(running) 
                    {
                        // Item 3 is never left selected on the main menu: this check, LEFT and
                        // RIGHT all move past it.
                        if(menuLevel == 0 && selectedItem == 3)
                            selectedItem = 2;
                        if(keyPending)
                        {
                            // Set before handleAction, so every key press causes a repaint even if
                            // the state does not change.
                            needsRepaint = true;
                            keyPending = false;
                            handleAction();
                        } else
                        {
                            try
                            {
                                // With no key waiting, the loop sleeps 50 ms, which sets how
                                // quickly keys are handled.
                                Thread.sleep(50L);
                            } catch(Exception ignore) { }
                        }
                        if(needsRepaint)
                        {
                            // Cleared after the paint, which reads it on the controls screen.
                            repaint();
                            serviceRepaints();
                            needsRepaint = false;
                        }
                    }
                    // The player is stopped and closed once the menu is done, whichever way the
                    // loop ended.
                    try
                    {
                        music.stop();
                        music.close();
                        music = null;
                    } catch(Exception _ex) { }
                    cachedBytes = null;
                }
                if(quitRequested)
                {
                    try
                    {
                        app.destroyApp(true);
                    } catch(Exception _ex) { }
                } else
                {
                    // loading true makes screen 0 add str[16] followed by the level number.
                    midlet.loading = true;
                    screenState = 0;
                    repaint();
                    serviceRepaints();
                    // The splash is released before loadLevel allocates the level images.
                    splash = null;
                    loadLevel();
                    // These are nulled only after loadLevel, because loadLevel reads enemyRanges.
                    heroStats = null;
                    enemyRanges = null;
                    str = null;
                    app.showScreen(0);
                }
            }
        };
        gameThread.start();
    }

    /**
     * Reads the row count and then the column count as ints, followed by the bytes row by row.
     * Every row has the same length; for example, 2 and 3 read six bytes. With zero rows the loop
     * never touches data[0].
     */
    public byte[][] readByteMatrix(DataInputStream dis)
        throws Exception
    {
        byte data[][] = new byte[dis.readInt()][dis.readInt()];
        for(int i = 0; i < data.length; i++)
        {
            for(int j = 0; j < data[0].length; j++)
                data[i][j] = dis.readByte();

        }

        return data;
    }

    /**
     * Reopens /local.bin and jumps to resourceOffset, so loadStrings must have run first. It reads
     * the message list and keeps only row midlet.heroType of five frame tables, so heroType must
     * already be set. It then passes over the blocks of earlier levels and reads the text table
     * for midlet.level.
     */
    public void loadLevelData()
        throws Exception
    {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/local.bin"));
        in.skip(resourceOffset);
        // Reads one int that is not kept, to advance the stream.
        in.readInt();
        GameCanvas.messages = new String[in.readInt()];
        for(int i = 0; i < GameCanvas.messages.length; i++)
            GameCanvas.messages[i] = in.readUTF();

        int drawXRows[][] = readShortMatrix(in);
        // Each table has one row per hero; only the chosen hero's row is copied out and the rest
        // is dropped.
        GameCanvas.frameDrawX = new int[drawXRows[midlet.heroType].length];
        for(int i = 0; i < drawXRows[midlet.heroType].length; i++)
            GameCanvas.frameDrawX[i] = drawXRows[midlet.heroType][i];

        drawXRows = null;
        byte widthRows[][] = readByteMatrix(in);
        GameCanvas.frameWidths = new byte[widthRows[midlet.heroType].length];
        for(int i = 0; i < widthRows[midlet.heroType].length; i++)
            GameCanvas.frameWidths[i] = widthRows[midlet.heroType][i];

        widthRows = null;
        byte heightRows[][] = readByteMatrix(in);
        GameCanvas.frameHeights = new byte[heightRows[midlet.heroType].length];
        for(int i = 0; i < heightRows[midlet.heroType].length; i++)
            GameCanvas.frameHeights[i] = heightRows[midlet.heroType][i];

        heightRows = null;
        byte drawYRows[][] = readByteMatrix(in);
        GameCanvas.frameDrawY = new byte[drawYRows[midlet.heroType].length];
        for(int i = 0; i < drawYRows[midlet.heroType].length; i++)
            GameCanvas.frameDrawY[i] = drawYRows[midlet.heroType][i];

        drawYRows = null;
        byte offsetXRows[][] = readByteMatrix(in);
        GameCanvas.frameOffsetX = new byte[offsetXRows[midlet.heroType].length];
        for(int i = 0; i < offsetXRows[midlet.heroType].length; i++)
            GameCanvas.frameOffsetX[i] = offsetXRows[midlet.heroType][i];

        offsetXRows = null;
        // Skips level - 1 earlier blocks; level 3 skips two. Each block is a count byte, then per
        // entry a short length and that many bytes. This is the same layout the readUTF loop below
        // reads, so skipping stays in step.
        for(int idx = 0; idx < midlet.level - 1; idx++)
        {
            byte entryCount = in.readByte();
            for(int j = 0; j < entryCount; j++)
            {
                short entryLength = in.readShort();
                in.skip(entryLength);
            }

        }

        // The count is a signed byte, so the stored table can hold up to 127 strings.
        GameCanvas.textTable = new String[in.readByte()];
        for(int i = 0; i < GameCanvas.textTable.length; i++)
            GameCanvas.textTable[i] = in.readUTF();

        in.close();
    }

    /**
     * Same layout as readByteMatrix, but each value is a signed 16-bit short widened to int.
     */
    public int[][] readShortMatrix(DataInputStream dis) throws Exception
    {
        int shorts[][] = new int[dis.readInt()][dis.readInt()];
        for(int i = 0; i < shorts.length; i++)
        {
            for(int j = 0; j < shorts[0].length; j++)
                shorts[i][j] = dis.readShort();

        }

        return shorts;
    }

    /**
     * Reads /local.bin from the start. The order of reads must match the file exactly, because
     * each read starts where the previous one ended. resourceOffset comes last and points
     * loadLevelData at the rest of the file.
     */
    public void loadStrings() throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/local.bin"));
        str = new String[in.readInt()];
        for(int i = 0; i < str.length; i++)
        {
            str[i] = in.readUTF();
        }

        cachedBytes = new byte[in.readInt()];
        for(int i = 0; i < cachedBytes.length; i++)
        {
            cachedBytes[i] = in.readByte();
        }

        enemyRanges = readShortMatrix(in);
        Sprite.sizes = readByteMatrix(in);
        heroStats = readByteMatrix(in);
        GameCanvas.tileDefs = readByteMatrix(in);
        GameCanvas.tileLayout = readByteMatrix(in);
        Sprite.frames = readShortMatrix(in);
        resourceOffset = in.readInt();
        in.close();
    }

    /**
     * Runs on the UI thread and only records the key; gameThread acts on it at its next poll.
     */
    public void keyPressed(int code)
    {
        // Key code -6 is recorded as the key for FIRE, so it acts as select in handleAction.
        if(code != -6)
        {
            lastKeyCode = code;
        } 
        else
        {
            lastKeyCode = getKeyCode(FIRE);
        }
        keyPending = true;
    }

    /**
     * Wraps the selection after a step. On the main menu with unlocked 0, item 0 is excluded: 0
     * wraps to 6 and 7 wraps to 1. With unlocked set, 7 wraps to 0, and LEFT handles values below
     * 0.
     */
    public void clampSelection()
    {
        if(menuLevel == 0)
        {
            if(selectedItem < 1 && midlet.unlocked == 0)
                selectedItem = mainMenuItems.length - 1;
            if(selectedItem >= mainMenuItems.length)
            {
                selectedItem = 0;
                if(midlet.unlocked == 0)
                    selectedItem++;
            }
        } else
        if(menuLevel == 1)
        {
            // The confirm menu has two items, so anything above 1 wraps to 0.
            if(selectedItem > 1)
                selectedItem = 0;
        } else
        if(menuLevel == 2 && selectedItem >= heroMenuItems.length)
            selectedItem = 0;
    }

    /**
     * Acts on lastKeyCode, then always calls clampSelection so the selection ends inside the
     * current menu.
     */
    public void handleAction()
    {
        // Key -7 is checked before game actions. On main-menu item 6 it quits; from anywhere else
        // it returns to the main menu with item 6 selected.
        if(lastKeyCode == -7)
        {
            if(menuLevel == 0 && selectedItem == 6)
            {
                running = false;
                quitRequested = true;
            } else
            {
                menuLevel = 0;
                screenState = 1;
                selectedItem = 6;
            }
        } else
        {
            // The key code is mapped to a game action, so any key the device assigns to an action
            // works.
            switch(getGameAction(lastKeyCode))
            {
            default:
                break;

            case LEFT:
                // Left and right move the selection only on the menu screen.
                if(screenState == 1)
                {
                    selectedItem--;
                    if(menuLevel == 0 && selectedItem == 3)
                        selectedItem = 2;
                    // Stepping below 0 goes to the last item of the menu now shown. clampSelection
                    // then applies the main-menu rule for unlocked 0.
                    if(selectedItem < 0)
                        switch(menuLevel)
                        {
                        case 0:
                            selectedItem = mainMenuItems.length - 1;
                            break;

                        case 1:
                            selectedItem = confirmMenuItems.length - 1;
                            break;

                        case 2:
                            selectedItem = heroMenuItems.length - 1;
                            break;
                        }
                }
                break;

            case RIGHT:
                if(screenState == 1)
                {
                    // Stepping past the end is wrapped by clampSelection.
                    selectedItem++;
                    if(menuLevel == 0 && selectedItem == 3)
                        selectedItem = 4;
                }
                break;

            case UP:
                // This depends on item 5 being selected rather than on screenState, so it moves
                // scrollOffset even while the menu shows item 5. Entering item 5 resets the
                // offset.
                if(selectedItem == 5 && menuLevel == 0)
                {
                    scrollOffset -= linesPerPage / 2;
                    scrollOffset = Math.max(0, scrollOffset);
                }
                break;

            case DOWN:
                // For example, with scrollRange 30 and 15 lines per page, the offset goes 0, 7,
                // 14, then min(21, 16) = 16. max(0, …) catches text shorter than a page, where the
                // bound is negative.
                if(selectedItem == 5 && menuLevel == 0 && scrollRange > 0)
                {
                    scrollOffset += linesPerPage / 2;
                    scrollOffset = Math.min(scrollOffset, scrollRange - linesPerPage + 1);
                    scrollOffset = Math.max(0, scrollOffset);
                }
                break;

            case FIRE:
                // On the text page or the controls list, FIRE returns to the menu.
                if(screenState == 2 || screenState == 3)
                    screenState = 1;
                else
                if(screenState == 1)
                    if(menuLevel == 2)
                    {
                        // The last hero item goes back to the main menu.
                        if(selectedItem == heroMenuItems.length - 1)
                        {
                            selectedItem = 0;
                            menuLevel = 0;
                        } else
                        {
                            // The selected index becomes the hero type. This starts a fresh game
                            // at level 1, marks the game unlocked, saves, and ends the loop so the
                            // thread loads the level.
                            midlet.heroType = (byte)selectedItem;
                            // Copies the chosen row of heroStats, so heroType must be below its row
                            // count.
                            for(int i = 0; i < heroStats[0].length; i++)
                                GameCanvas.playerStats[i] = heroStats[midlet.heroType][i];

                            midlet.level = 1;
                            midlet.unlocked = 1;
                            midlet.saveSettings();
                            running = false;
                        }
                    } else
                    if(menuLevel == 1)
                    {
                        // Item 0 returns to the main menu; item 1 goes on to the hero choice.
                        if(selectedItem == 0)
                            menuLevel = 0;
                        else
                        {
                            menuLevel = 2;
                            selectedItem = 0;
                        }
                    } else
                    if(menuLevel == 0)
                        switch(selectedItem)
                        {
                        case 0:
                            // Ends the loop without changing midlet.level, so loadLevel uses the
                            // level loadGame restored.
                            running = false;
                            break;

                        case 1:
                            selectedItem = 0;
                            // With nothing unlocked there is no game to overwrite, so the confirm
                            // step is skipped.
                            if(midlet.unlocked == 0)
                                menuLevel = 2;
                            else
                                menuLevel = 1;
                            break;

                        case 2:
                            // Toggles music and restarts it looping from the start when turned on.
                            // The setting is saved either way.
                            if(midlet.musicOn == 0)
                            {
                                midlet.musicOn = 1;
                                try
                                {
                                    music.stop();
                                    music.setLoopCount(-1);
                                    music.start();
                                } catch(Exception _ex) { }
                            } else
                            {
                                midlet.musicOn = 0;
                                try
                                {
                                    music.stop();
                                } catch(Exception _ex) { }
                            }
                            midlet.saveSettings();
                            break;

                        case 3:
                            if(midlet.soundOn == 0)
                                midlet.soundOn = 1;
                            else
                                midlet.soundOn = 0;
                            midlet.saveSettings();
                            break;

                        case 4:
                            screenState = 2;
                            break;

                        case 5:
                            // Resets scrolling, so the next paint measures the text again before
                            // DOWN can scroll.
                            screenState = 3;
                            scrollRange = -1;
                            scrollOffset = 0;
                            lastScrollOffset = -1;
                            break;

                        case 6:
                            quitRequested = true;
                            running = false;
                            break;
                        }
                break;
            }
        }
        clampSelection();
    }

    /**
     * Called through repaint and serviceRepaints from gameThread, and by the system when the
     * canvas needs redrawing.
     */
    public void paint(Graphics g)
    {
        switch(screenState)
        {
        case 0:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 255);
            g.setFont(font);
            g.drawString("Loading ...", screenWidth / 2, (screenHeight - font.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            // The level line appears only once the thread sets midlet.loading before loadLevel.
            if(midlet.loading)
                g.drawString(new StringBuffer().append(str[16]).append(midlet.level).toString(), screenWidth / 2, screenHeight / 2 + font.getHeight(), Graphics.HCENTER | Graphics.TOP);
            break;

        case 1:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(splash, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            // Before the loop starts, only the splash is drawn.
            if(running)
            {
                StringBuffer item = new StringBuffer("");
                if(menuLevel == 0)
                {
                    item.append(str[mainMenuItems[selectedItem]]);
                    // Items 2 and 3 get an on/off suffix taken from toggleLabelIds.
                    if(selectedItem == 2)
                        if(midlet.musicOn == 0)
                            item.append(str[toggleLabelIds[0]]);
                        else
                            item.append(str[toggleLabelIds[1]]);
                    if(selectedItem == 3)
                        if(midlet.soundOn == 0)
                            item.append(str[toggleLabelIds[0]]);
                        else
                            item.append(str[toggleLabelIds[1]]);
                }
                // The confirm and hero menus add a prompt, str[17] or str[18], one line above the
                // item.
                if(menuLevel == 1)
                {
                    drawOutlinedString(g, screenWidth / 2, textBaseY - font.getHeight(), str[17], font, fullBrightness);
                    item.append(str[confirmMenuItems[selectedItem]]);
                } else
                if(menuLevel == 2)
                {
                    drawOutlinedString(g, screenWidth / 2, textBaseY - font.getHeight(), str[18], font, fullBrightness);
                    item.append(str[heroMenuItems[selectedItem]]);
                }
                drawOutlinedString(g, screenWidth / 2, textBaseY, item.toString(), font, fullBrightness);
                // Dimmer grey arrows, 10 pixels from each edge, flank the item.
                drawOutlinedString(g, 10, textBaseY, "<", font, 200);
                drawOutlinedString(g, getWidth() - 10, textBaseY, ">", font, 200);
            }
            break;

        case 2:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 255);
            // The help text is wrapped over the whole screen from offset 0.
            GameCanvas.drawWrappedText(g, 0, 0, screenWidth, screenHeight, new StringBuffer(str[19]), font, 0);
            break;

        case 3:
            // The controls screen skips drawing unless a repaint was requested or the offset
            // changed since the last draw.
            if(!needsRepaint && scrollOffset == lastScrollOffset)
                break;
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 255);
            StringBuffer controlsText = new StringBuffer("");
            // Seven entries pair str[20..26] with the key names for controlActions. The first four also
            // repeat their label after a slash. "|" appears to act as the line break in
            // drawWrappedText.
            for(int i = 0; i < 7; i++)
            {
                controlsText.append(str[20 + i]);
                controlsText.append(": ");
                controlsText.append(getKeyName(getKeyCode(controlActions[i])));
                if(i < 4)
                {
                    controlsText.append("/");
                    controlsText.append(str[20 + i]);
                }
                controlsText.append("|");
            }

            controlsText.append("|");
            controlsText.append(str[15]);
            // Draws from line scrollOffset into the screen less 15 pixels, leaving room for the
            // arrows below.
            scrollRange = GameCanvas.drawWrappedText(g, 0, 5, screenWidth, screenHeight - 15, controlsText, font, scrollOffset) + 1;
            g.setColor(255, 255, 0);
            // The three lines form an up-pointing triangle left of centre, with its apex at the
            // top. It shows while lines are hidden above.
            if(scrollOffset > 0)
            {
                g.drawLine(screenWidth / 2 - 9, (screenHeight - 12) + 3, screenWidth / 2 - 3, (screenHeight - 12) + 3);
                g.drawLine(screenWidth / 2 - 9, (screenHeight - 12) + 3, (screenWidth / 2 - 9) + 3, screenHeight - 12);
                g.drawLine(screenWidth / 2 - 3, (screenHeight - 12) + 3, (screenWidth / 2 - 9) + 3, screenHeight - 12);
            }
            // Shows a down triangle while more lines remain than fit. For example, (208 - 15) / 13
            // = 14 visible lines: at offset 14 with scrollRange 30, 30 > 28 draws it.
            if(scrollRange > (screenHeight - 15) / font.getHeight() + scrollOffset)
            {
                g.drawLine(screenWidth / 2 + 9, screenHeight - 12, screenWidth / 2 + 3, screenHeight - 12);
                g.drawLine(screenWidth / 2 + 9, screenHeight - 12, (screenWidth / 2 + 9) - 3, (screenHeight - 12) + 3);
                g.drawLine(screenWidth / 2 + 3, screenHeight - 12, (screenWidth / 2 + 9) - 3, (screenHeight - 12) + 3);
            }
            // Recorded so an unchanged offset skips the next redraw.
            lastScrollOffset = scrollOffset;
            break;
        }
    }

    public void copyArray(int ints[], int backup[])
    {
        ints = new int[backup.length];
        for(int i = 0; i < backup.length; i++)
            ints[i] = backup[i];

    }

    public void showNotify()
    {
        // The loop repaints on its next pass, and the controls screen redraws even if the offset
        // has not changed.
        needsRepaint = true;
    }

    /**
     * Draws the text in black at the 8 surrounding offsets, then in a grey of level color on top,
     * giving a one-pixel outline.
     */
    public static void drawOutlinedString(Graphics g, int x, int y, String text, Font f, int color)
    {
        g.setFont(f);
        g.setColor(0, 0, 0);
        // The loop also draws at offset (0, 0), which the final draw covers.
        for(int dx = -1; dx <= 1; dx++)
        {
            for(int dy = -1; dy <= 1; dy++)
                g.drawString(text, x + dx, y + dy, Graphics.HCENTER | Graphics.TOP);

        }

        g.setColor(color, color, color);
        g.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Loads sprite sheets, per-level enemy stat ranges, the tile strip and the map for
     * midlet.level. It then loads the level's text data. Failures while reading the images or the
     * map are swallowed.
     */
    public void loadLevel()
    {
        // Slot 1 is chosen by heroType: 0 and 1 each have their own sheet, and any other value
        // gets the third.
        GameCanvas.spriteSheets = new Image[5];
        try
        {
            GameCanvas.spriteSheets[0] = Image.createImage("/k.png");
            if(midlet.heroType == 0)
                GameCanvas.spriteSheets[1] = Image.createImage("/m.png");
            else
            if(midlet.heroType == 1)
                GameCanvas.spriteSheets[1] = Image.createImage("/sa.png");
            else
                GameCanvas.spriteSheets[1] = Image.createImage("/z.png");
            GameCanvas.spriteSheets[2] = Image.createImage("/h.png");
            GameCanvas.spriteSheets[3] = Image.createImage("/sk.png");
            GameCanvas.spriteSheets[4] = Image.createImage("/w.png");
        }
        catch(Exception _ex) { }
        // Starts from the base ranges, then widens some of them by level.
        for(int t = 0; t < enemyRanges[0].length; t++)
        {
            Enemy.paramMin[t] = enemyRanges[1][t];
            Enemy.paramMax[t] = enemyRanges[0][t];
        }

        // Even levels raise min of parameter 0 and max of parameter 1 by level/2; odd levels do
        // the reverse. For example, level 4 adds 2 to paramMin[0] and paramMax[1].
        if(midlet.level % 2 == 0)
        {
            Enemy.paramMin[0] = enemyRanges[1][0] + midlet.level / 2;
            Enemy.paramMax[1] = enemyRanges[0][1] + midlet.level / 2;
        } else
        {
            Enemy.paramMax[0] = enemyRanges[0][0] + midlet.level / 2;
            Enemy.paramMin[1] = enemyRanges[1][1] + midlet.level / 2;
        }
        // Level mod 3 picks one min and one max to raise by level/3. For example, level 4 gives 4
        // % 3 = 1 and adds 1 to paramMin[3] and paramMax[4].
        switch(midlet.level % 3)
        {
        case 0:
            Enemy.paramMin[2] = enemyRanges[1][2] + midlet.level / 3;
            Enemy.paramMax[3] = enemyRanges[0][3] + midlet.level / 3;
            break;

        case 1:
            Enemy.paramMin[3] = enemyRanges[1][3] + midlet.level / 3;
            Enemy.paramMax[4] = enemyRanges[0][4] + midlet.level / 3;
            break;

        default:
            Enemy.paramMin[4] = enemyRanges[1][4] + midlet.level / 3;
            Enemy.paramMax[2] = enemyRanges[0][2] + midlet.level / 3;
            break;
        }
        // A strip one tile wide and two tiles high, drawn from the tile defined in tileDefs row 0.
        GameCanvas.tileImage = Image.createImage(GameCanvas.tileWidth, 2 * GameCanvas.tileHeight);
        Graphics g = GameCanvas.tileImage.getGraphics();
        int i;
        // Draws five rows of the tile strip from sheet 0. Even rows hold two tiles offset by
        // offsetX, odd rows one tile at x = 0. Each is clipped to one cell and to the strip
        // bounds.
        for(i = 0; i < 5; i++)
            if(i % 2 == 0)
            {
                for(int j = 0; j < 2; j++)
                {
                    // For row i the cell starts at y = (i - 1) * offsetY + 1. Row 0 therefore
                    // starts above the strip, and the clipRect below trims it.
                    g.setClip(-GameCanvas.offsetX + j * GameCanvas.tileWidth, i * GameCanvas.offsetY - GameCanvas.offsetY + 1, GameCanvas.tileWidth, GameCanvas.tileDefs[0][3]);
                    g.clipRect(0, 0, GameCanvas.tileImage.getWidth(), GameCanvas.tileImage.getHeight());
                    g.drawImage(GameCanvas.spriteSheets[0], -GameCanvas.offsetX + j * GameCanvas.tileWidth - GameCanvas.tileDefs[0][1], i * GameCanvas.offsetY - GameCanvas.offsetY - GameCanvas.tileDefs[0][2] + 1, Graphics.TOP | Graphics.LEFT);
                }

            } else
            {
                g.setClip(0, i * GameCanvas.offsetY - GameCanvas.offsetY + 1, GameCanvas.tileWidth, GameCanvas.tileDefs[0][3]);
                g.clipRect(0, 0, GameCanvas.tileImage.getWidth(), GameCanvas.tileImage.getHeight());
                g.drawImage(GameCanvas.spriteSheets[0], 0 - GameCanvas.tileDefs[0][1], i * GameCanvas.offsetY - GameCanvas.offsetY - GameCanvas.tileDefs[0][2] + 1, Graphics.TOP | Graphics.LEFT);
            }

        // i is reused from here as the count of filled marker slots.
        i = 0;
        try
        {
            InputStream file = getClass().getResourceAsStream("/level.bin");
            // The file opens with 3-byte entries, one per level. After reading this level's entry,
            // the stream skips forward by the value those bytes encode as base-126 digits (15876
            // is 126 × 126).
            file.skip(3 * (midlet.level - 1));
            file.skip(15876 * file.read() + 126 * file.read() + file.read());
            // Width in cells of the longer rows, as two base-126 digits. The shorter rows have one
            // cell fewer.
            GameCanvas.columnStride = 126 * (char)file.read() + (char)file.read();
            GameCanvas.rowStride = GameCanvas.columnStride - 1;
            int rows = 126 * (char)file.read() + (char)file.read();
            // Rows alternate between width-1 and width cells, with the shorter rows first. For
            // example, rows = 5 and width 10 gives 2·9 + 3·10 = 48 cells.
            GameCanvas.mapSize = rows / 2 * GameCanvas.rowStride + (rows - rows / 2) * GameCanvas.columnStride;
            // Holds at least one slot, even for a count of 0. -1 in column 0 marks a slot as
            // empty.
            GameCanvas.markers = new int[Math.max(1, file.read())][4];
            for(int k = 0; k < GameCanvas.markers.length; k++)
                GameCanvas.markers[k][0] = -1;

            GameCanvas.tileTypes = new byte[GameCanvas.mapSize];
            GameCanvas.tileState = new byte[GameCanvas.mapSize];
            for(int k = 0; k < GameCanvas.tileTypes.length; k++)
            {
                GameCanvas.tileTypes[k] = 0;
                // Every tile starts as type 0 with state -127. Units of type below 64 later store
                // their index - 125 here, so index 0 stores -125.
                GameCanvas.tileState[k] = -127;
            }

            // mapWidth is (rowStride - 1) tile widths. mapHeight counts row pairs, less six tile
            // heights. For example, 780 cells with strides 19 and 20 give 20 pairs, or 14 tile
            // heights.
            GameCanvas.mapWidth = GameCanvas.rowStride * GameCanvas.tileWidth - GameCanvas.tileWidth;
            GameCanvas.mapHeight = (GameCanvas.mapSize / (GameCanvas.rowStride + GameCanvas.columnStride)) * GameCanvas.tileHeight - GameCanvas.tileHeight * 2 - GameCanvas.tileHeight * 4;
            int pos = 0;
            byte skip;
            // Each record is a skip byte and a tile byte. An end-of-stream -1 or a 127 ends the
            // list.
            while((skip = (byte)file.read()) != -1 && skip != 127)
            {
                pos += skip;
                // a skip byte of 126 means the next byte adds to the skip
                while(skip == 126)
                {
                    skip = (byte)file.read();
                    pos += skip;
                }

                // Writes the tile at the running position. A position past mapSize throws, ending
                // the load in the catch below.
                GameCanvas.tileTypes[pos] = (byte)file.read();
                // Tiles 11 and 46 each fill the next markers slot. More such tiles than the count
                // byte allows will overflow the array.
                if(GameCanvas.tileTypes[pos] == 11 || GameCanvas.tileTypes[pos] == 46)
                {
                    GameCanvas.setTilePosition(pos);
                    GameCanvas.markers[i][2] = pos;
                    if(GameCanvas.tileTypes[pos] == 11)
                        GameCanvas.markers[i][0] = GameCanvas.tileCenterX + 24;
                    else
                        GameCanvas.markers[i][0] = GameCanvas.tileCenterX + 24 - 18;
                    GameCanvas.markers[i][1] = GameCanvas.tileCenterY - 37 + 8;
                    i++;
                }
                // Moves past the tile just written, so a skip of 0 puts the next tile right after
                // it.
                pos++;
            }

            // setTilePosition fills tileCenterX/Y for a tile index, which is read right after the
            // call; here it places the cursor.
            GameCanvas.setTilePosition(126 * file.read() + file.read());
            GameCanvas.cursorX = GameCanvas.tileCenterX;
            GameCanvas.cursorY = GameCanvas.tileCenterY;
            int enemySlotCount = 126 * file.read() + file.read();
            // Enemy.length counts units as they are made, so activeUnits[k] ends up equal to k.
            Enemy.length = 0;
            GameCanvas.units = new Sprite[enemySlotCount];
            GameCanvas.activeUnits = new int[enemySlotCount];
            for(int k = 0; k < enemySlotCount; k++)
            {
                // Each unit record is a type byte and a two-digit base-126 position, followed by
                // extra bytes for types 0, 1 and 2.
                int typeIndex = file.read();
                int enemyPos = 126 * file.read() + file.read();
                GameCanvas.setTilePosition(enemyPos);
                GameCanvas.activeUnits[Enemy.length] = Enemy.length;
                // Types from 64 up become Enemy, with the low bit giving the boolean. Lower types
                // become Enemy2 and leave their index in tileState.
                if(typeIndex >= 64)
                    GameCanvas.units[Enemy.length++] = new Enemy(GameCanvas.tileCenterX, GameCanvas.tileCenterY, typeIndex % 2 == 0);
                else
                {
                    GameCanvas.tileState[enemyPos] = (byte)(Enemy.length - 125);
                    GameCanvas.units[Enemy.length++] = new Enemy2(GameCanvas.tileCenterX + GameCanvas.offsetX, GameCanvas.tileCenterY - GameCanvas.offsetY, (byte)typeIndex);
                    switch(typeIndex)
                    {
                    case 0:
                        // Type 0 takes three signed bytes as its params.
                        GameCanvas.units[Enemy.length - 1].params = new int[3];
                        byte chestData[] = new byte[3];
                        file.read(chestData);
                        for(int j = 0; j < 3; j++)
                            GameCanvas.units[Enemy.length - 1].params[j] = chestData[j];

                        break;

                    case 1:
                        // For example, a count of 2 reads 10 bytes into 7 params. Each 5-byte
                        // group gives a three-digit base-126 value and two single values.
                        int linkCount = file.read();
                        GameCanvas.units[Enemy.length - 1].params = new int[1 + linkCount * 3];
                        byte linkData[] = new byte[linkCount * 5];
                        file.read(linkData);
                        GameCanvas.units[Enemy.length - 1].params[0] = linkCount;
                        for(int j = 0; j < linkCount; j++)
                        {
                            GameCanvas.units[Enemy.length - 1].params[1 + 3 * j] = 15876 * linkData[j * 5 + 0] + 126 * linkData[j * 5 + 1] + linkData[j * 5 + 2];
                            GameCanvas.units[Enemy.length - 1].params[1 + 3 * j + 1] = linkData[j * 5 + 3];
                            GameCanvas.units[Enemy.length - 1].params[1 + 3 * j + 2] = linkData[j * 5 + 4];
                        }

                        break;

                    case 2:
                        // Type 2 keeps one unsigned byte; other types below 64 get no params.
                        GameCanvas.units[Enemy.length - 1].params = new int[1];
                        GameCanvas.units[Enemy.length - 1].params[0] = file.read();
                        break;
                    }
                }
            }

            // Each portal is two tile indexes, each written as two base-126 digits.
            GameCanvas.portalCount = file.read();
            GameCanvas.portals = new int[GameCanvas.portalCount][2];
            for(int k = 0; k < GameCanvas.portalCount; k++)
            {
                GameCanvas.portals[k][0] = 126 * file.read() + file.read();
                GameCanvas.portals[k][1] = 126 * file.read() + file.read();
            }

            file.close();
        }
        catch(Exception ex) { }
        try
        {
            // Runs even if reading the level file failed.
            loadLevelData();
        }
        catch(Exception ex) { }
    }

    /**
     * Runs before any instance is built, so the constructor can use the font height.
     */
    static 
    {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
