// IM server stand-in (not the real server): each user's cloud settings with a version counter.
// A stored setting is pushed on topic "setting" to the user's other connections; a connection
// that signs in with an older "set-ver" header gets the settings it missed.
package imserver;

import com.alibaba.wukong.idl.setting.models.CloudSettingModel;
import com.alibaba.wukong.idl.setting.models.CloudSettingPushModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SettingDesk {

    private final ImServer server;
    private final Map<Long, Map<String, CloudSettingModel>> settings = new ConcurrentHashMap<Long, Map<String, CloudSettingModel>>();
    private final Map<Long, Long> versions = new ConcurrentHashMap<Long, Long>();

    SettingDesk(ImServer server) {
        this.server = server;
        server.route("/r/SettingService/updateCloudSetting",
                call -> store(call.uid, call.<CloudSettingModel>arg(0, CloudSettingModel.class), call.connection));
        server.afterReply((connection, request, response) -> {
            if ("/reg".equals(request.getUri()) && response.getStatus() == 200) {
                String header = request.getHeader("set-ver");
                long known = header == null ? 0 : Long.parseLong(header);
                List<CloudSettingModel> missed = new ArrayList<CloudSettingModel>();
                for (CloudSettingModel m : of(connection.uid).values()) {
                    if (m.version > known) {
                        missed.add(m);
                    }
                }
                if (!missed.isEmpty()) {
                    connection.push("/push/setting", push(connection.uid, missed), null);
                }
            }
        });
    }

    private Map<String, CloudSettingModel> of(long uid) {
        return settings.computeIfAbsent(uid, k -> new LinkedHashMap<String, CloudSettingModel>());
    }

    private CloudSettingModel store(long uid, CloudSettingModel model, ServerConnection origin) {
        if (model == null || model.moduleName == null || model.key == null
                || model.openId == null || model.openId != uid) {
            throw new ServerError("400", "bad setting");
        }
        long version = versions.merge(uid, 1L, Long::sum);
        model.version = version;
        of(uid).put(model.moduleName + "/" + model.key, model);
        for (ServerConnection c : server.connectionsOf(uid)) {
            if (c != origin) {
                c.push("/push/setting", push(uid, Collections.singletonList(model)), null);
            }
        }
        return model;
    }

    private CloudSettingPushModel push(long uid, List<CloudSettingModel> changed) {
        CloudSettingPushModel push = new CloudSettingPushModel();
        push.latestVersion = versions.getOrDefault(uid, 0L);
        push.cloudSettings = changed;
        return push;
    }

    /** The user changes a setting on another device: stored, and pushed to this one. */
    public void updateFromOtherDevice(final long uid, final String module, final String key, final String value) {
        server.execute(() -> {
            CloudSettingModel model = new CloudSettingModel();
            model.openId = uid;
            model.moduleName = module;
            model.key = key;
            model.settingValue = value;
            model.effectScope = 2;
            store(uid, model, null);
        });
    }

    public CloudSettingModel stored(long uid, String module, String key) {
        return of(uid).get(module + "/" + key);
    }
}
