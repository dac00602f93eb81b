/*
 * Lets the signed-in user edit their surname and name. onCreateView fills two fields from the
 * _MyApplication session and wires the Save button to start an UpdateUserDataTask with the typed
 * text. The task calls Utils.UpdateUserData on a background thread with the session's guid,
 * impersonated user id and connection flag. Only on a positive result does it write the new values
 * back into the session, and then a toast reports success or failure.
 */
package it.lorlalin.RMI.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import it.lorlalin.RMI.R;
import it.lorlalin.RMI.Utils;
import it.lorlalin.RMI._MyApplication;

/**
 * User data: the surname and name of the signed-in user, saved with Utils.UpdateUserData.
 */
public class FragmentAnagraphic extends Fragment {

    /**
     * Set in onCreateView before the Save listener exists, so every task that reads session values
     * from it, or uses it as the toast context, finds it set.
     */
    private _MyApplication myApp;
    private EditText txtSurname;
    private EditText txtName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_anagraphic, container, false);
        myApp = (_MyApplication) getActivity().getApplication();

        txtSurname = (EditText) view.findViewById(R.id.txtSurname);
        txtName = (EditText) view.findViewById(R.id.txtName);
        txtSurname.setText(myApp.get_userSurname());
        txtName.setText(myApp.get_userName());

        view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time and copied into the task, so edits made while the
                // call runs change neither what is sent nor what goes into the session.
                new UpdateUserDataTask(txtSurname.getText().toString(), txtName.getText().toString()).execute();
            }
        });
        return view;
    }

    // The service call runs off the UI thread; the session takes the new values once it succeeds.
    private class UpdateUserDataTask extends AsyncTask<Void, Void, Integer> {
        private final String surname;
        private final String name;

        UpdateUserDataTask(String surname, String name) {
            this.surname = surname;
            this.name = name;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                return Utils.UpdateUserData(myApp, myApp.getGuidSessione(), myApp.getImpersonateUserId(), surname, name, myApp.getIsSecureConnection());
            } catch (Exception ex) {
                Log.e(_MyApplication.K_LOG, "UpdateUserData: " + ex.getMessage());
                // Any exception is logged and mapped to 0, which onPostExecute handles like a
                // refusal: the session is left as it was and the failure toast is shown.
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A result of 1 writes both values into the session; 0 or a negative count leaves the
            // old ones, so the fields and the session can differ until a later successful save.
            if (result > 0) {
                myApp.set_userSurname(surname);
                myApp.set_userName(name);
            }
            // The application context stays valid even if the fragment has been detached by the
            // time the task finishes.
            Toast.makeText(myApp, result > 0 ? R.string.msg_saved : R.string.msg_request_failed, Toast.LENGTH_LONG).show();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
