/*
 * Mutable holder of scheduling defaults, including a 20,000,000 ns (20 ms) budget.
 */
package com.qualeren.metalboxlauncher;

public final class ScheduleHint {
    public int startFrame = 1;
    public long budgetNs = 20000000;
    public int maxItemsPerFrame = 14;
    public boolean atLeastOne = true;
}
