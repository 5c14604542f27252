/*
 * Shows one product loaded from the GetProductAdvDetail SOAP call and lets the user choose values
 * for up to four option fields and a quantity. The product can then go to the server basket
 * through UpdateProduct, or straight to OrderConfirm for buy-now. onCreate wires the views and
 * starts getProductDetail. Its UI-thread runnable fills fieldList1 to fieldList4, spinnerSize, the
 * product-level prices and row 0 of productBuyNowData, and only after that enables the two action
 * buttons. Every spinner change calls reCalculatePrice, which sets unitPriceCurrent for buy-now.
 * Once an UpdateProduct call ends, setProductBasket starts a fresh getProductDetail, so the screen
 * reloads from the server.
 */
package com.zenlavik.tedxand.mainMenuTab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.LoginActivity2;
import com.zenlavik.tedxand.OrderConfirm.OrderConfirm;
import com.zenlavik.tedxand.ProductBasket.ProductBasket;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Soap;
import com.zenlavik.tedxand.XmlParser;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Both AsyncTask inner classes read and write this activity's fields and views directly, so they
 * have to be started from the UI thread, which is where onPreExecute and onPostExecute run.
 */
public class MainMenuProductDetail extends Activity{

    /**
     * Option rows for the first to fourth option field. getProductDetail fills them and hands each
     * list to its spinner's SimpleAdapter, so a spinner position indexes straight into its list.
     * Each map holds ppID, propertyID, name, productID, stock, price, fieldID, rate, discPrice and
     * singlePrice as strings. reCalculatePrice parses price, discPrice, rate and singlePrice with
     * Float.valueOf, so those four must be numeric text.
     */
    ArrayList<Map<String,String>> fieldList1 = new ArrayList<Map<String,String>>();
    ArrayList<Map<String,String>> fieldList2 = new ArrayList<Map<String,String>>();
    ArrayList<Map<String,String>> fieldList3 = new ArrayList<Map<String,String>>();
    ArrayList<Map<String,String>> fieldList4 = new ArrayList<Map<String,String>>();

    /**
     * Option pickers for fieldList1 to fieldList4, in that order. reCalculatePrice and
     * setProductBasket read only the first spinnerSize of them.
     */
    Spinner spinner1;
    Spinner spinner2;
    Spinner spinner3;
    Spinner spinner4;
    /**
     * Price views written by reCalculatePrice. textView2 holds the list price, textView3 the price
     * to pay, textView4 the discount rate and textView5 the amount saved. textView2, textView4,
     * textView5 and imageView2 are shown only when the chosen rate is above 0.
     */
    TextView textView2;
    TextView textView3;
    TextView textView4;
    TextView textView5;
    ImageView imageView2;

    /**
     * Both tasks share this one dialog. progressDialogShow and progressDialogDismiss check
     * isShowing, so a reload started right after a basket update reuses the dialog and does not
     * stack a second one.
     */
    ProgressDialog progressDialog;
    Global global;

    /**
     * Localized labels loaded from Global with argument 10. getFieldValue looks keys up here and
     * falls back to the key itself when a key has no entry.
     */
    HashMap<String, String> languageFields;

    /**
     * Product id from the last loaded detail response, sent as productID by setProductBasket. It
     * holds "0" from onCreate until the first load succeeds.
     */
    String productId;
    /**
     * Both are set from the response's hasCart and cCount elements on each load. A hasCart of 1
     * makes productOnBasket true, and any other integer makes it false.
     */
    boolean productOnBasket;
    int productQuantity;

    Button buttonProductAddBasket;
    Button buttonProductBuyNow;

    /**
     * Number of IProductField elements in the last response. It bounds the loops in
     * reCalculatePrice and setProductBasket. Their switches have cases only for 0 to 3, so a fifth
     * or later field adds nothing to the price or to the request.
     */
    int spinnerSize = 0;

    /**
     * Product-level price, discounted price, discount rate and currency code from the last load.
     * reCalculatePrice falls back to the first three when no selected option has a discPrice above
     * 0, and appends crCodeOrg after every price it shows.
     */
    float priceOrg = 0;
    float discPriceOrg = 0;
    float discountOrg = 0;
    String crCodeOrg = "";

    /**
     * Unit price currently shown by reCalculatePrice, including option extras.
     */
    float unitPriceCurrent = 0;

    /**
     * Order row passed to OrderConfirm as the product extra. It is empty until a detail load
     * succeeds and then holds exactly one map. Buy-now and the quantity buttons keep count,
     * quantity and discountedPrice of row 0 in step with the screen.
     */
    ArrayList<Map<String,String>> productBuyNowData = new ArrayList<Map<String,String>>();

    /**
     * Both come from the launching intent and are sent, XML-escaped, in the detail request and in
     * the basket update.
     */
    String oCompanyID;
    String npID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu_product_detail);

        // Application-wide session holder. The tasks read the service URL, login id, token,
        // company ids and basket id from it.
        global = ((Global)getApplicationContext());

        // The dialog cannot be cancelled, so the user cannot dismiss it while a SOAP call is
        // running. Only progressDialogDismiss closes it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        languageFields = (((Global)getApplicationContext())).getLanguageValues(10);

        try {
            // getStringExtra gives null when the extra is missing. The "0" fallback is used only
            // if reading the extra throws.
            oCompanyID = getIntent().getStringExtra("oCompanyID");
        } catch (NullPointerException e) {
            oCompanyID = "0";
        }
        try {
            npID = getIntent().getStringExtra("npID");
        } catch (NullPointerException e) {
            npID = "0";
        }

        spinner1 = (Spinner) findViewById(R.id.spinner1);
        spinner2 = (Spinner) findViewById(R.id.spinner2);
        spinner3 = (Spinner) findViewById(R.id.spinner3);
        spinner4 = (Spinner) findViewById(R.id.spinner4);
        textView2 = (TextView) findViewById(R.id.textView2);
        textView3 = (TextView) findViewById(R.id.textView3);
        textView4 = (TextView) findViewById(R.id.pointNameTextView);
        textView5 = (TextView) findViewById(R.id.textView5);
        imageView2 = (ImageView) findViewById(R.id.imageView2);
        // The list starts empty. Buy-now reads row 0, which exists only after getProductDetail
        // succeeds, and the action buttons stay disabled until then.
        productBuyNowData.clear();

        RelativeLayout customNavLayout = (RelativeLayout) findViewById(R.id.customNavLayout);
        ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
        ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
        TextView customNavButtonBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
        RelativeLayout customNavButtonBasketLayout = (RelativeLayout) findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton customNavButtonNotifications = (ImageButton) findViewById(R.id.customNavButtonNotifications);
        TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);

        // The badge starts from the count cached in Global. It is refreshed from badgeCount after
        // a successful basket update.
        customNavButtonBasketBadge.setText(Integer.toString(global.getServerBasketBadge()));

        customNavButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The guest account, recognised by its fixed login email, is sent to LoginActivity2
        // instead of the basket. The same check guards notifications, add-to-basket and buy-now.
        customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((Global)getApplicationContext()).getLoginEmail().equals("guest@demo.example")) {
                    Intent loginIntent = new Intent(MainMenuProductDetail.this, LoginActivity2.class);
                    startActivity(loginIntent);
                } else {
                    Intent nextScreen = new Intent(getApplicationContext(), ProductBasket.class);
                    startActivity(nextScreen);
                }
            }
        });
        customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((Global)getApplicationContext()).getLoginEmail().equals("guest@demo.example")) {
                    Intent loginIntent = new Intent(MainMenuProductDetail.this, LoginActivity2.class);
                    startActivity(loginIntent);
                }
            }
        });
        // The title and the two button labels come from languageFields. A missing key shows the
        // key text itself.
        customNavTextViewTitle.setText(getFieldValue("t.TitleProductDet"));
        customNavButtonNotificationsLayout.setVisibility(View.GONE);

        // Reset before the first load. getProductDetail overwrites all three from the response.
        productId = "0";
        productOnBasket = false;
        productQuantity = 0;

        buttonProductAddBasket = (Button) findViewById(R.id.buttonProductAddBasket);
        buttonProductBuyNow = (Button) findViewById(R.id.buttonProductBuyNow);

        // Declared final so the click handlers below can read it. The field's text is the only
        // record of the quantity: each handler parses it again on every click and keeps no counter
        // of its own.
        final EditText editTextProductQuantity = (EditText) findViewById(R.id.editTextProductQuantity);

        final Button buttonProductQuantityMinus = (Button) findViewById(R.id.buttonProductQuantityMinus);
        final Button buttonProductQuantityPlus = (Button) findViewById(R.id.buttonProductQuantityPlus);

        // Each of the four spinners recomputes the shown price and unitPriceCurrent whenever its
        // selection changes.
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                reCalculatePrice ();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                reCalculatePrice ();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                reCalculatePrice ();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        spinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                reCalculatePrice ();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        buttonProductAddBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quantity field should hold an integer. Empty or non-numeric text counts
                // as 0. A quantity of 0 or less sends nothing.
                int quantityCurrent = parseQuantity(editTextProductQuantity.getText().toString());
                if (quantityCurrent > 0) {
                    // Passed to setProductBasket, which sends the first entry as typeID and the
                    // second as stateCode.
                    String[] parameter = {"3", "1"};
                    if (((Global)getApplicationContext()).getLoginEmail().equals("guest@demo.example")) {
                        Intent loginIntent = new Intent(MainMenuProductDetail.this, LoginActivity2.class);
                        startActivity(loginIntent);
                    } else {
                        // Whatever the reply, the task reloads the detail afterwards, which
                        // rebuilds the option lists and row 0 from the server.
                        new setProductBasket(MainMenuProductDetail.this, parameter).execute();
                    }
                }
            }
        });

        buttonProductBuyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Guest users are sent to login instead of to order confirmation.
                if (((Global)getApplicationContext()).getLoginEmail().equals("guest@demo.example")) {
                    Intent loginIntent = new Intent(MainMenuProductDetail.this, LoginActivity2.class);
                    startActivity(loginIntent);
                } else {

                    // The total uses the typed quantity and the option-adjusted unit price from
                    // reCalculatePrice, and row 0 of productBuyNowData is updated to match.
                    // Example: quantity 3 at 12.5 gives 37.5.
                    int quantityCurrent = parseQuantity(editTextProductQuantity.getText().toString());
                    if (quantityCurrent <= 0) {
                        return;
                    }
                    // Row 0 exists here because the button is enabled only after a successful load
                    // has filled productBuyNowData. Calling get(0) before that would throw
                    // IndexOutOfBoundsException.
                    productBuyNowData.get(0).put("count", Integer.toString(quantityCurrent));
                    productBuyNowData.get(0).put("quantity", Integer.toString(quantityCurrent));
                    productBuyNowData.get(0).put("discountedPrice", Float.toString(unitPriceCurrent));
                    float totalPaymant = quantityCurrent * unitPriceCurrent;
                    // One empty list is passed as both the prepaid extra and the promotion extra.
                    ArrayList<Map<String,String>> eArray = new ArrayList<Map<String,String>>();

                    ArrayList<Map<String,String>> company = new ArrayList<Map<String,String>>();
                    HashMap<String, String> companyRow = new HashMap<String, String>();
                    // The company row uses the company id and name held in Global, not the
                    // oCompanyID read from the intent.
                    companyRow.put("companyID", Integer.toString(global.getCompanyId()));
                    companyRow.put("companyName", global.getCompanyName());
                    // String.format uses the default locale, so total may use a comma as the
                    // decimal separator. Only the totalPayment extra is changed to a dot. Example:
                    // 37.5 in a comma locale gives total "37,50" and totalPayment "37.50".
                    companyRow.put("total", String.format("%.2f", totalPaymant));
                    company.add(companyRow);

                    Intent nextScreen = new Intent(getApplicationContext(), OrderConfirm.class);
                    nextScreen.putExtra("product", productBuyNowData);
                    nextScreen.putExtra("prepaid", eArray);
                    nextScreen.putExtra("promotion", eArray);
                    nextScreen.putExtra("company", company);
                    nextScreen.putExtra("totalPayment", String.format("%.2f", totalPaymant).replace(",", "."));
                    nextScreen.putExtra("typeId", 9);
                    // Started for a result with request code 1, with typeId passed as the int 9.
                    startActivityForResult(nextScreen, 1);

                }
            }
        });

        buttonProductQuantityMinus.setOnClickListener(new View.OnClickListener() {
                                                          @Override
                                                          public void onClick(View v) {
                                                              // Same quantity parsing as the add-to-basket
                                                              // handler. Row 0 of productBuyNowData is updated
                                                              // only once the detail has loaded.
                                                              int quantityCurrent = parseQuantity(editTextProductQuantity.getText().toString());
                                                              // The new value is applied only if it stays above 0,
                                                              // so this button never takes the field below 1.
                                                              // Example: text "1" gives 0 and nothing changes.
                                                              // Empty text parses to 0, gives -1, and again
                                                              // nothing changes.
                                                              int quantityNew = quantityCurrent - 1;
                                                              if (quantityNew > 0) {
                                                                  editTextProductQuantity.setText(Integer.toString(quantityNew));
                                                                  // count and quantity are kept equal in row 0.
                                                                  // OrderConfirm receives both.
                                                                  if (!productBuyNowData.isEmpty()) {
                                                                      productBuyNowData.get(0).put("count", Integer.toString(quantityNew));
                                                                      productBuyNowData.get(0).put("quantity", Integer.toString(quantityNew));
                                                                  }
                                                                  String[] ss = {"3", "1"};
                                                              }
                                                          }
                                                      }
        );
        buttonProductQuantityPlus.setOnClickListener(new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View v) {
                                                             int quantityCurrent = parseQuantity(editTextProductQuantity.getText().toString());
                                                             // Empty or unparsable text counts as 0, so plus
                                                             // turns it into 1. Text beyond the int range also
                                                             // fails to parse and becomes 1. At 2147483647 the
                                                             // addition wraps to a negative number, and the check
                                                             // leaves the field unchanged.
                                                             int quantityNew = quantityCurrent + 1;
                                                             if (quantityNew > 0) {
                                                                 editTextProductQuantity.setText(Integer.toString(quantityNew));
                                                                 if (!productBuyNowData.isEmpty()) {
                                                                     productBuyNowData.get(0).put("count", Integer.toString(quantityNew));
                                                                     productBuyNowData.get(0).put("quantity", Integer.toString(quantityNew));
                                                                 }
                                                                 String[] ss = {"3", "1"};
                                                             }
                                                         }
                                                     }
        );

        // Loads the product asynchronously. Its onPreExecute runs here on the UI thread and may
        // finish the activity and open LoginActivity instead.
        new getProductDetail(this).execute();

        buttonProductAddBasket.setText(getFieldValue("b.AddBasket"));
        buttonProductBuyNow.setText(getFieldValue("b.BuyNow"));

        // Disabled until getProductDetail succeeds, because buy-now needs row 0 of
        // productBuyNowData and add-to-basket needs productId and the option lists. A failed first
        // load leaves both buttons disabled.
        buttonProductAddBasket.setEnabled(false);
        buttonProductAddBasket.setAlpha(0.5f);
        buttonProductBuyNow.setEnabled(false);
        buttonProductBuyNow.setAlpha(0.5f);

    }

    /**
     * Returns the localized text for a key, or the key itself when languageFields has no value for
     * it. Example: without an entry for b.BuyNow, the button shows b.BuyNow.
     */
    private String getFieldValue(String fieldName) {
        String ret = fieldName;
        if(languageFields.get(fieldName) != null) {
            ret = languageFields.get(fieldName);
        }
        return ret;
    }

    /**
     * Escapes text for element content in the hand-built SOAP bodies using TextUtils.htmlEncode,
     * which replaces <, >, & and quote characters with entities. A null value stays null, and
     * string concatenation then writes it as the four letters null.
     */
    private static String xmlEscape(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Parses the quantity text. Empty or non-numeric text gives 0.
     */
    private static int parseQuantity(String text) {
        // Integer.valueOf accepts a leading sign, so "-2" returns -2, and the callers reject
        // anything below 1 themselves. Surrounding spaces or a value beyond the int range throw
        // NumberFormatException and give 0.
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Works out the unit price from the selected options and writes it to the price views and to
     * unitPriceCurrent. Among the first spinnerSize spinners, it takes price, discPrice and rate
     * from the selected option with the highest discPrice, where a tie keeps the earlier field. It
     * also adds every positive singlePrice on top. Example: option A has price 100, discPrice 80
     * and rate 20; option B has discPrice 0 and singlePrice 5. The result is list 105, pay 85 and
     * saved 20.
     */
    private void reCalculatePrice () {

        // These positions index into fieldList1 to fieldList4. Each spinner that is used must have
        // a selection, because a position of -1 would make get throw.
        int spinner1Selected = spinner1.getSelectedItemPosition();
        int spinner2Selected = spinner2.getSelectedItemPosition();
        int spinner3Selected = spinner3.getSelectedItemPosition();
        int spinner4Selected = spinner4.getSelectedItemPosition();

        // All four start at 0, so only an option with a discPrice above 0 can become the base
        // price.
        float maxPrice = 0;
        float maxPriceDisc = 0;
        float maxDiscRate = 0;
        float exPrice = 0;

        // The switch maps loop index i to spinner i+1 and its list. Indexes 4 and above match no
        // case and add nothing.
        for (int i = 0; i < spinnerSize; i++) {
            switch (i) {
                case 0:
                    float price_1 = Float.valueOf(fieldList1.get(spinner1Selected).get("price"));
                    float priceDisc_1 = Float.valueOf(fieldList1.get(spinner1Selected).get("discPrice"));
                    float rate_1 = Float.valueOf(fieldList1.get(spinner1Selected).get("rate"));
                    float singlePrice_1 = Float.valueOf(fieldList1.get(spinner1Selected).get("singlePrice"));
                    if (priceDisc_1 > maxPriceDisc) {
                        maxPrice = price_1;
                        maxPriceDisc = priceDisc_1;
                        maxDiscRate = rate_1;
                    }
                    // singlePrice is added for every selected option that has one, including
                    // options whose discPrice did not win.
                    if (singlePrice_1 > 0) {
                        exPrice = exPrice + singlePrice_1;
                    }
                    break;
                case 1:
                    float price_2 = Float.valueOf(fieldList2.get(spinner2Selected).get("price"));
                    float priceDisc_2 = Float.valueOf(fieldList2.get(spinner2Selected).get("discPrice"));
                    float rate_2 = Float.valueOf(fieldList2.get(spinner2Selected).get("rate"));
                    float singlePrice_2 = Float.valueOf(fieldList2.get(spinner2Selected).get("singlePrice"));
                    if (priceDisc_2 > maxPriceDisc) {
                        maxPrice = price_2;
                        maxPriceDisc = priceDisc_2;
                        maxDiscRate = rate_2;
                    }
                    if (singlePrice_2 > 0) {
                        exPrice = exPrice + singlePrice_2;
                    }
                    break;
                case 2:
                    float price_3 = Float.valueOf(fieldList3.get(spinner3Selected).get("price"));
                    float priceDisc_3 = Float.valueOf(fieldList3.get(spinner3Selected).get("discPrice"));
                    float rate_3 = Float.valueOf(fieldList3.get(spinner3Selected).get("rate"));
                    float singlePrice_3 = Float.valueOf(fieldList3.get(spinner3Selected).get("singlePrice"));
                    if (priceDisc_3 > maxPriceDisc) {
                        maxPrice = price_3;
                        maxPriceDisc = priceDisc_3;
                        maxDiscRate = rate_3;
                    }
                    if (singlePrice_3 > 0) {
                        exPrice = exPrice + singlePrice_3;
                    }
                    break;
                case 3:
                    float price_4 = Float.valueOf(fieldList4.get(spinner4Selected).get("price"));
                    float priceDisc_4 = Float.valueOf(fieldList4.get(spinner4Selected).get("discPrice"));
                    float rate_4 = Float.valueOf(fieldList4.get(spinner4Selected).get("rate"));
                    float singlePrice_4 = Float.valueOf(fieldList4.get(spinner4Selected).get("singlePrice"));
                    if (priceDisc_4 > maxPriceDisc) {
                        maxPrice = price_4;
                        maxPriceDisc = priceDisc_4;
                        maxDiscRate = rate_4;
                    }
                    if (singlePrice_4 > 0) {
                        exPrice = exPrice + singlePrice_4;
                    }
                    break;
            }
        }
        Log.v("Max Disc price",Float.toString(maxDiscRate));

        // When no selected option has a discPrice above 0, the product-level values from the last
        // load are used instead. Example: a product with no option fields leaves maxPriceDisc at
        // 0, so priceOrg, discPriceOrg and discountOrg decide the price alone.
        if (maxPriceDisc <= 0) {
            maxPrice = priceOrg;
            maxPriceDisc = discPriceOrg;
            maxDiscRate = discountOrg;
        }

        // Extras raise the list price and the discounted price by the same amount, so the shown
        // saving, maxPrice minus maxPriceDisc, does not change because of them.
        maxPrice = maxPrice + exPrice;
        maxPriceDisc = maxPriceDisc + exPrice;

        if(maxDiscRate > 0) {
            // unitPriceCurrent is what buy-now multiplies by the quantity and stores as
            // discountedPrice in row 0.
            unitPriceCurrent = maxPriceDisc;
            textView2.setVisibility(View.VISIBLE);
            textView4.setVisibility(View.VISIBLE);
            textView5.setVisibility(View.VISIBLE);
            imageView2.setVisibility(View.VISIBLE);
            textView2.setText(String.format("%.2f", maxPrice) + " " + crCodeOrg);
            textView3.setText(String.format("%.2f", maxPriceDisc) + " " + crCodeOrg);
            float priceDis = (maxPrice - maxPriceDisc);
            // The rate is a float, so it prints with one decimal place: a rate of 20 shows as
            // %20.0.
            textView4.setText("%" + maxDiscRate);
            textView5.setText(String.format("%.2f", priceDis) + " " + crCodeOrg);
        } else {
            // The views hidden here are made visible again when a later selection has a
            // positive rate.
            unitPriceCurrent = maxPrice;
            textView2.setVisibility(View.GONE);
            textView4.setVisibility(View.GONE);
            textView5.setVisibility(View.GONE);
            imageView2.setVisibility(View.GONE);
            // Unlike the discounted branch, this text is not formatted to two decimals. A price of
            // 105 shows as 105.0 followed by the currency code.
            textView3.setText(maxPrice + " " + crCodeOrg);
        }

    }

    /**
     * Shakes the basket button in the custom navigation bar. setProductBasket calls it after the
     * server accepts an update.
     */
    private void addBasketAnimation() {
        // Animation
        Animation shake = AnimationUtils.loadAnimation(MainMenuProductDetail.this, R.anim.shake);
        ImageButton myBasketButton = (ImageButton) findViewById(R.id.customNavButtonBasket);
        myBasketButton.startAnimation(shake);
    }

    /**
     * Posts to the UI thread so it can be called from any thread; on the UI thread, runOnUiThread
     * runs the block at once. The localized wait message is set each time the dialog is shown.
     */
    private void progressDialogShow() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!progressDialog.isShowing()) {
                    progressDialog.setMessage(getFieldValue("t.PleaseWait"));
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Also posted to the UI thread. A RuntimeException thrown by dismiss is logged and not
     * rethrown.
     */
    private void progressDialogDismiss() {
        runOnUiThread(new Runnable() {
            public void run() {
                if( progressDialog != null && progressDialog.isShowing() ) {
                    try {
                        progressDialog.dismiss();
                    } catch(RuntimeException e) {
                        Log.v("PD_EX", e.getMessage().toString());
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button closes the screen the same way back does.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed(){
        // Back only finishes this activity and sets no result.
        finish();
    }

    /**
     * Sends the current product, the quantity and the selected options to the UpdateProduct
     * service, then reloads the detail. parameter[0] becomes typeID and parameter[1] becomes
     * stateCode; both go into the request unescaped.
     */
    class setProductBasket extends AsyncTask<Object, Void, String> {

        Context context;
        String[] parameter;

        setProductBasket(Context context, String[] parameter){
            this.context = context;
            this.parameter = parameter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Starts LoginActivity over the existing stack and finishes this screen. The task
            // is cancelled too, so doInBackground does not run.
            if (((Global)getApplicationContext()).appGoHome()) {
                Intent i = new Intent(getBaseContext(), LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
                cancel(true);
                return;
            }
            // Reached only when the task was not cancelled. It shows the shared wait dialog.
            progressDialogShow();
        }

        @Override
        protected String doInBackground(Object... params) {

            // Session values are read from Global on the background thread and inserted into the
            // request unescaped.
            String serviceUrl = global.getServiceUrl();
            String userId = global.getLoginId();
            String applicationId = global.getApplicationId();
            String token = global.getLoginToken();
            String version = global.getVersion();
            Integer companyId = global.getCompanyIdA();
            Integer iCompanyId = global.getCompanyIdB();
            Integer serverBasketId = global.getServerBasketId();

            String soapMethodName = "UpdateProduct";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;
            String soapUrl = serviceUrl + "?op=" + soapMethodName;
            String languageCode = ((Global)getApplicationContext()).getLanguageCode();

            // Timestamp for tranDateTime: device local time, formatted with US digits down to
            // milliseconds, with no zone offset in the text.
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            String typeId = parameter[0];
            String stateCode = parameter[1];
            // The count sent is the raw text of the quantity field, escaped but not parsed, so it
            // is whatever the user typed, such as 007. The click handler has already checked that
            // this text parses to more than 0.
            EditText editTextProductQuantity = (EditText) findViewById(R.id.editTextProductQuantity);

            // Collects one ICartProductProperty element per used option field, in spinner order.
            // For a product with no option fields it stays empty, which sends an empty properties
            // element.
            String productSelection = "";

            for (int i = 0; i < spinnerSize; i++) {
                switch (i) {
                    case 0:
                        // Sends the selected option's fieldID, its propertyID, and its display
                        // name as value, each passed through xmlEscape.
                        int spinner1Selected = spinner1.getSelectedItemPosition();
                        Map<String,String> selectionDetail_1 = fieldList1.get(spinner1Selected);
                        String newRow_1 =   "<ICartProductProperty>" +
                                "<fieldID>" + xmlEscape(selectionDetail_1 .get("fieldID")) + "</fieldID>" +
                                "<propertyID>" + xmlEscape(selectionDetail_1 .get("propertyID")) + "</propertyID>" +
                                "<value>" + xmlEscape(selectionDetail_1 .get("name")) + "</value>" +
                                "</ICartProductProperty>\n";
                        productSelection = productSelection + newRow_1;
                        break;
                    case 1:
                        int spinner2Selected = spinner2.getSelectedItemPosition();
                        Map<String,String> selectionDetail_2 = fieldList2.get(spinner2Selected);
                        String newRow_2 =   "<ICartProductProperty>" +
                                "<fieldID>" + xmlEscape(selectionDetail_2 .get("fieldID")) + "</fieldID>" +
                                "<propertyID>" + xmlEscape(selectionDetail_2 .get("propertyID")) + "</propertyID>" +
                                "<value>" + xmlEscape(selectionDetail_2 .get("name")) + "</value>" +
                                "</ICartProductProperty>\n";
                        productSelection = productSelection + newRow_2;
                        break;
                    case 2:
                        int spinner3Selected = spinner3.getSelectedItemPosition();
                        Map<String,String> selectionDetail_3 = fieldList3.get(spinner3Selected);
                        String newRow_3 =   "<ICartProductProperty>" +
                                "<fieldID>" + xmlEscape(selectionDetail_3 .get("fieldID")) + "</fieldID>" +
                                "<propertyID>" + xmlEscape(selectionDetail_3 .get("propertyID")) + "</propertyID>" +
                                "<value>" + xmlEscape(selectionDetail_3 .get("name")) + "</value>" +
                                "</ICartProductProperty>\n";
                        productSelection = productSelection + newRow_3;
                        break;
                    case 3:
                        int spinner4Selected = spinner4.getSelectedItemPosition();
                        Map<String,String> selectionDetail_4 = fieldList4.get(spinner4Selected);
                        String newRow_4 =   "<ICartProductProperty>" +
                                "<fieldID>" + xmlEscape(selectionDetail_4 .get("fieldID")) + "</fieldID>" +
                                "<propertyID>" + xmlEscape(selectionDetail_4 .get("propertyID")) + "</propertyID>" +
                                "<value>" + xmlEscape(selectionDetail_4 .get("name")) + "</value>" +
                                "</ICartProductProperty>\n";
                        productSelection = productSelection + newRow_4;
                        break;
                }
            }

            // Hand-built UpdateProduct envelope in the tempuri.org namespace. The keys block holds
            // fixed values, totalPayment is always 0, and cartID is the basket id cached in
            // Global.
            String soapRequest =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                            "  <soap:Body>\n" +
                            "    <UpdateProduct xmlns=\"http://tempuri.org/\">\n" +
                            "      <request>\n" +
                            "       <publics>\n" +
                            "           <keys>\n" +
                            "               <keyIndex>1</keyIndex>\n" +
                            "               <keyStr>a</keyStr>\n" +
                            "               <IID>1</IID>\n" +
                            "           </keys>\n" +
                            "           <appID>" + applicationId + "</appID>\n" +
                            "           <userID>" + userId + "</userID>\n" +
                            "           <token>" + token + "</token>\n" +
                            "           <version>" + version + "</version>\n" +
                            "           <langCode>" + languageCode + "</langCode>\n" +
                            "           <companyID>" + companyId + "</companyID>\n" +
                            "           <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                            "           <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                            "       </publics>\n" +
                            "       <products>\n" +
                            "          <ICartProducts>\n" +
                            "            <productID>" + xmlEscape(productId) + "</productID>\n" +
                            "            <count>"+ xmlEscape(editTextProductQuantity.getText().toString()) +"</count>\n" +
                            "            <stateCode>" + stateCode + "</stateCode>\n" +
                            "            <properties>" + productSelection + "</properties>\n" +
                            "            <oCompanyID>" + xmlEscape(oCompanyID) + "</oCompanyID>\n" +
                            "            <npID>" + xmlEscape(npID) + "</npID>\n" +
                            "          </ICartProducts>\n" +
                            "        </products>\n" +
                            "       <typeID>" + typeId +"</typeID>\n" +
                            "       <cartID>" + serverBasketId +"</cartID>\n" +
                            "       <totalPayment>0</totalPayment>\n" +
                            "      </request>\n" +
                            "    </UpdateProduct>\n" +
                            "  </soap:Body>\n" +
                            "</soap:Envelope>";

            Soap soap = new Soap();
            // A reply of null or the literal text Null counts as no reply and skips parsing.
            String responseXml = soap.GetSoap(serviceUrl, soapAction, soapRequest);
            XmlParser xmlParser = new XmlParser();

            Log.v("Res", String.valueOf(responseXml));
            // A fault or unparsable reply without messageID counts as the service being down.
            final Document xmlDocument = (responseXml!= null && !responseXml.equals("Null")) ? xmlParser.getDomElement(responseXml) : null;
            if (xmlDocument != null && xmlDocument.getElementsByTagName("messageID").item(0) != null) {

                // The response must contain a message element. item(0) on a missing tag returns
                // null and getTextContent then throws.
                NodeList messageIdNodes = xmlDocument.getElementsByTagName("messageID");
                final String messageID = messageIdNodes.item(0).getTextContent();

                NodeList messageNodes = xmlDocument.getElementsByTagName("message");
                final String message = messageNodes.item(0).getTextContent();

                // A messageID of 0 marks success. Any other id shows the server's message text in
                // an alert.
                if (messageID.equals("0")) {
                    runOnUiThread(new Runnable() {
                        public void run() {

                            // This block runs on the UI thread. badgeCount must be present and
                            // hold integer text. It updates both Global and the visible badge
                            // before the shake animation plays.
                            NodeList badgeCountNodes = xmlDocument.getElementsByTagName("badgeCount");
                            String badgeCount = badgeCountNodes.item(0).getTextContent();
                            global.setServerBasketBadge(Integer.valueOf(badgeCount));
                            TextView customNavButtonBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
                            customNavButtonBasketBadge.setText(badgeCount);

                            addBasketAnimation();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            global.showAlertDialog(MainMenuProductDetail.this, message, false);
                        }
                    });
                }
            } else {
                // With no usable reply, a generic service-down text from the string resources is
                // shown.
                runOnUiThread(new Runnable() {
                    public void run() {
                        global.showAlertDialog(MainMenuProductDetail.this, getString(R.string.textErrorServiceDown), false);
                    }
                });
            }
            // The result is always Ok, and onPostExecute ignores it, so success and failure lead
            // to the same reload.
            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Dismissing before the reload lets the new task's onPreExecute show the same dialog
            // again.
            progressDialogDismiss();

            // The reload happens whatever the reply was, so the badge state, option lists and row
            // 0 come back fresh from the server. New SimpleAdapters are set on the spinners, which
            // moves their selections back to the first entry.
            new getProductDetail(MainMenuProductDetail.this).execute();

        }
    }

    /**
     * Fetches the product detail through GetProductAdvDetail. On success it rebuilds the screen on
     * the UI thread: the product row, option spinners, image, price and info views, and the
     * enabled state of the action buttons.
     */
    class getProductDetail extends AsyncTask<Object, Void, String> {

        Context context;

        getProductDetail(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same early exit as in setProductBasket. When Global says the app should go home,
            // LoginActivity opens, this screen finishes and the task is cancelled before any
            // request. AsyncTask then skips onPostExecute, so the dialog is never shown or
            // dismissed for this task.
            if (((Global)getApplicationContext()).appGoHome()) {
                Intent i = new Intent(getBaseContext(), LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
                cancel(true);
                return;
            }
            progressDialogShow();
        }

        @Override
        protected String doInBackground(Object... params) {

            // Same session values as in setProductBasket, read through repeated casts of the
            // application context to Global.
            String serviceUrl = ((Global)getApplicationContext()).getServiceUrl();
            String userId = ((Global)getApplicationContext()).getLoginId();
            String applicationId = ((Global)getApplicationContext()).getApplicationId();
            String token = ((Global)getApplicationContext()).getLoginToken();
            String version = ((Global)getApplicationContext()).getVersion();
            Integer companyId = ((Global)getApplicationContext()).getCompanyIdA();
            Integer iCompanyId = ((Global)getApplicationContext()).getCompanyIdB();

            String soapMethodName = "GetProductAdvDetail";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;
            String soapUrl = serviceUrl + "?op=" + soapMethodName;
            String languageCode = ((Global)getApplicationContext()).getLanguageCode();

            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            // Hand-built GetProductAdvDetail envelope. On every load the product id comes from the
            // launching intent's productId extra, not from the productId field, and userType is
            // fixed at 1.
            String soapRequest =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                            "  <soap:Body>\n" +
                            "    <GetProductAdvDetail xmlns=\"http://tempuri.org/\">\n" +
                            "      <request>\n" +
                            "       <publics>\n" +
                            "           <userID>" + userId + "</userID>\n" +
                            "           <token>" + token + "</token>\n" +
                            "           <version>" + version + "</version>\n" +
                            "           <langCode>" + languageCode + "</langCode>\n" +
                            "           <companyID>" + companyId + "</companyID>\n" +
                            "           <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                            "           <userType>1</userType>\n" +
                            "           <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                            "       </publics>\n" +
                            "      <productID>" + xmlEscape(getIntent().getStringExtra("productId")) + "</productID>\n" +
                            "      <oCompanyID>" + xmlEscape(oCompanyID) + "</oCompanyID>\n" +
                            "      <npID>" + xmlEscape(npID) + "</npID>\n" +
                            "      </request>\n" +
                            "    </GetProductAdvDetail>\n" +
                            "  </soap:Body>\n" +
                            "</soap:Envelope>";


            Soap soap = new Soap();
            String responseXml = soap.GetSoap(serviceUrl, soapAction, soapRequest);
            XmlParser xmlParser = new XmlParser();

            Log.v("Res", String.valueOf(responseXml));
            // A fault or unparsable reply without messageID counts as the service being down.
            final Document xmlDocument = (responseXml!= null && !responseXml.equals("Null")) ? xmlParser.getDomElement(responseXml) : null;
            if (xmlDocument != null && xmlDocument.getElementsByTagName("messageID").item(0) != null) {

                NodeList messageIdNodes = xmlDocument.getElementsByTagName("messageID");
                final String messageID = messageIdNodes.item(0).getTextContent();

                NodeList messageNodes = xmlDocument.getElementsByTagName("message");
                final String message = messageNodes.item(0).getTextContent();

                // On success, all parsing and view work happens inside this runnable on the UI
                // thread. fieldList1 to fieldList4, spinnerSize and the price fields therefore
                // change on the same thread that reads them in reCalculatePrice and in the click
                // handlers.
                if (messageID.equals("0")) {

                    runOnUiThread(new Runnable() {
                        public void run() {

                            final TextView textView1 = (TextView) findViewById(R.id.textView1);
                            final TextView textView6 = (TextView) findViewById(R.id.textView6);
                            final TextView textView7 = (TextView) findViewById(R.id.textView7);
                            final TextView textView8 = (TextView) findViewById(R.id.textView8);
                            final TextView textView9 = (TextView) findViewById(R.id.textView9);
                            final TextView textView10 = (TextView) findViewById(R.id.textView10);
                            final ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
                            final EditText editTextProductQuantity = (EditText) findViewById(R.id.editTextProductQuantity);
                            TableRow tableRow1;
                            TableRow tableRow2;
                            TableRow tableRow3;
                            TableRow tableRow4;
                            TextView textViewSpinner1;
                            TextView textViewSpinner2;
                            TextView textViewSpinner3;
                            TextView textViewSpinner4;

                            // The first IProduct element supplies productRow through
                            // XmlParser.getValue. The row keeps these values as strings for
                            // OrderConfirm.
                            NodeList IProduct = xmlDocument.getElementsByTagName("IProduct");
                            Element IProductElement = (Element) IProduct.item(0);
                            HashMap<String, String> productRow = new HashMap<String, String>();
                            productRow.put("productID", xmlParser.getValue(IProductElement, "productID"));
                            productRow.put("name", xmlParser.getValue(IProductElement, "name"));
                            productRow.put("barcode", xmlParser.getValue(IProductElement, "barcode"));
                            productRow.put("price", xmlParser.getValue(IProductElement, "price"));
                            productRow.put("deliveryTime", xmlParser.getValue(IProductElement, "deliveryTime"));
                            productRow.put("deliveryFee", xmlParser.getValue(IProductElement, "deliveryFee"));
                            productRow.put("details", xmlParser.getValue(IProductElement, "details"));
                            productRow.put("stockCount", xmlParser.getValue(IProductElement, "stockCount"));
                            productRow.put("discount", xmlParser.getValue(IProductElement, "discount"));
                            productRow.put("point", xmlParser.getValue(IProductElement, "point"));
                            productRow.put("discountedPrice", xmlParser.getValue(IProductElement, "discountedPrice"));
                            productRow.put("crCode", xmlParser.getValue(IProductElement, "crCode"));
                            productRow.put("crUnicode", xmlParser.getValue(IProductElement, "crUnicode"));
                            productRow.put("disRate", xmlParser.getValue(IProductElement, "disRate"));
                            productRow.put("status", xmlParser.getValue(IProductElement, "status"));
                            productRow.put("groupID", xmlParser.getValue(IProductElement, "groupID"));
                            // count and quantity copy the quantity text as it stands at load time,
                            // so after a reload they keep whatever the user had typed.
                            productRow.put("count", editTextProductQuantity.getText().toString());
                            productRow.put("quantity", editTextProductQuantity.getText().toString());
                            productRow.put("cartProductID", "0");
                            // A reload replaces the row and the option lists. Buy-now and the
                            // quantity buttons only read and update index 0.
                            productBuyNowData.clear();
                            fieldList1.clear(); fieldList2.clear(); fieldList3.clear(); fieldList4.clear();
                            productBuyNowData.add(productRow);

                            LinearLayout linearLayoutProductOnBasket = (LinearLayout) findViewById(R.id.linearLayoutProductOnBasket);

                            // These lookups search the whole response in document order and take
                            // item 0. They read the product's own productID, name and price only
                            // if those elements come before any option elements with the same tag
                            // names. A missing tag makes item 0 null, and getTextContent then
                            // throws.
                            NodeList productIdNodes = xmlDocument.getElementsByTagName("productID");
                            String productIdA = productIdNodes.item(0).getTextContent();

                            NodeList productHasCart = xmlDocument.getElementsByTagName("hasCart");
                            boolean productOnBasketA;
                            // hasCart must be integer text. A value of 1 means the product is in
                            // the basket; anything else means it is not.
                            int productHasCartInt = Integer.valueOf(productHasCart.item(0).getTextContent());
                            if (productHasCartInt == 1) {
                                productOnBasketA = true;
                            } else {
                                productOnBasketA = false;
                            }

                            NodeList productCCount = xmlDocument.getElementsByTagName("cCount");
                            int productQuantityA = Integer.valueOf(productCCount.item(0).getTextContent());

                            productId = productIdA;
                            productOnBasket = productOnBasketA;
                            productQuantity = productQuantityA;

                            // The basket layout is hidden on every load, whatever hasCart says.
                            linearLayoutProductOnBasket.setVisibility(View.GONE);

                            NodeList productNameNodes = xmlDocument.getElementsByTagName("name");
                            String name = productNameNodes.item(0).getTextContent();

                            NodeList productPriceNodes = xmlDocument.getElementsByTagName("price");
                            String price = productPriceNodes.item(0).getTextContent();

                            NodeList productDiscountedPriceNodes = xmlDocument.getElementsByTagName("discountedPrice");
                            String discountedPrice = productDiscountedPriceNodes.item(0).getTextContent();

                            NodeList productDiscountNodes = xmlDocument.getElementsByTagName("discount");
                            String discount = productDiscountNodes.item(0).getTextContent();

                            NodeList productCrCodeNodes = xmlDocument.getElementsByTagName("crCode");
                            String crCode = productCrCodeNodes.item(0).getTextContent();

                            // Stored for reCalculatePrice's fallback. price, discountedPrice and
                            // discount must parse as floats, or Float.valueOf throws
                            // NumberFormatException.
                            priceOrg = Float.valueOf(price);
                            discPriceOrg = Float.valueOf(discountedPrice);
                            discountOrg = Float.valueOf(discount);
                            crCodeOrg = crCode;

                            NodeList productPointNodes = xmlDocument.getElementsByTagName("point");
                            String point = productPointNodes.item(0).getTextContent();

                            NodeList productStockCountNodes = xmlDocument.getElementsByTagName("stockCount");
                            String stockCount = productStockCountNodes.item(0).getTextContent();

                            NodeList productDeliveryFeeNodes = xmlDocument.getElementsByTagName("deliveryFee");
                            String deliveryFee= productDeliveryFeeNodes.item(0).getTextContent();

                            NodeList productDeliveryTimeNodes = xmlDocument.getElementsByTagName("deliveryTime");
                            String deliveryTime= productDeliveryTimeNodes.item(0).getTextContent();

                            NodeList productDetailsNodes = xmlDocument.getElementsByTagName("details");
                            String details = productDetailsNodes.item(0).getTextContent();

                            // The first imageURL is the main picture loaded below. The click
                            // handler collects every imageURL in document order and passes the
                            // list to ProductImages.
                            NodeList productimageURLNodes = xmlDocument.getElementsByTagName("imageURL");
                            String imageURL = productimageURLNodes.item(0).getTextContent();

                            imageView1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    ArrayList<String> arrayImages = new ArrayList<String>();

                                    // Runs on each click, reading from the captured response
                                    // document.
                                    for (int k = 0; k < xmlDocument.getElementsByTagName("imageURL").getLength(); k++) {
                                        String imageURL = xmlDocument.getElementsByTagName("imageURL").item(k).getTextContent();
                                        arrayImages.add(imageURL);
                                    }
                                    Intent i = new Intent(MainMenuProductDetail.this, ProductImages.class);
                                    i.putExtra("arrayImages", arrayImages);
                                    startActivity(i);
                                }
                            });

                            textView1.setText(name);

                            tableRow1 = (TableRow) findViewById(R.id.tableRow1);
                            tableRow2 = (TableRow) findViewById(R.id.tableRow2);
                            tableRow3 = (TableRow) findViewById(R.id.tableRow3);
                            tableRow4 = (TableRow) findViewById(R.id.tableRow4);

                            textViewSpinner1 = (TextView) findViewById(R.id.textViewSpinner1);
                            textViewSpinner2 = (TextView) findViewById(R.id.textViewSpinner2);
                            textViewSpinner3 = (TextView) findViewById(R.id.textViewSpinner3);
                            textViewSpinner4 = (TextView) findViewById(R.id.textViewSpinner4);

                            //Seçimler ...
                            NodeList IProductField = xmlDocument.getElementsByTagName("IProductField");
                            // spinnerSize is set before any list is filled. The cases below handle
                            // only the first four fields, but the count can be higher.
                            spinnerSize = IProductField.getLength();
                            for (int i = 0; i < IProductField.getLength(); i++) {
                                Element IProductFieldElement = (Element) IProductField.item(i);
                                String fieldId = xmlParser.getValue(IProductFieldElement, "fieldID");
                                String fieldName = xmlParser.getValue(IProductFieldElement, "name");
                                String fieldProductId = xmlParser.getValue(IProductFieldElement, "productID");

                                // Each case shows the field's table row, labels it with the field
                                // name, and fills the matching list with one map per
                                // IProductFieldProperty inside this field. The four cases differ
                                // only in which row, label, list and spinner they use.
                                switch (i) {
                                    case 0:
                                        tableRow1.setVisibility(View.VISIBLE);
                                        textViewSpinner1.setText(fieldName);

                                        NodeList fieldProperties1 = IProductFieldElement.getElementsByTagName("IProductFieldProperty");
                                        for (int j = 0; j < fieldProperties1.getLength(); j++) {
                                            Element IProductFieldPropertyElement = (Element) fieldProperties1.item(j);

                                            String propPpId = xmlParser.getValue(IProductFieldPropertyElement, "ppID");
                                            String propPropertyId = xmlParser.getValue(IProductFieldPropertyElement, "propertyID");
                                            String propName = xmlParser.getValue(IProductFieldPropertyElement, "name");
                                            String propProductId = xmlParser.getValue(IProductFieldPropertyElement, "productID");
                                            String propStock = xmlParser.getValue(IProductFieldPropertyElement, "stock");
                                            String propPrice = xmlParser.getValue(IProductFieldPropertyElement, "price");
                                            String propFieldId = xmlParser.getValue(IProductFieldPropertyElement, "fieldID");
                                            String propRate = xmlParser.getValue(IProductFieldPropertyElement, "rate");
                                            String propDiscPrice = xmlParser.getValue(IProductFieldPropertyElement, "discPrice");
                                            String propSinglePrice = xmlParser.getValue(IProductFieldPropertyElement, "singlePrice");

                                            HashMap<String, String> hashMap = new HashMap<String, String>();
                                            hashMap.put("ppID", propPpId);
                                            hashMap.put("propertyID", propPropertyId);
                                            hashMap.put("name", propName);
                                            hashMap.put("productID", propProductId);
                                            hashMap.put("stock", propStock);
                                            hashMap.put("price", propPrice);
                                            hashMap.put("fieldID", propFieldId);
                                            hashMap.put("rate", propRate);
                                            hashMap.put("discPrice", propDiscPrice);
                                            hashMap.put("singlePrice", propSinglePrice);

                                            fieldList1.add(hashMap);

                                        }

                                        String[] from_1 = {"name"};
                                        int[] to_1 = {android.R.id.text1};
                                        // The adapter shows each map's name value in
                                        // android.R.id.text1 of the built-in dropdown layout. It
                                        // reads fieldList1 directly, so list order equals spinner
                                        // order.
                                        SimpleAdapter adapter1 = new SimpleAdapter(MainMenuProductDetail.this, fieldList1, android.R.layout.simple_spinner_dropdown_item, from_1, to_1);
                                        spinner1.setAdapter(adapter1);
                                        break;
                                    case 1:
                                        tableRow2.setVisibility(View.VISIBLE);
                                        textViewSpinner2.setText(fieldName);

                                        NodeList fieldProperties2 = IProductFieldElement.getElementsByTagName("IProductFieldProperty");
                                        for (int j = 0; j < fieldProperties2.getLength(); j++) {
                                            Element IProductFieldPropertyElement = (Element) fieldProperties2.item(j);

                                            String propPpId = xmlParser.getValue(IProductFieldPropertyElement, "ppID");
                                            String propPropertyId = xmlParser.getValue(IProductFieldPropertyElement, "propertyID");
                                            String propName = xmlParser.getValue(IProductFieldPropertyElement, "name");
                                            String propProductId = xmlParser.getValue(IProductFieldPropertyElement, "productID");
                                            String propStock = xmlParser.getValue(IProductFieldPropertyElement, "stock");
                                            String propPrice = xmlParser.getValue(IProductFieldPropertyElement, "price");
                                            String propFieldId = xmlParser.getValue(IProductFieldPropertyElement, "fieldID");
                                            String propRate = xmlParser.getValue(IProductFieldPropertyElement, "rate");
                                            String propDiscPrice = xmlParser.getValue(IProductFieldPropertyElement, "discPrice");
                                            String propSinglePrice = xmlParser.getValue(IProductFieldPropertyElement, "singlePrice");

                                            HashMap<String, String> hashMap = new HashMap<String, String>();
                                            hashMap.put("ppID", propPpId);
                                            hashMap.put("propertyID", propPropertyId);
                                            hashMap.put("name", propName);
                                            hashMap.put("productID", propProductId);
                                            hashMap.put("stock", propStock);
                                            hashMap.put("price", propPrice);
                                            hashMap.put("fieldID", propFieldId);
                                            hashMap.put("rate", propRate);
                                            hashMap.put("discPrice", propDiscPrice);
                                            hashMap.put("singlePrice", propSinglePrice);

                                            fieldList2.add(hashMap);

                                        }

                                        String[] from_2 = {"name"};
                                        int[] to_2 = {android.R.id.text1};
                                        SimpleAdapter adapter2 = new SimpleAdapter(MainMenuProductDetail.this, fieldList2, android.R.layout.simple_spinner_dropdown_item, from_2, to_2);
                                        spinner2.setAdapter(adapter2);

                                        break;
                                    case 2:
                                        tableRow3.setVisibility(View.VISIBLE);
                                        textViewSpinner3.setText(fieldName);

                                        NodeList fieldProperties3 = IProductFieldElement.getElementsByTagName("IProductFieldProperty");
                                        for (int j = 0; j < fieldProperties3.getLength(); j++) {
                                            Element IProductFieldPropertyElement = (Element) fieldProperties3.item(j);

                                            String propPpId = xmlParser.getValue(IProductFieldPropertyElement, "ppID");
                                            String propPropertyId = xmlParser.getValue(IProductFieldPropertyElement, "propertyID");
                                            String propName = xmlParser.getValue(IProductFieldPropertyElement, "name");
                                            String propProductId = xmlParser.getValue(IProductFieldPropertyElement, "productID");
                                            String propStock = xmlParser.getValue(IProductFieldPropertyElement, "stock");
                                            String propPrice = xmlParser.getValue(IProductFieldPropertyElement, "price");
                                            String propFieldId = xmlParser.getValue(IProductFieldPropertyElement, "fieldID");
                                            String propRate = xmlParser.getValue(IProductFieldPropertyElement, "rate");
                                            String propDiscPrice = xmlParser.getValue(IProductFieldPropertyElement, "discPrice");
                                            String propSinglePrice = xmlParser.getValue(IProductFieldPropertyElement, "singlePrice");

                                            HashMap<String, String> hashMap = new HashMap<String, String>();
                                            hashMap.put("ppID", propPpId);
                                            hashMap.put("propertyID", propPropertyId);
                                            hashMap.put("name", propName);
                                            hashMap.put("productID", propProductId);
                                            hashMap.put("stock", propStock);
                                            hashMap.put("price", propPrice);
                                            hashMap.put("fieldID", propFieldId);
                                            hashMap.put("rate", propRate);
                                            hashMap.put("discPrice", propDiscPrice);
                                            hashMap.put("singlePrice", propSinglePrice);

                                            fieldList3.add(hashMap);

                                        }

                                        String[] from_3 = {"name"};
                                        int[] to_3 = {android.R.id.text1};
                                        SimpleAdapter adapter3 = new SimpleAdapter(MainMenuProductDetail.this, fieldList3, android.R.layout.simple_spinner_dropdown_item, from_3, to_3);
                                        spinner3.setAdapter(adapter3);

                                        break;
                                    case 3:
                                        tableRow4.setVisibility(View.VISIBLE);
                                        textViewSpinner4.setText(fieldName);

                                        NodeList fieldProperties4 = IProductFieldElement.getElementsByTagName("IProductFieldProperty");
                                        for (int j = 0; j < fieldProperties4.getLength(); j++) {
                                            Element IProductFieldPropertyElement = (Element) fieldProperties4.item(j);

                                            String propPpId = xmlParser.getValue(IProductFieldPropertyElement, "ppID");
                                            String propPropertyId = xmlParser.getValue(IProductFieldPropertyElement, "propertyID");
                                            String propName = xmlParser.getValue(IProductFieldPropertyElement, "name");
                                            String propProductId = xmlParser.getValue(IProductFieldPropertyElement, "productID");
                                            String propStock = xmlParser.getValue(IProductFieldPropertyElement, "stock");
                                            String propPrice = xmlParser.getValue(IProductFieldPropertyElement, "price");
                                            String propFieldId = xmlParser.getValue(IProductFieldPropertyElement, "fieldID");
                                            String propRate = xmlParser.getValue(IProductFieldPropertyElement, "rate");
                                            String propDiscPrice = xmlParser.getValue(IProductFieldPropertyElement, "discPrice");
                                            String propSinglePrice = xmlParser.getValue(IProductFieldPropertyElement, "singlePrice");

                                            HashMap<String, String> hashMap = new HashMap<String, String>();
                                            hashMap.put("ppID", propPpId);
                                            hashMap.put("propertyID", propPropertyId);
                                            hashMap.put("name", propName);
                                            hashMap.put("productID", propProductId);
                                            hashMap.put("stock", propStock);
                                            hashMap.put("price", propPrice);
                                            hashMap.put("fieldID", propFieldId);
                                            hashMap.put("rate", propRate);
                                            hashMap.put("discPrice", propDiscPrice);
                                            hashMap.put("singlePrice", propSinglePrice);

                                            fieldList4.add(hashMap);

                                        }

                                        String[] from_4 = {"name"};
                                        int[] to_4 = {android.R.id.text1};
                                        SimpleAdapter adapter4 = new SimpleAdapter(MainMenuProductDetail.this, fieldList4, android.R.layout.simple_spinner_dropdown_item, from_4, to_4);
                                        spinner4.setAdapter(adapter4);

                                        break;
                                }
                                Log.v("Seçimler : ", fieldId + " // " + fieldName + " // " + fieldProductId);
                            }

                            //Image load ...
                            if (!imageURL.equals("")) {
                                final String imageAddress = imageURL;
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            InputStream imageStream = new URL(imageAddress).openConnection().getInputStream();
                                            try {
                                                // decodeStream returns null for data it cannot
                                                // decode, and setting null then clears the image
                                                // view.
                                                final Bitmap imageBitmap = BitmapFactory.decodeStream(imageStream);
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        imageView1.setImageBitmap(imageBitmap);
                                                    }
                                                });
                                            } finally {
                                                imageStream.close();
                                            }
                                        } catch (Exception ex) {}
                                    }
                                }).start();
                            }

                            // reCalculatePrice, at the end of this runnable, redraws the same
                            // price views, so what stays on screen is its result.
                            if (Float.valueOf(discount) > 0) {
                                textView2.setText(String.format("%.2f", Float.valueOf(price)) + " " + crCode);
                                textView3.setText(String.format("%.2f", Float.valueOf(discountedPrice)) + " " + crCode);
                                Float priceDis = (Float.valueOf(price) - Float.valueOf(discountedPrice));
                                textView4.setText("%" + discount);
                                textView5.setText(String.format("%.2f", priceDis) + " " + crCode);
                            } else {
                                textView2.setVisibility(View.GONE);
                                textView4.setVisibility(View.GONE);
                                textView5.setVisibility(View.GONE);
                                imageView2.setVisibility(View.GONE);
                                textView3.setText(price + " " + crCode);
                            }

                            // point, stockCount and deliveryTime must be integer text, and
                            // deliveryFee must be decimal text. A value of 0 or less hides its
                            // line.
                            if (Integer.valueOf(point) > 0) {
                                textView6.setText(getFieldValue("t.Point") + " : " + point);
                            } else {
                                textView6.setVisibility(View.GONE);
                            }

                            if (Integer.valueOf(stockCount) > 0) {
                                textView7.setText(getFieldValue("t.Stock") + " : " + stockCount);
                            } else {
                                textView7.setVisibility(View.GONE);
                            }
                            if (Double.valueOf(deliveryFee) > 0) {
                                textView8.setText(getFieldValue("t.DeliveryFee") + " : " + deliveryFee);
                            } else {
                                textView8.setVisibility(View.GONE);
                            }
                            if (Integer.valueOf(deliveryTime) > 0) {
                                textView9.setText(getFieldValue("t.DeliveryTime") + " : " + deliveryTime);
                            } else {
                                textView9.setVisibility(View.GONE);
                            }

                            textView10.setText(details);

                            // The buttons are enabled first, then disabled again when stock is 0
                            // or below, except for exactly -1. Example: stock 0 or -2 disables
                            // both buttons, while -1 or 5 leaves them enabled.
                            buttonProductAddBasket.setEnabled(true);
                            buttonProductAddBasket.setAlpha(1);
                            buttonProductBuyNow.setEnabled(true);
                            buttonProductBuyNow.setAlpha(1);
                            if (Integer.valueOf(stockCount) <= 0 && !(Integer.valueOf(stockCount) == -1)) {
                                buttonProductAddBasket.setEnabled(false);
                                buttonProductAddBasket.setAlpha(0.5f);
                                buttonProductBuyNow.setEnabled(false);
                                buttonProductBuyNow.setAlpha(0.5f);
                            }

                            // Runs last so it sees the new option lists, spinnerSize and
                            // product-level prices. It sets unitPriceCurrent for buy-now.
                            reCalculatePrice ();
                        }
                    });
                } else {
                    // A non-zero messageID shows the server's message, and the views and buttons
                    // keep their previous state.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            global.showAlertDialog(MainMenuProductDetail.this, message, false);
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        global.showAlertDialog(MainMenuProductDetail.this, getString(R.string.textErrorServiceDown), false);
                    }
                });
            }
            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // Only the dialog is closed here; every screen update was already posted from
            // doInBackground.
            super.onPostExecute(result);
            progressDialogDismiss();
        }
    }

}
