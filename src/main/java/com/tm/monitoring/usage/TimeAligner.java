package com.tm.monitoring.usage;

public class TimeAligner {
    private int baseUnit = 1;
    private int stepUnit = 1;

    public int getBaseUnit() {
        return baseUnit;
    }

    public void setBaseUnit(int baseUnit) {
        this.baseUnit = baseUnit;
    }

    public int getStepUnit() {
        return stepUnit;
    }

    public void setStepUnit(int stepUnit) {
        this.stepUnit = stepUnit;
    }

    // Values up to the base unit become the base unit; larger values are rounded up
    // so that the part above the base unit is a multiple of the step unit.
    public long alignUp(long input) {
        if (input <= 0L) {
            return 0L;
        } else {
            // Unit values below 1 are treated as 1, so the modulo below never divides by zero.
            int base = Math.max(this.baseUnit, 1);
            int step = Math.max(this.stepUnit, 1);
            long baseValue = base;
            if (input <= baseValue) {
                return baseValue;
            } else {
                // Example: base 60, step 30, input 75 gives remainder 15 and result 90; input 90
                // stays 90.
                long remainder = (input - baseValue) % (long) step;
                return remainder > 0L ? input + ((long) step - remainder) : input;
            }
        }
    }
}
