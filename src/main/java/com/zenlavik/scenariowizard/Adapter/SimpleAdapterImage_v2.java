/*
 * Binds rows that show a Picasso-loaded picture passed through CircleTransform, an optional badge
 * with the "collected" value, and an optional action icon built from the first object of a JSON
 * array stored under "customClaimDataJson". Tapping that icon records the object's values in the
 * Global application object and opens ScenarioWizardTabs to edit the given entry at state "1". A
 * JSON problem, such as an empty array or a missing "ID", "tableID", "actionTranID", "prmInput" or
 * "name", is logged and skips the icon setup, while the rest of the row stays bound.
 */
package com.zenlavik.scenariowizard.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlavik.scenariowizard.CircleTransform;
import com.zenlavik.scenariowizard.ScenarioWizardTabs;
import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleAdapterImage_v2 extends SimpleAdapter {

    /**
     * Used for Picasso, for reaching the application object, and for starting the activity from
     * the icon's click handler.
     */
    Context contextA;

    public SimpleAdapterImage_v2(Context context,
                               ArrayList<Map<String, String>> data,
                               int resource,
                               String[] from,
                               int[] to) {

        super(context, data, resource, from, to);

        contextA = context;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        Map<String, String> item;
        item = (Map<String, String>)getItem(position);

        // Declared final because the anonymous click listener below captures them.
        final Integer ID;
        final Integer tableID;
        final Integer actionTranID;
        final String prmInput;
        String imageURL;
        JSONObject customClaimData_0;
        ImageButton imageIcon_0;

        ImageView image1 = (ImageView)v.findViewById(R.id.image1);

        // Visibility is set on every branch so that a recycled row does not keep the visibility of
        // an earlier picture.
        if (image1 != null ) {
            if (item.get("imageURL") != null ) {
                if (item.get("imageURL").equals("")) {
                    image1.setVisibility(View.GONE);
                } else {
                    image1.setVisibility(View.VISIBLE);
                    Picasso.with(contextA)
                            .load(item.get("imageURL"))
                            .transform(new CircleTransform())
                            .placeholder(R.drawable.icon_def_2)
                            .into(image1);

                }
            } else {
                image1.setVisibility(View.GONE);
            }
        }

        // The badge is hidden first so that a recycled row does not show an old count; it
        // reappears only for a non-empty "collected" value.
        View badgeFrame = v.findViewById(R.id.frame1);
        if (badgeFrame != null) {
            badgeFrame.setVisibility(View.GONE);
        }
        if (item.get("collected") != null ) {
            if (!item.get("collected").equals("")) {
                FrameLayout frame1 = (FrameLayout)v.findViewById(R.id.frame1);
                TextView text3 = (TextView)v.findViewById(R.id.text3);

                if (frame1 != null && text3 != null) {
                    // Padded with a space on each side, e.g. "5" shows as " 5 ".
                    String textVal = " " + item.get("collected") + " ";

                    frame1.setVisibility(View.VISIBLE);
                    text3.setText(textVal);
                }
            }
        }

        if (item.get("customClaimDataJson") != null) {
            try {
                // Only element 0 is read. An empty array or text that is not an array throws
                // JSONException, which is handled at the bottom.
                customClaimData_0 = new JSONArray(item.get("customClaimDataJson")).getJSONObject(0);

                ID = customClaimData_0.getInt("ID");
                tableID = customClaimData_0.getInt("tableID");
                actionTranID = customClaimData_0.getInt("actionTranID");
                prmInput = customClaimData_0.getString("prmInput");

                imageURL = "";
                // isNull is true both for a missing key and for a JSON null, so either case leaves
                // imageURL empty and the icon untouched.
                if (!customClaimData_0.isNull("imageURL")) {
                    imageURL = customClaimData_0.getString("imageURL");
                }

                // "name" must be present, otherwise a JSONException is thrown
                customClaimData_0.getString("name");

                // Without this view in the layout, the claim data is read but not used.
                imageIcon_0 = (ImageButton) v.findViewById(R.id.imageIcon_0);

                if (imageIcon_0 != null) {
                    if (!imageURL.equals("")) {
                        try {
                            // The download runs in the background. A malformed URL is logged
                            // below and hides the icon.
                            Picasso.with(contextA).load(new URL(imageURL).toString()).into(imageIcon_0);

                            // The downloaded icon is tinted by multiplying it with the button
                            // background colour.
                            imageIcon_0.setColorFilter(v.getResources().getColor(R.color.buttonBackgroundColor), PorterDuff.Mode.MULTIPLY);
                            imageIcon_0.setVisibility(View.VISIBLE);

                            imageIcon_0.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View pView) {
                                    // The application object must be a Global, or this cast throws
                                    // ClassCastException.
                                    Global global = (Global) contextA.getApplicationContext();
                                    // Passes ID and tableID as decimal strings alongside prmInput.
                                    global.addSWParameter(Integer.toString(ID), prmInput, Integer.toString(tableID));

                                    // Example: an actionTranID of 42 stores "1" under
                                    // "sw_tranID_42".
                                    String swUUIDNext = "sw_tranID_" + String.valueOf(actionTranID);
                                    global.addSwStateData(swUUIDNext, "1");

                                    Intent SW_tabs = new Intent(contextA, ScenarioWizardTabs.class);
                                    // These extras ask the tabs screen to edit entry ID rather
                                    // than create a new one, starting at state "1" with tranID set
                                    // to actionTranID.
                                    SW_tabs.putExtra("scenarioAddNew", false);
                                    SW_tabs.putExtra("editID", ID);
                                    SW_tabs.putExtra("stateID", "1");
                                    SW_tabs.putExtra("tranID", actionTranID);

                                    contextA.startActivity(SW_tabs);
                                }
                            });

                        } catch (MalformedURLException e) {
                            Log.v("CustomClaim", "Invalid icon URL: " + imageURL);
                            imageIcon_0.setVisibility(View.GONE);
                        } catch (IOException e) {
                            Log.v("CustomClaim", "Icon load failed: " + e.getMessage());
                            imageIcon_0.setVisibility(View.GONE);
                        }


                    }

                    Log.v("CustomClaim", customClaimData_0.toString());

                }
            } catch (JSONException e) {
                Log.v("JSONException", e.getMessage().toString());
            }
        }

        return v;
    }
}
