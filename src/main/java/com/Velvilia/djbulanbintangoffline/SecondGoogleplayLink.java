/*
 * Opens a second store listing, named by its own string resource, with the same device checks as
 * the first link. Amazon devices get an app link built from the extracted id, televisions get a
 * link resolved by MarketUtils, and other devices get a Google Play market link. In each case
 * MarketUtils.openLink receives the link along with a web address.
 */
package com.Velvilia.djbulanbintangoffline;

import android.content.Context;
import android.widget.Toast;

public class SecondGoogleplayLink {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1606046628_dbc0cf0ac0_sublink);
        if (MarketUtils.isAmazonDevice()) {
            // Open using Amazon link
            String appId = MarketUtils.extractAppId(sublink);
            // When no id can be extracted, a toast reports that the market link cannot be opened.
            if (appId.length() > 0) {
                String azLink = "amzn://apps/" + appId;
                String otherLink = "http://www.amazon.com/gp/mas/dl/" + appId;
                MarketUtils.openLink(context, azLink, otherLink);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isTelevision()) {
            String link = MarketUtils.resolveId(context, sublink);
            // A null or empty resolved link leaves the television case doing nothing.
            if (link != null && !link.equals("")) {
                MarketUtils.openLink(context, link, link);
            }
        } else {
            // Open using Google Play link
            String googleLink = "market://" + sublink;
            String otherLink = "http://play.google.com/store/";
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                otherLink = "http://play.google.com/store/apps/";
            } else if (sublink.startsWith("dev?")) {
                otherLink = "https://play.google.com/store/apps/";
            }
            otherLink += sublink;
            MarketUtils.openLink(context, googleLink, otherLink);
        }
    }
}
