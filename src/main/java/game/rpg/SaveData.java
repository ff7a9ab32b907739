package game.rpg;

import javax.microedition.rms.RecordStore;

/**
 * Persists the game state to a RecordStore.  The store holds a single record (id 1) containing
 * all boolean and integer fields written sequentially into a buffer.
 */
final public class SaveData {
    /**
     * Cards picked each turn in battle, shared by all instances.
     */
    static int usableCards;

    /* Settings and first-visit flags */
    boolean firstVisit6;
    boolean soundOn = true;
    boolean firstVisit16;
    boolean vibrationOn = false;
    boolean firstVisit17;
    boolean hasSave;
    boolean firstVisit14;
    boolean firstVisit7;
    boolean firstVisit5;
    boolean firstVisit18;
    boolean firstVisit15;
    boolean firstVisit8;

    /* Core gameplay state */
    int scene;
    int gold;
    int turn;
    int menuIndex;
    int chapter;
    int row;
    int exp;
    int hp;
    int maxHp;
    int level;
    int defense;
    public int route;

    /* Item counts */
    int[] itemCounts;

    /* String data */
    String playerName;

    /* RMS storage plumbing */
    private RecordStore store;
    private byte[] buffer;
    private int cursor;

    public SaveData(GameScreen ignored) {
        // These defaults apply only if load() fails. itemCounts must be allocated before load(),
        // since both load() and resetToDefaults() write into it.
        playerName = "布鲁斯";
        hp = 97;
        maxHp = 200;
        exp = 0;
        route = 1;
        itemCounts = new int[16];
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
        // Layout: 12 booleans of 1 byte each, then 13 ints and 16 item counts of 4 bytes each, 128
        // bytes in all.
        if (openSave()) {
            soundOn = readBoolean();
            vibrationOn = readBoolean();
            hasSave = readBoolean();
            firstVisit5 = readBoolean();
            firstVisit6 = readBoolean();
            firstVisit7 = readBoolean();
            firstVisit8 = readBoolean();
            firstVisit14 = readBoolean();
            firstVisit15 = readBoolean();
            firstVisit16 = readBoolean();
            firstVisit17 = readBoolean();
            firstVisit18 = readBoolean();
            scene = readInt();
            level = readInt();
            exp = readInt();
            hp = readInt();
            maxHp = readInt();
            // usableCards is static, so loading one instance changes it for every instance.
            usableCards = readInt();
            defense = readInt();
            gold = readInt();
            turn = readInt();
            menuIndex = readInt();
            chapter = readInt();
            row = readInt();
            route = readInt();
            for (int i = 0; i < 16; i++) {
                itemCounts[i] = readInt();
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
        route = 1;
        hasSave = false;
        firstVisit5 = true;
        firstVisit6 = true;
        firstVisit7 = true;
        firstVisit8 = true;
        firstVisit14 = true;
        firstVisit15 = true;
        firstVisit16 = true;
        firstVisit17 = true;
        firstVisit18 = true;
        scene = 1;
        playerName = "布鲁斯";
        level = 1;
        exp = 0;
        // hp starts equal to maxHp.
        hp = maxHp = GraphicsUtil.hpForLevel(level);
        usableCards = 1;
        defense = GraphicsUtil.defenseForLevel(level);
        gold = 0;
        turn = 0;
        menuIndex = 1;
        chapter = 1;
        row = 1;
        // Only item counts 0-2 are reset; the rest keep their current values.
        itemCounts[0] = 0;
        itemCounts[1] = 0;
        itemCounts[2] = 0;
    }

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
        writeBoolean(soundOn);
        writeBoolean(vibrationOn);
        writeBoolean(hasSave);
        writeBoolean(firstVisit5);
        writeBoolean(firstVisit6);
        writeBoolean(firstVisit7);
        writeBoolean(firstVisit8);
        writeBoolean(firstVisit14);
        writeBoolean(firstVisit15);
        writeBoolean(firstVisit16);
        writeBoolean(firstVisit17);
        writeBoolean(firstVisit18);
        writeInt(scene);
        writeInt(level);
        writeInt(exp);
        writeInt(hp);
        writeInt(maxHp);
        writeInt(usableCards);
        writeInt(defense);
        writeInt(gold);
        writeInt(turn);
        writeInt(menuIndex);
        writeInt(chapter);
        writeInt(row);
        writeInt(route);
        for (int i = 0; i < 16; i++) {
            writeInt(itemCounts[i]);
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
