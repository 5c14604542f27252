/*
 * Adds one unit of a chosen promotion to the basket list held by Global and closes right away,
 * without waiting for user input. The intent supplies the promotion id, its index as a string and
 * the promotion list it came from. checkPromotionOnBasket decides whether to append a new entry or
 * raise the quantity of an existing one. Either way the stock and the point balance are checked
 * first, and a toast explains a refusal. promotionBasketData builds each stored entry, including
 * its display detail.
 */
package com.zenlavik.tedxand.pointUsing;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PromotionAddBasket extends Activity {
	
	Global global;
	
	ArrayList<Map<String, String>> promotionBasketList;
	
	/**
	 * The point balance from Global; every cost check compares against it.
	 */
	Double onremoPoints;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promotion_add_basket);
		
		global = (Global) getApplicationContext();
		
		promotionBasketList = global.getPromotionBasketList();
		
		onremoPoints = global.getPromotionOnremoPoint();
		
		String promId = getIntent().getStringExtra("promID");
		// The index arrives as a string and selects the entry from promList, so it must parse as
		// an integer.
		Integer selecteIndex = Integer.valueOf(getIntent().getStringExtra("selectedIndex"));
		@SuppressWarnings("unchecked") 
		ArrayList<Map<String, String>> promotionListSelected = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra("promList");
		
		//Check if promotions is on basket
		String[] checkPromotionOnBasket = checkPromotionOnBasket(Integer.valueOf(promId));
		// Decodes the {found, index} string pair; the index is meaningful only when found is true.
		boolean checkPromotionOnBasketStatus = Boolean.valueOf(checkPromotionOnBasket[0]);
		int checkPromotionOnBasketIndex = Integer.valueOf(checkPromotionOnBasket[1]);
		
		if (!checkPromotionOnBasketStatus) {
			
			//Create new 
			String promNameB = promotionListSelected.get(selecteIndex).get("promName");
			String promIDB = promotionListSelected.get(selecteIndex).get("promID");
			String promTypeIDB = promotionListSelected.get(selecteIndex).get("promTypeID");
			String pointB = promotionListSelected.get(selecteIndex).get("point");
			String pointNameB = promotionListSelected.get(selecteIndex).get("pointName");
			String promGroupIDB = promotionListSelected.get(selecteIndex).get("promGroupID");
			String promImageURLB = promotionListSelected.get(selecteIndex).get("imageUrl");
			String stockCountB = promotionListSelected.get(selecteIndex).get("stockCount");
			String typeNameB = promotionListSelected.get(selecteIndex).get("typeName");
			
			// Check stock
			if (Integer.valueOf(stockCountB) <= 0 && Integer.valueOf(pointB) <= onremoPoints) {
				Toast.makeText(this, getText(R.string.textOutOfStock), Toast.LENGTH_LONG).show();
			}
			else {
				
				if (Integer.valueOf(pointB) > onremoPoints) {
					Toast.makeText(this, getText(R.string.textPointInsufficent), Toast.LENGTH_LONG).show();
				}
				else {
					// With stock 3, cost 20 and balance 30, the promotion is appended with
					// quantity "1".
					promotionBasketList.add(promotionBasketData(promNameB, promIDB, promTypeIDB, pointB, pointNameB, promGroupIDB, promImageURLB, stockCountB, typeNameB, "1"));
				}
				
			}
			
		} else {
			
			// Add Quantity
			
			String stockCountB = promotionListSelected.get(selecteIndex).get("stockCount");
			
			String promNameC = promotionBasketList.get(checkPromotionOnBasketIndex).get("promName");
			String promIDC = promotionBasketList.get(checkPromotionOnBasketIndex).get("promID");
			String promTypeIDC = promotionBasketList.get(checkPromotionOnBasketIndex).get("promTypeID");
			String pointC = promotionBasketList.get(checkPromotionOnBasketIndex).get("point");
			String pointNameC = promotionBasketList.get(checkPromotionOnBasketIndex).get("pointName");
			String promGroupIDC = promotionBasketList.get(checkPromotionOnBasketIndex).get("promGroupID");
			String promImageURLC = promotionBasketList.get(checkPromotionOnBasketIndex).get("imageUrl");
			String stockCountC = promotionBasketList.get(checkPromotionOnBasketIndex).get("stockCount");
			String typeNameC = promotionBasketList.get(checkPromotionOnBasketIndex).get("typeName");
			int quantityC = Integer.valueOf(promotionBasketList.get(checkPromotionOnBasketIndex).get("quantity"));

			// Checks use the stock from the freshly passed list but the cost stored in the basket
			// entry.
			int quantityNewC = quantityC + 1;
			
			// Check Stock and Points			
			if (quantityNewC <= Integer.valueOf(stockCountB) && (Integer.valueOf(pointC) * quantityNewC <= onremoPoints)) {
				// Replaces the entry with a new map that keeps the stored fields, including the
				// old stockCount, and carries only the new quantity.
				promotionBasketList.set(checkPromotionOnBasketIndex, promotionBasketData(promNameC, promIDC, promTypeIDC, pointC, pointNameC, promGroupIDC, promImageURLC, stockCountC, typeNameC, Integer.toString(quantityNewC)));
			}
			else {
				
				// When both limits are exceeded, the points message wins.
				if (Integer.valueOf(pointC) * quantityNewC > onremoPoints) {
					Toast.makeText(this, getText(R.string.textPointInsufficent), Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(this, getText(R.string.textOutOfStock), Toast.LENGTH_LONG).show();
				}
				
			}

		}
		
		Log.v("Prom ID : ", promId);
		
		// Reached on every path, so the activity closes after a single add attempt.
		finish();
	}
	
	
	/**
	 * A linear scan; with duplicate ids the last match wins, and with no match it returns
	 * {"false", "0"}. Every stored promID must parse as an integer.
	 */
	private String[] checkPromotionOnBasket(final Integer promotionId) {
		
		String[] ret = {"false", "0"};
		
		for (int i=0; i < promotionBasketList.size(); i++) {
			Integer promotionIdA = Integer.valueOf(promotionBasketList.get(i).get("promID"));
			if (promotionId.equals(promotionIdA)) {
				String[] retA = {"true", Integer.toString(i)};
				ret = retA;
			} 
		}
		
		return ret;
	}
	
    
    /**
     * Builds a listing entry without a quantity; "name" is a three-line label of the name, the
     * type, and the points and stock, and dataType is "promotion".
     */
    private HashMap<String, String> promotionData(final String promName, final String promID, final String promTypeID, final String point, final String pointName, final String promGroupID, final String promImageURL, final String stockCount, final String typeName) {
    	HashMap<String, String> item = new HashMap<String, String>();
    	
    	item.put("promName",promName);
    	item.put("promID",promID);
    	item.put("promTypeID",promTypeID);
    	item.put("point",point);
    	item.put("pointName",pointName);
    	item.put("promGroupID",promGroupID);
    	item.put("imageUrl",promImageURL);
    	item.put("stockCount",stockCount);
    	item.put("typeName",typeName);
    	
    	item.put("name",
    			promName 
    			+ "\n"
    			+ typeName
    			+ "\n" + getString(R.string.textPoints) + " " + point
    			+ ", " + getString(R.string.textStock) + " " + stockCount
    			);
    	
    	item.put("dataType", "promotion");
    	
	    return item;
        
    }
    
    private HashMap<String, String> promotionBasketData(final String promName, final String promID, final String promTypeID, final String point, final String pointName, final String promGroupID, final String promImageURL, final String stockCount, final String typeName, final String quantity) {
    	
    	HashMap<String, String> item = new HashMap<String, String>();
    	
    	item.put("promName",promName);
    	item.put("promID",promID);
    	item.put("promTypeID",promTypeID);
    	item.put("point",point);
    	item.put("pointName",pointName);
    	item.put("promGroupID",promGroupID);
    	item.put("imageUrl",promImageURL);
    	item.put("stockCount",stockCount);
    	item.put("typeName",typeName);
    	item.put("quantity", quantity);
    	
    	item.put("name",
    			promName
    			);
    	
    	// The total is quantity times point, e.g. "2" and "20" give 40; both must parse as
    	// integers.
    	int totalPointCalculate = (Integer.valueOf(quantity) * Integer.valueOf(point));
    	     	
    	item.put("detail",
    			getString(R.string.textQuantity) + " : " + quantity + ", "
    			+ getText(R.string.textPoints) + " : " + point + ", " 
    			+ getString(R.string.textTotalPoints) + " : " + Integer.toString(totalPointCalculate)
    			);

	    return item;

    }
	

}
