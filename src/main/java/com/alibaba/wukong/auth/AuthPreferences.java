/*
 * Persists the signed-in account's OAuth tokens and user profile in an app-private
 * SharedPreferences file. Each record is serialized to JSON with short keys and encrypted through
 * CryptoUtil, using a key built from device build fields plus a random salt stored in the same
 * file. The singleton needs init(Context) before use: the loaders and updateNickname return early
 * without it, while saveToken, saveUser and clearTokens call prefs.edit() directly. All writes go
 * through apply(), which picks an asynchronous or blocking write by API level.
 */
package com.alibaba.wukong.auth;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.alibaba.wukong.utils.AndroidTools;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthPreferences {
    private SharedPreferences prefs;

    /**
     * Holder idiom: the singleton is created when getInstance first touches this class, and class
     * initialization runs it once.
     */
    static class InstanceHolder {
        public static AuthPreferences INSTANCE = new AuthPreferences();
    }

    private AuthPreferences(){
    }

    public static AuthPreferences getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Must run before saveToken, saveUser or clearTokens, which use prefs without a null check.
     */
    void init(Context context){
        prefs = context.getSharedPreferences("au_preferences", Context.MODE_PRIVATE);
    }

    @TargetApi(9)
    void saveToken(OAuthModel data){
        // A null data still writes an encrypted empty JSON object under "tk" rather than removing
        // the entry.
        SharedPreferences.Editor editor = prefs.edit();

        try{
            JSONObject json = new JSONObject();

            if(data != null){
                json.put("atk", data.accessToken);
                json.put("rtk", data.refreshToken);
            }

            String tk = json.toString();

            // If JSON building throws, this put is skipped but the editor is still applied, so the
            // stored value stays as it was.
            editor.putString("tk", CryptoUtil.encrypt(getKey(), tk));
        }catch(JSONException e){
            e.printStackTrace();
        }

        apply(editor);
    }

    /**
     * Returns null when not initialized, when nothing is stored, when decryption yields an empty
     * string, or when the JSON does not parse; missing fields come back as empty strings.
     */
    OAuthModel loadToken(){
        // not initialized
        if(prefs == null){
            return null;
        }

        String encryptString = prefs.getString("tk", null);

        if(TextUtils.isEmpty(encryptString)){
            return null;
        }

        String tk = CryptoUtil.decrypt(getKey(), encryptString);

        if(TextUtils.isEmpty(tk)){
            return null;
        }

        try{
            JSONObject json = new JSONObject(tk);
            OAuthModel model = new OAuthModel();

            model.accessToken = json.optString("atk");
            model.refreshToken = json.optString("rtk");

            return model;
        }catch (JSONException e){
            e.printStackTrace();
        }

        return null;
    }

    @TargetApi(9)
    void saveUser(UserInfo user){
        // A null user writes an encrypted empty JSON object, as in saveToken.
        SharedPreferences.Editor editor = prefs.edit();

        try{
            JSONObject json = new JSONObject();

            if(user != null){
                json.put("id", user.id);
                json.put("dm", user.domain);
                json.put("nk", user.nickname);
            }

            String u = json.toString();

            editor.putString("u", CryptoUtil.encrypt(getKey(), u));
        }catch(JSONException e){
            e.printStackTrace();
        }

        apply(editor);
    }

    @TargetApi(9)
    UserInfo loadUser(){
        // not initialized
        if(prefs == null){
            return null;
        }

        String encryptString = prefs.getString("u", null);

        if(TextUtils.isEmpty(encryptString)){
            return null;
        }

        String u = CryptoUtil.decrypt(getKey(), encryptString);

        if(TextUtils.isEmpty(u)){
            return null;
        }

        try{
            JSONObject json = new JSONObject(u);
            UserInfo user = new UserInfo();

            // optLong yields 0 when "id" is missing.
            user.id = json.optLong("id");
            user.domain = json.optString("dm");
            user.nickname = json.optString("nk");

            return user;
        }catch (JSONException e){
            e.printStackTrace();
        }

        return null;
    }

    @TargetApi(9)
    void clearTokens(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("tk");
        editor.remove("u");

        apply(editor);
    }

    @TargetApi(9)
    void updateNickname(String nickname){
        if(prefs == null || TextUtils.isEmpty(nickname)){
            return;
        }

        String u = prefs.getString("u", null);

        if(TextUtils.isEmpty(u)){
            return;
        }

        u = CryptoUtil.decrypt(getKey(), u);

        if(!TextUtils.isEmpty(u)){
            try{
                JSONObject json = new JSONObject(u);
                json.put("nk", nickname);

                String newu = json.toString();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("u", CryptoUtil.encrypt(getKey(), newu));

                apply(editor);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    public String getString(String key){
        return prefs != null ? prefs.getString(key, null) : null;
    }

    @TargetApi(9)
    public void putString(String key, String value){
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);

            apply(editor);
        }
    }

    @TargetApi(9)
    public void apply(SharedPreferences.Editor editor){
        // GINGERBREAD is API 9, where apply() writes asynchronously; older levels fall back to the
        // blocking commit().
        if(AndroidTools.isCompatibleApiLevel(Build.VERSION_CODES.GINGERBREAD)){
            editor.apply();

        }else{
            editor.commit();
        }
    }

    private String getKey(){
        return DeviceKeyProvider.getDeviceKey();
    }

    /**
     * The key is built once and then cached in a static field for the life of the process;
     * synchronized so that concurrent first calls build it only once.
     */
    static class DeviceKeyProvider {
        private static String KEY;

        @TargetApi(Build.VERSION_CODES.FROYO)
        public static synchronized String getDeviceKey(){
            if(!TextUtils.isEmpty(KEY)){
                return KEY;
            }

            StringBuilder sb = new StringBuilder();
            // If init has not run, getString returns null and putString skips the write, so a new
            // salt is used but not stored, and this key stays cached.
            sb.append(Build.MODEL).append("/")
                    .append(Build.ID).append("/")
                    .append(Build.CPU_ABI).append("/")
                    .append(Build.HARDWARE).append("/")
                    .append(getOrCreateSalt());

            KEY = sb.toString();
            return KEY;
        }

        private static String getOrCreateSalt(){
            String temp = AuthPreferences.getInstance().getString("t");

            if(TextUtils.isEmpty(temp)){
                // The salt is a decimal string of a number from 0 to 999.
                temp = Integer.toString(new SecureRandom().nextInt(1000));
                AuthPreferences.getInstance().putString("t", temp);
            }

            return temp;
        }
    }
}
