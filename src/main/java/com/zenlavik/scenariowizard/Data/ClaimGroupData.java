/*
 * An immutable value holder for one group's display settings: ID, name, font name and size, text
 * and background colour strings, and an image URL, all public final and set only by the
 * constructor.
 */
package com.zenlavik.scenariowizard.Data;

public class ClaimGroupData {

    public final Integer ID;
    public final String fontName;
    public final Integer textSize;
    public final String textRGBColor;
    public final String imageURL;
    public final String backgroundRGBColor;
    public final String name;

    public ClaimGroupData(Integer ID, String fontName, Integer textSize, String textRGBColor, String imageURL, String backgroundRGBColor, String name) {
        this.ID = ID;
        this.fontName = fontName;
        this.textSize = textSize;
        this.textRGBColor = textRGBColor;
        this.imageURL = imageURL;
        this.backgroundRGBColor = backgroundRGBColor;
        this.name = name;
    }

}
