/*
 * Builds a navigation menu of eight rows, each a clickable LinearLayout with its own TextView
 * label, and turns taps on those rows into calls on the host activity. Each tap closes the drawer
 * if one has been set up, then passes a WebAppViewerActivity2.viewTypeEnum value to
 * NavigationDrawerCallbacks. The order of calls matters: onAttach checks that the activity
 * implements the callback and stores it, onCreateView finds the rows and attaches their listeners,
 * and setUp supplies the DrawerLayout and the drawer's container view. The enableButton methods
 * switch a single row on or off and work only once onCreateView has run.
 */
package it.lorlalin.RMI;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.lorlalin.RMI.activity.WebAppViewerActivity2;

public class NavigationDrawerFragment extends Fragment {

	/**
	 * Set in onAttach and cleared in onDetach. The click handlers call it without a null check, so
	 * they work only while the fragment is attached.
	 */
	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Stays null until setUp runs. The click handlers and isDrawerOpen check for null, but
	 * openDrawer does not, so openDrawer must not be called before setUp.
	 */
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
    
    private LinearLayout llDashboard;
    private LinearLayout llSelSite;
    private LinearLayout llManSite;
    private LinearLayout llApportioning;
    private LinearLayout llAlarms;
    private LinearLayout llContacts;
    private LinearLayout llLogout;
    private LinearLayout llSettings;

    private TextView txtDashboard;
    private TextView txtSelSite;
    private TextView txtManSite;
    private TextView txtApportioning;
    private TextView txtAlarms;
    private TextView txtContacts;
    private TextView txtLogout;
    private TextView txtSettings;
	
	public NavigationDrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false as attachToRoot leaves it to the fragment framework to add the returned
		// view to the container. The cast means the root of the layout must be a LinearLayout, and
		// each cast below means that id must exist with that view type.
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		
	    llDashboard = (LinearLayout)view.findViewById(R.id.llDashboard);
	    llSelSite = (LinearLayout)view.findViewById(R.id.llSelSite);
	    llManSite = (LinearLayout)view.findViewById(R.id.llManSite);
	    llApportioning = (LinearLayout)view.findViewById(R.id.llApportioning);
	    llAlarms = (LinearLayout)view.findViewById(R.id.llAlarms);
	    llContacts = (LinearLayout)view.findViewById(R.id.llContacts);
	    llLogout = (LinearLayout)view.findViewById(R.id.llLogout);
	    llSettings = (LinearLayout)view.findViewById(R.id.llSettings);
	    
	    txtDashboard = (TextView)view.findViewById(R.id.txtDashboard);
	    txtSelSite = (TextView)view.findViewById(R.id.txtSelSite);
	    txtManSite = (TextView)view.findViewById(R.id.txtManSite);
	    txtApportioning = (TextView)view.findViewById(R.id.txtApportioning);
	    txtAlarms = (TextView)view.findViewById(R.id.txtAlarms);
	    txtContacts = (TextView)view.findViewById(R.id.txtContacts);
	    txtLogout = (TextView)view.findViewById(R.id.txtLogout);
	    txtSettings = (TextView)view.findViewById(R.id.txtSettings);
	    
	    // Every row handler follows the same steps: close the drawer if it is set up, then report
	    // the row's view type to the host activity.
	    llDashboard.setOnClickListener(new View.OnClickListener()
	    {   public void onClick(View v)
	        { 
	        	if (mDrawerLayout != null)
	    		{
	        		mDrawerLayout.closeDrawer(mFragmentContainerView);
	    		}
	        	
			    mCallbacks.onNavigationDrawerItemSelected(WebAppViewerActivity2.viewTypeEnum.DASHBOARD);
	        }
	    });
	    
	    llSelSite.setOnClickListener(new View.OnClickListener()
	    {   public void onClick(View v)
	        { 
	        	if (mDrawerLayout != null)
	    		{
	        		mDrawerLayout.closeDrawer(mFragmentContainerView);
	    		}
	        	
			    mCallbacks.onNavigationDrawerItemSelected(WebAppViewerActivity2.viewTypeEnum.SELSITE);
	        }
	    });
	    
	    llManSite.setOnClickListener(new View.OnClickListener()
	    {   public void onClick(View v)
	        { 
	        	if (mDrawerLayout != null)
	    		{
	        		mDrawerLayout.closeDrawer(mFragmentContainerView);
	    		}
	        	
			    // This row reports HOME, not a value named after the row, so host code must handle
			    // HOME to react to it.
			    mCallbacks.onNavigationDrawerItemSelected(WebAppViewerActivity2.viewTypeEnum.HOME);
	        }
	    });
	    
	    llApportioning.setOnClickListener(new View.OnClickListener()
	    {   public void onClick(View v)
	        { 
	        	if (mDrawerLayout != null)
	    		{
	        		mDrawerLayout.closeDrawer(mFragmentContainerView);
	    		}
	        	
			    mCallbacks.onNavigationDrawerItemSelected(WebAppViewerActivity2.viewTypeEnum.APPORTIONING);
	        }
	    });
	    
	    llAlarms.setOnClickListener(new View.OnClickListener()
	    {   public void onClick(View v)
	        { 
	        	if (mDrawerLayout != null)
	    		{
	        		mDrawerLayout.closeDrawer(mFragmentContainerView);
	    		}
	        	
			    mCallbacks.onNavigationDrawerItemSelected(WebAppViewerActivity2.viewTypeEnum.ALARMS);
	        }
	    });
	    
	    
	    llContacts.setOnClickListener(new View.OnClickListener()
	    {   public void onClick(View v)
	        { 
	        	if (mDrawerLayout != null)
	    		{
	        		mDrawerLayout.closeDrawer(mFragmentContainerView);
	    		}
	        	
			    mCallbacks.onNavigationDrawerItemSelected(WebAppViewerActivity2.viewTypeEnum.CONTACTS);
	        }
	    });
	    
	    
	    llLogout.setOnClickListener(new View.OnClickListener()
	    {   public void onClick(View v)
	        { 
	        	if (mDrawerLayout != null)
	    		{
	        		mDrawerLayout.closeDrawer(mFragmentContainerView);
	    		}
	        	
			    mCallbacks.onNavigationDrawerItemSelected(WebAppViewerActivity2.viewTypeEnum.LOGOUT);
	        }
	    });
	    
	    llSettings.setOnClickListener(new View.OnClickListener()
	    {   public void onClick(View v)
	        { 
	        	if (mDrawerLayout != null)
	    		{
	        		mDrawerLayout.closeDrawer(mFragmentContainerView);
	    		}
	        	
			    mCallbacks.onNavigationDrawerItemSelected(WebAppViewerActivity2.viewTypeEnum.SETTINGS);
	        }
	    });

		
		return view;
	}
	
    /**
     * Changes the row container and its label together. A disabled View does not deliver clicks to
     * its listener, so the handler set in onCreateView stops firing. The text turns GRAY when
     * disabled and #505058 when enabled, replacing any colour set in the layout. Calling this
     * before onCreateView throws, because the fields are still null.
     */
    public void enableButtonDashboard(boolean enable)
    {
    	llDashboard.setEnabled(enable);
		txtDashboard.setEnabled(enable);
		if(!enable)
			txtDashboard.setTextColor(Color.GRAY);
		else 
			txtDashboard.setTextColor(Color.parseColor("#505058")); 
    }
    
    /**
     * Works like enableButtonDashboard, for the site selection row.
     */
    public void enableButtonSelSite(boolean enable)
    {
    	llSelSite.setEnabled(enable);
    	txtSelSite.setEnabled(enable);
    	if(!enable)
			txtSelSite.setTextColor(Color.GRAY);
		else 
			txtSelSite.setTextColor(Color.parseColor("#505058")); 
    }
    
    public void enableButtonManSite(boolean enable)
    {
    	llManSite.setEnabled(enable);
		txtManSite.setEnabled(enable);
    	if(!enable)
			txtManSite.setTextColor(Color.GRAY);
		else 
			txtManSite.setTextColor(Color.parseColor("#505058")); 
    }
    
    /**
     * Works like enableButtonDashboard, for the apportioning row.
     */
    public void enableButtonApportioning(boolean enable)
    {
    	llApportioning.setEnabled(enable);
		txtApportioning.setEnabled(enable);
    	if(!enable)
			txtApportioning.setTextColor(Color.GRAY);
		else 
			txtApportioning.setTextColor(Color.parseColor("#505058")); 
    }
    
    public void enableButtonAlarms(boolean enable)
    {
    	llAlarms.setEnabled(enable);
		txtAlarms.setEnabled(enable);
    	if(!enable)
			txtAlarms.setTextColor(Color.GRAY);
		else 
			txtAlarms.setTextColor(Color.parseColor("#505058")); 
    }
    
    public void enableButtonContacts(boolean enable)
    {
    	llContacts.setEnabled(enable);
		txtContacts.setEnabled(enable);
    	if(!enable)
			txtContacts.setTextColor(Color.GRAY);
		else 
			txtContacts.setTextColor(Color.parseColor("#505058")); 
    }
    
    /**
     * Works like enableButtonDashboard, for the logout row. Once it is disabled, the LOGOUT
     * callback cannot be triggered from the menu.
     */
    public void enableButtonLogout(boolean enable)
    {
    	llLogout.setEnabled(enable);
		txtLogout.setEnabled(enable);
    	if(!enable)
			txtLogout.setTextColor(Color.GRAY);
		else 
			txtLogout.setTextColor(Color.parseColor("#505058")); 
    }
    
    /**
     * Works like enableButtonDashboard, for the settings row.
     */
    public void enableButtonSettings(boolean enable)
    {
    	llSettings.setEnabled(enable);
		txtSettings.setEnabled(enable);
    	if(!enable)
			txtSettings.setTextColor(Color.GRAY);
		else 
			txtSettings.setTextColor(Color.parseColor("#505058")); 
    }

	/**
	 * The lock mode set in setUp only blocks user gestures, so this programmatic open still works.
	 * It is the only way the drawer opens.
	 */
	public void openDrawer()
	{
		mDrawerLayout.openDrawer(mFragmentContainerView);
	}
	
	/**
	 * Returns false before setUp, because mDrawerLayout is then null.
	 */
	public boolean isDrawerOpen()
	{
		return (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView));
	}
    
    /**
     * Looks up fragmentId in the activity's view hierarchy, so the activity's content view must
     * already contain that id. Locking the drawer closed stops the user from swiping it open.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // Stop the drawer from moving
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Fails fast with a clearer message if the host activity does not implement
     * NavigationDrawerCallbacks, instead of failing later on the first click.
     */
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference keeps the fragment from holding the activity after detach. Any
		// click arriving after this would fail on the null callback.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		if (mDrawerToggle != null) {
			// Passes the new configuration on only when a toggle exists.
			mDrawerToggle.onConfigurationChanged(newConfig);	
		}
	}

	/**
	 * The host activity implements this to learn which view type the user picked from the menu.
	 */
	public static interface NavigationDrawerCallbacks {
		public void onNavigationDrawerItemSelected(WebAppViewerActivity2.viewTypeEnum activeViewId);
	}
}
