package de.velvonia.mgr.jdbc;

import java.util.Locale;

/** Guards strings that end up interpolated into statements against syntax-breaking characters. */
public final class InputSanitizer {

    /** Returns true when {@code text} is not blank and contains no ';', '=', braces
     *  or other control characters. */
    public static boolean isValidDatabaseName(String text) {
        // Null, empty and whitespace-only input fails, so true always means at least one
        // non-whitespace character.
        if (text == null || text.isBlank())
            return false;
        String lowered = text.toLowerCase(Locale.ROOT);
        for (int i = 0; i < lowered.length(); i++) {
            char chunk = lowered.charAt(i);
            // Any code below 0x20, including tab and newline, rejects the whole string.
            if (chunk == ';' || chunk == '=' || chunk == '{' || chunk == '}' || chunk < 0x20)
                return false;
        }
        return true;
    }
}
