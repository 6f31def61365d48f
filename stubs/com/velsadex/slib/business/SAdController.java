// Stand-in for the ad service: only its marker for screens that show no ads.
package com.velsadex.slib.business;

public class SAdController {
    public interface SNoAds {
        boolean eligible();
    }
}
