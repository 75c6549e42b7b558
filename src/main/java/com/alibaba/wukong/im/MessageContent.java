package com.alibaba.wukong.im;

/**
 * What a message carries: text (type 1), or a file of type 2 (image), 3 (audio) or 4 (other).
 */
public interface MessageContent {

    int TYPE_TEXT = 1;
    int TYPE_IMAGE = 2;
    int TYPE_AUDIO = 3;
    int TYPE_FILE = 4;

    int type();

    /** The text of a text message. */
    String text();

    /** Where the file of a media message is on the server, once uploaded. */
    String url();

    /** The file of a media message on this device, for one being sent. */
    String localPath();
}
