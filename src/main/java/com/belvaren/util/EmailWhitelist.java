package com.belvaren.util;

import android.content.Context;

/**
 * Tells whether an outgoing address may be used: any address while the whitelist is disabled,
 * otherwise only the addresses stored in it. Both are read at each check.
 */
public class EmailWhitelist {

    private static EmailWhitelist instance;

    private final Context context;

    private EmailWhitelist(Context context) {
        this.context = context;
    }

    public static synchronized EmailWhitelist getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new EmailWhitelist(appContext);
        }
        return instance;
    }

    public boolean isWhitelisted(String address) {
        return !EmailWhitelistUtils.isWhitelistEnabled(context)
                || EmailWhitelistUtils.getWhitelistEmails(context).contains(address);
    }
}
