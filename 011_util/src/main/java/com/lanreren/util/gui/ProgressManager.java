package com.lanreren.util.gui;

/**
 * Receives the progress of a long task, such as a report being written. The reports only keep
 * it; this interface declares no method.
 */
public interface ProgressManager {
}
