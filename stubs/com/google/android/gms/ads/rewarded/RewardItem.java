/*
 * Stand-in for the ads SDK's reward, handed on when a rewarded ad has been watched.
 */
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
