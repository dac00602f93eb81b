/*
 * Changes the password in two stages. The click handler first checks the new password with
 * Utils.isValidPassword; on failure it marks the field and focuses it without sending anything.
 * Otherwise a ChangePasswordTask sends the old and new passwords to Utils.ChangeUserPassword off
 * the UI thread. The result is read three ways, each giving its own toast: null for a call that
 * threw, positive for changed, and anything else for a wrong old password.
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
 * Password change: a new password that fails Utils.isValidPassword is refused before any call;
 * otherwise Utils.ChangeUserPassword, whose result tells whether the old password was right.
 */
public class FragmentPasswordChange extends Fragment {

    private _MyApplication myApp;
    private EditText txtOldPassword;
    private EditText txtNewPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_change, container, false);
        myApp = (_MyApplication) getActivity().getApplication();

        txtOldPassword = (EditText) view.findViewById(R.id.txtOldPassword);
        txtNewPassword = (EditText) view.findViewById(R.id.txtNewPassword);

        view.findViewById(R.id.btnChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the new password is checked here; the old one is sent exactly as typed,
                // even when empty, and the service judges it.
                String newPwd = txtNewPassword.getText().toString();
                if (!Utils.isValidPassword(newPwd)) {
                    txtNewPassword.setError(getString(R.string.error_invalid_password));
                    txtNewPassword.requestFocus();
                    // Returning before the task is created means a weak new password never reaches
                    // the service, and the old-password field keeps its text.
                    return;
                }
                // Both strings are taken at click time, so later edits do not affect the running
                // request.
                new ChangePasswordTask(txtOldPassword.getText().toString(), newPwd).execute();
            }
        });
        return view;
    }

    private class ChangePasswordTask extends AsyncTask<Void, Void, Integer> {
        private final String oldPwd;
        private final String newPwd;

        ChangePasswordTask(String oldPwd, String newPwd) {
            this.oldPwd = oldPwd;
            this.newPwd = newPwd;
        }

        // null when the call itself failed, 0 when the service refused the old password
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                return Utils.ChangeUserPassword(myApp, myApp.getGuidSessione(), myApp.getImpersonateUserId(), oldPwd, newPwd, myApp.getIsSecureConnection());
            } catch (Exception ex) {
                Log.e(_MyApplication.K_LOG, "ChangeUserPassword: " + ex.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The default covers a null result; the null check has to come first, because unboxing
            // null in result > 0 would throw a NullPointerException.
            int message = R.string.msg_request_failed;
            // For example: null gives request failed, 1 gives password changed, and 0 or a
            // negative value gives the incorrect-password message.
            if (result != null) message = result > 0 ? R.string.msg_password_changed : R.string.error_incorrect_password;
            Toast.makeText(myApp, message, Toast.LENGTH_LONG).show();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
