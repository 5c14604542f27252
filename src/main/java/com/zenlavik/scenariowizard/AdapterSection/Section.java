/*
 * An immutable header entry that holds a title, an image URL and two colour strings behind
 * getters; isSection returns true, the opposite of DetailItem.
 */
package com.zenlavik.scenariowizard.AdapterSection;

public class Section implements Item {

    private final String title;
    private final String imageURL;
    /**
     * Colours are kept as raw strings, and nothing here parses or checks them.
     */
    private final String backgroundColor;
    private final String textColor;

    public Section(String title, String imageURL, String backgroundColor, String textColor) {
        this.title = title;
        this.imageURL = imageURL;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    public String getTitle() {
        return title;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getTextColor() {
        return textColor;
    }

    @Override
    public boolean isSection() {
        return true;
    }

}
