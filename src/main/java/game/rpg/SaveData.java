package game.rpg;

import javax.microedition.rms.RecordStore;

/**
 * Persists the game state to a RecordStore.  The store holds a single record (id 1) containing
 * all boolean and integer fields written sequentially into a buffer.
 */
final public class SaveData {
    /**
     * Money counter, shared by all instances.
     */
    static int money;

    /* Settings flags */
    boolean musicOn;
    boolean sfxOn = true;       /* sound effects */
    boolean autoSave;
    boolean dirty = false;
    boolean fastBattle;
    boolean skipIntro;
    boolean tutorialDone;
    boolean hintsOn;
    boolean vibrate;
    boolean cheatsOn;
    boolean showTips;
    boolean soundOn;

    /* Core gameplay state */
    int stage;
    int selected;
    int turn;
    int menuIndex;
    int level;
    int rank;
    int mode;
    int hp;
    int maxValue;
    int tier;
    int maxLevel;
    public int saveVersion;

    /* Event counters */
    int[] counters;

    /* String data */
    String playerName;

    /* RMS storage plumbing */
    private RecordStore store;
    private byte[] buffer;
    private int cursor;

    public SaveData(GameScreen ignored) {
        // These defaults apply only if load() fails. counters must be allocated before load(),
        // since both load() and resetToDefaults() write into it.
        playerName = "布鲁斯";
        hp = 97;
        maxValue = 200;
        mode = 0;
        saveVersion = 1;
        counters = new int[16];
        buffer = new byte[4096];
        try {
            load();
        } catch (Exception ex) {
            // Any read failure, such as a record shorter than 128 bytes, wipes the store; fields
            // read before the failure keep their loaded values.
            deleteSave();
        }
    }

    /**
     * Wipe the saved game data.
     */
    public static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("MET_NURT_RMS");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("RMS deleted successfully!");
    }

    /* ---- I/O helpers ---- */

    private boolean readBoolean() {
        return readByte() == 1;
    }

    private int readInt() {
        // Little-endian; the masks drop byte sign extension. Example: bytes 0x34, 0x12, 0, 0 give
        // 0x1234 = 4660.
        return 0 | (readByte() & 255) | ((readByte() << 8) & 65280) | ((readByte() << 16) & 16711680) | ((readByte() << 24) & -16777216);
    }

    /**
     * Load every saved field in the exact same order that {@link #save()} wrote them.  If no save
     * can be read, the defaults are set instead.
     */
    public final void load() {
        // Layout: 12 booleans of 1 byte each, then 13 ints and 16 counters of 4 bytes each, 128
        // bytes in all.
        if (openSave()) {
            sfxOn = readBoolean();
            dirty = readBoolean();
            skipIntro = readBoolean();
            vibrate = readBoolean();
            musicOn = readBoolean();
            hintsOn = readBoolean();
            soundOn = readBoolean();
            tutorialDone = readBoolean();
            showTips = readBoolean();
            autoSave = readBoolean();
            fastBattle = readBoolean();
            cheatsOn = readBoolean();
            stage = readInt();
            tier = readInt();
            mode = readInt();
            hp = readInt();
            maxValue = readInt();
            // money is static, so loading one instance changes it for every instance.
            money = readInt();
            maxLevel = readInt();
            selected = readInt();
            turn = readInt();
            menuIndex = readInt();
            level = readInt();
            rank = readInt();
            saveVersion = readInt();
            for (int i = 0; i < 16; i++) {
                counters[i] = readInt();
            }
        }
    }

    private byte readByte() {
        // There is no bounds check; reading past the record throws, and the constructor catches
        // it.
        return buffer[cursor++];
    }

    private boolean openSave() {
        try {
            store = RecordStore.openRecordStore("MET_NURT_RMS", false);
            // The buffer becomes the record array itself, so later saves write exactly the
            // record's length, not 4096 bytes.
            buffer = store.getRecord(1);
            store.closeRecordStore();
            store = null;
            cursor = 0;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Returning false makes load() skip all reads, leaving these defaults in place.
            resetToDefaults();
            cursor = 0;
            return false;
        }
    }

    /**
     * When no save exists, fill in the starting values for a brand-new game.
     */
    public final void resetToDefaults() {
        saveVersion = 1;
        skipIntro = false;
        vibrate = true;
        musicOn = true;
        hintsOn = true;
        soundOn = true;
        tutorialDone = true;
        showTips = true;
        autoSave = true;
        fastBattle = true;
        cheatsOn = true;
        stage = 1;
        playerName = "布鲁斯";
        tier = 1;
        mode = 0;
        // hp starts equal to maxValue.
        hp = maxValue = GraphicsUtil.hpForLevel(tier);
        money = 1;
        maxLevel = GraphicsUtil.expForLevel(tier);
        selected = 0;
        turn = 0;
        menuIndex = 1;
        level = 1;
        rank = 1;
        // Only counters 0-2 are reset; the rest keep their current values.
        counters[0] = 0;
        counters[1] = 0;
        counters[2] = 0;
    }

    /* ---- Public API ---- */

    private void writeBoolean(boolean value) {
        writeByte((byte) (value ? 1 : 0));
    }

    private void writeByte(byte value) {
        buffer[cursor] = value;
        cursor++;
    }

    /**
     * Serialize every field into the buffer and write it back to the RecordStore.  The order
     * of fields must exactly match {@link #load()} so the data round-trips correctly.
     */
    public final void save() {
        // Writing always starts at offset 0, matching load(), which reads from offset 0.
        cursor = 0;
        writeBoolean(sfxOn);
        writeBoolean(dirty);
        writeBoolean(skipIntro);
        writeBoolean(vibrate);
        writeBoolean(musicOn);
        writeBoolean(hintsOn);
        writeBoolean(soundOn);
        writeBoolean(tutorialDone);
        writeBoolean(showTips);
        writeBoolean(autoSave);
        writeBoolean(fastBattle);
        writeBoolean(cheatsOn);
        writeInt(stage);
        writeInt(tier);
        writeInt(mode);
        writeInt(hp);
        writeInt(maxValue);
        writeInt(money);
        writeInt(maxLevel);
        writeInt(selected);
        writeInt(turn);
        writeInt(menuIndex);
        writeInt(level);
        writeInt(rank);
        writeInt(saveVersion);
        for (int i = 0; i < 16; i++) {
            writeInt(counters[i]);
        }
        writeStore();
    }

    private void writeInt(int value) {
        writeByte((byte) (value & 255));
        // Bytes go out lowest first, matching readInt(). Example: 4660 becomes 0x34, 0x12, 0, 0.
        writeByte((byte) ((value & 65280) >> 8));
        writeByte((byte) ((value & 16711680) >> 16));
        writeByte((byte) ((value & -16777216) >> 24));
    }

    /**
     * Delete any existing store and write the buffer as its single record.
     */
    private void writeStore() {
        try {
            // Deleting first means the new store's first addRecord gets id 1, which openSave()
            // reads. If nothing is there to delete, the failure is only logged.
            RecordStore.deleteRecordStore("MET_NURT_RMS");
        } catch (Exception ex) {
            System.out.println("DELETE2: " + ex);
        }
        try {
            store = RecordStore.openRecordStore("MET_NURT_RMS", true);
            // The whole buffer is written, not just the cursor bytes filled by save().
            store.addRecord(buffer, 0, buffer.length);
            store.closeRecordStore();
            store = null;
        } catch (Exception ex) {
            // Failures are only printed; save() gives the caller no sign that it failed.
            System.out.println("SAVE: " + ex);
        }
    }
}
