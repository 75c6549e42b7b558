// IM server stand-in (not the real server): chunked, resumable uploads. The media id and URI of
// an upload are computed from its content.
package imserver;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps each upload's bytes in memory under a random id from /upload/begin. /upload/chunk accepts
 * a chunk only at or before the received length, and cuts the data back to that offset before
 * appending, so a chunk that is sent again replaces the tail. /upload/end stores the content under
 * its SHA-1 hex, which also names the URI and media id, and drops the upload.
 */
public class UploadDesk {

    /** One upload in progress. */
    static class Upload {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean mediaId;
    }

    private final Map<String, Upload> uploads = new ConcurrentHashMap<String, Upload>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<String, byte[]>();

    /** Uploads finished, and the offset of every chunk received, in order. */
    public final AtomicInteger finished = new AtomicInteger();
    public final List<Long> chunkOffsets = new CopyOnWriteArrayList<Long>();
    /** When at least 0, the first chunk starting at or past this offset is refused once. */
    public volatile long failOnceAt = -1;

    UploadDesk(ImServer server) {
        server.route("/upload/begin", call -> {
            Upload upload = new Upload();
            upload.mediaId = Boolean.TRUE.equals(call.arg(1, Boolean.class));
            String id = UUID.randomUUID().toString();
            uploads.put(id, upload);
            return id;
        });
        server.route("/upload/chunk", call -> {
            Upload upload = upload(call.arg(0, String.class));
            long offset = call.<Long>arg(1, long.class);
            byte[] bytes = call.arg(2, byte[].class);
            if (failOnceAt >= 0 && offset >= failOnceAt) {
                failOnceAt = -1;
                throw new ServerError(500, "500", "upload interrupted");
            }
            if (offset > upload.data.size()) {
                throw new ServerError("409", "offset past the received data");
            }
            chunkOffsets.add(offset);
            if (offset < upload.data.size()) {
                byte[] kept = Arrays.copyOf(upload.data.toByteArray(), (int) offset);
                upload.data.reset();
                upload.data.write(kept, 0, kept.length);
            }
            upload.data.write(bytes, 0, bytes.length);
            return (long) upload.data.size();
        });
        server.route("/upload/end", call -> {
            String id = call.arg(0, String.class);
            Upload upload = upload(id);
            byte[] content = upload.data.toByteArray();
            String hash = sha1(content);
            media.put(hash, content);
            uploads.remove(id);
            finished.incrementAndGet();
            Map<String, String> result = new HashMap<String, String>();
            result.put("up-uri", "lws://upload.example/media/" + hash);
            if (upload.mediaId) {
                result.put("up-hd", "@" + hash);
            }
            return result;
        });
    }

    private Upload upload(String id) {
        Upload upload = id == null ? null : uploads.get(id);
        if (upload == null) {
            throw new ServerError("404", "no such upload");
        }
        return upload;
    }

    /** The content stored under a media id ("@hash") or URI hash. */
    public byte[] content(String mediaIdOrUri) {
        String hash = mediaIdOrUri.substring(Math.max(mediaIdOrUri.lastIndexOf('/'), mediaIdOrUri.lastIndexOf('@')) + 1);
        return media.get(hash);
    }

    static String sha1(byte[] content) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
