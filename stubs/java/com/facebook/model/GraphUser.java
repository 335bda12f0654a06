// Stand-in for the Facebook SDK's GraphUser: the signed-in user as the Graph API's /me answers it.
package com.facebook.model;

/**
 * Unlike the SDK's GraphUser, it does not extend GraphObject.
 */
public interface GraphUser {
    String getId();

    String getFirstName();

    String getLastName();
}
