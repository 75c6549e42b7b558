/*
 * Sends a media message in two steps: the local file goes to UploadService with a SendAfterUpload
 * observer, and once the upload finishes that observer stores the returned media id as the
 * content's url and sends the message through MessageRpc. Progress and failure go straight to the
 * caller's callback, and after a failure the message is not sent.
 */
package com.alibaba.wukong.im.message;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.upload.UploadObserver;
import com.alibaba.wukong.upload.UploadService;

/**
 * Sends a media message: its file is uploaded first, then the message goes out with the media id.
 */
class MessageMediaSender {

    static void execute(MessageImpl message, Callback<MessageImpl> callback) {
        UploadService.getInstance().doUploadFile(message.mLocalId, message.mMessageContent.localPath(),
                new SendAfterUpload(message, callback));
    }

    /** The audio is still being recorded: it is uploaded as a stream, sent once it is complete. */
    static void uploadMediaStream(MessageImpl message, Callback<MessageImpl> callback) {
        // message.mController must already be set, as buildAudioStreamMessage does; the stream
        // upload's handle is attached to it.
        message.mController.attach(UploadService.getInstance().doUploadStreamingFile(
                message.mMessageContent.localPath(), new SendAfterUpload(message, callback)));
    }

    private static class SendAfterUpload implements UploadObserver {
        private final MessageImpl mMessage;
        private final Callback<MessageImpl> mCallback;

        SendAfterUpload(MessageImpl message, Callback<MessageImpl> callback) {
            mMessage = message;
            mCallback = callback;
        }

        @Override
        public void updateUploadProgress(String requestID, int totalSize, int finishedSize, int percent) {
            // The percent is stored on the message before the callback, so the message seen inside
            // onProgress already carries it.
            mMessage.mSendProgress = percent;
            mCallback.onProgress(mMessage, percent);
        }

        @Override
        public void onUploadFinished(String requestID, String mediaId) {
            ((MessageContentImpl) mMessage.mMessageContent).mUrl = mediaId;
            // url now holds the media id, which toModel copies into the model that is sent.
            IMModule.getInstance().getMessageRpc().sendMessage(mMessage, mCallback);
        }

        @Override
        public void onUploadFail(String requestID, int code, String reason) {
            // The numeric code becomes a string for the callback, e.g. 500 becomes "500".
            mCallback.onException(String.valueOf(code), reason);
        }
    }
}
