/*
 * Holds four sync counters and converts them to and from SyncInfoModel, with a field-by-field copy
 * and an equality test that compares all four values.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.utils.Utils;

import java.io.Serializable;

public class SyncInfo implements Serializable {
    public long pts;

    public long seq;

    public long timestamp;

    public long highPts;

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(pts);
        buf.append(",");
        buf.append(highPts);
        buf.append(";");
        buf.append(seq);
        buf.append(";");
        buf.append(timestamp);
        return buf.toString();
    }

    /**
     * A null model gives null, not a zeroed SyncInfo.
     */
    public static SyncInfo fromSyncInfoModel(SyncInfoModel model) {
        if (model == null) {
            return null;
        }
        SyncInfo synInfo = new SyncInfo();
        synInfo.pts = Utils.longValue(model.pts);
        synInfo.seq = Utils.longValue(model.seq);
        synInfo.timestamp = Utils.longValue(model.timestamp);
        synInfo.highPts = Utils.longValue(model.highPts);
        return synInfo;
    }

    public SyncInfoModel toSyncInfoModel() {
        SyncInfoModel model = new SyncInfoModel();
        model.pts = pts;
        model.seq = seq;
        model.timestamp = timestamp;
        model.highPts = highPts;
        return model;
    }

    /**
     * All four fields are primitive longs, so the copy shares no state with the original.
     */
    public SyncInfo copy() {
        SyncInfo syncInfo = new SyncInfo();
        syncInfo.pts = pts;
        syncInfo.seq = seq;
        syncInfo.timestamp = timestamp;
        syncInfo.highPts = highPts;
        return syncInfo;
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal only when all four counters match; the same object is equal to
        // itself at once.
        if (obj == this) return true;
        return obj instanceof SyncInfo && pts == ((SyncInfo) obj).pts
                && highPts == ((SyncInfo) obj).highPts && seq == ((SyncInfo) obj).seq
                && timestamp == ((SyncInfo)obj).timestamp;
    }
}
