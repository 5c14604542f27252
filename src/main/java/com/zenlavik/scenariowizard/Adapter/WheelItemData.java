/*
 * Plain holder for one wheel entry's title, colours and font size; colours stay as strings and all
 * fields are public and mutable.
 */
package com.zenlavik.scenariowizard.Adapter;

public class WheelItemData {
    public String mTitle;
    public String mBackgroundColor;
    public String mTextColor;
    public Integer mFontSize;

    public WheelItemData(String title, String backgroundColor, String textColor, Integer fontSize) {
        mTitle = title;
        mBackgroundColor = backgroundColor;
        mTextColor = textColor;
        mFontSize = fontSize;
    }
}
