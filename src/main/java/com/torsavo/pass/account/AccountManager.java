/*
 * Keeps one shared account session for the host app and drives login, logout, the floating ball,
 * notice and update prompts, and app downloads. init records the app id, a persisted device id,
 * stored account tokens, the auto-login flag, the version code and the channel, then reports the
 * device. loginWithAccounts posts the stored tokens to the server and passes a successful reply to
 * onLoginInfo; the other open methods instead set loadUrl and start MYAccountActivity. onLoginInfo
 * turns the reply into accountInfo plus float, notice, update and badge settings, then posts a
 * delayed message to MessageHandler, which shows an update dialog or calls finishLogin. Download
 * progress from MYDownloadService comes back through that same handler, so init, which creates the
 * handler and sets appId, has to run before the other calls.
 */
package com.torsavo.pass.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;

import com.torsavo.pass.common.FloatingBallManager;
import com.torsavo.pass.common.LocalizedStrings;
import com.torsavo.pass.common.MYDownloadService;
import com.torsavo.pass.common.MYPacker;
import com.torsavo.pass.common.PassHelper;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Anonymous callbacks and MessageHandler reach state through getInstance(), so only the shared
 * instance receives responses, image loads and download progress.
 */
public class AccountManager
{
    /*------------------------------------ Constant Parameters ------------------------------------*/

    protected static final String loginActionPrefix        = "eGlhb3hpOi8vbG9naW4/ZGF0YT0=";
    protected static final String logoutActionPrefix       = "eGlhb3hpOi8vbG9nb3V0";
    protected static final String updateActionPrefix       = "eGlhb3hpOi8vdXBkYXRlP2RhdGE9";
    protected static final String badgeActionPrefix        = "eGlhb3hpOi8vYmFkZ2U/ZGF0YT0=";
    protected static final String appInfoActionPrefix      = "eGlhb3hpOi8vYXBwSW5mbz9kYXRhPQ==";
    protected static final String downloadActionPrefix     = "eGlhb3hpOi8vZG93bmxvYWQ/ZGF0YT0=";
    protected static final String openUrlActionPrefix      = "eGlhb3hpOi8vb3BlbnVybD9kYXRhPQ==";
    /**
     * Preference key for the random device id. Because the id is stored, the server sees the same
     * id on every launch until app data is cleared.
     */
    private static final String deviceIdKey                = "MY_Account_DeviceID";
    /**
     * Preference key for accountsJson, saved as a JSON string that maps each userID to its latest
     * token.
     */
    private static final String infosKey                   = "MY_Account_Infos";
    /**
     * Preference key for the auto-login flag, stored as the text "true" or "false".
     */
    private static final String autoLoginKey                = "MY_Account_Auto_Login";
    /**
     * Endpoint strings are kept Base64-encoded and are decoded with PassHelper.base64Decode only
     * at the moment of use.
     */
    private static final String deviceReportUrl            = "aHR0cHM6Ly9vcGVuLm1veWVnYW1lLmNvbS9VQ2VudGVyL0RldmljZS9pbmRleA==";
    /**
     * openLoginPage appends the URL-encoded JSON payload directly after the decoded value, with no
     * separator added.
     */
    private static final String loginUrl                   = "aHR0cHM6Ly9vcGVuLm1veWVnYW1lLmNvbS9pbmRleC5waHAvVUNlbnRlci9Vc2VyL2xvZ2luP2RhdGE9";
    /**
     * Target of the POST in loginWithAccounts, which sends the stored tokens instead of opening a
     * page.
     */
    private static final String loginImpUrl                = "aHR0cHM6Ly9vcGVuLm1veWVnYW1lLmNvbS9pbmRleC5waHAvVUNlbnRlci9Vc2VyL2xvZ2luSW1w";
    /**
     * openAccountPage appends "?data=" and the encoded payload after the decoded value.
     */
    private static final String accountPageUrl             = "aHR0cHM6Ly9oNS5tb3llZ2FtZS5jb20vc2VydmljZS9mZWVkYmFjaw==";

    // used when the login response carries no prefixes of its own
    private static final String[] defaultPrefixes = {
            "d2VpeGluOi8v",
            "YWxpcGF5Oi8v",
            "d2VjaGF0Oi8v",
            "YWxpcGF5czovLw==",
            "YWxpcGF5cXI6Ly8=",
            "dXBwYXlzZGs6Ly8=",
            "dXBwYXl3YWxsZXQ6Ly8=",
            "dXBwYXl4MTovLw==",
            "dXBwYXl4MjovLw==",
            "dXBwYXl4MzovLw==",
            "bXFxOi8v",
            "bXFxYXBpOi8v",
            "aXRtcy1hcHBzOi8v",
            "bXFxd3BhOi8v",
    };


    /*------------------------------------ Static Objects ------------------------------------*/

    private static AccountManager        instance = null;

    /**
     * Creates the instance on the first call. Every later call returns that same object.
     */
    public static AccountManager getInstance()
    {
        if( null == instance )
        {
            instance = new AccountManager();
        }

        return instance;
    }

    /*------------------------------------ Class Objects ------------------------------------*/

    private              MYAccountInfo.MYLogoutCallback           logoutCallback;
    /**
     * Created in init on the calling thread, so it stays null until init runs. It receives the
     * login, image-loaded, open-user-center and download messages.
     */
    private              MessageHandler                           handler;
    private              String                                   deviceId;
    private              String                                   appId;
    private              String                                   channel;
    private              String                                   versionCode;
    /**
     * Set to true when the login page is opened. Set to false when the user center, account page
     * or notice page is opened.
     */
    protected            boolean                                  loginFlowActive;
    /**
     * Requested visibility of the floating ball. setFloatVisible forces it back to false whenever
     * the ball cannot be shown.
     */
    private              boolean                                  floatVisible;
    /**
     * Replaced by every login call. Asynchronous replies read this field when they arrive, so a
     * newer login call also receives the results of an older pending request.
     */
    protected            MYAccountInfo.MYLoginCallback            loginCallback;
    private              boolean                                  autoLogin;
    /**
     * Non-null means a user is logged in. onLoginInfo fills it and logout clears it.
     */
    private              MYAccountInfo                            accountInfo;
    /**
     * Map from userID to token, persisted under infosKey. After init it is never null: bad or
     * missing stored JSON becomes an empty object.
     */
    private              JSONObject                               accountsJson;
    /**
     * Names of downloads that have started but not yet finished or failed. startDownload uses it
     * to ignore a second request for the same name.
     */
    private              ArrayList<String>                        downloadingNames = new ArrayList<>();
    /**
     * Holds only the most recent service binding. Each new download replaces it, and
     * unbindDownloadService releases just this one.
     */
    private              ServiceConnection                        downloadConnection;
    /**
     * Set just before each start of MYAccountActivity. It holds the address of the page being
     * opened.
     */
    protected            String                                   loadUrl;

    /**
     * Created lazily in the MY_Handler_Image case, after the ball image has loaded.
     */
    private              FloatingBallManager                      floatView;
    private              String                                   floatImg;
    /**
     * Taken from the login reply's "prefixs" field. getPrefixes falls back to defaultPrefixes when
     * this is null or empty.
     */
    private              String[]                                 prefixes;
    /**
     * A value above zero shows the icon on the floating ball.
     */
    private              int                                      badge;

    private              boolean                                  showNotice;
    private              String                                   noticeUrl;
    private              boolean                                  showFloat;
    private              String                                   floatUrl;

    private              String                                   packageName;
    private              String                                   updateVersion;
    private              String                                   updateUrl;
    private              String                                   updateDesc;
    private              boolean                                  forcedUpdate;
    /**
     * While true, setFloatVisible does nothing and download progress goes to the loading view
     * instead of the page button.
     */
    private              boolean                                  updateAvailable;

    /**
     * Package whose download progress updates the page button. Each download start overwrites it.
     */
    private              String                                   downloadPackage;


    /*------------------------------------ Class Methods ------------------------------------*/

    public void init(Context context, String appId)
    {
        // Every other public entry point depends on the state set up here, and login fails early
        // while appId is unset.
        this.appId = appId;
        // Handler's no-argument constructor binds to the current thread's Looper, so init must run
        // on a thread that has one, such as the main thread.
        this.handler = new MessageHandler();

        this.deviceId = PassHelper.getPreference(context, AccountManager.deviceIdKey);
        // Generates the id once, as a random UUID, and saves it so later launches reuse the same
        // value.
        if( null == this.deviceId || this.deviceId.isEmpty() )
        {
            this.deviceId = UUID.randomUUID().toString();
            PassHelper.savePreference(context, AccountManager.deviceIdKey, this.deviceId);
        }

        String accountInfos = PassHelper.getPreference(context, AccountManager.infosKey);
        if( null != accountInfos && !accountInfos.isEmpty() )
        {
            try
            {
                // Reads the preference a second time, which gives the same string as accountInfos.
                // Malformed JSON is caught here, and accountsJson then stays null.
                this.accountsJson = new JSONObject(PassHelper.getPreference(context, AccountManager.infosKey));
            }
            catch( JSONException exception )
            {
                exception.printStackTrace();
            }
        }

        // Covers both a missing preference and a parse failure, so every later put has a non-null
        // object to write into.
        if( null == this.accountsJson )
        {
            this.accountsJson = new JSONObject();
        }

        String autoLoginString = PassHelper.getPreference(context, AccountManager.autoLoginKey);
        // Boolean.parseBoolean returns false for null or for any text other than "true" in any
        // case, so a missing preference turns auto-login off.
        this.autoLogin = Boolean.parseBoolean(autoLoginString);

        this.packageName = context.getPackageName();

        try
        {
            // The integer version code is stored as a string. If the package lookup fails, the
            // value is an empty string.
            this.versionCode = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch( PackageManager.NameNotFoundException exception )
        {
            exception.printStackTrace();
            this.versionCode = "";
        }

        this.channel = MYPacker.getChannel(context, "000000");

        // Sends the device report as soon as init has the app id, device id and channel.
        this.reportDevice();
    }

    private void reportDevice()
    {
        // Posts three form fields. Both callbacks are empty, so success and failure are ignored
        // alike.
        HashMap<String, String> map = new HashMap<>();
        map.put("AppID", this.appId);
        map.put("DeviceID", this.deviceId);
        map.put("Channel", this.channel);

        String url = PassHelper.base64Decode(AccountManager.deviceReportUrl);

        PassHelper.httpPost(url, map, "UTF-8", new PassHelper.ResponseCallback()
        {
            @Override
            public void onSuccess(String response)
            {
            }

            @Override
            public void onFailure(String response)
            {
            }
        });
    }

    public void setLogoutCallback(MYAccountInfo.MYLogoutCallback callback)
    {
        this.logoutCallback = callback;
    }

    public void loginWithAccounts(MYAccountInfo.MYLoginCallback callback)
    {
        // Stored before the branch, so both the immediate failure below and the asynchronous
        // replies go to this callback.
        this.loginCallback = callback;

        // Needs at least one stored userID→token pair. A fresh install goes straight to the
        // failure callback at the else branch.
        if( null != this.accountsJson && this.accountsJson.length() > 0 )
        {
            JSONObject jsonObject = new JSONObject();

            try
            {
                jsonObject.put("appid", this.appId);
                jsonObject.put("device", this.deviceId);
                jsonObject.put("auto", this.autoLogin);
                jsonObject.put("accounts", this.accountsJson);
                jsonObject.put("version", this.versionCode);
                jsonObject.put("Channel", this.channel);
                jsonObject.put("pass_version_code", PassHelper.SDK_BUILD_CODE);
                jsonObject.put("pass_version_name", PassHelper.SDK_VERSION);
            }
            catch( JSONException exception )
            {
                exception.printStackTrace();
            }

            String url = PassHelper.base64Decode(AccountManager.loginImpUrl);

            HashMap<String, String> map = new HashMap<>();
            // The whole JSON payload travels as one form field named "data".
            map.put("data", jsonObject.toString());

            PassHelper.httpPost(url, map, "UTF-8", new PassHelper.ResponseCallback()
            {
                @Override
                public void onSuccess(String response)
                {
                    // The reply is a JSON object. A missing or non-numeric "code" makes parseInt
                    // throw inside this callback, and no login callback is made.
                    HashMap<String, String> map = PassHelper.parseJsonToMap(response);

                    int code = Integer.parseInt(map.get("code"));

                    // Only code 1 counts as success. Its "msg" value is handed to onLoginInfo,
                    // which URL-decodes it and parses it as JSON.
                    if( 1 == code )
                    {
                        AccountManager.getInstance().onLoginInfo(map.get("msg"));
                    }
                    else
                    {
                        // Reads loginCallback through getInstance() when the reply arrives, so the
                        // result goes to whichever callback was set last.
                        AccountManager.getInstance().loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL, "Login Imp Failed Msg=" + response, null);
                    }
                }

                @Override
                public void onFailure(String response)
                {
                    AccountManager.getInstance().loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL, "Login Imp Error : " + response, null);
                }
            });
        }
        else
        {
            this.loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL, "Account Info is NULL, Need Login First", null);
        }
    }

    public void openLoginPage(String ext, MYAccountInfo.MYLoginCallback callback)
    {
        this.loginCallback = callback;

        // When offline, Retry calls this method again with the same ext and the current callback.
        // Cancel only closes the dialog, so no callback fires.
        if( !PassHelper.isNetworkAvailable() )
        {
            PassHelper.showConfirmDialog(LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_TIP), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_CHECK_NETWORK), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_RETRY), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PassHelper.dismissConfirmDialog();
                    AccountManager.this.openLoginPage(ext, AccountManager.this.loginCallback);
                }
            }, LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_CANCEL), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PassHelper.dismissConfirmDialog();
                }
            });

            return;
        }

        // An empty appId means init has not run. The caller is told, and no page is opened.
        if( null == this.appId || this.appId.isEmpty() )
        {
            this.loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL, "APPID is NULL, Need Init First", null);
            return;
        }

        this.loginFlowActive = true;

        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("appid", this.appId);
            jsonObject.put("device", this.deviceId);
            jsonObject.put("auto", this.autoLogin);
            jsonObject.put("accounts", this.accountsJson);
            jsonObject.put("version", this.versionCode);
            jsonObject.put("Channel", this.channel);
            jsonObject.put("pass_version_code", PassHelper.SDK_BUILD_CODE);
            jsonObject.put("pass_version_name", PassHelper.SDK_VERSION);
            // Only the login payload carries ext. login() passes an empty string here.
            jsonObject.put("ext", ext);
        }
        catch( JSONException exception )
        {
            exception.printStackTrace();
        }

        // Uri.encode percent-encodes the JSON text, so it can be appended to the decoded loginUrl
        // as a query value.
        this.loadUrl = PassHelper.base64Decode(AccountManager.loginUrl) + Uri.encode(jsonObject.toString());
        PassHelper.getCurrentActivity().startActivity(new Intent(PassHelper.getCurrentActivity(), MYAccountActivity.class));
    }

    public void login(MYAccountInfo.MYLoginCallback callback)
    {
        // Same as openLoginPage with an empty ext.
        this.openLoginPage("", callback);
    }

    public void logout()
    {
        // Both branches call logoutCallback without a null check, so setLogoutCallback must run
        // before logout.
        if( null == this.accountInfo )
        {
            PassHelper.showToast(PassHelper.getCurrentActivity(), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_NOT_LOGIN));
            this.logoutCallback.onCallBack(MYAccountInfo.MYLogoutResultType.MY_LOGOUT_RESULT_FAIL, "Account Info is NULL, Need Login First");
            return;
        }

        // Saving false means the next login payload sends auto=false. The tokens in accountsJson
        // are kept.
        this.autoLogin = false;
        PassHelper.savePreference(PassHelper.getCurrentActivity(), AccountManager.autoLoginKey, "" + this.autoLogin);
        this.accountInfo = null;
        // accountInfo is already null at this point, so setFloatVisible takes its hide branch and
        // detaches any existing ball.
        this.setFloatVisible(false);
        PassHelper.showToast(PassHelper.getCurrentActivity(), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_LOGOUT_SUCCESS));
        this.logoutCallback.onCallBack(MYAccountInfo.MYLogoutResultType.MY_LOGOUT_RESULT_SUCCESS, "Logout Success");
    }

    public void openUserCenter()
    {
        // Same offline retry pattern as openLoginPage. Retry calls this method again, and Cancel
        // does nothing more.
        if( !PassHelper.isNetworkAvailable() )
        {
            PassHelper.showConfirmDialog(LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_TIP), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_CHECK_NETWORK), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_RETRY), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PassHelper.dismissConfirmDialog();
                    AccountManager.this.openUserCenter();
                }
            }, LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_CANCEL), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PassHelper.dismissConfirmDialog();
                }
            });

            return;
        }

        // Needs a logged-in user and a float_url from the last login reply. Without them it hides
        // the ball and shows the not-logged-in toast.
        if( null == this.accountInfo || this.accountInfo.userID.isEmpty() || null == this.floatUrl || this.floatUrl.isEmpty() )
        {
            PassHelper.showToast(PassHelper.getCurrentActivity(), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_NOT_LOGIN));
            this.setFloatVisible(false);
            return;
        }

        this.loginFlowActive = false;

        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("appid", this.appId);
            jsonObject.put("device", this.deviceId);
            jsonObject.put("openid", this.accountInfo.userID);
            jsonObject.put("token", this.accountInfo.token);
            jsonObject.put("username", this.accountInfo.username);
            jsonObject.put("version", this.versionCode);
            jsonObject.put("Channel", this.channel);
            jsonObject.put("pass_version_code", PassHelper.SDK_BUILD_CODE);
            jsonObject.put("pass_version_name", PassHelper.SDK_VERSION);
        }
        catch( JSONException exception )
        {
            exception.printStackTrace();
        }

        // Builds the page address from the server-supplied floatUrl, "?data=", and the encoded
        // session payload.
        this.loadUrl = this.floatUrl + "?data=" + Uri.encode(jsonObject.toString());
        PassHelper.getCurrentActivity().startActivity(new Intent(PassHelper.getCurrentActivity(), MYAccountActivity.class));
    }

    public void openAccountPage()
    {
        if( !PassHelper.isNetworkAvailable() )
        {
            PassHelper.showConfirmDialog(LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_TIP), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_CHECK_NETWORK), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_RETRY), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PassHelper.dismissConfirmDialog();
                    AccountManager.this.openAccountPage();
                }
            }, LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_CANCEL), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PassHelper.dismissConfirmDialog();
                }
            });

            return;
        }

        // Unlike openUserCenter, this needs only a login, because the page address is the fixed
        // accountPageUrl.
        if( null == this.accountInfo || this.accountInfo.userID.isEmpty() )
        {
            PassHelper.showToast(PassHelper.getCurrentActivity(), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_NOT_LOGIN));
            return;
        }

        this.loginFlowActive = false;

        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("appid", this.appId);
            jsonObject.put("device", this.deviceId);
            jsonObject.put("openid", this.accountInfo.userID);
            jsonObject.put("token", this.accountInfo.token);
            jsonObject.put("username", this.accountInfo.username);
            jsonObject.put("version", this.versionCode);
            jsonObject.put("Channel", this.channel);
            jsonObject.put("pass_version_code", PassHelper.SDK_BUILD_CODE);
            jsonObject.put("pass_version_name", PassHelper.SDK_VERSION);
        }
        catch( JSONException exception )
        {
            exception.printStackTrace();
        }

        // Example: the decoded accountPageUrl followed by "?data=%7B%22appid%22..." once
        // Uri.encode has encoded the braces and quotes.
        this.loadUrl = PassHelper.base64Decode(AccountManager.accountPageUrl) + "?data=" + Uri.encode(jsonObject.toString());
        PassHelper.getCurrentActivity().startActivity(new Intent(PassHelper.getCurrentActivity(), MYAccountActivity.class));
    }

    public void setFloatVisible(boolean floatVisible)
    {
        // A repeated request to show is ignored so the ball is not attached twice. A request to
        // hide always goes through.
        if( this.floatVisible == floatVisible && floatVisible )
        {
            return;
        }

        // While an update is pending, every request is ignored and floatVisible stays as it was,
        // so the ball cannot cover the update prompt.
        if( this.updateAvailable )
        {
            return;
        }

        this.floatVisible = floatVisible;

        // The ball needs all four conditions: float enabled by the server, an image address, a
        // non-empty image, and a logged-in user.
        if( this.showFloat && null != this.floatImg && !this.floatImg.isEmpty() && null != this.accountInfo )
        {
            if( null == this.floatView )
            {
                // The image loads asynchronously. The MY_Handler_Image case then builds the ball
                // and applies whatever floatVisible holds at that moment.
                PassHelper.loadImage(this.floatImg, this.handler);
            }
            else
            {
                this.floatView.setAttached(PassHelper.getCurrentActivity(), floatVisible);
                // Re-applies the badge each time the ball is shown, so a badge value set earlier
                // takes effect.
                this.floatView.setIconVisible(this.badge > 0);
            }
        }
        else
        {
            if( null != this.floatView )
            {
                this.floatView.setAttached(PassHelper.getCurrentActivity(), false);
            }

            // Example: a call with true while showFloat is false takes this branch, so
            // floatVisible ends up false.
            this.floatVisible = false;
        }
    }

    /**
     * Runs at the end of finishLogin. It opens the notice page or shows the ball, never both.
     */
    private void showNotice()
    {
        if( !PassHelper.isNetworkAvailable() )
        {
            PassHelper.showConfirmDialog(LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_TIP), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_CHECK_NETWORK), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_RETRY), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PassHelper.dismissConfirmDialog();
                    AccountManager.this.showNotice();
                }
            }, LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_CANCEL), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PassHelper.dismissConfirmDialog();
                }
            });

            return;
        }

        if( this.showNotice )
        {
            // The notice page opens only with a login and a notice_url. Otherwise control falls
            // through to show the ball.
            if( null != this.accountInfo && !this.accountInfo.userID.isEmpty() && null != noticeUrl && !noticeUrl.isEmpty() )
            {
                this.loginFlowActive = false;

                JSONObject jsonObject = new JSONObject();

                try
                {
                    jsonObject.put("appid", this.appId);
                    jsonObject.put("device", this.deviceId);
                    jsonObject.put("openid", this.accountInfo.userID);
                    jsonObject.put("token", this.accountInfo.token);
                    jsonObject.put("username", this.accountInfo.username);
                    jsonObject.put("version", this.versionCode);
                    // This payload has no pass_version_code or pass_version_name fields, unlike
                    // the user-center and account payloads.
                    jsonObject.put("Channel", this.channel);
                }
                catch( JSONException exception )
                {
                    exception.printStackTrace();
                }

                this.loadUrl = this.noticeUrl + "?data=" + Uri.encode(jsonObject.toString());
                PassHelper.getCurrentActivity().startActivity(new Intent(PassHelper.getCurrentActivity(), MYAccountActivity.class));

                // Returns without showing the ball. Showing the ball is then left to a later
                // setFloatVisible call.
                return;
            }
        }

        this.setFloatVisible(true);
    }

    public void onLoginInfo(final String jsonString)
    {
        String urlString = jsonString;

        try
        {
            // If decoding fails, the raw text is kept. A null input makes decode throw, which is
            // caught here, so urlString stays null and is handled below.
            urlString = URLDecoder.decode(urlString, "UTF-8");
        }
        catch( Exception exception )
        {
            exception.printStackTrace();
        }

        if( null == urlString || urlString.isEmpty() )
        {
            this.loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL, "Login Failed, Info is NULL", null);
            return;
        }

        // Everything below reads fields from this map. Any missing field yields null.
        HashMap<String, String> map = PassHelper.parseJsonToMap(urlString);

        // Replaces any earlier session object rather than updating it in place.
        this.accountInfo = new MYAccountInfo();
        this.accountInfo.userID = map.get("openid");
        this.accountInfo.username = map.get("username");
        this.accountInfo.token = map.get("token");

        // The server decides auto-login, and its choice is saved for the next launch's payload.
        this.autoLogin = Boolean.parseBoolean(map.get("auto_login"));
        PassHelper.savePreference(PassHelper.getCurrentActivity(), AccountManager.autoLoginKey, "" + this.autoLogin);

        this.showFloat = Boolean.parseBoolean(map.get("show_float"));
        this.floatImg = map.get("float_img");
        this.floatUrl = map.get("float_url");

        this.showNotice = Boolean.parseBoolean(map.get("show_notice"));
        this.noticeUrl = map.get("notice_url");

        try
        {
            // Keyed by userID, so logging in again as the same user overwrites the old token
            // instead of adding a second entry.
            this.accountsJson.put(this.accountInfo.userID, this.accountInfo.token);
        }
        catch( JSONException exception )
        {
            exception.printStackTrace();
        }

        PassHelper.savePreference(PassHelper.getCurrentActivity(), AccountManager.infosKey, this.accountsJson.toString());

        String prefixString = map.get("prefixs");
        // Example: "a|b" becomes {"a","b"}, and a missing field gives null, which makes
        // getPrefixes use the defaults. An empty string becomes {""}, of length 1, which
        // getPrefixes returns as is.
        this.prefixes = null == prefixString ? null : prefixString.split("\\|");

        // Reset on every login so an update offered earlier does not carry over to this session.
        this.updateAvailable = false;
        String updateInfo = map.get("update");
        if( null != updateInfo && !updateInfo.isEmpty() )
        {
            // The "update" value is itself a JSON string, parsed into its own map.
            HashMap<String, String> updateMap = PassHelper.parseJsonToMap(updateInfo);
            this.updateVersion = updateMap.get("version");
            this.updateUrl = updateMap.get("url");
            this.updateDesc = updateMap.get("desc");
            this.forcedUpdate = Boolean.parseBoolean(updateMap.get("forced"));
            this.updateAvailable = true;
        }

        // A missing or non-numeric badge makes parseInt throw after the session fields above are
        // already set, and then no login message is sent.
        this.badge = Integer.parseInt(map.get("badge"));

        // After 1000 ms, MessageHandler chooses between showUpdateDialog and finishLogin based on
        // updateAvailable.
        this.handler.sendEmptyMessageDelayed(MessageHandler.MY_Handler_Login, 1000);
    }

    private void showUpdateDialog()
    {
        // A forced update offers only the update button, so login cannot finish from this dialog.
        // A normal update also offers Later, which finishes login.
        if( this.forcedUpdate )
        {
            PassHelper.showConfirmDialog(String.format(LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_UPDATE_VERSION), this.updateVersion), this.updateDesc, LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_UPDATE_NOW), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PassHelper.dismissConfirmDialog();
                    AccountManager.this.startUpdateDownload();
                }
            });
        }
        else
        {
            PassHelper.showConfirmDialog(String.format(LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_UPDATE_VERSION), this.updateVersion), this.updateDesc, LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_UPDATE_NOW), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PassHelper.dismissConfirmDialog();
                    AccountManager.this.startUpdateDownload();
                }
            }, LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_UPDATE_LATER), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PassHelper.dismissConfirmDialog();
                    AccountManager.this.finishLogin();
                }
            });
        }
    }

    private void startUpdateDownload()
    {
        // The service receives the update URL, the title, the description, and this app's own
        // package name and target version.
        Intent downloadService = new Intent(PassHelper.getCurrentActivity().getApplicationContext(), MYDownloadService.class);
        downloadService.putExtra("MYPass_Url", this.updateUrl);
        downloadService.putExtra("MYPass_TITLE", String.format(LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_UPDATE_VERSION), this.updateVersion));
        downloadService.putExtra("MYPass_CONTENT", this.updateDesc);
        downloadService.putExtra("MYPass_Package_Name", this.packageName);
        downloadService.putExtra("MYPass_Package_Version", this.updateVersion);

        // Points progress matching at this app's own package.
        this.downloadPackage = this.packageName;

        // The loading view shows progress, because updateAvailable is still true when the progress
        // messages arrive.
        PassHelper.showLoading(PassHelper.getCurrentActivity());

        this.downloadConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                MYDownloadService.DownloadBinder binder = (MYDownloadService.DownloadBinder) service;
                // Gives the service this manager's handler, so its progress and failure messages
                // reach MessageHandler.
                binder.getService().setHandler(AccountManager.this.handler);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Clearing the field stops unbindDownloadService from unbinding a connection that
                // is already gone.
                AccountManager.getInstance().downloadConnection = null;
            }

            @Override
            public void onBindingDied(ComponentName name)
            {
                AccountManager.getInstance().downloadConnection = null;
            }
        };

        // Binding delivers the handler. startService then keeps the service running apart from the
        // binding's lifetime.
        PassHelper.getTargetActivity().bindService(downloadService, this.downloadConnection, Context.BIND_AUTO_CREATE);

        PassHelper.getTargetActivity().startService(downloadService);
    }

    private void finishLogin()
    {
        // Cleared before the callback, so the ball can be shown and later downloads are treated as
        // ordinary ones.
        this.updateAvailable = false;

        this.loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_SUCCESS, "Login Success", this.accountInfo);

        // Opens the notice page or shows the ball once the caller has been told that login
        // succeeded.
        this.showNotice();
    }

    public void refreshDownloadButton(final String jsonString)
    {
        String urlString = jsonString;

        try
        {
            urlString = URLDecoder.decode(urlString, "UTF-8");
        }
        catch( Exception exception )
        {
            exception.printStackTrace();
        }

        // An empty or undecodable request changes nothing on the page.
        if( null == urlString || urlString.isEmpty() )
        {
            return;
        }

        HashMap<String, String> map = PassHelper.parseJsonToMap(urlString);

        this.downloadPackage = map.get("package");

        // Stays 0 when "version" is missing or not an integer. The exception is only printed.
        int version = 0;

        String versionString = map.get("version");
        try
        {
            version = Integer.parseInt(versionString);
        }
        catch( Exception exception )
        {
            exception.printStackTrace();
        }

        // Example: not installed gives "download now". Installed with a newer version available
        // gives "update now". Installed and current gives "play".
        String buttonTitle = LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_DOWNLOAD_NOW);
        if( PassHelper.isPackageInstalled(this.downloadPackage) )
        {
            buttonTitle = LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_PLAY);
            if( PassHelper.isUpdateAvailable(this.downloadPackage, version) )
            {
                buttonTitle = LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_UPDATE_NOW);
            }
        }

        // The chosen title is sent to the page by calling its change_btn_text function.
        this.evaluateScript("change_btn_text('" + buttonTitle + "')");
    }

    public void startDownload(final String jsonString)
    {
        String urlString = jsonString;

        try
        {
            urlString = URLDecoder.decode(urlString, "UTF-8");
        }
        catch( Exception exception )
        {
            exception.printStackTrace();
        }

        // A missing or undecodable request shows the failure toast and starts nothing.
        if( null == urlString || urlString.isEmpty() )
        {
            PassHelper.showToast(PassHelper.getCurrentActivity(), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_DOWNLOAD_FAILED));
            return;
        }

        HashMap<String, String> map = PassHelper.parseJsonToMap(urlString);

        final String name = map.get("name");
        final String desc = map.get("desc");
        final String url = map.get("url");
        final String pkg = map.get("package");
        final String version = map.get("version");

        // An installed package is launched instead of downloaded, so the download fields are
        // unused in that case.
        if( PassHelper.isPackageInstalled(pkg) )
        {
            PassHelper.launchApp(pkg);
        }
        else
        {
            // The in-progress toast appears even when this name is already downloading.
            PassHelper.showToast(PassHelper.getCurrentActivity(), name + LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_DOWNLOAD_ING));

            // Downloads are tracked by display name. A second request with the same name is
            // dropped until that download finishes or fails.
            if( this.downloadingNames.contains(name) )
            {
                return;
            }

            Intent downloadService = new Intent(PassHelper.getCurrentActivity().getApplicationContext(), MYDownloadService.class);
            downloadService.putExtra("MYPass_Url", url);
            downloadService.putExtra("MYPass_TITLE", name);
            downloadService.putExtra("MYPass_CONTENT", desc);
            downloadService.putExtra("MYPass_Package_Name", pkg);
            downloadService.putExtra("MYPass_Package_Version", version);

            // Only the latest download's package gets button updates. Progress for an earlier
            // download is no longer shown on the button.
            this.downloadPackage = pkg;

            // Replaces the previous connection, so only this binding can later be released by
            // unbindDownloadService.
            this.downloadConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    MYDownloadService.DownloadBinder binder = (MYDownloadService.DownloadBinder) service;
                    binder.getService().setHandler(AccountManager.this.handler);
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    AccountManager.getInstance().downloadConnection = null;
                }

                @Override
                public void onBindingDied(ComponentName name)
                {
                    AccountManager.getInstance().downloadConnection = null;
                }
            };

            PassHelper.getTargetActivity().bindService(downloadService, this.downloadConnection, Context.BIND_AUTO_CREATE);

            PassHelper.getTargetActivity().startService(downloadService);

            // Added after the service starts. MessageHandler removes it on completion or failure.
            this.downloadingNames.add(name);
        }
    }

    public void updateUserInfo(final String jsonString)
    {
        if( null == jsonString || jsonString.isEmpty() )
        {
            return;
        }

        // Ignored when no one is logged in, since there is no session to update.
        if( null == this.accountInfo )
        {
            return;
        }

        // Unlike onLoginInfo, this text is parsed as-is, with no URL decoding.
        HashMap<String, String> map = PassHelper.parseJsonToMap(jsonString);

        this.accountInfo.userID = map.get("openid");
        this.accountInfo.username = map.get("username");
        this.accountInfo.token = map.get("token");

        try
        {
            // A new openid adds a new entry. Any entry under the old userID remains in
            // accountsJson.
            this.accountsJson.put(this.accountInfo.userID, this.accountInfo.token);
        }
        catch( JSONException exception )
        {
            exception.printStackTrace();
        }

        PassHelper.savePreference(PassHelper.getCurrentActivity(), AccountManager.infosKey, this.accountsJson.toString());
    }

    public void updateBadge(final String jsonString)
    {
        if( null == jsonString || jsonString.isEmpty() )
        {
            return;
        }

        // The badge is stored only while a ball exists, so updates that arrive before the image
        // loads are dropped.
        if( !this.showFloat )
        {
            return;
        }

        if( null == this.floatView )
        {
            return;
        }

        HashMap<String, String> map = PassHelper.parseJsonToMap(jsonString);

        // Example: badge "3" shows the icon and "0" hides it. A missing value makes parseInt
        // throw.
        this.badge = Integer.parseInt(map.get("badge"));

        this.floatView.setIconVisible(this.badge > 0);
    }

    public String getUserId()
    {
        // Before login, this returns appId instead of a user id.
        if( null == this.accountInfo )
        {
            return this.appId;
        }

        return this.accountInfo.userID;
    }

    public String[] getPrefixes()
    {
        // A server-sent list wins whenever it has at least one element.
        if( null != this.prefixes && this.prefixes.length > 0 )
        {
            return this.prefixes;
        }
        else
        {
            return AccountManager.defaultPrefixes;
        }
    }

    public String getVersionCode()
    {
        return versionCode;
    }

    public String getChannel()
    {
        return channel;
    }

    public void unbindDownloadService()
    {
        // Unbinds only the most recent download connection. The field is left as it is afterwards.
        if( null != this.downloadConnection )
        {
            PassHelper.getTargetActivity().unbindService(this.downloadConnection);
        }
    }


    /*------------------------------------ Private Methods ------------------------------------*/

    private void removeDownloading(String title)
    {
        // Removes the first matching name, which frees startDownload to begin that download again.
        if( this.downloadingNames.contains(title) )
        {
            this.downloadingNames.remove(title);
        }
    }

    private void evaluateScript(String script)
    {
        // Only a MYAccountActivity in front receives scripts. Otherwise the script is dropped.
        if( PassHelper.getCurrentActivity() instanceof MYAccountActivity )
        {
            MYAccountActivity myActivity = (MYAccountActivity) PassHelper.getCurrentActivity();
            myActivity.evaluateScript(script);
        }
    }


    /*------------------------------------ Embedded Classes ------------------------------------*/

    private static class MessageHandler extends Handler
    {
        /**
         * Codes are taken from PassHelper, so senders that use those constants reach the matching
         * cases.
         */
        public static final int MY_Handler_Login    = PassHelper.MSG_LOGIN;
        public static final int MY_Handler_Image    = PassHelper.MSG_IMAGE_LOADED;
        public static final int MY_Handler_Open_UC  = PassHelper.MSG_OPEN_USER_CENTER;
        public static final int MY_Handler_Download = PassHelper.MSG_DOWNLOAD_PROGRESS;
        public static final int MY_Handler_Download_Failed = PassHelper.MSG_DOWNLOAD_FAILED;

        @Override
        public void handleMessage(Message message)
        {
            switch( message.what )
            {
                case MessageHandler.MY_Handler_Login :
                {
                    // Runs 1000 ms after onLoginInfo, and any pending update comes before
                    // completing the login.
                    if( AccountManager.getInstance().updateAvailable )
                    {
                        AccountManager.getInstance().showUpdateDialog();
                    }
                    else
                    {
                        AccountManager.getInstance().finishLogin();
                    }
                    break;
                }

                case MessageHandler.MY_Handler_Image :
                {
                    // obj holds the bitmap that PassHelper.loadImage loaded for floatImg.
                    Bitmap bitmap = (Bitmap) message.obj;
                    // The ball is built with the shared handler and attached according to
                    // floatVisible at load time.
                    AccountManager.getInstance().floatView = new FloatingBallManager(PassHelper.getCurrentActivity(), bitmap, AccountManager.getInstance().handler);
                    AccountManager.getInstance().floatView.setAttached(PassHelper.getCurrentActivity(), AccountManager.getInstance().floatVisible);
                    AccountManager.getInstance().floatView.setIconVisible(AccountManager.getInstance().badge > 0);
                    break;
                }

                case MessageHandler.MY_Handler_Open_UC :
                {
                    // Opens the same page as the public openUserCenter, including its network and
                    // login checks.
                    AccountManager.getInstance().openUserCenter();
                    break;
                }

                case MessageHandler.MY_Handler_Download :
                {
                    String title = message.getData().getString("MYPass_TITLE");
                    // The service sends numbers as strings. A missing value makes parseInt throw.
                    int progress = Integer.parseInt(message.getData().getString("MYPass_Progress"));
                    int downloadCurrentSize = Integer.parseInt(message.getData().getString("MYPass_Download_Size"));
                    int downloadTotalSize = Integer.parseInt(message.getData().getString("MYPass_Totle_Size"));
                    String pck  = message.getData().getString("MYPass_Package_Name");

                    // The localized template is filled with the percent, the current size and the
                    // total size, in that order.
                    String progressDesc = String.format(Locale.getDefault(), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_DOWNLOAD_ING_TIP), progress, downloadCurrentSize, downloadTotalSize);

                    // An update download only updates the loading view, and the loading view
                    // closes once progress reaches 100.
                    if( AccountManager.getInstance().updateAvailable ) // update download : show progress in the loading view
                    {
                        PassHelper.setLoadingText(progressDesc);
                        if( progress >= 100 )
                        {
                            PassHelper.dismissLoading();
                        }
                    }
                    else // common download
                    {
                        String buttonTitle = progressDesc;

                        if( progress >= 100 )
                        {
                            buttonTitle = LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_PLAY);
                        }

                        // The page button changes only for the package of the latest download.
                        // Progress for other packages is not shown on it.
                        if( null != pck && pck.equals(AccountManager.getInstance().downloadPackage) )
                        {
                            AccountManager.getInstance().evaluateScript("change_btn_text('" + buttonTitle + "')");
                        }
                    }

                    // At 100, obj carries the downloaded File.
                    if( progress >= 100 )
                    {
                        final File file = (File) message.obj;

                        if( AccountManager.getInstance().updateAvailable )
                        {
                            // For an update, the dialog's first button installs the file again.
                            // Cancel closes the dialog and shows the update dialog again.
                            PassHelper.showConfirmDialog(LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_INSTALL), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_TIP_INSTALL), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_RETRY), new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    PassHelper.installApk(PassHelper.getCurrentActivity(), file);
                                }
                            }, LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_CANCEL), new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    PassHelper.dismissConfirmDialog();
                                    AccountManager.getInstance().showUpdateDialog();
                                }
                            });
                        }
                        else
                        {
                            // An ordinary download is removed from the in-progress list so it can
                            // be requested again.
                            AccountManager.getInstance().removeDownloading(title);
                        }

                        // Runs for both kinds of download, so installation starts as soon as the
                        // file arrives, before the user answers any dialog.
                        PassHelper.installApk(PassHelper.getCurrentActivity(), file);
                    }
                    break;
                }

                case MessageHandler.MY_Handler_Download_Failed :
                {
                    String title = message.getData().getString("MYPass_TITLE");
                    // Shows the failure toast and frees the name, so startDownload can try that
                    // download again.
                    PassHelper.showToast(PassHelper.getCurrentActivity(), title + LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_DOWNLOAD_FAILED));
                    AccountManager.getInstance().removeDownloading(title);
                    break;
                }

                default :
                {
                    break;
                }
            }
        }
    }
}
