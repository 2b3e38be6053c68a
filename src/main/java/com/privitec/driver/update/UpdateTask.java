/*
 * Checks a server for a newer build of this app and, if the user agrees, downloads, verifies and
 * installs it. execute needs a network connection and then runs WorkTask, which posts the app id
 * and current version name and parses the reply into a Result. A code other than 200, or any
 * status but "1", finishes the calling Activity and opens MainActivity. When an update exists, a
 * dialog shows its version and notes, and its confirm button starts DowloadTask with the given
 * URL. DowloadTask saves the file to the public Downloads folder, keeps it only if its package
 * name and signature set match the installed app, and hands it to the system installer. The
 * Context passed in is cast to Activity in several places, so it has to be one.
 */
package com.privitec.driver.update;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.privitec.driver.R;
import com.privitec.driver.ui.activity.MainActivity;
import com.privitec.driver.ui.utils.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 检测升级任务
 *
 * */
public class UpdateTask {

    //JSON格式
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * 启动更新任务
     *
     * */
    public void execute(Context context){
        //判断是否有网络
        if (isNetworkConnected(context)) {
            WorkTask workTask = new WorkTask(context);
            workTask.execute();
        }else{
            // On this path only the dialog is shown: the calling Activity stays open and
            // MainActivity is not started.
            new SweetAlertDialog(context,SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("系统提示")
                    .setContentText("系统提示:手机网络连接失败，请打开网络")
                    .show();
        }
    }

    /**
     * 检查网络是否可用
     * */
    private boolean isNetworkConnected(Context context) {
        // Stays false for a null context, or when no network is at once active, available and
        // connected.
        boolean connect = false;
        if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isAvailable() && info.isConnected()) {
                connect = true;
            }
        }
        return connect;
    }

    /**
     * 请求权限
     * */
    private void requestPermission(Context context) {
        // Storage permissions are granted at run time only from API 23, so below that nothing is
        // asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request returns at once without waiting for the user; the answer goes to the
            // Activity's permission callback under request code 0, not back to this class.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                //请求权限
                ActivityCompat.requestPermissions((Activity)context,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},0);
            }
        }
    }

    /**
     * 任务
     *
     * */
    private class WorkTask extends AsyncTask<Void, Void, Result>{

        /**
         * The Activity that started the check, used for dialogs, resources and the app id, and
         * finished when no update is offered.
         */
        private Context context;

        /**
         * Shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        private SweetAlertDialog dialog;

        private WorkTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //显示进度条
            dialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
            dialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            dialog.setContentText("版本更新");
            // Not cancelable, so the user cannot leave before the check ends.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Result doInBackground(Void... params) {
            Result result;
            try {
                //获取版本信息
                OkHttpClient okHttpClient = new OkHttpClient();
                JSONObject jsonObject = new JSONObject();
                // The body is {"appid": process name, "version": version name}; Util gives "" for
                // the version if the package info could not be loaded.
                jsonObject.put("appid", context.getApplicationInfo().processName);
                jsonObject.put("version", Util.getVersionName());
                RequestBody body = RequestBody.create(JSON, jsonObject.toJSONString());
                // The endpoint comes from the apk_version_url string resource, and execute()
                // blocks this worker thread until the reply arrives.
                Request request = new Request.Builder().url(context.getString(R.string.apk_version_url)).post(body).build();
                Response response = okHttpClient.newCall(request).execute();
                // string() reads the whole body into memory and closes it.
                String data = response.body().string();
                Log.d("updateTask", data);
                JSONObject.parse(data);
                // A reply that is not valid JSON throws here or on the line above and ends in the
                // catch below.
                result = JSONObject.parseObject(data, Result.class);
            }catch (Exception e){
                //获取异常
                Log.e("版本更新失败",Log.getStackTraceString(e));
                // Network, I/O and parse failures all become code 0 with the exception message, so
                // they reach onPostExecute as a result rather than as an exception.
                result = new Result();
                result.setCode(0);
                result.setMsg(e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);

            //去掉进度条
            dialog.dismiss();

            //没有获取到版本号
            if(result.getCode() != 200){
                // Only 200 counts as a successful check, so the code 0 set by the catch above also
                // lands here.
                new SweetAlertDialog(context,SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("版本更新失败")
                        .setContentText("版本更新失败:"+result.getMsg())
                        .show();
                ((Activity)context).finish();
                // The check is abandoned: the calling Activity is finished and MainActivity
                // opened, so the app carries on with the installed build.
                context.startActivity(new Intent(context, MainActivity.class));
                return;
            }

            //如果有更新
            if(result.getData() != null && "1".equals(result.getData().getStatus())){
                //请求权限
                requestPermission(context);
                // Reached only for non-null data with status "1". The permission request above
                // does not wait, so this dialog can appear while the system prompt is still open.
                try {
                    Result.Version version = result.getData();
                    String versionName = version.getVersion();
                    String note        = version.getNote();
                    // Final so the confirm listener's anonymous class can capture it.
                    final String url         = version.getUrl();
                    // The two-character sequence backslash-n in the note becomes a real line
                    // break, so "fix A\nfix B" sent with an escaped backslash shows as two lines.
                    // A null note throws here and is handled by the catch below.
                    SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("版本更新内容")
                            .setContentText("版本升级"+versionName+"\n"+note.replaceAll("\\\\n","\n"))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    //开启异步线程下载apk
                                    DowloadTask task = new DowloadTask(context);
                                    // The listener runs on the UI thread, and the download itself
                                    // runs in DowloadTask's background step.
                                    task.execute(url);
                                    //关闭窗口
                                    sweetAlertDialog.dismissWithAnimation();
                                }
                            });
                    dialog.show();
                } catch (Exception e) {
                    // A failure while building the dialog shows an error and, unlike the other
                    // paths, leaves the calling Activity open.
                    Log.e("版本更新失败",Log.getStackTraceString(e));
                    new SweetAlertDialog(context,SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("版本更新失败")
                            .setContentText(e.getMessage())
                            .show();
                }
            }else{
                ((Activity)context).finish();
                // No update is offered (missing data or a status other than "1"), so the app
                // continues into MainActivity.
                context.startActivity(new Intent(context, MainActivity.class));
            }
        }
    }

    /**
     * 下载任务
     *
     * */
    private class DowloadTask extends AsyncTask<String,String,Result>{

        /**
         * Same Activity as in WorkTask, needed for dialogs, the package manager and starting the
         * installer.
         */
        private Context context;


        /**
         * Progress dialog whose text onProgressUpdate rewrites as "done/total MB".
         */
        private SweetAlertDialog dialog;

        private DowloadTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new SweetAlertDialog(context,SweetAlertDialog.PROGRESS_TYPE);
            dialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            dialog.setTitleText("版本更新");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Result doInBackground(String... params) {
            // Only failures set code 0. Success keeps whatever code a new Result starts with, and
            // onPostExecute requires that to be 1.
            Result result = new Result();
            try {
                //下载
                File file = getFileFromServer(params[0]);
                // A null file (storage not mounted) skips the check and is reported later. A file
                // whose package name or signers differ from the installed app is deleted before
                // anything can install it.
                if (file != null && !hasAppSignature(file)) {
                    file.delete();
                    result.setCode(0);
                    result.setMsg("下载新版本失败");
                } else {
                    result.setFile(file);
                }
            }catch (Exception e){
                Log.e("版本更新失败",Log.getStackTraceString(e));
                result.setCode(0);
                result.setMsg(e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            dialog.dismiss();

            //下载成功
            if(result.getCode() == 1){
                // Success needs code 1 and a non-null file; a null file here means external
                // storage was not mounted.
                File file = result.getFile();
                if(file == null){
                    new SweetAlertDialog(context,SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("版本更新失败")
                            .setContentText("下载新版本失败")
                            .show();
                }else{
                    //安装
                    installApk(file);
                }
            }else{
                new SweetAlertDialog(context,SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("版本更新失败")
                        .setContentText(result.getMsg())
                        .show();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // The values are byte counts as strings, so done then length "3145728" and "5242880"
            // show "3.00/5.00MB".
            dialog.setContentText(mb(values[0])+"/"+mb(values[1])+"MB");
        }

        private boolean hasAppSignature(File file) {
            PackageManager pm = context.getPackageManager();
            // Reads the package name and signing certificates from the archive without installing
            // it; null means the file is not a parseable package.
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            try {
                PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                if (installed.signatures == null || installed.signatures.length == 0) {
                    return false;
                }
                // Compared as sets, so order and duplicates do not matter, but the archive must
                // carry exactly the installed signers, no more and no fewer.
                return new HashSet<Signature>(Arrays.asList(installed.signatures))
                        .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
            } catch (PackageManager.NameNotFoundException e) {
                // If the app cannot find its own package, the result counts as no match and the
                // caller deletes the file.
                return false;
            }
        }

        private String mb(String d){
            BigDecimal bigDecimal = new BigDecimal(d);
            // Divides bytes by 1048576 to two decimals, rounding half up, so 1572864 bytes gives
            // "1.50".
            return bigDecimal.divide(new BigDecimal(1024*1024),2,BigDecimal.ROUND_HALF_UP).toString();
        }

        /**
         * 从服务器下载文件
         *
         * */
        public File getFileFromServer(String path) throws Exception{
            String sdStatus = Environment.getExternalStorageState();
            // 检测sd是否可用
            if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                // Storage must be MEDIA_MOUNTED to write; otherwise null is returned instead of
                // throwing.
                return null;
            }
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            try {
                URL url = new URL(path);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Timeouts are in milliseconds: 5 s to connect and 10 s between reads. A timeout
                // throws out to doInBackground's catch.
                conn.setConnectTimeout(5 * 1000);
                conn.setReadTimeout(10 * 1000);
                // 获取到文件的大小
                int length = conn.getContentLength();
                // The file name is the text after the URL's last '/', so "a/b/driver.apk" gives
                // "driver.apk".
                File saveFile = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        path.substring(path.lastIndexOf("/") + 1));

                // 如果文件夹不存在，则新建文件夹
                File parent = saveFile.getParentFile();
                // The result of mkdirs is not checked; if the folder still does not exist, the
                // FileOutputStream below throws.
                if(!parent.exists()){
                    parent.mkdirs();
                }
                // The stream does not append, so an existing file of the same name is overwritten.
                bos = new BufferedOutputStream(new FileOutputStream(saveFile));
                bis = new BufferedInputStream(conn.getInputStream());
                byte[] buffer = new byte[1024 * 4];
                int len;
                // total counts bytes written so far. length is what getContentLength reported,
                // which is -1 when the server sends no length.
                int total=0;
                // Reads up to 4 KB per pass and publishes progress after every chunk.
                while ((len = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                    total+=len;
                    //获取当前下载量
                    publishProgress(String.valueOf(total),String.valueOf(length));
                }
                // Returned only after the input reached end of stream; the finally still closes
                // both streams.
                return saveFile;
            } finally {
                try {
                    // If the connection failed before a stream was assigned, close() on null
                    // throws and is only logged here, so the original exception still reaches
                    // doInBackground.
                    bis.close();
                } catch (Exception e) {
                    Log.e("下载新版本失败",Log.getStackTraceString(e));
                }
                try {
                    bos.close();
                } catch (Exception e) {
                    Log.e("下载新版本失败",Log.getStackTraceString(e));
                }
            }
        }

        /**
         * 安装apk
         * */
        protected void installApk(File file) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The file's folder must also fall under that provider's configured paths, or
                // getUriForFile throws IllegalArgumentException.
                Uri apkUri = FileProvider.getUriForFile(context, "com.privitec.driver.fileprovider", file);//在AndroidManifest中的android:authorities值
                // setFlags replaces all earlier flags, so the read grant has to be added after it,
                // as the next line does.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            // Opens the system installer; the update completes only if the user confirms there.
            context.startActivity(intent);
        }
    }
}
