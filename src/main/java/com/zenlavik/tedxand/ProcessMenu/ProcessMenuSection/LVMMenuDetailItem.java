/*
 * Holds a menu entry's name, tranID and image URL in public final fields that are set once by the
 * constructor.
 */
package com.zenlavik.tedxand.ProcessMenu.ProcessMenuSection;

public class LVMMenuDetailItem implements LVMMenuItem {
    public final String name;
    public final String tranID;
    public final String imageURL;

    public LVMMenuDetailItem(String name, String tranID, String imageURL) {
        this.name = name;
        this.tranID = tranID;
        this.imageURL = imageURL;
    }

    @Override
    public boolean isSection() {
        // Fixed false, so this entry type never counts as a section.
        return false;
    }
}
