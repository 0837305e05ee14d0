/* Stand-in for the Facebook Audience Network SDK: no ad is ever filled. */
package com.facebook.ads.internal;

public class mb {
    public static int i;
}
