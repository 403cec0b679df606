package unnamed;

import javax.microedition.rms.RecordStore;

import jdev.AppContext;
import jdev.CatMID;
import jdev.GameCanvas;

/**
 * The saved game in the MIDP record store: one record holding the numbers of AppContext.saveState,
 * separated by commas.
 */
public final class Settings {

    /** the saved game; empty when there is none */
    public static String savedData = "";

    private static final String STORE = "catmid";

    /** Loads the record store into savedData. */
    public static void load() {
        savedData = "";
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0) {
                savedData = new String(rs.getRecord(1), "UTF-8");
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            savedData = "";
        }
    }

    /** Writes the game of world w to the record store. */
    public static void save(AppContext w) {
        int[] state = w.saveState();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < state.length; i++) {
            sb.append(i > 0 ? "," : "").append(state[i]);
        }
        savedData = sb.toString();
        CatMID.hasSave = true;
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            byte[] data = savedData.getBytes("UTF-8");
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Puts the saved game back into the newly started world w. */
    public static void restore(AppContext w) {
        String[] values = GameCanvas.split(savedData, ',');
        int[] state = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            state[i] = Integer.parseInt(values[i]);
        }
        w.restoreState(state);
    }
}
