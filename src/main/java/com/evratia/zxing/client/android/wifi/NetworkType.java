/*
 * Maps an intent's network-type string to one of three security types, and rejects any string it
 * does not recognize.
 */
package com.evratia.zxing.client.android.wifi;

/** The network security types that can be read from an intent value. */
enum NetworkType {
  WEP,
  WPA,
  NO_PASSWORD;
 
  static NetworkType forIntentValue(String networkTypeString) {
    NetworkType networkType;
    // A null value gives NO_PASSWORD, the same result as "nopass".
    if (networkTypeString == null) {
      networkType = NO_PASSWORD;
    } else if ("WPA".equals(networkTypeString)) {
      networkType = WPA;
    } else if ("WEP".equals(networkTypeString)) {
      networkType = WEP;
    } else if ("nopass".equals(networkTypeString)) {
      networkType = NO_PASSWORD;
    } else {
      // Matching uses case-sensitive equals, so "wpa" lands here and throws with the input string
      // as the message.
      throw new IllegalArgumentException(networkTypeString);
    }
    return networkType;
  }
}
