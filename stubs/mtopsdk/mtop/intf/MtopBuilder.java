// Stand-in for the gateway client's request builder (mtopsdk): not the real library.
package mtopsdk.mtop.intf;

import com.alibaba.wukong.auth.JsonCodec;
import com.alibaba.wukong.auth.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import mtopsdk.mtop.domain.IMTOPDataObject;
import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopResponse;

/**
 * One gateway request: GET {gateway}{api}/{version}/?ttid=..&data={fields as JSON}. The API and
 * version are the request object's "apiName" and "VERSION" fields; every other field (private
 * ones included) is a business parameter.
 */
public class MtopBuilder {

    private static final List<String> META = Arrays.asList("apiName", "VERSION", "needEcode", "needSession");

    private final String gateway;
    private final IMTOPDataObject request;
    private final String ttid;
    private MethodEnum method = MethodEnum.GET;

    MtopBuilder(String gateway, IMTOPDataObject request, String ttid) {
        this.gateway = gateway;
        this.request = request;
        this.ttid = ttid;
    }

    public MtopBuilder reqMethod(MethodEnum method) {
        this.method = method;
        return this;
    }

    /** Sends the request and waits for the answer. */
    public MtopResponse syncRequest() {
        try {
            Map<String, Object> data = new TreeMap<String, Object>();
            String api = null;
            String version = null;
            for (Class<?> c = request.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    f.setAccessible(true);
                    Object value = f.get(request);
                    if ("apiName".equals(f.getName())) {
                        api = String.valueOf(value);
                    } else if ("VERSION".equals(f.getName())) {
                        version = String.valueOf(value);
                    } else if (!META.contains(f.getName())) {
                        data.put(f.getName(), value);
                    }
                }
            }
            URL url = new URL(gateway + api + "/" + version + "/?ttid=" + URLEncoder.encode(String.valueOf(ttid), "UTF-8")
                    + "&data=" + URLEncoder.encode(JsonCodec.serialize(data), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method.name());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                byte[] body = out.toByteArray();
                JsonObject reply = JsonCodec.parseJsonObject(new String(body, "UTF-8"));
                List<?> ret = reply.getJsonArray("ret");
                return new MtopResponse(body, ret == null || ret.isEmpty() ? null : String.valueOf(ret.get(0)), false);
            }
        } catch (Exception e) {
            // Any exception, including the IOException that getInputStream throws for an HTTP
            // error status and a body that is not JSON, becomes a response with no body and no ret
            // code, so isNetworkError is true and isApiSuccess is false.
            return new MtopResponse(null, null, true);
        }
    }
}
