/*
 * Disables the signed-in account, but only after a confirmation. The Disable button opens an
 * AlertDialog, and only its positive button starts a DisableAccountTask. That task calls
 * Utils.DisableUserAccount off the UI thread with the session's guid, impersonated user id, site
 * id, language and connection flag, and a toast shows the outcome. The session held in
 * _MyApplication is not changed here.
 */
package it.lorlalin.RMI.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import it.lorlalin.RMI.R;
import it.lorlalin.RMI.Utils;
import it.lorlalin.RMI._MyApplication;

/**
 * Account disable: after a confirmation, Utils.DisableUserAccount with the session's site id and
 * language.
 */
public class FragmentDisableAccount extends Fragment {

    private _MyApplication myApp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_disable_account, container, false);
        // Always set before any task runs, because a task can only start from the dialog that the
        // click listener below opens.
        myApp = (_MyApplication) getActivity().getApplication();

        view.findViewById(R.id.btnDisable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent when the button is pressed; the request waits for the dialog's
                // positive button.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.menu_accountDisable))
                        .setMessage(getString(R.string.msg_disable_confirm))
                        .setPositiveButton(getString(R.string.info_msg_SI), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new DisableAccountTask().execute();
                            }
                        })
                        .setNegativeButton(getString(R.string.info_msg_NO), null)
                        .show();
            }
        });
        return view;
    }

    private class DisableAccountTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                return Utils.DisableUserAccount(myApp, myApp.getGuidSessione(), myApp.getImpersonateUserId(), myApp.get_siteId(), myApp.getLanguage(), myApp.getIsSecureConnection());
            } catch (Exception ex) {
                Log.e(_MyApplication.K_LOG, "DisableUserAccount: " + ex.getMessage());
                // A thrown exception is logged and turned into 0, so it gives the same failure
                // toast as a refusal from the service.
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only a positive count counts as disabled; the fragment does nothing more after that,
            // such as signing out or leaving the screen.
            Toast.makeText(myApp, result > 0 ? R.string.msg_account_disabled : R.string.msg_request_failed, Toast.LENGTH_LONG).show();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
