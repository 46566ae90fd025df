package com.prirovio.murattal;

/**
 * One playlist row: the file name as title, the track's title as surah and its length text.
 */
class RowItem {
    private final String title;
    private final String surah;
    private final String duration;

    /**
     * Holds the three display strings as given; nothing is checked or trimmed, so a null passes
     * through.
     */
    RowItem(String title, String surah, String duration) {
        this.title = title;
        this.surah = surah;
        this.duration = duration;
    }

    String getTitle() {
        return title;
    }

    String getSurah() {
        return surah;
    }

    String getDuration() {
        return duration;
    }
}
