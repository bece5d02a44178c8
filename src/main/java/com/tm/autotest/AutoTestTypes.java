/*
 * Defines the enums used by auto tests: run-condition results, task states and task types, each
 * carrying a fixed integer code returned by getCode.
 */
package com.tm.autotest;

public class AutoTestTypes {

    public enum ConditionResult {
        PASSED(0),
        FAILED_REASON_BATTERY_LEVEL(1),
        FAILED_REASON_PLUGGED_STATE(2),
        FAILED_REASON_RADIO_OFF(3),
        FAILED_PERMISSION_REQUIRED(4),
        FAILED_DATA_TRANS_NETWORK_TYPE(5),
        FAILED_DATA_TRANS_DELAY(6),
        UNDEFINED(7),
        FAILED_DISPLAY_STATE_EVALUATION(8)
        ;

        private final int code;

        ConditionResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    public enum TaskState {
        INIT(0),
        SUCCESS(1),
        /**
         * Set by the controller's canRunTask when another queued task is still in progress.
         */
        BLOCKED(2),
        EXTERNAL_TIMEOUT(3),
        RUN_CONDITION_FAILED(4),
        INNER_EXCEPTION(5),
        UNDEFINED(6);

        private final int code;

        TaskState(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * The constant names also form the controller's per-type preference keys, so renaming one
     * changes those keys.
     */
    public enum TaskType {
        UNDEFINED(0),
        AUTOSPEEDTEST(1),
        CALLEVENT(2),
        DATA_TRANSMISSION_TASK(3),
        EXTERNAL_ACTION_TASK(4);

        private final int code;

        TaskType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Maps stored codes back to types. Any code other than 1 to 4, including 0, gives
         * UNDEFINED.
         */
        public static TaskType fromCode(int code) {
            switch(code) {
                case 1: return AUTOSPEEDTEST;
                case 2: return CALLEVENT;
                case 3: return DATA_TRANSMISSION_TASK;
                case 4: return EXTERNAL_ACTION_TASK;
                default: return UNDEFINED;
            }
        }
    }
}
