// Stand-in for the Google Mobile Ads SDK. It serves no real ads.
package com.google.android.gms.ads;

/**
 * The main image or video of a native ad. The stand-in's media content holds nothing to play.
 */
public final class MediaContent {
}
