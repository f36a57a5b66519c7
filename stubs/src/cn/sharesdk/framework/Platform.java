package cn.sharesdk.framework;

/**
 * Stand-in for a ShareSDK platform: there is no sharing service, so share() sends nothing and
 * reports to the listener that the user cancelled.
 */
public class Platform {

    private static final int ACTION_SHARE = 1;

    private PlatformActionListener mListener;

    Platform() {
    }

    /** What a share would send. Only the text and image URL are kept: they are read back; nothing is sent. */
    public static class ShareParams {

        private String mText;
        private String mImageUrl;

        public void setTitle(String title) {
        }

        public void setText(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }

        public void setUrl(String url) {
        }

        public void setTitleUrl(String titleUrl) {
        }

        public void setImageUrl(String imageUrl) {
            mImageUrl = imageUrl;
        }

        public String getImageUrl() {
            return mImageUrl;
        }

        public void setShareType(int shareType) {
        }
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    public void share(ShareParams params) {
        if (mListener != null) {
            mListener.onCancel(this, ACTION_SHARE);
        }
    }
}
