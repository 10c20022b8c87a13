/*
 * Stand-in for an AdColony ad (ad service, not rebuilt).
 */
package com.jirbo.adcolony;

public class AdColonyAd {
}
