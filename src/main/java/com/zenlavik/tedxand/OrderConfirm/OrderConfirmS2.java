/*
 * Runs the confirmation step of a checkout. It reads the cart, the agreement and the payment types
 * from Intent extras, lists the payment types, and builds input widgets for the type the user
 * picks. It then checks those inputs and sends a SOAP PlaceAnOrder request from a background task.
 * Each JSON object in paymentTypes doubles as shared state: makePaymentDetails stores its widget
 * under "fieldObject", and the confirm handler and changeFieldData read that widget back, so the
 * details must be built before either runs. Typing or pasting a card number starts an installment
 * lookup whose reply replaces spinner lists. A reply code of 106 opens SecurePayment, and a
 * successful return from there sends the same order again with the stored order ID and state.
 */
package com.zenlavik.tedxand.OrderConfirm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlavik.tedxand.CutCopyPasteEditText;
import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.OrderConfirm.SecurePayment.SecurePayment;
import com.zenlavik.tedxand.ProductBasket.ProductBasket;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Soap;
import com.zenlavik.tedxand.XmlParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result contract with the caller: the activity reports RESULT_CANCELED unless OrderResult comes
 * back with RESULT_OK, in which case it finishes with RESULT_OK.
 */
public class OrderConfirmS2 extends Activity {
	
	Global global;
	ProgressDialog progressDialog;
	/**
	 * Parsed from the "paymentTypes" extra; each object carries typeID, typeName and
	 * paymentInputs, and its inputs are later mutated to hold their widgets.
	 */
	JSONArray paymentTypes;
	LinearLayout linearLayoutPaymentTypesList, linearLayoutPaymentDetailsList;
	LinearLayout linearLayoutPaymentDetailsMain;
	Button buttonOrderTypeChange;
	HashMap<String, String> languageFields;
	/**
	 * Cart lists received from the caller; placeAnOrder turns each map into XML rows, and the
	 * agreement click forwards them unchanged to OrderContract.
	 */
	ArrayList<Map<String, String>> productListArray, companyListArray, prepaidListArray, promotionListArray;
	ArrayList<Map<String, String>> agreement;
	/**
	 * Sent as text into both SOAP requests exactly as received.
	 */
	String totalPayment = "0";
	/**
	 * selectedPaymentTypes holds the chosen type's typeID, not its list index; 0 means nothing is
	 * chosen, and the confirm button refuses to send in that case.
	 */
	Integer selectedOrderTypes = 0, selectedPaymentTypes = 0;
	/**
	 * Filled by the confirm handler only when every check passes, and read by placeAnOrder; it
	 * stays empty when the order is sent without payment.
	 */
	String paymentInputString = "";
	CheckBox checkBoxAgreement;
	Boolean hasPayment = true;
	String orderInputString = "";
	String autoPilot = "0";
	/**
	 * An empty ID with state "1" marks a first submission; a 106 reply overwrites both, and a
	 * cancelled secure payment restores these values.
	 */
	String orderOrderID = "", orderOrderStateID = "1";
	/**
	 * Defaults to 1; the value 9 makes placeAnOrder send cartID 0 instead of the server basket ID.
	 */
	Integer typeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_confirm_s2);

		progressDialog = new ProgressDialog(this);
		// Not cancelable, so the user cannot dismiss it while a request is in flight.
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);

		global = (Global) getApplicationContext();

		// Table of display texts for this screen; getFieldValue falls back to the key itself when
		// an entry is missing.
		languageFields = ((Global) getApplicationContext()).getLanguageValues(31);

		// Unchecked casts: each extra must be a serialized list of string maps, and placeAnOrder
		// iterates the lists without null checks.
		productListArray = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra(
				"product");
		companyListArray = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra(
				"company");
		prepaidListArray = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra(
				"prepaid");
		promotionListArray = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra(
				"promotion");
		agreement = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra("agreement");
		selectedOrderTypes = getIntent().getIntExtra("selectedOrderTypes", 0);
		totalPayment = getIntent().getStringExtra("totalPayment");
		orderInputString = getIntent().getStringExtra("orderInputString");
		hasPayment = getIntent().getBooleanExtra("hasPayment", true);
		typeId = getIntent().getIntExtra("typeId", 1);
		autoPilot = getIntent().getStringExtra("autoPilot");
		
		// A missing extra yields null, which would otherwise be written literally into the
		// autoPilotMode element.
		if (autoPilot == null)
			autoPilot = "0";

		// With no payment needed, the order is sent at once with an empty paymentInputString; the
		// rest of the screen is still built beneath the progress dialog.
		if (!hasPayment) {
			progressDialogShow();
			new placeAnOrder(OrderConfirmS2.this).execute();
		}

		checkBoxAgreement = (CheckBox) findViewById(R.id.checkBoxAgreement);

		// Restores the tick when the previous screen reports the agreement as already accepted.
		if (getIntent().getBooleanExtra("agreementChecked", false)) {
			checkBoxAgreement.setChecked(true);
		}

		TextView textViewAgreement = (TextView) findViewById(R.id.textViewAgreeemnt);
		// Needs at least one agreement entry with both "text" and "format"; the first one is
		// rendered as HTML after the colour tags are added.
		textViewAgreement.setText(Html.fromHtml(formatAgreementString(
				agreement.get(0).get("text"), agreement.get(0).get("format"))));
		textViewAgreement.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening the contract counts as reading it, so the box is ticked before the
				// contract screen opens; the payment type ID is passed as 0.
				if (!checkBoxAgreement.isChecked())
					checkBoxAgreement.setChecked(true);

				Intent intent = new Intent(getApplicationContext(), OrderContract.class);
				intent.putExtra("viewType", "loadService");
				intent.putExtra("selectedOrderTypeId", selectedOrderTypes);
				intent.putExtra("selectedPaymentTypeId", 0);
				intent.putExtra("orderInputString", orderInputString);
				intent.putExtra("product", productListArray);
				intent.putExtra("prepaid", prepaidListArray);
				intent.putExtra("promotion", promotionListArray);
				intent.putExtra("company", companyListArray);
				intent.putExtra("totalPayment", totalPayment);
				startActivity(intent);
			}
		});

		linearLayoutPaymentTypesList = (LinearLayout) findViewById(R.id.linearLayoutPaymentTypesList);
		linearLayoutPaymentDetailsMain = (LinearLayout) findViewById(R.id.linearLayoutPaymentDetailsMain);
		linearLayoutPaymentDetailsList = (LinearLayout) findViewById(R.id.linearLayoutPaymentDetailsList);

		// Default result, so leaving through Back or the nav button reports cancellation to the
		// caller.
		setResult(RESULT_CANCELED);

		try {
			// A malformed extra is only logged here.
			paymentTypes = new JSONArray(getIntent().getStringExtra("paymentTypes"));
		} catch (JSONException e) {
			Log.e("JSON Exception", e.getMessage());
		}

		// Converts dp to pixels; at density 2, the 40 dp rows become 80 px tall.
		float den = getResources().getDisplayMetrics().density;

		try {
			for (int i = 0; i < paymentTypes.length(); i++) {
				JSONObject paymentTypeDetail = paymentTypes.getJSONObject(i);

				TextView paymentTypeView = new TextView(this);
				paymentTypeView.setText(paymentTypeDetail.getString("typeName"));
				paymentTypeView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * den)));
				paymentTypeView.setGravity(Gravity.CENTER_VERTICAL);
				// The view ID equals the array index, which lets selectPaymentTypes map a tapped
				// row back to paymentTypes.
				paymentTypeView.setId(i);
				linearLayoutPaymentTypesList.addView(paymentTypeView);

				paymentTypeView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						selectPaymentTypes(v.getId());
					}
				});

				// A 1 dp divider goes between rows but not after the last one; its ID of i + 10000
				// keeps it apart from row IDs as long as there are fewer than 10000 types.
				if (i + 1 < paymentTypes.length()) {
					FrameLayout kanal = new FrameLayout(this);
					kanal.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * den)));
					kanal.setBackgroundColor((Color.parseColor("#dddddd")));
					kanal.setId(i + 10000);
					linearLayoutPaymentTypesList.addView(kanal);
				}

				Log.v("Order Type Detail ", paymentTypeDetail.toString());
			}

			// With a single payment type there is nothing to choose, so its details are opened at
			// once.
			if (paymentTypes.length() == 1) {
				selectPaymentTypes(0);
			}

		} catch (JSONException e) {
			Log.v("JSON Exception", e.getMessage());
		}

		RelativeLayout customNavLayout = (RelativeLayout) findViewById(R.id.customNavLayout);
		ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
		ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
		TextView customNavButtonBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
		RelativeLayout customNavButtonBasketLayout = (RelativeLayout) findViewById(R.id.customNavButtonBasketLayout);
		RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
		ImageButton customNavButtonNotifications = (ImageButton) findViewById(R.id.customNavButtonNotifications);
		TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);

		customNavButtonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), ProductBasket.class);
				startActivity(i);
			}
		});

		customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		customNavTextViewTitle.setText(getFieldValue("t.TitleCartConfirmation"));
		customNavButtonBasketLayout.setVisibility(View.GONE);
		// Both the basket and the notifications buttons are hidden on this screen, so their
		// listeners are set but cannot be reached.
		customNavButtonNotificationsLayout.setVisibility(View.GONE);

		buttonOrderTypeChange = (Button) findViewById(R.id.buttonOrderTypeChange);
		buttonOrderTypeChange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows every payment type row again and hides the details panel;
				// selectedPaymentTypes keeps its value until another row is tapped.
				resetPaymentTypes();
			}
		});

		Button buttonConfirmOrder = (Button) findViewById(R.id.buttonConfirmOrder);
		// Walks the inputs of the selected type, turns each one into an IPaymentRInput XML row and
		// gathers every problem into a single message; any failed check shows that message and
		// sends nothing.
		buttonConfirmOrder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JSONObject orderTypeDetail;
				Boolean sendOrder = true;
				String paymentInputStringLocal = "";
				String message = getFieldValue("m.PlsCheckTheseFields") + "\n";
				CutCopyPasteEditText editText;
				Spinner spinner;
				CheckBox checkBox;

				if (selectedPaymentTypes > 0) {

					try {
						for (int i = 0; i < paymentTypes.length(); i++) {
							orderTypeDetail = paymentTypes.getJSONObject(i);
							// typeID may arrive as a JSON number or a string; converting through
							// toString handles both before the Integer comparison.
							Integer typeID = Integer.valueOf(orderTypeDetail.get("typeID")
									.toString());

							if (typeID.equals(selectedPaymentTypes)) {
								JSONArray paymentInputs = orderTypeDetail
										.getJSONArray("paymentInputs");
								for (int j = 0; j < paymentInputs.length(); j++) {
									JSONObject paymentInputDetail = paymentInputs.getJSONObject(j);

									Integer inputTypeID = paymentInputDetail.getInt("inputTypeID");
									Integer textMinLength = paymentInputDetail.getInt("min");
									Integer textMaxLength = paymentInputDetail.getInt("max");
									// Always present at this point, because selectedPaymentTypes
									// turns nonzero only in selectPaymentTypes, which then builds
									// the widgets.
									Object fieldObject = paymentInputDetail.get("fieldObject");

									// Text, number and expiry-date inputs
									if (inputTypeID == 1 || inputTypeID == 2 || inputTypeID == 3
											|| inputTypeID == 7) {
										editText = (CutCopyPasteEditText) fieldObject;

										if (!editText.getText().toString().equals("")) {
											String fieldValue = editText.getText().toString();

											// Removes the separators that the card formatter
											// inserts, so "1234 5678" is sent and measured as
											// "12345678".
											if (inputTypeID == 2)
												fieldValue = fieldValue.replace(" ", "");
											// The month-year picker writes "MM - YYYY"; removing
											// the separator sends "MMYYYY".
											if (inputTypeID == 7)
												fieldValue = fieldValue.replace(" - ", "");

											// The value is HTML-encoded so that characters such as
											// < or & cannot break the XML; pitID tells the server
											// which input the value belongs to.
											String paymentNewRow = "<IPaymentRInput>\n<pitID>"
													+ paymentInputDetail.getString("pitID")
													+ "</pitID>\n<value>" + TextUtils.htmlEncode(fieldValue)
													+ "</value>\n</IPaymentRInput>\n";
											paymentInputStringLocal += paymentNewRow;

											// The length check runs on the stripped value, so min
											// and max count digits only; a row that fails is still
											// appended, but it is discarded because sendOrder
											// turns false.
											if (!checkFormElement(fieldValue, textMinLength,
													textMaxLength)) {
												message += "* "
														+ paymentInputDetail.getString("name")
														+ " en az \"" + textMinLength
														+ "\", en fazla \"" + textMaxLength
														+ "\" karakter olamas\u0131 gerekir\n";
												sendOrder = false;
											}
										} else {
											// An empty field fails regardless of its min value,
											// and the message lists it by name.
											message += "* " + paymentInputDetail.getString("name")
													+ "\n";
											sendOrder = false;
										}
									}
									// MenuInput
									else if (inputTypeID == 4) {
										spinner = (Spinner) fieldObject;
										String fieldValue = "0";

										JSONArray claimData = paymentInputDetail
												.getJSONArray("claimData");

										// The sent value is the ID at the spinner's position, read
										// from the claimData stored on this input; changeFieldData
										// replaces that claimData together with the adapter, so
										// positions and IDs stay aligned. With no claimData no row
										// is sent, and with an empty list "0" is sent.
										if (claimData.length() > 0) {
											JSONObject claimDataItem = claimData.getJSONObject(0);
											JSONArray listValue = claimDataItem
													.getJSONArray("listValue");

											if (listValue.length() > 0) {
												Integer spinnerSelectedRowID = spinner
														.getSelectedItemPosition();
												JSONObject listValueItem = listValue
														.getJSONObject(spinnerSelectedRowID);
												fieldValue = listValueItem.get("ID").toString();
											}

											String paymentNewRow = "<IPaymentRInput>\n<pitID>"
													+ paymentInputDetail.getString("pitID")
													+ "</pitID>\n<value>" + fieldValue
													+ "</value>\n</IPaymentRInput>\n";
											paymentInputStringLocal += paymentNewRow;
										}
									}
									// CheckboxInput
									else if (inputTypeID == 5) {
										checkBox = (CheckBox) fieldObject;
										String fieldValue = "0";
										// A checkbox is sent as "1" when ticked and "0" otherwise.
										if (checkBox.isChecked())
											fieldValue = "1";
										String paymentNewRow = "<IPaymentRInput>\n<pitID>"
												+ paymentInputDetail.getString("pitID")
												+ "</pitID>\n<value>" + fieldValue
												+ "</value>\n</IPaymentRInput>\n";
										paymentInputStringLocal += paymentNewRow;
									}

								}
							}
						}
					} catch (JSONException e) {
						Log.e("JSON Exception", e.getMessage());
					}

					// The agreement is checked only when a payment type is chosen; without a type,
					// the message names only the missing selection.
					if (!checkBoxAgreement.isChecked()) {
						message += "* Agreement " + getString(R.string.xIsRequired) + "\n";
						sendOrder = false;
					}
				} else {
					sendOrder = false;
					message += "* " + getString(R.string.xNoSelectionPayment);
				}

				if (sendOrder) {
					// Stored only after every check passes, so a failed attempt leaves the
					// previous value in place.
					paymentInputString = paymentInputStringLocal;
					new placeAnOrder(OrderConfirmS2.this).execute();
				} else {
					global.showAlertDialog(OrderConfirmS2.this, message, false);
				}
			}
		});

		TextView textViewPaymentTypes = (TextView) findViewById(R.id.textViewPaymentTypes);
		TextView textViewPaymentDetails = (TextView) findViewById(R.id.textViewPaymentDetails);

		textViewPaymentTypes.setText(getFieldValue("t.PaymentTypes"));
		textViewPaymentDetails.setText(getFieldValue("t.PaymentDetails"));

		buttonOrderTypeChange.setText(getFieldValue("b.Change"));
		buttonConfirmOrder.setText(getFieldValue("b.Confirm"));
	}

	/**
	 * Returns the translated text, or the key itself when none exists, so a missing "b.Confirm"
	 * entry shows "b.Confirm" on the button.
	 */
	private String getFieldValue(String field) {
		String ret = field;
		if (languageFields.get(field) != null)
			ret = languageFields.get(field);
		return ret;
	}

	/**
	 * Each part of format is "start,length,colour", with parts joined by "|". For "4,6,ff0000" the
	 * text from index 4 to 10 is wrapped in a red font tag. Positions are read from the original
	 * text, and replace colours every occurrence of that substring, not only the one at the given
	 * position. A part without its colour field is skipped.
	 */
	private String formatAgreementString(String text, String format) {

		String ret = text;

		// An empty format gives one part with fewer than three fields, so the text comes back
		// without any colour tags.
		String[] formatParts = format.split("\\|");

		for (int i = 0; i < formatParts.length; i++) {
			String[] formatFields = formatParts[i].split(",");
			if (formatFields.length >= 3 && formatFields[0] != null && formatFields[1] != null) {
				int start = Integer.valueOf(formatFields[0]);
				int end = Integer.valueOf(formatFields[0]) + Integer.valueOf(formatFields[1]);
				// substring throws StringIndexOutOfBoundsException when start plus length runs
				// past the end of the text.
				String matchedText = text.substring(start, end);

				ret = ret.replace(matchedText, "<font color='#" + formatFields[2] + "'>"
						+ matchedText + "</font>");
			}
		}

		return ret;
	}

	/**
	 * id is a paymentTypes index; every other child, dividers included, is hidden, so only the
	 * tapped row stays visible until Change is pressed.
	 */
	private void selectPaymentTypes(int id) {

		for (int i = 0; i < linearLayoutPaymentTypesList.getChildCount(); i++) {
			View view = linearLayoutPaymentTypesList.getChildAt(i);

			if (view.getId() == id) {
				try {
					// Uses the view ID as the index into paymentTypes, then stores that entry's
					// typeID, which makePaymentDetails matches against.
					selectedPaymentTypes = Integer.valueOf(paymentTypes.getJSONObject(view.getId())
							.get("typeID").toString());

					makePaymentDetails();

				} catch (JSONException e) {
					Log.e("JSON Exception", e.getMessage().toString());
				}

			} else {
				view.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * Only toggles visibility; the built detail widgets stay in memory and are rebuilt when the
	 * next row is tapped.
	 */
	private void resetPaymentTypes() {
		linearLayoutPaymentDetailsMain.setVisibility(View.GONE);

		for (int i = 0; i < linearLayoutPaymentTypesList.getChildCount(); i++) {
			View view = linearLayoutPaymentTypesList.getChildAt(i);
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears the details list and rebuilds one widget per input of the selected type. Each widget
	 * is stored back into its JSON object under "fieldObject", which is the only link the confirm
	 * handler and changeFieldData have to it.
	 */
	private void makePaymentDetails() {
		float den = getResources().getDisplayMetrics().density;

		linearLayoutPaymentDetailsList.removeAllViews();

		try {
			for (int i = 0; i < paymentTypes.length(); i++) {
				JSONObject orderTypeDetail = paymentTypes.getJSONObject(i);
				Integer typeID = Integer.valueOf(orderTypeDetail.get("typeID").toString());

				if (typeID.equals(selectedPaymentTypes)) {
					JSONArray paymentInputs = orderTypeDetail.getJSONArray("paymentInputs");
					for (int j = 0; j < paymentInputs.length(); j++) {
						JSONObject paymentInputDetail = paymentInputs.getJSONObject(j);

						Integer inputTypeID = paymentInputDetail.getInt("inputTypeID");
						Integer pitID = paymentInputDetail.getInt("pitID");
						String format = paymentInputDetail.getString("format");

						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * den));
						layoutParams.setMargins(0, (int) (5 * den), 0, (int) (5 * den));

						// Text, number and expiry-date inputs
						if (inputTypeID == 1 || inputTypeID == 2 || inputTypeID == 3
								|| inputTypeID == 7) {
							Integer charMaxLength = paymentInputDetail.getInt("max");
							final CutCopyPasteEditText editText;
							editText = new CutCopyPasteEditText(this);
							editText.setHint(paymentInputDetail.getString("name"));
							editText.setLayoutParams(layoutParams);
							editText.setGravity(Gravity.CENTER_VERTICAL);
							editText.setSingleLine(true);
							editText.setId(i);
							editText.setBackground(getResources().getDrawable(
									R.drawable.edittext_format_new));

							paymentInputDetail.put("fieldObject", editText);
							paymentInputDetail.put("fieldValue", "");

							// Type 7 gets no length filter because it is filled from the picker,
							// not typed.
							if (inputTypeID == 1 || inputTypeID == 2 || inputTypeID == 3)
								editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
										charMaxLength) });

							if (inputTypeID == 2)
								editText.setInputType(InputType.TYPE_CLASS_NUMBER);
							else if (inputTypeID == 3)
								editText.setInputType(InputType.TYPE_CLASS_NUMBER
										| InputType.TYPE_NUMBER_FLAG_DECIMAL);
							else if (inputTypeID == 7) {
								editText.setClickable(true);

								// Month/year is picked from a dialog, not typed
								editText.setInputType(InputType.TYPE_NULL);
								editText.setOnTouchListener(new View.OnTouchListener() {

									@Override
									public boolean onTouch(View v, MotionEvent event) {
										if (event.getAction() == MotionEvent.ACTION_UP) {
											makeMonthYearAlert(editText);
										}
										return false;
									}
								});
							}

							// A "credit" format overrides the input type and length filter set
							// above.
							if (format.equals("credit")) {
								// Room for a space after every group of four digits
								Integer maxLengthWithSeparators = charMaxLength
										+ ((charMaxLength / 4) - 1);

								editText.setInputType(InputType.TYPE_CLASS_PHONE);
								editText.addTextChangedListener(new CreditCardNumberFormatter());
								editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
										maxLengthWithSeparators) });

								// A paste starts the installment lookup with the field's current
								// text, spaces included, because the typing path does not fire on
								// a paste.
								editText.setOnCutCopyPasteListener(new CutCopyPasteEditText.OnCutCopyPasteListener() {

									@Override
									public void onPaste() {
										new GetPaymentInstallmentsByCardNo(OrderConfirmS2.this,
												editText.getText().toString()).execute();
									}

									@Override
									public void onCut() {
									}

									@Override
									public void onCopy() {
									}
								});
							}

							linearLayoutPaymentDetailsList.addView(editText);
						}
						// MenuInput
						else if (inputTypeID == 4) {
							// Options come from the first claimData entry's listValue, one {ID,
							// name} map per item; the adapter shows "name", and the confirm
							// handler maps the selected position back to "ID".
							final Spinner spinner = new Spinner(this);
							spinner.setBackground(getResources().getDrawable(
									R.drawable.spinner_format_new));
							spinner.setLayoutParams(layoutParams);
							spinner.setId(i);

							ArrayList<Map<String, String>> claimDataArray = new ArrayList<Map<String, String>>();

							JSONArray claimData = paymentInputDetail.getJSONArray("claimData");

							if (claimData.length() > 0) {
								JSONObject claimDataItem = claimData.getJSONObject(0);
								JSONArray listValue = claimDataItem.getJSONArray("listValue");

								if (listValue.length() > 0) {

									for (int k = 0; k < listValue.length(); k++) {
										JSONObject listValueItem = listValue.getJSONObject(k);
										claimDataArray.add(claimDataFormat(
												listValueItem.get("ID").toString(), listValueItem
														.get("name").toString()));
									}
								}
							}

							spinner.setSelection(0);

							// Create and populate spinner adapter
							String[] from = { "name" };
							int[] to = { android.R.id.text1 };

							SimpleAdapter adapter = new SimpleAdapter(this, claimDataArray,
									android.R.layout.simple_spinner_dropdown_item, from, to);
							spinner.setAdapter(adapter);

							paymentInputDetail.put("fieldObject", spinner);
							paymentInputDetail.put("fieldObject_2", adapter);
							paymentInputDetail.put("fieldValue", "0");
							linearLayoutPaymentDetailsList.addView(spinner);
						}
						// CheckboxInput
						else if (inputTypeID == 5) {
							final CheckBox checkBox = new CheckBox(this);
							checkBox.setHint(paymentInputDetail.getString("name"));
							checkBox.setLayoutParams(layoutParams);
							checkBox.setId(i);

							paymentInputDetail.put("fieldObject", checkBox);
							paymentInputDetail.put("fieldValue", "0");

							linearLayoutPaymentDetailsList.addView(checkBox);
						}

						// A divider goes between inputs but not after the last one.
						if (j + 1 < paymentInputs.length()) {
							FrameLayout kanal = new FrameLayout(this);
							kanal.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * den)));
							kanal.setBackgroundColor((Color.parseColor("#dddddd")));
							linearLayoutPaymentDetailsList.addView(kanal);
						}

					}

					// A type without inputs shows a single placeholder row instead of an empty
					// panel.
					if (paymentInputs.length() <= 0) {
						TextView text = new TextView(this);
						text.setText("Se\u00e7im Yok");
						text.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * den)));
						text.setGravity(Gravity.CENTER_VERTICAL);
						linearLayoutPaymentDetailsList.addView(text);
					}

				}

			}

		} catch (JSONException e) {
			Log.e("JSON Exception", e.getMessage().toString());
		}

		// The panel is shown even when a JSON error stopped the build partway.
		linearLayoutPaymentDetailsMain.setVisibility(View.VISIBLE);

	}

	/**
	 * Shows a month spinner and a year spinner in a dialog and writes the choice into the field as
	 * "MM - YYYY". Position 0 of each spinner is a prompt, so positions 1 to 12 equal the month
	 * numbers.
	 */
	private void makeMonthYearAlert(final EditText senderEditText) {
		// The soft keyboard is hidden first so that it does not cover the dialog.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		AlertDialog.Builder monthAndYearPicker = new AlertDialog.Builder(this);
		String[] listMonth = new String[13];
		listMonth[0] = getFieldValue("t.SelectMonth");

		for (int m = 1; m <= 12; m++) {
			listMonth[m] = Integer.toString(m);
		}

		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		int yy = 0;

		// One prompt plus 20 years, from the current year through the current year + 19, fills all
		// 21 slots.
		String[] listYear = new String[21];
		listYear[0] = getFieldValue("t.SelectYear");

		for (int y = currentYear; y <= (currentYear + 19); y++) {
			yy++;
			listYear[yy] = Integer.toString(y);
		}
		LinearLayout monthView = new LinearLayout(this);
		monthView.setOrientation(LinearLayout.HORIZONTAL);

		final Spinner monthSpinner = new Spinner(this);
		ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, listMonth);
		monthSpinner.setAdapter(myAdapter);

		final Spinner yearSpinner = new Spinner(this);
		ArrayAdapter<String> myAdapterr = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, listYear);
		yearSpinner.setAdapter(myAdapterr);

		monthView.addView(monthSpinner);
		monthView.addView(yearSpinner);

		monthAndYearPicker.setView(monthView);

		monthAndYearPicker.setPositiveButton(getString(R.string.textDone),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (monthSpinner.getSelectedItemPosition() > 0
								&& yearSpinner.getSelectedItemPosition() > 0) {
							// Positions 1 to 9 are padded with a leading zero; position 5 becomes
							// "05", while position 11 stays "11".
							String monthYear = ((monthSpinner.getSelectedItemPosition() < 10) ? "0"
									+ monthSpinner.getSelectedItem().toString()
									: monthSpinner.getSelectedItem().toString())
									+ " - "
									+ yearSpinner.getSelectedItem().toString();
							senderEditText.setText(monthYear);
							dialog.dismiss();
						} else {
							global.showAlertDialog(OrderConfirmS2.this, "Ay ve y\u0131l se\u00e7in ", false);
						}
					}
				});

		monthAndYearPicker.setNegativeButton(getString(R.string.textCancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		monthAndYearPicker.show();
	}

	/**
	 * Both bounds are inclusive: with min 3 and max 4, "abc" and "abcd" pass, "ab" and "abcde"
	 * fail.
	 */
	private Boolean checkFormElement(String value, int min, int max) {
		Boolean ret = false;
		int textLength = value.length();
		if (textLength >= min && textLength <= max) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Finds the input of the selected type that matches both inputTypeID and pitID, stores the new
	 * claimData on it, and gives its spinner an adapter over newData. The match is cast to
	 * Spinner, so it must be a menu input whose widget has already been built.
	 */
	private void changeFieldData(Integer inputTypeID, Integer pitID,
			ArrayList<Map<String, String>> newData, JSONArray newDataJson) {

		for (int i = 0; i < paymentTypes.length(); i++) {
			try {
				JSONObject orderTypeDetail = paymentTypes.getJSONObject(i);
				Integer typeID = Integer.valueOf(orderTypeDetail.get("typeID").toString());

				if (typeID.equals(selectedPaymentTypes)) {
					JSONArray paymentInputs = orderTypeDetail.getJSONArray("paymentInputs");
					for (int j = 0; j < paymentInputs.length(); j++) {
						JSONObject paymentInputDetail = paymentInputs.getJSONObject(j);

						Integer detailInputTypeID = paymentInputDetail.getInt("inputTypeID");
						Integer detailPitID = paymentInputDetail.getInt("pitID");

						if (inputTypeID.equals(detailInputTypeID) && pitID.equals(detailPitID)) {
							Object fieldObject = paymentInputDetail.get("fieldObject");

							paymentInputDetail.put("claimData", newDataJson);

							// Spinner
							Spinner spinner = (Spinner) fieldObject;

							// Create and populate spinner adapter
							String[] from = { "name" };
							int[] to = { android.R.id.text1 };

							SimpleAdapter adapter = new SimpleAdapter(this, newData,
									android.R.layout.simple_spinner_dropdown_item, from, to);
							spinner.setAdapter(adapter);
							adapter.notifyDataSetChanged();

						}
					}
				}
			} catch (JSONException e) {
				Log.v("JSONException", e.getMessage().toString());
			}

		}

	}

	/**
	 * Keys match the adapters' "name" column and the "ID" lookup used when confirming.
	 */
	private HashMap<String, String> claimDataFormat(String ID, String name) {
		HashMap<String, String> ret = new HashMap<String, String>();

		ret.put("ID", ID);
		ret.put("name", name);

		return ret;
	}

	/**
	 * Asks the server for installment options for a card BIN and the selected payment type. A
	 * successful reply replaces the lists of the matching spinners.
	 */
	class GetPaymentInstallmentsByCardNo extends AsyncTask<Object, Void, String> {

		Context c;
		String responseJson;
		String creditCardNumber;

		GetPaymentInstallmentsByCardNo(Context pc, String creditCardNumber) {
			c = pc;
			this.creditCardNumber = creditCardNumber;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// When appGoHome reports true, the user is sent to LoginActivity and the task is
			// cancelled before it starts, so neither doInBackground nor onPostExecute runs.
			if (((Global) getApplicationContext()).appGoHome()) {
				Intent intent = new Intent(getBaseContext(), LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				cancel(true);
				return;
			}

			progressDialogShow();
		}

		@Override
		protected String doInBackground(Object... params) {

			// Server Url
			String serverURL = global.getServiceUrl();
			// Targets the JSON variant of the service, because onPostExecute parses the reply as
			// JSON.
			serverURL = serverURL.replace(".asmx", "Json.asmx");

			String loginId = global.getLoginId();
			String applicationId = global.getApplicationId();
			String loginToken = global.getLoginToken();
			String version = global.getVersion();
			Integer companyIdA = global.getCompanyIdA();
			Integer companyIdB = global.getCompanyIdB();

			String methodName = "GetPaymentInstallmentsByCardNo";
			String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
			String SOAP_ACTION = WSDL_TARGET_NAMESPACE + methodName;
			String URL = serverURL + "?op=" + methodName;
			String languageCode = ((Global) getApplicationContext()).getLanguageCode();

			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			// Local-time timestamp with milliseconds; the US locale keeps the digits ASCII.
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			String tranDateTime = date.format(currentLocalTime);

			// Built by string concatenation: only the card number is HTML-encoded, and all other
			// values are inserted as they are.
			String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
					+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
					+ "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
					+ "  <soap:Body>\n"
					+ "    <GetPaymentInstallmentsByCardNo xmlns=\"http://tempuri.org/\">\n"
					+ "       <request>\n"
					+ "        <publics>\n"
					+ "          <keys>\n"
					+ "            <keyIndex>1</keyIndex>\n"
					+ "            <keyStr>a</keyStr>\n"
					+ "            <IID>1</IID>\n"
					+ "          </keys>\n"
					+ "          <appID>"
					+ applicationId
					+ "</appID>\n"
					+ "          <userID>"
					+ loginId
					+ "</userID>\n"
					+ "          <token>"
					+ loginToken
					+ "</token>\n"
					+ "          <version>"
					+ version
					+ "</version>\n"
					+ "          <langCode>"
					+ languageCode
					+ "</langCode>\n"
					+ "          <companyID>"
					+ companyIdA
					+ "</companyID>\n"
					+ "          <iCompanyID>"
					+ companyIdB
					+ "</iCompanyID>\n"
					+ "          <tranDateTime>"
					+ tranDateTime
					+ "</tranDateTime>\n"
					+ "        </publics>\n"
					+ "        <cardBin>"
					+ TextUtils.htmlEncode(creditCardNumber)
					+ "</cardBin>\n"
					+ "        <paymentTypeID>"
					+ selectedPaymentTypes
					+ "</paymentTypeID>\n"
					+ "        <bankID>0</bankID>\n"
					+ "        <totalPayment>"
					+ totalPayment
					+ "</totalPayment>\n"
					+ "       </request>\n"
					+ "    </GetPaymentInstallmentsByCardNo>\n"
					+ "  </soap:Body>\n"
					+ "</soap:Envelope>";

			Soap soap = new Soap();

			// Blocking network call on the worker thread; its text is kept in responseJson for
			// onPostExecute, so the returned "Ok" carries nothing.
			responseJson = soap.GetSoap(serverURL, SOAP_ACTION, request);

			XmlParser myParser = new XmlParser();

			Log.v("Res", responseJson);

			return "Ok";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The dialog is dismissed before parsing, so it closes even when the reply is not
			// valid JSON.
			OrderConfirmS2.this.progressDialogDismiss();

			try {

				JSONObject json = new JSONObject(responseJson);
				JSONObject returnCode = json.getJSONObject("returnCode");
				int messageId = Integer.valueOf(returnCode.getString("messageID").toString());
				final String message = returnCode.getString("message");

				// A messageID of 0 means success; any other code shows the server's message.
				// onPostExecute already runs on the main thread, so the posted runnable runs at
				// once.
				if (messageId == 0) {
					try {

						JSONArray paymentInputs = json.getJSONArray("paymentInputs");

						if (paymentInputs.length() > 0) {
							for (int i = 0; i < paymentInputs.length(); i++) {

								JSONObject paymentInput = paymentInputs.getJSONObject(i);

								Integer pitID = paymentInput.getInt("pitID");
								Integer inputTypeID = paymentInput.getInt("inputTypeID");
								ArrayList<Map<String, String>> claimDataArray = new ArrayList<Map<String, String>>();

								// Inputs whose claimData is null or missing are skipped, leaving
								// their spinner as it was.
								if (!paymentInput.isNull("claimData")) {
									JSONArray claimData = paymentInput.getJSONArray("claimData");

									if (claimData.length() > 0) {
										JSONObject claimDataItem = claimData.getJSONObject(0);
										JSONArray listValue = claimDataItem
												.getJSONArray("listValue");

										if (listValue.length() > 0) {

											for (int k = 0; k < listValue.length(); k++) {
												JSONObject listValueItem = listValue
														.getJSONObject(k);
												claimDataArray.add(claimDataFormat(
														listValueItem.get("ID").toString(),
														listValueItem.get("name").toString()));
											}
										}
									}

									changeFieldData(inputTypeID, pitID, claimDataArray,
											paymentInput.getJSONArray("claimData"));
								}
							}
						}
					} catch (JSONException e) {
						Log.v("JSONException", e.getMessage().toString());
					}
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							global.showAlertDialog(c, message, false);
						}
					});
				}
			} catch (JSONException e) {
				Log.d("JSONException", e.getMessage());
			}
		}
	}

	/**
	 * Sends the whole order: cart products, coupons, prepaid amounts, one order-company block per
	 * company, and the payment inputs gathered by the confirm handler. It then routes the user by
	 * the reply code.
	 */
	class placeAnOrder extends AsyncTask<Object, Void, String> {

		Context c;
		String responseJson;

		placeAnOrder(Context pc) {
			c = pc;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Same session check as the installment task: cancelling here sends the user to login
			// without sending the order.
			if (((Global) getApplicationContext()).appGoHome()) {
				Intent intent = new Intent(getBaseContext(), LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				cancel(true);
				return;
			}

			progressDialogShow();
		}

		@Override
		protected String doInBackground(Object... params) {

			// Server Url
			String serverURL = global.getServiceUrl();
			serverURL = serverURL.replace(".asmx", "Json.asmx");

			String loginId = global.getLoginId();
			String applicationId = global.getApplicationId();
			String loginToken = global.getLoginToken();
			String version = global.getVersion();
			Integer companyIdA = global.getCompanyIdA();
			Integer companyIdB = global.getCompanyIdB();

			String methodName = "PlaceAnOrder";
			String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
			String SOAP_ACTION = WSDL_TARGET_NAMESPACE + methodName;
			String URL = serverURL + "?op=" + methodName;
			String languageCode = ((Global) getApplicationContext()).getLanguageCode();

			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			String tranDateTime = date.format(currentLocalTime);

			String productString = "";
			// Each product row carries its IDs and count; stateCode is fixed at 1.
			for (int i = 0; i < productListArray.size(); i++) {
				String productString_2 = "<ICartProducts>\n"
						+ "<productID>"
						+ productListArray.get(i).get("productID")
						+ "</productID>\n"
						+ "<cartProductID>"
						+ productListArray.get(i).get("cartProductID")
						+ "</cartProductID>\n"
						+ "<count>"
						+ productListArray.get(i).get("count")
						+ "</count>\n"
						+ "<stateCode>1</stateCode>\n"
						+ "</ICartProducts>\n";

				productString += productString_2;
			}

			String couponString = "";
			// Coupon rows read the company from the "cartCompanyID" key, unlike prepaid and
			// company rows, which read "companyID".
			for (int i = 0; i < promotionListArray.size(); i++) {
				String couponString_2 = "<ICartCoupons>\n"
						+ "<companyID>"
						+ promotionListArray.get(i).get("cartCompanyID")
						+ "</companyID>\n"
						+ "<redemptionID>"
						+ promotionListArray.get(i).get("redemptionID")
						+ "</redemptionID>\n" + "</ICartCoupons>\n";

				couponString += couponString_2;
			}

			String prepaidString = "";
			for (int i = 0; i < prepaidListArray.size(); i++) {
				String prepaidString_2 = "<ICartPrepaid>\n" + "<companyID>"
						+ prepaidListArray.get(i).get("companyID") + "</companyID>\n"
						+ "<prepaid>" + prepaidListArray.get(i).get("uPrepaid") + "</prepaid>\n"
						+ "</ICartPrepaid>\n";
				prepaidString += prepaidString_2;
			}

			String orderCompanyType = "";
			// Every company gets its own block, each repeating the same order type, order inputs,
			// payment type and payment inputs.
			for (int i = 0; i < companyListArray.size(); i++) {
				String companyID = companyListArray.get(i).get("companyID").toString();
				String orderCompanyTypeRow = "<IOrderCompanyType>\n"
						+ "<orderID>0</orderID>\n" + "<oCompanyID>" + companyID
						+ "</oCompanyID>\n" + "<oTypeID>" + selectedOrderTypes + "</oTypeID>\n"
						+ "<orderInputs>" + orderInputString + "</orderInputs>\n" + "<pTypeID>"
						+ selectedPaymentTypes + "</pTypeID>\n" + "<paymentInputs>"
						+ paymentInputString + "</paymentInputs>\n" + "</IOrderCompanyType>\n";

				orderCompanyType += orderCompanyTypeRow;
			}

			int cartId = global.getServerBasketId();

			if (typeId == 9)
				cartId = 0;

			// On a first submission orderID is empty and orderStateID is "1"; after a 106 reply
			// they carry the server's values, so the resend continues the same order.
			String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
					+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
					+ "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
					+ "  <soap:Body>\n"
					+ "    <PlaceAnOrder xmlns=\"http://tempuri.org/\">\n"
					+ "       <request>\n"
					+ "        <cartRequest>\n"
					+ "        <autoPilotMode>"
					+ autoPilot
					+ "</autoPilotMode>\n"
					+ "        <publics>\n"
					+ "          <keys>\n"
					+ "            <keyIndex>1</keyIndex>\n"
					+ "            <keyStr>a</keyStr>\n"
					+ "            <IID>1</IID>\n"
					+ "          </keys>\n"
					+ "          <appID>"
					+ applicationId
					+ "</appID>\n"
					+ "          <userID>"
					+ loginId
					+ "</userID>\n"
					+ "          <token>"
					+ loginToken
					+ "</token>\n"
					+ "          <version>"
					+ version
					+ "</version>\n"
					+ "          <langCode>"
					+ languageCode
					+ "</langCode>\n"
					+ "          <companyID>"
					+ companyIdA
					+ "</companyID>\n"
					+ "          <iCompanyID>"
					+ companyIdB
					+ "</iCompanyID>\n"
					+ "          <tranDateTime>"
					+ tranDateTime
					+ "</tranDateTime>\n"
					+ "        </publics>\n"
					+ "        <cartID>"
					+ cartId
					+ "</cartID>\n"
					+ "        <typeID>"
					+ typeId
					+ "</typeID>\n"
					+ "        <totalPayment>"
					+ totalPayment
					+ "</totalPayment>\n"
					+ "        <products>"
					+ productString
					+ "</products>\n"
					+ "        <coupons>"
					+ couponString
					+ "</coupons>\n"
					+ "        <prepaid>"
					+ prepaidString
					+ "</prepaid>\n"
					+ "       </cartRequest>\n"
					+ "       <orderCompanyType>"
					+ orderCompanyType
					+ "</orderCompanyType>\n"
					+ "       <orderID>"
					+ orderOrderID
					+ "</orderID>\n"
					+ "       <orderStateID>"
					+ orderOrderStateID
					+ "</orderStateID>"
					+ "       </request>\n"
					+ "    </PlaceAnOrder>\n"
					+ "  </soap:Body>\n"
					+ "</soap:Envelope>";

			Soap soap = new Soap();

			responseJson = soap.GetSoap(serverURL, SOAP_ACTION, request);

			Log.v("Res", responseJson);

			return "Ok";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			OrderConfirmS2.this.progressDialogDismiss();

			try {

				String orderID, message, orderSecureHTML, orderStateID;

				JSONObject json = new JSONObject(responseJson);
				JSONObject returnCode = json.getJSONObject("returnCode");
				int messageId = Integer.valueOf(returnCode.getString("messageID").toString());
				message = returnCode.getString("message");

				if (messageId == 0) {
					orderID = json.getString("orderID");
					JSONArray activities = json.getJSONArray("activities");

					Intent intent = new Intent(getApplicationContext(), OrderResult.class);
					intent.putExtra("orderID", orderID);
					intent.putExtra("orderMessage", message);
					intent.putExtra("activities", activities.toString());

					// Request code 1 is routed by onActivityResult, which passes RESULT_OK on to
					// this activity's caller.
					startActivityForResult(intent, 1);

				} else if (messageId == 106) {
					// 3D Secure verification is required before the order completes
					orderID = json.getString("orderID");
					orderStateID = json.getString("orderStateID");
					orderSecureHTML = json.getString("DSecureHTML");

					// Kept in fields so the resend after SecurePayment returns can include them.
					orderOrderID = orderID;
					orderOrderStateID = orderStateID;

					Intent intent = new Intent(getApplicationContext(), SecurePayment.class);
					intent.putExtra("orderID", orderID);
					intent.putExtra("orderSecureHTML", orderSecureHTML);
					// 10106 is the request code that onActivityResult matches for the
					// secure-payment result.
					startActivityForResult(intent, 10106);

				} else {
					// alert message fail
					final String M = message;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							global.showAlertDialog(c, M, false);
						}
					});
				}

			} catch (JSONException e) {
				Log.d("JSONException", e.getMessage());
			}
		}
	}

	/**
	 * Posted to the UI thread so any caller can use it; the isShowing check avoids a second show
	 * when onCreate and onPreExecute both request the dialog.
	 */
	private void progressDialogShow() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!progressDialog.isShowing()) {
					progressDialog.setMessage(getFieldValue("t.PleaseWait"));
					progressDialog.show();
				}

			}
		});
	}

	private void progressDialogDismiss() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// dismiss can throw when the activity's window is already gone; the exception is
				// logged so the callback does not crash.
				if (progressDialog != null && progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (RuntimeException e) {
						Log.v("PD_EX", e.getMessage().toString());
					}

				}
			}
		});
	}

	// Credit card number formatter
	private class CreditCardNumberFormatter implements TextWatcher {

		/**
		 * Separator inserted after every four digits by afterTextChanged, which also starts the
		 * installment lookup once six digits are entered. Edits made to s here call
		 * afterTextChanged again before the outer call continues.
		 */
		private static final char space = ' ';

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Remove spacing char
			if (s.length() > 0 && (s.length() % 5) == 0) {
				final char c = s.charAt(s.length() - 1);
				if (space == c) {
					s.delete(s.length() - 1, s.length());
				}
			}
			// Insert char where needed.
			if (s.length() > 0 && (s.length() % 5) == 0) {
				char c = s.charAt(s.length() - 1);
				// Only if its a digit where there should be a space we insert
				// a space
				if (Character.isDigit(c)
						&& TextUtils.split(s.toString(), String.valueOf(space)).length <= 3) {
					s.insert(s.length() - 1, String.valueOf(space));
				}
			}

			// Six digits plus one separator: the card BIN is complete
			if (s.length() == 7) {
				String creditCardBinNumber = (s.toString());
				creditCardBinNumber = creditCardBinNumber.replace(" ", "");
				new GetPaymentInstallmentsByCardNo(OrderConfirmS2.this,
						creditCardBinNumber).execute();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// OrderResult returning RESULT_OK ends this screen with RESULT_OK too; any other result
		// leaves the user here.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} else if (requestCode == 10106) {
			// Result of the 3D Secure payment screen
			if (resultCode == RESULT_OK) {
				// The resend carries the orderOrderID and orderOrderStateID stored from the 106
				// reply.
				new placeAnOrder(OrderConfirmS2.this).execute();
			} else if (resultCode == RESULT_CANCELED) {

				// A cancelled secure payment resets the order to a first submission and shows the
				// "statusMessage" extra from the returned Intent.
				orderOrderID = "";
				orderOrderStateID = "1";

				final String statusMessage = data.getStringExtra("statusMessage");

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						global.showAlertDialog(OrderConfirmS2.this, statusMessage, false);
					}
				});
			}
		}
	}

}
