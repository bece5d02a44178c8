/*
 * Persists one call ticket (type, task id and init time) through PrefsEditor and restores it
 * through PrefsKeys. save(null) removes all three entries, and load returns null unless all three
 * are present.
 */
package com.tm.autotest;

import com.tm.prefs.PrefsEditor;
import com.tm.prefs.PrefsKeys;

public class CallTicket {
    public enum TicketType {
        MANUAL,
        AUTOMATIC
    }

    public TicketType type = TicketType.MANUAL;
    public long taskId = 0;
    public long taskInitTime = 0;

    static public void save(CallTicket ticket) {
        PrefsEditor editor = new PrefsEditor();

        if (ticket != null) {
            editor.putInt("CALL_TICKET_TYPE", ticket.type.ordinal());
            editor.putLong("CALL_TICKET_TASK_ID", ticket.taskId);
            editor.putLong("CALL_TICKET_TASK_INIT", ticket.taskInitTime);
        } else {
            editor.remove("CALL_TICKET_TASK_ID");
            editor.remove("CALL_TICKET_TYPE");
            editor.remove("CALL_TICKET_TASK_INIT");
        }

        editor.apply();
    }

    static public CallTicket load() {
        // -1 marks an absent key, so a ticket saved with a task id or init time of -1 also loads
        // as null.
        int type = PrefsKeys.getInt("CALL_TICKET_TYPE", -1);
        long taskId = PrefsKeys.getLong("CALL_TICKET_TASK_ID", -1);
        long taskInitTime = PrefsKeys.getLong("CALL_TICKET_TASK_INIT", -1);

        if (type != -1 && taskId != -1 && taskInitTime != -1) {
            CallTicket ticket = new CallTicket();
            // The stored ordinal indexes TicketType.values(), so it must be 0 or 1.
            ticket.type = TicketType.values()[type];
            ticket.taskId = taskId;
            ticket.taskInitTime = taskInitTime;
            return ticket;
        }

        return null;
    }
}
