/*
 * Row contract: header, footer, or product when both return false.
 */
package com.zenlavik.tedxand.ProductBasket.ProductBasketSection;

public interface listViewItem {

    public boolean isSection();
    public boolean isSectionBottom();

}
