/*
 * Builds the "more" menu as a flat list of section headers and entries, with labels taken from
 * language set 34, and turns a tap into the start of another screen. The list order fixes the
 * click positions. Headers take positions too, so the entries sit at 1, 3 to 9, 11 to 13, 15 to 17
 * and 19. Logging out trims the stored user data in the local SQLite parameter table, signs out of
 * the Facebook login and returns to the login screen. The screen runs inside a tab host and hands
 * back presses and tab changes to that parent.
 */
package com.zenlavik.tedxand.mainMenuTab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zenlavik.tedxand.Address.AddressList;
import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.LoginActivity2;
import com.zenlavik.tedxand.MainMenuTab;
import com.zenlavik.tedxand.OrderList.OrderList;
import com.zenlavik.tedxand.OrderListStore.OrderListStore;
import com.zenlavik.tedxand.Prepaid.PrepaidS1;
import com.zenlavik.tedxand.ProcessMenu.ProcessMenu;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Settings.Settings;
import com.zenlavik.tedxand.listViewMenuMoreSections.listViewMenuMoreDetailItem;
import com.zenlavik.tedxand.listViewMenuMoreSections.listViewMenuMoreItem;
import com.zenlavik.tedxand.listViewMenuMoreSections.listViewMenuMoreSection;
import com.zenlavik.tedxand.listViewMenuMoreSections.listViewMenuMoreSectionAdapter;
import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.HashMap;

public class MainMenuMore extends Activity {

	/**
	 * Holds headers and entries in display order. Its index is the position the click switch
	 * tests, so adding or moving an item shifts every case after it.
	 */
	ArrayList<listViewMenuMoreItem> menuItemList = new ArrayList<listViewMenuMoreItem>();
	Global global;
	/**
	 * Label map for language set 34, keyed by names such as "t.Logout" and read through
	 * getFieldValue.
	 */
	HashMap<String, String> languageFields;
	ProgressDialog progressDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu_more);

		global = ((Global) getApplicationContext());
		languageFields = ((Global) getApplicationContext())
				.getLanguageValues(34);
		Log.v("More", languageFields.toString());

		// Positions: 0 is the Definitions header and 1 its entry. 2 is the Account header, with
		// its seven entries at 3 to 9. 10 is the Settings header, with entries at 11 to 13. 14 is
		// the Contact header, with entries at 15 to 17. 18 is the Logout header, and 19 is the
		// only entry added with false as its last argument.
		menuItemList.add(new listViewMenuMoreSection(
				getFieldValue("t.Definitions")));
		menuItemList.add(new listViewMenuMoreDetailItem(
				getFieldValue("t.Definitions"), null, true));
		menuItemList.add(new listViewMenuMoreSection(
				getFieldValue("t.Account")));
		menuItemList
				.add(new listViewMenuMoreDetailItem(
						getFieldValue("t.AddPrepaid"), null, true));
		menuItemList.add(new listViewMenuMoreDetailItem(
				getFieldValue("t.Activities"), null, true));
		menuItemList.add(new listViewMenuMoreDetailItem(
				getFieldValue("t.OrderHist"), null, true));
		menuItemList.add(new listViewMenuMoreDetailItem(
				getFieldValue("t.StoreHist"), null, true));
		menuItemList.add(new listViewMenuMoreDetailItem(
				getFieldValue("t.MyCoupons"), null, true));
		menuItemList.add(new listViewMenuMoreDetailItem(
				getFieldValue("t.ScanCoupons"), null, true));
		menuItemList.add(new listViewMenuMoreDetailItem(
				getFieldValue("t.MyBadge"), null, true));
		menuItemList.add(new listViewMenuMoreSection(
				getFieldValue("t.Settings")));
		menuItemList.add(new listViewMenuMoreDetailItem(
				getFieldValue("t.Profile"), null, true));
		menuItemList.add(new listViewMenuMoreDetailItem(
				getFieldValue("t.Address"), null, true));
		menuItemList.add(new listViewMenuMoreDetailItem(
				getFieldValue("t.DeviceSettings"), null, true));
		menuItemList.add(new listViewMenuMoreSection(
				getFieldValue("t.Contact")));
		menuItemList.add(new listViewMenuMoreDetailItem(
				getFieldValue("t.Hints"), null, true));
		menuItemList.add(new listViewMenuMoreDetailItem(
				getFieldValue("t.AboutUs"), null, true));
		menuItemList.add(new listViewMenuMoreDetailItem(
				getFieldValue("t.Contact"), null, true));
		menuItemList.add(new listViewMenuMoreSection(
				getFieldValue("t.Logout")));
		menuItemList.add(new listViewMenuMoreDetailItem(
				getFieldValue("t.Logout"), null, false));

		ListView listViewMenuMore = (ListView) this
				.findViewById(R.id.listViewMenuMore);

		listViewMenuMoreSectionAdapter adapter = new listViewMenuMoreSectionAdapter(
				this, menuItemList);
		listViewMenuMore.setAdapter(adapter);

		listViewMenuMore.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Positions with no case here fall to default and do nothing. These are 4, 7, 9,
				// 11 and every header.
				switch (position) {
					case 1:
						Intent processMenuIntent = new Intent(MainMenuMore.this,
								ProcessMenu.class);
						processMenuIntent.putExtra("scenarioAddNew", true);
						processMenuIntent.putExtra("scenarioID", 0);
						processMenuIntent.putExtra("tranID", 1);

						startActivity(processMenuIntent);
						break;
					case 3:
						// Ön Ödemeli Tanımları
						Intent prepaidIntent = new Intent(MainMenuMore.this,
								PrepaidS1.class);
						startActivity(prepaidIntent);
						break;
					case 5:
						// Bekleyen Siparişlerim
						Intent orderListIntent = new Intent(MainMenuMore.this, OrderList.class);
						startActivity(orderListIntent);
						break;
					case 6:
						// Store Histories
						Intent orderListStoreIntent = new Intent(MainMenuMore.this, OrderListStore.class);
						startActivity(orderListStoreIntent);
						break;
					case 8:
						// Scan Coupon
						final Intent intent = new Intent(MainMenuMore.this, ZBarScannerActivity.class);
						startActivityForResult(intent, 202);
						break;
					case 12:
						// Adres Tanımları
						Intent addressListIntent = new Intent(MainMenuMore.this, AddressList.class);
						startActivity(addressListIntent);
						break;
					case 13:
						// Ayarlar
						Intent settingsIntent = new Intent(MainMenuMore.this,
								Settings.class);
						startActivity(settingsIntent);
						break;
					case 15:
						// Tüyoları Oku
						Intent hintsIntent = new Intent(MainMenuMore.this,
								MainMenuHints.class);
						startActivity(hintsIntent);
						break;
					case 16:
						// Hakkımızda
						Intent aboutIntent = new Intent(MainMenuMore.this,
								MainMenuAbout.class);
						startActivity(aboutIntent);
						break;
					case 17:
						// Bize Ulaşın
						Intent contactIntent = new Intent(MainMenuMore.this,
								MainMenuContact.class);
						startActivity(contactIntent);
						break;
					case 19:
						// Logout
						SQLiteDatabase sqLiteDB = openOrCreateDatabase("zenlavik.sqlite", MODE_PRIVATE, null);
						// Only the first row the cursor returns for 'userData' is read.
						Cursor checkUserData = sqLiteDB.rawQuery("SELECT parameterValue, parameterType FROM parameter WHERE parameterName = 'userData' ", null);

						if (checkUserData.moveToFirst()) {
							// userData exist
							String userData = checkUserData.getString(0);
							// Keeps the text before the first colon and stores it with a trailing
							// colon. For example, "a:b:c" becomes "a:", and "a" with no colon also
							// becomes "a:". The limit -1 keeps trailing empty parts, so even an
							// empty value yields one element.
							String[] userDataArray = userData.split(":", -1);
							String userName = userDataArray[0];
							sqLiteDB.execSQL("UPDATE parameter SET parameterValue = ? WHERE parameterName = 'userData' ", new Object[] {userName + ":"});
						}
						// Cursor and database are closed whether or not the row existed.
						checkUserData.close();
						sqLiteDB.close();

						LoginManager.getInstance().logOut();
						Intent i = new Intent(MainMenuMore.this, LoginActivity.class);
						// CLEAR_TOP with SINGLE_TOP reuses a login screen already in this task and
						// removes the screens above it, instead of stacking a new one. finish()
						// then removes this menu too.
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(i);
						finish();
						break;
					default:
						break;
				}
			}
		});

	}

	/**
	 * Returns the translated label, or the key itself when the map has no entry, so a missing
	 * translation shows "t.Hints" as the text.
	 */
	private String getFieldValue(String fieldName) {

		String ret = fieldName;
		if (languageFields.get(fieldName) != null) {
			ret = languageFields.get(fieldName);
		}

		return ret;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}


	@Override
	protected void onResume() {
		super.onResume();

		// A session using this fixed guest address is sent to the second login screen each time
		// this tab resumes.
		if (((Global) getApplicationContext()).getLoginEmail().equals("guest@demo.example")) {
			Intent intent = new Intent(MainMenuMore.this, LoginActivity2.class);
			startActivity(intent);
		}

		// getParent() must be the hosting TabActivity. Its shared navigation bar is made visible
		// whenever this tab resumes.
		RelativeLayout customNavLayout = (RelativeLayout) ((TabActivity) this
				.getParent()).findViewById(R.id.customNavLayout);
		customNavLayout.setVisibility(View.VISIBLE);

	}

	@Override
	public void onBackPressed() {
		// The tab host handles back, so a back press never finishes this tab on its own.
		this.getParent().onBackPressed();
		return;
	}

	/**
	 * Both tab helpers cast the parent to MainMenuTab, so they work only while that activity hosts
	 * this one.
	 */
	public void changeTabInActivity(int indexTabToSwitchTo) {
		MainMenuTab parentActivity;
		parentActivity = (MainMenuTab) this.getParent();
		parentActivity.changeTab(indexTabToSwitchTo);
	}

	public int getCurrentTabInActivity() {
		MainMenuTab parentActivity;
		parentActivity = (MainMenuTab) this.getParent();
		return parentActivity.getTab();
	}
}
