/*
 * Fetches hint images from a SOAP service and shows them as pages the user can swipe through.
 * onCreate sets up the custom navigation bar and starts getHintsXml. Its onPreExecute either sends
 * the user to LoginActivity and cancels the task, or shows a progress dialog. doInBackground posts
 * a GetHints request, parses the reply and adds each hint whose imageType is "1" to imageList.
 * onPostExecute attaches an ImagePagerAdapter over that list and closes the dialog. Each page
 * first looks for a cached image in the app's private files; if there is none, a DownloadTask
 * fetches the image, shows it and caches it under the same name.
 */
package com.zenlavik.tedxand.mainMenuTab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.ProductBasket.ProductBasket;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Soap;
import com.zenlavik.tedxand.XmlParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainMenuHints extends Activity {

    /**
     * Created non-cancelable in onCreate and only shown or dismissed through progressDialogShow
     * and progressDialogDismiss, which post to the UI thread, so background code can call them.
     */
    ProgressDialog progressDialog;
    /**
     * Translated text keyed by names such as "t.TitleHints"; read only through getFieldValue,
     * which falls back to the key itself.
     */
    HashMap<String, String> languageFields;
    /**
     * One map per hint with the keys id, imageType, imageUrl and tranType.
     * getHintsXml.doInBackground fills it off the UI thread, and ImagePagerAdapter reads it only
     * once onPostExecute has installed the adapter, so the two never touch the list at the same
     * time.
     */
    ArrayList<Map<String, String>> imageList = new ArrayList<Map<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mmt_hints);

        // Non-cancelable, so a tap outside or Back cannot hide the dialog while the request is
        // running.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        languageFields = ((Global) getApplicationContext()).getLanguageValues(22);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.customNavLayout);
        ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
        ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
        TextView customNavButtonBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
        RelativeLayout customNavButtonBasketLayout = (RelativeLayout) findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton customNavButtonNotifications = (ImageButton) findViewById(R.id.customNavButtonNotifications);
        TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);

        customNavButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent basketIntent = new Intent(getApplicationContext(), ProductBasket.class);
                startActivity(basketIntent);
            }
        });

        customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Set custom Action Bar properties
        customNavTextViewTitle.setText(getFieldValue("t.TitleHints"));
        // Only the back button and the title stay visible in the bar on this screen.
        customNavButtonBasketLayout.setVisibility(View.GONE);
        customNavButtonNotificationsLayout.setVisibility(View.GONE);

        // Start AsyncTask to load the hints from the service
        new getHintsXml(this).execute();
    }

    /**
     * Returns the translation when one exists, otherwise the key itself. For example, an unmapped
     * "t.PleaseWait" would appear literally as "t.PleaseWait" in the progress dialog.
     */
    private String getFieldValue(String fieldName) {
        String ret = fieldName;

        if (languageFields.get(fieldName) != null) {
            ret = languageFields.get(fieldName);
        }
        return ret;
    }

    private void showToastMessageAsyncTask(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainMenuHints.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posts to the UI thread so doInBackground can report errors directly. The dialog cannot be
     * cancelled from outside, so only the OK button closes it.
     */
    public void showAlert(final String message) {

        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainMenuHints.this);
                alertDialogBuilder.setTitle(getString(R.string.app_name));
                alertDialogBuilder
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(MainMenuHints.this.getString(R.string.textOk), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Blocking network read, so it must run off the UI thread, as DownloadTask does. It returns
     * null when the URL is malformed, the connection fails, or BitmapFactory cannot decode the
     * data. The stream is closed in the finally block even if decoding throws.
     */
    public static Bitmap loadBitmap(String url) {
        URL newurl = null;
        Bitmap bitmap = null;
        try {
            newurl = new URL(url);
            InputStream is = newurl.openConnection().getInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;

    }

    /**
     * Always writes PNG data, whatever extension picName carries. BitmapFactory detects the format
     * from the content, so loadLocalImage still reads the file back. The quality value of 100 has
     * no effect on PNG, which is lossless.
     */
    public static void saveLocalImage(Context context, Bitmap bitmap, String picName) {

        try {
            // MODE_PRIVATE replaces any existing file with this name in the app's internal
            // storage.
            FileOutputStream fos = context.openFileOutput(picName, Context.MODE_PRIVATE);

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("TAG", "file not found");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("TAG", "io exception");
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file does not exist or cannot be decoded. ImagePagerAdapter relies on
     * that null to detect a cache miss and start a download.
     */
    public static Bitmap loadLocalImage(Context context, String picName) {

        Bitmap bitmap = null;

        try {
            FileInputStream fis = context.openFileInput(picName);

            bitmap = BitmapFactory.decodeStream(fis);

            fis.close();
        } catch (FileNotFoundException e) {
            Log.d("TAG", "file not found");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("TAG", "io exception");
            e.printStackTrace();
        }

        return bitmap;
    }

    private void progressDialogShow() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The isShowing check keeps a second call from re-showing a dialog that is already
                // on screen.
                if (!progressDialog.isShowing()) {
                    progressDialog.setMessage(getFieldValue("t.PleaseWait"));
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Safe to call after the task has finished. A dismiss that throws, for example after the
     * activity window has gone, is logged instead of crashing the app.
     */
    private void progressDialogDismiss() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (final RuntimeException e) {
                        Log.v("PD_EX", e.getMessage().toString());
                    }
                }
            }
        });
    }

    /**
     * Builds one imageList entry. Of these keys, ImagePagerAdapter and DownloadTask read only
     * "imageUrl".
     */
    private HashMap<String, String> imageData(String id, String imageType, String imageUrl, String tranType) {

        HashMap<String, String> item;
        item = new HashMap<String, String>();

        item.put("id", id);
        item.put("imageType", imageType);
        item.put("imageUrl", imageUrl);
        item.put("tranType", tranType);

        return item;
    }

    /**
     * Downloads one image URL in the background, then on the UI thread puts the result into the
     * given ImageView and caches it.
     */
    public class DownloadTask extends AsyncTask<String, Void, Boolean> {

        Bitmap bitmap;
        ImageView imageView;
        String url;

        public DownloadTask(ImageView v) {
            this.imageView = v;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            url = params[0];

            bitmap = loadBitmap(url);

            // The result is always true and is never checked; a null bitmap is the only sign of
            // failure.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Must produce the same name as ImagePagerAdapter.instantiateItem, or the saved file
            // would never be found as a cache hit.
            String imageName = url.hashCode() + "_" + FilenameUtils.getBaseName(url);
            String imageExt = FilenameUtils.getExtension(url);
            String imageNameFull = imageName + "." + imageExt;

            // A failed download sets a null bitmap, which leaves the page empty.
            imageView.setImageBitmap(bitmap);

            // Only successful downloads are cached, so a failed page tries the download again the
            // next time the adapter creates it.
            if (bitmap != null) {
                saveLocalImage(getBaseContext(), bitmap, imageNameFull);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Same effect as the back button in the custom bar.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home icon closes the screen. Every menu item is reported as handled, because the
        // method returns true for all of them.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Loads the hint list once per activity start and hands it to the pager.
     */
    class getHintsXml extends AsyncTask<Object, Void, String> {

        Context context;

        getHintsXml(Context context) {

            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // When Global reports the app should go home, the user goes back to LoginActivity.
            // CLEAR_TOP with SINGLE_TOP reuses an existing login instance and removes the
            // activities above it.
            if (((Global) getApplicationContext()).appGoHome()) {
                // Return to Login Activity
                Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(logoutIntent);
                finish();
                // Once the task is cancelled, AsyncTask calls onCancelled instead of
                // onPostExecute, so the pager is never set up for a screen that is closing.
                cancel(true);
                return;
            }

            // Set up progress dialog
            progressDialogShow();
        }

        @Override
        protected String doInBackground(Object... params) {

            // Get Service URL
            final String serviceUrl = ((Global) getApplicationContext()).getServiceUrl();

            // Get Login Parameters
            final String userId = ((Global) getApplicationContext()).getLoginId();
            final String applicationId = ((Global) getApplicationContext()).getApplicationId();
            final String token = ((Global) getApplicationContext()).getLoginToken();
            final String version = ((Global) getApplicationContext()).getVersion();
            final Integer companyId = ((Global) getApplicationContext()).getCompanyIdA();
            final Integer iCompanyId = ((Global) getApplicationContext()).getCompanyIdB();

            // Set Request Parameters
            final String soapMethodName = "GetHints";
            final String soapNameSpace = "http://tempuri.org/";
            final String soapAction = soapNameSpace + soapMethodName;
            @SuppressWarnings("unused")
            final String soapUrl = serviceUrl + "?op=" + soapMethodName;
            final String languageCode = ((Global) getApplicationContext()).getLanguageCode();
            final Calendar cal = Calendar.getInstance();
            final Date currentLocalTime = cal.getTime();
            // Locale.US keeps the digits ASCII whatever the device language. The value is local
            // wall-clock time in the device's default zone, with milliseconds and no zone offset.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            final TimeZone tz = TimeZone.getDefault();
            dateFormat.setTimeZone(tz);
            final String currentDateTime = dateFormat.format(currentLocalTime);
            final Integer version_hints = 1;

            // Get countryId (optional)
            SharedPreferences sharedPrefs = getSharedPreferences("userSettings" , MODE_PRIVATE);
            int countryId = sharedPrefs.getInt("countryId", 0);

            int userType = 1;

            // Set XML Request
            final String requestXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <GetHints xmlns=\"http://tempuri.org/\">\n" +
                    "      <request>\n" +
                    "        <publics>\n" +
                    "          <appID>" + applicationId + "</appID>\n" +
                    "          <userID>" + userId + "</userID>\n" +
                    "          <token>" + token + "</token>\n" +
                    "          <version>" + version + "</version>\n" +
                    "          <langCode>" + languageCode + "</langCode>\n" +
                    "          <companyID>" + companyId + "</companyID>\n" +
                    "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                    "          <userType>" + userType + "</userType>\n" +
                    "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "        </publics>\n" +
                    "        <hVersion>" + 0 + "</hVersion>\n" +
                    "      </request>\n" +
                    "    </GetHints>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            // Get response from remote server
            Soap soap = new Soap();
            // The reply is raw text. Null or the literal "Null" is treated as no reply by the
            // check below.
            String serverResult = soap.GetSoap(serviceUrl, soapAction, requestXml);

            String messageID = "";
            String message = "";

            // Init XML_Parser class
            XmlParser xmlParser = new XmlParser();

            // Debugging
            Log.v("Ser", serviceUrl);
            Log.v("Res", String.valueOf(serverResult));

            // Further judgement and process after obtained results from
            // server
            // A fault or unparsable reply without messageID counts as the service being down.
            Document doc = (serverResult != null && !serverResult.equals("Null")) ? xmlParser.getDomElement(serverResult) : null;
            // Any reply is accepted only if it parses and contains a messageID element; the first
            // matching element anywhere in the document is used.
            if (doc != null && doc.getElementsByTagName("messageID").item(0) != null) {
                NodeList nlmessageID = doc.getElementsByTagName("messageID");
                Element elmessageID = (Element) nlmessageID.item(0);
                messageID = elmessageID.getTextContent();

                NodeList nlMessage = doc.getElementsByTagName("message");
                Element elMessage = (Element) nlMessage.item(0);
                message = elMessage.getTextContent();

                // "0" means success. Any other ID shows the server's message text, and imageList
                // stays empty, so the pager has no pages.
                if (messageID.equals("0")) {
                    // ok = success, collect the hints
                    NodeList nlHints = doc.getElementsByTagName("IHint");

                    // Walks every IHint element in document order, so pages keep the order the
                    // server sent.
                    for (int i = 0; i < nlHints.getLength(); i++) {

                        Element eHints = (Element) nlHints.item(i);

                        String hID = xmlParser.getValue(eHints, "hID");
                        String imageType = xmlParser.getValue(eHints, "imageType");
                        String imageURL = xmlParser.getValue(eHints, "imageURL");
                        String tranType = xmlParser.getValue(eHints, "tranType");

                        // Only hints with imageType 1 are shown
                        if (imageType.equals("1")) {
                            // Appends to the activity's list, so every hint of type "1" in the
                            // reply becomes a page.
                            imageList.add(imageData(hID, imageType, imageURL, tranType));
                        }
                    }
                } else {
                    // Show message
                    showAlert(message);
                }

            } else {
                // Reached for a missing reply, an unparsable reply, or a reply without a
                // messageID.
                showAlert(getString(R.string.textErrorServiceDown));
            }

            // The result string is constant and onPostExecute ignores it.
            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The adapter is created only after doInBackground has finished, so getCount sees the
            // final list size from the first layout pass.
            ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
            ImagePagerAdapter adapter = new ImagePagerAdapter();
            viewPager.setAdapter(adapter);

            // Dismissed after the adapter is attached, whether or not any hints were found.
            progressDialogDismiss();
        }
    }

    /**
     * Each page is a plain ImageView, and the view itself serves as the page's key object.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // An identity comparison works because instantiateItem returns the very view it adds
            // to the container.
            return view == ((ImageView) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Context context = MainMenuHints.this;
            ImageView imageView = new ImageView(MainMenuHints.this);

            // The same margin_5 padding is applied on all four sides, and CENTER_INSIDE scales
            // down only images larger than the page.
            int padding = context.getResources().getDimensionPixelSize(R.dimen.margin_5);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // The cache file name is the URL's hash and its last path segment, so "…/a/hint.png"
            // and "…/b/hint.png" get cache entries of their own. A URL with no extension gives a
            // name ending in a bare dot, such as "<hash>_hint.".
            String imageName = imageList.get(position).get("imageUrl").hashCode() + "_" + FilenameUtils.getBaseName(imageList.get(position).get("imageUrl"));
            // Both parts come from the URL text alone, so a query string or a changed host gives a
            // different cache file.
            String imageExt = FilenameUtils.getExtension(imageList.get(position).get("imageUrl"));
            String imageNameFull = imageName + "." + imageExt;

            // Use the cached image if present, otherwise download it
            Bitmap localImage = loadLocalImage(context, imageNameFull);

            // A cache hit is shown at once. A miss leaves the view blank until DownloadTask
            // finishes, and that task then writes the file a later instantiateItem will find.
            if (localImage != null) {
                imageView.setImageBitmap(localImage);
            } else {
                new DownloadTask(imageView).execute(new String[]{imageList.get(position).get("imageUrl")});
            }

            ((ViewPager) container).addView(imageView, 0);
            // Returning the view as the key is what lets isViewFromObject and destroyItem match
            // it.
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }
    }
}
