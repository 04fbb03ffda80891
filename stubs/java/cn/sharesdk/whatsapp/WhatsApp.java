// Stands in for ShareSDK's cn.sharesdk.whatsapp.WhatsApp (no Maven coordinates): a Platform that,
// like every stand-in platform, shares nothing and reports an error.
package cn.sharesdk.whatsapp;

import cn.sharesdk.framework.Platform;

public class WhatsApp extends Platform {

    public static final String NAME = "WhatsApp";

    public static class ShareParams extends Platform.ShareParams {
    }

    @Override
    public String getName() {
        return NAME;
    }
}
