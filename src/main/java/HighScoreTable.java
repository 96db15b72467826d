/*
 * Keeps a ten-entry high-score list in static arrays of encoded names and decimal score strings,
 * and saves it to a RecordStore. Constructing the table reads the store into those arrays;
 * saveScores deletes the store and writes one 13-byte record per entry, 8 name bytes then 5 score
 * digits. isHighScore compares with the lowest entry, and insertScore replaces that entry and
 * re-sorts the list in descending order.
 */
import javax.microedition.rms.RecordStore;

public final class HighScoreTable {
    private String storeName = "BDHab";
    public static int[][] names = {
            GameDataLoader.encodeText("Alpha", true),
            GameDataLoader.encodeText("Bravo", true),
            GameDataLoader.encodeText("Charlie", true),
            GameDataLoader.encodeText("Delta", true),
            GameDataLoader.encodeText("Echo", true),
            GameDataLoader.encodeText("Foxtrot", true),
            GameDataLoader.encodeText("Golf", true),
            GameDataLoader.encodeText("Hotel", true),
            GameDataLoader.encodeText("India", true),
            GameDataLoader.encodeText("Juliet", true)
    };
    public static String[] scores = {"100", "90", "80", "70", "60", "50", "40", "30", "20", "10"};

    public HighScoreTable() {
        loadScores();
    }

    private boolean loadScores() {
        RecordStore rs = null;
        int numRecords = 0;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
        } catch (Exception e) { return false; }
        try {
            numRecords = rs.getNumRecords();
        } catch (Exception e) { return false; }

        byte[] buf = new byte[13]; // 8 name bytes + 5 score bytes
        // Records are read only when their count equals the list length; otherwise the defaults
        // stay. Record ids start at 1.
        if (numRecords == scores.length) {
            try {
                for (int i = 0; i < numRecords; i++) {
                    rs.getRecord(i + 1, buf, 0);
                    names[i] = new int[8];
                    for (int j = 0; j < 8; j++) {
                        // Masking with 255 turns signed bytes back into 0..255, so a padding byte
                        // of -1 reads back as 255.
                        names[i][j] = buf[j] & 255;
                    }
                    // Each digit byte is appended as a decimal string, so bytes 0, 1, 2, 5, 0 give
                    // "01250", parsed to 1250.
                    scores[i] = "" + Integer.parseInt("" + buf[8] + buf[9] + buf[10] + buf[11] + buf[12]);
                }
            } catch (Exception e) { return false; }
        }
        try {
            rs.closeRecordStore();
        } catch (Exception e) { return false; }
        return true;
    }

    public final boolean saveScores() {
        try {
            // Deleting first means a fresh store has no records and the addRecord path writes ids
            // 1 to 10 in list order; a failed delete is ignored, and an existing store is
            // overwritten with setRecord.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {}
        RecordStore rs = null;
        int numRecords = 0;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) { return false; }

        byte[][] records = new byte[scores.length][13];
        for (int i = 0; i < scores.length; i++) {
            int score = Integer.parseInt(scores[i]);
            for (int j = 0; j < 8; j++) {
                if (j >= names[i].length) {
                    records[i][j] = -1;
                } else {
                    // value >> 16 removes the upper bits, and the byte cast keeps only the low 8
                    // bits, so 0x141 is stored as 0x41; names shorter than 8 are padded with -1
                    // and longer ones cut to 8.
                    int value = names[i][j] & 16777215;
                    int hi = value >> 16;
                    records[i][j] = (byte) (names[i][j] - (hi << 16));
                }
            }
            // Five decimal digits, most significant first: 1250 is stored as 0, 1, 2, 5, 0.
            records[i][8] = (byte) (score / 10000);
            score %= 10000;
            records[i][9] = (byte) (score / 1000);
            score %= 1000;
            records[i][10] = (byte) (score / 100);
            score %= 100;
            records[i][11] = (byte) (score / 10);
            score %= 10;
            records[i][12] = (byte) score;
        }
        try {
            numRecords = rs.getNumRecords();
        } catch (Exception e) { return false; }
        if (numRecords != 0) {
            try {
                for (int i = 0; i < records.length; i++) {
                    rs.setRecord(i + 1, records[i], 0, records[i].length);
                }
            } catch (Exception e) { return false; }
        } else {
            try {
                for (int i = 0; i < records.length; i++) {
                    rs.addRecord(records[i], 0, records[i].length);
                }
            } catch (Exception e) { return false; }
        }
        try {
            rs.closeRecordStore();
        } catch (Exception e) { return false; }
        return true;
    }

    public final boolean isHighScore(int score) {
        // A score equal to the lowest entry also qualifies.
        if (score >= Integer.parseInt(scores[scores.length - 1])) {
            return true;
        }
        return false;
    }

    public final void insertScore(int[] name, int newScore) {
        // The new entry always replaces the last, lowest entry; the name array is copied so later
        // changes by the caller do not alter the table.
        scores[scores.length - 1] = "" + newScore;
        int[] nameCopy = new int[name.length];
        System.arraycopy(name, 0, nameCopy, 0, name.length);
        names[scores.length - 1] = nameCopy;
        for (int i = 0; i < scores.length; i++) {
            for (int j = i + 1; j < scores.length; j++) {
                // Exchange sort on the parsed scores, descending, moving names with their scores:
                // inserting 55 over the last 10 ends with 55 between 60 and 50.
                if (Integer.parseInt(scores[i]) < Integer.parseInt(scores[j])) {
                    String tempScore = scores[i];
                    scores[i] = scores[j];
                    scores[j] = tempScore;
                    int[] tempName = names[i];
                    names[i] = names[j];
                    names[j] = tempName;
                }
            }
        }
    }
}
