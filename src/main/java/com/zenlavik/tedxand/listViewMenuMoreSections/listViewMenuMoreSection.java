/*
 * A More-menu entry that is always a header: it holds only a title, and isSection returns true so
 * the adapter draws it with the header layout and disables it.
 */
package com.zenlavik.tedxand.listViewMenuMoreSections;

/**
 * A section header of the More menu.
 */
public class listViewMenuMoreSection implements listViewMenuMoreItem {

    private final String title;

    public listViewMenuMoreSection(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSection() {
        return true;
    }
}
