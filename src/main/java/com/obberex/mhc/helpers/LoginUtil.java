/*
 * Performs a two-stage sign-in against remote APIs and saves the results on the device. login
 * first posts credentials to the login server: an auth code, or an AES-encrypted username with
 * either an encrypted password or an access token. On success it stores the returned hostname and
 * token values, then applies the root, lock and reset checks. It then posts the returned token and
 * timestamp to the shard login endpoint and fills the shared MhcUser singleton from that reply. An
 * invalidToken error on the first attempt triggers refreshAccessToken and one retry, and
 * errorMessage and passwordPolicy stay in fields for the caller to read afterwards.
 */
package com.obberex.mhc.helpers;

import android.content.Context;
import android.util.Log;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtil {
    Context context;
    /**
     * Read through getErrorMessage after login returns; each login call overwrites it.
     */
    String errorMessage="";
    /**
     * Keeps the last password policy from a login-server reply; it keeps its earlier value when a
     * reply has none.
     */
    String passwordPolicy="";
    /**
     * Optional; when null, login skips the rooted-device check even if the server disallows rooted
     * devices.
     */
    private RootCheckUtil rootCheckUtil;

    /**
     * Leaves rootCheckUtil null; setRootCheckUtil can supply it later.
     */
    public LoginUtil(Context context){
        this.context=context;
    }

    public LoginUtil(Context context,RootCheckUtil rootCheckUtil){
        this.context=context;
        this.rootCheckUtil = rootCheckUtil;
    }

    private static final String TAG = "LoginUtil";

    /**
     * Result codes returned by login, each a distinct value from 1 to 5.
     */
    public static int LOGIN_SUCCESS=1;
    public static int LOGIN_FAILURE=2;
    public static int LOGIN_RESET_PASSWORD=3;
    public static int LOGIN_LOCKED=4;
    public static int LOGIN_ROOTED=5;


    /**
     * Returns one of the LOGIN_* codes. A non-empty authCode wins; otherwise a non-empty username
     * is required, and a non-empty password is preferred over accessToken. With neither, it
     * returns LOGIN_FAILURE without any network call. JSON and I/O errors from the replies
     * propagate to the caller.
     */
    public int login(String username,String password,String accessToken,String authCode,boolean firstTimeLogin) throws JSONException, IOException {
        MhcUser user = MhcUser.getInstance();


        String url;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String obfUsername="";
        String shio="";

        String obfPassword="";

        // Preset so that every early failure return carries a generic message; only a successful
        // login clears it.
        errorMessage = context.getResources().getString(R.string.action_not_completed);

        // The auth-code path sends no username or password; username then serves only as the
        // fallback name for the shard call.
        if(authCode!=null && !authCode.isEmpty()){

            params.add(new NameValuePair("auth", authCode));
            params.add(new NameValuePair("checkEULA", "true"));


        }else
        {
            if( username!=null && !username.isEmpty()) {


                // One cipher instance encrypts both values. Element 0 of each result is the
                // ciphertext that is sent, and element 1 of the username result goes out as shio
                // with both the login and the shard requests.
                AESCipher cypher = new AESCipher();
                String[] encValues;

                try{

                    encValues = cypher.encrypt(username);

                    obfUsername=encValues[0];
                    shio=encValues[1];

                    if(password!=null && !password.isEmpty())
                        obfPassword = cypher.encrypt(password)[0];

                }catch(Exception e) {
                    // On an encryption error the values stay empty strings and the request still
                    // goes out with them; the error is only logged.
                    Log.e(TAG,"Error encrypting data: "+e.toString());
                }


            }
            else {
                return LOGIN_FAILURE;
            }

            // When both password and accessToken are given, only the encrypted pair is sent.
            if(password != null && !password.isEmpty())
            {
                params.add(new NameValuePair("ou", obfUsername));
                params.add(new NameValuePair("op", obfPassword));
                params.add(new NameValuePair("shio", shio));
                params.add(new NameValuePair("checkEULA", "true"));

            }
            else if(accessToken!=null && !accessToken.isEmpty())
            {
                params.add(new NameValuePair("accesstoken", accessToken));
                params.add(new NameValuePair("checkEULA", "true"));

            }
            else {
                return LOGIN_FAILURE;
            }
        }



        // All three credential types post to this same endpoint, told apart only by their
        // parameter names.
        url = Utils.getUrlForLoginServerApi("globalLogin/");
        JSONObject response = Utils.getAPIResult(url, params);

        // getString throws JSONException when the reply has no status, and that exception leaves
        // login.
        if(response.getString("status").equals("success")){
            JSONObject data = response.getJSONObject("data");

            String token = data.getString("token");
            String timestamp=data.getString("timestamp");

            // Prefers the server's userName over the typed one; this name is sent on the auth-code
            // shard call and stored as username_key.
            String username2 = username;
            if(data.has("userName")){
                username2 = data.getString("userName");
            }

            String subdomain = data.getString("hostname");

            // Stored before the root, lock and reset checks, so it stays saved even when login
            // stops at one of them.
            UIHelper.storeValue(context, "server_name_key", subdomain);

            if(data.has("accessToken")){
                // Tokens are stored encrypted while their expirations are stored plain; each is
                // written only when present, so absent keys keep their earlier values.
                UIHelper.storeEncryptedValue(context, "access_token", "" + data.getString("accessToken"));
            }

            if(data.has("accessTokenExpiration")){
                UIHelper.storeValue(context, "access_token_exp", "" + data.getString("accessTokenExpiration"));
            }

            if(data.has("refreshToken")){
                UIHelper.storeEncryptedValue(context, "refresh_token", "" + data.getString("refreshToken"));
            }

            if(data.has("refreshTokenExpiration")){
                UIHelper.storeValue(context, "refresh_token_exp", "" + data.getString("refreshTokenExpiration"));
            }

            // Each flag defaults to false when the reply omits it.
            boolean isLocked=false;
            boolean resetPassword=false;
            boolean disallowGUICaching=false;
            boolean disallowRootedDevices=false;

            if(data.has("accountLocked")){
                isLocked = data.getBoolean("accountLocked");
            }

            if(data.has("passwordResetRequired")){
                resetPassword = data.getBoolean("passwordResetRequired");
            }

            if(data.has("passwordPolicy")){
                passwordPolicy=data.getString("passwordPolicy");
            }

            if(data.has("disallowGUICaching")){
                disallowGUICaching = data.getBoolean("disallowGUICaching");
            }

            // Written on every successful first stage as the text true or false, even when the key
            // was absent.
            UIHelper.storeValue(context,"|no|guich|",disallowGUICaching+"");


            if(data.has("disallowRootedDevices")){
                disallowRootedDevices = data.getBoolean("disallowRootedDevices");
            }

            // The root check runs before the lock and reset checks, so a locked account on a
            // rooted device returns LOGIN_ROOTED with the generic errorMessage.
            if(disallowRootedDevices && rootCheckUtil!=null && rootCheckUtil.isRooted()){
               return LOGIN_ROOTED;
            }

            // Lock wins over reset when both are set, and only the lock case replaces
            // errorMessage; either return skips the shard login.
            if(isLocked){
                errorMessage = context.getResources().getString(R.string.account_locked);
                return LOGIN_LOCKED;
            }else if(resetPassword){
                return LOGIN_RESET_PASSWORD;
            }




            //login to shard
            url = Utils.getUrlForApi("shardLogin/");
            // A fresh list, so the shard call does not resend the password or access token from
            // the first request.
            params = new ArrayList<NameValuePair>();
            // Auth-code logins have no encrypted username, so the plain name from the first reply
            // is sent instead.
            if(authCode != null && !authCode.isEmpty()){
                params.add(new NameValuePair("username", username2));
            }else{

                params.add(new NameValuePair("ou", obfUsername));
                params.add(new NameValuePair("shio", shio));

            }
            // Carries the token and timestamp taken from the first reply.
            params.add(new NameValuePair("token", token));
            params.add(new NameValuePair("timestamp", timestamp));
            params.add(new NameValuePair("checkEULA", "true"));

            response = Utils.getAPIResult(url, params);

            if(response.getString("status").equals("success")){

                data = response.getJSONObject("data");

                // Removed only from the local parsed copy; nothing below reads it.
                data.remove("eulaHTML");

                // When both ou and shio are present, the username is decrypted from them. On a
                // decryption error it falls back to userName if present; otherwise the stored
                // username stays unchanged.
                if(data.has("shio") && data.has("ou") ) {
                   try{
                       user.setUsername(AESCipher.decrypt(data.getString("ou"),data.getString("shio")));
                    }catch(Exception e){
                        if(data.has("userName"))
                            user.setUsername(data.getString("userName"));
                    }
                }else{
                    // Without ou and shio, userName is required, and a missing key throws
                    // JSONException.
                    user.setUsername(data.getString("userName"));
                }

                if(data.has("clientGUID"))
                {
                    UIHelper.storeValue(context,"cguid",data.getString("clientGUID"));
                }

                // These keys are required; a missing one throws and ends login with the user
                // singleton only partly filled.
                user.setFirstName(data.getString("firstName"));
                user.setLastName(data.getString("lastName"));
                user.setDob(data.getString("dob"));
                user.setGender(data.getString("gender"));
                user.setEulaAccepted(data.getBoolean("eulaAcknowledged"));
                user.setEulaURL(data.getString("eulaURL"));

                UIHelper.storeEncryptedValue(context, "fullname", user.getFullName());
                UIHelper.storeEncryptedValue(context, "username_key", username2);

                if(data.has("allowAutoLogin")){
                    UIHelper.storeValue(context,"allow_auto_login",data.getString("allowAutoLogin"));
                }

                if(data.has("allowBiometricAuthentication")){
                    UIHelper.storeValue(context,"allow_bio_auth",data.getString("allowBiometricAuthentication"));
                }

                if(data.has("displayUsername")){
                    UIHelper.storeValue(context,"prepop_username",data.getString("displayUsername"));
                }



                // The session key is passed together with the subdomain stored from the first
                // reply.
                if(data.has("sessionKey"))
                    UIHelper.handleSessionKey(context,data.getString("sessionKey"),subdomain);



                Config.getServer();



                errorMessage="";
                return LOGIN_SUCCESS;
            }else{




               // On shard failure the stored login_server value is set to an empty string.
               UIHelper.storeValue(context,"login_server","");

                errorMessage=Utils.getErrorMessage(response,"" );
                return LOGIN_FAILURE;
            }


                        
        }else{
            // Only an invalidToken error clears the stored access token; other errors just set the
            // message.
            if(response.getString("errorCode").equals("invalidToken")){                        
                UIHelper.storeEncryptedValue(context, "access_token", "");                

                // The retry passes false, so each call makes at most one refresh and one retry.
                // For example, login(u, null, t, null, true) gets invalidToken, refreshes, then
                // calls login(u, null, newToken, null, false). If the refresh stored nothing,
                // newToken is empty and the retry returns LOGIN_FAILURE without a request.
                if(firstTimeLogin){
                    //let's check if we were using the refresh token to initiate this "invalidToken" error
                    //if so, let's get a new access token and try to log in again
                    refreshAccessToken();
                    String accessToken2 = UIHelper.getDecryptedValue(context, "access_token", "");
                    return login(username, password, accessToken2, authCode, false);
                }
            }

            errorMessage=Utils.getErrorMessage(response,"" );

            return LOGIN_FAILURE;
        }
    }

    /**
     * Posts the stored refresh token and, on a success reply, overwrites whichever of the four
     * token values are present. Every exception is swallowed, so callers learn the outcome only by
     * reading the stored access token again.
     */
    public void refreshAccessToken(){
        String url = Utils.getUrlForLoginServerApi("refreshToken/");

        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        // Empty when no refresh token was stored; the request is still sent.
        String refreshToken = UIHelper.getDecryptedValue(context, "refresh_token", "");
        params.add(new NameValuePair("refreshtoken", refreshToken));
        
        try{
            JSONObject response = Utils.getAPIResult(url, params);
        
            if(response.getString("status").equals("success")){
                JSONObject data = response.getJSONObject("data");

                if(data.has("accessToken")){
                    UIHelper.storeEncryptedValue(context, "access_token", "" + data.getString("accessToken"));
                }

                if(data.has("accessTokenExpiration")){
                    UIHelper.storeValue(context, "access_token_exp", "" + data.getString("accessTokenExpiration"));
                }

                if(data.has("refreshToken")){
                    UIHelper.storeEncryptedValue(context, "refresh_token", "" + data.getString("refreshToken"));
                }

                if(data.has("refreshTokenExpiration")){
                    UIHelper.storeValue(context, "refresh_token_exp", "" + data.getString("refreshTokenExpiration"));
                }
                
            }
        }catch(Exception e){

        }
    }
    
    /**
     * Sets or replaces the checker used by the next login; null turns the rooted check off.
     */
    public void setRootCheckUtil(RootCheckUtil rootCheckUtil){
        this.rootCheckUtil = rootCheckUtil;
    }

    /**
     * Empty after LOGIN_SUCCESS; otherwise holds the text set by the last login call.
     */
    public String getErrorMessage(){
        return errorMessage;
    }

    /**
     * Empty until a login-server reply includes passwordPolicy.
     */
    public String getPasswordPolicy(){
        return passwordPolicy;
    }

}
