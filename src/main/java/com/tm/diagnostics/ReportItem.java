package com.tm.diagnostics;

import org.json.JSONObject;

/**
 * Object storing the information to report about a result or an error.
 */
public class ReportItem {

    /** The name of the reported information. */
    private String       name;
    /** A short value for the information. */
    private String       value;
    /**
     * An JSONObject with report details. Not set if no details are available.
     */
    private JSONObject   json;

    /**
     * Create a new empty report item.
     */
    ReportItem() {
        this("", "");
    }

    /**
     * Create a new report item.
     * 
     * @param n
     *            the name of the item
     * @param v
     *            the item's value
     */
    public ReportItem(String n, String v) {
        this.name = n;
        this.value = v;
    }

    /**
     * Sets the name.
     *
     * @param n
     *            the name to set
     */
    public void setName(String n) {
        this.name = n;
    }

    /**
     * Sets the value.
     *
     * @param v
     *            the value to set
     */
    public void setValue(String v) {
        this.value = v;
    }

    /**
     * Sets the json.
     *
     * @param j
     *            the json to set
     */
    public void setJson(JSONObject j) {
        this.json = j;
    }

    /**
     * Returns the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the value.
     *
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the json.
     *
     * @return the json
     */
    public JSONObject getJson() {
        return json;
    }

    /**
     * Returns true if this item has json.
     * 
     * @return true if an object is set
     */
    public boolean hasJson() {
        return json != null;
    }

}
