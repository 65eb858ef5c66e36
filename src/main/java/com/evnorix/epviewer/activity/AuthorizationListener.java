/*
 * Callbacks for deciding on login and reporting the authorization outcome.
 */
package com.evnorix.epviewer.activity;

public interface AuthorizationListener {
    boolean shouldLogin();
    void authorized();
    void unauthorized();
}
