/*
 * Binds each row of a grouped product list. The base SimpleAdapter fills the row's mapped views.
 * getView then parses the row's "productList" JSON string into per-product maps and hands them to
 * a horizontal TwoWayView through SimpleAdapterProduct2. The see-all button opens the search
 * screen for the row's groupID, and tapping a product opens its detail screen. The static helpers
 * download a bitmap or save and load one in app-private storage; DownloadTask runs the download
 * off the main thread and caches the result.
 */
package com.zenlavik.tedxand;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.zenlavik.tedxand.mainMenuTab.MainMenuProductDetail;
import com.zenlavik.tedxand.mainMenuTab.MainMenuProductSearchResult;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

public class SimpleAdapterProduct extends SimpleAdapter {
    Context context;

    public SimpleAdapterProduct(Context context,
            ArrayList<Map<String, String>> listData, int resource, String[] from, int[] to) {
        super(context, listData, resource, from, to);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass binds the from/to columns and reuses convertView when one is given, so
        // the code below must reset any state left by the row that used this view before.
        View row = super.getView(position, convertView, parent);
        final Map<String, String> rowItem = (Map<String, String>) getItem(position);

        // The lookup returns null when the row layout has no button with this id, so the listener
        // is attached only for layouts that include it.
        Button buttonSeeAll = (Button) row.findViewById(R.id.buttonSeeAll);

        if (buttonSeeAll != null) {
            buttonSeeAll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // prepare for search
                    Intent intent = new Intent(context, MainMenuProductSearchResult.class);
                    intent.putExtra("searchText", "");
                    // groupID is stored as a string and parsed only at click time, so a missing or
                    // non-numeric value throws NumberFormatException when the button is pressed,
                    // not when the row is bound.
                    intent.putExtra("groupID", Integer.valueOf(rowItem.get("groupID")));
                    context.startActivity(intent);
                }
            });
        }

        // Each array element must carry every key read below, because getString throws
        // JSONException for a missing key and the whole row then goes to the catch block.
        String productList = rowItem.get("productList");
        final ArrayList<Map<String, String>> productItems = new ArrayList<Map<String, String>>();
        try {
            JSONArray jsonArr = new JSONArray(productList);
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);

                // Layout view and parameters
                FrameLayout frameLayout = new FrameLayout(this.context);
                FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(200, 200);
                frameLayout.setLayoutParams(lp2);
                ImageView image = new ImageView(this.context);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(100, 100);
                image.setLayoutParams(lp);

                // prepare view
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("name", jsonObj.getString("name"));
                item.put("imageUrl", jsonObj.getString("URL"));
                // Prices are re-formatted to two decimals and suffixed with the currency code,
                // e.g. price "12.5" with crCode "EUR" becomes "12.50 EUR". String.format uses the
                // default locale, so some locales show a comma. A non-numeric price throws
                // NumberFormatException, which the JSONException handler does not catch.
                item.put("price", String.format("%.2f", Float.valueOf(jsonObj.getString("price"))) + " "
                        + jsonObj.getString("crCode"));
                item.put("discountedPrice",
                        String.format("%.2f", Float.valueOf(jsonObj.getString("discountedPrice"))) + " "
                                + jsonObj.getString("crCode"));
                item.put("discount", jsonObj.getString("discount"));
                item.put("productId", jsonObj.getString("ID"));
                item.put("point", jsonObj.getString("point"));
                item.put("oCompanyID", jsonObj.getString("oCompanyID"));
                item.put("npID", jsonObj.getString("npID"));

                productItems.add(item);
            }
            String[] from = new String[] { "name", "price", "discountedPrice", "discount", "imageUrl", "productId" };
            TwoWayView horizontalListView = (TwoWayView) row.findViewById(R.id.listView2);
            horizontalListView.setItemMargin(10);
            SimpleAdapterProduct2 adapter = new SimpleAdapterProduct2(context, productItems,
                    R.layout.listview_main_product_horizontal, from, new int[] { R.id.text1, R.id.text2,
                            R.id.text3, R.id.text4, R.id.image1, 0 });
            horizontalListView.setAdapter(adapter);

            // position indexes the productItems list captured for this row, so each strip opens
            // details from its own products.
            horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Intent intent = new Intent(context, MainMenuProductDetail.class);
                    intent.putExtra("productId", productItems.get(position).get("productId"));
                    intent.putExtra("oCompanyID", productItems.get(position).get("oCompanyID"));
                    intent.putExtra("npID", productItems.get(position).get("npID"));
                    context.startActivity(intent);
                }
            });
        } catch (JSONException e) {
            // Clearing the adapter and listener matters because the row may be a recycled view
            // still showing another row's products. One bad element also discards the products
            // already parsed for this row.
            Log.d("JSONException", e.getMessage());
            TwoWayView horizontalListView = (TwoWayView) row.findViewById(R.id.listView2);
            horizontalListView.setAdapter(null);
            horizontalListView.setOnItemClickListener(null);
        }
        return row;
    }

    /**
     * Blocks on the network, so it must run off the main thread, as it does from
     * DownloadTask.doInBackground. Returns null when the URL is malformed, the connection fails,
     * or the data does not decode as an image. The stream is closed in finally even if decoding
     * throws.
     */
    public static Bitmap loadBitmap(String url) {
        Bitmap bm = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            InputStream is = conn.getInputStream();
            try {
                bm = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (MalformedURLException e) {
            Log.v("Image A : ", e.getMessage().toString());
        } catch (IOException e) {
            Log.v("Image B : ", e.getMessage().toString());
        }
        return bm;
    }

    public static void saveLocalImage(Context context, Bitmap bmp, String imageName) {
        try {
            // MODE_PRIVATE writes to app-internal storage and replaces any file of the same name,
            // so a later download of the same image overwrites the cached copy.
            FileOutputStream out = context.openFileOutput(imageName, Context.MODE_PRIVATE);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (FileNotFoundException e) {
            Log.d("Image Save A", e.getMessage().toString());
        } catch (IOException e) {
            Log.d("Image Save B", e.getMessage().toString());
        }
    }

    public static Bitmap loadLocalImage(Context context, String imageName) {
        Bitmap bm = null;
        try {
            // A null result means either no file was saved under this name or its contents did not
            // decode.
            FileInputStream fis = context.openFileInput(imageName);
            bm = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (FileNotFoundException e) {
            Log.d("Image Load A", e.getMessage().toString());
        } catch (IOException e) {
            Log.d("Image Load B", e.getMessage().toString());
        }
        return bm;
    }

    /**
     * DownloadTask class which is used to download the image from the URL.
     **/
    public class DownloadTask extends AsyncTask<String, Void, Boolean> {
        String url;
        Bitmap bm;
        ImageView imageView;

        public DownloadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        protected Boolean doInBackground(String... args) {
            url = args[0];
            // The task always returns true; success shows only in whether bm is null.
            bm = loadBitmap(url);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The cache name is the URL's base name plus its extension, e.g. a URL ending in
            // /img/shoe.jpg gives "shoe.jpg", and a URL with no extension gives a name ending in a
            // dot, such as "shoe.".
            String imageName = FilenameUtils.getBaseName(url);
            String ext = FilenameUtils.getExtension(url);
            imageName = imageName + "." + ext;
            // A null bitmap clears the ImageView, and only a non-null one is written to storage.
            imageView.setImageBitmap(bm);
            if (bm != null) {
                saveLocalImage(context, bm, imageName);
            }
        }
    }
}
