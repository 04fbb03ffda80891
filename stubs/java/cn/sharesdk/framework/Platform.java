// Stands in for ShareSDK's cn.sharesdk.framework.Platform (no Maven coordinates): the sharing
// service is not rebuilt, so share() shares nothing and says so through the listener's onError.
package cn.sharesdk.framework;

public abstract class Platform {

    /** ShareSDK's action code for a share. */
    private static final int ACTION_SHARE = 9;

    private PlatformActionListener listener;

    /** Nothing is shared, so the parameters are not kept. */
    public static class ShareParams {
        public void setText(String text) {
        }

        public void setImagePath(String imagePath) {
        }
    }

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Without a listener nothing happens, where ShareSDK would still share.
     */
    public void share(ShareParams params) {
        if (listener != null) {
            listener.onError(this, ACTION_SHARE,
                    new UnsupportedOperationException("Sharing to " + getName() + " is not available"));
        }
    }
}
