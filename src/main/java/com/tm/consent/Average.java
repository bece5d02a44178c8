/*
 * Keeps a running sum and count of doubles and reports their mean.
 */
package com.tm.consent;

public class Average {
    private double sum = 0;
    private int count = 0;

    public void add(double value) {
        sum += value;
        count++;
    }

    public double average() {
        // With nothing added the mean is NaN, not a division by zero.
        double result = Double.NaN;
        if (count > 0) {
            result = sum / (count * 1.0d);
        }
        return result;
    }

    @Override
    public String toString() {
        return "Average{" +
                "sum=" + sum +
                ", count=" + count +
                ", avg=" + average() +
                '}';
    }
}
