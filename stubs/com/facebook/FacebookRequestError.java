/*
 * Stand-in for the Facebook SDK's FacebookRequestError (see Response.java); the stand-in never makes one.
 */
package com.facebook;

public class FacebookRequestError {
}
