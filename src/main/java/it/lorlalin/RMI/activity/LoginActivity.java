/*
 * Drives the login screen and prepares the app's offline web content. onCreate reads the device
 * language, loads localized strings into the shared _MyApplication object, fills the form from
 * saved or demo credentials and wires the buttons. attemptLogin checks that both fields are
 * non-empty and starts UserLoginTask. In the background the task probes the web service over
 * HTTPS, calls Utils.DoLogin and runs saveHTMLinStorage to download or restore HTML templates and
 * static files. onPostExecute then copies the session data from the JSON reply into
 * _MyApplication, loads the templates with their placeholders replaced and opens
 * WebAppViewerActivity2. mAuthTask allows only one login at a time, and showProgress switches
 * between the form and the status view.
 */
package it.lorlalin.RMI.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.lorlalin.RMI.R;
import it.lorlalin.RMI.Utils;
import it.lorlalin.RMI._MyApplication;
import it.lorlalin.RMI.resources.XmlStringResourcesParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Activity whose fields are shared between the UI thread and UserLoginTask's background work,
 * which reads mUsernameView, _language and _languageReplace.
 */
public class LoginActivity extends Activity {

	// Values for email and password at the time of the login attempt.
	private String mEmail;
	private String mPassword;

	// UI references.
	private EditText mUsernameView;
	private EditText mPasswordView;
	private View mLoginFormView;
	private View mLoginBottomBarView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;

	private _MyApplication myApp;

	/**
	 * Suffix put into every template file name through String.format. It is empty, or "-" followed
	 * by the CONST_LINGUA string resource.
	 */
	private String _languageReplace = "";
	/**
	 * Lowercased device language code. It falls back to "en" if reading the locale throws, and is
	 * compared with the "pref_last_lang" preference to detect a language change.
	 */
	private String _language = "";

	private ToggleButton tbDemo;
	private ToggleButton tbKeepLogin;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

	    try {
	    	// Lowercasing uses the default locale's rules. Any exception leaves the fixed fallback
	    	// below.
	    	_language = Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault());
	    } catch (Exception ex) {
	    	_language = "en";
	    }
		
		myApp = (_MyApplication) getApplication();
		myApp.setLanguage(_language);
		// The string parser is built for the current language before any layout text is set.
		// saveHTMLinStorage builds it again after a complete content update.
		myApp.setStringResources(new XmlStringResourcesParser(myApp.getApplicationContext(), _language));
				
		setContentView(R.layout.activity_login);
		
		// fissa l'orientamento dello schermo in portrait se è un telefono, altrimenti in landscape
		if (Utils.isPhoneLayout(this)) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				
		//set textViews text
		TextView tv = (TextView) findViewById(R.id.login_status_message);
		tv.setText(myApp.getResources().getString(R.string.login_progress_loading));

        Button button = (Button) findViewById(R.id.ButtonPrivacy);
        button.setText(myApp.getResources().getString(R.string.action_privacy));
        
        Button button2 = (Button) findViewById(R.id.ButtonCookie);
        button2.setText(myApp.getResources().getString(R.string.action_cookie));
                		
		tv = (TextView) findViewById(R.id.username);
		tv.setHint(myApp.getResources().getString(R.string.prompt_email));
		tv = (TextView) findViewById(R.id.password);
		tv.setHint(myApp.getResources().getString(R.string.prompt_password));
		tv = (TextView) findViewById(R.id.username);
		// Both fields start out showing the failure error. attemptLogin clears them with
		// setError(null) before it validates.
		tv.setError(myApp.getResources().getString(R.string.login_progress_failed));
		tv = (TextView) findViewById(R.id.password);
		tv.setError(myApp.getResources().getString(R.string.login_progress_failed));

		Button button1 = (Button) findViewById(R.id.sign_in_button);
		button1.setText(myApp.getResources().getString(R.string.action_sign_in_register));
		
		// Set up the login form.
		mUsernameView = (EditText) findViewById(R.id.username);
		mPasswordView = (EditText) findViewById(R.id.password);
		
		mLoginFormView = findViewById(R.id.login_form);
		mLoginBottomBarView = findViewById(R.id.login_bottom_bar);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

		// Sign-in runs the same validation path as the automatic logins in onCreate and onResume.
		findViewById(R.id.sign_in_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						attemptLogin();
					}
				});
		
		findViewById(R.id.ButtonPrivacy).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						Utils.getPrivacyPolicy(LoginActivity.this, myApp.getLanguage());
					}
				});
		
		findViewById(R.id.ButtonCookie).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						Utils.getCookiePolicy(LoginActivity.this, myApp.getLanguage());
					}
				});
		
		// Worked example: CONST_LINGUA "en" gives "-en". "IT" lowercases to "it" and gives "". An
		// empty value gives "". Only the "it" test is lowercased, so the suffix keeps the
		// resource's original case.
		_languageReplace = (!myApp.getResources().getString(R.string.CONST_LINGUA).equals("") &&
							        !myApp.getResources().getString(R.string.CONST_LINGUA).toLowerCase(Locale.getDefault()).equals("it")
						   )?  "-" + myApp.getResources().getString(R.string.CONST_LINGUA) : "";
		
	    tbKeepLogin = (ToggleButton) findViewById(R.id.tbKeepLogin);
	    tbKeepLogin.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	             // Saves the toggle state right away, so it holds even if no login follows.
	             // onPostExecute reads it again to decide whether to keep the credentials.
	             Utils.setPreference(getApplicationContext(), "pref_keep_login", tbKeepLogin.isChecked());
	        }
	    });
	    
		// The preference is read back as text. parseBoolean gives true only for "true" in any
		// case, and a missing value defaults to "false".
		boolean isKeepLogin = Boolean.parseBoolean(Utils.getPreference(this.getApplicationContext(), "pref_keep_login", String.valueOf(false)));
		
		// With keep-login off, the stored username and password are blanked on every start. The
		// fields then stay empty until the user types.
		if (isKeepLogin){
			mUsernameView.setText(Utils.getPreference(this.getApplicationContext(), "pref_username_text", ""));
			mPasswordView.setText(Utils.getPreference(this.getApplicationContext(), "pref_password_text", ""));
		} else {
			Utils.setPreference(this.getApplicationContext(), "pref_username_text","");
			Utils.setPreference(this.getApplicationContext(), "pref_password_text","");
		}
		tbKeepLogin.setChecked(isKeepLogin);
						
		// parti in modalità NON demo
		_MyApplication.setIsDEMO(false, this.getApplicationContext());
		
	    tbDemo = (ToggleButton) findViewById(R.id.ButtonDEMO);
	    // Switching demo on puts the fixed demo credentials in locked fields. Switching it off
	    // restores the saved ones.
	    tbDemo.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {   
	        	_MyApplication.setIsDEMO(tbDemo.isChecked(), getApplicationContext());
	        	updateViewDemo();
	        }
	    });
	    updateViewDemo();	
	    
	    PackageInfo pInfo;
		try {
			// The version name is stored as a preference. If the package lookup fails the
			// exception is swallowed and the previous value stays.
			pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		    Utils.setPreference(this.getApplicationContext(), "pref_version_text", pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
	    // The do-login flag is one-shot. It is cleared before the attempt, and the login starts
	    // only if both fields already hold text, for example restored by keep-login.
	    if (myApp.getDoLogin()) {
        	myApp.setDoLogin(false);
        	if (!mUsernameView.getText().toString().equals("") && !mPasswordView.getText().toString().equals("")) {
        		attemptLogin();
        	}        	
	    }		
	}

	
	/**
	 * Keeps the form in step with the demo flag stored through _MyApplication. In demo mode the
	 * fields hold the fixed demo account and cannot be edited. Otherwise they show the saved
	 * credentials and can be edited.
	 */
	private void updateViewDemo() {
    	if (_MyApplication.getIsDEMO(this.getApplicationContext())) {
    		tbDemo.setChecked(true);
    		mUsernameView.setText(_MyApplication.usernameDemo);
    		mPasswordView.setText(_MyApplication.passwordDemo);
            mUsernameView.setEnabled(false);
            mPasswordView.setEnabled(false);
    	} else {
	        _MyApplication.setIsDEMO(false, this.getApplicationContext());
    		mUsernameView.setText(Utils.getPreference(this.getApplicationContext(), "pref_username_text", ""));
    		mPasswordView.setText(Utils.getPreference(this.getApplicationContext(), "pref_password_text", ""));
            mUsernameView.setEnabled(true);
            mPasswordView.setEnabled(true);
    	}
	}
	
    @Override
    public void onResume(){
        super.onResume();
    	
    	if (!_MyApplication.getIsDEMO(this.getApplicationContext())) {
            mUsernameView.setText(Utils.getPreference(this.getApplicationContext(), "pref_username_text", ""));
            mPasswordView.setText(Utils.getPreference(this.getApplicationContext(), "pref_password_text", ""));
            mUsernameView.setEnabled(true);
            mPasswordView.setEnabled(true);
    	} else {
    		tbDemo.setChecked(true);
    		mUsernameView.setText(_MyApplication.usernameDemo);
    		mPasswordView.setText(_MyApplication.passwordDemo);
            mUsernameView.setEnabled(false);
            mPasswordView.setEnabled(false);
    	}
    	
    	// Logs in automatically after a language change if credentials are present.
    	// "pref_last_lang" is written only in saveHTMLinStorage, so with a stored "it" and a
    	// device now set to "en", each resume retries until a login completes that step.
    	if (langChanged() && !mUsernameView.getText().toString().equals("") && !mPasswordView.getText().toString().equals("")) {
    		attemptLogin();
    	}
    } 
    
    /**
     * Compares the current device language with "pref_last_lang", ignoring case. On first run the
     * stored value is "", so any non-empty language counts as changed. If the locale lookup
     * throws, language stays "" and only an empty stored value counts as unchanged.
     */
    private boolean langChanged() {
    	String preferenceLanguage = Utils.getPreference(this.getApplicationContext(), "pref_last_lang", "");
    	
    	String language = ""; 
        try {
        	language = Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault());
        } catch (Exception ex) {}
	    
	    return !language.equalsIgnoreCase(preferenceLanguage);
    }
    
    
	/**
	 * Called from UserLoginTask.doInBackground, so it runs off the UI thread and makes network
	 * calls. It first refreshes all content when the trigger conditions hold, then downloads any
	 * single file still missing. Every exception is caught and logged here, so login continues
	 * even if content could not be saved.
	 */
	private void saveHTMLinStorage() {
		// Scarica nella memoria interna i template HTML e i file statici (js, css, risorse)
		// quando serve un aggiornamento o quando mancano
		try {
			 
			if (_MyApplication.getIsDEMO(this.getApplicationContext())) {
				// In demo mode the last-update date is reset to the initial date before the online
				// check.
				Utils.setPreference(this.getApplicationContext(), "pref_lastupdate_text", _MyApplication.initialUpdateDate);
			}
		    
			// A refresh happens in demo mode, after a language change, or when
			// Utils.isNewUpdateOnline reports newer content than the stored date. The stored date
			// defaults to _MyApplication.initialUpdateDate.
			if (_MyApplication.getIsDEMO(this.getApplicationContext()) || 
					langChanged() ||
					Utils.isNewUpdateOnline(	this.getApplicationContext(), 
												Utils.getPreference(this.getApplicationContext(), "pref_lastupdate_text", _MyApplication.initialUpdateDate))) {
				
				 // Each template name is built from its format string with the language suffix. It
				 // is fetched from the web app base URL and written to the root of internal
				 // storage.
				 boolean fileBlockSaved = FileOutputStreamSave(String.format(_MyApplication.Template_fileBlock, _languageReplace));
				 boolean fileSiteListSaved = FileOutputStreamSave(String.format(_MyApplication.Template_fileSiteList, _languageReplace));
				 boolean fileDashboardSaved = FileOutputStreamSave(String.format(_MyApplication.Template_fileDashboard, _languageReplace));
				 boolean filePermissionSaved = FileOutputStreamSave(String.format(_MyApplication.Template_filePermission, _languageReplace));
				 boolean fileTimerSaved = FileOutputStreamSave(String.format(_MyApplication.Template_fileTimer, _languageReplace));
				 boolean fileElectricConsSaved = FileOutputStreamSave(String.format(_MyApplication.Template_fileElectricCons, _languageReplace));
				 boolean fileAlarmsSaved = FileOutputStreamSave(String.format(_MyApplication.Template_fileAlarms, _languageReplace));
         
				 // The combined script is the one file saved under the "js" subfolder. The files
				 // checked for existence later use the same paths.
				 boolean fileJSSaved = FileOutputStreamSave(_MyApplication.Assets_TotaleJs, "js");
				 boolean fileCssSaved = FileOutputStreamSave(_MyApplication.Assets_TotaleCss);
         
				 boolean fileResourceAndroidSaved = FileOutputStreamSave(_MyApplication.Assets_Resource);
		         // Images are copied from the bundled "img" assets, not downloaded.
		         boolean fileAssetsImgSaved = copyFileOrDir("img");       
		                  
				 // The date is recorded and strings reloaded only if every download and copy
				 // succeeded. After a partial failure the old date stays, and the next update
				 // check compares against it.
				 if (fileBlockSaved && fileSiteListSaved && fileTimerSaved && 
						 fileDashboardSaved && filePermissionSaved && 
						 fileElectricConsSaved && fileAlarmsSaved &&
						 fileJSSaved && fileCssSaved && fileAssetsImgSaved && 
						 fileResourceAndroidSaved) {
					 
					// Demo mode records no date. Together with the reset above, this means every
					// demo login refreshes the content.
					if (!_MyApplication.getIsDEMO(this.getApplicationContext())) {
						Calendar currentDate = Calendar.getInstance();
						// Stored as day/month/year text, the same preference that is passed to
						// Utils.isNewUpdateOnline.
						Utils.setPreference(this.getApplicationContext(), "pref_lastupdate_text", DateFormat.format("dd/MM/yyyy", currentDate.getTime()));
					}
					myApp.setStringResources(new XmlStringResourcesParser(myApp.getApplicationContext(), _language));
					Log.d(_MyApplication.K_LOG, "saveHTMLinStorage - update eseguito");
				 } else {
					 Log.d(_MyApplication.K_LOG, "saveHTMLinStorage - update fallito");
				 }
			 }
			 
			// nella preferences mettere la rilevazione del linguaggio del device
			// (after the check above, so that langChanged() there still sees the previous language)
			Utils.setPreference(this.getApplicationContext(), "pref_last_lang", _language);

			 // ------------------ CONTROLLO FILE ----------------------------
			 
			 if (!(new File(this.getApplicationContext().getFilesDir() + java.io.File.separator + String.format(_MyApplication.Template_fileBlock, _languageReplace))).exists()) {
			 	// This and the following checks run whether or not a refresh happened. They fetch
			 	// only files absent from storage, and their results are not checked.
			 	FileOutputStreamSave(String.format(_MyApplication.Template_fileBlock, _languageReplace));					
			 }
			 
			 if (!(new File(this.getApplicationContext().getFilesDir() + java.io.File.separator + String.format(_MyApplication.Template_fileSiteList, _languageReplace))).exists()) {
			 	FileOutputStreamSave(String.format(_MyApplication.Template_fileSiteList, _languageReplace));					
			 }
			                 
			 if (!(new File(this.getApplicationContext().getFilesDir() + java.io.File.separator + String.format(_MyApplication.Template_fileDashboard, _languageReplace))).exists()) {
				FileOutputStreamSave(String.format(_MyApplication.Template_fileDashboard, _languageReplace));					
			 }
			                 
			 if (!(new File(this.getApplicationContext().getFilesDir() + java.io.File.separator + String.format(_MyApplication.Template_filePermission, _languageReplace))).exists()) {
				FileOutputStreamSave(String.format(_MyApplication.Template_filePermission, _languageReplace));					
			 }
		
			 if (!(new File(this.getApplicationContext().getFilesDir() + java.io.File.separator + String.format(_MyApplication.Template_fileTimer, _languageReplace))).exists()) {
				FileOutputStreamSave(String.format(_MyApplication.Template_fileTimer, _languageReplace));					
			 }
			                 
			 if (!(new File(this.getApplicationContext().getFilesDir() + java.io.File.separator + String.format(_MyApplication.Template_fileElectricCons, _languageReplace))).exists()) {
				FileOutputStreamSave(String.format(_MyApplication.Template_fileElectricCons, _languageReplace));					
			 }
                 
			 if (!(new File(this.getApplicationContext().getFilesDir() + java.io.File.separator + String.format(_MyApplication.Template_fileAlarms, _languageReplace))).exists()) {
				FileOutputStreamSave(String.format(_MyApplication.Template_fileAlarms, _languageReplace));					
			 }
                                     
			 // The script's existence check includes the "js" subfolder because it is saved there.
			 if (!(new File(this.getApplicationContext().getFilesDir() + java.io.File.separator + "js" + java.io.File.separator + _MyApplication.Assets_TotaleJs)).exists()) {
				FileOutputStreamSave(_MyApplication.Assets_TotaleJs, "js");					
			 }
                                 		
			 if (!(new File(this.getApplicationContext().getFilesDir() + java.io.File.separator + _MyApplication.Assets_TotaleCss)).exists()) {
				FileOutputStreamSave(_MyApplication.Assets_TotaleCss);					
			 }
                     
			 if (!(new File(this.getApplicationContext().getFilesDir() + java.io.File.separator + _MyApplication.Assets_Resource)).exists()) {
				FileOutputStreamSave(_MyApplication.Assets_Resource);					
			 }
                                     
			 Log.d(_MyApplication.K_LOG, "saveHTMLinStorage - fine");
			 
		} catch (Exception e) {
			 Log.e(_MyApplication.K_LOG, e.getMessage());			
		}
		
	}
    
    /**
     * Saves into the root of internal storage by passing an empty subfolder.
     */
    private boolean FileOutputStreamSave(String filename) throws Exception {
    	return FileOutputStreamSave(filename, "");
    }
    
    /**
     * Downloads one file from the web app base URL plus "/" plus filename and overwrites the local
     * copy in full. It returns false when the download gives null or when any step throws, and
     * true once the file is written.
     */
    private boolean FileOutputStreamSave(String filename, String subdir) {
    	try {
	     	byte[] remoteFile = Utils.getRemoteFile(_MyApplication.K_WSURL_URL_WEBAPP(this.getApplicationContext()) + "/" + filename);
			  
			if (null==remoteFile) {
				Log.e(_MyApplication.K_LOG, "Error retrieving file"); 
				return false;
			}

	    	File dir = myApp.getApplicationContext().getFilesDir();
	    
  	    // The subfolder is created one level deep with mkdir, so subdir must name a single
  	    // directory.
  	    if (subdir!="") {
			  		File subdirFile = new File(dir + File.separator + subdir);
			  		if (!subdirFile.exists()) subdirFile.mkdir();
				}
                                       	  
			File file;
			if (subdir!="") {
				file = new File(dir + File.separator + subdir + File.separator + filename);
				
			} else {
				file = new File(dir + File.separator + filename);
			}
			
			if (!file.exists()) file.createNewFile();

			FileOutputStream fos = new FileOutputStream (file);                    	  			
			fos.write(remoteFile);
			fos.close ();  
			
    	    // The "zip" suffix test ignores case. Archives are unpacked into the root of internal
    	    // storage, and the .zip file itself is kept.
    	    if (filename.toLowerCase(Locale.getDefault()).endsWith("zip")) {
    	    	Utils.unzip(file.getAbsolutePath(), myApp.getApplicationContext().getFilesDir().getAbsolutePath());			  		
    	    }
			
			return true;
				
    	} catch (Exception e) {
			Log.e(_MyApplication.K_LOG, e.getMessage()); 
			return false;
		}
    }
    
	/**
	 * Recursively copies an asset path into internal storage under the same relative path.
	 * AssetManager.list returns an empty array for a plain file, so that case goes to copyFile.
	 * Child results are not combined, so a directory returns true once it has been listed and
	 * created. Only a failure at this level returns false.
	 */
	private boolean copyFileOrDir(String path) {
	    AssetManager assetManager = this.getAssets();
	    String assets[] = null;
	    try {
	        assets = assetManager.list(path);
	        if (assets.length == 0) {
	            return copyFile(path);
	        } else {
	            // The target directory is created before the loop, because copyFile opens its
	            // output file directly and needs the parent directory to exist.
	            String dirTmp = myApp.getApplicationContext().getFilesDir().toString() + "/" + path;
	            File dir = new File(dirTmp);
	            if (!dir.exists())
	                dir.mkdir();
	            for (int i = 0; i < assets.length; ++i) {
	                copyFileOrDir(path + "/" + assets[i]);
	            }
	        }
	        return true;
	    } catch (Exception ex) {
	        Log.e(_MyApplication.K_LOG, ex.getMessage());
	        return false;
	    }
	}	   
 
	// copy single file
	private boolean copyFile(String filePath) {
	    AssetManager assetManager = this.getAssets();

	    InputStream in = null;
	    OutputStream out = null;
	    String newFileName = null;
	    try {
	        in = assetManager.open(filePath);
	        newFileName = myApp.getApplicationContext().getFilesDir().toString() + "/" + filePath;
	        out = new FileOutputStream(newFileName);

	        byte[] buffer = new byte[1024];
	        int read;
	        while ((read = in.read(buffer)) != -1) {
	            out.write(buffer, 0, read);
	        }
	        in.close();
	        in = null;
	        out.flush();
	        out.close();
	        out = null;
	    } catch (Exception e) {
	        Log.e("tag", e.getMessage());
	        return false;
	    }
		return true;
	}
	
    /**
     * Reads a private file as one string. readLine removes line endings, so lines "a" and "b" come
     * back as "ab". A missing file is created empty and "" is returned. Other errors are logged
     * and rethrown to onPostExecute's catch.
     */
    private String getDataFromStorage(final String filename) throws Exception {
    	try {
    		
			FileInputStream fis = this.openFileInput(filename);	    	  
			
    		InputStreamReader isr = new InputStreamReader(fis);
    		
    		BufferedReader bufferedReader = new BufferedReader(isr);
    		StringBuilder sb = new StringBuilder();
    		String line;
    		while ((line = bufferedReader.readLine()) != null) {
    			sb.append(line);
    		}
    		bufferedReader.close();
    		return sb.toString();

		} catch (FileNotFoundException ie) {
			Log.e(_MyApplication.K_LOG, ie.getMessage());
			// Writes an empty file so the next read finds it instead of failing again.
			FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
			outputStream.write(new byte[] {});
			fos.write(outputStream.toByteArray( ));
			fos.close();
			return "";

		} catch (Exception e) {
    		Log.e(_MyApplication.K_LOG, e.getMessage());
    		throw e;
    	}
    } 

    /**
     * Non-null while a login task is running, which makes attemptLogin return at once.
     * onPostExecute and onCancelled set it back to null.
     */
    private UserLoginTask mAuthTask = null;
    
	// --------------- region UserLoginTask -------------------------------------
	
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * doInBackground sets this reply and onPostExecute reads it. It stays null if
		 * Utils.DoLogin returns null or throws.
		 */
		private JSONObject _jResult = null;
		private EditText _username;
		private EditText _password;
		
		public UserLoginTask() {
		}
		
		/**
		 * Always returns true when DoLogin and saveHTMLinStorage do not throw, even if the reply
		 * is null. That is why onPostExecute checks both.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			
			// Default version text sent if the package lookup fails.
			String app_ver = "??"; 
	          
			try {
				app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch	 (Exception e    ) {
	          }
			
		      // Assumes HTTPS works, then clears the flag on a non-200 reply or any exception. If
		      // the service URL is not https, the cast throws and the catch marks the connection
		      // as not secure. The connection attempt waits at most 3000 ms.
		      try {
		        Log.d(_MyApplication.K_LOG, "checking https...");
				myApp.setIsSecureConnection(true);
				
				String WSURL_WEBSERVICE = _MyApplication.K_WSURL_WEBSERVICE(LoginActivity.this.getApplicationContext());
				HttpsURLConnection mLocal = (HttpsURLConnection) (new URL(WSURL_WEBSERVICE + "?wsdl")).openConnection();
			    mLocal.setConnectTimeout(3000); 
			    mLocal.connect();
			    if (mLocal.getResponseCode() != HttpsURLConnection.HTTP_OK) {
					myApp.setIsSecureConnection(false);
				}
			    mLocal.disconnect();
			  } catch (Exception ex) {
				  myApp.setIsSecureConnection(false);
				  Log.e(_MyApplication.K_LOG, ex.getMessage());
			  } finally  {
			    Log.d(_MyApplication.K_LOG, "check https = " + String.valueOf(myApp.getIsSecureConnection()));
			  }

			try {
				String device_density = Utils.getDeviceDensity(LoginActivity.this);
				_username = (EditText)findViewById(R.id.username);
				_password = (EditText)findViewById(R.id.password);
				// The fourth argument describes the client, in the form "<density> - ver.:
				// <version> - lang.: <language> - html suffix: <suffix>". The suffix is empty or,
				// for example, "-en".
				_jResult = Utils.DoLogin(	LoginActivity.this.getApplicationContext(), 
											_username.getText().toString(), 
											_password.getText().toString(), 
											(device_density + " - ver.: " + app_ver + " - lang.: " + _language + " - html suffix: "+_languageReplace), 
											myApp.getIsSecureConnection());
				
				// Content is refreshed only after DoLogin returns without throwing. Because
				// saveHTMLinStorage catches its own exceptions, its failures do not change the
				// result.
				saveHTMLinStorage();
								
			    return true;
			} catch (Exception ex) {
				// A failed login clears the admin flag and the session id in the shared
				// application state.
				myApp.setIsUserAdmin(false);
				myApp.setGuidSessione("");
            return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			mAuthTask = null;
			try {
				if (success && _jResult != null) {

					myApp.setInitialUserName(_username.getText().toString());
					myApp.setGuidSessione(_jResult.getJSONObject("d").get("guidSessione").toString());
					myApp.setIsUserAdmin((Boolean)_jResult.getJSONObject("d").get("isAdmin"));
					myApp.setInitialUserId(_jResult.getJSONObject("d").get("userId").toString());
					myApp.setImpersonateUserName(_username.getText().toString());
					myApp.setImpersonateUserId(_jResult.getJSONObject("d").get("userId").toString());
					
					myApp.set_numSites(Integer.parseInt(_jResult.getJSONObject("d").get("NumSites").toString()));
					myApp.set_siteId(Integer.parseInt(_jResult.getJSONObject("d").get("SiteId").toString()));
					myApp.set_siteName(_jResult.getJSONObject("d").get("SiteName").toString());
					myApp.set_userName(_jResult.getJSONObject("d").get("Nome").toString());
					myApp.set_userSurname(_jResult.getJSONObject("d").get("Cognome").toString());
					myApp.set_userRole(_jResult.getJSONObject("d").get("Ruolo").toString());
					myApp.set_termCond((Boolean)_jResult.getJSONObject("d").get("TermCond"));

					// Outside demo mode, a user who has not accepted the terms gets a dialog and
					// stays on the login screen. In that case no templates are loaded and no
					// preferences are saved.
					if (!_MyApplication.getIsDEMO(LoginActivity.this.getApplicationContext())) {
						if (!myApp.get_termCond()) {
							showProgress(false);
							new AlertDialog.Builder(LoginActivity.this)
							.setTitle(myApp.getResources().getString(R.string.title_activity_login))
							.setMessage(myApp.getResources().getString(R.string.msg_newterms))
							.setPositiveButton(myApp.getResources().getString(R.string.OK), null).setCancelable(false).show();
							return;
						}
					}
					
					String prefixWebAppPath = "file://"+myApp.getApplicationContext().getFilesDir().getAbsolutePath() + "/";
					myApp.set_intStorage_HTMLBlock(
							getDataFromStorage(String.format(_MyApplication.Template_fileBlock, _languageReplace)).
							replace("@IMAGEASSETS@", myApp.ImageAssets).
							replace("@FILEASSETS@", prefixWebAppPath));
					
					myApp.set_intStorage_HTMLSitelist(
							getDataFromStorage(String.format(_MyApplication.Template_fileSiteList, _languageReplace)).
							replace("@IMAGEASSETS@", myApp.ImageAssets).
							replace("@FILEASSETS@", prefixWebAppPath));
					
					myApp.set_intStorage_HTMLDashboard(
							getDataFromStorage(String.format(_MyApplication.Template_fileDashboard, _languageReplace)).
							replace("@IMAGEASSETS@", myApp.ImageAssets).
							replace("@FILEASSETS@", prefixWebAppPath));
					
					myApp.set_intStorage_HTMLPermission(
							getDataFromStorage(String.format(_MyApplication.Template_filePermission, _languageReplace)).
							replace("@IMAGEASSETS@", myApp.ImageAssets).
							replace("@FILEASSETS@", prefixWebAppPath));
					
					myApp.set_intStorage_HTMLTimer(
							getDataFromStorage(String.format(_MyApplication.Template_fileTimer, _languageReplace)).
							replace("@IMAGEASSETS@", myApp.ImageAssets).
							replace("@FILEASSETS@", prefixWebAppPath));
					
					myApp.set_intStorage_HTMLElectriccons(
							getDataFromStorage(String.format(_MyApplication.Template_fileElectricCons, _languageReplace)).
							replace("@IMAGEASSETS@", myApp.ImageAssets).
							replace("@FILEASSETS@", prefixWebAppPath));
					
					myApp.set_intStorage_HTMLAlarms(
							getDataFromStorage(String.format(_MyApplication.Template_fileAlarms, _languageReplace)).
							replace("@IMAGEASSETS@", myApp.ImageAssets).
							replace("@FILEASSETS@", prefixWebAppPath));
					
					// Only real logins save the web URL and contact email, and store or clear the
					// credentials according to the keep-login preference.
					if (!_MyApplication.getIsDEMO(LoginActivity.this.getApplicationContext())) {
						Utils.setPreference(LoginActivity.this.getApplicationContext(), "pref_web_url", _jResult.getJSONObject("d").get("webUrl").toString());
						Utils.setPreference(LoginActivity.this.getApplicationContext(), "pref_contact_email", _jResult.getJSONObject("d").get("ContactEmail").toString());
						
						boolean isKeepLogin = Boolean.parseBoolean(Utils.getPreference(LoginActivity.this.getApplicationContext(), "pref_keep_login", String.valueOf(false)));
						if (isKeepLogin){
							Utils.setPreference(LoginActivity.this.getApplicationContext(), "pref_username_text",mUsernameView.getText());
							Utils.setPreference(LoginActivity.this.getApplicationContext(), "pref_password_text",mPasswordView.getText());
						} else {
							Utils.setPreference(LoginActivity.this.getApplicationContext(), "pref_username_text","");
							Utils.setPreference(LoginActivity.this.getApplicationContext(), "pref_password_text","");
						}
					}
										
					// The next activity is started while this one stays in the back stack.
					Intent intent = new Intent(LoginActivity.this, WebAppViewerActivity2.class);

					LoginActivity.this.startActivity(intent);			
					
					// The form is restored 2000 ms after the next activity has been started.
					new Handler().postDelayed(new Runnable() { public void run() { showProgress(false);	}}, 2000);	
				} else {
					// The failure path shows the form again, marks both fields and returns focus
					// to the username.
					showProgress(false);
					mUsernameView.setError(myApp.getResources().getString(R.string.login_progress_failed));
					mPasswordView.setError(myApp.getResources().getString(R.string.login_progress_failed));
					mUsernameView.requestFocus();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				showProgress(false);
				mUsernameView.requestFocus();
			}
		}

		@Override
		protected void onCancelled() {
			// Clearing the guard allows a new login after cancellation.
			mAuthTask = null;
			showProgress(false);
		}
		
	}
	// ---------------- endregion UserLoginTask ---------------------------------
	
	public void attemptLogin() {
		
		// Ignores taps while a task is already running.
		if (mAuthTask != null) return;

		// Reset errors.
		mUsernameView.setError(null);
		mPasswordView.setError(null);

		// Store values at the time of the login attempt.
		mEmail = mUsernameView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError(myApp.getResources().getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(mEmail)) {
			mUsernameView.setError(myApp.getResources().getString(R.string.error_field_required));
			focusView = mUsernameView;
			cancel = true;
		}

		// The password is checked before the username. When both are empty, focus ends on the
		// username field because it is assigned last.
		if (cancel) {
			mLoginFormView.setVisibility(View.VISIBLE);
			mLoginBottomBarView.setVisibility(View.VISIBLE);						
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			mLoginStatusMessageView.setText(myApp.getResources().getString(R.string.login_progress_loading));
			showProgress(true);
			mAuthTask = new UserLoginTask();
			// The credentials are not passed in. The task reads them again from the views in the
			// background.
			mAuthTask.execute((Void) null);
		}
	}

	/**
	 * Hides the background image and bottom bar while the status view is shown, and brings them
	 * back when it is hidden. The form is hidden while loading and shown otherwise.
	 */
	private void showProgress(final boolean show) {
		
		ImageView imageView = (ImageView) findViewById(R.id.imageViewBK); 
		imageView.setVisibility(show ? View.GONE : View.VISIBLE);

		if (show){
			mLoginStatusView.setVisibility(View.VISIBLE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);	
		} else {
			mLoginStatusView.setVisibility(View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);				
		}
		
		mLoginBottomBarView.setVisibility(show ? View.GONE : View.VISIBLE);
	}
}
