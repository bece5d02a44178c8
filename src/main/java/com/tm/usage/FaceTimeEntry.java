package com.tm.usage;

import android.util.SparseArray;

/**
 * Foreground time of one package, in slots keyed by their index: each slot holds how often the
 * package was started in it and for how many seconds it was in the foreground.
 */
public class FaceTimeEntry {

    public static class Slot {
        public int starts;
        public int durationSeconds;

        /**
         * Takes the duration before the starts, the same order setSlot passes them.
         */
        Slot(int durationSeconds, int starts) {
            this.durationSeconds = durationSeconds;
            this.starts = starts;
        }
    }

    private final String packageName;
    /**
     * SparseArray keeps its keys in ascending order, so walking by position visits slots in index
     * order.
     */
    private final SparseArray<Slot> slots = new SparseArray<>();

    public FaceTimeEntry(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public SparseArray<Slot> getSlots() {
        return slots;
    }

    /**
     * Replaces the slot at the index.
     */
    public void setSlot(int index, int durationSeconds, int starts) {
        // Setting an index twice keeps only the last values; nothing is summed.
        slots.put(index, new Slot(durationSeconds, starts));
    }
}
