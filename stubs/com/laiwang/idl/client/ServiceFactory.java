// Stand-in for the IDL library's service proxies (com.laiwang.idl): not the real library.
package com.laiwang.idl.client;

import com.laiwang.idl.service.ResultError;
import com.laiwang.pack.common.CastFactory;
import com.laiwang.protocol.android.LWP;
import com.laiwang.protocol.core.Request;
import com.laiwang.protocol.core.Response;
import com.laiwang.protocol.lang.Callback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

/**
 * Turns a call on an IDL interface into a request on the long connection: URI
 * "/r/&lt;Interface&gt;/&lt;method&gt;", the arguments before the handler as the body. The reply
 * is cast to the handler's type from the method's declared handler parameter.
 */
public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T get(final Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    return "toString".equals(method.getName()) ? service.getName() : null;
                }
                int last = args.length - 1;
                final BaseRequestHandler<Object> handler = (BaseRequestHandler<Object>) args[last];
                Type declared = method.getGenericParameterTypes()[last];
                final Type resultType = declared instanceof ParameterizedType
                        ? ((ParameterizedType) declared).getActualTypeArguments()[0] : Object.class;
                List<Object> body = Arrays.asList(Arrays.copyOf(args, last));
                Request request = handler.prepare("/r/" + service.getSimpleName() + "/" + method.getName(), body);
                LWP.send(request, new Callback<Response>() {
                    @Override
                    public void apply(Response response) {
                        deliver(handler, response, resultType);
                    }
                });
                return null;
            }
        });
    }

    static void deliver(BaseRequestHandler<Object> handler, Response response, Type resultType) {
        if (!handler.finish()) {
            return;
        }
        if (response.getStatus() == 200) {
            Object result;
            try {
                result = CastFactory.getCast("p").cast(response.getBody(), resultType);
            } catch (RuntimeException e) {
                handler.caught(new ResultError("500", "bad reply: " + e.getMessage()), e);
                return;
            }
            handler.onSuccess(result);
        } else {
            List<?> error = response.getBody() instanceof List ? (List<?>) response.getBody() : null;
            handler.caught(error == null ? null : new ResultError(String.valueOf(error.get(0)), String.valueOf(error.get(1))), null);
        }
    }
}
