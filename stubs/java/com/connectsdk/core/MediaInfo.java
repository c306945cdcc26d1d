// Stand-in for Connect SDK's MediaInfo: Connect SDK is not served. The media a device is asked to play.
package com.connectsdk.core;

public class MediaInfo {
    private final String mUrl;
    private final String mMimeType;
    private final String mTitle;
    private final String mDescription;
    private final String mIcon;

    private MediaInfo(Builder builder) {
        mUrl = builder.mUrl;
        mMimeType = builder.mMimeType;
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mIcon = builder.mIcon;
    }

    /**
     * Only the url and title can be read back here; Connect SDK's MediaInfo also has getters for
     * the mime type, description and images.
     */
    public String getUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public static class Builder {
        private final String mUrl;
        private final String mMimeType;
        private String mTitle;
        private String mDescription;
        private String mIcon;

        public Builder(String url, String mimeType) {
            mUrl = url;
            mMimeType = mimeType;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setIcon(String iconUrl) {
            mIcon = iconUrl;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
