/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: no network, ads load at once. */
package com.google.android.gms.ads;

public class AdError {
}
