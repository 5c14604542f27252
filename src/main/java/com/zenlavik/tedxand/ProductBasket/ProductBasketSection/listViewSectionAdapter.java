/*
 * Turns a mixed list of company headers, product rows and company footers into basket views,
 * choosing the layout from each item's isSection and isSectionBottom flags. Header rows show
 * badges counted from JSON text and open the prepaid, activity and promotion screens. Product rows
 * load images with Picasso and send quantity changes or removals to ProductBasketDelete as string
 * extras. The static bitmap helpers and DownloadTask fetch, cache and reload images in app-private
 * storage, and getView does not use them.
 */
package com.zenlavik.tedxand.ProductBasket.ProductBasketSection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.ProductBasket.ProductBasketActivity;
import com.zenlavik.tedxand.ProductBasket.ProductBasketDelete;
import com.zenlavik.tedxand.ProductBasket.ProductBasketPrepaid;
import com.zenlavik.tedxand.ProductBasket.ProductBasketPromotion;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.mainMenuTab.MainMenuProductDetail;
import com.squareup.picasso.Picasso;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its own reference to the list given to ArrayAdapter, so getView reads items by position
 * from the same list the caller owns.
 */
public class listViewSectionAdapter extends ArrayAdapter<listViewItem> {

    private Context context;
    private ArrayList<listViewItem> items;
    private LayoutInflater vi;

    public listViewSectionAdapter(
            Context context,
            ArrayList<listViewItem> items)
    {
        super(context,0,items);
        this.context = context;
        this.items = items;
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(
            int position,
            View convertView,
            ViewGroup parent)
    {
        // Starts from the recycled view, but every non-null item inflates a new layout below.
        // convertView comes back unchanged only when the item at this position is null.
        View v = convertView;
        listViewItem i = items.get(position);
        if(i != null) {
            if(i.isSection()) {
                final listViewSection si = (listViewSection)i;

                // Inflating with a null parent means the inflater does not apply the root layout_
                // attributes of the XML.
                v = vi.inflate(R.layout.listview_basket_section,null);

                // setOnClickListener(null) still makes the view clickable, so taps on the header
                // are handled by the row view itself. setOnLongClickListener(null) likewise
                // enables long-click, which the next step turns back off.
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);

                TextView text1 = (TextView) v.findViewById(R.id.text1);
                TextView text2 = (TextView) v.findViewById(R.id.text2);
                TextView text3 = (TextView) v.findViewById(R.id.text3);

                ImageButton button1 = (ImageButton) v.findViewById(R.id.button1);
                ImageButton button2 = (ImageButton) v.findViewById(R.id.button2);
                ImageButton button3 = (ImageButton) v.findViewById(R.id.button3);

                // Badge texts shown when the JSON cannot be parsed.
                String button2BadgeSize = " 0 ";
                String button3BadgeSize = " 0 ";

                // Count the checked activities for the badge
                try {
                    // Counts only entries whose "ichecked" is present and non-zero, so
                    // [{"ichecked":1},{"ichecked":0},{}] gives " 1 ". A JSONException anywhere,
                    // even mid-loop, leaves " 0 ", because the text is set only after the loop.
                    JSONArray activityListJson = new JSONArray(si.getCompanyActivity());
                    Integer badgeListSize = 0;
                    for (int j = 0; j < activityListJson.length(); j++) {
                        JSONObject activityListJsonObj = activityListJson.getJSONObject(j);
                        if (activityListJsonObj.isNull("ichecked") == false) {
                            Boolean iChecked = activityListJsonObj.getInt("ichecked") != 0;
                            if (iChecked) {
                                badgeListSize = badgeListSize + 1;
                            }
                        }
                    }
                    button2BadgeSize = " " + Integer.toString(badgeListSize) + " ";
                } catch (JSONException e) {
                    Log.v("JSONException", e.getMessage().toString());
                }

                TextView button1Badge = (TextView) v.findViewById(R.id.button1Badge);
                // The prepaid badge always reads 1 and is only shown or hidden. A comma decimal
                // becomes a dot first, so "2,50" parses to 2.5 and the badge stays visible, while
                // "0" or a negative amount hides it. Text that is still not numeric throws
                // NumberFormatException out of getView.
                button1Badge.setText(" 1 ");
                Double companyPrepaidUsed = Double.valueOf(si.getCompanyPrepaidUsed().replace(",","."));
                if (companyPrepaidUsed <= 0) {
                    button1Badge.setVisibility(View.GONE);
                }

                TextView button2Badge = (TextView) v.findViewById(R.id.button2Badge);
                button2Badge.setText(button2BadgeSize);

                // Count the checked promotions for the badge
                try {
                    // Applies the activity badge's counting rule to the promotion JSON; a parse
                    // failure keeps " 0 ".
                    JSONArray promotionListJson = new JSONArray(si.getCompanyPromotion());
                    Integer badgeListSize = 0;
                    for (int j = 0; j < promotionListJson.length(); j++) {
                        JSONObject promotionListJsonObj = promotionListJson.getJSONObject(j);
                        if (promotionListJsonObj.isNull("ichecked") == false) {
                            Boolean iChecked = promotionListJsonObj.getInt("ichecked") != 0;
                            if (iChecked) {
                                badgeListSize = badgeListSize + 1;
                            }
                        }
                    }
                    button3BadgeSize = " " + Integer.toString(badgeListSize) + " ";
                } catch (JSONException e) {
                    Log.v("JSONException", e.getMessage().toString());
                }
                TextView button3Badge = (TextView) v.findViewById(R.id.button3Badge);
                button3Badge.setText(button3BadgeSize);

                // Prepaid and point texts are shown exactly as received, with no formatting.
                text1.setText(si.getCompanyName());
                text2.setText(si.getCompanyPrepaid());
                text3.setText(si.getCompanyPoint());


                button1.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The company id travels as a string, and the prepaid list resolves to
                        // putExtra's Serializable overload because it is an ArrayList.
                        Intent newIntent = new Intent(context, ProductBasketPrepaid.class);
                        newIntent.putExtra("companyId", Integer.toString(si.getCompanyId()));
                        newIntent.putExtra("companyPrepaid", si.getCompanyPrepaid());
                        newIntent.putExtra("companyPrepaidUsed", si.getCompanyPrepaidUsed());
                        newIntent.putExtra("companyPrepaidAll", si.getCompanyAllPrepaid());
                        context.startActivity(newIntent);
                    }
                });

                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent newIntent = new Intent(context, ProductBasketActivity.class);
                        // Passes the raw activity JSON text, not the counted badge.
                        newIntent.putExtra("activityListJson", si.getCompanyActivity());
                        context.startActivity(newIntent);
                    }
                });

                button3.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent newIntent = new Intent(context, ProductBasketPromotion.class);
                        // Sends the company id as a string, plus the raw promotion JSON and the
                        // full promotion list as a Serializable extra.
                        newIntent.putExtra("companyId", Integer.toString(si.getCompanyId()));
                        newIntent.putExtra("promotionListJson", si.getCompanyPromotion());
                        newIntent.putExtra("companyPromotionAll", si.getCompanyAllPromotion());
                        context.startActivity(newIntent);
                    }
                });

                // Colour strings are stored without '#', so "FFEEDD" becomes "#FFEEDD". Anything
                // Color.parseColor rejects throws IllegalArgumentException.
                if((si.getBacgroundColor() != null) && (!si.getBacgroundColor().equals(""))) {
                    v.setBackgroundColor(Color.parseColor("#" + si.getBacgroundColor()));
                }

                if((si.getBacgroundTextColor() != null) && (!si.getBacgroundTextColor().equals(""))) {
                    // The text colour also tints all three header buttons through setColorFilter,
                    // so the icons match the labels.
                    int backgroundTextColorColor = Color.parseColor("#" + si.getBacgroundTextColor());
                    text1.setTextColor(backgroundTextColorColor);
                    text2.setTextColor(backgroundTextColorColor);
                    text3.setTextColor(backgroundTextColorColor);
                    button1.setColorFilter(backgroundTextColorColor);
                    button2.setColorFilter(backgroundTextColorColor);
                    button3.setColorFilter(backgroundTextColorColor);
                }

            } else if(i.isSectionBottom()) {

                final listViewSectionBottom sbi = (listViewSectionBottom)i;

                // Footer rows only show the cargo name and price strings.
                v = vi.inflate(R.layout.listview_basket_section_bottom,null);

                TextView text1 = (TextView) v.findViewById(R.id.text1);
                TextView text2 = (TextView) v.findViewById(R.id.text2);

                text1.setText(sbi.getCargoName());
                text2.setText(sbi.getCargoPrice());

            } else {

                // Any item that is neither header nor footer is cast here, so a third listViewItem
                // type would fail with ClassCastException.
                final listViewDetailItem ei = (listViewDetailItem)i;

                v = vi.inflate(R.layout.listview_basket_product,null);

                TextView text1 = (TextView) v.findViewById(R.id.text1);
                TextView text2 = (TextView) v.findViewById(R.id.text2);
                TextView text3 = (TextView) v.findViewById(R.id.text3);
                TextView text4 = (TextView) v.findViewById(R.id.text4);
                final EditText editText1 = (EditText) v.findViewById(R.id.editText1);
                ImageButton button1 = (ImageButton) v.findViewById(R.id.button1);
                Button button2 = (Button) v.findViewById(R.id.button2);
                Button button3 = (Button) v.findViewById(R.id.button3);

                ImageView image1 = (ImageView) v.findViewById(R.id.image1);
                if (image1 != null) {
                    // Picasso shows icon_def_2 until the download finishes. Tapping the image or
                    // the title opens the product detail for this row.
                    Picasso.with(context).load(ei.imageURL).placeholder(R.drawable.icon_def_2).into(image1);

                    image1.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            getProductDetail(context, Integer.toString(ei.productId), ei.oCompanyID, ei.npID);
                        }
                    });
                }

                if (text1 != null) {
                    text1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getProductDetail(context, Integer.toString(ei.productId), ei.oCompanyID, ei.npID);
                        }
                    });
                }

                LinearLayout linearLayoutProductIcon = (LinearLayout) v.findViewById(R.id.linearLayoutProductIcon);

                text1.setText(ei.name);
                // A positive rate shows the original price crossed out next to the discounted one:
                // rate "20" with price "100" shows a struck "100", and text3 shows
                // priceDiscounted. At "0" the view is INVISIBLE, so it keeps its space.
                if (Integer.valueOf(ei.discountRate) > 0) {
                    text2.setVisibility(View.VISIBLE);
                    text2.setText(ei.price);
                    text2.setPaintFlags(text4.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    text2.setVisibility(View.INVISIBLE);
                }
                text3.setText(ei.priceDiscounted);
                text4.setText(ei.point);

                ArrayList<String> iconList = ei.iconList;
                if (iconList.size() > 0) {

                    for(int j = 0; j < iconList.size(); j++) {

                        // Each icon is 40 dp wide, with density rounded to a whole factor. A
                        // density of 2.75 becomes 3 and gives 120 px; 1.5 rounds to 2 and gives 80
                        // px rather than 60.
                        int ds = Math.round(context.getResources().getDisplayMetrics().density);

                        ImageView imageView1 = new ImageView(v.getContext());
                        imageView1.setLayoutParams(new LinearLayout.LayoutParams(40 * ds, LinearLayout.LayoutParams.MATCH_PARENT));
                        imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        linearLayoutProductIcon.addView(imageView1);

                        Picasso.with(context).load(iconList.get(j)).into(imageView1);
                    }

                }

                // Ids are turned into strings once, so every listener below sends identical
                // extras.
                final String productId = Integer.toString(ei.productId);
                final String cartProductId = Integer.toString(ei.cartProductId);
                editText1.setText(Integer.toString(ei.quantity));

                editText1.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Enter on key-down commits the typed quantity, and an empty box counts as
                        // 0. Nothing is sent unless the value is above 0, yet the key is still
                        // consumed by returning true. A positive value starts ProductBasketDelete
                        // with typeId "4" and statusCode "2", the same extras the minus and plus
                        // buttons send.
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            Integer newQuantity = 0;
                            if (editText1.getText().toString().equals("")) {
                                newQuantity = 0;
                            } else {
                                newQuantity = Integer.valueOf(editText1.getText().toString());
                            }
                            if (newQuantity > 0) {
                                Intent newIntent = new Intent(context, ProductBasketDelete.class);
                                newIntent.putExtra("typeId", "4");
                                newIntent.putExtra("statusCode", "2");
                                newIntent.putExtra("productId", productId);
                                newIntent.putExtra("cartProductId", cartProductId);
                                newIntent.putExtra("quantity", Integer.toString(newQuantity));
                                context.startActivity(newIntent);
                            }
                            return true;
                        }
                        return false;
                    }
                });

                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirm product remove
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        // Dialog texts come from getFieldValue, so a missing translation shows the
                        // raw key, such as "b.Yes".
                        alertDialogBuilder.setTitle(getFieldValue("t.RemoveProductTitle"));
                        // With setCancelable(false), only Yes or No closes the dialog. No does
                        // nothing; Yes sends statusCode "3" with whatever quantity text the box
                        // holds at that moment, even if it is empty.
                        alertDialogBuilder
                                .setMessage(getFieldValue("t.RemoveProductMessage"))
                                .setCancelable(false)
                                .setPositiveButton(getFieldValue("b.Yes"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent newIntent = new Intent(context, ProductBasketDelete.class);
                                        newIntent.putExtra("typeId", "4");
                                        newIntent.putExtra("statusCode", "3");
                                        newIntent.putExtra("productId", productId);
                                        newIntent.putExtra("cartProductId", cartProductId);
                                        newIntent.putExtra("quantity", editText1.getText().toString());
                                        context.startActivity(newIntent);
                                    }
                                })
                                .setNegativeButton(getFieldValue("b.No"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                        ;
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                });

                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Minus reads the box, not ei.quantity, so earlier edits count, and an
                        // empty box reads as 0. Only results above 0 are applied: 1 stays 1, since
                        // removal goes through button1, while 5 becomes 4, is shown first and is
                        // then sent with statusCode "2".
                        String quantityText = editText1.getText().toString();
                        Integer currentQuantity = quantityText.equals("") ? 0 : Integer.valueOf(quantityText);
                        Integer newQuantity = currentQuantity - 1;
                        if (newQuantity > 0) {
                            editText1.setText(Integer.toString(newQuantity));
                            Intent newIntent = new Intent(context, ProductBasketDelete.class);
                            newIntent.putExtra("typeId", "4");
                            newIntent.putExtra("statusCode", "2");
                            newIntent.putExtra("productId", productId);
                            newIntent.putExtra("cartProductId", cartProductId);
                            newIntent.putExtra("quantity", Integer.toString(newQuantity));
                            context.startActivity(newIntent);
                        }
                    }
                });

                button3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Plus follows the same path, so an empty box becomes 1. The check fails
                        // only when Integer.MAX_VALUE + 1 overflows to a negative value.
                        String quantityText = editText1.getText().toString();
                        Integer currentQuantity = quantityText.equals("") ? 0 : Integer.valueOf(quantityText);
                        Integer newQuantity = currentQuantity + 1;
                        if (newQuantity > 0) {
                            editText1.setText(Integer.toString(newQuantity));
                            Intent newIntent = new Intent(context, ProductBasketDelete.class);
                            newIntent.putExtra("typeId", "4");
                            newIntent.putExtra("statusCode", "2");
                            newIntent.putExtra("productId", productId);
                            newIntent.putExtra("cartProductId", cartProductId);
                            newIntent.putExtra("quantity", Integer.toString(newQuantity));
                            context.startActivity(newIntent);
                        }
                    }
                });

            }
        }

        return v;
    }

    /**
     * Opens the product detail screen with productId, oCompanyID and npID as string extras; both
     * image and title taps use it.
     */
    private void getProductDetail(Context context,
                                  String productID,
                                  String oCompanyID,
                                  String npID) {
        Intent newIntent = new Intent(context, MainMenuProductDetail.class);
        newIntent.putExtra("productId", productID);
        newIntent.putExtra("oCompanyID", oCompanyID);
        newIntent.putExtra("npID", npID);
        context.startActivity(newIntent);
    }

    /**
     * Downloads and decodes one image while blocking the calling thread. It returns null when the
     * URL is malformed, the connection or read fails, or BitmapFactory cannot decode the data. As
     * network I/O it must run off the main thread, as DownloadTask's doInBackground does.
     */
    public static Bitmap loadBitmap(String url)
    {
        Bitmap bm = null;
        try
        {
            URL newurl = new URL(url);
            InputStream in = newurl.openConnection().getInputStream();
            try {
                bm = BitmapFactory.decodeStream(in);
            } finally {
                // Closing in finally releases the stream even when decoding throws.
                in.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * An inner class rather than static, because onPostExecute saves through the adapter's context
     * field. Started with execute(url), it fetches the URL in the background and applies the
     * result on the UI thread.
     */
    public class DownloadTask extends AsyncTask<String, Void, Boolean> {
        ImageView v;
        Bitmap bm;
        String url;

        public DownloadTask(ImageView v) {
            this.v = v;
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            url = params[0];
            bm = loadBitmap(url);
            // Always reports true; a failure shows up only as a null bm.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The cache name is the URL's base name plus its extension, so ".../img/shoe.jpg"
            // gives "shoe.jpg". A URL without an extension yields a trailing dot, as in "shoe.".
            String imageName = FilenameUtils.getBaseName(url);
            String imageExt = FilenameUtils.getExtension(url);
            String imageNameFull = imageName + "." + imageExt;
            // A null bitmap still clears the ImageView, but only a decoded one is written to
            // storage.
            v.setImageBitmap(bm);
            if (bm != null) {
                saveLocalImage(context, bm, imageNameFull);
            }
        }
    }

    /**
     * Writes the bitmap as PNG to app-private storage under picName, replacing any file of that
     * name. The quality value 100 has no effect for PNG, and the bytes are PNG even when the name
     * ends in .jpg. Errors are only logged.
     */
    public static void saveLocalImage(Context context, Bitmap b, String picName){
        FileOutputStream fos;
        try {
            fos = context.openFileOutput(picName, Context.MODE_PRIVATE);
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        }
        catch (FileNotFoundException e) {
            Log.d("TAG", "file not found");
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.d("TAG", "io exception");
            e.printStackTrace();
        }
    }

    /**
     * Reads a file written by saveLocalImage back into a Bitmap. A missing file or a read error
     * returns null after logging, and undecodable data also yields null.
     */
    public static Bitmap loadLocalImage(Context context, String picName){
        Bitmap b = null;
        FileInputStream fis;
        try {
            fis = context.openFileInput(picName);
            b = BitmapFactory.decodeStream(fis);
            fis.close();
        }
        catch (FileNotFoundException e) {
            Log.d("TAG", "file not found");
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.d("TAG", "io exception");
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Another blocking fetch, over HttpURLConnection. It closes the stream, then disconnects in
     * finally, and returns the decoded bitmap, or null when it cannot be decoded or any
     * IOException occurs. The URL is logged at error level on every call.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            Log.e("src",src);
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                try {
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    Log.e("Bitmap","returned");
                    return myBitmap;
                } finally {
                    input.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Exception",e.getMessage());
            return null;
        }
    }

    // Localized label for the key, or the key itself when none is found
    private String getFieldValue(String fieldName) {
        String ret = fieldName;
        // The application object must be Global, or this cast throws ClassCastException. Labels
        // are looked up in the map that getLanguageValues(27) returns.
        Global global = (Global) context.getApplicationContext();
        HashMap<String, String> languageFields = global.getLanguageValues(27);
        if (languageFields.get(fieldName) != null) {
            ret = languageFields.get(fieldName);
        }
        return ret;
    }


}
