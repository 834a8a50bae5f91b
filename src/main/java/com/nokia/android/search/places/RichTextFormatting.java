package com.nokia.android.search.places;

/// Format of the rich text returned
public enum RichTextFormatting {
    /**
     * HTML keeps the markup; PLAIN does not.
     */
    HTML,
    PLAIN
};
