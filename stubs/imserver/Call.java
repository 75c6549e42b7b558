// IM server stand-in (not the real server): one request as a route handler sees it.
package imserver;

import com.laiwang.pack.common.CastFactory;
import com.laiwang.protocol.core.Request;

import java.lang.reflect.Type;
import java.util.List;

public class Call {

    public final ServerConnection connection;
    public final Request request;
    /** The signed-in user the token names; 0 on URIs that need no token. */
    public final long uid;

    Call(ServerConnection connection, Request request, long uid) {
        this.connection = connection;
        this.request = request;
        this.uid = uid;
    }

    /** The index-th argument of an RPC, cast to type. */
    @SuppressWarnings("unchecked")
    public <T> T arg(int index, Type type) {
        List<?> args = (List<?>) request.getBody();
        return (T) CastFactory.getCast("p").cast(args.size() > index ? args.get(index) : null, type);
    }
}
