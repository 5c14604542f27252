/*
 * An immutable data holder of eleven public final fields, each set once by the constructor, that
 * acts as an Item whose isSection returns false, so code holding a mixed list of Items can tell it
 * apart from a Section.
 */
package com.zenlavik.scenariowizard.AdapterSection;

public class DetailItem implements Item {

    public final String id;
    public final String name;
    public final Integer actionTranID;
    public final String detail;
    public final String values;
    public final String imageURL;
    public final String collected;
    public final String fieldName;
    public final String leftViewJson;
    public final String rightViewJson;
    public final String stickyRightTopJson;

    /**
     * Parameter order differs from field order: fieldName comes before imageURL and collected, so
     * callers must pass arguments in this signature's order, not the declaration order.
     */
    public DetailItem(String id, String name, Integer actionTranID, String detail, String values, String fieldName, String imageURL, String collected, String leftViewJson, String rightViewJson, String stickyRightTopJson) {
        this.id = id;
        this.name = name;
        this.actionTranID = actionTranID;
        this.detail = detail;
        this.values = values;
        this.fieldName = fieldName;
        this.imageURL = imageURL;
        this.collected = collected;
        this.leftViewJson = leftViewJson;
        this.rightViewJson = rightViewJson;
        this.stickyRightTopJson = stickyRightTopJson;
    }

    @Override
    public boolean isSection() {
        return false;
    }

}
