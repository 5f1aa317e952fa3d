package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the phone starts. It switches between the menu (screen 1) and the level (screen 0)
 * and keeps the settings and the saved game in one record of one record store.
 */
public class midlet extends MIDlet {
    /** The current map, 1-based. */
    public static int level = 1;
    public static int stageCount = 2;
    public static boolean nextStage;
    public static boolean loading;
    public static boolean skipIntro;
    public static int unlocked;
    public static int musicOn = 1;
    public static int soundOn = 1;
    public static byte heroType;
    boolean introShown;

    protected void startApp() {
        // A screen is set only when none is shown yet, so a resume after a pause keeps the current
        // one.
        if (Display.getDisplay(this).getCurrent() == null) {
            showScreen(1);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void showScreen(int screen) {
        if (screen == 0) {
            Display.getDisplay(this).setCurrent(new GameCanvas(this));
        } else {
            // Must be set before the GameScreen is built, which reads it as it starts.
            skipIntro = nextStage;
            Display.getDisplay(this).setCurrent(new GameScreen(this));
        }
    }

    /** Writes musicOn, soundOn, unlocked, heroType, level and playerStats as the one record. */
    public static void saveSettings() {
        // Every failure is swallowed, so a save can be lost without any sign.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(musicOn);
            out.writeInt(soundOn);
            out.writeInt(unlocked);
            out.writeByte(heroType);
            out.writeInt(level);
            // Raw bytes with no length. loadGame reads back exactly playerStats.length bytes, so
            // the array length must match on both sides.
            out.write(GameCanvas.playerStats);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The store keeps a single record. The first save adds it, and every later save
            // overwrites record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception ignore) {
        }
    }

    /** Reads back what saveSettings wrote. Without a record the values stay as they are. */
    public static void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                // Fields are read in exactly the order saveSettings writes them. A short record
                // ends the read partway, leaving the later fields as they were.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                musicOn = in.readInt();
                soundOn = in.readInt();
                unlocked = in.readInt();
                heroType = in.readByte();
                level = in.readInt();
                in.readFully(GameCanvas.playerStats);
            }
            store.closeRecordStore();
        } catch (Exception ignore) {
        }
    }
}
