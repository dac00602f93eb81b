/*
 * Shows the account menu with three buttons, for user data, password change and account disable,
 * plus links to terms of use, privacy and cookie pages. Two-pane mode is detected from the layout:
 * if it has a detail container, each button swaps a fragment into it. Otherwise the button starts
 * AccountDetailActivity with the index that activity's switch expects. The user name and role
 * labels come from the shared _MyApplication state. The role also picks which terms page is
 * opened.
 */
package it.lorlalin.RMI.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import it.lorlalin.RMI.CustomButton;
import it.lorlalin.RMI.R;
import it.lorlalin.RMI.Utils;
import it.lorlalin.RMI._MyApplication;

/**
 * An activity representing a list of Items. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link AccountDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 */
public class AccountListActivity extends FragmentActivity
        implements FragmentAnagraphic.OnFragmentInteractionListener,
        FragmentPasswordChange.OnFragmentInteractionListener,
        FragmentDisableAccount.OnFragmentInteractionListener {

    /**
     * Set in onCreate. The click handlers read the session name, role and language through it.
     */
    private _MyApplication myApp;

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(Utils.isPhoneLayout(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        try {
            // Works only because the manifest's application class is _MyApplication. Otherwise the
            // cast throws and the catch below logs it.
            myApp = ((_MyApplication) getApplication());

            setContentView(R.layout.activity_account_list);

            // mTwoPane keeps its default of false when the container is absent.
            if (findViewById(R.id.item_detail_container) != null) {
                // The detail container view will be present only in the
                // large-screen layouts.
                // If this view is present, then the
                // activity should be in two-pane mode.
                mTwoPane = true;
            }

            // Closing this activity returns to whatever screen started it.
            ImageView btnBack= (ImageView ) findViewById(R.id.btnBack);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });


            // CustomButton wraps the view with this id. The label and image are set on child views
            // inside it.
            CustomButton btnAnagraphic = new CustomButton(this, R.id.btnAnagraphic);
            btnAnagraphic.setText(R.id.btnLbl, getString(R.string.menu_userdata));
            btnAnagraphic.setImageResource(R.id.btnImage, R.drawable.user_menu);
            btnAnagraphic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // replace, not add, so each click leaves just one pane in the container.
                    if (mTwoPane) {
                        //load fragment
                        FragmentAnagraphic fragment = new FragmentAnagraphic();
                        getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, fragment).commit();
                    } else {
                        Context context = view.getContext();
                        Intent intent = new Intent(context, AccountDetailActivity.class);
                        // Index 0 matches the user-data case in AccountDetailActivity's switch.
                        intent.putExtra("SELECTED_FRAGMENT", 0);
                        context.startActivity(intent);
                    }
                }
            });

            CustomButton btnPasswordChange = new CustomButton(this, R.id.btnPasswordChange);
            btnPasswordChange.setText(R.id.btnLbl, getString(R.string.menu_changepwd));
            btnPasswordChange.setImageResource(R.id.btnImage, R.drawable.key);
            btnPasswordChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mTwoPane) {
                        //load fragment
                        FragmentPasswordChange fragment = new FragmentPasswordChange();
                        getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, fragment).commit();
                    } else {
                        Context context = view.getContext();
                        Intent intent = new Intent(context, AccountDetailActivity.class);
                        // Index 1 matches the password-change case in AccountDetailActivity's
                        // switch.
                        intent.putExtra("SELECTED_FRAGMENT", 1);
                        context.startActivity(intent);
                    }
                }
            });

            CustomButton btnDisableAccount = new CustomButton(this, R.id.btnDisableAccount);
            btnDisableAccount.setText(R.id.btnLbl, getString(R.string.menu_accountDisable));
            btnDisableAccount.setImageResource(R.id.btnImage, R.drawable.info);
            btnDisableAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mTwoPane) {
                        //load fragment
                        FragmentDisableAccount fragment = new FragmentDisableAccount();
                        getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, fragment).commit();
                    } else {
                        Context context = view.getContext();
                        Intent intent = new Intent(context, AccountDetailActivity.class);
                        // Index 2 matches the disable-account case in AccountDetailActivity's
                        // switch.
                        intent.putExtra("SELECTED_FRAGMENT", 2);
                        context.startActivity(intent);
                    }
                }
            });


            ((TextView) findViewById(R.id.lblUser)).setText(myApp.getImpersonateUserName());
            ((TextView) findViewById(R.id.lblRole)).setText(myApp.get_userRole());

            findViewById(R.id.btnUseCondition).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any role other than USER or MANAGER is sent as MANAGER. For example, "admin"
                    // becomes "ADMIN", which then becomes "MANAGER".
                    String role = myApp.get_userRole().toUpperCase();
                    if(!role.equals("USER") && !role.equals("MANAGER"))
                        role = "MANAGER";
                    Utils.getUseCondition(AccountListActivity.this, myApp.getLanguage(), role, _MyApplication.urlcondizioniUso);
                }
            });

            findViewById(R.id.btnPrivacy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The page is chosen by the session language stored in _MyApplication.
                    Utils.getPrivacyPolicy(AccountListActivity.this, myApp.getLanguage());
                }
            });

            findViewById(R.id.btnCookie).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Like the privacy link, the page is chosen by the session language.
                    Utils.getCookiePolicy(AccountListActivity.this, myApp.getLanguage());
                }
            });

            // In two-pane mode the user-data pane is shown first. This matches
            // AccountDetailActivity's default. A recreated screen keeps the pane it restored.
            if (mTwoPane && savedInstanceState == null) {
                //load fragment
                FragmentAnagraphic fragment = new FragmentAnagraphic();
                // Uses add rather than replace because the container is still empty on first
                // creation.
                getSupportFragmentManager().beginTransaction().add(R.id.item_detail_container, fragment).commit();
            }

        }
        catch (Exception ex)
        {
            // A failure anywhere in setup, including a missing view, is logged. Listeners attached
            // before the failure stay in place.
            Log.e(_MyApplication.K_LOG, ex.getMessage());
        }

    }

    /**
     * Required by the fragment listener interfaces. Fragment interactions are not handled.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

}
