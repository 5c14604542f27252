/*
 * Company footer row of the basket list. It holds the cargo name and price that the adapter shows
 * under a company's products.
 */
package com.zenlavik.tedxand.ProductBasket.ProductBasketSection;

public class listViewSectionBottom implements listViewItem {

    private final int companyId;
    private final String cargoName;
    private final String cargoPrice;

    public listViewSectionBottom(int companyId, String cargoName, String cargoPrice) {
        this.companyId = companyId;
        this.cargoName = cargoName;
        this.cargoPrice = cargoPrice;
    }

    public int getCompanyId() {
        return companyId;
    }

    public String getCargoName() {
        return cargoName;
    }

    public String getCargoPrice() {
        return cargoPrice;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    /**
     * True here sends the item to the adapter's footer branch.
     */
    @Override
    public boolean isSectionBottom() {
        return true;
    }

}
