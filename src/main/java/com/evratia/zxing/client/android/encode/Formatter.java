/*
 * Declares a single-method contract that turns a contents string into another string.
 */
package com.evratia.zxing.client.android.encode;

interface Formatter {

  String format(String contents);

}
