/*
 * Declares an empty class with no fields or methods.
 */
package com.ixrarel.httpcommunication;

public class GsonHelper {
}
