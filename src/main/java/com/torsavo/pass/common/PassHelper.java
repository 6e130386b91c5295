/*
 * Static helpers shared across the SDK: tracking the foreground Activity, private string
 * preferences, JSON and map conversion, toasts and dialogs, image caching, APK installation,
 * installed-package queries and background HTTP requests. init must run first with the
 * Application, because it loads the saved install-permission flag and registers the lifecycle
 * callbacks that fill currentActivity and lastNonAccountActivity. Several other methods take their
 * Context from those weak references. The toast, the loading dialog and the confirm dialog live in
 * static fields, so each exists at most once and can be dismissed later from anywhere. Network and
 * image work runs on new threads and reports back through a Handler message or a ResponseCallback.
 */
package com.torsavo.pass.common;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixdaro.NativeFileProvider;
import com.torsavo.pass.account.AccountManager;

/**
 * 公用辅助类
 */
public class PassHelper {

    //***************常量定义***************
    //SDK版本号
    public static final String SDK_VERSION = "1.1.3";
    //打包版本号
    public static final String SDK_BUILD_CODE = "13";
    //url数据
    public static final String URL_DATA_KEY = "MYPass_Url_Data";
    //url信息
    public static final String URL_KEY = "MYPass_Url";
    //title信息
    public static final String TITLE_KEY = "MYPass_TITLE";
    //content信息
    public static final String CONTENT_KEY = "MYPass_CONTENT";
    //进度
    public static final String PROGRESS_KEY = "MYPass_Progress";
    //已下载大小
    public static final String DOWNLOAD_SIZE_KEY = "MYPass_Download_Size";
    //总大小
    public static final String TOTAL_SIZE_KEY = "MYPass_Totle_Size";
    //安装包版本
    public static final String PACKAGE_VERSION_KEY = "MYPass_Package_Version";
    //安装包名称
    public static final String PACKAGE_NAME_KEY = "MYPass_Package_Name";

    //消息码
    public static final int MSG_LOGIN = 10000;
    /**
     * Used by loadImage as Message.what; the message's obj carries the decoded Bitmap, or null
     * when the url was null or empty.
     */
    public static final int MSG_IMAGE_LOADED = 10001;
    public static final int MSG_OPEN_USER_CENTER = 10002;
    public static final int MSG_DOWNLOAD_PROGRESS = 10003;
    public static final int MSG_DOWNLOAD_FAILED = 10004;

    /**
     * Every preference helper reads and writes this one private SharedPreferences file, and every
     * value in it is stored as a string.
     */
    private static final String PREFS_NAME = "MYPass_Data";
    /**
     * Holds "true" once the user has been sent to the unknown-sources settings screen from
     * installApk; the flag is read back in init.
     */
    private static final String INSTALL_PERMISSION_KEY = "MYPass_Install_Permission";

    //***************常量定义***************


    //***************成员变量***************
    private static Dialog loadingDialog;
    /**
     * Text view inside loadingDialog, kept so setLoadingText can change the message while the
     * dialog is showing; dismissLoading clears it together with the dialog.
     */
    private static TextView loadingText;
    /**
     * At most one confirm dialog is kept; showing a new one first dismisses the previous one.
     */
    private static Dialog confirmDialog;
    /**
     * The last toast shown, kept so showToast can cancel it and toasts do not queue up behind each
     * other.
     */
    private static Toast toast;
    //当前页面弱引用
    private static WeakReference<Activity> currentActivity;
    //上一个非账户、非订单页面
    private static WeakReference<Activity> lastNonAccountActivity;

    /**
     * Once true, installApk on Android O and later starts the install intent without checking
     * canRequestPackageInstalls again.
     */
    private static boolean installPermissionGranted;

    //***************成员变量***************

    //***************方法定义***************

    public static void init(Application application) {
        // getPreference returns "" when the key was never saved, and Boolean.parseBoolean("") is
        // false, so the flag starts false until "true" has been stored.
        installPermissionGranted = Boolean.parseBoolean(getPreference(application, INSTALL_PERMISSION_KEY));
        // Created, started and resumed all call trackActivity, so whichever Activity most recently
        // reached one of those states becomes the current one.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                trackActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                trackActivity(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                trackActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            // Compares against the target Activity as it is when the destroy callback runs, so the
            // download service is unbound only when the page being destroyed is that tracked page.
            @Override
            public void onActivityDestroyed(Activity activity) {
                // 当页面销毁时，如果是目标 Activity，则解绑服务
                if (activity == getTargetActivity()) {
                    AccountManager.getInstance().unbindDownloadService();
                }
            }
        });
    }

    /**
     * Stores only weak references, so a tracked Activity is not kept alive and get() can return
     * null once it has been collected.
     */
    public static void trackActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // Pages whose class name contains "MYAccount" or "MYOrder" become current but never
        // replace the last non-account page; for example, opening MYAccountActivity over
        // GameActivity leaves GameActivity as the target.
        if (!activity.getClass().getName().contains("MYAccount") && !activity.getClass().getName().contains("MYOrder")) {
            lastNonAccountActivity = currentActivity;
        }
    }

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * Falls back to the current Activity only while no non-account page has been tracked yet.
     */
    public static Activity getTargetActivity() {
        return lastNonAccountActivity == null ? currentActivity.get() : lastNonAccountActivity.get();
    }

    /**
     * Uses the target Activity's application context; the result is false when there is no
     * connectivity service, no active network, or the active network reports that it is not
     * available.
     */
    public static boolean isNetworkAvailable() {
        //获取手机所有连接管理对象
        ConnectivityManager manager = (ConnectivityManager)
                getTargetActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        // Equivalent to networkinfo != null && networkinfo.isAvailable().
        return !(networkinfo == null || !networkinfo.isAvailable());
    }

    /**
     * 存储首选项
     */
    public static void savePreference(Context con, String key, String value) {
        SharedPreferences settings = con.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // apply writes to disk asynchronously, but the in-memory value is visible to getPreference
        // straight away.
        editor.apply();
    }

    /**
     * 获取首选项
     */
    public static String getPreference(Context con, String key) {
        SharedPreferences settings = con.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key yields the empty string rather than null.
        return settings.getString(key, "");
    }

    /**
     * 删除首选项
     */
    public static void removePreference(Activity activity, String key) {
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Every value is turned into a string with optString, so {"id":5} becomes "id" -> "5"; input
     * that is not a JSON object gives an empty map instead of an exception.
     */
    public static HashMap<String, String> parseJsonToMap(String jsonStr) {
        HashMap<String, String> map = new HashMap<String, String>();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (JSONException e) {
            return map;
        }
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            String key = it.next();
            String value = jsonObject.optString(key);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Builds the JSON object from the map's entries, so each value is written as a JSON string.
     */
    public static String mapToJson(HashMap<String, String> map) {
        return new JSONObject(map).toString();
    }

    public static String base64Decode(String str) {
        // Both the input bytes and the decoded result use the platform default charset;
        // Base64.decode throws IllegalArgumentException on malformed input.
        return new String(Base64.decode(str.getBytes(), Base64.DEFAULT));
    }

    /**
     * 吐丝
     */
    public static void showToast(Context context, String tip) {
        // Cancelling and dropping the previous toast first means a fast series of calls shows only
        // the latest message.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        // Built with a custom view rather than Toast.makeText: white centred text with 40px side
        // and 30px top and bottom margins on a black rounded background at 0.9 alpha.
        toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        LinearLayout toastLayout = new LinearLayout(context);
        toastLayout.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable toastDrawable = new GradientDrawable();
        toastDrawable.setColor(Color.parseColor("#000000"));
        toastDrawable.setCornerRadius(10);
        toastDrawable.setStroke(5, Color.parseColor("#000000"));
        toastLayout.setBackground(toastDrawable);
        TextView toastView = new TextView(context);
        toastView.setGravity(Gravity.CENTER);
        toastView.setText(tip);
        toastView.setTextColor(Color.parseColor("#FFFFFF"));
        LinearLayout.LayoutParams toastViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        toastViewParams.gravity = Gravity.CENTER;
        toastViewParams.topMargin = 30;
        toastViewParams.leftMargin = 40;
        toastViewParams.rightMargin = 40;
        toastViewParams.bottomMargin = 30;
        toastLayout.addView(toastView, toastViewParams);
        toastLayout.setAlpha(0.9f);
        toast.setView(toastLayout);
        toast.show();
    }

    /**
     * 显示加载条
     */
    public static void showLoading(Activity context) {
        // Only one loading dialog exists at a time; while one is showing, further calls do
        // nothing, so a caller cannot stack spinners but also cannot change the host Activity
        // until dismissLoading runs.
        if (loadingDialog != null) {
            return;
        }
        loadingDialog = new Dialog(context);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable by back or outside touch, so dismissLoading is the only way the dialog
        // goes away.
        loadingDialog.setCancelable(false);
        Window window = loadingDialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.CENTER;
        attributes.alpha = 0.9f;
        window.setAttributes(attributes);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor("#000000"));
        drawable.setCornerRadius(10);
        drawable.setStroke(5, Color.parseColor("#000000"));
        window.setBackgroundDrawable(drawable);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ProgressBar progressBar = new ProgressBar(context);
        // The spinner is fixed at 90 by 90 pixels, not density-scaled.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(90, 90);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = 30;
        layout.addView(progressBar, layoutParams);
        loadingText = new TextView(context);
        // Starts with the localized waiting text; setLoadingText can replace it afterwards.
        loadingText.setText(LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_REQUEST_WAITING));
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setTextColor(Color.parseColor("#FFFFFF"));
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = 30;
        layoutParams.leftMargin = 40;
        layoutParams.rightMargin = 40;
        layoutParams.bottomMargin = 30;
        layout.addView(loadingText, layoutParams);
        loadingDialog.setContentView(layout);
        loadingDialog.show();
    }

    public static void setLoadingText(String text) {
        // Does nothing when no loading dialog is showing, so the text cannot be set ahead of
        // showLoading.
        if (loadingDialog == null || loadingText == null) {
            return;
        }
        loadingText.setText(text);
    }

    /**
     * 隐藏加载条
     */
    public static void dismissLoading() {
        // Clearing both fields lets the next showLoading build a fresh dialog for whatever
        // Activity it is given.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
            loadingText = null;
        }
    }

    /**
     * 显示消息对话框
     * @param title 标题
     * @param tip 提示信息
     * @param rightButton 右按钮
     */
    public static void showConfirmDialog(final String title, final String tip,
                                         final String rightButton, View.OnClickListener rightButtonClick){
        // Passes a null left listener, which is what hides the left button; the empty label is
        // never shown.
        showConfirmDialog(title, tip, rightButton,rightButtonClick, "", null);
    }

    /**
     * 显示消息对话框
     * @param title 标题
     * @param tip 提示信息
     * @param rightButton 右按钮
     * @param leftButton 左按钮
     */
    public static void showConfirmDialog(final String title, final String tip,
                                         final String rightButton, View.OnClickListener rightButtonClick,
                                         final String leftButton, View.OnClickListener leftButtonClick) {
        if (confirmDialog != null) {
            dismissConfirmDialog();
        }
        // The dialog and all of its views use the current Activity as their Context, not a
        // passed-in one.
        confirmDialog = new Dialog(getCurrentActivity());
        //取消标题
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //不能取消
        confirmDialog.setCancelable(false);
        //主色调
        int primaryColor = Color.parseColor("#d4d4d4");
        //分界线
        int line = Color.parseColor("#b5b5b5");
        //左右按钮颜色
        int titleColor = Color.parseColor("#0894ec");
        //主要文本颜色
        int textColor = Color.parseColor("#3d4145");
        //左按钮显示与否
        boolean leftButtonShow = leftButtonClick != null;

        //设置Window属性
        Window window = confirmDialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.CENTER;
        attributes.alpha = 0.9f;
        window.setAttributes(attributes);
        //设置边界和背景
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(primaryColor);
        drawable.setCornerRadius(10);
        drawable.setStroke(5, primaryColor);
        window.setBackgroundDrawable(drawable);
        //线性布局
        LinearLayout layout = new LinearLayout(getCurrentActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        //标题
        TextView titleText = new TextView(getCurrentActivity());
        titleText.setText(title);
        titleText.setTextSize(16);
        titleText.setTextColor(textColor);
        titleText.getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = 30;
        layout.addView(titleText, layoutParams);
        //提示文本
        TextView tips = new TextView(getCurrentActivity());
        tips.setText(tip);
        tips.setTextColor(textColor);
        tips.setTextSize(16);
        // A 650px minimum width keeps short messages from producing a very narrow dialog.
        tips.setMinWidth(650);
        tips.setGravity(Gravity.CENTER);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = 30;
        layoutParams.leftMargin = 40;
        layoutParams.rightMargin = 40;
        layoutParams.bottomMargin = 30;
        layout.addView(tips, layoutParams);
        //分界线
        TextView hBar = new TextView(getCurrentActivity());
        hBar.setGravity(Gravity.CENTER);
        hBar.setTextColor(line);
        GradientDrawable hBarGradientDrawable = new GradientDrawable();
        hBarGradientDrawable.setColor(line);
        hBarGradientDrawable.setStroke(1, line);
        hBar.setBackground(hBarGradientDrawable);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                2);
        layoutParams.gravity = Gravity.CENTER;
        layout.addView(hBar, layoutParams);
        //按钮布局
        LinearLayout buttonLayout = new LinearLayout(getCurrentActivity());
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);
        if (leftButtonShow) {
            TextView leftButtonText = new TextView(getCurrentActivity());
            leftButtonText.setText(leftButton);
            leftButtonText.setGravity(Gravity.CENTER);
            leftButtonText.setTextColor(titleColor);
            leftButtonText.setTextSize(16);
            leftButtonText.setOnClickListener(leftButtonClick);
            layoutParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each button gets zero width and weight 1, so two buttons split the row equally and a
            // single right button takes the whole row.
            layoutParams.weight = 1;
            buttonLayout.addView(leftButtonText, layoutParams);
        }
        TextView rightButtonText = new TextView(getCurrentActivity());
        rightButtonText.setText(rightButton);
        rightButtonText.setGravity(Gravity.CENTER);
        rightButtonText.setTextColor(titleColor);
        rightButtonText.setTextSize(16);
        rightButtonText.setOnClickListener(rightButtonClick);
        layoutParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        buttonLayout.addView(rightButtonText, layoutParams);

        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = 30;
        layoutParams.bottomMargin = 30;
        layout.addView(buttonLayout, layoutParams);

        confirmDialog.setContentView(layout);
        confirmDialog.show();
    }

    /**
     * Safe to call when no dialog is showing; clearing the field lets showConfirmDialog tell that
     * no dialog is open.
     */
    public static void dismissConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * The Handler receives one MSG_IMAGE_LOADED message whose obj is the Bitmap, or null when the
     * url is null or empty; it is delivered on the Handler's own thread.
     */
    public static void loadImage(final String url, Handler handler) {
        Bitmap bm = null;
        if (url == null || url.isEmpty()) {
            Message msg = new Message();
            msg.what = MSG_IMAGE_LOADED;
            msg.obj = null;
            handler.sendMessage(msg);
            return;
        }
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        final String cachePath = getCurrentActivity().getFilesDir() +
                File.separator +
                fileName;
        File cacheFile = new File(cachePath);
        if (cacheFile.exists()) {
            // A cache hit is decoded on the calling thread; if the file exists but cannot be
            // decoded, bm stays null and the image is downloaded again.
            bm = BitmapFactory.decodeFile(cacheFile.getPath());
        }
        if (bm == null) {
            //缓存中无图片，从服务器中获取
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL imageUrl = new URL(url);
                        HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
                        // Only the connect timeout is set to 6 seconds; the read uses the
                        // connection's default timeout.
                        connection.setConnectTimeout(6000);
                        connection.setDoInput(true);
                        connection.setUseCaches(false);
                        InputStream is = connection.getInputStream();
                        Bitmap bm = BitmapFactory.decodeStream(is);
                        is.close();
                        //存到缓存
                        FileOutputStream fos = new FileOutputStream(cachePath);
                        // Re-encodes the decoded image as PNG (the 100 quality is ignored for
                        // lossless PNG), so the cached file may differ in format from the
                        // downloaded bytes.
                        bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();
                        Message msg = new Message();
                        msg.what = MSG_IMAGE_LOADED;
                        msg.obj = bm;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        // On any exception the stack trace is printed and no message is sent, so
                        // the handler gets nothing for that request.
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            Message msg = new Message();
            msg.what = MSG_IMAGE_LOADED;
            msg.obj = bm;
            handler.sendMessage(msg);
        }
    }

    /**
     * Each prefix is stored Base64-encoded and decoded before comparing; an empty array returns
     * false, and the first matching prefix ends the loop.
     */
    public static boolean startsWithAny(String str, String[] prefixes) {
        for (String prefix : prefixes) {
            if (str.startsWith(base64Decode(prefix))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取下载存放目录
     */
    public static File getDownloadDir() {
        // App-specific external storage under "mypass_file"; getExternalFilesDir returns null when
        // shared storage is not available.
        return getCurrentActivity().getExternalFilesDir("mypass_file");
    }

    /**
     * Before Android O the install intent starts at once; on O and later it also needs the
     * unknown-sources permission or the saved flag, and otherwise asks the user through a confirm
     * dialog.
     */
    public static void installApk(final Context context, final File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (context.getPackageManager().canRequestPackageInstalls() || installPermissionGranted) {
                context.startActivity(buildInstallIntent(context, file));
                return;
            }
            showConfirmDialog(
                    LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_TIP),
                    LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_TIP_INSTALL_FAILED),
                    LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_SETTING),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the system unknown-sources screen for this package only; the
                            // flag is set and saved as "true" as soon as the screen is opened,
                            // whatever the user chooses there.
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + context.getPackageName()));
                            context.startActivity(intent);
                            installPermissionGranted = true;
                            savePreference(context, INSTALL_PERMISSION_KEY, installPermissionGranted + "");
                        }
                    },
                    LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_RETRY),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry closes the dialog and re-runs the whole check, so the dialog
                            // reappears while the permission is still missing and the flag is
                            // still false.
                            dismissConfirmDialog();
                            installApk(context, file);
                        }
                    });
        } else {
            context.startActivity(buildInstallIntent(context, file));
        }
    }

    private static Intent buildInstallIntent(Context context, File file) {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent be started from a Context that is not an Activity.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Uri fileUri = NativeFileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileProvider",
                    file);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setDataAndType(fileUri,
                    "application/vnd.android.package-archive");
        } else {
            installIntent.setDataAndType(fileToUri(file),
                    "application/vnd.android.package-archive");
        }
        return installIntent;
    }

    private static Uri fileToUri(File file) {
        try {
            // Runs chmod 644 so the file is readable by other processes before it is handed out as
            // a plain file Uri; the process is started but not waited for, and an IOException from
            // starting it is ignored.
            String[] command = {"chmod", "644", file.toString()};
            new ProcessBuilder(command).start();
        } catch (IOException e) {
        }
        return Uri.fromFile(file);
    }

    /**
     * 判断软件包是否已经安装
     * @param packageName 软件包名
     */
    public static boolean isPackageInstalled(String packageName) {
        // Scans the installed-package list through findInstalledPackage, so the answer depends on
        // which packages the package manager reports as visible.
        return findInstalledPackage(packageName) != null;
    }

    public static boolean isUpdateAvailable(String packageName, int newVersion) {
        PackageInfo packageInfo = findInstalledPackage(packageName);
        // False when the package is not installed; for example installed versionCode 12 with
        // newVersion 13 gives true, and 13 with 13 gives false.
        return packageInfo != null && packageInfo.versionCode < newVersion;
    }

    private static PackageInfo findInstalledPackage(String packageName) {
        PackageManager packageManager = getCurrentActivity().getPackageManager();
        // Flag 0 returns basic package info only, and the list is searched linearly with the first
        // exact name match returned.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                if (pinfo.get(i).packageName.equals(packageName)) {
                    return pinfo.get(i);
                }
            }
        }
        return null;
    }

    public static void launchApp(String packageName) {
        // getLaunchIntentForPackage returns null when the package has no launchable activity.
        Intent mainIntent = getCurrentActivity().getPackageManager().getLaunchIntentForPackage(packageName);
        getCurrentActivity().startActivity(mainIntent);
    }
    /**
     * get请求
     * @param url 网址
     * @param params 参数
     * @param charSet 参数编码
     * @param callback 请求回调
     */
    public static void httpGet(final String url, final Map<String,String> params,
                               final String charSet, final ResponseCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection;
                // Builds "url?key=value&..." with values URL-encoded by Uri.encode and keys left
                // as given; for example {q: "a b"} gives "url?q=a%20b&".
                StringBuffer paramsBuffer = new StringBuffer(url);
                paramsBuffer.append("?");
                if (params != null) {
                    for (Map.Entry<String, String> next : params.entrySet()) {
                        paramsBuffer.append(next.getKey());
                        paramsBuffer.append("=");
                        paramsBuffer.append(Uri.encode(next.getValue()));
                        paramsBuffer.append("&");
                    }
                }

                // Removes the trailing "&"; with null or empty params the buffer is "url?" and the
                // "?" is removed instead, leaving the bare url.
                paramsBuffer.deleteCharAt(paramsBuffer.length() - 1);
                // With a null callback the URL is built but no request is made.
                if (callback != null) {
                    try {
                        URL httpUrl = new URL(paramsBuffer.toString());
                        connection = (HttpURLConnection) httpUrl.openConnection();
                        //连接超时为3秒
                        connection.setConnectTimeout(3000);
                        //设置为可输入
                        connection.setDoInput(true);
                        connection.setUseCaches(false);
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Charset", charSet);
                        //连接
                        connection.connect();
                        //读响应
                        if (connection.getResponseCode() == 200) {
                            readResponse(charSet, callback, connection);
                            return;
                        }
                        throw new IOException("Response Code:" + connection.getResponseCode());
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyFailure(callback, e);
                    }
                }
            }
        }).start();
    }
    /**
     * post请求
     * @param url 网址
     * @param params 参数
     * @param charSet 参数编码
     * @param callback 请求回调
     */
    public static void httpPost(final String url, final Map<String,String> params,
                                final String charSet, final ResponseCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Form-style body "k1=v1&k2=v2" with values written as given, not URL-encoded;
                // with null or empty params the body is empty.
                StringBuffer paramsBuffer = new StringBuffer();
                //把参数转成字符串
                if (params != null && !params.isEmpty()) {
                    for (Map.Entry<String, String> next : params.entrySet()) {
                        paramsBuffer.append(next.getKey());
                        paramsBuffer.append("=");
                        paramsBuffer.append(next.getValue());
                        paramsBuffer.append("&");
                    }
                    paramsBuffer.deleteCharAt(paramsBuffer.length() - 1);
                }
                if (callback != null) {
                    try {
                        URL httpUrl = new URL(url);
                        HttpURLConnection connection = (HttpURLConnection) httpUrl.openConnection();
                        //连接超时为3秒
                        connection.setConnectTimeout(3000);
                        connection.setDoOutput(true);
                        //设置为可输入
                        connection.setDoInput(true);
                        connection.setUseCaches(false);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Charset", charSet);
                        // The body is encoded in charSet, the same name sent in the "Charset"
                        // header and later used to decode the response.
                        byte[] bytes = paramsBuffer.toString().getBytes(charSet);
                        //连接输出流
                        OutputStream os = connection.getOutputStream();
                        os.write(bytes);
                        os.flush();
                        os.close();
                        //读响应
                        if (connection.getResponseCode() == 200) {
                            readResponse(charSet, callback, connection);
                        } else {
                            throw new IOException("Response Code:" + connection.getResponseCode());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyFailure(callback, e);
                    }
                }

            }
        }).start();
    }

    /**
     * The callback receives e.toString(), the exception class name followed by its message, on the
     * worker thread.
     */
    private static void notifyFailure(ResponseCallback callback, Exception e){
        callback.onFailure(e.toString());
    }

    /**
     * Collects the whole body in 1024-byte chunks before decoding it once with charSet, so a
     * multi-byte character split across two chunks still decodes correctly.
     */
    private static void readResponse(String charSet, ResponseCallback callback, HttpURLConnection connection) throws IOException {
        InputStream is = connection.getInputStream();
        //缓冲区
        ByteArrayOutputStream bos=new ByteArrayOutputStream();
        byte[] bytes = new byte[1024];
        int len;
        if (is != null) {
            while ((len = is.read(bytes)) != -1) {
                bos.write(bytes, 0, len);
            }
            is.close();
            connection.disconnect();
            // onSuccess runs on the worker thread that made the request, not on the main thread.
            callback.onSuccess(new String(bos.toByteArray(), charSet));
        }
    }

    /**
     * 缩放图片
     */
    public static Bitmap scaleBitmap(float wDp, float hDp, Bitmap origin) {
        // Target size is dp times scaledDensity, which includes the user's font scale; for example
        // 100x50 at scaledDensity 2 gives 200x100 pixels, so a 400x400 source is scaled by 0.5 and
        // 0.25.
        DisplayMetrics dm = getCurrentActivity().getResources().getDisplayMetrics();
        //图片宽度
        float w = wDp * dm.scaledDensity;
        //图片高度
        float h = hDp * dm.scaledDensity;
        Matrix matrix = new Matrix();
        matrix.postScale(w / origin.getWidth(), h / origin.getHeight());
        // Scales width and height independently, so the aspect ratio follows the requested size;
        // the final true enables bilinear filtering.
        return Bitmap.createBitmap(origin, 0, 0,
                origin.getWidth(), origin.getHeight(), matrix, true);
    }

    public  static int getStatusBarHeight(Context context) {
        int statusHeight = 0;
        // Looks up the platform's "status_bar_height" dimension resource; when it is not found the
        // id is 0 and the method returns 0.
        int resourceId = context.getResources().getIdentifier(
                "status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            statusHeight = context.getResources()
                    .getDimensionPixelSize(resourceId);
        }
        return statusHeight;
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = null;
        // Returns -1 if reading the display metrics throws; otherwise the width in pixels.
        int screenWidth = -1;
        try {
            dm = context.getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenWidth;
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = null;
        // Returns -1 if reading the display metrics throws; otherwise the height in pixels.
        int screenHeight = -1;
        try {
            dm = context.getResources().getDisplayMetrics();
            screenHeight = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenHeight;
    }

    //***************方法定义***************


    //***************内部类***************
    /**
     * 请求回调
     */
    public interface ResponseCallback {
        /**
         * Receives the full response body decoded with the request's charSet, only for status 200.
         */
        void onSuccess(String result);
        /**
         * Receives the exception's toString text for connection errors, read errors and non-200
         * status codes.
         */
        void onFailure(String err);

    }

}
