/*
 * Loads string values from a strings.xml in the app's files directory and lets them override the
 * app's own string resources. The language constructor reads values-<language>/strings.xml if it
 * exists, otherwise values/strings.xml, and pull-parses it into a static list that every instance
 * shares. getString first resolves the key as an app resource, then returns a matching entry from
 * that list if there is one. Because the list is static, the last language constructor that loads
 * a file sets the overrides seen by all instances, including those built with the Context-only
 * constructor.
 */
package it.lorlalin.RMI.resources;

import android.content.Context;
import android.util.Log;

import it.lorlalin.RMI._MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlStringResourcesParser {

    /**
     * The list is replaced only when a language constructor parses a file. If neither file can be
     * opened, the previous list stays.
     */
    private static List<XmlStringResourcesObject> StringResourcesList = new ArrayList<>();
    private _MyApplication myApplication = null;

    public XmlStringResourcesParser(Context context) {
        if (myApplication == null) {
            // The context passed here must itself be the application object, or the cast throws
            // ClassCastException.
            myApplication = (_MyApplication) context;
        }
    }

    public XmlStringResourcesParser(Context context, String language) {
        try {
            if (myApplication == null) {
                myApplication = (_MyApplication) context.getApplicationContext();
            }

            String defaultStringsPath = String.format("%s/values/strings.xml", context.getFilesDir().getAbsolutePath());
            // Lowercasing with Locale.ENGLISH keeps the folder name independent of the device
            // locale, so "IT" becomes values-it.
            String localeStringsPath = String.format("%s/values-%s/strings.xml", context.getFilesDir().getAbsolutePath(), language.toLowerCase(Locale.ENGLISH));

            File localeStringsFile = new File(localeStringsPath);
            if (localeStringsFile.exists()) {
                StringResourcesList = parseStringResources(new FileInputStream(localeStringsFile));
            } else {
                File defaultStringsFile = new File(defaultStringsPath);
                // If the default file is missing too, FileNotFoundException is logged below and
                // the earlier list is kept.
                StringResourcesList = parseStringResources(new FileInputStream(defaultStringsFile));
            }
        } catch (FileNotFoundException e) {
            Log.e(_MyApplication.K_LOG, "XmlParser: " + e.getMessage());
        }
    }

    private String getResourceString(String name, Context context) {
        // getIdentifier returns 0 when no string resource has that name, and that case becomes an
        // exception for getString to catch.
        int nameResourceID = context.getResources().getIdentifier(name, "string", context.getApplicationInfo().packageName);
        if (nameResourceID == 0) {
            throw new IllegalArgumentException("No resource string found with name " + name);
        }
        return context.getString(nameResourceID);
    }

    public String getString(String key) {
        // This value is returned when the key is not an app resource. The exception skips the
        // override lookup, so a key present only in the loaded file still yields "-".
        String stringval = "-";

        try {

            // returns the app's own resource string value
            stringval = getResourceString(key, myApplication.getApplicationContext());

            // a value loaded from the external strings.xml overrides the resource value
            if (StringResourcesList != null && !StringResourcesList.isEmpty()) {
                // This is a linear scan, so with duplicate keys the first entry in file order
                // wins.
                for (XmlStringResourcesObject stringResourcesObject : StringResourcesList) {
                    if (stringResourcesObject.getStringKey().equals(key))
                        return stringResourcesObject.getStringVal();
                }
            }
        } catch (Exception e) {
            Log.e(_MyApplication.K_LOG, "XmlParser val: " + e.getMessage());
        }

        return stringval;
    }

    private List<XmlStringResourcesObject> parseStringResources(InputStream in) {
        List<XmlStringResourcesObject> stringResources = new ArrayList<>();
        // Starts with a placeholder object so that TEXT events before the first string tag have
        // somewhere to go.
        XmlStringResourcesObject currentString = new XmlStringResourcesObject();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(in, null);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for TEXT events; it is only dereferenced in the tag cases.
                String name = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase("string")) {
                            currentString = new XmlStringResourcesObject();
                            currentString.setStringKey(xpp.getAttributeValue(null, "name").replace("\n", ""));
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // accepted also empty string ... text split by inline markup is joined
                        currentString.setStringVal(currentString.getStringVal() + xpp.getText().replace("\n", ""));
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase("string")) {
                            // Stores a copy, so later appends to currentString do not change the
                            // saved entry.
                            stringResources.add(new XmlStringResourcesObject(currentString.getStringKey(), currentString.getStringVal()));
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            Log.e(_MyApplication.K_LOG, "parseStringResources: " + e.getMessage());
        } catch (IOException e) {
            Log.e(_MyApplication.K_LOG, "parseStringResources: " + e.getMessage());
        } finally {
            try {
                // The stream opened by the constructor is closed here whether parsing succeeded or
                // not. After a parse error, the entries collected so far are still returned.
                in.close();
            } catch (IOException e) {
                Log.e(_MyApplication.K_LOG, "parseStringResources: " + e.getMessage());
            }
        }

        return stringResources;
    }
}
