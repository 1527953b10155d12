/*
 * Opens the store listing named by the Market248373_sublink string resource. MarketUtils checks
 * pick the store in a fixed order: Amazon, then the alternate store, else Google Play. Each branch
 * passes openMarketLink an app URI and a fallback URL.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.content.Context;
import android.widget.Toast;

public class Market248373 {
    public void runIntent(Context con) {
        Context appContext = con.getApplicationContext();
        String marketLink = appContext.getResources().getString(R.string.Market248373_sublink);
        if (MarketUtils.isAmazonStore()) {
            // Launch Amazon store app, if available.
            String amazonId = MarketUtils.getAmazonId(marketLink);
            // An empty id leaves nothing to open on Amazon, so only a toast is shown.
            if (amazonId.length() > 0) {
                MarketUtils.openMarketLink(con,
                        "amzn://apps/" + amazonId,              // Try to open Amazon's app store
                        "http://www.amazon.com/gp/mas/dl/" + amazonId);    // If no app store, open browser
            } else {
                Toast.makeText(con, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isAlternateStore()) {
            // Launch the other store app, if available.
            String samsungUrl = MarketUtils.getAlternateStoreUrl(con, marketLink);
            // With a null or empty URL the method returns without opening anything or telling the
            // user.
            if (samsungUrl != null && !samsungUrl.equals("")) {
                MarketUtils.openMarketLink(con,
                        samsungUrl,              // Try to open the store's app
                        samsungUrl);
            }
        } else {
            // Launch Google Play store
            String marketUrl = "market://" + marketLink;
            String webUrl;
            if (!marketLink.startsWith("details?") &&
                    !marketLink.startsWith("developer?")) {

                if (marketLink.startsWith("dev?")) {
                    webUrl = "https://play.google.com/store/apps/" + marketLink;
                } else {
                    webUrl = "http://play.google.com/store/" + marketLink;
                }
            } else {
                webUrl = "http://play.google.com/store/apps/" + marketLink;
            }
            MarketUtils.openMarketLink(con, marketUrl, webUrl);
        }
    }
}
