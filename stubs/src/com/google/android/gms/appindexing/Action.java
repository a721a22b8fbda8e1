package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * Stand-in for Google's app indexing Action (not served by any registry): what the user looks at.
 */
public class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    private final String mText;

    private Action(String text) {
        mText = text;
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action(type + " " + name + " " + webUrl + " " + appUri);
    }

    @Override
    public String toString() {
        return mText;
    }
}
