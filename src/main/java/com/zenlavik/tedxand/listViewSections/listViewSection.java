package com.zenlavik.tedxand.listViewSections;

/**
 * A section header row (a scenario's title in the transaction error list).
 */
public class listViewSection implements listViewItem {

    private final String title;

    public listViewSection(String title) {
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
