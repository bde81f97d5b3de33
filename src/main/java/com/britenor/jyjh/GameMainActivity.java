/*
 * Launcher screen that decides which script assembly the game starts with and then hands over to
 * the Unity activity. onCreate prepares GameInfoManager, hides the system bars and builds the
 * main-thread handler. Once storage permission is already granted or has been answered, it posts
 * Msg_StartThread. The handler starts DownThread, which loads the bundled config and then a
 * locally saved one. It either launches directly or fetches the remote config and downloads
 * Assembly-CSharp.dll when its dll_version differs. The worker touches no UI itself; each outcome
 * is posted back as a message, so the handler is where the Unity activity starts or the retry
 * dialog appears.
 */
package com.britenor.jyjh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.britenor.tools.ClientConfig;
import com.britenor.tools.GameInfoManager;
import com.britenor.tools.LSHttpHelper;
import com.cs.jy.guopan.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Objects;

public class GameMainActivity extends Activity {
    /**
     * Message codes posted to handler. Msg_StartThread starts the update worker, Msg_Launcher
     * opens the Unity activity, and the two error codes show the same network-error dialog.
     */
    private static final int Msg_StartThread = 1000;
    private static final int Msg_Launcher = 1001;
    private static final int Msg_clientConfError = 1002;
    private static final int Msg_codeError = 1003;
    private static final int Msg_replaceApk = 1004;
    /**
     * Static so that DownThread can post to it from its background thread. SetHandler rebuilds it
     * in each onCreate, and it must exist before SendMessage is called.
     */
    protected static Handler handler;
    /**
     * Passed to LSHttpHelper.ShowAlertDialog from the handler as the dialog's activity.
     */
    private static Activity mainActivity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_main);
        mainActivity = this;

        // GameInfoManager is initialised with the app's external files directory before the worker
        // reads any attribute from it.
        GameInfoManager.Init(getBaseContext().getExternalFilesDir("").getPath());
        hideBottomUIMenu();
        // The handler must exist before the permission branch, because the granted path posts
        // Msg_StartThread immediately.
        SetHandler();

        // Without storage permission, the worker starts from onRequestPermissionsResult instead,
        // so it starts once on either path.
        int permissionCheck = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            SendMessage(Msg_StartThread);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults lines up index by index with permissions; the results are only logged here.
        for(int i = 0; i < permissions.length; i++){
            Log.d("cmx",String.format("permission:%s result:%s",permissions[i],grantResults[i]));
        }

        // The worker starts whether or not the permission was granted.
        SendMessage(Msg_StartThread);
    }

    protected void hideBottomUIMenu(){
        // HONEYCOMB is API 11 and KITKAT is API 19. API 12 to 18 only hides the navigation bar.
        // API 19 and later also hide the status bar and use sticky immersive mode, so bars that
        // are swiped in hide again. API 11 and below change nothing.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    private void SetHandler(){
        // Bound to the main looper, so messages posted from DownThread run on the UI thread, where
        // starting activities and showing dialogs is allowed.
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case Msg_Launcher:{
                        // Opens the Unity activity with no transition animation and finishes this
                        // one, so Back does not return to the launcher screen.
                        Intent intent = new Intent(GameMainActivity.this, UnityPlayerActivity.class);
                        GameMainActivity.this.startActivity(intent);
                        GameMainActivity.this.overridePendingTransition(0, 0);
                        GameMainActivity.this.finish();
                        break;
                    }
                    // Both failure kinds show the same network-error dialog.
                    case Msg_codeError:
                    case Msg_clientConfError:
                    {
                        LSHttpHelper.ShowAlertDialog(mainActivity,"网络异常，请检查你的网络设置后，点击重试进行尝试连接");
                        break;
                    }
                    case Msg_StartThread:
                    {
                        // Each Msg_StartThread starts a new worker thread.
                        new DownThread().start();
                        break;
                    }

                }
            }
        };
    }

    /**
     * Returns false for a null or empty path instead of building a File from it.
     */
    private static boolean IsFileExist(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }
        return new File(filePath).exists();
    }

    /**
     * Copies in 1024-byte chunks until read reports the end of the stream. An IOException
     * propagates to the caller, and the finally block closes both streams.
     */
    private static boolean FileCopy(String sourcePath, String filePath) throws IOException {
        InputStream fosfrom = null;
        OutputStream fosto = null;
        try {
            fosfrom = new FileInputStream(sourcePath);
            fosto = new FileOutputStream(filePath);
            byte bt[] = new byte[1024];
            int c;
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }

            return true;
        } finally {
            fosfrom.close();
            fosto.close();
        }
    }

    private boolean CompareAppVersion(String newVersion, String oldVersion) {
        if (newVersion.isEmpty()) {
            return false;
        }
        if (newVersion.equals(oldVersion)) {
            return true;
        }
        String[] newParts = newVersion.split("\\.");
        String[] oldParts = oldVersion.split("\\.");
        if (newParts.length < oldParts.length) {
            return false;
        }
        for (int i = 0; i < oldParts.length; i++) {
            if (Integer.parseInt(newParts[i]) > Integer.parseInt(oldParts[i])) {
                return true;
            }
        }
        return true;
    }

    /**
     * Runs the config load and the script-update check off the main thread; its only outcome is
     * the message it posts back through SendMessage.
     */
    class DownThread extends Thread{
        private void CheckCode(){
            //检测本地是否有新bd
            String localDllPath = GameInfoManager.GetAttribute("code_local");
            // Looks for a replacement Assembly-CSharp.dll at the path in the code_local attribute;
            // when none is present, the files-directory copy is left as it is.
            File localDllFile = new File(localDllPath);
            if(!localDllFile.exists()){
                return;
            }

             //拷贝dll
            String codePath = getFilesDir().getPath() + "/Assembly-CSharp.dll";
            try {
                // The copy overwrites the files-directory Assembly-CSharp.dll, the same target the
                // download writes. The source is deleted only after the copy returns true, so it
                // is applied once, and a failed copy leaves it in place.
                if(GameMainActivity.FileCopy(localDllPath,codePath)){
                    //删除
                    Log.i("cmx","use local Assembly-CSharp.dll");
                    localDllFile.delete();
                }

            } catch (IOException e) {
                // A copy failure is only logged; the launch still goes ahead with whatever dll is
                // already in the files directory.
                e.printStackTrace();
            }

        }

        @Override
        public void run() {
            try{
                Context context = GameMainActivity.this.getBaseContext();
                PackageManager pm=context.getPackageManager();
                pm.getPackageInfo(context.getPackageName(), 0);

                //本地的client config，这里不使用文件，直接用字符串
                String configStr = GameMainActivity.this.GetAssetsString("clientConfig.json");
                // The bundled asset is loaded first as the base config; GetAssetsString returns an
                // empty string if the asset cannot be read.
                GameInfoManager.LoadClientConfigLocal(configStr);
                Log.i("cmx","load local config:" + configStr.isEmpty());

                //覆盖本地的client config
                String clientConfigLocalPath = GameInfoManager.GetAttribute("client_config_local");
                // A config file saved on the device, at the path in client_config_local, is loaded
                // second, after the bundled one.
                if(IsFileExist(clientConfigLocalPath)){
                    //如果存在，读取覆盖
                    String s = GameMainActivity.this.GetFileString(clientConfigLocalPath);
                    GameInfoManager.LoadClientConfigLocal(s);
                    Log.i("cmx","load client config" + s.isEmpty() + ": " + clientConfigLocalPath);
                }

                //如果不使用更新，直接启动
                if(!GameInfoManager.GetAttributeBool("use_update")){
                    // With use_update off, no network call is made; only a dll placed at
                    // code_local is applied before launching.
                    Log.i("cmx","not use update Launch Games");
                    //检测本地是否有新bddll
                    CheckCode();
                    SendMessage(Msg_Launcher);
                    return;
                }

                Log.i("cmx","");
                String clientConfigUrl = GameInfoManager.GetAttribute("client_config_url");
                // An empty response counts as a failed fetch and shows the network-error dialog
                // instead of launching.
                String clientConfigContent = LSHttpHelper.OkHttpGetString(clientConfigUrl);
                Log.i("cmxi","clientConfig.json : " +clientConfigContent);
                if(clientConfigContent.equals("")){
                    Log.e("cmx","load clientConfig fail");
                    SendMessage(Msg_clientConfError);
                    return;
                }

                //加载远端端的client config
                ClientConfig clientConfig = GameInfoManager.LoadClientConfigRemote(clientConfigContent);

                // Versions are compared only for equality, so any remote dll_version that differs
                // from the local one triggers a download, and equal values launch with the current
                // dll.
                long localDllVersion = GameInfoManager.GetAttributeLong("dll_version");
                long remoteDllVersion = clientConfig.dll_version;
                if(localDllVersion == remoteDllVersion){
                    SendMessage(Msg_Launcher);
                    return;
                }

                String codeURL = GameInfoManager.GetAttribute("code_url");
                Log.i("cmx","code url:" + codeURL);
                Log.i("cmx","url:" + getFilesDir().getParent());
                // Downloads the script into the files directory as Assembly-CSharp.dll, the same
                // file CheckCode writes.
                int result = LSHttpHelper.OkHttpGetFile(codeURL,getFilesDir().getPath(),"Assembly-CSharp.dll");

                //更新成功
                if(result == LSHttpHelper.LSHttpSuccess){
                    // The new version is recorded and saved only after a successful download.
                    // After a failed download the two versions still differ, so the next start
                    // downloads again.
                    GameInfoManager.SetAttributeForSave("dll_version",Long.toString(remoteDllVersion));

                    //保存设置
                    GameInfoManager.SaveClientConfig();
                    Log.i("cmx","Launch unity app");
                    SendMessage(Msg_Launcher);
                }else if(result == LSHttpHelper.LSHttpError){
                    Log.e("cmx","load script dll fail");
                    SendMessage(Msg_codeError);
                }

            }catch (Exception e){
                e.printStackTrace();
                // Any exception in the worker, including one from parsing or a network call, ends
                // in the network-error dialog rather than a launch.
                SendMessage(Msg_clientConfError);
            }
        }
    }

    private void SendMessage(int index){
        // Posts to the static main-thread handler and can be called from any thread once
        // SetHandler has run.
        handler.sendMessage(handler.obtainMessage(index));
    }

    public String GetAssetsString(String assets) {
        // Lines are appended without separators, so the result is the asset's text with its line
        // breaks removed. On a read error, the text read so far is returned, which may be empty.
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            InputStream in = getAssets().open(assets);
            InputStreamReader inputReader = new InputStreamReader(in);
            BufferedReader bufReader = new BufferedReader(inputReader);
            while ((line = bufReader.readLine()) != null)
                sb.append(line);
            inputReader.close();
            in.close();
        } catch (Exception e) {
            Log.e("cmx","read assets" + assets + "error");
        }

        return sb.toString();
    }

    public String GetFileString(String filePath){
        Log.d("cmx","fileName:" + filePath);
        File targetFile = new File(filePath);
        Log.d("cmx","file:" + targetFile);
        // A missing file yields an empty string rather than an exception.
        if(!targetFile.exists()){
            Log.d("cmx","file:" + filePath + "not exsits ");
            return "";
        }

        StringBuffer sb = new StringBuffer();
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try
        {
            fis = new FileInputStream(filePath);
            // 从InputStream当中读取进来
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            // Objects.toString turns the null that readLine returns for an empty file into an
            // empty string.
            sb.append(Objects.toString(br.readLine(), ""));
            String line = null;
            // As in GetAssetsString, the lines are joined with no separators.
            while((line=br.readLine())!=null)
            {
                //逐行读取，并且拼接数据
                sb.append(line);
            }
            br.close();
            isr.close();
            fis.close();
        }catch (Exception e)
        {
            e.printStackTrace();
        }finally {
            // Closes whichever streams were opened, which covers the exception path where the
            // closes above are skipped.
            try
            {
                if(br!=null)
                {
                    //关闭流
                    br.close();
                }
                if(isr!=null)
                {
                    isr.close();
                }
                if(fis!=null)
                {
                    fis.close();
                }
            }catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this new intent instead of the one that
        // started the activity.
        setIntent(intent);
        Log.d("cmx", "MainActivity  onNewIntent");
    }

    /**
     * This override and the remaining lifecycle, memory, configuration and key overrides only
     * delegate to Activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

}
