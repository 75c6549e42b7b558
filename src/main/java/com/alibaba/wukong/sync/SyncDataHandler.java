package com.alibaba.wukong.sync;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A module's receiver of synced data: the object types it takes, the model each is cast to, and
 * the batches with the ack it must answer.
 */
public interface SyncDataHandler<T> {

    /** The object types a handler takes. */
    class TypeFilter {
        private final Collection<Integer> mTypes;

        public TypeFilter(Integer... types) {
            mTypes = Collections.unmodifiableList(Arrays.asList(types));
        }

        public Collection<Integer> getObjectTypes() {
            return mTypes;
        }
    }

    TypeFilter getTypeFilter();

    Type getModelType(int objectType);

    void onReceived(List<T> data, SyncAck ack);
}
