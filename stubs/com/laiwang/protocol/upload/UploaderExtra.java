// Stand-in for the long-connection library's upload state (com.laiwang.protocol): not the real library.
package com.laiwang.protocol.upload;

/**
 * What to upload and how far it got: the file, its type, and the server's upload id with the
 * bytes it confirmed, from which an upload resumes.
 */
public class UploaderExtra {

    private String filePath;
    private String token;
    private String mimeType;
    private boolean mediaId;
    private boolean hd;
    private String uploadId;
    private long offset;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isMediaId() {
        return mediaId;
    }

    public void setMediaId(boolean mediaId) {
        this.mediaId = mediaId;
    }

    public boolean isHd() {
        return hd;
    }

    public void setHd(boolean hd) {
        this.hd = hd;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}
