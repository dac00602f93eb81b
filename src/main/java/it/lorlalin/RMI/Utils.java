/*
 * Static helpers for an Android app, most of them calls to a JSON web service. Each service method
 * builds a JSON body, appends its method path to the base URL from
 * _MyApplication.K_WSURL_WEBSERVICE and passes both to getJSONresponse. That method chooses HTTPS
 * or plain HTTP from the secureConnection flag, posts the body, reads the whole reply and parses
 * it into a JSONObject, and the caller then unwraps the "d" member into a boolean, an int or a
 * list of Classes types. Service errors are logged under _MyApplication.K_LOG and rethrown, while
 * the intent launchers and the update check only log them. The remaining helpers cover
 * preferences, downloads, unzipping, screen layout and density, connectivity and password format.
 */
package it.lorlalin.RMI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import net.lingala.zip4j.core.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    /**
     * Sixty seconds in milliseconds, used as both the connect timeout and the read timeout in the
     * two POST helpers; the GET helpers keep the platform defaults.
     */
    private static final int CONNECTION_TIMEOUT = 1000 * 60;

    /**
     * Extracts every entry of the archive at zipname into the output directory through zip4j; any
     * failure is logged with its message and the same exception object is thrown on to the caller.
     */
    public static void unzip(String zipname, String pathdirectoryOutput) throws Exception {
        try {
            ZipFile zipFile = new ZipFile(zipname);
            zipFile.extractAll(pathdirectoryOutput);
        }
        catch (Exception e){
            Log.e(_MyApplication.K_LOG, "unzip: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Posts the credentials and a device description to /DoLogin and returns the parsed reply as
     * it is, without unwrapping "d". JSONObject.quote adds the surrounding quotes and escapes, so
     * the username and password slots in the format have no quotes of their own, while the device
     * text sits between literal quotes.
     */
    public static JSONObject DoLogin(Context c, String userName, String userPwd, String layout, boolean secureConnection) throws Exception {
        JSONObject jsonResponse;

        // The finished string has the form "ANDROID <release> - <manufacturer> <device> - layout:
        // <layout>".
        String dev_enc = "ANDROID " + Build.VERSION.RELEASE;
        try {
            dev_enc += " - " + Build.MANUFACTURER + " " + Build.DEVICE;
        } catch (Exception e) {
            // If reading the build fields throws, " N.C." takes the place of the manufacturer and
            // device part.
            dev_enc += " N.C.";
        } finally {
            // Running in finally means the layout suffix is appended on both the normal path and
            // the fallback path.
            dev_enc += " - layout: " + layout;
        }

        try {
            String url_wsdl= _MyApplication.K_WSURL_WEBSERVICE(c);
            String methodName = "/DoLogin";
            String path = url_wsdl + methodName;
            String body = String.format("{ \"username\":%s, \"password\":%s, \"device\":\"%s\"}", JSONObject.quote(userName), JSONObject.quote(userPwd), dev_enc);
            // getJSONresponse parses body into a JSONObject before it opens a connection, so a
            // body that is not valid JSON fails with a JSONException and nothing is sent.
            jsonResponse = getJSONresponse(path, body, secureConnection);
        } catch (Exception ex) {
            Log.e(_MyApplication.K_LOG, ex.getMessage());
            throw ex;
        }

        return jsonResponse;
    }

    /**
     * Tells the service to end the session and discards the parsed reply, so the caller only
     * learns of a failure through a non-200 status, a reply that is not JSON, or a network
     * exception.
     */
    public static void DoLogout(Context c, String sessionGuid, boolean secureConnection) throws Exception {

        try {
            String url_wsdl= _MyApplication.K_WSURL_WEBSERVICE(c);
            String methodName = "/DoLogout";
            String path = url_wsdl + methodName;
            String body = String.format("{ \"guidSessione\":\"%s\" }", sessionGuid);
            getJSONresponse(path, body, secureConnection);
        } catch (Exception ex) {
            Log.e(_MyApplication.K_LOG, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Returns null when either argument is null. Otherwise it trims the string and looks up the
     * constant by its exact, case-sensitive name: " ON " maps to ON, but "on" throws
     * IllegalArgumentException, which the catch passes on unchanged.
     */
    public static <T extends Enum<T>> T getEnumFromString(Class<T> c, String string) {
        if (c != null && string != null) {
            try {
                return Enum.valueOf(c, string.trim());
            } catch (IllegalArgumentException ex) {
                throw ex;
            }
        }
        return null;
    }

    /**
     * Returns the "d" member as a boolean; getBoolean accepts a JSON boolean or the strings
     * true/false and throws JSONException for a missing or other value, which is logged and
     * rethrown.
     */
    public static boolean getIsValidSession(Context c, String sessionGuid, boolean secureConnection) throws Exception {

        try {
            String url_wsdl= _MyApplication.K_WSURL_WEBSERVICE(c);
            String methodName = "/IsValidSession";
            String path = url_wsdl + methodName;
            String body = String.format("{ \"guidSessione\":\"%s\" }", sessionGuid);
            return getJSONresponse(path, body, secureConnection).getBoolean("d");
        } catch (Exception ex) {
            Log.e(_MyApplication.K_LOG, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Both branches do the same work and differ only in the connection type: status 200 leads to
     * reading the reply, anything else becomes an exception. The reply is read line by line and
     * joined without separators, which leaves valid JSON intact because raw line breaks can only
     * appear as whitespace between tokens. The result is never null on return, because every path
     * either assigns it or throws.
     */
    private static JSONObject getJSONresponse(String path, String body, boolean secureConnection) throws Exception {
        JSONObject jsonResponse = null;
        HttpsURLConnection secureHttp = null;
        HttpURLConnection unsecureHttp = null;

        if (secureConnection) {
            try {
                // httpsPostConnection casts the opened connection to HttpsURLConnection, so the
                // flag must match the URL scheme; an http URL with the flag set fails with
                // ClassCastException.
                secureHttp = httpsPostConnection(new URL(path), new JSONObject(body));

                // getResponseCode blocks until the status line arrives, bounded by the read
                // timeout set in the POST helper.
                if (secureHttp.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    InputStream in = secureHttp.getInputStream();
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder responseStrBuilder = new StringBuilder();
                    String inputStr;
                    while ((inputStr = streamReader.readLine()) != null)
                        responseStrBuilder.append(inputStr);

                    streamReader.close();
                    in.close();
                    jsonResponse = new JSONObject(responseStrBuilder.toString());
                } else {

                    // The message is used for every endpoint, and there is no space before the
                    // suffix: a status message of "Not Found" gives "HttpResult Not
                    // FoundInvalidLogin".
                    String msg = "HttpResult " + secureHttp.getResponseMessage() + "InvalidLogin";
                    System.out.println("DEBUG: " + msg);

                    throw new Exception(msg);
                }
            } catch (Exception ex) {
                Log.e(_MyApplication.K_LOG, ex.getMessage());
                throw ex;
            } finally {
                // Disconnecting in finally releases the connection whether the reply was parsed or
                // an exception is on its way out.
                if (secureHttp != null)
                    secureHttp.disconnect();
            }
        } else {
            try {
                // Plain HTTP branch, built the same way as the secure one.
                unsecureHttp = httpPostConnection(new URL(path), new JSONObject(body));

                if (unsecureHttp.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = unsecureHttp.getInputStream();
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder responseStrBuilder = new StringBuilder();
                    String inputStr;
                    while ((inputStr = streamReader.readLine()) != null)
                        responseStrBuilder.append(inputStr);

                    streamReader.close();
                    in.close();
                    jsonResponse = new JSONObject(responseStrBuilder.toString());
                } else {
                    String msg = "HttpResult " + unsecureHttp.getResponseMessage() + "InvalidLogin";
                    System.out.println("DEBUG: " + msg);
                    throw new Exception(msg);
                }
            } catch (Exception ex) {
                Log.e(_MyApplication.K_LOG, ex.getMessage());
                throw ex;
            } finally {
                if (unsecureHttp != null)
                    unsecureHttp.disconnect();
            }
        }

        return jsonResponse;
    }

    /**
     * Returns a connection on which the request has already been sent. It sets POST, a JSON
     * content type and both timeouts, connects, then writes the JSON as UTF-8 bytes and closes the
     * output stream. The caller reads the status and reply from the same connection and must
     * disconnect it.
     */
    private static HttpURLConnection httpPostConnection(URL url, JSONObject jsonParam) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setReadTimeout(CONNECTION_TIMEOUT);
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // The request settings above have to be in place before connect, because HttpURLConnection
        // rejects them once connected.
        conn.connect();

        // Closing this stream finishes the request body; the response is read later by the caller.
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.write(jsonParam.toString().getBytes("UTF-8"));

        wr.flush();
        wr.close();
        return conn;
    }

    /**
     * Same sequence as httpPostConnection, but the cast to HttpsURLConnection requires an https
     * URL.
     */
    private static HttpsURLConnection httpsPostConnection(URL url, JSONObject jsonParam) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        conn.setReadTimeout(CONNECTION_TIMEOUT);
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.connect();

        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.write(jsonParam.toString().getBytes("UTF-8"));
        wr.flush();
        wr.close();
        return conn;
    }

    /**
     * Posts the session, user and site to /GetEcList. "d" must be an array of objects, each
     * holding an int Mnet, a string NomeMnet and an EcList array. Each object becomes an
     * AvailableMnetEc that receives the EcList as the raw JSONArray. siteId goes through %s
     * between quotes, so a value of 12 is sent as "siteID":"12".
     */
    public static ArrayList<Classes.AvailableMnetEc> GetMnets(Context c, String sessionGuid, String userId, int siteId, boolean secureConnection) throws Exception{

        try {
            String url_wsdl= _MyApplication.K_WSURL_WEBSERVICE(c);
            String methodName = "/GetEcList";
            String path = url_wsdl + methodName;
            String body = String.format("{ \"guidSessione\":\"%s\", \"userId\":\"%s\", \"siteID\":\"%s\" }", sessionGuid, userId, siteId);
            JSONObject jsonResponse = getJSONresponse(path, body, secureConnection);
            JSONArray resultsArray = jsonResponse.getJSONArray("d");
            ArrayList<Classes.AvailableMnetEc> availableMnetEcArrayList = new ArrayList<>();

            for (int i = 0; i < resultsArray.length(); i++)
            {
                JSONObject result = resultsArray.getJSONObject(i);

                int Mnet = result.getInt("Mnet");
                String NomeMnet = result.getString("NomeMnet");

                JSONArray EcList = result.getJSONArray("EcList");
                Classes.AvailableMnetEc availableMnetEc = new Classes.AvailableMnetEc(Mnet, NomeMnet, EcList);
                availableMnetEcArrayList.add(availableMnetEc);
            }

            // Extra entry appended when more than one M-NET is available
            if (resultsArray.length() > 1)
            {
                // The extra entry has Mnet -1 and null name and list, so two server results give a
                // three-item list, while zero or one result get no extra entry; code that reads
                // the list must allow for the -1 item.
                availableMnetEcArrayList.add(new Classes.AvailableMnetEc(-1, null, null));
            }

            return availableMnetEcArrayList;

        } catch (Exception ex) {
            Log.e(_MyApplication.K_LOG, ex.getMessage());
            throw ex;
        }
    }

    /**
     * "d" must be an object with a "usersList" array. Each user is built with its array index as
     * the first argument, so the users get 0 to n-1 in the order the server sent them.
     */
    public static List<Classes.UserHolder> GetMyUsers(Context c, String sessionGuid, boolean secureConnection) throws Exception{

        try {
            String url_wsdl= _MyApplication.K_WSURL_WEBSERVICE(c);
            String methodName = "/GetMyUsers";
            String path = url_wsdl + methodName;
            String body = String.format("{ \"guidSessione\":\"%s\" }", sessionGuid);
            JSONObject wsResult = getJSONresponse(path, body, secureConnection);
            JSONObject resultsObject = wsResult.getJSONObject("d");
            JSONArray usersList = resultsObject.getJSONArray("usersList");
            List<Classes.UserHolder> userHolderArrayList = new ArrayList<>();

            for (int i = 0; i < usersList.length(); i++)
            {
                JSONObject result = usersList.getJSONObject(i);
                Classes.UserHolder user = new Classes.UserHolder(i, result.getString("userId"), result.getString("username"));
                userHolderArrayList.add(user);
            }

            return userHolderArrayList;

        } catch (Exception ex) {
            Log.e(_MyApplication.K_LOG, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Reads a string from the app's default shared preferences and returns defaultValue when the
     * key is absent; setPreference stores every value as a string, so both sides use the same
     * type.
     */
    public static String getPreference(Context context, String key, String defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, defaultValue);
    }

    /**
     * Plain GET with the platform default timeouts; the cast to HttpURLConnection also holds for
     * https URLs, because HttpsURLConnection extends it. Status 200 returns the whole body as
     * bytes, any other status is logged and leads to a null return, so callers must check for
     * null. Exceptions are logged and rethrown after the connection is closed.
     */
    public static byte[] getRemoteFile(String urlname) throws Exception {
        HttpURLConnection con = null;

        try {
            URL url = new URL(urlname);
            con = (HttpURLConnection) url.openConnection();
            int response = con.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                InputStream in = con.getInputStream();
                BufferedInputStream stream = new BufferedInputStream(in);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Bytes are read one at a time, and the buffered stream keeps each read from
                // reaching the socket on its own; -1 marks the end of the body.
                int result = stream.read();
                while (result != -1) {
                    output.write(result);
                    result = stream.read();
                }
                return output.toByteArray();
            } else {
                Log.d(_MyApplication.K_LOG, "HTTP response: " + response);
            }
        } catch (Exception ex) {
            Log.e(_MyApplication.K_LOG, ex.getMessage());
            throw ex;
        } finally {
            if (con != null)
                con.disconnect();
        }
        // Reached only when the status was not 200.
        return null;
    }

    /**
     * Posts the session and user to /GetAvailableSites. "d" must be an object with a "sitesList"
     * array, and each entry becomes an AvailableSite built from a city string, the int siteId and
     * the ubicazione string; any missing field throws and is rethrown.
     */
    public static ArrayList<Classes.AvailableSite> GetSites(Context c, String sessionGuid, String userId, boolean secureConnection) throws Exception{

        try {
            String url_wsdl= _MyApplication.K_WSURL_WEBSERVICE(c);
            String methodName = "/GetAvailableSites";
            String path = url_wsdl + methodName;
            String body = String.format("{ \"guidSessione\":\"%s\", \"userId\":\"%s\" }", sessionGuid, userId);
            JSONObject wsResults = getJSONresponse(path, body, secureConnection);
            JSONObject resultsObject = wsResults.getJSONObject("d");
            JSONArray sitesList = resultsObject.getJSONArray("sitesList");
            ArrayList<Classes.AvailableSite> availableSiteArrayList = new ArrayList<>();

            for (int i = 0; i < sitesList.length(); i++)
            {
                JSONObject result = sitesList.getJSONObject(i);

                Classes.AvailableSite availableSite =
                        new Classes.AvailableSite(result.getString("cityYahooMeteo"),
                                result.getInt("siteId"),
                                result.getString("ubicazione"));
                availableSiteArrayList.add(availableSite);
            }

            return availableSiteArrayList;

        } catch (Exception ex) {
            Log.e(_MyApplication.K_LOG, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Opens a chooser for ACTION_SEND addressed to a fixed helpdesk mailbox, with the subject
     * taken from a string resource and an empty chooser title. A failure, such as no app able to
     * handle the intent, is only logged.
     */
    public static void getWWWHelp(Activity callingActivity, _MyApplication myApplication) {
        final String sendto = "helpdesk@service.example";
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{sendto});
            intent.putExtra(Intent.EXTRA_SUBJECT, myApplication.getResources().getString(R.string.info_richiesta_info_email));
            callingActivity.startActivity(Intent.createChooser(intent, ""));
        } catch (Exception ex) {
            Log.e(_MyApplication.K_LOG, ex.getMessage());
        }
    }

    /**
     * The template's first %s receives ubicazioneCode and its second receives lang, so a template
     * "%s-%s" with "A1" and "it" gives "A1-it". The result is opened with ACTION_VIEW, and any
     * failure is only logged.
     */
    public static void getUseCondition(Activity callingActivity, String lang, String ubicazioneCode, String template) {
        try {
            String url = String.format(template, ubicazioneCode, lang);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            callingActivity.startActivity(intent);
        } catch (Exception ex) {
            Log.e(_MyApplication.K_LOG, ex.getMessage());
        }
    }

    /**
     * An empty lang falls back to the default locale's country code, so a device with country US
     * opens privacy-US.html. A null lang throws inside the try and is only logged, so nothing
     * opens.
     */
    public static void getPrivacyPolicy(Activity callingActivity, String lang) {
        try {
            String country = lang;
            if (lang.isEmpty() || lang.equals(""))
                country = Locale.getDefault().getCountry();
            String url = String.format("https://docs.service.example/CookiePrivacyDoc/privacy-%s.html", country);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            callingActivity.startActivity(intent);
        } catch (Exception ex) {
            Log.e(_MyApplication.K_LOG, ex.getMessage());
        }
    }

    /**
     * Same fallback and error handling as getPrivacyPolicy, but it opens the cookies page.
     */
    public static void getCookiePolicy(Activity callingActivity, String lang) {
        try {
            String country = lang;
            if (lang.isEmpty() || lang.equals(""))
                country = Locale.getDefault().getCountry();
            String url = String.format("https://docs.service.example/CookiePrivacyDoc/cookies-%s.html", country);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            callingActivity.startActivity(intent);
        } catch (Exception ex) {
            Log.e(_MyApplication.K_LOG, ex.getMessage());
        }
    }

    /**
     * Returns true at once for an empty lastUpdate, without using the network. Otherwise it
     * fetches a date text from the web-app URL plus Template_UpgradeDate and parses both dates as
     * dd/MM/yyyy. It returns true only when the server date is strictly later, so equal dates give
     * false. A non-200 status, a parse error, a null lastUpdate or a network failure all return
     * false.
     */
    public static boolean isNewUpdateOnline(Context context, String lastUpdate){
        HttpURLConnection con = null;
        try{
            if(lastUpdate.equals(""))
                return true;
            URL url = new URL(_MyApplication.K_WSURL_URL_WEBAPP(context)+"/"+_MyApplication.Template_UpgradeDate);
            con = (HttpURLConnection) url.openConnection();
            int response = con.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                InputStream in = con.getInputStream();
                BufferedInputStream stream = new BufferedInputStream(in);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int result = stream.read();
                while (result != -1) {
                    output.write(result);
                    result = stream.read();
                }
                byte[] out = output.toByteArray();

                // DateFormat.parse(String) reads from the start and ignores trailing text, so a
                // newline after the server date does not break parsing; the bytes are decoded with
                // the platform default charset.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                Date serverDate = sdf.parse(new String(out));
                Date lastLocalUpdateDate = sdf.parse(lastUpdate);

                if (serverDate.compareTo(lastLocalUpdateDate) > 0)
                    return true;
                else
                    return false;
            } else {
                Log.d(_MyApplication.K_LOG, "HTTP response: " + response);
                return false;
            }
        }
        catch (Exception ex){
            Log.e(_MyApplication.K_LOG, ex.getMessage());
            return false;
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    /**
     * Returns "d" as an int, and 0 when "d" is JSON null or missing, since isNull is true in both
     * cases. The value goes through toString and parseInt, so 3 and "3" both give 3, while 3.0
     * throws NumberFormatException, which is logged and rethrown.
     */
    public static int ExistAutomaticCounter(Context c, String sessionGuid, int siteId, boolean secureConnection) throws Exception{
        try {
            String url_wsdl= _MyApplication.K_WSURL_WEBSERVICE(c);
            String methodName = "/ExistAutomaticCounter";
            String path = url_wsdl + methodName;
            String body = String.format("{ \"guidSessione\":\"%s\",  \"SiteId\":\"%s\" }", sessionGuid, siteId);
            JSONObject wsResults = getJSONresponse(path, body, secureConnection);
            int numberOfCounter =  0;
            if(wsResults.isNull("d"))
                numberOfCounter = 0;
            else
                numberOfCounter = Integer.parseInt(wsResults.get("d").toString());

            return numberOfCounter;
        }
        catch (Exception ex){
            Log.e(_MyApplication.K_LOG, ex.getMessage());
            throw ex;
        }
    }

    /**
     * A null or missing "d" returns a ContractFunction built with the no-argument constructor.
     * Otherwise "d" must be an object holding the CodiceUbicazione string and the four int fields
     * read below; a missing field throws.
     */
    public static Classes.ContractFunction GetContractFunction(Context c, String sessionGuid, int siteId, boolean secureConnection) throws Exception{
        try {
            String url_wsdl= _MyApplication.K_WSURL_WEBSERVICE(c);
            String methodName = "/GetFunzioniContratto";
            String path = url_wsdl + methodName;
            String body = String.format("{ \"guidSessione\":\"%s\",  \"SiteId\":\"%s\" }", sessionGuid, siteId);
            JSONObject jsonResponse = getJSONresponse(path, body, secureConnection);

            Classes.ContractFunction contractFunction = new Classes.ContractFunction();
            if(jsonResponse.isNull("d")){
                return contractFunction;
            }
            else{
                JSONObject function = jsonResponse.getJSONObject("d");

                contractFunction =
                        new Classes.ContractFunction(function.getString("CodiceUbicazione"),
                                function.getInt("Energy"),
                                function.getInt("Download"),
                                function.getInt("Charge"),
                                function.getInt("NotificaAllarmi"));
            }

            return contractFunction;
        }
        catch (Exception ex){
            Log.e(_MyApplication.K_LOG, ex.getMessage());
            throw ex;
        }
    }

    /**
     * "d" must be an array of objects with three string fields and a boolean IsActive, which is
     * stored as 1 for true and 0 for false.
     */
    public static ArrayList<Classes.SiteFeatures> GetFeaturesForSite(Context c, String sessionGuid, String userId, int siteId, boolean secureConnection) throws Exception {
        try {

            String url_wsdl= _MyApplication.K_WSURL_WEBSERVICE(c);
            String methodName = "/GetFeaturesForSite";
            String path = url_wsdl + methodName;

            String body = String.format("{ \"guidSessione\":\"%s\", \"userId\":\"%s\" , " +
                    " \"SiteId\":\"%s\" }", sessionGuid, userId, siteId);
            JSONObject jsonResponse = getJSONresponse(path, body, secureConnection);
            JSONArray resultsArray = jsonResponse.getJSONArray("d");
            ArrayList<Classes.SiteFeatures> siteFeaturesArrayList = new ArrayList<>();

            for (int i = 0; i < resultsArray.length(); i++)
            {
                JSONObject result = resultsArray.getJSONObject(i);

                Classes.SiteFeatures siteFeatures = new Classes.SiteFeatures(
                        result.getString("FeatureCode"),
                        result.getString("FeatureName"),
                        result.getString("FeatureResourceKey"),
                        result.getBoolean("IsActive") ?1:0);

                siteFeaturesArrayList.add(siteFeatures);
            }

            return siteFeaturesArrayList;
        }
        catch (Exception ex) {
            Log.e(_MyApplication.K_LOG, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Same unwrapping as ExistAutomaticCounter: a null or missing "d" gives 0, and otherwise the
     * text of "d" must parse as an int.
     */
    public static int isUserAdmin(Context c, String sessionGuid, String userId, int siteId, boolean secureConnection) throws Exception {

        try {
            String url_wsdl= _MyApplication.K_WSURL_WEBSERVICE(c);
            String methodName = "/IsUserAdmin";
            String path = url_wsdl + methodName;
            String body = String.format("{ \"guidSessione\":\"%s\", \"userId\":\"%s\" , " +
                    " \"SiteId\":\"%s\" }", sessionGuid, userId, siteId);
            JSONObject jsonResponse = getJSONresponse(path, body, secureConnection);
            int isUserAdmin = 0;
            if(jsonResponse.isNull("d"))
                isUserAdmin = 0;
            else
                isUserAdmin = Integer.parseInt(jsonResponse.get("d").toString());

            return isUserAdmin;
        } catch (Exception ex) {
            Log.e(_MyApplication.K_LOG, ex.getMessage());
            throw ex;
        }
    }

    /**
     * The surname and name are passed through JSONObject.quote, so quotes or backslashes in them
     * still produce valid JSON; the int in "d" is returned, or 0 when it is null or missing.
     */
    public static int UpdateUserData(Context c, String sessionGuid, String userId, String surname, String name, boolean secureConnection) throws Exception{
        try {

            String url_wsdl= _MyApplication.K_WSURL_WEBSERVICE(c);
            String methodName = "/UpdateUserInfo";
            String path = url_wsdl + methodName;

            String body = String.format("{ \"guidSessione\":\"%s\", \"userId\":\"%s\" ," +
                    "  \"cognome\":%s , " +
                    "  \"nome\":%s}", sessionGuid, userId, JSONObject.quote(surname), JSONObject.quote(name));

            JSONObject jsonResponse = getJSONresponse(path, body, secureConnection);
            int result = 0;
            if(jsonResponse.isNull("d"))
                result = 0;
            else
                result = Integer.parseInt(jsonResponse.get("d").toString());

            return result;
        }
        catch (Exception ex) {
            Log.e(_MyApplication.K_LOG, ex.getMessage());
            throw ex;
        }
    }

    /**
     * siteId uses %d between literal quotes, so it is sent as a quoted string, for example
     * "siteId":"12", just as the %s form in the other methods sends it; the reply is unwrapped to
     * an int as in the methods above.
     */
    public static int DisableUserAccount(Context c, String sessionGuid, String userId, int siteId, String appLang, boolean secureConnection) throws Exception{
        try {

            String url_wsdl= _MyApplication.K_WSURL_WEBSERVICE(c);
            String methodName = "/DisableUserAccount";
            String path = url_wsdl + methodName;

            String body = String.format("{ \"guidSessione\":\"%s\", \"userId\":\"%s\" , " +
                    " \"siteId\":\"%d\" , " +
                    " \"appLang\":\"%s\"}", sessionGuid , userId , siteId , appLang);

            JSONObject jsonResponse = getJSONresponse(path, body, secureConnection);
            int result = 0;
            if(jsonResponse.isNull("d"))
                result = 0;
            else
                result = Integer.parseInt(jsonResponse.get("d").toString());

            return result;
        }
        catch (Exception ex) {
            Log.e(_MyApplication.K_LOG, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Both passwords go through JSONObject.quote, so any symbols in them keep the body valid JSON;
     * the result follows the same 0-on-null int rule.
     */
    public static int ChangeUserPassword(Context c, String sessionGuid, String userId, String oldPwd, String newPwd, boolean secureConnection) throws Exception{
        try {

            String url_wsdl= _MyApplication.K_WSURL_WEBSERVICE(c);
            String methodName = "/ChangeUserPassword";
            String path = url_wsdl + methodName;

            String body = String.format("{ \"guidSessione\":\"%s\", \"userId\":\"%s\" , " +
                    " \"OldPwd\":%s, " +
                    " \"NewPwd\":%s }", sessionGuid , userId , JSONObject.quote(oldPwd) , JSONObject.quote(newPwd));

            JSONObject jsonResponse = getJSONresponse(path, body, secureConnection);
            int result = 0;
            if(jsonResponse.isNull("d"))
                result = 0;
            else
                result = Integer.parseInt(jsonResponse.get("d").toString());

            return result;
        }
        catch (Exception ex) {
            Log.e(_MyApplication.K_LOG, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Masks out the size bits of screenLayout, so SMALL and NORMAL, and also UNDEFINED (0), count
     * as a phone, while LARGE and XLARGE do not.
     */
    public static boolean isPhoneLayout(Activity act){
        boolean isPhoneLayout = (act.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                < Configuration.SCREENLAYOUT_SIZE_LARGE;

        return isPhoneLayout;
    }

    /**
     * Works like getWWWHelp, but the recipient comes from the "pref_contact_email" preference,
     * with a fixed address used when that key is absent.
     */
    public static void sendEmailHelp(Activity activity, _MyApplication myApplication){
        try {
            String sendto = Utils.getPreference(activity, "pref_contact_email", "contact@service.example");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{sendto});
            intent.putExtra(Intent.EXTRA_SUBJECT, myApplication.getResources().getString(R.string.info_richiesta_info_email));
            activity.startActivity(Intent.createChooser(intent, ""));
        }
        catch (Exception ex){
            Log.e(_MyApplication.K_LOG, ex.getMessage());
        }
    }

    /**
     * Every value is stored as String.valueOf(value), so 5 becomes "5" and null becomes "null";
     * readers must parse it back. commit writes to disk synchronously before returning.
     */
    public static void setPreference(Context context, String key, Object value) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, String.valueOf(value));
        editor.commit();
    }

    /**
     * Only exact bucket values match, so densities that fall between buckets, such as DENSITY_420,
     * return "Not_found".
     */
    public static String getDeviceDensity(Context context){
        String deviceDensity = "Not_found";
        int density = context.getResources().getDisplayMetrics().densityDpi;
        switch (density){
            case DisplayMetrics.DENSITY_LOW : deviceDensity = "ldpi"; break;
            case DisplayMetrics.DENSITY_MEDIUM : deviceDensity = "mdpi"; break;
            case DisplayMetrics.DENSITY_HIGH : deviceDensity = "hdpi"; break;
            case DisplayMetrics.DENSITY_XHIGH : deviceDensity = "xhdpi"; break;
            case DisplayMetrics.DENSITY_XXHIGH : deviceDensity = "xxhdpi"; break;
            case DisplayMetrics.DENSITY_XXXHIGH : deviceDensity = "xxxhdpi"; break;
        }
        return deviceDensity;
    }

    /**
     * Returns true as soon as the system reports any active network; the connection state of that
     * network is not checked.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean isAvailable = activeNetwork != null;

        return isAvailable;
    }

    /**
     * The lookaheads require at least one lowercase letter, one uppercase letter, one digit and
     * one of the listed symbols. The whole string must use only those character sets and be at
     * least eight characters long. "Abcdef1!" passes, "abcdef1!" fails for lack of an uppercase
     * letter, and "Abcdef1 !" fails because of the space. A null password throws
     * NullPointerException.
     */
    public static boolean isValidPassword(String password){
        Pattern pattern;
        Matcher matcher;

        final String PASSWORD_PATTERN = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[?@#!$%*+\\-_.=|])[A-Za-z\\d?@#!$%*+\\-_.=|]{8,}";

        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);

        return matcher.matches();
    }
}
