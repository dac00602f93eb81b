/*
 * Shows one account pane on its own screen. The pane is picked by the integer extra
 * "SELECTED_FRAGMENT": 0 for user data, 1 for password change, 2 for disabling the account, and
 * any other value, including a missing extra, for user data. The fragment is added only on first
 * creation. A recreated activity keeps the fragment that the FragmentManager restores.
 */
package it.lorlalin.RMI.activity;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;

import it.lorlalin.RMI.R;
import it.lorlalin.RMI.Utils;
import it.lorlalin.RMI._MyApplication;

/**
 * An activity representing a single Account detail screen. This
 * activity is only used on handset devices. On tablet-size devices,
 * item details are presented side-by-side with a list of items
 * in a {@link AccountListActivity}.
 */
public class AccountDetailActivity extends FragmentActivity
    implements FragmentAnagraphic.OnFragmentInteractionListener,
                FragmentPasswordChange.OnFragmentInteractionListener,
                FragmentDisableAccount.OnFragmentInteractionListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView. Requesting a window feature after the content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Phones are locked to portrait. Larger layouts follow the sensor within landscape.
        if(Utils.isPhoneLayout(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        try{

            setContentView(R.layout.activity_account_detail);

            // On recreation the FragmentManager has already restored the pane, and adding it again
            // would stack a second copy in the container.
            if (savedInstanceState == null) {
                // The default of -1 applies when no extra was sent, and falls through to the
                // default branch.
                int which = getIntent().getIntExtra("SELECTED_FRAGMENT", -1);
                switch (which) {
                    case 0:
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.item_detail_container, new FragmentAnagraphic()).commit();
                        break;
                    case 1:
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.item_detail_container, new FragmentPasswordChange()).commit();
                        break;
                    case 2:
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.item_detail_container, new FragmentDisableAccount()).commit();
                        break;
                    default:
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.item_detail_container, new FragmentAnagraphic()).commit();
                        break;
                }
            }

        }
        catch (Exception ex)
        {
            // Any failure during layout or fragment setup is logged and not rethrown, so the
            // activity stays open.
            Log.e(_MyApplication.K_LOG, ex.getMessage());
        }

    }

    /**
     * Needed by the three fragment listener interfaces. Interactions are ignored.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
