/*
 * Keeps the app-wide state for one process: constants for web-service method names with their JSON
 * request templates, page template file names, and the mutable session data that activities read
 * and write through getters and setters. JSON templates are format strings, so their argument
 * order must match the placeholders. K_WSURL_WEBSERVICE and K_WSURL_URL_WEBAPP build full
 * addresses from two inputs: the static secure-connection flag picks http or https, and a demo
 * flag picks the host. The demo flag lives in the default SharedPreferences, so it survives a
 * restart. Every other field is held only in memory and starts at null, zero or false.
 */
package it.lorlalin.RMI;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.lorlalin.RMI.resources.XmlStringResourcesParser;

    public class _MyApplication  extends Application {

        //Versione webservice
        static String versionPrefix = "v5_";

        /**
         * Both activities in this document use this as their log tag for Log.e.
         */
        public static final String K_LOG = "MITSUBISHI_RMI";

        //Nome utente fisso di DEMO
        public static final String usernameDemo = "demo";

        //password fissa di DEMO
        public static final String passwordDemo ="demo";

        //default secondi per chiedere dati al webservice
        public static final String defaultSecsToRefresh = "30";

        //default secondi per inviare dati al webservice del plc
        public static final String defaultSecsToSendData = "2";

        //email of the technical support (in the Help)
        public static final String emailForHelp = "contact@service-desk.example";

        //contact of the technical support (in the Help)
        public static final String wwwForHelp = "helpdesk@service-desk.example";

        //Privacy policy URL
        public static final String urlPrivacyPolicy = "https://hvac-portal.example/CookiePrivacyDoc/privacy-%s.html";

        //Policy cookie URL
        public static final String urlCookiePolicy = "https://hvac-portal.example/CookiePrivacyDoc/cookies-%s.html";

        //condizioni d'uso URL
        public static final String urlcondizioniUso = "https://hvac-portal.example/tcdoc/%s/tc_%s_web.html";

        //path of the assets folder
        public final String ImageAssets = "file:///android_asset/img/";

        //File with custom stylesheet
        public static final String Assets_TotaleCss = "TOTALE.CSS";

        //File with JS
        public static final String Assets_TotaleJs = "TOTALE.JS";

        //Zip file with all required resources
        public static final String Assets_Resource = "Resource_Android.zip";

        //Template file with loaded date
        public final static String Template_UpgradeDate = versionPrefix + "UPDATE.HTML";

        //Template file - Dashboard page
        public static final String Template_fileDashboard = versionPrefix + "DASHBOARD%s.HTML";

        //Template file - Site list page
        public static final String Template_fileSiteList = versionPrefix + "SITELIST%s.HTML";

        //Template file - commands by block page
        public static final String Template_fileBlock = versionPrefix + "COMMANDSBYBLOCK%s.HTML";

        //Template file - permission page
        public static final String Template_filePermission = versionPrefix + "PERMISSION%s.HTML";

        //Template file - timer page
        public static final String Template_fileTimer = versionPrefix + "TIMER%s.HTML";

        //Template file - electricity consumption page
        public static final String Template_fileElectricCons = versionPrefix + "ELECTRICCONS%s.HTML";

        //Template file - alarms page
        public static final String Template_fileAlarms = versionPrefix + "ALARMS%s.HTML";

        /**
         * Static, so each instance and the static URL builders share one value. The instance
         * setters below change it for the whole process.
         */
        private static boolean _doLogin = true;
        private static boolean _isSecureConnection = true;


        //Url of the webservice
        private static String URLwebservice = "hvac-portal.example/rmiservice/rmicontrol.svc";
        private static String URLwebApp = "hvac-portal.example/webapp";

        public static String K_WSURL_URL_WEBAPP(Context context) {
            String pre = "http://";
            if(_isSecureConnection) pre = "https://";

            if(getIsDEMO(context)) return pre + context.getResources().getString(R.string.URLwebApp_DEMO);
            else return pre + URLwebApp;
        }

        /**
         * Works like K_WSURL_URL_WEBAPP but uses URLwebservice, or the URLwebservice_DEMO string
         * resource when the demo flag is set.
         */
        public static  final  String K_WSURL_WEBSERVICE(Context context){
            String pre = "http://";
            if(_isSecureConnection) pre = "https://";

            if(getIsDEMO(context)) return pre + context.getResources().getString(R.string.URLwebservice_DEMO);
            else return pre + URLwebservice;
        }


        /**
         * Per-session state kept only in memory, so it is empty again after the process restarts,
         * unlike the demo flag.
         */
        private boolean _termcond;
        private int _numSites;
        private int _siteId;
        private String _siteName;
        private String _guidSessione;
        private String _initialUserId;
        private String _initialUserName;
        private String _impersonateUserId;
        private String _impersonateUserName;
        private boolean _isUserAdmin;
        private String _language;
        /**
         * These hold page HTML text as given to the matching setters. Nothing here loads or fills
         * them.
         */
        private String _intStorage_HTMLDashboard;
        private String _intStorage_HTMLSitelist;
        private String _intStorage_HTMLBlock;
        private String _intStorage_HTMLPermission;
        private String _intStorage_HTMLTimer;
        private String _intStorage_HTMLElectriccons;
        private String _intStorage_HTMLAlarms;
        /**
         * Built with this while the field initialisers run, which is before Application.onCreate.
         * setStringResources can replace it later.
         */
        private XmlStringResourcesParser _stringresources = new XmlStringResourcesParser(this);
        private String _Ruolo;
        private String _Cognome;
        private String _Nome;

        // isValidSession
        public static final String isValidSession_wsMethod = "IsValidSession";
        /**
         * One placeholder, the session guid, for example the value of getGuidSessione().
         */
        public static final String isValidSession_jsonInput = "{ \"guidSessione\":\"%s\" }";




        // DoLogin
        public static final String DoLogin_wsMethod = "DoLogin";
        /**
         * Arguments go in order: username, password, device.
         */
        public static final String DoLogin_jsonInput = "{ \"username\":\"%s\", \"password\":\"%s\", \"device\":\"%s\"}";

        // IsUserAdmin
        public static final String isUserAdmin_wsMethod = "IsUserAdmin";
        /**
         * Arguments go in order: session guid, user id, site id. The site id is written as a
         * quoted string.
         */
        public static final String isUserAdmin_jsonInput = "{ \"guidSessione\":\"%s\", \"userId\":\"%s\" ,  \"SiteId\":\"%s\" }";

        // GetMyUsers Page
        public static final String GetMyUsers_wsMethod = "GetMyUsers";
        public static final String GetMyUsers_jsonInput = "{ \"guidSessione\":\"%s\" }";

        // DoLogout
        public static final String DoLogout_wsMethod = "DoLogout";
        public static final String DoLogout_jsonInput = "{ \"guidSessione\":\"%s\" }";

        // SiteFeatures
        public static final String GetFeaturesForSite_wsMethod = "GetFeaturesForSite";
        public static final String siteFeatures_jsonInput = "{ \"guidSessione\":\"%s\", \"userId\":\"%s\" ,  \"SiteId\":\"%s\" }";

        // GetContractFunction
        public static final String GetContractFunction_wsMethod = "GetFunzioniContratto";
        public static final String GetContractFunc_jsonInput = "{ \"guidSessione\":\"%s\",  \"SiteId\":\"%s\" }";

        // ExistAutomaticCounter
        public static final String ExistAutomaticCounter_wsMethod = "ExistAutomaticCounter";

        // GetMnetsEc
        public static final String GetMnetsEc_wsMethod = "GetEcList";
        /**
         * Arguments go in order: session guid, user id, site id.
         */
        public static final String GetMnets_jsonInput = "{ \"guidSessione\":\"%s\", \"userId\":\"%s\", \"siteID\":\"%s\" }";

        // UpdateUserData
        public static final String UpdateUserData_wsMethod = "UpdateUserInfo";
        /**
         * Arguments go in order: session guid, user id, surname, name.
         */
        public static final String UpdateUserData_jsonInput = "{ \"guidSessione\":\"%s\", \"userId\":\"%s\" ,  \"cognome\":\"%s\" ,  \"nome\":\"%s\"}";

        // ChangeUserPassword
        public static final String ChangeUserPwd_wsMethod = "ChangeUserPassword";
        /**
         * Arguments go in order: session guid, user id, old password, new password.
         */
        public static final String ChangeUserPwd_jsonInput = "{ \"guidSessione\":\"%s\", \"userId\":\"%s\" ,  \"OldPwd\":\"%s\",  \"NewPwd\":\"%s\" }";

        // DisableUserAccount
        public static final String DisableUserAccount_wsMethod = "DisableUserAccount";
        /**
         * The site id uses %d, unlike the other templates, so it needs an integer argument. A
         * String throws IllegalFormatConversionException.
         */
        public static final String DisableUserAccount_jsonInput = "{ \"guidSessione\":\"%s\", \"userId\":\"%s\" ,  \"siteId\":\"%d\" ,  \"appLang\":\"%s\"}";

        // GetSites
        public static final String GetSites_wsMethod = "GetAvailableSites";
        public static final String GetSites_jsonInput = "{ \"guidSessione\":\"%s\", \"userId\":\"%s\" }";

        //Date di slittamento delle versioni, inizializzate al 1 Gennaio 2016
        public static final String initialUpdateDate = "01/01/2016";

        public  int get_numSites() {
            return _numSites;
        }
        public void set_numSites(int _numSites) {
            this._numSites = _numSites;
        }

        public int get_siteId() {
            return _siteId;
        }
        public void set_siteId(int _siteId) {
            this._siteId = _siteId;
        }

        public String get_siteName() {
            return _siteName;
        }
        public void set_siteName(String _siteName) {
            this._siteName = _siteName;
        }


        /**
         * Null until setGuidSessione is called.
         */
        public String getGuidSessione() {
            return _guidSessione;
        }

        /**
         * AccountListActivity shows this name in its user label.
         */
        public String getImpersonateUserId() {
            return _impersonateUserId;
        }

        public String getImpersonateUserName() {
            return _impersonateUserName;
        }

        public String getInitialUserId() {
            return _initialUserId;
        }

        public String getInitialUserName() {
            return _initialUserName;
        }

        /**
         * Uses the application context, so any Context gives the same preferences. Returns false
         * when "pref_is_demo" has never been written.
         */
        public static boolean getIsDEMO(Context context) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            return  pref.getBoolean("pref_is_demo", false);
        }

        /**
         * commit() writes synchronously, so a getIsDEMO call made right after this sees the new
         * value. The success result is ignored.
         */
        public static void setIsDEMO(boolean value, Context context)
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("pref_is_demo", value);
            editor.commit();
        }

        /**
         * Returns the static flag, so its value is shared across instances.
         */
        public boolean getDoLogin() {return _doLogin; }

        public boolean getIsSecureConnection() {
            return _isSecureConnection;
        }

        public boolean getIsUserAdmin() {
            return _isUserAdmin;
        }

        public String getLanguage() {
            return _language;
        }

        public XmlStringResourcesParser getStringResources() {
            return _stringresources;
        }

        public String get_intStorage_HTMLBlock() {
            return _intStorage_HTMLBlock;
        }

        public String get_intStorage_HTMLSitelist() {
            return _intStorage_HTMLSitelist;
        }

        public String get_intStorage_HTMLDashboard() {
            return _intStorage_HTMLDashboard;
        }

        public String get_intStorage_HTMLAlarms() {
            return _intStorage_HTMLAlarms;
        }

        public String get_intStorage_HTMLPermission() {
            return _intStorage_HTMLPermission;
        }

        public String get_intStorage_HTMLTimer() {
            return _intStorage_HTMLTimer;
        }

        public String get_intStorage_HTMLElectriccons() {
            return _intStorage_HTMLElectriccons;
        }

        /**
         * Returns the _Nome field. set_userSurname and get_userSurname use _Cognome.
         */
        public String get_userName() {return  _Nome;}
        public void set_userName(String value) {  _Nome = value; }

        public String get_userSurname() {
            return _Cognome;
        }
        public void set_userSurname(String value) {  _Cognome = value; }

        /**
         * AccountListActivity upper-cases this value and calls toUpperCase on it directly.
         */
        public String get_userRole() { return  _Ruolo; }
        public void set_userRole(String value) {  _Ruolo = value; }

        public boolean get_termCond() {
            return _termcond;
        }

        public void set_termCond(boolean _termcond) {
            this._termcond = _termcond;
        }

        public void setGuidSessione(String _guidSessione) {
            this._guidSessione = _guidSessione;
        }

        public void setImpersonateUserId(String _impersonateUserId) {
            this._impersonateUserId = _impersonateUserId;
        }

        public void setImpersonateUserName(String _impersonateUserName) {
            this._impersonateUserName = _impersonateUserName;
        }

        public void setInitialUserId(String _initialUserId) {
            this._initialUserId = _initialUserId;
        }

        public void setInitialUserName(String _initialUserName) {
            this._initialUserName = _initialUserName;
        }

        /**
         * Writes the static _doLogin through this, so the change applies process-wide.
         */
        public void setDoLogin(boolean _doLogin) {
            this._doLogin = _doLogin;
        }

        /**
         * Writes the static flag that both URL builders read, so it switches every later address
         * between http and https.
         */
        public void setIsSecureConnection(boolean value) {
            this._isSecureConnection = value;
        }

        public void setIsUserAdmin(boolean _isUserAdmin) {
            this._isUserAdmin = _isUserAdmin;
        }

        public void setLanguage(String _language) {
            this._language = _language;
        }

        /**
         * Replaces the parser that was created during field initialisation.
         */
        public void setStringResources(XmlStringResourcesParser xmlStringResourcesParser) {
            this._stringresources = xmlStringResourcesParser;
        }

        /**
         * Stores the text as given. The getter returns the same reference, and null until this is
         * called.
         */
        public void set_intStorage_HTMLBlock(String htmlText) {
            this._intStorage_HTMLBlock = htmlText;
        }

        public void set_intStorage_HTMLSitelist(String htmlText) {
            this._intStorage_HTMLSitelist = htmlText;
        }

        public void set_intStorage_HTMLDashboard(String htmlText) {
            this._intStorage_HTMLDashboard = htmlText;
        }

        public void set_intStorage_HTMLAlarms(String htmlText) {
            this._intStorage_HTMLAlarms = htmlText;
        }

        public void set_intStorage_HTMLPermission(String htmlText) {
            this._intStorage_HTMLPermission = htmlText;
        }

        public void set_intStorage_HTMLTimer(String htmlText) {
            this._intStorage_HTMLTimer = htmlText;
        }

        public void set_intStorage_HTMLElectriccons(String htmlText) {
            this._intStorage_HTMLElectriccons = htmlText;
        }
    }
