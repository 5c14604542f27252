package com.zenlavik.tedxand.ProcessMenu.ProcessMenuSection;

/**
 * A section header of the process menu: a title shown on a background colour given as hex
 * without the leading '#', e.g. "EDEDED".
 */
public class LVMMenuSection implements LVMMenuItem {
    public final String title;
    public final String color;

    public LVMMenuSection(String title, String color) {
        this.title = title;
        this.color = color;
    }

    @Override
    public boolean isSection() {
        return true;
    }
}
