// Stand-in for the Facebook SDK's SessionState: the states a sign-in session passes through.
package com.facebook;

/**
 * Lacks the SDK's OPENED_TOKEN_UPDATED state and its isOpened and isClosed methods.
 */
public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENING,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
