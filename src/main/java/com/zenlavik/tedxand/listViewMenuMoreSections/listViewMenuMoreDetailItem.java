/*
 * Immutable row data with a title, a subtitle and a flag for a right-side icon; isSection always
 * returns false, so this row is never a section header.
 */
package com.zenlavik.tedxand.listViewMenuMoreSections;

public class listViewMenuMoreDetailItem implements listViewMenuMoreItem {
   public final String title;
    public final String subtitle;
    public final Boolean rightIcon;

  public listViewMenuMoreDetailItem(String title, String subtitle, Boolean rightIcon) {
        this.title = title;
        this.subtitle = subtitle;
        this.rightIcon = rightIcon;
    }

    @Override
    public boolean isSection() {
          return false;
    }
}
