/*
 * Holds the app key and secret that SpeechManager passes to the SpeechUnderstander constructor.
 */
package com.ixvenia.rejoapplication.Speech;

public class Config {

    /** appKey */
    public static final String appKey = "YOUR_APP_KEY";

    /** secret */
    public static final String secret = "YOUR_APP_SECRET";
}
