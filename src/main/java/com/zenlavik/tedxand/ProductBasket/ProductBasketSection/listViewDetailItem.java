/*
 * Immutable product row of the basket list, filled once by the constructor and read directly
 * through public fields by the section adapter. Both row-type checks return false, which routes an
 * instance into the adapter's product branch.
 */
package com.zenlavik.tedxand.ProductBasket.ProductBasketSection;

import java.util.ArrayList;

public class listViewDetailItem implements listViewItem {

    public final int productId;
    public final int cartProductId;
    public final int quantity;
    public final String name;
    public final String point;
    public final String pointName;
    public final String price;
    public final String priceDiscounted;
    /**
     * Text, not a number: the adapter runs Integer.valueOf on it and shows the struck-out price
     * only above zero, so it must hold a plain integer such as "15".
     */
    public final String discountRate;
    public final String imageURL;
    /**
     * The adapter calls size() on this list and loads each entry as an icon URL, so it must not be
     * null; an empty list adds no icons.
     */
    public final ArrayList<String> iconList;
    public final String oCompanyID;
    public final String npID;


    public listViewDetailItem (
            int productId,
            int cartProductId,
            int quantity,
            String name,
            String point,
            String pointName,
            String price,
            String priceDiscounted,
            String discountRate,
            String imageURL,
            ArrayList<String> iconList,
            String oCompanyID,
            String npID) {
        this.productId = productId;
        this.cartProductId = cartProductId;
        this.quantity = quantity;
        this.name = name;
        this.point = point;
        this.pointName = pointName;
        this.price = price;
        this.priceDiscounted = priceDiscounted;
        this.discountRate = discountRate;
        this.imageURL = imageURL;
        this.iconList = iconList;
        this.oCompanyID = oCompanyID;
        this.npID = npID;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    @Override
    public boolean isSectionBottom() {
        return false;
    }

}
