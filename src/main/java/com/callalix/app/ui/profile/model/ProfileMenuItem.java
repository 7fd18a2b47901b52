/*
 * Describes one menu row: a title, an icon resource id, a divider flag and optional completion
 * text. The constructor chosen decides whether completion is shown at first, and each setter can
 * later change a single field on its own.
 */
package com.callalix.app.ui.profile.model;

public class ProfileMenuItem {
    private String title;
    private int iconResId;
    private boolean showCompletion;
    private String completionText;
    private boolean showDivider;

    /**
     * With three arguments, showCompletion is false and completionText stays null.
     */
    public ProfileMenuItem(String title, int iconResId, boolean showDivider) {
        this.title = title;
        this.iconResId = iconResId;
        this.showCompletion = false;
        this.showDivider = showDivider;
    }

    /**
     * With four arguments, showCompletion is always true, even when completionText is null or
     * empty.
     */
    public ProfileMenuItem(String title, int iconResId, boolean showDivider, String completionText) {
        this.title = title;
        this.iconResId = iconResId;
        this.showCompletion = true;
        this.completionText = completionText;
        this.showDivider = showDivider;
    }

    // Getters
    public String getTitle() {
        return title;
    }

    public int getIconResId() {
        return iconResId;
    }

    public boolean isShowCompletion() {
        return showCompletion;
    }

    public String getCompletionText() {
        return completionText;
    }

    public boolean isShowDivider() {
        return showDivider;
    }

    // Setters
    public void setTitle(String title) {
        this.title = title;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    /**
     * This does not touch completionText, so turning it on for an item built with the
     * three-argument constructor leaves the text null.
     */
    public void setShowCompletion(boolean showCompletion) {
        this.showCompletion = showCompletion;
    }

    public void setCompletionText(String completionText) {
        this.completionText = completionText;
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }
}
