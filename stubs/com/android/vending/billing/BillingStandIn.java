/*
 * Stand-in for the store's billing service, which can't be had here. It answers unpaid: no
 * purchases, and a buy intent that completes nothing. Only a caller's own givePurchase (a test's)
 * adds an owned product.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class BillingStandIn extends Service {
    private static final ArrayList<String> owned = new ArrayList<String>();

    public static void givePurchase(String sku) {
        owned.add(sku);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 0);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingStandIn.this, 0,
                        new Intent("com.android.vending.billing.PURCHASE"), 0));
                return answer;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                    String continuationToken) {
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 0);
                // Unlike the store, which also returns purchase data, signatures and a
                // continuation token, this stub fills only the product list and ignores type and
                // continuationToken.
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
                return answer;
            }
        };
    }
}
