/*
 * Static wrapper reporting whether a SubscriptionInfo is an embedded SIM.
 */
package app.analytics;

import android.telephony.SubscriptionInfo;

public final class SubscriptionUtils {
    public static boolean isEmbedded(SubscriptionInfo si) {
        return si.isEmbedded();
    }
}
