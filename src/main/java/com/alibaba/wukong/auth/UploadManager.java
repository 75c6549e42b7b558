package com.alibaba.wukong.auth;

/**
 * How records are uploaded: the credentials and channel they carry, and whether every record
 * goes at once (debug mode) or in batches.
 */
public class UploadManager {

    /** Records kept before a batch is uploaded, outside debug mode. */
    static final int BATCH = 20;

    private static final UploadManager sInstance = new UploadManager();

    private volatile AppCredentials mCredentials = new AppCredentials("-", "-");
    private volatile String mChannel = "-";
    private volatile boolean mDebug;

    public static UploadManager getInstance() {
        return sInstance;
    }

    public void setCredentials(AppCredentials credentials) {
        mCredentials = credentials;
    }

    public void setChannel(String channel) {
        mChannel = channel;
    }

    public void setDebugMode() {
        mDebug = true;
    }

    AppCredentials getCredentials() {
        return mCredentials;
    }

    String getChannel() {
        return mChannel;
    }

    /** How many stored records start an upload. */
    int batchSize() {
        return mDebug ? 1 : BATCH;
    }
}
