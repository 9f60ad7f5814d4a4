/*
 * Part of the stand-in for the PermissionX library: see PermissionX.
 */
package com.permissionx.guolindev.request;

/**
 * Handed to the callback that may send the user to the app's settings. This app's callbacks act on none of it, so it carries
 * nothing.
 */
public class ForwardScope {
    ForwardScope() {
    }
}
