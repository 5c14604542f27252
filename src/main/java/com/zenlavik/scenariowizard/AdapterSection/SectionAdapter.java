/*
 * Builds the rows of a list whose entries are either section headers or detail rows, inflating a
 * fresh view for each position in getView. A detail row is assembled from JSON strings carried on
 * its item: a left and a right column of small widgets, a sticky top-right badge, an image, a
 * collected label and a list of value lines. getView hands each widget record to one of the
 * viewItem builders according to its viewTypeID, together with the record's own serialized JSON.
 * The button and image-button builders parse that JSON again on click, record parameters in the
 * application's Global object and open ScenarioWizardTabs. Colours arrive as bare hex digits, and
 * '#' is prepended before they are parsed.
 */
package com.zenlavik.scenariowizard.AdapterSection;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.scenariowizard.CircleTransform;
import com.zenlavik.scenariowizard.ScenarioWizardTabs;
import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders Item objects, choosing the header layout or the detail layout by isSection; each call to
 * getView inflates a new row view rather than refilling convertView.
 */
public class SectionAdapter extends ArrayAdapter<Item> {
    /**
     * Context given at construction; the value lines and the sticky badge use it to create
     * TextViews and convert dp, while the viewItem builders use the row view's own context.
     */
    private Context context;
    /**
     * Same list reference handed to the superclass; getView indexes it directly, so every position
     * the list asks for must lie within its bounds.
     */
    private ArrayList<Item> items;
    /**
     * Inflater obtained once from the system service and used for both the header and the detail
     * layouts.
     */
    private LayoutInflater vi;

    public SectionAdapter(Context context, ArrayList<Item> items) {
        // Resource 0 means the superclass has no default row layout, because getView inflates its
        // own.
        super(context, 0, items);
        this.context = context;
        this.items = items;
        vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns convertView unchanged when the item at position is null, and otherwise builds a
     * header or a detail row from scratch. In a detail row the left column, right column, badge
     * and value lines each have their own JSONException handler, so bad JSON in one part is logged
     * and stops only that part, while the others still render.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Kept only for the null-item case; both branches below replace it with a newly inflated
        // view.
        View v = convertView;

        // A null entry skips all filling and falls through to the return at the end.
        final Item i = items.get(position);
        if (i != null) {
            if(i.isSection()){

                Section si = (Section)i;

                // With a null root the header layout is inflated without a parent, so no parent's
                // layout parameters are applied here.
                v = vi.inflate(R.layout.sw_listview_header, null);
                // Header rows get no click or long-press behaviour of their own.
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);

                ImageView sectionHeaderImageView = (ImageView)v.findViewById(R.id.sectionHeaderImageView);
                TextView sectionHeaderTitle = (TextView)v.findViewById(R.id.sectionHeaderTitle);

                sectionHeaderTitle.setText(si.getTitle());

                // Colours are stored without '#', so a text colour of "FF0000" becomes "#FF0000";
                // an empty string keeps the layout's colour, and Color.parseColor accepts only the
                // #RRGGBB and #AARRGGBB forms after the prefix, throwing IllegalArgumentException
                // for anything else.
                if (!"".equals(si.getTextColor())) {
                    sectionHeaderTitle.setTextColor(Color.parseColor("#" + si.getTextColor()));
                }

                if (!"".equals(si.getBackgroundColor())) {
                    v.setBackgroundColor(Color.parseColor("#" + si.getBackgroundColor()));
                }

                // The image is hidden first and shown only for a URL that is non-null, non-empty
                // and not the literal text "null"; Picasso then scales it to fit inside the view's
                // bounds.
                sectionHeaderImageView.setVisibility(View.GONE);
                if (si.getImageURL() != null) {
                    if (si.getImageURL().equals("") || si.getImageURL().equals("null")) {
                        sectionHeaderImageView.setVisibility(View.GONE);
                    }
                    else{
                        sectionHeaderImageView.setVisibility(View.VISIBLE);
                        Picasso.with(v.getContext()).load(si.getImageURL()).centerInside().fit().into(sectionHeaderImageView);
                    }
                }
                else{
                    sectionHeaderImageView.setVisibility(View.GONE);
                }

            } else {

                // Any item whose isSection returns false is cast to DetailItem, so the list may
                // hold only these two kinds of item.
                DetailItem ei = (DetailItem)i;
                {
                    // text1 and linearLayoutText2 are used later without null checks, so this
                    // layout must provide both of them.
                    v = vi.inflate(R.layout.sw_listview_image_text_2, null);

                    ImageView image1 = (ImageView)v.findViewById(R.id.image1);

                    LinearLayout leftView = (LinearLayout)v.findViewById(R.id.leftView);
                    LinearLayout rightView = (LinearLayout)v.findViewById(R.id.rightView);
                    final FrameLayout frameLayoutStickyRightTop = (FrameLayout)v.findViewById(R.id.frameLayoutStickyRightTop);

                    // Both columns are emptied before filling; on a freshly inflated view this
                    // also drops any children the layout itself declares.
                    rightView.removeAllViewsInLayout();
                    leftView.removeAllViewsInLayout();

                    if ((leftView != null)){
                        // The left column is made visible first and hidden again only when the
                        // item carries no leftViewJson.
                        leftView.setVisibility(View.VISIBLE);
                        if (ei.leftViewJson != null) {
                            try {
                                // Expected shape: an object with an integer orientation (1
                                // vertical, 2 horizontal, any other value keeps the layout's
                                // orientation) and a customClaimData array of widget records.
                                JSONObject leftViewJson = new JSONObject(ei.leftViewJson);

                                Integer orientation = leftViewJson.getInt("orientation");
                                if (orientation.equals(1))
                                    leftView.setOrientation(LinearLayout.VERTICAL);
                                else if (orientation.equals(2))
                                    leftView.setOrientation(LinearLayout.HORIZONTAL);

                                JSONArray customClaimDataArray = leftViewJson.getJSONArray("customClaimData");
                                // Each record becomes one child view, appended in array order, and
                                // a viewTypeID outside 1 to 5 adds nothing. getString and getInt
                                // throw for a missing key, which ends the loop at that record
                                // while the children already added remain.
                                for (int index_ = 0; index_ < customClaimDataArray.length(); index_++) {
                                    JSONObject customClaimData_ = customClaimDataArray.getJSONObject(index_);
                                    final Integer viewTypeID = customClaimData_.getInt("viewTypeID");
                                    // Only the four colour fields tolerate JSON null; every other
                                    // field read in this loop is required.
                                    final String borderRGBColor = customClaimData_.isNull("borderRGBColor") ? "" : customClaimData_.getString("borderRGBColor");
                                    final String iconRGBColor = customClaimData_.isNull("iconRGBColor") ? "" : customClaimData_.getString("iconRGBColor");
                                    // The action fields read here reach the builders only through
                                    // the serialized record passed as the last argument, but
                                    // reading them still makes each of these keys mandatory.
                                    final String fontName = customClaimData_.getString("fontName");
                                    final Integer frameworkActionTypeID = customClaimData_.getInt("frameworkActionTypeID");
                                    final String textRGBColor = customClaimData_.isNull("textRGBColor") ? "" : customClaimData_.getString("textRGBColor");
                                    final String backgroundRGBColor = customClaimData_.isNull("backgroundRGBColor") ? "" : customClaimData_.getString("backgroundRGBColor");
                                    final String prmInput = customClaimData_.getString("prmInput");
                                    final Integer textSize = customClaimData_.getInt("textSize");
                                    final String actionTranID = customClaimData_.getString("actionTranID");
                                    final String name = customClaimData_.getString("name");
                                    final String ID = customClaimData_.getString("ID");
                                    final String tableID = customClaimData_.getString("tableID");
                                    final String imageURL = customClaimData_.getString("imageURL");
                                    // Gravity code 1 makes each builder align its widget to the
                                    // left; the right column passes 2.
                                    final Integer gravity = 1;

                                    if (viewTypeID.equals(1)) {
                                        // toString serializes the whole record, so a click handler
                                        // can reparse it later without keeping the JSONObject.
                                        View view_ = viewItem_1(v.getContext(), name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, customClaimData_.toString());
                                        leftView.addView(view_);
                                    }
                                    else if (viewTypeID.equals(2)) {
                                        View view_ = viewItem_2(v.getContext(), name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, customClaimData_.toString());
                                        leftView.addView(view_);
                                    }
                                    else if (viewTypeID.equals(3)) {
                                        View view_ = viewItem_3(v.getContext(), name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, customClaimData_.toString());
                                        leftView.addView(view_);
                                    }
                                    else if (viewTypeID.equals(4)) {
                                        View view_ = viewItem_4(v.getContext(), name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, customClaimData_.toString());
                                        leftView.addView(view_);
                                    }
                                    else if (viewTypeID.equals(5)) {
                                        View view_ = viewItem_5(v.getContext(), name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, customClaimData_.toString());
                                        leftView.addView(view_);
                                    }
                                }
                            } catch (JSONException JSEx) {
                                // Logged at verbose level; the column keeps whatever children were
                                // added before the failure.
                                Log.v("JSONException", JSEx.getMessage().toString());
                            }
                        }
                        else {
                            // Without leftViewJson the column is GONE and takes no space in the
                            // row.
                            leftView.setVisibility(View.GONE);
                        }
                    }

                    if ((rightView != null)){
                        if (ei.rightViewJson != null) {
                            rightView.setVisibility(View.VISIBLE);
                            try {
                                JSONObject rightViewJson = new JSONObject(ei.rightViewJson);

                                // Same orientation codes as the left column: 1 vertical, 2
                                // horizontal, anything else unchanged.
                                Integer orientation = rightViewJson.getInt("orientation");
                                if (orientation.equals(1))
                                    rightView.setOrientation(LinearLayout.VERTICAL);
                                else if (orientation.equals(2))
                                    rightView.setOrientation(LinearLayout.HORIZONTAL);

                                JSONArray customClaimDataArray = rightViewJson.getJSONArray("customClaimData");
                                for (int index_ = 0; index_ < customClaimDataArray.length(); index_++) {
                                    JSONObject customClaimData_ = customClaimDataArray.getJSONObject(index_);
                                    final Integer viewTypeID = customClaimData_.getInt("viewTypeID");
                                    // As in the left column, a JSON null or absent colour becomes
                                    // "", which the view builders treat as "keep the layout's
                                    // default".
                                    final String borderRGBColor = customClaimData_.isNull("borderRGBColor") ? "" : customClaimData_.getString("borderRGBColor");
                                    final String iconRGBColor = customClaimData_.isNull("iconRGBColor") ? "" : customClaimData_.getString("iconRGBColor");
                                    final String fontName = customClaimData_.getString("fontName");
                                    final Integer frameworkActionTypeID = customClaimData_.getInt("frameworkActionTypeID");
                                    final String textRGBColor = customClaimData_.isNull("textRGBColor") ? "" : customClaimData_.getString("textRGBColor");
                                    final String backgroundRGBColor = customClaimData_.isNull("backgroundRGBColor") ? "" : customClaimData_.getString("backgroundRGBColor");
                                    final String prmInput = customClaimData_.getString("prmInput");
                                    final Integer textSize = customClaimData_.getInt("textSize");
                                    final String actionTranID = customClaimData_.getString("actionTranID");
                                    final String name = customClaimData_.getString("name");
                                    final String ID = customClaimData_.getString("ID");
                                    final String tableID = customClaimData_.getString("tableID");
                                    final String imageURL = customClaimData_.getString("imageURL");
                                    // Gravity code 2 right-aligns each widget inside this column.
                                    final Integer gravity = 2;

                                    if (viewTypeID.equals(1)) {
                                        View view_ = viewItem_1(v.getContext(), name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, customClaimData_.toString());
                                        rightView.addView(view_);
                                    }
                                    else if (viewTypeID.equals(2)) {
                                        View view_ = viewItem_2(v.getContext(), name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, customClaimData_.toString());
                                        rightView.addView(view_);
                                    }
                                    else if (viewTypeID.equals(3)) {
                                        View view_ = viewItem_3(v.getContext(), name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, customClaimData_.toString());
                                        rightView.addView(view_);
                                    }
                                    else if (viewTypeID.equals(4)) {
                                        View view_ = viewItem_4(v.getContext(), name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, customClaimData_.toString());
                                        rightView.addView(view_);
                                    }
                                    else if (viewTypeID.equals(5)) {
                                        View view_ = viewItem_5(v.getContext(), name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, customClaimData_.toString());
                                        rightView.addView(view_);
                                    }
                                }
                            } catch (JSONException JSEx) {
                                Log.v("JSONException", JSEx.getMessage().toString());
                            }
                        }
                        else {
                            rightView.setVisibility(View.GONE);
                        }
                    }

                    // The badge is hidden when stickyRightTopJson is null; otherwise it is filled
                    // from an object whose keys are all optional.
                    if ((frameLayoutStickyRightTop != null)){
                        TextView textViewStickyRightTop = (TextView)v.findViewById(R.id.textViewStickyRightTop);

                        if (ei.stickyRightTopJson != null) {
                            frameLayoutStickyRightTop.setVisibility(View.VISIBLE);
                            try {
                                JSONObject stickyRightTopJson_ = new JSONObject(ei.stickyRightTopJson);

                                String sBackgroundColor = null;
                                String sTextColor = null;
                                Integer sFontSize = null;
                                // Defaults: no colour or size change, and the label "Right Top"
                                // when name is absent or null.
                                String sText = "Right Top";

                                // A colour counts only when present, non-null and non-empty; for
                                // example, backgroundRGBColor "336699" becomes "#336699".
                                if (stickyRightTopJson_.isNull("backgroundRGBColor") == false && stickyRightTopJson_.getString("backgroundRGBColor").equals("") == false)
                                    sBackgroundColor = "#" + stickyRightTopJson_.getString("backgroundRGBColor");
                                if (stickyRightTopJson_.isNull("textRGBColor") == false && stickyRightTopJson_.getString("textRGBColor").equals("") == false)
                                    sTextColor = "#" + stickyRightTopJson_.getString("textRGBColor");
                                // The size is later applied with TextView's default unit, scaled
                                // pixels.
                                if (stickyRightTopJson_.isNull("textSize") == false)
                                    sFontSize = stickyRightTopJson_.getInt("textSize");
                                if (stickyRightTopJson_.isNull("name") == false)
                                    sText = stickyRightTopJson_.getString("name");

                                textViewStickyRightTop.setText(sText);

                                if (sTextColor != null)
                                    textViewStickyRightTop.setTextColor(Color.parseColor(sTextColor));

                                // The badge background becomes a rectangle with 5dp rounded
                                // corners; at a density of 2.0 the radius is 10px.
                                if (sBackgroundColor != null) {
                                    GradientDrawable gradientDrawable = new GradientDrawable();
                                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                                    if (sBackgroundColor !=  null && !sBackgroundColor.equals("")) {
                                        gradientDrawable.setColor(Color.parseColor(sBackgroundColor));
                                    }

                                    gradientDrawable.setCornerRadius(DpToPixel(5,context));

                                    frameLayoutStickyRightTop.setBackgroundDrawable(gradientDrawable);
                                }

                                if (sFontSize != null)
                                    textViewStickyRightTop.setTextSize(sFontSize);

                                Log.v("stickyRightTopJson_",stickyRightTopJson_.toString());
                            }
                            catch (JSONException JSEx){
                                Log.v("JSONException", JSEx.getMessage());
                            }
                        }
                        else {
                            frameLayoutStickyRightTop.setVisibility(View.GONE);
                        }
                    }

                    // image1 is hidden for a null or empty imageURL; otherwise Picasso shows
                    // icon_def_2 until the download completes.
                    if (image1 != null) {
                        if (!(ei.imageURL != null)) {
                            image1.setVisibility(View.GONE);
                        }
                        else
                        {
                            if (ei.imageURL.equals(""))
                                image1.setVisibility(View.GONE);
                            else {
                                image1.setVisibility(View.VISIBLE);
                                Picasso.with(v.getContext()).load(ei.imageURL)
                                        .placeholder(R.drawable.icon_def_2)
                                        .into(image1);
                            }
                        }
                    }

                    // The collected label is touched only when collected has text; for null or
                    // empty the frame keeps the visibility the layout gives it.
                    if ((ei.collected != null) && (!ei.collected.equals(""))){
                        FrameLayout frame1 = (FrameLayout)v.findViewById(R.id.frame1);
                        TextView text3 = (TextView)v.findViewById(R.id.text3);

                        if ((frame1 != null) && (text3 != null)) {
                            // A space on each side pads the text, so "5" is shown as " 5 ".
                            String collectedText = " " + ei.collected + " ";
                            frame1.setVisibility(View.VISIBLE);
                            text3.setText(collectedText);
                        }
                    }

                    TextView text1 = (TextView)v.findViewById(R.id.text1);
                    text1.setText(ei.name);

                    // Each entry of the values JSON array adds one full-width TextView to
                    // linearLayoutText2, in array order.
                    LinearLayout linearLayoutText2 = (LinearLayout)v.findViewById(R.id.linearLayoutText2);
                    try {
                        if (ei.values != null) {
                            JSONArray values_ = new JSONArray(ei.values);

                            for (int index = 0; index < values_.length(); index++) {
                                JSONObject valuesOBJ = values_.getJSONObject(index);

                                // Each entry needs field and val; textSize, fontName and
                                // textRGBColor are optional, and textSize defaults to 14.
                                String field_ = valuesOBJ.getString("field");
                                String val_ = valuesOBJ.getString("val");
                                Integer textSize = 14;
                                String fontName = "";
                                String textColor = null;

                                if (valuesOBJ.isNull("textSize") == false)
                                    textSize = valuesOBJ.getInt("textSize");

                                if (valuesOBJ.isNull("fontName") == false)
                                    if (valuesOBJ.getString("fontName").equals("") == false)
                                        fontName = valuesOBJ.getString("fontName");

                                // An empty colour is treated like a missing one and leaves the
                                // TextView's own colour.
                                if (valuesOBJ.isNull("textRGBColor") == false)
                                    if (valuesOBJ.getString("textRGBColor").equals("") == false)
                                        textColor = "#" + valuesOBJ.getString("textRGBColor");

                                // The view is created with the adapter's context and LinearLayout
                                // parameters, full width and wrap-content height.
                                TextView textView_1 = new TextView(context);
                                textView_1.setLayoutParams(new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                ));
                                textView_1.setText(val_);

                                if ((textColor != null) || (textSize != null)) {
                                    // A size of 0 or below leaves the TextView's default size; for
                                    // example, textSize 18 is set as 18sp.
                                    if ((textSize != null) && (textSize > 0))
                                        textView_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                                    if (textColor != null)
                                        textView_1.setTextColor(Color.parseColor(textColor));
                                }

                                linearLayoutText2.addView(textView_1);
                                Log.v("Val",val_);
                            }
                        }
                    }
                    catch (JSONException JSEX){
                        // A malformed entry stops the remaining values from being added, while the
                        // lines added before it stay.
                        Log.v("JSONException", JSEX.getMessage().toString());
                    }
                }
            }
        }

        // Either a freshly inflated row or, for a null item, the convertView passed in, which
        // ListView may supply as null.
        return v;
    }

    /**
     * Converts scaled pixels using the current display metrics, which include the user's font
     * scale; 10sp at density 2.0 and font scale 1.0 gives 20.0.
     */
    public static float SpToPixel(float sp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Converts density-independent pixels and truncates toward zero; 5dp at density 1.5 gives 7.5,
     * returned as 7.
     */
    public static int DpToPixel(float dp, Context context) {
        return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Builds a text label from sw_listview_type_1. type_1 must sit in a LinearLayout because its
     * layout params are cast to LinearLayout.LayoutParams, and its size uses TextView's default
     * unit, sp. Unlike the other builders, this one also ignores a text colour given as the
     * literal text "null".
     */
    private View viewItem_1(Context context, String text, Integer textSize, String imageURL, String backgroundColor, String textColor, String borderColor, String imageColor, Integer gravity, final String rowDataJson) {
        View ret = LayoutInflater.from(context).inflate(R.layout.sw_listview_type_1, null);
        TextView item_1_textView = (TextView)ret.findViewById(R.id.type_1);
        item_1_textView.setText(text);
        item_1_textView.setTextSize(textSize);

        if ((textColor != null) && (!textColor.equals("") && !textColor.equals("null"))){
            String textColor_ = "#" + textColor;
            item_1_textView.setTextColor(Color.parseColor(textColor_));
        }

        // Gravity 1 left-aligns and 2 right-aligns, while any other value keeps the layout's
        // gravity; the params object is set back on the view so the change is applied.
        LinearLayout.LayoutParams item_1_layoutParams = (LinearLayout.LayoutParams)item_1_textView.getLayoutParams();
        if (gravity.equals(1))
            item_1_layoutParams.gravity = Gravity.LEFT;
        else if (gravity.equals(2))
            item_1_layoutParams.gravity = Gravity.RIGHT;

        item_1_textView.setLayoutParams(item_1_layoutParams);

        // getView always passes non-null colour strings, so this block runs for every label and
        // replaces the layout's background with a rectangle of 14dp corner radius. An empty fill
        // or border colour leaves that part unset, and any border is 1dp wide.
        if (backgroundColor != null || borderColor != null){
            GradientDrawable item_1_bg = new GradientDrawable();
            item_1_bg.setShape(GradientDrawable.RECTANGLE);

            if (backgroundColor !=  null && !backgroundColor.equals("")){
                String backgroundColor_ = "#" + backgroundColor;
                item_1_bg.setColor(Color.parseColor(backgroundColor_));
            }

            if (borderColor != null && !borderColor.equals("")){
                String borderColor_ = "#" + borderColor;
                item_1_bg.setStroke(DpToPixel(1, context), Color.parseColor(borderColor_));
            }

            item_1_bg.setCornerRadius(DpToPixel(14, context));

            item_1_textView.setBackgroundDrawable(item_1_bg);
        }

        return ret;
    }
    /**
     * Builds a Button with colour and gravity handling like viewItem_1 but 2dp corners, and
     * attaches a click that can open a scenario step.
     */
    private View viewItem_2(final Context context, String text, Integer textSize, String imageURL, String backgroundColor, final String textColor, final String borderColor, String imageColor, Integer gravity, final String rowDataJson) {
        View ret = LayoutInflater.from(context).inflate(R.layout.sw_listview_type_2, null);
        final Button item_2_button = (Button)ret.findViewById(R.id.type_2);
        item_2_button.setText(text);
        item_2_button.setTextSize(textSize);

        if ((textColor != null) && (!textColor.equals(""))){
            String textColor_ = "#" + textColor;
            item_2_button.setTextColor(Color.parseColor(textColor_));
        }

        LinearLayout.LayoutParams item_2_layoutParams = (LinearLayout.LayoutParams)item_2_button.getLayoutParams();
        if (gravity.equals(1))
            item_2_layoutParams.gravity = Gravity.LEFT;
        else if (gravity.equals(2))
            item_2_layoutParams.gravity = Gravity.RIGHT;

        item_2_button.setLayoutParams(item_2_layoutParams);

        if (backgroundColor != null || borderColor != null){
            GradientDrawable item_2_bg = new GradientDrawable();
            item_2_bg.setShape(GradientDrawable.RECTANGLE);

            if (backgroundColor !=  null && !backgroundColor.equals("")){
                String backgroundColor_ = "#" + backgroundColor;
                item_2_bg.setColor(Color.parseColor(backgroundColor_));
            }

            if (borderColor != null && !borderColor.equals("")){
                String borderColor_ = "#" + borderColor;
                item_2_bg.setStroke(DpToPixel(1, context), Color.parseColor(borderColor_));
            }

            item_2_bg.setCornerRadius(DpToPixel(2, context));

            item_2_button.setBackgroundDrawable(item_2_bg);
        }

        // The handler reparses the record captured as rowDataJson when the row was built, so it
        // acts on the values from that moment.
        item_2_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject rowDataJson_ = new JSONObject(rowDataJson);

                    // Unlike getView, these reads use getString on the colour keys too, so any
                    // missing key, colours included, ends the click with a logged JSONException
                    // and no action.
                    final Integer viewTypeID = rowDataJson_.getInt("viewTypeID");
                    final String borderRGBColor = rowDataJson_.getString("borderRGBColor");
                    final String iconRGBColor = rowDataJson_.getString("iconRGBColor");
                    final String fontName = rowDataJson_.getString("fontName");
                    final Integer frameworkActionTypeID = rowDataJson_.getInt("frameworkActionTypeID");
                    final String textRGBColor = rowDataJson_.getString("textRGBColor");
                    final String backgroundRGBColor = rowDataJson_.getString("backgroundRGBColor");
                    final String prmInput = rowDataJson_.getString("prmInput");
                    final Integer textSize = rowDataJson_.getInt("textSize");
                    final String actionTranID = rowDataJson_.getString("actionTranID");
                    final String name = rowDataJson_.getString("name");
                    final String ID = rowDataJson_.getString("ID");
                    final String tableID = rowDataJson_.getString("tableID");
                    final String imageURL = rowDataJson_.getString("imageURL");

                    // Only frameworkActionTypeID 2 acts; 1 and every other value do nothing.
                    if (frameworkActionTypeID.equals(1) == false){
                        if (frameworkActionTypeID.equals(2)) {
                            // The application object must be a Global. The parameter and state
                            // entries are recorded before the activity starts; for example,
                            // actionTranID "12" stores state "1" under "sw_tranID_12".
                            Global global = ((Global)context.getApplicationContext());
                            global.addSWParameter(ID, prmInput, tableID);

                            String swUUIDNext = "sw_tranID_" + actionTranID;
                            global.addSwStateData(swUUIDNext,"1");

                            Intent SW_tabs = new Intent(context, ScenarioWizardTabs.class);
                            SW_tabs.putExtra("scenarioAddNew",false);
                            // ID must parse as a decimal integer for Integer.valueOf; for example,
                            // "42" becomes editID 42.
                            SW_tabs.putExtra("editID",Integer.valueOf(ID));
                            SW_tabs.putExtra("stateID","1");
                            SW_tabs.putExtra("tranID",actionTranID);
                            context.startActivity(SW_tabs);
                        }
                    }
                }
                catch (JSONException JSEx){
                    Log.v("JSONException", JSEx.getMessage().toString());
                }
            }
        });

        return ret;
    }
    /**
     * Builds an image button with a transparent background, an optional imageColor tint and a
     * Picasso-loaded image, plus the same click action as viewItem_2.
     */
    private View viewItem_3(final Context context, String text, Integer textSize, String imageURL, String backgroundColor, String textColor, final String borderColor, final String imageColor, Integer gravity, final String rowDataJson) {
        View ret = LayoutInflater.from(context).inflate(R.layout.sw_listview_type_3, null);
        final ImageButton item_3_imageButton = (ImageButton)ret.findViewById(R.id.type_3);
        item_3_imageButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        if ((imageColor != null) && (!imageColor.equals(""))){
            String imageColor_ = "#" + imageColor;
            item_3_imageButton.setColorFilter(Color.parseColor(imageColor_));
        }

        LinearLayout.LayoutParams item_3_layoutParams = (LinearLayout.LayoutParams)item_3_imageButton.getLayoutParams();
        if (gravity.equals(1))
            item_3_layoutParams.gravity = Gravity.LEFT;
        else if (gravity.equals(2))
            item_3_layoutParams.gravity = Gravity.RIGHT;

        item_3_imageButton.setLayoutParams(item_3_layoutParams);

        // With no imageURL the button keeps the layout's image; otherwise the icon_def_2
        // placeholder shows until the download, which is fitted to the view's size.
        if (!(imageURL == null) && !imageURL.equals("")) {
            Picasso.with(context).load(imageURL).fit().placeholder(R.drawable.icon_def_2).into(item_3_imageButton, new Callback() {
                @Override
                public void onSuccess() {
                    // The tint is set again once the image has loaded successfully; onError does
                    // nothing.
                    if ((imageColor != null) && (!imageColor.equals(""))){
                        String imageColor_ = "#" + imageColor;
                        item_3_imageButton.setColorFilter(Color.parseColor(imageColor_));
                    }
                }

                @Override
                public void onError() {

                }
            });
        }

        // Same flow as the button: only frameworkActionTypeID 2 records the parameter and state
        // and opens ScenarioWizardTabs.
        item_3_imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject rowDataJson_ = new JSONObject(rowDataJson);

                    final Integer viewTypeID = rowDataJson_.getInt("viewTypeID");
                    final String borderRGBColor = rowDataJson_.getString("borderRGBColor");
                    final String iconRGBColor = rowDataJson_.getString("iconRGBColor");
                    final String fontName = rowDataJson_.getString("fontName");
                    final Integer frameworkActionTypeID = rowDataJson_.getInt("frameworkActionTypeID");
                    final String textRGBColor = rowDataJson_.getString("textRGBColor");
                    final String backgroundRGBColor = rowDataJson_.getString("backgroundRGBColor");
                    final String prmInput = rowDataJson_.getString("prmInput");
                    final Integer textSize = rowDataJson_.getInt("textSize");
                    final String actionTranID = rowDataJson_.getString("actionTranID");
                    final String name = rowDataJson_.getString("name");
                    final String ID = rowDataJson_.getString("ID");
                    final String tableID = rowDataJson_.getString("tableID");
                    final String imageURL = rowDataJson_.getString("imageURL");

                    if (frameworkActionTypeID.equals(1) == false){
                        if (frameworkActionTypeID.equals(2)) {
                            Global global = ((Global)context.getApplicationContext());
                            global.addSWParameter(ID, prmInput, tableID);

                            String swUUIDNext = "sw_tranID_" + actionTranID;
                            global.addSwStateData(swUUIDNext,"1");

                            Intent SW_tabs = new Intent(context, ScenarioWizardTabs.class);
                            SW_tabs.putExtra("scenarioAddNew",false);
                            SW_tabs.putExtra("editID",Integer.valueOf(ID));
                            SW_tabs.putExtra("stateID","1");
                            SW_tabs.putExtra("tranID",actionTranID);
                            context.startActivity(SW_tabs);
                        }
                    }
                }
                catch (JSONException JSEx){
                    Log.v("JSONException", JSEx.getMessage().toString());
                }
            }
        });


        return ret;
    }
    /**
     * Builds a circular image next to a text inside type_4_ll. Gravity and the 14dp rounded
     * background apply to that container rather than to the image or the text, and no click action
     * is attached.
     */
    private View viewItem_4(Context context, String text, Integer textSize, String imageURL, String backgroundColor, String textColor, String borderColor, final String imageColor, Integer gravity, String rowDataJson) {

        View ret = LayoutInflater.from(context).inflate(R.layout.sw_listview_type_4, null);

        LinearLayout item_4_ll = (LinearLayout)ret.findViewById(R.id.type_4_ll);
        final ImageView type_4_im = (ImageView)ret.findViewById(R.id.type_4_im);
        TextView type_4_tx = (TextView)ret.findViewById(R.id.type_4_tx);

        type_4_tx.setText(text);
        type_4_tx.setTextSize(textSize);

        if ((textColor != null) && (!textColor.equals(""))){
            String textColor_ = "#" + textColor;
            type_4_tx.setTextColor(Color.parseColor(textColor_));
        }

        if ((imageColor != null) && (!imageColor.equals(""))){
            String imageColor_ = "#" + imageColor;
            type_4_im.setColorFilter(Color.parseColor(imageColor_));
        }

        LinearLayout.LayoutParams item_4_layoutParams = (LinearLayout.LayoutParams)item_4_ll.getLayoutParams();
        if (gravity.equals(1))
            item_4_layoutParams.gravity = Gravity.LEFT;
        else if (gravity.equals(2))
            item_4_layoutParams.gravity = Gravity.RIGHT;

        item_4_ll.setLayoutParams(item_4_layoutParams);

        if (!(imageURL == null) && !imageURL.equals("")) {
            // CircleTransform is applied to the fitted image, and as in viewItem_3 the tint is set
            // again on success.
            Picasso.with(context).load(imageURL).
                    fit().
                    placeholder(R.drawable.icon_def_2).
                    transform(new CircleTransform()).
                    into(type_4_im, new Callback() {
                        @Override
                        public void onSuccess() {
                            if ((imageColor != null) && (!imageColor.equals(""))){
                                String imageColor_ = "#" + imageColor;
                                type_4_im.setColorFilter(Color.parseColor(imageColor_));
                            }
                        }

                        @Override
                        public void onError() {

                        }
                    });
        }

        // Runs for every record from getView because colour strings there are never null; the fill
        // and the 1dp border follow the same empty-string rule as the other builders.
        if (backgroundColor != null || borderColor != null){
            GradientDrawable item_2_bg = new GradientDrawable();
            item_2_bg.setShape(GradientDrawable.RECTANGLE);

            if (backgroundColor !=  null && !backgroundColor.equals("")){
                String backgroundColor_ = "#" + backgroundColor;
                item_2_bg.setColor(Color.parseColor(backgroundColor_));
            }

            if (borderColor != null && !borderColor.equals("")){
                String borderColor_ = "#" + borderColor;
                item_2_bg.setStroke(DpToPixel(1, context), Color.parseColor(borderColor_));
            }

            item_2_bg.setCornerRadius(DpToPixel(14, context));

            item_4_ll.setBackgroundDrawable(item_2_bg);
        }


        return ret;
    }
    /**
     * Builds a bare image aligned by gravity and tinted by imageColor, with no background drawable
     * and no click action.
     */
    private View viewItem_5(Context context, String text, Integer textSize, String imageURL, String backgroundColor, String textColor, String borderColor, final String imageColor, Integer gravity, String rowDataJson) {
        View ret = LayoutInflater.from(context).inflate(R.layout.sw_listview_type_5, null);

        final ImageView item_5_imageView = (ImageView)ret.findViewById(R.id.type_5);

        LinearLayout.LayoutParams item_5_layoutParams = (LinearLayout.LayoutParams)item_5_imageView.getLayoutParams();

        if (gravity.equals(1))
            item_5_layoutParams.gravity = Gravity.LEFT;
        else if (gravity.equals(2))
            item_5_layoutParams.gravity = Gravity.RIGHT;

        item_5_imageView.setLayoutParams(item_5_layoutParams);

        if ((imageColor != null) && (!imageColor.equals(""))){
            String imageColor_ = "#" + imageColor;
            item_5_imageView.setColorFilter(Color.parseColor(imageColor_));
        }

        // Without an imageURL the layout's own image remains, with the tint already applied above.
        if (!(imageURL == null) && !imageURL.equals("")) {
            Picasso.with(context).load(imageURL).fit().placeholder(R.drawable.icon_def_2).into(item_5_imageView, new Callback() {
                @Override
                public void onSuccess() {
                    if ((imageColor != null) && (!imageColor.equals(""))){
                        String imageColor_ = "#" + imageColor;
                        item_5_imageView.setColorFilter(Color.parseColor(imageColor_));
                    }
                }

                @Override
                public void onError() {

                }
            });
        }

        return ret;
    }

}
