/*
 * Hosts one WebView that shows HTML page templates held by the application object. Before each
 * load, the @...@ tokens in a template are filled with session, site and preference values. A top
 * bar and a navigation drawer sit around the page. onCreate configures the view, then a worker
 * thread fetches site data through Utils and, on the UI thread, opens HOME or SELSITE.
 * loadSelectedView picks the template and the bar state, and loadSelectedHtml renders it. Pages
 * report back through the "Android" JavaScript bridge, whose callFromJs messages update the shared
 * selectedSite. Resumes after the first re-check the session, and onDestroy logs out.
 */
package it.lorlalin.RMI.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import it.lorlalin.RMI.Classes;
import it.lorlalin.RMI.NavigationDrawerFragment;
import it.lorlalin.RMI.R;
import it.lorlalin.RMI.Utils;
import it.lorlalin.RMI._MyApplication;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the drawer callback so that drawer taps go through loadSelectedView; selectedSite is
 * written from worker threads and read on the UI thread.
 */
public class WebAppViewerActivity2 extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
	
	// Navigation View Type Enum
	public static enum viewTypeEnum { 
		/**
		 * Each value is both a drawer command and a possible remembered view; CONTACTS, LOGOUT and
		 * SETTINGS run an action in loadSelectedView without changing selectedView.
		 */
		DASHBOARD,
		SELSITE,
		HOME,
		APPORTIONING,
		ALARMS,
		CONTACTS,
		LOGOUT,
		SETTINGS,
		PERMISSION,
		TIMER
	}
	
	/** Global variables */
	private _MyApplication myApp;
	private WebView webview;
	/**
	 * Last page shown. The resume session check reloads it, and the search handlers choose
	 * SearchGroup or SearchSite by it. It changes only in loadSelectedView and in the top button's
	 * case 3.
	 */
	private viewTypeEnum selectedView  = viewTypeEnum.SELSITE;
	/**
	 * Current site, filled by the startup thread, by loadLastSite (which replaces the object) or
	 * by the JavaScript bridge; template tokens and drawer button states are read from it.
	 */
	private Classes.AvailableSite selectedSite = new Classes.AvailableSite(); 
	/**
	 * Kept so the inner chrome client can build its dialogs on this activity.
	 */
	final Context activityContext = this;

	// CUSTOM MY DIALOG
	private ProgressDialog _progDialog = null;
	
	// BAR VIEW
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private LinearLayout topBar;
	private TextView outTitle;
	private ImageView outButTop;
	private ImageView outButPermission;
	private ImageView outButSearch;
	private LinearLayout searchBar;
	private Button outButCancelSearch;
	private SearchView searchView;
	
	// SECURITY
	private boolean shouldExecuteOnResume;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// FORCE ORIENTATION
		if (Utils.isPhoneLayout(this))	{ setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); } else { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); }
			
		try
		{
			// SECURITY
			shouldExecuteOnResume = false;
			
			// CHECK CHANGE LANGUAGE SINCE LAST EXECUTION
			myApp = (_MyApplication) getApplication();
			// The language saved under pref_last_lang is compared with the device language. If
			// reading the locale throws, currLanguage stays empty.
			String pref_last_lang = Utils.getPreference(getApplicationContext(), "pref_last_lang", "");
			String currLanguage = "";
			try { currLanguage = Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()); } catch (Exception e) { }

			// On a mismatch the activity is finished; finish only schedules the close, so the
			// setup below still runs.
			if (!currLanguage.equalsIgnoreCase(pref_last_lang)) { finish(); }
						
			setContentView(R.layout.activity_webappviewer2);

	        // The drawer is set up before the startup thread can call its enableButton methods.
	        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
	        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,(DrawerLayout) findViewById(R.id.drawer_layout));

			// Built once here and reused by every load; loadingON and loadingOFF only show and
			// dismiss it.
			_progDialog =  new ProgressDialog(WebAppViewerActivity2.this,ProgressDialog.THEME_HOLO_LIGHT);
			_progDialog.setCancelable(false);
			_progDialog.setCanceledOnTouchOutside(false);
			_progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loading_mini));
			
			_progDialog.setMessage(myApp.getResources().getString(R.string.login_progress_loading));

			// WEB VIEW
			webview = (WebView)findViewById(R.id.webAppViewer);
			webview.setWebChromeClient(new MyWebChromeClient());
			webview.setWebViewClient(new WebClientClass());
			// No cache, so each template load asks the server for its resources again; JavaScript
			// and DOM storage are needed by the pages and by the bridge registered below.
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setLoadsImagesAutomatically(true);
			webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			webview.getSettings().setDomStorageEnabled(true);
			webview.getSettings().setSupportZoom(true);
			webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			// Page scripts reach callFromJs as Android.callFromJs.
			webview.addJavascriptInterface(new WebAppInterface(this), "Android");
			
			// On Honeycomb and later the WebView draws with a software layer.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null); }

			// BAR VIEW
			outButTop = (ImageView) findViewById(R.id.outButTop);
			outTitle = (TextView) findViewById(R.id.outTitle);
			outButPermission = (ImageView) findViewById(R.id.outButPermission);
			outButSearch = (ImageView) findViewById(R.id.outButSearch);
			outButCancelSearch = (Button) findViewById(R.id.outButCancelSearch);
			searchBar = (LinearLayout) findViewById(R.id.searchBar);
			topBar = (LinearLayout) findViewById(R.id.topBar);
		
			/* ************************************************************************* */
			// SEARCH VIEW	
			searchView = (SearchView) findViewById(R.id.searchView);
			// Submit hides the search bar and runs the page's search; clearing the text resets the
			// page filter.
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	            
				@Override
	            public boolean onQueryTextSubmit(String query) {
				
					searchBar.setVisibility(View.INVISIBLE);
					topBar.setVisibility(View.VISIBLE);

					// ESCAPE THE QUERY FOR USE INSIDE A JAVASCRIPT STRING LITERAL
					String safeQuery = query == null ? null : query.replace("\\", "\\\\").replace("'", "\\'");
				
					// Only HOME filters groups; every other view filters the site list.
					if (selectedView == viewTypeEnum.HOME) {
						webview.evaluateJavascript("javascript:SearchGroup('" + safeQuery + "');", null);
					} else {
						webview.evaluateJavascript("javascript:SearchSite('" + safeQuery + "');", null);
					}
					return true;
	            }

	            @Override
	            public boolean onQueryTextChange(String newText) {
	            	// An empty box resets the filter. Here the HOME branch also requires a phone
	            	// layout, unlike submit. Non-empty text returns false and leaves the default
	            	// handling to the SearchView.
	            	if (newText.isEmpty()) {
	            		if (selectedView == viewTypeEnum.HOME && Utils.isPhoneLayout(WebAppViewerActivity2.this)) { 
		    				webview.evaluateJavascript("javascript:SearchGroup('');", null);
	            		} else {
	    					webview.evaluateJavascript("javascript:SearchSite('');", null);
	            		}
	            		return true;
	            	} else 
	            		return false;
	            }
	       });
			/* ************************************************************************* */
			
			outButSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchBar.setVisibility(View.VISIBLE);
					topBar.setVisibility(View.INVISIBLE);
					
					// Looks up the SearchView's inner text field by its framework id name to make
					// the text black and move focus into it.
					EditText et  = (EditText) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
					et.setTextColor(Color.BLACK);
					et.requestFocus();
				}	
			});

			outButCancelSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchBar.setVisibility(View.INVISIBLE);
					topBar.setVisibility(View.VISIBLE);
				}
			});
			
			// PERMISSION BUT
			outButPermission.setOnClickListener(new View.OnClickListener() {  
				public void onClick(View v) {
					// Tag 3 makes the next top-button tap return to the group page.
					outTitle.setText(getResources().getString(R.string.title_permission));
					outButTop.setTag(3);
					outButTop.setImageDrawable(getResources().getDrawable(R.drawable.backbutton));
					outButPermission.setVisibility(View.GONE);
					outButSearch.setVisibility(View.GONE);
		        	// The PERMISSION case neither checks the site nor touches the bar, so the
		        	// title and buttons set just above stay.
		        	loadSelectedView(viewTypeEnum.PERMISSION);
				}
			});
						
			// TOP BAR BUTTON
			outButTop.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The tag records what a tap means. 1 opens the drawer. 2 goes from a group
					// back to the site and toggles the page sidebar. 3 reloads the block page to
					// return to the group. Any other value does nothing.
					switch (Integer.parseInt(outButTop.getTag().toString()))	{
						case 1: 
							// MENU SIDE BAR					
							mNavigationDrawerFragment.openDrawer();
							break;
						case 2: 
							// MENU SIDE BAR FROM SELECTED SITE
							outTitle.setText(selectedSite.getUbicazione());
							outButTop.setTag(1);
							outButTop.setImageDrawable(getResources().getDrawable(R.drawable.menubutton));
							if (Utils.isPhoneLayout(WebAppViewerActivity2.this)) {
								outButPermission.setVisibility(View.GONE);
								outButSearch.setVisibility(View.VISIBLE);
							}
							// Asks the page to toggle its own sidebar; the block page itself is
							// not reloaded.
							webview.evaluateJavascript("javascript:fnsidebartoggle();", null);
							break;
						case 3: 
							// BACK TO THE SELECTED GROUP
							outTitle.setText(selectedSite.get_groupName());
							if (Utils.isPhoneLayout(WebAppViewerActivity2.this)) {
								outButTop.setTag(2);
								outButTop.setImageDrawable(getResources().getDrawable(R.drawable.backbutton));
							} else {
								outButTop.setTag(1);
								outButTop.setImageDrawable(getResources().getDrawable(R.drawable.menubutton));
							}	
							outButPermission.setVisibility(View.GONE);
							// Marks the next page load so that onPageFinished calls
							// loadGroupsFromRmi_Mobile with the stored mnet, ec and group ids,
							// then clears the mark.
							selectedSite.setIsMobileCall("true");
							// loadSelectedHtml is called directly rather than loadSelectedView,
							// which would replace the group title and tag set above with the site
							// title and tag 1. For the same reason selectedView is set by hand
							// next.
							loadSelectedHtml(myApp.get_intStorage_HTMLBlock());
							selectedView = viewTypeEnum.HOME;
							break;
					}
				}
			});

			// COUNTER
			loadingON("OnCreate");
				
			// START THREAD TO LOAD DATA FROM HTTP SERVICE
			new Thread(new Runnable() {
				public void run() {
					try {	
						// GET USER SITE & RMI PROPERTIES
						if (myApp.get_numSites() == 1) {
							selectedSite.setSiteId(myApp.get_siteId());
							selectedSite.setUbicazione(myApp.get_siteName());
							selectedSite.setCf(Utils.GetContractFunction(getApplicationContext(), myApp.getGuidSessione(), myApp.get_siteId(), myApp.getIsSecureConnection()));
							selectedSite.setSf(Utils.GetFeaturesForSite(getApplicationContext(), myApp.getGuidSessione(), myApp.getImpersonateUserId(), myApp.get_siteId(), myApp.getIsSecureConnection()));
							selectedSite.setExistAutomaticCounter(Utils.ExistAutomaticCounter(getApplicationContext(), myApp.getGuidSessione(), myApp.get_siteId(), myApp.getIsSecureConnection()));

							// GUI THREAD
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									outTitle.setText(myApp.get_siteName());
									// Dashboard and alarms buttons follow the site's flags; the
									// site-selection button is disabled because there is nothing
									// to choose.
									if (!selectedSite.isDashboardActive()) { mNavigationDrawerFragment.enableButtonDashboard(false); } else { mNavigationDrawerFragment.enableButtonDashboard(true); }
									if (!selectedSite.isAlarmsActive()) { mNavigationDrawerFragment.enableButtonAlarms(false); } else { mNavigationDrawerFragment.enableButtonAlarms(true); }
									mNavigationDrawerFragment.enableButtonSelSite(false);
									// Apportioning needs both a nonzero automatic-counter result
									// and a nonzero charge; a counter of 1 with charge 0 still
									// disables it.
									if (selectedSite.existAutomaticCounter() == 0 || selectedSite.get_cf().get_charge() == 0) { mNavigationDrawerFragment.enableButtonApportioning(false); }	else { mNavigationDrawerFragment.enableButtonApportioning(true); }
									loadSelectedView(viewTypeEnum.HOME);
									loadingOFF();
								}
							});
						} else if (!loadLastSite()) {
							// GUI THREAD
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									outTitle.setText(myApp.getResources().getString(R.string.title_sel_site));
									loadSelectedView(viewTypeEnum.SELSITE);
									loadingOFF();
								}
							});
						} 
					} catch (final Exception e) {
						// Any startup failure closes the dialog, finishes the activity and shows
						// the session-timeout toast.
						e.printStackTrace();
						// GUI THREAD: a failed start closes the screen, as a failed session check does
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadingOFF();
								finish();
								Toast.makeText(WebAppViewerActivity2.this, myApp.getResources().getString(R.string.session_timeout), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}).start();		
		} catch (Exception ex) {
			// Failures during view setup are only logged, and the activity keeps whatever was
			// configured before the exception.
			Log.e(_MyApplication.K_LOG, ex.getMessage());		
		}		
	}
		
	@SuppressWarnings("deprecation")
	private boolean loadLastSite() {
		boolean retval = false;

		if (!_MyApplication.getIsDEMO(getApplicationContext())) {
			try {
				if (!Utils.getPreference(getApplicationContext(), "pref_defaultSite", "FIRSTONLIST").equals("FIRSTONLIST")) {
				ArrayList<Classes.AvailableSite> listaSiti = Utils.GetSites(getApplicationContext(), myApp.getGuidSessione(), myApp.getImpersonateUserId(), myApp.getIsSecureConnection());

				// LAST_SITE is written by callFromJs under the same DEMO and pref_defaultSite
				// conditions checked here.
				int lastSite = Integer.parseInt(Utils.getPreference(getApplicationContext(), "LAST_SITE", "-1"));
				for (int i = 0; i < listaSiti.size(); i++) {
					Classes.AvailableSite ptItem = listaSiti.get(i);
					if (ptItem.getSiteId() == lastSite) {

						// ASSEGNO SITO A BEAN LOCALE
						selectedSite = ptItem;
						selectedSite.setCf(Utils.GetContractFunction(getApplicationContext(), myApp.getGuidSessione(), selectedSite.getSiteId(), myApp.getIsSecureConnection()));
						selectedSite.setSf(Utils.GetFeaturesForSite(getApplicationContext(), myApp.getGuidSessione(), myApp.getImpersonateUserId(), selectedSite.getSiteId(), myApp.getIsSecureConnection()));
						selectedSite.setExistAutomaticCounter(Utils.ExistAutomaticCounter(getApplicationContext(), myApp.getGuidSessione(), selectedSite.getSiteId(), myApp.getIsSecureConnection()));

						// GUI THREAD
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								outTitle.setText(selectedSite.getUbicazione());
								if (!selectedSite.isDashboardActive()) { mNavigationDrawerFragment.enableButtonDashboard(false); } else { mNavigationDrawerFragment.enableButtonDashboard(true); }
								if (!selectedSite.isAlarmsActive()) { mNavigationDrawerFragment.enableButtonAlarms(false); } else { mNavigationDrawerFragment.enableButtonAlarms(true); }
								if (selectedSite.existAutomaticCounter() == 0 || selectedSite.get_cf().get_charge() == 0) { mNavigationDrawerFragment.enableButtonApportioning(false); }	else { mNavigationDrawerFragment.enableButtonApportioning(true); }
								loadSelectedView(viewTypeEnum.HOME);
								loadingOFF();
							}
						});	

						retval = true;
						// Stops at the first site whose id matches.
						break;
					}
				}
			} 
			} catch (Exception e) {
				Log.e(_MyApplication.K_LOG, "loadLastSite: " + e.getMessage());
			}
		}
	
		return retval;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// CHECK SESSION INTEGRITY
		if (shouldExecuteOnResume) {
			// A valid session reloads selectedView, which also restores the page blanked in
			// onPause; an invalid one finishes the activity.
			new checkSessionAndDoTask().execute((Void) null);
		}
		else { shouldExecuteOnResume = true; }
	}

	@Override
	public void onPause() {
		super.onPause();

		WebView wv = (WebView) findViewById(R.id.webAppViewer);
		// Blanks the page while the activity is hidden; the next onResume reloads the last view
		// after the session check.
		wv.loadData("","text/html","utf-8");
	}
	@Override
	public void onBackPressed() {
		// Back never navigates inside the WebView. Yes finishes the activity, and No only closes
		// the dialog.
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage(myApp.getResources().getString(R.string.info_closeapp_msg))
		.setPositiveButton(myApp.getResources().getString(R.string.info_msg_SI), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
				return;
			}
		})
		.setNegativeButton(myApp.getResources().getString(R.string.info_msg_NO), null)
		.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// DO LOGOUT
		Logout();
	}
	
	/**
	 * The logout call runs on its own thread because it goes over the network. The finally block
	 * clears the admin flag and the session guid even when the call fails, after the guid has been
	 * sent.
	 */
	private void Logout() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// LOG OUT
					Utils.DoLogout(getApplicationContext(), myApp.getGuidSessione(), myApp.getIsSecureConnection());
				} catch (final Exception e) {
					Log.e(_MyApplication.K_LOG, e.getMessage());
				} finally {
					// RESET USER PRIVILEGES
					myApp.setIsUserAdmin(false);

					// CLEAR GUID SESSIONE
					myApp.setGuidSessione("");
				}
			}
		}).start();
	}
	
	// NAVIGATION DRAWER
	@Override
	public void onNavigationDrawerItemSelected(viewTypeEnum viewType) {
		// UPDATE THE MAIN CONTENT VIEW
		loadSelectedView(viewType);
	}
		
	/**
	 * The parameter shadows the field, hence this.selectedView. DASHBOARD, HOME, APPORTIONING and
	 * ALARMS need a site id above 0; otherwise they show an alert and leave the current view and
	 * bar as they are.
	 */
	private void loadSelectedView(viewTypeEnum selectedView)	{
		try {
			switch (selectedView)
			{
				case DASHBOARD:
					if (selectedSite.getSiteId() > 0) 
					{
						// BAR MENU
						outButTop.setTag(1);
						outButTop.setImageDrawable(getResources().getDrawable(R.drawable.menubutton));
						outButPermission.setVisibility(View.GONE);
						outButSearch.setVisibility(View.GONE);
						
				    	// LOAD HTML IN WEBVIEW
				    	loadSelectedHtml(myApp.get_intStorage_HTMLDashboard());
						
						// SET LAST VIEW
						this.selectedView = viewTypeEnum.DASHBOARD;					
					}
					else
					{
						// ERROR IF NO SITE IS SELECTED
						new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(myApp.getResources().getString(R.string.menu_home))
						.setMessage(myApp.getResources().getString(R.string.error_site_mandatory))
						.setNegativeButton(myApp.getResources().getString(R.string.info_msg_CANCEL), null)
						.show();
					}
					break;
				case SELSITE:
					// The site list is the only page view that needs no selected site.
					outTitle.setText(myApp.getResources().getString(R.string.title_sel_site));
					
					// BAR MENU
					outButTop.setTag(1);
					outButTop.setImageDrawable(getResources().getDrawable(R.drawable.menubutton));
					outButPermission.setVisibility(View.GONE);
					outButSearch.setVisibility(View.VISIBLE);
					
			    	// LOAD HTML IN WEBVIEW
			    	loadSelectedHtml(myApp.get_intStorage_HTMLSitelist());	
			    	
					// SET LAST VIEW
					this.selectedView = viewTypeEnum.SELSITE;
					break;
				case HOME:
					if (selectedSite.getSiteId() > 0) 
					{
						outTitle.setText(selectedSite.getUbicazione());
						
						// BAR MENU
						outButTop.setTag(1);
						outButTop.setImageDrawable(getResources().getDrawable(R.drawable.menubutton));
						outButPermission.setVisibility(View.GONE);
						outButSearch.setVisibility(View.VISIBLE);
						
				    	// LOAD HTML IN WEBVIEW
				    	loadSelectedHtml(myApp.get_intStorage_HTMLBlock());
						
						// SET LAST VIEW
						this.selectedView = viewTypeEnum.HOME;
					}
					else
					{
						// ERROR IF NO SITE IS SELECTED
						new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(myApp.getResources().getString(R.string.menu_home))
						.setMessage(myApp.getResources().getString(R.string.error_site_mandatory))
						.setNegativeButton(myApp.getResources().getString(R.string.info_msg_CANCEL), null)
						.show();
					}

					break;
				case APPORTIONING:						
					if (selectedSite.getSiteId() > 0)
					{
						outTitle.setText(myApp.getResources().getString(R.string.menu_apportioning));
						
						// BAR MENU
						outButTop.setTag(1);
						outButTop.setImageDrawable(getResources().getDrawable(R.drawable.menubutton));
						outButPermission.setVisibility(View.GONE);
						outButSearch.setVisibility(View.GONE);
						
						// LOAD HTML IN WEBVIEW
			    		loadSelectedHtml(myApp.get_intStorage_HTMLElectriccons());
						
						// SET LAST VIEW
						this.selectedView = viewTypeEnum.APPORTIONING;	
					}
					else
					{
						// ERROR IF NO SITE IS SELECTED
						new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(myApp.getResources().getString(R.string.menu_home))
						.setMessage(myApp.getResources().getString(R.string.error_site_mandatory))
						.setNegativeButton(myApp.getResources().getString(R.string.info_msg_CANCEL), null)
						.show();
					}
					break;
				case ALARMS:						
					if (selectedSite.getSiteId() > 0)
					{
						outTitle.setText(myApp.getResources().getString(R.string.menu_alarms));
						
						// BAR MENU
						outButTop.setTag(1);
						outButTop.setImageDrawable(getResources().getDrawable(R.drawable.menubutton));	
						outButPermission.setVisibility(View.GONE);
						outButSearch.setVisibility(View.GONE);
						
						// LOAD HTML IN WEBVIEW
			    		loadSelectedHtml(myApp.get_intStorage_HTMLAlarms());
						
						// SET LAST VIEW
						this.selectedView = viewTypeEnum.ALARMS;
					}
					else
					{
						// ERROR IF NO SITE IS SELECTED
						new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(myApp.getResources().getString(R.string.menu_home))
						.setMessage(myApp.getResources().getString(R.string.error_site_mandatory))
						.setNegativeButton(myApp.getResources().getString(R.string.info_msg_CANCEL), null)
						.show();
					}
					break;
				case CONTACTS:
					Utils.sendEmailHelp(this, myApp);		
					break;
				case LOGOUT:
					finish();
					break;
				case SETTINGS:
					// Settings opens as a separate activity; this page's view state stays as it
					// was.
					startActivity(new Intent(this, SettingsActivity.class));
					break;
				// PERMISSION and TIMER skip the site check and bar changes; their callers set the
				// title, buttons and tag before calling.
				case PERMISSION:
					// LOAD HTML IN WEBVIEW
		    		loadSelectedHtml(myApp.get_intStorage_HTMLPermission());
						
					// SET LAST VIEW
					this.selectedView = viewTypeEnum.PERMISSION;	
					break;
				case TIMER:
					// LOAD HTML IN WEBVIEW
		    		loadSelectedHtml(myApp.get_intStorage_HTMLTimer());
						
					// SET LAST VIEW
					this.selectedView = viewTypeEnum.TIMER;
					break;

			}

			// Logs this.selectedView, which is still the earlier view when the case did not change
			// it.
			Log.d(_MyApplication.K_LOG,"loadSelectedView: " + this.selectedView.toString());
		
		} catch (Exception e) {
			Log.e(_MyApplication.K_LOG, "loadSelectedView: " + e.getMessage());
		}
	}
	
	private void loadSelectedHtml(String keyHTML) {
		try {
			// GET PREFERENCES VALUES
			int pref_secs_senddatarefresh = Integer.parseInt(Utils.getPreference(getApplicationContext(), "pref_secstosenddata_text", _MyApplication.defaultSecsToSendData));
			int pref_secs_refresh_alarms = Integer.parseInt(Utils.getPreference(getApplicationContext(), "pref_secstorefresh_text", _MyApplication.defaultSecsToRefresh));
			
	    	// LOAD HTML IN WEBVIEW
	    	String html = keyHTML
	    	.replace("@USERNAMEUTENTE@", myApp.getImpersonateUserName())
	    	.replace("@IMPERSONATEDUSERID@", myApp.getImpersonateUserId())
			.replace("@GUIDUTENTE@", myApp.getGuidSessione())
	    	.replace("@ISPHONEADAPTED@", String.valueOf(Utils.isPhoneLayout(this)))
	    	.replace("@HTTP@", (myApp.getIsSecureConnection() ? "https" : "http"))
	    	.replace("@ORIENTATION@", (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT" : "LANDSCAPE"))
	    	.replace("@ISUSERADMIN@", (myApp.getIsUserAdmin() ? "true" : "false"))
	    	.replace("@IDSITE@", String.valueOf(selectedSite.getSiteId()))
	    	.replace("@IDMNET@", String.valueOf(selectedSite.get_mnetId()))
	    	.replace("@EC@", String.valueOf(selectedSite.get_numEc()))
	    	.replace("@IDGROUP@", String.valueOf(selectedSite.get_groupId()))
	    	.replace("@ISMOBILECALL@", String.valueOf(selectedSite.isMobileCall()))
	    	.replace("@ISMOBILE@", String.valueOf(true))
	    	.replace("@ISENERGY@", String.valueOf(selectedSite.get_cf().get_energy()))
	    	.replace("@WEEKCODEID@", String.valueOf(selectedSite.get_weekCodeId()))
	    	.replace("@WEEKCODE@", String.valueOf(selectedSite.get_weekCode()))
	    	.replace("@SECSTOSENDDATA@", String.valueOf(pref_secs_senddatarefresh * 1000))
	    	.replace("@SECSTOREFRESH@", String.valueOf(pref_secs_refresh_alarms * 1000));
	    	
	    	// The web app URL plus a trailing slash is the base, so relative resources in the
	    	// template resolve against the server.
	    	webview.loadDataWithBaseURL(_MyApplication.K_WSURL_URL_WEBAPP(getApplicationContext()) + "/", html, "text/html", "utf-8", null);

		} catch (Exception e) {
			Log.e(_MyApplication.K_LOG, "loadSelectedHtml: " + e.getMessage());
		}
	}
	
	// WEBVIEW EVENTS
	public class WebClientClass extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Closes the dialog that onPageStarted opened for this load.
			loadingOFF();

			// isMobileCall is a string compared case-insensitively; in this class it is set to
			// "true" only by the top button's case 3.
			if (selectedSite.isMobileCall().equalsIgnoreCase("true")) {
				webview.evaluateJavascript("javascript:loadGroupsFromRmi_Mobile(" + selectedSite.get_mnetId() + "," + selectedSite.get_numEc() + "," + selectedSite.get_groupId() + ");", null);
			
				// RESET
				selectedSite.setIsMobileCall("false");
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The URL is only used as log text.
			loadingON(url);
		}
	
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("APP://")) {
				try {	
					Intent in = new Intent(WebAppViewerActivity2.this, PopupActivity.class);
					Bundle b = new Bundle();
					b.putString("urlToOpen", url);
					in.putExtras(b);
					startActivity(in);				
				} catch (Exception e) {
					Log.e(_MyApplication.K_LOG, e.getMessage());
				}

				return true;
			}
			
			// For mailto links, replace removes every occurrence of the prefix, and what is left
			// becomes the only recipient in a send chooser.
			if (url.startsWith("mailto:")) { // Email sending goes this way.
				try {
					url = url.replace("mailto:", "");
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL, new String[] { url });
					startActivity(Intent.createChooser(i, ""));
				} catch (Exception e) {
					Log.e(_MyApplication.K_LOG, e.getMessage());
				}
				return true;
			}
			// Any other scheme is left for the WebView to load itself.
			return false;
		}
	}

	/**
	 * Console output is logged at error level, and alerts and confirms become native dialogs.
	 */
	final class MyWebChromeClient extends WebChromeClient {
	    @Override
	    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
	        Log.e("ChromeClient", "invoked: onConsoleMessage() - " + sourceID + ":" + lineNumber + " - " + message);
	        super.onConsoleMessage(message, lineNumber, sourceID);
	    }    

	    @Override
	    public boolean onConsoleMessage(ConsoleMessage cm) {
	        Log.e("ChromeClient", cm.message() + " -- From line "
	            + cm.lineNumber() + " of "
	            + cm.sourceId() );
	        // Returning true marks the message as handled by the app.
	        return true;
	    }

	    @Override
	    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
	        // The dialog cannot be cancelled, so only OK calls confirm, and the page's alert call
	        // waits until then.
	        new AlertDialog.Builder(activityContext)
	            .setMessage(message)
	            .setPositiveButton(android.R.string.ok,
	                new AlertDialog.OnClickListener() {
	                    public void onClick(DialogInterface dialog,
	                            int which) {
	                        result.confirm();
	                    }
	                })
	            .setCancelable(false)
	            .create()
	            .show();

	        // Returning true tells the WebView that the app shows the dialog and will resolve
	        // result itself.
	        return true;
	    };
	@Override
	    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
	        // The page waits for confirm() or cancel() from one of the two buttons; dismissing the
	        // dialog with back or an outside tap counts as cancel.
	        new AlertDialog.Builder(activityContext)
	            .setMessage(message)
	            .setPositiveButton(android.R.string.ok,
	                new AlertDialog.OnClickListener() {
	                    public void onClick(DialogInterface dialog,
	                    int which) {
	                        result.confirm();
	                    }
	                })
	            .setNegativeButton(android.R.string.cancel,
	                new AlertDialog.OnClickListener() {
	                public void onClick(DialogInterface dialog,
	                        int which) {
	                    result.cancel();
	                }
	            })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog) {
	                    result.cancel();
	                }
	            })
	            .create()
	            .show();

	        return true;
	    };

	}

	private void loadingOFF()	{
        // Skips the dialog call once the activity is finishing; the log line is written either
        // way.
        if (!isFinishing()) { 
        	_progDialog.dismiss(); 
        }

        Log.d(_MyApplication.K_LOG, "LOADING CLOSE");
	}
	
	private void loadingON(String msg)	{
        // Does not show the dialog on a finishing activity, such as after the language check in
        // onCreate has called finish.
        if (!isFinishing()) { 
        	_progDialog.show(); 
        }

        Log.d(_MyApplication.K_LOG, "LOADING " + msg);
	}
	
	/**
	 * Receives page messages. Each message is a prefix followed by a payload between the first <
	 * and the first >.
	 */
	public class WebAppInterface {
	    Context mContext;

	    WebAppInterface(Context c) {
	        mContext = c;
	    }
	
		@JavascriptInterface
	    public void callFromJs(String parameter) {
        	try {
        		if (parameter != null && parameter.startsWith("#MySelectedSite")) {
        			String jsonElement = parameter.substring(parameter.indexOf("<") + 1, parameter.indexOf(">"));
        			
        			String[] arrData = jsonElement.split("\\|");
        			int sid = Integer.parseInt(arrData[0]);
        			final String stitle = arrData[1];

        			// DATA CLASS
    				final Classes.ContractFunction cfObj = Utils.GetContractFunction(getApplicationContext(), myApp.getGuidSessione(), sid, myApp.getIsSecureConnection());
    				final ArrayList<Classes.SiteFeatures> sfObj = Utils.GetFeaturesForSite(getApplicationContext(), myApp.getGuidSessione(), myApp.getImpersonateUserId(), sid, myApp.getIsSecureConnection());
    				final int existAutomaticCounter = Utils.ExistAutomaticCounter(getApplicationContext(), myApp.getGuidSessione(), sid, myApp.getIsSecureConnection());
    				final int isUserAdmin = Utils.isUserAdmin(getApplicationContext(), myApp.getGuidSessione(), myApp.getImpersonateUserId(), sid, myApp.getIsSecureConnection());

        			selectedSite.setSiteId(sid);
        			selectedSite.setUbicazione(stitle);
        			selectedSite.setCf(cfObj);
        			selectedSite.setSf(sfObj);
        			selectedSite.setIsAdmin(isUserAdmin);
        			selectedSite.setExistAutomaticCounter(existAutomaticCounter);

        			// SAVE LAST SITE TO SHARED PREFERENCES
        			if (!_MyApplication.getIsDEMO(getApplicationContext()) && !Utils.getPreference(getApplicationContext(), "pref_defaultSite", "FIRSTONLIST").equals("FIRSTONLIST")) {
        				Utils.setPreference(getApplicationContext(), "LAST_SITE", sid);
        			} 
        			
        			// GUI THREAD
        			runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				
        				outTitle.setText(stitle);
        				if (!selectedSite.isDashboardActive()) { mNavigationDrawerFragment.enableButtonDashboard(false); } else { mNavigationDrawerFragment.enableButtonDashboard(true); }
        				if (!selectedSite.isAlarmsActive()) { mNavigationDrawerFragment.enableButtonAlarms(false); } else { mNavigationDrawerFragment.enableButtonAlarms(true); }
        				if (selectedSite.existAutomaticCounter() == 0 || selectedSite.get_cf().get_charge() == 0) { mNavigationDrawerFragment.enableButtonApportioning(false); }	else { mNavigationDrawerFragment.enableButtonApportioning(true); }
        				// HOME loads the block page for the new site; the drawer buttons are
        				// updated first from the fresh flags.
        				loadSelectedView(viewTypeEnum.HOME);
        			}
        			});
        		} else if (parameter != null && parameter.startsWith("#MyGroup")) {
                	// The payload is a JSON array of Name and Val pairs. For example,
                	// [{"Name":"groupid","Val":7}] sets the group id to 7. Unknown names are
                	// ignored, and rows before a bad one stay applied.
                	String jsonElement = parameter.substring(parameter.indexOf("<") + 1, parameter.indexOf(">"));
        						
                	JSONArray jsonArray = new JSONArray(jsonElement);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonRow = jsonArray.getJSONObject(i);
                        
                        // GET PROPERTIES
                        if (jsonRow.getString("Name").equals("mnetid")) selectedSite.setMnetId(jsonRow.getInt("Val"));
                        if (jsonRow.getString("Name").equals("numEc")) selectedSite.setNumEc(jsonRow.getInt("Val"));
                        if (jsonRow.getString("Name").equals("groupid")) selectedSite.setGroupId(jsonRow.getInt("Val"));
                        if (jsonRow.getString("Name").equals("groupName")) selectedSite.setGroupName(jsonRow.getString("Val"));
                    }
                    
                    // GUI THREAD
        			runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				outTitle.setText(selectedSite.get_groupName());
        					
        				// On phones tag 2 lets the top button return to the site and toggle the
        				// page sidebar; larger layouts keep the current tag.
        				if (Utils.isPhoneLayout(WebAppViewerActivity2.this)) 
        				{
        					outButTop.setTag(2);
        					outButTop.setImageDrawable(getResources().getDrawable(R.drawable.backbutton));	
        					outButSearch.setVisibility(View.GONE);
        				} 
        				else 
        				{
        					outButSearch.setVisibility(View.VISIBLE);
        				}
        					
        				// The permission button appears only when the admin value fetched for the
        				// site in #MySelectedSite is 1.
        				if (selectedSite.isAdmin() == 1) {
        					outButPermission.setVisibility(View.VISIBLE);
        				} else {
        					outButPermission.setVisibility(View.GONE);
        				}
        			}
        			});	
        		} else if (parameter != null && parameter.startsWith("#MyTimer")) {
        			// Payload is weekCodeId|weekCode; for example <4|ABC> sets id 4 and code ABC.
        			// Both are stored before the TIMER page loads, so its tokens are filled with
        			// them.
        			String jsonElement = parameter.substring(parameter.indexOf("<") + 1, parameter.indexOf(">"));
        			
        			String[] arrData = jsonElement.split("\\|");
        			final String weekCodeId = arrData[0];
        			final String weekCode = arrData[1];
        			
            		selectedSite.setWeekCodeId(Integer.parseInt(weekCodeId));
            		selectedSite.setWeekCode(weekCode);
            		
        			// GUI THREAD
        			runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				outTitle.setText(selectedSite.get_groupName());
    					
    					outButPermission.setVisibility(View.GONE);
    					outButSearch.setVisibility(View.GONE);
    					
    					// Tag 3 makes the back button reload the block page and return to the
    					// group.
    					outButTop.setTag(3);
    					outButTop.setImageDrawable(getResources().getDrawable(R.drawable.backbutton));

    					loadSelectedView(viewTypeEnum.TIMER);
        			}
        			});	      

        		} 
        	} catch (final Exception e) {
        		// A payload without >, with too few | fields or with a non-numeric number throws
        		// here and is only logged.
        		Log.e(_MyApplication.K_LOG, e.getMessage());
        	}
	    }
	}
	
	public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Stores the section number in the fragment's arguments; onCreateView does not read it.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the view to container
            // itself.
            View rootView = inflater.inflate(R.layout.fragment_webappviewer2, container, false);
            return rootView;
        }
    }
	
	/**
	 * doInBackground makes the network session check, and onPostExecute runs on the UI thread.
	 */
	public class checkSessionAndDoTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return Utils.getIsValidSession(getApplicationContext(), myApp.getGuidSessione(), myApp.getIsSecureConnection());
			} catch (Throwable t) {
				// Any error, including a Throwable from the network call, counts as an invalid
				// session, so the activity finishes.
				return false;
			}
		}

		protected void onPostExecute(Boolean isValidSession) {
			if (isValidSession) { 
				loadSelectedView(selectedView); 
			} else {
				// EXIT APPLICATION
				finish();
				Toast.makeText(WebAppViewerActivity2.this, myApp.getResources().getString(R.string.session_timeout), Toast.LENGTH_LONG).show();
			}
		}
	}
}
