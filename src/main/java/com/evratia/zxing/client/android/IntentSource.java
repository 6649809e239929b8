/*
 * Lists four intent source kinds as plain enum constants without behavior.
 */
package com.evratia.zxing.client.android;

enum IntentSource {

  NATIVE_APP_INTENT,

  PRODUCT_SEARCH_LINK,

  ZXING_LINK,

  NONE
  
}
