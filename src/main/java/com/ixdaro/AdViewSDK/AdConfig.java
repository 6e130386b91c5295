/*
 * Fetches the ad configuration from a server, keeps it in one shared instance and exposes each
 * network's app id and unit keys as public fields. requestConfig builds the query, and both its
 * success and error branches run parseAdData before calling the caller's callback, so callers
 * should read the fields only after that callback. A successful response is cached in
 * SharedPreferences; on a network error the cached copy is used, or the bundled asset file when
 * the cache is empty. parseAdData overwrites fields in place and never clears them, so values from
 * an earlier parse stay until a later one replaces them.
 */
package com.ixdaro.AdViewSDK;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {

    /**
     * Shared instance, created on the first getIns call.
     */
    private static AdConfig ins = null;

    /**
     * Key under which the raw configuration string is stored in the "cache" preferences file and
     * read back on network errors.
     */
    private static final String ADCACHEKEY = "AdConfig";

    private static final String ConfigUrl = "http://adserver.example/index.php";

    /**
     * Asset name read as the last-resort configuration when the request fails and nothing is
     * cached.
     */
    private static final String ConfigFile = "offlineConfig.json";

    /**
     * Per-placement rewarded-video settings, taken from extra.video_params or
     * getDefaultVideoParams; left untouched when a response has no extra block.
     */
    public JSONObject videoParams = null;

    /**
     * Per-placement interstitial pacing read by AdManager.showInter: each placement maps to an
     * object with Type and Param. Stays null until a parse sees an extra block.
     */
    public JSONObject interParams = null;

    /**
     * Written by every rations array that has an Admob entry, so when they differ the array parsed
     * last that has such an entry wins.
     */
    public String admobAppid = "";

    public String admobbannerkey = "";

    public String admobInterkey = "";

    public String admobvideokey = "";

    public String admobnativekey = "";


    /**
     * Facebook entries only supply unit keys from key3; no app id is kept for this network.
     */
    public String facebookbannerkey = "";

    public String facebookInterkey = "";

    public String facebookvideokey = "";

    public String facebooknativekey = "";


    /**
     * TouTiao ids and keys are filled the same way as the AdMob ones, with key giving the app id
     * and key3 the unit key.
     */
    public String ttAppid = "";

    public String ttbannerkey = "";

    public String ttInterkey = "";

    public String ttvideokey = "";

    public String ttnativekey = "";



    /**
     * GDTMob values follow the same key/key3 rule and the same last-array-wins rule for the app
     * id.
     */
    public String gdtAppid = "";

    public String gdtbannerkey = "";

    public String gdtInterkey = "";

    public String gdtvideokey = "";

    public String gdtnativekey = "";


    /**
     * Filled only from Tuia entries in the float array.
     */
    public String tuiaAppid = "";

    public String tuiafloatkey = "";


    public static AdConfig getIns() {
        if (ins == null) {
            ins = new AdConfig();
        }
        return ins;
    }
    /**
     * Called once parsing has finished, whether the data came from the network, the cache or the
     * asset file.
     */
    public interface ConfigCallbBack{
        void onCallBack ();

    }

    /**
     * The appkey and the device country go into the query. The callback runs after parseAdData in
     * both listener branches, so when it fires the public fields hold whatever the best available
     * source provided.
     */
    public void requestConfig(final Context context , String appkey, final ConfigCallbBack delegate){
        String locale = getLocal();
        // Locale.getCountry returns "" when the default locale has no region, so "CN" is sent
        // instead.
        if(locale==null || locale.length()<=0){
            locale="CN";
        }
        Map<String , String> parameter = new HashMap<String , String>();
        parameter.put("m","Api");
        parameter.put("c","Index");
        parameter.put("a","index");
        parameter.put("appkey",appkey);
        parameter.put("location",locale);
        parameter.put("sdkver","1.0.5");
        parameter.put("platform","2");

        XXADHttpUtil.getRequest(ConfigUrl, parameter, "UTF-8", new XXADHttpUtil.OnResponseListner() {

                    @Override
                    public void onSucess(String response) {
                        // 返回的是字符串，并不是json对象
                        parseAdData(response);
                        // The raw response is stored after parsing whatever its code was, because
                        // parseAdData catches its own errors; the cache therefore holds the last
                        // server reply, even one without code 200.
                        SharedPreferences sp = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
                        sp.edit().putString(ADCACHEKEY, response).commit();
                        if(delegate!=null){
                            delegate.onCallBack();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        System.out.print("fetch network error:"+error);
                        SharedPreferences sp = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
                        String cache = sp.getString(ADCACHEKEY, "");
                        // An empty cache means no reply has been stored. The asset is then read
                        // and cached, so later failures skip the asset read, unless the asset came
                        // back "", in which case the next failure reads it again.
                        if(cache.length()<=0){
                            cache = readAssetFile(context, ConfigFile);
                            sp.edit().putString(ADCACHEKEY, cache).commit();
                        }
                        // If both sources are empty, parseAdData gets "", its JSONException is
                        // caught, the fields keep their current values and the callback still
                        // fires.
                        parseAdData(cache);
                        if(delegate!=null){
                            delegate.onCallBack();
                        }
                    }
                });
    }

    /**
     * Walks code, info, extra and rations in that order. A code other than 200 or a missing info
     * object leaves every field unchanged; a missing code makes getInt throw, which is caught with
     * the same result.
     */
    public  void  parseAdData(String data){
        try {
           JSONObject jsonObject  = new JSONObject(data);
           int code =  jsonObject.getInt("code");
           if(code == 200){
               JSONObject  info = jsonObject.optJSONObject("info");
               if(info!=null){
                   JSONObject extra = info.optJSONObject("extra");
                   if(extra!=null){
                       // optJSONObject gives null for a missing or non-object value, which is what
                       // switches to the built-in defaults.
                       interParams = extra.optJSONObject("inter_params");
                       if(interParams==null){
                           interParams = getDefaultInterParams();
                           System.out.print("插屏使用默认数据"+interParams);
                       }
                       videoParams = extra.optJSONObject("video_params");
                       if(videoParams==null){
                           videoParams = getDefaultVideoParams();
                           System.out.print("视频使用默认数据"+videoParams);
                       }
                   }
                   JSONObject rations = info.optJSONObject("rations");
                   if(rations!=null){
                       // A missing array becomes an empty one, so the loop below does nothing.
                       JSONArray banners = rations.optJSONArray("banner");
                       if(banners==null){
                           banners = new JSONArray();
                       }
                       // Each entry's nname picks the network, and optString yields "" for an
                       // absent key or key3. getJSONObject and getString("nname") throw when an
                       // entry is not an object or has no name, which ends the whole parse and
                       // keeps the fields set so far.
                       for (int i=0;i<banners.length();i++){
                           if(banners.getJSONObject(i).getString("nname").equals("Admob")){
                               admobAppid= banners.getJSONObject(i).optString("key");
                               admobbannerkey= banners.getJSONObject(i).optString("key3");
                           }
                           if(banners.getJSONObject(i).getString("nname").equals("Facebook")){
                               facebookbannerkey=  banners.getJSONObject(i).optString("key3");
                           }
                           if(banners.getJSONObject(i).getString("nname").equals("TouTiao")){
                               ttAppid= banners.getJSONObject(i).optString("key");
                               ttbannerkey= banners.getJSONObject(i).optString("key3");
                           }
                           if(banners.getJSONObject(i).getString("nname").equals("GDTMob")){
                               gdtAppid= banners.getJSONObject(i).optString("key");
                               gdtbannerkey= banners.getJSONObject(i).optString("key3");
                           }
                       }
                       JSONArray inters = rations.optJSONArray("interstitial");
                       if(inters==null){
                           inters = new JSONArray();
                       }
                       for (int i=0;i<inters.length();i++){
                           if(inters.getJSONObject(i).getString("nname").equals("Admob")){
                               admobAppid= inters.getJSONObject(i).optString("key");
                               admobInterkey= inters.getJSONObject(i).optString("key3");
                           }
                           if(inters.getJSONObject(i).getString("nname").equals("Facebook")){
                               facebookInterkey=  inters.getJSONObject(i).optString("key3");
                           }
                           if(inters.getJSONObject(i).getString("nname").equals("TouTiao")){
                               ttAppid= inters.getJSONObject(i).optString("key");
                               ttInterkey= inters.getJSONObject(i).optString("key3");
                           }
                           if(inters.getJSONObject(i).getString("nname").equals("GDTMob")){
                               gdtAppid= inters.getJSONObject(i).optString("key");
                               gdtInterkey= inters.getJSONObject(i).optString("key3");
                           }
                       }
                       JSONArray videos = rations.optJSONArray("video");
                       if(videos==null){
                           videos = new JSONArray();
                       }
                       for (int i=0;i<videos.length();i++){
                           if(videos.getJSONObject(i).getString("nname").equals("Admob")){
                               admobAppid= videos.getJSONObject(i).optString("key");
                               admobvideokey= videos.getJSONObject(i).optString("key3");
                           }
                           if(videos.getJSONObject(i).getString("nname").equals("Facebook")){
                               facebookvideokey=  videos.getJSONObject(i).optString("key3");
                           }
                           if(videos.getJSONObject(i).getString("nname").equals("TouTiao")){
                               ttAppid= videos.getJSONObject(i).optString("key");
                               ttvideokey= videos.getJSONObject(i).optString("key3");
                           }
                           if(videos.getJSONObject(i).getString("nname").equals("GDTMob")){
                               gdtAppid= videos.getJSONObject(i).optString("key");
                               gdtvideokey= videos.getJSONObject(i).optString("key3");
                           }
                       }
                       JSONArray natives = rations.optJSONArray("native");
                       if(natives==null){
                           natives = new JSONArray();
                       }
                       for (int i=0;i<natives.length();i++){
                           if(natives.getJSONObject(i).getString("nname").equals("Admob")){
                               admobAppid= natives.getJSONObject(i).optString("key");
                               admobnativekey= natives.getJSONObject(i).optString("key3");
                           }
                           if(natives.getJSONObject(i).getString("nname").equals("Facebook")){
                               facebooknativekey=  natives.getJSONObject(i).optString("key3");
                           }
                           if(natives.getJSONObject(i).getString("nname").equals("TouTiao")){
                               ttAppid= natives.getJSONObject(i).optString("key");
                               ttnativekey= natives.getJSONObject(i).optString("key3");
                           }
                           if(natives.getJSONObject(i).getString("nname").equals("GDTMob")){
                               gdtAppid= natives.getJSONObject(i).optString("key");
                               gdtnativekey= natives.getJSONObject(i).optString("key3");
                           }
                       }

                       // Only Tuia is read from the float array; any other name there is ignored.
                       JSONArray floats = rations.optJSONArray("float");
                       if(floats==null){
                           floats = new JSONArray();
                       }
                       for (int i=0;i<floats.length();i++){
                           if(floats.getJSONObject(i).getString("nname").equals("Tuia")){
                               tuiaAppid= floats.getJSONObject(i).optString("key");
                               tuiafloatkey= floats.getJSONObject(i).optString("key3");
                           }
                       }
                   }
               }
           }
       } catch (JSONException e) {
            e.printStackTrace();
       }
    }

    /**
     * Fallback when the config has no inter_params: {"default":{"Type":1,"Param":2}}. AdManager
     * reads this as the count rule, so every second interstitial request shows.
     */
    public JSONObject getDefaultInterParams(){
        try {
            JSONObject firstItem = new JSONObject();
            firstItem.put("Type",1);
            firstItem.put("Param",2);
            JSONObject interData = new JSONObject();
            interData.put("default",firstItem);
            return interData;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only if a put fails.
        return  null;
    }


    /**
     * Fallback for missing video_params: a "default" placement holding a one-item array with
     * ItemID 0 and Amount 1.
     */
    public JSONObject getDefaultVideoParams(){
        try {
            JSONObject firstItem = new JSONObject();
            firstItem.put("ItemID",0);
            firstItem.put("Amount",1);
            JSONArray videoArr = new JSONArray();
            videoArr.put(firstItem);
            JSONObject videoData = new JSONObject();
            videoData.put("default",videoArr);
            return videoData;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  null;
    }

    /**
     * Joins the asset's lines without their line breaks, which for JSON input only drops
     * whitespace between tokens. Returns "" if the asset cannot be opened or read.
     */
    public String readAssetFile(Context context, String fileName) {
        StringBuilder sb = new StringBuilder();
        try {
            AssetManager am = context.getAssets();
            // With no charset given, InputStreamReader uses the platform default, which is UTF-8
            // on Android.
            BufferedReader reader = new BufferedReader(new InputStreamReader(am.open(fileName)));
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return sb.toString();
    }


    /**
     * Returns the default locale's region code, for example "US" for en_US, or "" when the locale
     * has none.
     */
    public String getLocal(){
       Locale locale =  Locale.getDefault();
       return  locale.getCountry();
    }

}
