/*
 * Builds each row of a scrolling feed from a list of string maps. It picks a layout from
 * feedTypeID and themeTypeID, lets SimpleAdapter bind the text, then wires likes, comments,
 * ratings, sharing, an edit/delete menu, a map link, product cards and a menu grid. Handlers
 * either start other activities or run the inner AsyncTask classes, which build SOAP envelopes
 * from values held by the application's Global object, post them through Soap and read messageID,
 * message and payload tags with XmlParser. Every getView call builds a new row view, so handlers
 * and tasks write results such as actionTypeID, totalLike, rateDataJson and menuData back into the
 * row's map, where the next build reads them. Static helpers download bitmaps and save or load
 * them as private PNG files.
 */
package com.zenlavik.tedxand;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.zenlavik.scenariowizard.ScenarioWizardTabs;
import com.zenlavik.tedxand.FeedDetail.FeedDetail;
import com.zenlavik.tedxand.ImageLoad.ImageLoader;
import com.zenlavik.tedxand.OrderConfirm.OrderConfirm;
import com.zenlavik.tedxand.mainMenuTab.MainMenuProductDetail;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SimpleAdapter still copies the from keys into the to views for every row, and this class adds
 * theme layouts, click handling and server calls on top of that binding. The list given to the
 * constructor is kept in itemsA and also passed to the superclass, so removing an entry from
 * itemsA and then calling notifyDataSetChanged drops that row from the list.
 */
public class SimpleAdapterDash extends SimpleAdapter {

    /**
     * Context used to inflate layouts, read resources, start every activity and build the delete
     * confirmation dialog. AlertDialog.Builder on the delete path needs a context that can host a
     * window, so an application context is not enough here.
     */
    Context contextA;
    /**
     * Application object cast to Global. It supplies login data, language strings, service
     * settings and the scenario-wizard state store, and all rows and tasks share it.
     */
    Global   globalA;
    ArrayList<Map<String, String>> itemsA;
    /**
     * Upper bound in pixels for image2's height in themes 7 and above; zero or less leaves the
     * limit set by the layout.
     */
    int maxImageSizeA;
    /**
     * Localized label table reloaded from Global at the start of each getView. getFieldValue looks
     * keys up here and falls back to the key itself.
     */
    HashMap<String,String> languageFields;
    static class ViewHolder {
        TextView text1,text4,text6;
        ImageView image1,image2,imageViewVideoThumb,imageViewVideoPlay;
        VideoView video1;
    }

    /**
     * resource, from and to go straight to SimpleAdapter and set the fallback layout and the
     * key-to-view binding for every row. The application context must be a Global instance, or the
     * cast throws ClassCastException while the adapter is being built.
     */
    public SimpleAdapterDash(Context context,
                             ArrayList<Map<String, String>> items, int resource, String[] from,
                             int[] to,int MaxImageSize) {
        super(context, items, resource, from, to);
        contextA = context;
        globalA = ((Global) context.getApplicationContext());
        itemsA = items;
        maxImageSizeA = MaxImageSize;
    }

    /**
     * For feed types 1, 2 and 4 a new layout is inflated on every call and convertView is ignored,
     * so nothing left by an earlier row can leak into this one. Anything that must survive a
     * rebuild has to be written into the row map. For any other feed type convertView is dropped,
     * so the adapter's own layout is inflated fresh.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // The view returned here is discarded. The row actually handed back comes from the second
        // super.getView call, made after convertView has been chosen below.
        super.getView(position, convertView, parent);

        // getItem returns the map at this position in the backing list. The handlers below capture
        // this same map and change it, which is how a like, rating or fetched menu survives the
        // next build of the row.
        final Map<String, String> items = (Map<String, String>) getItem(position);
        // Both IDs go through Integer.valueOf, so every row map must hold numeric themeTypeID and
        // feedTypeID strings. A missing key or non-numeric text throws NumberFormatException and
        // the row cannot be built.
        Integer themeTypeID = Integer.valueOf(items.get("themeTypeID"));
        final Integer feedTypeID = Integer.valueOf(items.get("feedTypeID"));
        
        Log.v("FeedTypeID", "" + feedTypeID);
        
        LayoutInflater mInflater = (LayoutInflater) contextA.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Default Language Values
        languageFields = globalA.getLanguageValues(4);
        
        // Feed type 1 chooses one of six theme layouts. Any theme ID outside 1 to 6 falls back to
        // the theme 6 layout and its color handling.
        if (feedTypeID == 1) {
            // Theme Select
            switch (themeTypeID) {
                case 1:
                    convertView = mInflater.inflate(R.layout.listview_main_menu_theme_1, parent, false);
                    break;
                case 2:
                    convertView = mInflater.inflate(R.layout.listview_main_menu_theme_2, parent, false);
                    break;
                case 3:
                    convertView = mInflater.inflate(R.layout.listview_main_menu_theme_3, parent, false);
                    break;
                case 4:
                    convertView = mInflater.inflate(R.layout.listview_main_menu_theme_4, parent, false);
                    break;
                case 5:
                    convertView = mInflater.inflate(R.layout.listview_main_menu_theme_5, parent, false);
                    break;
                case 6:
                    convertView = mInflater.inflate(R.layout.listview_main_menu_theme_6, parent, false);

                    if (items.get("RGBColor") != "") {
                        try {
                            // The stored color is six hex digits with a fixed AA alpha byte put in
                            // front, giving an eight-digit ARGB value. For example RGBColor FF0000
                            // becomes #AAFF0000, a partly transparent red behind the label. A
                            // value Color.parseColor rejects is caught and ignored, and the frame
                            // keeps its layout background.
                            String labelColor_T6 = "#AA" + items.get("RGBColor");
                            FrameLayout frameLayout1_T6 = (FrameLayout) convertView.findViewById(R.id.frameLayout1);
                            frameLayout1_T6.setBackgroundColor(Color.parseColor(labelColor_T6));
                        } catch (Exception e) {
                            //Theme Label Color Has An Error
                        }
                    }
                    // The label text color is applied fully opaque. This parse sits outside the
                    // try, so an invalid labelTextColor makes Color.parseColor throw
                    // IllegalArgumentException out of getView.
                    if (!"".equals(items.get("labelTextColor"))) {
                        String labelTextColor_T6 = "#" + items.get("labelTextColor");
                        TextView text1_T6 = (TextView) convertView.findViewById(R.id.text1);
                        text1_T6.setTextColor(Color.parseColor(labelTextColor_T6));
                    }
                    break;
                default:
                    // The default case repeats theme 6's styling, but neither color parse is
                    // wrapped in a try here. An invalid RGBColor or labelTextColor therefore
                    // propagates IllegalArgumentException instead of being ignored.
                    convertView = mInflater.inflate(R.layout.listview_main_menu_theme_6, parent, false);

                    if (!"".equals(items.get("RGBColor"))) {
                        String labelColor_T6 = "#AA" + items.get("RGBColor");
                        FrameLayout frameLayout1_T6 = (FrameLayout) convertView.findViewById(R.id.frameLayout1);
                        frameLayout1_T6.setBackgroundColor(Color.parseColor(labelColor_T6));
                    }
                    if (!"".equals(items.get("labelTextColor"))) {
                        String labelTextColor_T6 = "#" + items.get("labelTextColor");
                        TextView text1_T6 = (TextView) convertView.findViewById(R.id.text1);
                        text1_T6.setTextColor(Color.parseColor(labelTextColor_T6));
                    }
                    break;
            }
        }
        else if (feedTypeID == 2) {
            // Feed type 2 uses themes 7 to 11, and unknown IDs get the theme 11 layout. Theme IDs
            // from 7 up reach the larger rating, share and edit block further down.
            switch (themeTypeID) {
                case 7:
                    convertView = mInflater.inflate(R.layout.listview_main_menu_theme_7, parent, false);
                    break;
                case 8:
                    convertView = mInflater.inflate(R.layout.listview_main_menu_theme_8, parent, false);
                    break;
                case 9:
                    convertView = mInflater.inflate(R.layout.listview_main_menu_theme_9, parent, false);
                    break;
                case 10:
                    convertView = mInflater.inflate(R.layout.listview_main_menu_theme_10, parent, false);
                    break;
                case 11:
                    convertView = mInflater.inflate(R.layout.listview_main_menu_theme_11, parent, false);
                    break;
                default:
                    convertView = mInflater.inflate(R.layout.listview_main_menu_theme_11, parent, false);
                    break;
            }
        }
        else if (feedTypeID == 4)
        {
            // Feed type 4 always uses the menu layout, which holds the gridView1 filled at the end
            // of getView.
            convertView = mInflater.inflate(R.layout.listview_main_menu_theme_menu, parent, false);
        }
        else
        {
            convertView = null;
        }

        // With convertView set, SimpleAdapter binds the from keys into the chosen layout; with
        // null it inflates the resource given to the constructor. Any findViewById below can
        // return null when a layout lacks that ID, which is why most lookups are null-checked
        // before use.
        final View view = super.getView(position, convertView, parent);

        // A new ImageLoader is made on each getView and serves the profile image, the brand image
        // and every product card image of this row.
        ImageLoader imageLoader = new ImageLoader(contextA);

        // lLayout1 to lLayout3 are the tappable like, comment and share areas. Their Text and
        // Image children carry the label and the tint that marks the active state.
        ImageButton button4 = (ImageButton) view.findViewById(R.id.button4);
        LinearLayout lLayout1 = (LinearLayout) view.findViewById(R.id.lLayout1);
        LinearLayout lLayout2 = (LinearLayout) view.findViewById(R.id.lLayout2);
        LinearLayout lLayout3 = (LinearLayout) view.findViewById(R.id.lLayout3);
        
        TextView lLayout1Text = (TextView) view.findViewById(R.id.lLayout1Text);
        TextView lLayout2Text = (TextView) view.findViewById(R.id.lLayout2Text);
        TextView lLayout3Text = (TextView) view.findViewById(R.id.lLayout3Text);

        ImageView lLayout1Image = (ImageView) view.findViewById(R.id.lLayout1Image);
        ImageView lLayout2Image = (ImageView) view.findViewById(R.id.lLayout2Image);

        // colorButton marks an active state, such as liked or has comments, and colorBlack an
        // inactive one. The label text and the icon tint always switch together.
        final int colorButton = contextA.getResources().getColor(R.color.buttonBackgroundColor);
        final int colorBlack = Color.parseColor("#000000");

        final TextView text4 = (TextView) view.findViewById(R.id.text4);
        
        // Only details longer than 200 characters are rewritten as HTML and made clickable to open
        // FeedDetail; shorter text keeps the plain value SimpleAdapter bound. Newlines become <br>
        // because Html.fromHtml treats a bare newline as whitespace, so a line break would
        // otherwise render as a space. details must be present whenever the layout has text4,
        // since toString is called on it.
        if (text4 != null && items.get("details").toString().length() > 200)
        {
            text4.setText(Html.fromHtml(items.get("details").toString().replace("\n", "<br>")));
            text4.setOnClickListener(new View.OnClickListener()  {

                public void onClick(View view) {
                    // feedID is parsed from the row map when the tap happens, not when the row is
                    // bound.
                    Integer feedIDA = Integer.valueOf(items.get("feedID"));
                    Intent MyPromotionsDetailsIntent = new Intent(contextA, FeedDetail.class);
                    MyPromotionsDetailsIntent.putExtra("feedID", feedIDA);
                    MyPromotionsDetailsIntent.putExtra("feedTypeID",feedTypeID);
                    contextA.startActivity(MyPromotionsDetailsIntent);
                }
            });
        }

        final TextView text7 = (TextView) view.findViewById(R.id.text7);
        
        // Labels come from the language table with the key as fallback, so a missing translation
        // shows the raw key, such as b.Like.
        if (lLayout1Text != null)
            lLayout1Text.setText(getFieldValue("b.Like"));

        if (lLayout2Text != null)
            lLayout2Text.setText(getFieldValue("b.Comment"));

        if (lLayout3Text != null)
            lLayout3Text.setText(getFieldValue("b.Share"));

        // All like, comment, rating, share, edit and map wiring sits inside this check, so a
        // layout without button4 or lLayout1 gets none of it. The starting look comes from
        // actionTypeID: 1 dims button4 to 0.3 alpha and tints the Like label, while any other
        // number shows it fully opaque in black.
        if (button4 != null && lLayout1 != null) {
            if (Integer.valueOf(items.get("actionTypeID")) == 1) {
                button4.setAlpha(.3f);

                if (lLayout1Text != null)
                    lLayout1Text.setTextColor(colorButton);

                if (lLayout1Image != null)
                    lLayout1Image.setColorFilter(colorButton);
            } else {
                button4.setAlpha(1f);

                if (lLayout1Text != null)
                    lLayout1Text.setTextColor(colorBlack);

                if (lLayout1Image != null)
                    lLayout1Image.setColorFilter(colorBlack);
            }

            final Integer feedID = Integer.valueOf(items.get("feedID"));
            final TextView text5 = (TextView) view.findViewById(R.id.text5);

            // button4's alpha doubles as the like state, and exactly 1.0 means not liked yet. A
            // tap flips the alpha and colors, moves the count in text5 by one, and records
            // actionTypeID and totalLike in the row map so a rebuilt row starts in the new state.
            // With text5 at 12 and alpha 1.0, a tap shows 13, stores 1 and sends UpdateLikes with
            // action 2; a second tap shows 12, stores 0 and sends action 3.
            lLayout1.setOnClickListener(new View.OnClickListener() {

                public void onClick(View viewOC) {

                    // Guests, recognised by a fixed login email, are sent to LoginActivity2 and no
                    // state changes. The same check guards the comment, share, edit and delete
                    // paths.
                    if(globalA.getLoginEmail().equals("guest@demo.example"))
                    {
                        Intent intent = new Intent(contextA, LoginActivity2.class);
                        contextA.startActivity(intent);
                    }
                    else {

                        if (button4.getAlpha() == 1.0f) {
                            button4.setAlpha(.3f);

                            if (lLayout1Text != null)
                                lLayout1Text.setTextColor(colorButton);

                            if (lLayout1Image != null)
                                lLayout1Image.setColorFilter(colorButton);

                            // text5 must hold a plain integer. It is the only source of the
                            // current count, so the map's totalLike always follows what is on
                            // screen.
                            Integer currentLike = Integer.valueOf(text5.getText().toString());
                            String newLike = Integer.toString(currentLike + 1);
                            text5.setText(newLike);
                            items.put("actionTypeID", "1");
                            items.put("totalLike", newLike);

                            // The request starts after the screen has already changed, and its
                            // outcome does not undo the change, because UpdateLikes shows nothing
                            // when it finishes.
                            new UpdateLikes(contextA, feedID, 2).execute();

                        } else {
                            button4.setAlpha(1.0f);

                            if (lLayout1Text != null)
                                lLayout1Text.setTextColor(colorBlack);

                            if (lLayout1Image != null)
                                lLayout1Image.setColorFilter(colorBlack);

                            Integer currentLike = Integer.valueOf(text5.getText().toString());
                            String newLike = Integer.toString(currentLike - 1);
                            text5.setText(newLike);
                            items.put("actionTypeID", "0");
                            items.put("totalLike", newLike);

                            new UpdateLikes(contextA, feedID, 3).execute();
                        }
                    }

                }
            });

            if (lLayout2 != null) {
                lLayout2.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        if (globalA.getLoginEmail().equals("guest@demo.example")) {
                            Intent intent = new Intent(contextA, LoginActivity2.class);
                            contextA.startActivity(intent);
                        } else {
                            // Commenting goes through the scenario wizard. A state value keyed by
                            // this tranID and a feedID parameter are written into Global before
                            // ScenarioWizardTabs starts with the same tranID and stateID 1.
                            int tranID = 116;

                            globalA.addSwStateData("sw_tranID_" + tranID, "1");
                            globalA.addSWParameter(Integer.toString(feedID), "feedID", "142");

                            Intent SW_tabs = new Intent(contextA, ScenarioWizardTabs.class);
                            SW_tabs.putExtra("tranID", tranID);
                            SW_tabs.putExtra("stateID", "1");
                            contextA.startActivity(SW_tabs);
                        }
                    }
                });
            }

            if (text7 != null) {
                // totalCommentSize must be numeric. Any count above zero tints the Comment label
                // and icon as active.
                if (Integer.valueOf(items.get("totalCommentSize")) > 0) {

                    if (lLayout2Text != null)
                        lLayout2Text.setTextColor(colorButton);

                    if (lLayout2Image != null)
                        lLayout2Image.setColorFilter(colorButton);

                } else {

                    if (lLayout2Text != null)
                        lLayout2Text.setTextColor(colorBlack);

                    if (lLayout2Image != null)
                        lLayout2Image.setColorFilter(colorBlack);

                }

                // The comment count text opens FeedDetail with the same extras the long-text link
                // uses.
                text7.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        Intent MyPromotionsDetailsIntent = new Intent(contextA, FeedDetail.class);
                        MyPromotionsDetailsIntent.putExtra("feedID", feedID);
                        MyPromotionsDetailsIntent.putExtra("feedTypeID",feedTypeID);
                        contextA.startActivity(MyPromotionsDetailsIntent);
                    }
                });
            }
            // Themes 7 and above get rating, sharing, detail links and the edit menu. Feed type 1
            // themes 1 to 6 skip this block entirely.
            if (themeTypeID >= 7) {

                final TextView text1 = (TextView) view.findViewById(R.id.text1);
                final TextView text6 = (TextView) view.findViewById(R.id.text6);

                final ImageView image1 = (ImageView) view.findViewById(R.id.image1);
                final ImageView image2 = (ImageView) view.findViewById(R.id.image2);

                // attributeList is a comma-separated list of codes matched as exact strings. 1
                // turns on sharing, 4 the user's rating bar, and 5 both the rating bar and the
                // totals panel. For example 1,5 turns on all three, while 4 alone shows the bar
                // without totals. An entry with surrounding spaces, such as " 4", does not match.
                String[] attributeList = items.get("attributeList").split(",");
                Boolean shareStatus = false;
                Boolean rateStatus = false;
                Boolean rateTotalStatus = false;

                if (Arrays.asList(attributeList).contains("1")) {
                    shareStatus = true;
                }
                if (Arrays.asList(attributeList).contains("4")) {
                    rateStatus = true;
                }
                if (Arrays.asList(attributeList).contains("5")) {
                    rateStatus = true;
                    rateTotalStatus = true;
                }

                FrameLayout frameLayoutRate = (FrameLayout) view.findViewById(R.id.frameLayoutRate);
                FrameLayout frameLayoutRateTotal = (FrameLayout) view.findViewById(R.id.frameLayoutRateTotal);

                if (frameLayoutRate != null || frameLayoutRateTotal != null) {
                    Integer totalRate = 0;
                    Integer totalRateCount = 0;
                    Integer feedUserRate = 0;

                    // rateDataJson supplies the starting values. A parse failure or a missing key
                    // stops at that point, so keys read earlier keep their values and the rest
                    // stay 0. For text without feedUserRate, totalRate and totalRateCount are
                    // still shown while the bar starts at 0.
                    try {
                        JSONObject rateData = new JSONObject(items.get("rateDataJson").toString());
                        totalRate = rateData.getInt("totalRate");
                        totalRateCount = rateData.getInt("totalRateCount");
                        feedUserRate = rateData.getInt("feedUserRate");
                    } catch (JSONException ignored) {

                    }

                    if (rateStatus) {

                        final SeekBar seekBarRate = (SeekBar) view.findViewById(R.id.seekBarRate);
                        final TextView textViewRate = (TextView) view.findViewById(R.id.textViewRate);

                        frameLayoutRate.setVisibility(View.VISIBLE);
                        // The bar and its text both start from the user's stored rating for this
                        // feed.
                        seekBarRate.setProgress(feedUserRate);
                        textViewRate.setText(feedUserRate.toString());

                        final View finalView = view;
                        final Integer finalTotalRateCount = totalRateCount;
                        final Integer finalTotalRate = totalRate;
                        // While the thumb is dragged, only the local text and the row map change.
                        // The server is contacted once, when the thumb is released.
                        seekBarRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Progress 0 is shown and stored as 1, so the smallest rating a
                                // user can record is 1; progress 3 stays 3.
                                Integer rate = 1;
                                if (progress >= 1)
                                    rate = progress;
                                textViewRate.setText(rate.toString());
                                // The map entry is rebuilt by hand from the totals captured at
                                // bind time plus the new user rate. A row rebuilt during the drag
                                // therefore restores the bar position before the server has
                                // replied.
                                String rateDataJsonNew = "{ \"totalRate\" : " + finalTotalRate.toString() + ", \"totalRateCount\" : " + finalTotalRateCount.toString() + ", \"feedUserRate\" : " + rate.toString() + " }";
                                items.put("rateDataJson", rateDataJsonNew);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // The bar is disabled and faded until UpdateRates.onPostExecute
                                // turns it back on, so it accepts no new touch while a request is
                                // pending. The same Math.max(1, …) clamp as onProgressChanged
                                // keeps the rate sent at 1 or more.
                                seekBar.setEnabled(false);
                                seekBar.setAlpha(0.5f);
                                new UpdateRates(contextA, finalView, items, feedID, 0, Math.max(1, seekBar.getProgress())).execute();
                            }
                        });
                    }
                    if (rateTotalStatus) {

                        TextView textViewRateTotalTitle = (TextView) view.findViewById(R.id.textViewRateTotalTitle);
                        TextView textViewRateCount = (TextView) view.findViewById(R.id.textViewRateCount);
                        TextView textViewRateTotal = (TextView) view.findViewById(R.id.textViewRateTotal);

                        // The totals panel shows the count and the sum exactly as read from
                        // rateDataJson, with its title taken from the language table.
                        frameLayoutRateTotal.setVisibility(View.VISIBLE);

                        textViewRateTotalTitle.setText(getFieldValue("t.TotalRateResult"));
                        textViewRateCount.setText(totalRateCount.toString());
                        textViewRateTotal.setText(totalRate.toString());
                    }

                }

                // INVISIBLE keeps the share slot's space in the layout, unlike GONE. The click
                // listener is attached either way, but an invisible view receives no touches.
                if (lLayout3 != null) {
                    if (shareStatus) {
                        lLayout3.setVisibility(View.VISIBLE);
                    } else {
                        lLayout3.setVisibility(View.INVISIBLE);
                    }
                    lLayout3.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            if (globalA.getLoginEmail().equals("guest@demo.example")) {
                                Intent intent = new Intent(contextA, LoginActivity2.class);
                                contextA.startActivity(intent);
                            } else {

                                // Shares the details text and the brand media URL through a
                                // chooser, and a missing key falls back to an empty string. The
                                // wildcard MIME type leaves each target app to decide what it
                                // accepts.
                                String shareText = "";
                                String s1 = "";

                                if (items.get("details") != null)
                                    shareText = items.get("details");

                                if (items.get("imageBrandUrl") != null)
                                    s1 = items.get("imageBrandUrl");


                                Intent shareFeed = new Intent(Intent.ACTION_SEND);
                                shareFeed.setType("*/*");
                                shareFeed.putExtra(Intent.EXTRA_TEXT, shareText);
                                shareFeed.putExtra(Intent.EXTRA_STREAM, Uri.parse(s1));
                                contextA.startActivity(Intent.createChooser(shareFeed, getFieldValue("t.ShareFeed")));
                            }
                        }
                    });
                }

                // Caps the brand image height only when the constructor was given a positive size.
                if (image2 != null && maxImageSizeA > 0)
                    image2.setMaxHeight(maxImageSizeA);

                // Title, body text and the main image each open FeedDetail with the same feedID
                // and feedTypeID extras as the long-text and comment links.
                if (text1 != null)
                    text1.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            Intent MyPromotionsDetailsIntent = new Intent(contextA, FeedDetail.class);
                            MyPromotionsDetailsIntent.putExtra("feedID", feedID);
                            MyPromotionsDetailsIntent.putExtra("feedTypeID",feedTypeID);
                            contextA.startActivity(MyPromotionsDetailsIntent);
                        }
                    });

                if (text6 != null)
                    text6.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            Intent MyPromotionsDetailsIntent = new Intent(contextA, FeedDetail.class);
                            MyPromotionsDetailsIntent.putExtra("feedID", feedID);
                            MyPromotionsDetailsIntent.putExtra("feedTypeID",feedTypeID);
                            contextA.startActivity(MyPromotionsDetailsIntent);
                        }
                    });

                if (image1 != null) {
                    image1.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            if (!items.get("userID").equals("0")) {

                            }
                        }
                    });
                }

                if (image2 != null) {
                    image2.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            Intent MyPromotionsDetailsIntent = new Intent(contextA, FeedDetail.class);
                            MyPromotionsDetailsIntent.putExtra("feedID", feedID);
                            MyPromotionsDetailsIntent.putExtra("feedTypeID",feedTypeID);
                            contextA.startActivity(MyPromotionsDetailsIntent);
                        }
                    });
                }

                // feedEditStatus 0 hides the menu button, 1 shows it, and any other value keeps
                // the visibility from the layout XML. The key must be present whenever image3
                // exists, since equals is called on it.
                String feedEditStatus = items.get("feedEditStatus");
                ImageButton image3 = (ImageButton) view.findViewById(R.id.image3);
                
                if (image3 != null) {
                    
                    if (feedEditStatus.equals("0"))
                        image3.setVisibility(View.GONE);
                    else if (feedEditStatus.equals("1"))
                        image3.setVisibility(View.VISIBLE);

                    // The popup is built from R.menu.pop_menu on each tap. Its titles are replaced
                    // with localized labels after show, found by the item_edit and item_delete
                    // IDs.
                    image3.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            PopupMenu menu = new PopupMenu(contextA, view);

                            menu.setOnMenuItemClickListener(
                                    new PopupMenu.OnMenuItemClickListener() {
                                        public boolean onMenuItemClick(MenuItem item) {
                                            int id = item.getItemId();

                                            switch (id) {
                                                case R.id.item_edit:

                                                    if (globalA.getLoginEmail().equals("guest@demo.example")) {
                                                        Intent intent = new Intent(contextA, LoginActivity2.class);
                                                        contextA.startActivity(intent);
                                                    } else {
                                                        // Editing opens the scenario wizard in state 2 with
                                                        // editID set to this feed. As on the comment path,
                                                        // Global receives the state and a feedID parameter
                                                        // before the activity starts.
                                                        int tranID = 115;

                                                        globalA.addSwStateData("sw_tranID_" + tranID, "2");
                                                        globalA.addSWParameter(Integer.toString(feedID), "feedID", "0");

                                                        Intent SW_tabs = new Intent(contextA, ScenarioWizardTabs.class);
                                                        SW_tabs.putExtra("tranID", tranID);
                                                        SW_tabs.putExtra("editID", feedID);
                                                        SW_tabs.putExtra("stateID", "2");
                                                        contextA.startActivity(SW_tabs);
                                                    }

                                                    break;
                                                case R.id.item_delete:

                                                    if (globalA.getLoginEmail().equals("guest@demo.example")) {
                                                        Intent intent = new Intent(contextA, LoginActivity2.class);
                                                        contextA.startActivity(intent);
                                                    } else {
                                                        // Deleting asks for confirmation in a dialog that
                                                        // tapping outside cannot dismiss. On Yes the server
                                                        // request starts and the row is removed locally at
                                                        // once, without waiting for the reply, and
                                                        // FeedActions later shows the server message in a
                                                        // toast.
                                                        AlertDialog.Builder deleteFeedBuild = new AlertDialog.Builder(contextA);
                                                        deleteFeedBuild.setMessage(getFieldValue("t.DeleteFeedConfirm"))
                                                                .setCancelable(false)
                                                                .setPositiveButton(getFieldValue("b.Yes"), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        new FeedActions(contextA, feedID, 7).execute();
                                                                        // Relies on position still pointing at this row's
                                                                        // entry in itemsA at the moment Yes is tapped.
                                                                        // notifyDataSetChanged then redraws the list without
                                                                        // it.
                                                                        itemsA.remove(position);
                                                                        SimpleAdapterDash.this.notifyDataSetChanged();
                                                                    }
                                                                })
                                                                .setNegativeButton(getFieldValue("b.No"), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        dialog.cancel();
                                                                    }
                                                                });
                                                        AlertDialog deleteFeedConfirm = deleteFeedBuild.create();
                                                        deleteFeedConfirm.show();
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            return true;
                                        }
                                    });

                            menu.inflate(R.menu.pop_menu);
                            menu.show();
                            MenuItem mItemEdit = menu.getMenu().findItem(R.id.item_edit);
                            MenuItem mItemDelete = menu.getMenu().findItem(R.id.item_delete);
                            mItemEdit.setTitle(getFieldValue("b.Edit"));
                            mItemDelete.setTitle(getFieldValue("b.Delete"));
                        }
                    });
                }

            }

            // The map button appears only when coordinates holds lat,lon with both parts nonzero.
            // For example 41.0,29.0 shows it, while 0,0 or 41.0,0 leave the visibility from the
            // layout. The text must contain a comma and two parseable floats, or getView throws.
            ImageButton image4 = (ImageButton) view.findViewById(R.id.image4);
            if (image4 != null && items.get("coordinates") != null) {

                String[] coordinates = items.get("coordinates").split(",");
                Float latitude = Float.valueOf(coordinates[0]);
                Float longitude = Float.valueOf(coordinates[1]);
                // The paired comparisons are a nonzero test. NaN fails both comparisons, so it is
                // handled like zero.
                if (latitude < 0 || latitude > 0) {
                    if (longitude < 0 || longitude > 0) {
                        image4.setVisibility(View.VISIBLE);
                        image4.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                Intent MyPromotionsDetailsIntent = new Intent(contextA, FeedDetail.class);
                                MyPromotionsDetailsIntent.putExtra("feedID", feedID);
                                MyPromotionsDetailsIntent.putExtra("feedTypeID",feedTypeID);
                                contextA.startActivity(MyPromotionsDetailsIntent);
                            }
                        });
                    }
                }
            }
        }

        // The profile placeholder drawable is set before DisplayImage, so it is what the view
        // shows until the loader replaces it.
        if (items.get("imageUrl") != null && items.get("imageUrl") != "") {

            ImageView image1 = (ImageView) view.findViewById(R.id.image1);

            if (image1 != null)
                image1.setImageResource(R.drawable.icon_profile_dash);

            if (image1 != null)
                imageLoader.DisplayImage(items.get("imageUrl"), image1);

        }

        // The brand URL's extension decides the media kind, and the comparisons are
        // case-sensitive. photo.jpg shows image2 and hides frameLayout1, while PHOTO.JPG falls to
        // the last branch and hides both views.
        if (items.get("imageBrandUrl") != null && items.get("imageBrandUrl") != "") {

            String imageName = FilenameUtils.getBaseName(items.get("imageBrandUrl"));
            String imageExt = FilenameUtils.getExtension(items.get("imageBrandUrl"));
            String s = imageName + "." + imageExt;

            ImageView image2 = (ImageView) view.findViewById(R.id.image2);
            FrameLayout frameLayout1 = (FrameLayout) view.findViewById(R.id.frameLayout1);

            if (imageExt.equals("jpg") || imageExt.equals("jpeg") || imageExt.equals("png") || imageExt.equals("gif")) {
                if (image2 != null)
                    image2.setVisibility(View.VISIBLE);
                if (frameLayout1 != null)
                    frameLayout1.setVisibility(View.GONE);

                if (image2 != null)
                    image2.setImageResource(R.drawable.icon_dash_image_def);

                if (image2 != null)
                    imageLoader.DisplayImage(items.get("imageBrandUrl"), image2);

            } else if (imageExt.equals("mp4") || imageExt.equals("mov") || imageExt.equals("mpg") || imageExt.equals("mpeg") || imageExt.equals("avi")) {

                // For video extensions, neither image2 nor frameLayout1 changes visibility here;
                // both keep what the layout declares.
                if (items.get("videoThumbnail") != null && !items.get("videoThumbnail").equals("")) {

                    globalA.getScreenWidth();

                }
            } else {
                if (image2 != null)
                    image2.setVisibility(View.GONE);
                if (frameLayout1 != null)
                    frameLayout1.setVisibility(View.GONE);
            }

            // Theme 14 adds a strip of product cards. Because this check sits inside the
            // brand-image block, the strip appears only when the row also has a non-empty
            // imageBrandUrl.
            if (themeTypeID == 14) {

                FrameLayout frameLayoutProducts = (FrameLayout) view.findViewById(R.id.frameLayoutProducts);
                LinearLayout linearLayoutProducts = (LinearLayout) view.findViewById(R.id.linearLayoutProducts);

                frameLayoutProducts.setVisibility(View.VISIBLE);

                if (frameLayoutProducts != null && linearLayoutProducts != null) {
                    try {
                        // feedProductsJson is an array of product objects. Each needs imageURL,
                        // name, point, discount, price, crCode, buttonText and the six ID fields,
                        // plus discountedPrice when discount is above zero. A missing key throws
                        // JSONException and ends the loop, so cards already added stay and later
                        // ones are skipped.
                        JSONArray feedProductJson = new JSONArray(items.get("feedProductsJson").toString());

                        for (int i = 0; i < feedProductJson.length(); i++) {

                            JSONObject feedProduct = feedProductJson.getJSONObject(i);

                            LayoutInflater inflater = LayoutInflater.from(contextA);
                            // Each card is inflated without a parent and appended to
                            // linearLayoutProducts. The row view is new on every getView, so cards
                            // never pile up from earlier binds.
                            RelativeLayout feedItemProduct = (RelativeLayout) inflater.inflate(R.layout.feed_item_product, null, false);

                            ImageView imageViewImage = (ImageView) feedItemProduct.findViewById(R.id.imageViewImage);
                            TextView textViewName = (TextView) feedItemProduct.findViewById(R.id.textViewName);
                            TextView textViewPoint = (TextView) feedItemProduct.findViewById(R.id.textViewPoint);

                            Button buttonAddBasket = (Button) feedItemProduct.findViewById(R.id.buttonAddBasket);

                            TextView textViewPrice = (TextView) feedItemProduct.findViewById(R.id.textViewPrice);

                            RelativeLayout relativeLayoutPriceDiscounted = (RelativeLayout) feedItemProduct.findViewById(R.id.relativeLayoutPriceDiscounted);
                            TextView rTextViewPrice = (TextView) feedItemProduct.findViewById(R.id.rTextViewPrice);
                            TextView rTextViewDiscountedPrice = (TextView) feedItemProduct.findViewById(R.id.rTextViewDiscountedPrice);
                            TextView textViewDiscountRate = (TextView) feedItemProduct.findViewById(R.id.textViewDiscountRate);

                            imageLoader.DisplayImage(feedProduct.getString("imageURL"), imageViewImage);

                            final String imageName_T = FilenameUtils.getBaseName(feedProduct.getString("imageURL"));
                            final String imageExt_T = FilenameUtils.getExtension(feedProduct.getString("imageURL"));
                            textViewName.setText(feedProduct.getString("name"));

                            textViewPoint.setText(" " + feedProduct.getInt("point") + " ");

                            // discountedPriceA is the amount the buy-now path charges:
                            // discountedPrice when discount is above zero, otherwise the list
                            // price. For price 100, discount 20 and discountedPrice 80, the card
                            // shows the formatted 100 struck through, 80 and the label %20, and a
                            // purchase totals 80.00.
                            double discountedPriceA = 0;

                            if (feedProduct.getInt("discount") > 0) {
                                discountedPriceA = feedProduct.getDouble("discountedPrice");
                                relativeLayoutPriceDiscounted.setVisibility(View.VISIBLE);
                                textViewPrice.setVisibility(View.GONE);
                                rTextViewPrice.setText(globalA.priceFormat(feedProduct.getDouble("price")) + " " + feedProduct.getString("crCode"));
                                rTextViewPrice.setPaintFlags(rTextViewPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                rTextViewDiscountedPrice.setText(globalA.priceFormat(feedProduct.getDouble("discountedPrice")) + " " + feedProduct.getString("crCode"));
                                textViewDiscountRate.setText("%" + Integer.toString(feedProduct.getInt("discount")));
                            } else {
                                discountedPriceA = feedProduct.getDouble("price");
                                relativeLayoutPriceDiscounted.setVisibility(View.GONE);
                                textViewPrice.setVisibility(View.VISIBLE);
                                textViewPrice.setText(globalA.priceFormat(feedProduct.getDouble("price")) + " " + feedProduct.getString("crCode"));
                            }

                            buttonAddBasket.setText(feedProduct.getString("buttonText"));

                            // The IDs are copied into finals for the click listeners. productID,
                            // oCompanyID and npID open the product detail screen, processTypeID
                            // and fieldID choose what the button does, and tranID feeds the
                            // wizard.
                            final Integer productID = feedProduct.getInt("productID");
                            final Integer oCompanyID = feedProduct.getInt("oCompanyID");
                            final Integer npID = feedProduct.getInt("npID");
                            final Integer processTypeID = feedProduct.getInt("processTypeID");
                            final Integer fieldID = feedProduct.getInt("fieldID");
                            final Integer tranID = feedProduct.getInt("tranID");

                            feedItemProduct.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    Intent productDetailIntent = new Intent(contextA, MainMenuProductDetail.class);
                                    productDetailIntent.putExtra("productId", Integer.toString(productID));
                                    productDetailIntent.putExtra("oCompanyID", Integer.toString(oCompanyID));
                                    productDetailIntent.putExtra("npID", Integer.toString(npID));

                                    contextA.startActivity(productDetailIntent);
                                }
                            });

                            final double finalDiscountedPriceA = discountedPriceA;
                            buttonAddBasket.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    // The basket button acts by processTypeID. For 11 or 12 with
                                    // fieldID above 0 it opens the product detail screen, like
                                    // tapping the card. Otherwise 11 posts one unit to the server
                                    // cart through setProductBasket, 12 goes straight to
                                    // OrderConfirm with this single product, and 13 starts the
                                    // scenario wizard at the product's tranID. Any other value
                                    // does nothing.
                                    if (processTypeID == 11 || processTypeID == 12) {
                                        if(fieldID > 0)
                                        {
                                            Intent productDetailIntent = new Intent(contextA, MainMenuProductDetail.class);
                                            productDetailIntent.putExtra("productId", Integer.toString(productID));
                                            productDetailIntent.putExtra("oCompanyID", Integer.toString(oCompanyID));
                                            productDetailIntent.putExtra("npID", Integer.toString(npID));

                                            contextA.startActivity(productDetailIntent);
                                        }
                                        else {
                                            if(processTypeID == 11) {
                                                // The element order must match what setProductBasket
                                                // reads: typeID, stateCode, productID, oCompanyID,
                                                // npID.
                                                String[] parameter = {"3", "1", Integer.toString(productID), Integer.toString(oCompanyID), Integer.toString(npID)};
                                                new setProductBasket(contextA, parameter).execute();
                                            }
                                            else if(processTypeID == 12) {

                                                // Builds the one-row product list OrderConfirm
                                                // receives, with count and quantity 1 and zeros or
                                                // empty strings for fields this card lacks.
                                                // feedProduct is read again at tap time, and a
                                                // JSONException there leaves the list empty while
                                                // the order screen still opens.
                                                ArrayList<Map<String,String>> productBuyNowData = new ArrayList<Map<String, String>>();

                                                try {
                                                    HashMap<String, String> productRow = new HashMap<String, String>();
                                                    productRow.put("productID", Integer.toString(feedProduct.getInt("productID")));
                                                    productRow.put("name", feedProduct.getString("name"));
                                                    productRow.put("barcode", "");
                                                    productRow.put("price", Double.toString(feedProduct.getDouble("price")));
                                                    productRow.put("deliveryTime", "0");
                                                    productRow.put("deliveryFee", "0");
                                                    productRow.put("details", "");
                                                    productRow.put("stockCount", "0");
                                                    productRow.put("discount", Integer.toString(feedProduct.getInt("discount")));
                                                    productRow.put("point", Integer.toString(feedProduct.getInt("point")));
                                                    productRow.put("discountedPrice", Double.toString(feedProduct.getDouble("discountedPrice")));
                                                    productRow.put("crCode", feedProduct.getString("crCode"));
                                                    productRow.put("crUnicode", "");
                                                    productRow.put("disRate", "0");
                                                    productRow.put("status", "1");
                                                    productRow.put("groupID", "0");
                                                    productRow.put("count", "1");
                                                    productRow.put("quantity", "1");
                                                    productRow.put("cartProductID", "0");
                                                    productBuyNowData.add(productRow);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                // The same empty list instance is passed as both
                                                // prepaid and promotion.
                                                ArrayList<Map<String,String>> eArray = new ArrayList<Map<String, String>>();

                                                ArrayList<Map<String,String>> company = new ArrayList<Map<String, String>>();
                                                HashMap<String, String> companyRow = new HashMap<String, String>();
                                                companyRow.put("companyID",Integer.toString(globalA.getCompanyId()));
                                                companyRow.put("companyName",globalA.getCompanyName());
                                                // String.format uses the default locale, so the
                                                // company total can read 80,00, while totalPayment
                                                // swaps commas for dots and is sent as 80.00.
                                                companyRow.put("total",String.format("%.2f", finalDiscountedPriceA));
                                                company.add(companyRow);

                                                Intent intentA = new Intent(contextA, OrderConfirm.class);
                                                intentA.putExtra("product", productBuyNowData);
                                                intentA.putExtra("prepaid", eArray);
                                                intentA.putExtra("promotion", eArray);
                                                intentA.putExtra("company", company);
                                                intentA.putExtra("totalPayment", String.format("%.2f", finalDiscountedPriceA).replace(",","."));
                                                intentA.putExtra("typeId", 9);
                                                contextA.startActivity(intentA);
                                            }
                                        }
                                    }
                                    else if (processTypeID == 13) {
                                        String s1 = String.valueOf(tranID);
                                        globalA.addSwStateData("sw_tranID_" + s1, "1");
                                        Intent SW_tabs = new Intent(contextA, ScenarioWizardTabs.class);
                                        SW_tabs.putExtra("tranID", tranID);
                                        SW_tabs.putExtra("stateID", "1");
                                        contextA.startActivity(SW_tabs);
                                    }
                                }
                            });

                            linearLayoutProducts.addView(feedItemProduct);
                        }
                    } catch (JSONException e) {
                        Log.v("JSONException", e.getMessage().toString());
                    }
                }
            }
        }


        //Menu Grid View Update
        if(feedTypeID == 4)
        {
            // Feed type 4 rows show a horizontal grid of wizard shortcuts, built with a new list
            // and SimpleAdapterNew on every bind. Items come from the row's cached menuData JSON
            // when it exists. Otherwise GetTranTypeCategories fetches them and stores the JSON in
            // the row map for later binds.
            TwoWayView gridView1 = (TwoWayView) view.findViewById(R.id.gridView1);

            if (gridView1 != null)
            {
                final Integer feedID = Integer.valueOf(items.get("feedID"));
                final ArrayList<Map<String, String>> arrayListMenu = new ArrayList<Map<String, String>>();
                final String[] fromMenu = {"name","imageURL"};
                final int[] toMenu = {R.id.text1, R.id.image1};
                SimpleAdapterNew simpleAdapterGrid = new SimpleAdapterNew(contextA, arrayListMenu, R.layout.gridview_menu, fromMenu, toMenu);

                gridView1.setAdapter(simpleAdapterGrid);

                if(items.get("menuData") == null)
                    new GetTranTypeCategories(contextA, feedID,arrayListMenu, items, simpleAdapterGrid).execute();
                else {
                    JSONArray menuEntries;
                    try {
                        // Each cached entry is parsed again from its string form and must carry
                        // name, imageURL and tranID. A bad entry throws and ends the loop, keeping
                        // the entries read so far.
                        menuEntries = new JSONArray(items.get("menuData"));
                        for (int l = 0; l < menuEntries.length(); l++) {

                            JSONObject menuEntry = new JSONObject(menuEntries.get(l).toString());
                            HashMap<String, String> menuRow = new HashMap<String, String>();
                            menuRow.put("name", menuEntry.getString("name"));
                            menuRow.put("imageURL", menuEntry.getString("imageURL"));
                            menuRow.put("tranID", menuEntry.getString("tranID"));
                            arrayListMenu.add(menuRow);
                        }
                    } catch (JSONException e) {
                        Log.v("JSONException", e.getMessage().toString());
                    }
                }

                // Needed on the cached path, where the list is filled after setAdapter. On the
                // fetch path the task calls notifyDataSetChanged again when it completes.
                simpleAdapterGrid.notifyDataSetChanged();

                gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> av, View v, int index, long id) {
                        // The tapped index picks the menu row, whose tranID must be numeric; the
                        // wizard then starts at that transaction in state 1.
                        Integer tranIDA = Integer.valueOf(arrayListMenu.get(index).get("tranID"));
                        menuItemClick(contextA, tranIDA);

                    }
                });

            }
        }

        return view;
    }

    /**
     * Shows a full-screen PopupWindow: a translucent black backdrop the size of the display, a
     * black panel inset 20 pixels on each side, a white close button and a caption. The window is
     * shown at 50,50, then moved to 0,0 and sized to the whole display, and the close button
     * dismisses it.
     */
    private void showVideoPopup(String videoURL,VideoView videoView,View view) {

        DisplayMetrics dm = contextA.getResources().getDisplayMetrics();

        Log.v("Display ::: ",dm.widthPixels + ":" + dm.heightPixels + "::" + dm.density);

        RelativeLayout.LayoutParams pLParam = new RelativeLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
        pLParam.addRule(RelativeLayout.CENTER_VERTICAL);
        LinearLayout.LayoutParams layoutParamsOZadeS = new LinearLayout.LayoutParams(dm.widthPixels - 40, dm.heightPixels - 40);
        layoutParamsOZadeS.setMargins(20, 20, 20, 20);

        // Math.round(density) * 30 rounds the density before scaling. On a 1.5 density screen the
        // button is 2 * 30 = 60 pixels, not 45.
        LinearLayout.LayoutParams layoutParamsCloseButton = new LinearLayout.LayoutParams(Math.round(dm.density) * 30, Math.round(dm.density) * 30);

        final PopupWindow pw = new PopupWindow(contextA);
        final FrameLayout relLayout = new FrameLayout(contextA);
        relLayout.setLayoutParams(pLParam);

        // #BF000000 is black with alpha BF, 191 of 255, which is about 75 percent opaque.
        relLayout.setBackgroundColor( Color.parseColor("#BF000000") );
        LinearLayout linearLayoutOZadeS = new LinearLayout(contextA);
        linearLayoutOZadeS.setOrientation(LinearLayout.VERTICAL);
        linearLayoutOZadeS.setLayoutParams(layoutParamsOZadeS);
        linearLayoutOZadeS.setBackgroundColor(Color.parseColor("#FF000000"));

        ImageButton closeButton = new ImageButton(contextA);
        closeButton.setImageDrawable(contextA.getResources().getDrawable(R.drawable.icon_cancel));
        closeButton.setBackgroundColor(Color.parseColor("#FFFFFF"));
        closeButton.setLayoutParams(layoutParamsCloseButton);
        linearLayoutOZadeS.addView(closeButton);

        TextView text = new TextView(contextA);
        text.setText("Deneme");
        text.setTextColor(Color.WHITE);
        linearLayoutOZadeS.addView(text);

        relLayout.addView(linearLayoutOZadeS);

        pw.setContentView(relLayout);
        pw.showAtLocation(view, Gravity.NO_GRAVITY, 50, 50);
        pw.update(0, 0, dm.widthPixels, dm.heightPixels);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewA) {

                pw.dismiss();
            }
        });
    }

    /**
     * Starts the scenario wizard at the given tranID in state 1. Unlike the comment and edit
     * paths, nothing is written into Global first.
     */
    private void menuItemClick(Context contextB, Integer tranID)
    {
        Intent SW_tabs = new Intent(contextB, ScenarioWizardTabs.class);
        SW_tabs.putExtra("tranID", tranID);
        SW_tabs.putExtra("stateID", "1");
        contextB.startActivity(SW_tabs);
    }

    /**
     * Blocking download and decode, so it has to run off the main thread, as DownloadTask does. It
     * returns null for a malformed URL, an I/O failure or data BitmapFactory cannot decode. The
     * stream is closed in finally even when decoding fails.
     */
    public static Bitmap loadBitmap(String url) {
        Bitmap bm = null;
        try {
            URL newurl = new URL(url);
            InputStream in = newurl.openConnection().getInputStream();
            try {
                bm = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (MalformedURLException e) {
            Log.v("Image A : ", e.getMessage().toString());

        } catch (IOException e) {
            Log.v("Image B : ", e.getMessage().toString());
        }

        return bm;
    }

    /**
     * Writes the bitmap as a PNG into the app's private files under picName, replacing any file
     * with that name. PNG is lossless, so the quality argument 100 has no effect.
     */
    public static void saveLocalImage(Context context, Bitmap b, String picName) {
        FileOutputStream fos;
        try {
            fos = context.openFileOutput(picName, Context.MODE_PRIVATE);
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        }
        catch (FileNotFoundException e) {
            Log.d("Image Save A", e.getMessage().toString());
        }
        catch (IOException e) {
            Log.d("Image Save B", e.getMessage().toString());
        }
    }

    /**
     * Reads back a file written by saveLocalImage. It returns null when the file does not exist or
     * cannot be decoded.
     */
    public static Bitmap loadLocalImage(Context context, String picName) {
        Bitmap b = null;
        try {
            FileInputStream fis = context.openFileInput(picName);
            b = BitmapFactory.decodeStream(fis);
            fis.close();
        }
        catch (FileNotFoundException e) {
            Log.d("Image Load A", e.getMessage().toString());
        }
        catch (IOException e) {
            Log.d("Image Load B", e.getMessage().toString());
        }
        return b;
    }

    /**
     * Downloads one image in the background. Then, on the UI thread, it scales the image to
     * imageWidth keeping the aspect ratio, shows it in v and saves it under the URL's file name.
     * For an 800 by 600 source and imageWidth 400 the height is 600 / 800 * 400 = 300. imageWidth
     * 0 or less keeps the original size, and a failed download leaves v unchanged and saves
     * nothing.
     */
    public class DownloadTask extends AsyncTask<String, Void, Boolean> {

        String url;
        ImageView v;
        Bitmap bm;
        Integer imageWidth;

        public DownloadTask(ImageView v,Integer imageWidth)
        {
            this.v = v;
            this.imageWidth = imageWidth;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Only the first parameter is used. The result is always true, and success shows only
            // as bm being non-null.
            url = params[0];
            bm = loadBitmap(url);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            // The saved file name is the URL's base name plus its extension, so two URLs on
            // different hosts that both end in pic.png write the same file.
            String imageName = FilenameUtils.getBaseName(url);
            String imageExt = FilenameUtils.getExtension(url);
            String imageNameFull = imageName + "." + imageExt;

            if(bm != null) {

                if(imageWidth > 0)
                {
                    Integer imageHeightOrg = bm.getHeight();
                    Integer imageWidthOrg = bm.getWidth();
                    Integer imageWidthNew = imageWidth;
                    // Float division keeps the ratio. In integer arithmetic 600 / 800 would be 0
                    // and the height would collapse to 0.
                    Float imageHeightNewA = (Float.valueOf(imageHeightOrg) / Float.valueOf(imageWidthOrg)) * Float.valueOf(imageWidthNew);
                    Integer imageHeightNew  = Math.round(imageHeightNewA);

                    bm = Bitmap.createScaledBitmap(bm,imageWidthNew,imageHeightNew,false);
                }

                v.setImageBitmap(bm);
                saveLocalImage(contextA, bm, imageNameFull);
            }
        }
    }

    /**
     * Fetches the wizard shortcut list for one menu feed and hands it to the grid. doInBackground
     * parses ITranType entries from every category into fetchedList. onPostExecute copies them
     * into the grid's list and stores them as JSON under menuData in the row map, so later binds
     * skip the request.
     */
    class GetTranTypeCategories extends AsyncTask<Object, Void, String> {
        Context context;
        Integer feedID;
        Integer listLimit;
        Integer lastIdA;
        ArrayList<Map<String, String>> arrayList;
        Map<String, String> item;
        SimpleAdapter menuAdapter;
        /**
         * Set when the reply cannot be parsed, when it lacks messageID or message and has no
         * faultstring, or when it carries a faultstring. When true, onPostExecute neither caches
         * nor notifies.
         */
        boolean faultStatus = false;
        /**
         * Built in the background and read only in onPostExecute. It stays null unless the reply
         * parsed with messageID 0.
         */
        ArrayList<Map<String, String>> fetchedList;

        GetTranTypeCategories(Context context,Integer feedID,ArrayList<Map<String, String>> arrayList,Map<String, String> item,SimpleAdapterNew menuAdapter)
        {
            this.context = context;
            this.feedID = feedID;
            this.item = item;
            this.arrayList = arrayList;
            this.menuAdapter = menuAdapter;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {

            Global global = (Global) contextA.getApplicationContext();

            String serviceUrl = global.getServiceUrl();
            String applicationId = global.getApplicationId();
            String userId = global.getLoginId();
            String token = global.getLoginToken();
            String version = global.getVersion();
            Integer companyId = global.getCompanyIdA();
            Integer iCompanyId = global.getCompanyIdB();

            String soapMethodName = "GetTranTypeCategories";

            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;

            String soapEndPoint = serviceUrl + "?op=" + soapMethodName;
            String languageCode = global.getLanguageCode();
            String userTypeID = global.getUserTypeID();

            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            // Request timestamp in device-local time with milliseconds and no zone offset.
            // Locale.US keeps the digits ASCII whatever the device language.
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            // The envelope is assembled by string concatenation, with values from Global and the
            // feed ID inserted as plain text. ID names the feed whose menu is requested.
            String soapRequest = "" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <" + soapMethodName + " xmlns=\"" + soapNameSpace + "\">\n" +
                    "      <request>\n" +
                    "        <tranID>0</tranID>\n" +
                    "        <oDefault>0</oDefault>\n" +
                    "        <publics>\n" +
                    "          <keys>\n" +
                    "            <keyIndex>1</keyIndex>\n" +
                    "            <keyStr>a</keyStr>\n" +
                    "            <IID>1</IID>\n" +
                    "          </keys>\n" +
                    "          <userID>" + userId + "</userID>\n" +
                    "          <token>" + token + "</token>\n" +
                    "          <version>" + version + "</version>\n" +
                    "          <langCode>" + languageCode + "</langCode>\n" +
                    "          <companyID>" + companyId + "</companyID>\n" +
                    "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                    "          <userType>" + userTypeID + "</userType>\n" +
                    "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "          <lVersion>0</lVersion>\n" +
                    "          <appID>" + applicationId + "</appID>\n" +
                    "          <deviceTypeID>2</deviceTypeID>\n" +
                    "        </publics>\n" +
                    "        <ID>" + feedID + "</ID>\n" +
                    "      </request>\n" +
                    "    </" + soapMethodName + ">\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            Soap soap = new Soap();
            String response = soap.GetSoap(serviceUrl, soapAction, soapRequest);


            XmlParser xmlParser = new XmlParser();

            Log.v("Res", String.valueOf(response));

            // The reply counts as absent when it is null or the literal text Null. In that case
            // the task returns with faultStatus false and fetchedList null.
            if (response != null && !response.equals("Null")) {

                Document xmlDocument = xmlParser.getDomElement(response);
                // A parse failure, or a reply with neither a faultstring nor both messageID and
                // message, counts as a fault and ends the task early.
                if (xmlDocument == null || (xmlDocument.getElementsByTagName("faultstring").item(0) == null
                        && (xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null))) {
                    faultStatus = true;
                    return "Ok";
                }

                Node faultstatus_ = xmlDocument.getElementsByTagName("faultstring").item(0);
                if (faultstatus_ == null) {

                    NodeList messageID_ = xmlDocument.getElementsByTagName("messageID");
                    String messageID = messageID_.item(0).getTextContent();

                    NodeList message_ = xmlDocument.getElementsByTagName("message");
                    String message = message_.item(0).getTextContent();

                    // Only messageID 0 yields data. Any other ID leaves fetchedList null and
                    // faultStatus false.
                    if (messageID.equals("0")) {
                        fetchedList = new ArrayList<Map<String, String>>();
                        NodeList ITranTypeCategory = xmlDocument.getElementsByTagName("ITranTypeCategory");

                        // Categories are flattened. Every ITranType under every ITranTypeCategory
                        // becomes one row holding tranID, name and imageURL, in document order.
                        for (int k = 0; k < ITranTypeCategory.getLength(); k++) {
                            Element ITranTypeCategoryElement = (Element) ITranTypeCategory.item(k);

                            String categoryId = xmlParser.getValue(ITranTypeCategoryElement, "categoryID");
                            String categoryName = xmlParser.getValue(ITranTypeCategoryElement, "categoryName");
                            String color = xmlParser.getValue(ITranTypeCategoryElement, "color");

                            NodeList ITranType = ITranTypeCategoryElement.getElementsByTagName("ITranType");

                            for (int l = 0; l < ITranType.getLength(); l++) {

                                Element ITranTypeElement = (Element) ITranType.item(l);

                                String tranID = xmlParser.getValue(ITranTypeElement, "tranID");
                                String name = xmlParser.getValue(ITranTypeElement, "name");
                                String imageURL = xmlParser.getValue(ITranTypeElement, "imageURL");
                                // imageURL values from the reply are prefixed with Global's server
                                // image path before they are stored.
                                if (imageURL != "")
                                    imageURL = global.getServerImagePath() + imageURL;

                                HashMap<String, String> newRow = new HashMap<String, String>();
                                newRow.put("tranID", tranID);
                                newRow.put("name", name);
                                newRow.put("imageURL", imageURL);

                                fetchedList.add(newRow);

                            }
                        }
                    }
                } else {
                    faultStatus = true;
                    String faultString = faultstatus_.getTextContent();
                }
            }
            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // onPostExecute runs on the UI thread, so the grid's backing list is changed only
            // here, never from doInBackground.
            if (fetchedList != null) {
                arrayList.clear();
                arrayList.addAll(fetchedList);
            }

            // On success the current list is cached as a JSON array string under menuData. When
            // the request returned nothing or a non-zero messageID, faultStatus is still false.
            // The cached value is then the unchanged list, which for a freshly built row is [],
            // and later binds read that empty cache.
            if(faultStatus == false) {

                JSONArray arrayListJson;

                ArrayList<Map<String, String>> menuRows = new ArrayList<Map<String, String>>();

                for (int i = 0; i < arrayList.size(); i++) {
                    // From KitKat on, each map goes into the array as it is. On older versions
                    // each value is wrapped in literal double quotes before the JSONArray is built
                    // from the maps.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        final HashMap<String, String> menuRow = new HashMap<String, String>();
                        menuRow.put("name", arrayList.get(i).get("name"));
                        menuRow.put("imageURL", arrayList.get(i).get("imageURL"));
                        menuRow.put("tranID", arrayList.get(i).get("tranID"));

                        menuRows.add(menuRow);
                    } else {
                        final HashMap<String, String> menuRow = new HashMap<String, String>();
                        menuRow.put("name", "\"" + arrayList.get(i).get("name") + "\"");
                        menuRow.put("imageURL", "\"" + arrayList.get(i).get("imageURL") + "\"");
                        menuRow.put("tranID", "\"" + arrayList.get(i).get("tranID") + "\"");
                        menuRows.add(menuRow);
                    }
                }

                arrayListJson = new JSONArray(menuRows);
                item.put("menuData", arrayListJson.toString());
                // Tells the grid to redraw from arrayList, which now holds the fetched rows.
                menuAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends one UpdateProduct request that posts a single product line with count 1 to the cart
     * identified by Global's basket ID. The reply is parsed for messageID and message, but nothing
     * is shown to the user and no local state changes.
     */
    class setProductBasket extends AsyncTask<Object, Void, String> {
        Context context;
        String[] parameter;

        setProductBasket(Context context,String[] parameter)
        {
            this.context = context;
            this.parameter = parameter;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Object... params) {

            String serviceUrl = globalA.getServiceUrl();
            String userId = globalA.getLoginId();
            String applicationId = globalA.getApplicationId();
            String token = globalA.getLoginToken();
            String version = globalA.getVersion();
            Integer companyId = globalA.getCompanyIdA();
            Integer iCompanyId = globalA.getCompanyIdB();
            Integer serverBasketId = globalA.getServerBasketId();
            String soapMethodName = "UpdateProduct";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;
            String soapEndPoint = serviceUrl + "?op=" + soapMethodName;
            String languageCode = globalA.getLanguageCode();

            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            // parameter must have at least five entries, in the order built by the basket button:
            // typeID, stateCode, productID, oCompanyID, npID.
            String typeId = parameter[0];
            String stateCode = parameter[1];
            String productID = parameter[2];
            String oCompanyID = parameter[3];
            String npID = parameter[4];

            String soapRequest = "" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <" + soapMethodName + " xmlns=\"" + soapNameSpace + "\">\n" +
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
                    "            <productID>" + productID + "</productID>\n" +
                    "            <count>1</count>\n" +
                    "            <stateCode>" + stateCode + "</stateCode>\n" +
                    "            <properties></properties>\n" +
                    "            <oCompanyID>" + oCompanyID + "</oCompanyID>\n" +
                    "            <npID>" + npID + "</npID>\n" +
                    "          </ICartProducts>\n" +
                    "        </products>\n" +
                    "       <typeID>" + typeId + "</typeID>\n" +
                    "       <cartID>" + serverBasketId + "</cartID>\n" +
                    "       <totalPayment>0</totalPayment>\n" +
                    "      </request>\n" +
                    "    </" + soapMethodName + ">\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            Soap soap = new Soap();
            String response = soap.GetSoap(serviceUrl, soapAction, soapRequest);

            XmlParser xmlParser = new XmlParser();

            Log.v("Res", String.valueOf(response));

            if (response != null && !response.equals("Null")) {

                Document xmlDocument = xmlParser.getDomElement(response);
                // A reply that cannot be parsed, or that lacks messageID or message, ends the task
                // quietly.
                if (xmlDocument == null || xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null) {
                    return "Ok";
                }

                NodeList messageID_ = xmlDocument.getElementsByTagName("messageID");
                String messageID = messageID_.item(0).getTextContent();

                NodeList message_ = xmlDocument.getElementsByTagName("message");
                String message = message_.item(0).getTextContent();

                if (messageID.equals("0"))
                {
                }
            }
            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Returns the localized text for a key, or the key itself when languageFields has no entry; an
     * absent b.Share yields the text b.Share. getView must have filled languageFields first, or
     * the lookup throws NullPointerException.
     */
    private String getFieldValue(String fieldName)
    {
        String ret = fieldName;

        if(languageFields.get(fieldName) != null)
            ret =  languageFields.get(fieldName);

        return ret;
    }

    private void animateText(FrameLayout targetView,View view,String text)
    {
        // Floats a short label above view inside targetView. The TextView sits at view's left edge
        // 20 dp above its top, takes the button color and the move_fo animation, and is removed
        // from its parent when a 500 ms CountDownTimer finishes. For the position to line up,
        // targetView must be the parent whose coordinates getLeft and getTop are measured in.
        final float density = contextA.getResources().getDisplayMetrics().density;
        final LinearLayout.LayoutParams layoutParamsMaltTE;
        layoutParamsMaltTE = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final TextView textView_1 = new TextView(contextA);

        textView_1.setLayoutParams(layoutParamsMaltTE);
        textView_1.setText(text);
        textView_1.setX(view.getLeft());
        textView_1.setY(view.getTop()  -   20 * ( density ) );
        textView_1.setTextColor(contextA.getResources().getColor(R.color.buttonBackgroundColor));
        targetView.addView(textView_1);

        textView_1.setShadowLayer(1.6f, 1.5f, 1.3f, Color.parseColor("#000000"));
        textView_1.setAnimation(AnimationUtils.loadAnimation(contextA, R.anim.move_fo));

        CountDownTimer timer = new CountDownTimer(500,100) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                ((ViewManager)textView_1.getParent()).removeView(textView_1);
            }
        };
        timer.start();

    }


    /**
     * Posts a FeedActions request with the given actionTypeID for one feed. It then shows the
     * server's message as a long toast, or Service Down when there is no usable reply. The delete
     * confirmation in getView starts it with action 7.
     */
    class FeedActions extends AsyncTask<Object, Void, String> {
        Context context;
        Integer feedID;
        Integer actionTypeID;
        String toastMessage = "";

        FeedActions(Context context, Integer feedID, Integer actionTypeID)
        {
            this.context = context;
            this.feedID = feedID;
            this.actionTypeID = actionTypeID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // If Global says the app should go home, LoginActivity is started with CLEAR_TOP and
            // SINGLE_TOP. The task still goes on into doInBackground afterwards, and UpdateLikes
            // and UpdateRates use the same step.
            if(globalA.appGoHome()) {
                Intent logoutIntent = new Intent(contextA, LoginActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                contextA.startActivity(logoutIntent);
            }
        }

        @Override
        protected String doInBackground(Object... params) {

            String serviceUrl = globalA.getServiceUrl();
            String userId = globalA.getLoginId();
            String applicationId = globalA.getApplicationId();
            String token = globalA.getLoginToken();
            String version = globalA.getVersion();
            Integer companyId = globalA.getCompanyIdA();
            Integer iCompanyId = globalA.getCompanyIdB();

            String soapMethodName = "FeedActions";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;
            String soapEndPoint = serviceUrl + "?op=" + soapMethodName;
            String languageCode = globalA.getLanguageCode();
            String userTypeID = globalA.getUserTypeID();

            //Date
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            String soapRequest = "" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <" + soapMethodName + " xmlns=\"" + soapNameSpace + "\">\n" +
                    "      <request>\n" +
                    "        <publics>\n" +
                    "          <keys>\n" +
                    "            <keyIndex>1</keyIndex>\n" +
                    "            <keyStr>a</keyStr>\n" +
                    "            <IID>1</IID>\n" +
                    "          </keys>\n" +
                    "          <userID>" + userId + "</userID>\n" +
                    "          <token>" + token + "</token>\n" +
                    "          <version>0</version>\n" +
                    "          <langCode>" + languageCode + "</langCode>\n" +
                    "          <companyID>" + companyId + "</companyID>\n" +
                    "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                    "          <userType>" + userTypeID + "</userType>\n" +
                    "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "          <lVersion>0</lVersion>\n" +
                    "          <appID>" + applicationId + "</appID>\n" +
                    "          <deviceTypeID>2</deviceTypeID>\n" +
                    "          <cardID>0</cardID>\n" +
                    "        </publics>\n" +
                    "        <actionTypeID>" + actionTypeID + "</actionTypeID>\n" +
                    "        <feedID>" + feedID + "</feedID>\n" +
                    "        <feedTypeID>0</feedTypeID>\n" +
                    "        <ID>0</ID>\n" +
                    "      </request>\n" +
                    "    </" + soapMethodName + ">\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            Soap soap = new Soap();
            String response = soap.GetSoap(serviceUrl, soapAction, soapRequest);
            XmlParser xmlParser = new XmlParser();

            // The reply counts as absent when it is null or the literal text Null, and the user
            // then sees Service Down.
            if (response != null && !response.equals("Null")) {

                Document xmlDocument = xmlParser.getDomElement(response);
                if (xmlDocument == null || xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null) {
                    toastMessage = "Service Down";
                    return "Ok";
                }

                NodeList messageID_ = xmlDocument.getElementsByTagName("messageID");
                String messageID = messageID_.item(0).getTextContent();

                NodeList message_ = xmlDocument.getElementsByTagName("message");
                String message = message_.item(0).getTextContent();

                // Both branches use the server's message, so a refused action is reported in the
                // server's own words, the same way as a successful one.
                if(messageID.equals("0"))
                {
                    toastMessage = message;
                }
                else
                {
                    toastMessage = message;
                }
            }
            else
            {
                toastMessage = "Service Down";
            }
            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // An empty message shows no toast. Every path through doInBackground sets some text,
            // although a server reply with an empty message leaves it empty.
            if(!toastMessage.equals(""))
                Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Sends the like or unlike action for one feed; the request matches FeedActions except that it
     * has no feedTypeID. The message is collected, but onPostExecute shows nothing, so the count
     * the like handler already updated stays whatever the reply says.
     */
    class UpdateLikes extends AsyncTask<Object, Void, String> {
        Context context;
        Integer feedID;
        Integer actionTypeID;
        String toastMessage = "";

        UpdateLikes(Context context, Integer feedID, Integer actionTypeID)
        {
            this.context = context;
            this.feedID = feedID;
            this.actionTypeID = actionTypeID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(globalA.appGoHome()) {
                Intent logoutIntent = new Intent(contextA, LoginActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                contextA.startActivity(logoutIntent);
            }
        }

        @Override
        protected String doInBackground(Object... params) {

            String serviceUrl = globalA.getServiceUrl();
            String userId = globalA.getLoginId();
            String applicationId = globalA.getApplicationId();
            String token = globalA.getLoginToken();
            String version = globalA.getVersion();
            Integer companyId = globalA.getCompanyIdA();
            Integer iCompanyId = globalA.getCompanyIdB();

            String soapMethodName = "UpdateLikes";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;
            String soapEndPoint = serviceUrl + "?op=" + soapMethodName;
            String languageCode = globalA.getLanguageCode();
            String userTypeID = globalA.getUserTypeID();

            //Date
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            String soapRequest = "" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <" + soapMethodName + " xmlns=\"" + soapNameSpace + "\">\n" +
                    "      <request>\n" +
                    "        <publics>\n" +
                    "          <keys>\n" +
                    "            <keyIndex>1</keyIndex>\n" +
                    "            <keyStr>a</keyStr>\n" +
                    "            <IID>1</IID>\n" +
                    "          </keys>\n" +
                    "          <userID>" + userId + "</userID>\n" +
                    "          <token>" + token + "</token>\n" +
                    "          <version>0</version>\n" +
                    "          <langCode>" + languageCode + "</langCode>\n" +
                    "          <companyID>" + companyId + "</companyID>\n" +
                    "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                    "          <userType>" + userTypeID + "</userType>\n" +
                    "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "          <lVersion>0</lVersion>\n" +
                    "          <appID>" + applicationId + "</appID>\n" +
                    "          <deviceTypeID>2</deviceTypeID>\n" +
                    "          <cardID>0</cardID>\n" +
                    "        </publics>\n" +
                    "        <actionTypeID>" + actionTypeID + "</actionTypeID>\n" +
                    "        <feedID>" + feedID + "</feedID>\n" +
                    "        <ID>0</ID>\n" +
                    "      </request>\n" +
                    "    </" + soapMethodName + ">\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            Soap soap = new Soap();

            String response = soap.GetSoap(serviceUrl, soapAction, soapRequest);

            XmlParser xmlParser = new XmlParser();

            if (response != null && !response.equals("Null")) {

                Document xmlDocument = xmlParser.getDomElement(response);
                if (xmlDocument == null || xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null) {
                    toastMessage = "Service Down";
                    return "Ok";
                }

                NodeList messageID_ = xmlDocument.getElementsByTagName("messageID");
                String messageID = messageID_.item(0).getTextContent();

                NodeList message_ = xmlDocument.getElementsByTagName("message");
                String message = message_.item(0).getTextContent();

                if(messageID.equals("0"))
                {
                    toastMessage = message;
                }
                else
                {
                    toastMessage = message;
                }
            }
            else
            {
                toastMessage = "Service Down";
            }

            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            if(!toastMessage.equals(""))
            {
            }

        }

    }

    /**
     * Submits the user's rating for one feed, then refreshes the totals panel and re-enables the
     * bar that onStopTrackingTouch disabled. totalRateCount and totalRate start as 0 and are
     * replaced only by a messageID 0 reply that carries those tags.
     */
    class UpdateRates extends AsyncTask<Object, Void, String> {
        Context context;
        Integer feedID;
        Integer actionTypeID;
        String toastMessage = "";
        String totalRateCount = "0";
        String totalRate = "0";
        /**
         * rate is a float, so it goes into both the XML and the stored JSON with a decimal, such
         * as 4.0 for a rating of 4.
         */
        float rate;
        /**
         * viewA and itemsAA are the row view and the row map captured at bind time. The text
         * updates land in viewA, and the totals go into itemsAA, from which a later rebuild reads
         * them.
         */
        View viewA;
        Map<String, String> itemsAA;

        UpdateRates(Context context, View viewA, Map<String, String> itemsAA, Integer feedID, Integer actionTypeID, float rate)
        {
            this.context = context;
            this.viewA = viewA;
            this.feedID = feedID;
            this.itemsAA = itemsAA;
            this.actionTypeID = actionTypeID;
            this.rate = rate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(globalA.appGoHome()) {
                Intent logoutIntent = new Intent(contextA, LoginActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                contextA.startActivity(logoutIntent);
            }
        }

        @Override
        protected String doInBackground(Object... params) {

            String serviceUrl = globalA.getServiceUrl();
            String userId = globalA.getLoginId();
            String applicationId = globalA.getApplicationId();
            String token = globalA.getLoginToken();
            String version = globalA.getVersion();
            Integer companyId = globalA.getCompanyIdA();
            Integer iCompanyId = globalA.getCompanyIdB();

            String soapMethodName = "UpdateRates";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;
            String soapEndPoint = serviceUrl + "?op=" + soapMethodName;
            String languageCode = globalA.getLanguageCode();
            String userTypeID = globalA.getUserTypeID();

            //Date
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            String soapRequest = "" +
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <" + soapMethodName + " xmlns=\"" + soapNameSpace + "\">\n" +
                    "      <request>\n" +
                    "        <publics>\n" +
                    "          <keys>\n" +
                    "            <keyIndex>1</keyIndex>\n" +
                    "            <keyStr>a</keyStr>\n" +
                    "            <IID>1</IID>\n" +
                    "          </keys>\n" +
                    "          <userID>" + userId + "</userID>\n" +
                    "          <token>" + token + "</token>\n" +
                    "          <version>0</version>\n" +
                    "          <langCode>" + languageCode + "</langCode>\n" +
                    "          <companyID>" + companyId + "</companyID>\n" +
                    "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                    "          <userType>" + userTypeID + "</userType>\n" +
                    "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "          <lVersion>0</lVersion>\n" +
                    "          <appID>" + applicationId + "</appID>\n" +
                    "          <deviceTypeID>2</deviceTypeID>\n" +
                    "          <cardID>0</cardID>\n" +
                    "        </publics>\n" +
                    "        <actionTypeID>" + actionTypeID + "</actionTypeID>\n" +
                    "        <feedID>" + feedID + "</feedID>\n" +
                    "        <ID>0</ID>\n" +
                    "        <rate>" + rate + "</rate>\n" +
                    "      </request>\n" +
                    "    </" + soapMethodName + ">\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            Soap soap = new Soap();

            String response = soap.GetSoap(serviceUrl, soapAction, soapRequest);

            XmlParser xmlParser = new XmlParser();

            if (response != null && !response.equals("Null")) {

                Document xmlDocument = xmlParser.getDomElement(response);
                if (xmlDocument == null || xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null) {
                    toastMessage = "Service Down";
                    return "Ok";
                }

                NodeList messageID_ = xmlDocument.getElementsByTagName("messageID");
                String messageID = messageID_.item(0).getTextContent();

                NodeList message_ = xmlDocument.getElementsByTagName("message");
                String message = message_.item(0).getTextContent();

                // A missing totalRateCount or totalRate tag in a success reply leaves that value
                // at 0.
                if(messageID.equals("0"))
                {
                    NodeList totalRateCount_ = xmlDocument.getElementsByTagName("totalRateCount");
                    NodeList totalRate_ = xmlDocument.getElementsByTagName("totalRate");

                    if(totalRateCount_.getLength() > 0)
                    {
                        totalRateCount = totalRateCount_.item(0).getTextContent();
                    }

                    if(totalRate_.getLength() > 0)
                    {
                        totalRate = totalRate_.item(0).getTextContent();
                    }

                    toastMessage = message;
                }
                else
                {
                    toastMessage = message;
                }
            }
            else
            {
                toastMessage = "Service Down";
            }

            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            TextView textViewRateCount = (TextView) viewA.findViewById(R.id.textViewRateCount);
            TextView textViewRateTotal = (TextView) viewA.findViewById(R.id.textViewRateTotal);
            SeekBar seekBarRate = (SeekBar) viewA.findViewById(R.id.seekBarRate);

            // The total is parsed as a float and rounded for display, so 3.6 shows 4 and 3.4 shows
            // 3. totalRate must parse as a number; the reply text is used as it is.
            float totalRateF = Float.valueOf(totalRate);
            Integer totalRateI = Math.round(totalRateF);

            // The totals and the stored rateDataJson change only when the count is above zero, so
            // a failed request leaves both as they were. The bar is re-enabled in every case.
            if(Integer.valueOf(totalRateCount) > 0) {
                textViewRateCount.setText(totalRateCount);
                textViewRateTotal.setText(totalRateI.toString());

                // feedUserRate is written from the float, for example 4.0. JSONObject.getInt reads
                // that back as 4 on the next bind.
                String rateDataJsonNew = "{ \"totalRate\" : " + totalRate + ", \"totalRateCount\" : " + totalRateCount + ", \"feedUserRate\" : " + rate + " }";
                itemsAA.put("rateDataJson", rateDataJsonNew);
            }

            seekBarRate.setEnabled(true);
            seekBarRate.setAlpha(1f);

            if(!toastMessage.equals(""))
            {
            }
        }

    }
}
