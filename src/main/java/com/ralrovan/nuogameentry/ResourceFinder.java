package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.res.Resources;

/**
 * Looks up resources by name in the given activity's own package rather than through generated
 * ids.
 */
class ResourceFinder {
    /**
     * Constructor - @predicate an initialized activity
     * @param activity - An instance of the Activity class associated with the current package
     */
    public ResourceFinder(Activity activity) {
        mActivity = activity;
        mResources = activity.getResources();
    }


    /**
     * Check whether a resource of the given name and type exists in the current package.
     *
     * @param optionName the name of the resource
     * @param strType the resource type as a string
     *
     * @return true if the resource exists, false otherwise.
     */
    public final boolean hasResource(String optionName, String strType) {
        try {
            // getIdentifier returns 0 when no such resource exists. A RuntimeException is treated
            // the same way, as absent.
            final int resId = mResources.getIdentifier(optionName, strType, mActivity.getPackageName());
            // Check given resource id exists or not
            if (resId != 0)
                return true;
            else
                return false;
        }
        catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * @brief Get the id of the specified resource name (i.e. "@string/<resource name>").
     * @param resourceName the name of the resource
     * @param resourceType resource type to find as a string
     *
     * @return id of the resource or 0 if doesn't exist
     */
    public final int getResourceId(String resourceName, String resourceType) {
        // We'll be getting the resource by name, rather than number.
        int id = 0;
        try {
            id = mResources.getIdentifier(resourceName, resourceType, mActivity.getPackageName());
        }
        catch (RuntimeException e) {
            // On failure, 0 is returned, matching getIdentifier's not-found value, so callers only
            // need to check for 0.
            NuoLog.reportError("Nuo: Failed to find resource - '@" + resourceType + "/" + resourceName + "' in package '" + mActivity.getPackageName() + "'", e);
            id = 0;
        }
        return id;
    };

    /**
     * Get the value of the string resource "@string/strName".
     *
     * @param strName the name of a string resource
     *
     * @return Requested string, or NULL if not found.
     */
    public final String getString(String strName) {
        // Returns null when the name is missing, so callers must check before use.
        final int id = getResourceId(strName, "string");
        if (id != 0)
            return mResources.getString(id);
        else
            return null;
    }

    /**
     * Get a string array
     *
     * @param strName the name of an array resource
     *
     * @return The requested array of strings, or NULL if not found.
     *
     */
    public final String[] getStringArray(String strName) {
        final int id = getResourceId(strName, "array");
        if (id != 0)
            return mResources.getStringArray(id);
        else
            return null;
    }

    /**
     * Get the value of the boolean resource "@bool/optionName".
     * @param optionName the name of a boolean resource
     * @returns true or false, or false if the optionName isn't defined.
     */
    public final boolean getBoolean(String optionName) {
        // A missing bool reads as false, the same as one defined as false.
        final int resId = getResourceId(optionName, "bool");
        if (resId != 0)
            return mResources.getBoolean(resId);
        else
            return false;
    };

    // Provide activity context for querying resource inner implementation
    private Activity mActivity = null;
    // Provide resources utility
    private Resources mResources = null;
}
