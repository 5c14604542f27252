/*
 * Lists the promotion items taken from the shared Global basket and offers clear and redeem
 * buttons. Redeem starts PointUsingResponse with request code 1 only when the list has items. When
 * that screen returns RESULT_OK, this activity passes RESULT_OK to its own caller, empties the
 * list and closes. The header reuses a custom navigation layout whose basket and notification
 * areas are hidden.
 */
package com.zenlavik.tedxand.pointUsing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.ProductBasket.ProductBasket;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.SimpleAdapterZebra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PointUsingBasket extends Activity{
    Global global;
    HashMap<String, String> languageFields;

    SimpleAdapterZebra promotionBasketAdapter;
    ListView promotionBasketListView;
    ArrayList<Map<String,String>> promotionBasketList;

    Double onremoPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_usign_basket);


        global = (Global) getApplicationContext();
        //İskontolu ürünlerin global'den alınması
        promotionBasketList = global.getPromotionBasketList();

        // Text table 8 supplies the labels read through getFieldValue.
        languageFields = ((Global) getApplicationContext()).getLanguageValues(8);

        //Guild menü oluşturuluyor
        RelativeLayout layout=(RelativeLayout)findViewById(R.id.customNavLayout);
        ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);

        ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
        TextView customNavButtonBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);

        RelativeLayout customNavButtonBasketLayout = (RelativeLayout) findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton customNavButtonNotifications = (ImageButton) findViewById(R.id.customNavButtonNotifications);

        TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);


        //Geri gitme
        customNavButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //Sepete gitme
        customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), ProductBasket.class);
                startActivity(i);
            }
        });
        customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        customNavTextViewTitle.setText(getFieldValue("t.TitleRedemptionCard"));
        // With these layouts hidden, the basket and notification buttons cannot be tapped, even
        // though listeners are attached.
        customNavButtonBasketLayout.setVisibility(View.GONE);
        customNavButtonNotificationsLayout.setVisibility(View.GONE);


        // Creates promotionBasketAdapter, which the clear listener uses to refresh the list.
        generateBasketListView();

        Button buttonClearBasket=(Button)findViewById(R.id.buttonClearBasket);
        buttonClearBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(promotionBasketList.size()>0) {
                    promotionBasketList.clear();
                    // The list is changed in place, so the adapter must be told to redraw the
                    // rows.
                    promotionBasketAdapter.notifyDataSetChanged();
                }
            }
        });


        Button redeemButton=(Button)findViewById(R.id.redeemButton);
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(promotionBasketList.size()>0) {
                    Intent i=new Intent(PointUsingBasket.this, PointUsingResponse.class);
                    // Request code 1 is the only one onActivityResult acts on.
                    startActivityForResult(i,1);

                }else{
                    // The empty-basket message is a fixed literal, not a label from
                    // languageFields.
                    Toast.makeText(PointUsingBasket.this,"Sepet Boş", Toast.LENGTH_LONG).show();
                }
            }
        });

        buttonClearBasket.setText(getFieldValue("b.Clear"));
        // Button labels use the same key fallback, so a missing translation shows "b.Redeem".
        redeemButton.setText(getFieldValue("b.Redeem"));

    }

    private String getFieldValue(String fieldName){
        // Returns the localized label for fieldName, or the key itself when table 8 has no entry.
        String ret=fieldName;
        if(languageFields.get(fieldName)!=null){
            ret=languageFields.get(fieldName);
        }
        return ret;
    }

    private void generateBasketListView(){

        promotionBasketListView = (ListView)findViewById(R.id.promotionBasketListView);
        String[] from = {"name","detail"};
        // Each row's "name" and "detail" fill text1 and text2. SimpleAdapter shows an empty string
        // when a key is absent.
        promotionBasketAdapter = new SimpleAdapterZebra(this, promotionBasketList, R.layout.listview_detail_text, from, new int[]{R.id.text1,R.id.text2});
        promotionBasketListView.setAdapter(promotionBasketAdapter);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled response, leaves the basket untouched.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The result is set before finish so the calling screen receives RESULT_OK.
                setResult(RESULT_OK);
                // Empties the shared list after a successful redemption. No adapter refresh is
                // needed because the activity closes next.
                promotionBasketList.clear();
                finish();

            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closing without calling super keeps the default RESULT_CANCELED for the caller.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
            }
            break;
        }
        // Returns true for every item, so the superclass handler is never consulted.
        return true;
    }
}
