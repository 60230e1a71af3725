/*
 * Stand-in for the AdMob banner, an ad service that is not rebuilt here. It asks nothing of any
 * network and shows no ad.
 */
package com.google.ads;

public class AdRequest {
}
