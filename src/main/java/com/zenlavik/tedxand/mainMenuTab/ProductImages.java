/*
 * Shows a full-screen, zoomable pager of the product image URLs passed in the "arrayImages" intent
 * extra, with one dot per image below it. Each page first looks for a PNG cached in app-private
 * storage under a name built from its URL. On a miss, a background task downloads the image,
 * writes it to that cache and puts it into the page. Selecting a page recolors the dots so only
 * the current one is highlighted. The close button, the home item and back all finish the
 * activity.
 */
package com.zenlavik.tedxand.mainMenuTab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.ViewPager.ImageViewTouch;
import com.zenlavik.tedxand.ViewPager.ViewPagerEx;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class ProductImages extends Activity{
    ViewPagerEx viewPagerImages;

    ArrayList<String> arrayImages;
    LinearLayout linearLayoutPages;
    Button buttonClose;

    Global global;
    HashMap<String, String> languageFields;

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_images);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        //Ortak Alanlar alındı
        global = (Global) getApplicationContext();
        // Text table 999 supplies the localized labels read by getFieldValue.
        languageFields = ((Global) getApplicationContext()).getLanguageValues(999);

        //Product Detay alandan bir önceki ekrana geçirdiğimiz value'ları alıyoruz
        arrayImages = (ArrayList<String>) getIntent().getSerializableExtra("arrayImages");
        // The "arrayImages" extra must be present, since it is dereferenced here and by the
        // adapter's count.
        Log.v("Images : ", arrayImages.toString());

        //Button ve viewPager ları eşliyoruz
        buttonClose = (Button) findViewById(R.id.buttonClose);
        viewPagerImages = (ViewPagerEx) findViewById(R.id.viewPagerImages);
        // The adapter reads arrayImages directly, so that list must be assigned before this line.
        PagerAdapter adapter = new ImagePagerAdapterTouch();
        viewPagerImages.setAdapter(adapter);

        //Sayfa scroll ise anlık durumu gösteren Layout'u ekliyoruz
        linearLayoutPages = (LinearLayout)findViewById(R.id.linearLayoutPages);
        // Clearing the layout makes child index i equal page index i, which changeActivePage
        // relies on.
        linearLayoutPages.removeAllViews();

        //Geri gidiş butonu işlemleri
        buttonClose.setText(getFieldValue("b.Close"));
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //count kadar noktası oluşturulur ve ekranın altında gösterilir
        for (int i = 0; i < arrayImages.size(); i++) {

            ImageView imageView = new ImageView(this);
            int sizeDP = getResources().getDimensionPixelSize(R.dimen.margin_15);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(sizeDP, sizeDP));
            // The tag records the page index, although changeActivePage works from the child
            // position instead.
            imageView.setTag(i);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_mmenu_section));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Every dot starts grey; changeActivePage later highlights one of them.
            imageView.setColorFilter(Color.parseColor("#CCCCCC"));

            linearLayoutPages.addView(imageView);
        }

            //Scroll olay kontrolülerinin atılması
        viewPagerImages.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }
            @Override
            public void onPageSelected(int i) {
                changeActivePage(i);
            }
            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Highlights the first dot at startup, because attaching the adapter does not fire
        // onPageSelected for page 0.
        changeActivePage(0);
    }

    /**
     * Walks every dot and tints only the one whose position equals id. With three dots and id 2,
     * the third dot gets the button color and the other two turn grey.
     */
    private void changeActivePage(Integer id){
        for(int i=0; i<linearLayoutPages.getChildCount(); i++){
            ImageView imageView = (ImageView) linearLayoutPages.getChildAt(i);
            if(i==id){
                imageView.setColorFilter(getResources().getColor(R.color.buttonBackgroundColor));
            }else{
                imageView.setColorFilter(Color.parseColor("#CCCCCC"));
            }
        }
    }

    private String getFieldValue(String fieldName){
        // A missing translation falls back to the key itself, so the button would read "b.Close".
        String ret=fieldName;
        if(languageFields.get(fieldName)!=null){
            ret=languageFields.get(fieldName);
        }
        return ret;
    }

    /*****************************************************
     * Görsel için gerekli Görsel cekme, local'e kaydetme, local'den çekme metotları
     * **********************************************************/
    public static Bitmap loadBitmap(String url) {
        // Returns null when the URL is malformed, the connection fails, or the bytes cannot be
        // decoded. The stream is closed in finally even if decoding throws.
        Bitmap bitmap = null;

        try {
            URL newurl = new URL(url);
            InputStream is = newurl.openConnection().getInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }

        } catch (MalformedURLException e) {
            Log.v("Image A : ", e.getMessage().toString());

        } catch (IOException e) {
            Log.v("Image B : ", e.getMessage().toString());

        }
        return bitmap;
    }

    public static void saveLocalImage(Context context,Bitmap bitmap,String picName){
        FileOutputStream fos;
        try {
            // MODE_PRIVATE replaces any existing file with this name. The image is always written
            // as PNG whatever extension the name carries, and PNG ignores the quality value of
            // 100.
            fos = context.openFileOutput(picName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

        } catch (FileNotFoundException e) {
            Log.d("Image Save A", e.getMessage().toString());
        } catch (IOException e) {
            Log.d("Image Save B", e.getMessage().toString());
        }
    }

    public static Bitmap loadLocalImage(Context context,String picName){
        Bitmap b = null;
        FileInputStream fis;
        try {
            // A missing file raises FileNotFoundException and leaves b null, which instantiateItem
            // treats as a cache miss.
            fis = context.openFileInput(picName);
            b = BitmapFactory.decodeStream(fis);
            fis.close();

        } catch (FileNotFoundException e) {
            Log.d("Image Load A", e.getMessage().toString());
        } catch (IOException e) {
            Log.d("Image Load B", e.getMessage().toString());
        }
        return b;
    }

    /*****************************************************
     * View Pager elemanlarına yüklemek için kullanılan metodlar
     * **********************************************************/
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * The page view that receives the bitmap once the download completes.
         */
        ImageView bmImage;
        String imageURL;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            // The URL is kept so onPostExecute can rebuild the cache file name from it.
            imageURL=urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }
        /**
         * Runs on the UI thread after doInBackground returns.
         */
        protected void onPostExecute(Bitmap result) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            // A URL ending in /p/shoe.jpg is cached as "<hash of the URL>_shoe.jpg". This must
            // match the naming in instantiateItem or the cache is never hit. The hash keeps URLs
            // in different folders with the same file name apart.
            String imageName = imageURL.hashCode() + "_" + FilenameUtils.getBaseName(imageURL);
            String imageExt = FilenameUtils.getExtension(imageURL);
            String imageNameFull=imageName + "." + imageExt;
            // Only a decoded bitmap is cached, so a failed download is retried the next time the
            // page is created.
            if(result!=null){
                saveLocalImage(ProductImages.this, result, imageNameFull);
            }
            // On failure result is null, which leaves the page empty.
            bmImage.setImageBitmap(result);

        }
    }
    private class ImagePagerAdapterTouch extends PagerAdapter {

        @Override
        public int getCount() {
            // One page per URL, matching the number of dots built in onCreate.
            return arrayImages.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            final ImageViewTouch imageView = new ImageViewTouch(container.getContext());
            // Allows zooming in up to 20 times on the image.
            imageView.setMaxZoom(20f);


            String imageURL= arrayImages.get(position);

            String imageName = imageURL.hashCode() + "_" + FilenameUtils.getBaseName(imageURL);
            String imageExt = FilenameUtils.getExtension(imageURL);
            String imageNameFull=imageName + "." + imageExt;
            // getBaseContext and ProductImages.this share the same app-private files directory, so
            // this lookup finds files written by saveLocalImage.
            Bitmap localImage=loadLocalImage(getBaseContext(), imageNameFull);
            if(localImage!=null){
                // On a cache hit the image appears at once and no network request is made.
                imageView.setImageBitmap(localImage);
            }else{
                // On a miss, a new task is started for this view; the page stays blank until it
                // finishes.
                new DownloadImageTask(imageView).execute(imageURL);
            }

            // The view must be added to the container and returned as the page key, because
            // isViewFromObject matches pages by identity.
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the ImageViewTouch returned by instantiateItem, so removing it
            // detaches the page.
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) { return view == object; }
    }


    /*****************************************************
     * Menü Elemanları Olay kontrolleri
     * **********************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar home item closes the viewer like the close button does.
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
