/*
 * Part of the stand-in for the PermissionX library: see PermissionX.
 */
package com.permissionx.guolindev.request;

/**
 * Handed to the callback that may explain why the app needs the permissions. This app's callbacks act on none of it, so it carries
 * nothing.
 */
public class ExplainScope {
    ExplainScope() {
    }
}
