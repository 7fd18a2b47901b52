/*
 * Holds one label and value pair for a partner-preference row, plus a flag saying whether a
 * divider follows it; all three fields are plain mutable state with getters and setters.
 */
package com.callalix.app.model;

public class PartnerPreferenceItem {
    private String label;
    private String value;
    private boolean showDivider;

    /**
     * The two-argument form turns the divider on, so only the three-argument form can create a row
     * without one.
     */
    public PartnerPreferenceItem(String label, String value) {
        this.label = label;
        this.value = value;
        this.showDivider = true;
    }

    public PartnerPreferenceItem(String label, String value, boolean showDivider) {
        this.label = label;
        this.value = value;
        this.showDivider = showDivider;
    }

    public String getLabel() { return label; }
    public String getValue() { return value; }
    public boolean isShowDivider() { return showDivider; }
    
    public void setLabel(String label) { this.label = label; }
    public void setValue(String value) { this.value = value; }
    public void setShowDivider(boolean showDivider) { this.showDivider = showDivider; }
}
