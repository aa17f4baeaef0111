// Stand-in for the Parse SDK's SaveCallback: told when a background save is done (null for success).
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
