/*
 * Flattens text to one line by replacing line breaks with spaces, then truncates to 16 characters;
 * null yields empty.
 */
package com.qualeren.metalboxlauncher;

final class SchedulerText {
    private SchedulerText() {
    }

    static String preview(String text) {
        if (text == null) {
            return "";
        }
        String flat = text.replace('\n', ' ').replace('\r', ' ');
        return flat.length() > 16 ? flat.substring(0, 16) : flat;
    }
}
