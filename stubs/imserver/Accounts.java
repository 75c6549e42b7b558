// IM server stand-in (not the real server): accounts, sign-in, SMS codes, tokens and kick-out,
// and the connection's auth URI.
package imserver;

import com.alibaba.wukong.idl.auth.models.LoginModel;
import com.alibaba.wukong.idl.auth.models.OAuthModel;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Accounts {

    /** One user of one domain. */
    public static class Account {
        public final long openId;
        public final String domain;
        public final String account;
        public volatile String password;
        public volatile String nickname;

        Account(long openId, String domain, String account, String password, String nickname) {
            this.openId = openId;
            this.domain = domain;
            this.account = account;
            this.password = password;
            this.nickname = nickname;
        }
    }

    private final ImServer server;
    private final AtomicLong nextOpenId = new AtomicLong(100000);
    private final Map<String, Account> byName = new ConcurrentHashMap<String, Account>();
    private final Map<Long, Account> byId = new ConcurrentHashMap<Long, Account>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<String, Long>();
    private final Map<String, Long> refreshTokens = new ConcurrentHashMap<String, Long>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
    /** Every kick-out asked for by a client: "openId:type:message". */
    public final List<String> kickouts = new ArrayList<String>();

    Accounts(ImServer server) {
        this.server = server;
        server.route("/r/OAuthI/login", call -> login(call.<LoginModel>arg(0, LoginModel.class)));
        server.route("/r/OAuthI/alogin", call -> login(call.<LoginModel>arg(0, LoginModel.class)));
        server.route("/r/OAuthI/sendLoginSms", call -> {
            String mobile = call.arg(1, String.class);
            if (mobile == null || mobile.isEmpty()) {
                throw new ServerError("400", "mobile is empty");
            }
            smsCodes.put(call.arg(0, String.class) + "/" + mobile, String.format("%06d", new SecureRandom().nextInt(1000000)));
            return null;
        });
        server.route("/r/OAuthI/refreshToken", call -> {
            Long openId = refreshTokens.remove(String.valueOf(call.<String>arg(0, String.class)));
            if (openId == null) {
                throw new ServerError(401, "401", "refresh token invalid");
            }
            return issue(byId.get(openId));
        });
        server.route("/r/OAuthI/kickout", call -> {
            int type = call.<Integer>arg(0, int.class);
            String message = call.arg(1, String.class);
            synchronized (kickouts) {
                kickouts.add(call.uid + ":" + type + ":" + message);
            }
            for (ServerConnection c : server.connectionsOf(call.uid)) {
                if (c != call.connection) {
                    kick(c, message);
                }
            }
            return null;
        });
        server.route("/reg", call -> {
            long uid = uidOf(call.request.getHeader("token"));
            if (uid == 0) {
                throw new ServerError(401, "401", "token invalid");
            }
            call.connection.uid = uid;
            call.connection.token = call.request.getHeader("token");
            call.connection.authHeaders = call.request.getHeaders();
            return null;
        });
        server.route("/unreg", call -> {
            call.connection.uid = 0;
            call.connection.token = null;
            return null;
        });
    }

    private OAuthModel login(LoginModel model) {
        int type = model == null || model.type == null ? LoginModel.TYPE_PASSWORD : model.type;
        if (type != LoginModel.TYPE_TOKEN && (model == null || model.account == null || model.account.isEmpty())) {
            throw new ServerError("400", "account is empty");
        }
        String key = model.domain + "/" + model.account;
        Account account = byName.get(key);
        switch (type) {
            case LoginModel.TYPE_REGISTER:
                if (model.password == null || model.password.isEmpty()) {
                    throw new ServerError("400", "password is empty");
                }
                synchronized (byName) {
                    if (byName.containsKey(key)) {
                        throw new ServerError("409", "account exists");
                    }
                    account = create(model.domain, model.account, model.password, model.nickname);
                }
                break;
            case LoginModel.TYPE_SMS:
                String code = smsCodes.get(key);
                if (code == null || !code.equals(model.code)) {
                    throw new ServerError("403", "sms code error");
                }
                smsCodes.remove(key);
                synchronized (byName) {
                    if (byName.get(key) == null) {
                        create(model.domain, model.account, null, model.account);
                    }
                    account = byName.get(key);
                }
                break;
            case LoginModel.TYPE_TOKEN:
                Long openId = model.token == null ? null : accessTokens.get(model.token);
                account = openId == null ? null : byId.get(openId);
                if (account == null || !account.domain.equals(model.domain)) {
                    throw new ServerError("403", "token error");
                }
                break;
            default:
                if (account == null || account.password == null || !account.password.equals(model.password)) {
                    throw new ServerError("403", "account or password error");
                }
        }
        return issue(account);
    }

    private Account create(String domain, String name, String password, String nickname) {
        Account account = new Account(nextOpenId.incrementAndGet(), domain, name, password, nickname);
        byName.put(domain + "/" + name, account);
        byId.put(account.openId, account);
        return account;
    }

    private OAuthModel issue(Account account) {
        OAuthModel model = new OAuthModel();
        model.accessToken = UUID.randomUUID().toString();
        model.refreshToken = UUID.randomUUID().toString();
        model.openId = account.openId;
        model.domain = account.domain;
        model.nickname = account.nickname;
        accessTokens.put(model.accessToken, account.openId);
        refreshTokens.put(model.refreshToken, account.openId);
        return model;
    }

    private void kick(ServerConnection connection, String message) {
        if (connection.token != null) {
            accessTokens.remove(connection.token);
        }
        connection.uid = 0;
        connection.push("/push/kickout", message, null);
    }

    /** The user a valid access token names, or 0. */
    public long uidOf(String token) {
        Long uid = token == null ? null : accessTokens.get(token);
        return uid == null ? 0 : uid;
    }

    public Account account(long openId) {
        return byId.get(openId);
    }

    /** The code the SMS gateway last sent to mobile, or null. */
    public String lastSmsCode(String domain, String mobile) {
        return smsCodes.get(domain + "/" + mobile);
    }

    /** Kicks every connection of the user, as the user's sign-in elsewhere does. */
    public void kick(final long openId, final String message) {
        server.execute(() -> {
            for (ServerConnection c : server.connectionsOf(openId)) {
                kick(c, message);
            }
        });
    }

    /** Stops accepting the user's access tokens (its refresh tokens stay valid). */
    public void expireAccessTokens(long openId) {
        accessTokens.values().removeIf(uid -> uid == openId);
    }
}
