// Stands in for ShareSDK's cn.sharesdk.framework.ShareSDK (no Maven coordinates): hands out a
// stand-in platform of the asked name, which shares nothing.
package cn.sharesdk.framework;

public class ShareSDK {

    public static Platform getPlatform(final String name) {
        // Never a WhatsApp instance, whatever the name.
        return new Platform() {
            @Override
            public String getName() {
                return name;
            }
        };
    }
}
