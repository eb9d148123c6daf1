/*
 * Lifecycle states of a slice record; new records start at PENDING.
 */
package com.qualeren.metalboxlauncher;

public enum SliceState {
    PENDING,
    SCHEDULED,
    DECODING,
    READY,
    RUNNING,
    COMPLETE,
    FAILED,
    CANCELLED,
    EXPIRED
}
