/*
 * Holds one key/value pair read from a strings.xml file; both fields start as empty strings so the
 * parser can append text to the value before any setter runs.
 */
package it.lorlalin.RMI.resources;

public class XmlStringResourcesObject {
    private String stringkey = "";
    private String stringval = "";

    public XmlStringResourcesObject() {
        this.stringkey = "";
        this.stringval = "";
    }

    public XmlStringResourcesObject(String key, String value) {
        this.stringkey = key;
        this.stringval = value;
    }

    public String getStringKey() {
        return stringkey;
    }

    public void setStringKey(String key) {
        this.stringkey = key;
    }

    public String getStringVal() {
        return stringval;
    }

    public void setStringVal(String value) {
        this.stringval = value;
    }
}
