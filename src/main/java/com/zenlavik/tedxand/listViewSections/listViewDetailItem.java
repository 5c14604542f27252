package com.zenlavik.tedxand.listViewSections;

/**
 * An entry row under a section: a name, its detail text and a status text.
 */
public class listViewDetailItem implements listViewItem {

    public final String name;
    public final String detail;
    public final String status;

    public listViewDetailItem(String name, String detail, String status) {
        this.name = name;
        this.detail = detail;
        this.status = status;
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
