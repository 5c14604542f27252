/*
 * Company header row of the basket list. It holds the company's name, prepaid and point texts,
 * activity and promotion data and colours, and the section adapter reads them through the getters.
 * Because isSection returns true, the adapter builds this item with its header branch.
 */
package com.zenlavik.tedxand.ProductBasket.ProductBasketSection;

import java.util.ArrayList;
import java.util.Map;

public class listViewSection implements listViewItem {

    private final int companyId;
    private final String companyName;
    private final String companyPrepaid;
    private final String companyPoint;
    /**
     * companyActivity and companyPromotion hold JSON array text. The adapter parses it to count
     * entries whose "ichecked" is non-zero, and it passes the same text unparsed to the activity
     * and promotion screens.
     */
    private final String companyActivity;
    private final String companyPromotion;
    private final String companyPrepaidUsed;
    private final ArrayList<Map<String, String>> companyAllPrepaid;
    private final ArrayList<Map<String, String>> companyAllPromotion;
    /**
     * Both colours are hex digits without '#', which the adapter adds. Null or empty leaves the
     * layout's own colours.
     */
    private final String backgroundColor;
    private final String backgroundTextColor;

    /**
     * The parameter order differs from the field order: companyPrepaidUsed comes fourth, before
     * companyPoint, so callers must pass it in that position.
     */
    public listViewSection(
            int companyId,
            String companyName,
            String companyPrepaid,
            String companyPrepaidUsed,
            String companyPoint,
            String companyActivity,
            String companyPromotion,
            ArrayList<Map<String, String>> companyAllPrepaid,
            ArrayList<Map<String, String>> companyAllPromotion,
            String backgroundColor,
            String backgroundTextColor) {
        this.companyId = companyId;
        this.companyName = companyName;
        this.companyPrepaid = companyPrepaid;
        this.companyPoint = companyPoint;
        this.companyActivity = companyActivity;
        this.companyPromotion = companyPromotion;
        this.companyPrepaidUsed = companyPrepaidUsed;
        this.companyAllPrepaid = companyAllPrepaid;
        this.companyAllPromotion = companyAllPromotion;
        this.backgroundColor = backgroundColor;
        this.backgroundTextColor = backgroundTextColor;
    }

    public int getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyPrepaid() {
        return companyPrepaid;
    }

    public String getCompanyPrepaidUsed() {
        return companyPrepaidUsed;
    }

    public String getCompanyPoint() {
        return companyPoint;
    }

    public String getCompanyActivity() { return companyActivity; }

    public String getCompanyPromotion() { return companyPromotion; }

    public ArrayList<Map<String, String>> getCompanyAllPrepaid() {
        return companyAllPrepaid;
    }

    public ArrayList<Map<String, String>> getCompanyAllPromotion() {
        return companyAllPromotion;
    }

    public String getBacgroundColor() { return backgroundColor; }

    public String getBacgroundTextColor() { return backgroundTextColor; }

    @Override
    public boolean isSection() {
        return true;
    }

    @Override
    public boolean isSectionBottom() {
        return false;
    }

}
