/*
 * Holds the map updater's process-wide settings and file operations in one lazily created
 * singleton that mirrors the navigation data from an external storage root into the unit's own
 * navigation folder. SetExtSdRoot must run first: it fixes the root and application path, and Init
 * then loads defaults and overrides them from a UTF-16 key=value config file. Device id, model and
 * map version are read from pinfo.txt and the first line of package.lst and cached in fields.
 * MapStatus compares the two package.lst files and the key files to choose the state that
 * CopyMapToAVN, InstallLicense and CopyDeviceInfoToSD act on. WriteLog appends every step to a log
 * file whose name is fixed each time InitLog runs.
 */
package com.prileren.mapupdater;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Progress of a copy is kept in m_file's counters, which CopyMapToAVN resets, while m_finish flags
 * when the whole update is done.
 */
public class MyUtility {
    /**
     * Shared by every caller through getInstance; the constructor is the implicit one, so fields
     * start at the defaults below until Init runs.
     */
    private static MyUtility uniqueInstance = null;
    /**
     * Static and reset again by InitLog, so the log folder stays fixed even if the external root
     * changes.
     */
    private static String m_logDirPath = "/sdcard/mapupdater/Log";
    /**
     * Empty until InitLog builds it; WriteLog appends to whatever path this holds.
     */
    private static String m_logFileName = "";
    String TAG = "MyUtility";
    /**
     * True only when showmsg.txt exists in the application folder at Init time.
     */
    private Boolean m_showMsg = false;
    private Boolean m_finish = false;
    private Boolean m_adjust_font = true;
    private Boolean m_debugMode = false;
    private Boolean m_deleteDownloadFile = true;
    private Boolean m_onlineDownload = false;
    private Boolean m_canInstallKey = false;
    private Boolean m_canUpgradeSoftware = true;
    private String m_keyServer = "www.keyserver.example";
    private Boolean m_exitNavi = true; // using AIDL to exit navi
    private Boolean m_activationMode = false;
    private String m_activationCode = "";


    private String m_extSdRoot = "";
    /**
     * Placeholder until SetExtSdRoot sets it to the external root plus /mapupdater.
     */
    private String m_appPath = "d:/temp2/mapupdater";
    /**
     * Lazily filled by GetExtSdPolnavFolder; an empty value means it must be rebuilt.
     */
    private String m_extSdPolnavFolder ="";
    private String m_avnPolnavFolder = "/sdcard/Polnav6";
    private String m_usbPolnavPath = "Polnav6";
    private String m_naviApkName = "Polnav6";

    /**
     * Caches for device id, model and map version; empty means not yet read or not found, and
     * SetExtSdRoot does not clear them.
     */
    private String m_deviceId = "";
    private String m_modelName = "";
    private String m_sdMapVersion = "";

    private MyFile m_file = new MyFile();

    /**
     * Screen width and the font sizes chosen by SetWidthPixels; these defaults apply until it is
     * called.
     */
    private int m_widthPixels = 800;
    private int title_size = 40;
    private int text_size = 20;
    private int button_size = 24;
    private int version_size = 12;

    /**
     * Download progress values are only stored here through the setters and read back by getters.
     */
    private long m_downloadLength = 0;
    private long m_downloadTotalLength = 0;

    private String m_downloadFile = "";

    /**
     * Filled by FindApkFileAndVersion, which clears them all before each scan.
     */
    private String m_naviVersion = "";
    private String m_naviNewVersion = "";
    private String m_naviApkFile = "";
    private String m_mapUpdaterNewVersion = "";
    private String m_mapUpdaterApkFile = "";

    //////////////////////////////////////////////////////////////////////////////////////
    public static synchronized MyUtility getInstance() {
        // Synchronized lazy creation, so two threads calling at once still get one instance; only
        // the log is set up here, and the config is loaded later through SetExtSdRoot.
        if (null == uniqueInstance) {
            uniqueInstance = new MyUtility();
            uniqueInstance.InitLog();
       }
        return uniqueInstance;
    }

    /**
     * Order matters: hard defaults first, then the marker-folder override, then config values, so
     * the config file wins over both.
     */
    private void Init() {
        Log.d(TAG, "Init()");
        InitLog();

        m_adjust_font = true;
        m_debugMode = false;
        m_deleteDownloadFile = true;
        m_onlineDownload = false;

        // GetApplicationPath already points at the new root because SetExtSdRoot sets m_appPath
        // before it calls Init.
        m_showMsg = m_file.FileExists(GetApplicationPath() + "/showmsg.txt");

        m_avnPolnavFolder = "/sdcard/Polnav6";
        m_usbPolnavPath = "Polnav6";
        m_naviApkName = "Polnav6";
        m_canInstallKey = true;
        m_canUpgradeSoftware = true;
        m_exitNavi = true;

        // When /sdcard holds the marker folder, the folder and APK names switch to that name and
        // AIDL exit is turned off unless the config changes the folder or name.
        if (isLuxgen275()) {
            m_avnPolnavFolder = "/sdcard/Luxgen275";
            m_usbPolnavPath = "Luxgen275";
            m_naviApkName = "Luxgen275";
            m_canInstallKey = true;
            m_canUpgradeSoftware = true;
            m_exitNavi = false;
        }

        // GetAttribute returns "" for a missing file or key, so each check below keeps its default
        // when the config is absent.
        String conf = GetExtSdRoot()+"/mapupdater/mapupdater.cfg";
        WriteLog("config file="+conf);
        String value;

        value = GetAttribute(conf, "NAVI_PATH", "UTF-16");
        // Only a non-empty value replaces the folder; an empty or missing entry keeps the default.
        if (value.length()>0)
            m_avnPolnavFolder=value;

        value = GetAttribute(conf, "NAVI_APK_NAME", "UTF-16");
        if (value.length()>0)
            m_naviApkName=value;

        // Switches flip only on the exact text "0" or "1"; any other value, such as "yes", leaves
        // the default in place.
        if (GetAttribute(conf, "ADJUST_FONT", "UTF-16").equals("0"))
            m_adjust_font=false;

        if (GetAttribute(conf, "DEBUG_MODE", "UTF-16").equals("1"))
            m_debugMode=true;

        if (GetAttribute(conf, "DELETE_DOWNLOAD_FILE", "UTF-16").equals("0")) {
            m_deleteDownloadFile=false;
        }

        if (GetAttribute(conf, "AIDL_EXITNAVI", "UTF-16").equals("0"))
            m_exitNavi=false;

        if (GetAttribute(conf, "BTN_DOWNLOAD_VISIBLE", "UTF-16").equals("1"))
            m_onlineDownload=true;

        value = GetAttribute(conf, "BTN_LICNESE_VISIBLE", "UTF-16");
        if (value.equals("0"))
            m_canInstallKey=false;
        WriteLog("value of BTN_LICNESE_VISIBLE="+value);


        value = GetAttribute(conf, "BTN_SOFTWARE_VISIBLE", "UTF-16");
        if (value.equals("0"))
            m_canUpgradeSoftware=false;
        WriteLog("value of BTN_SOFTWARE_VISIBLE="+value);

        value = GetAttribute(conf, "SERVER", "UTF-16");
        if (value.length()>0) {

            m_keyServer=value;
        }

        // Any activation code entered earlier is dropped whenever the config is reloaded.
        m_activationCode="";
        if (GetAttribute(conf, "ACTIVATION_MODE", "UTF-16").equals("1"))
            m_activationMode=true;
        else
            m_activationMode=false;
        WriteLog("Activation Mode="+m_activationMode);

    }
    //////////////////////////////////////////////////////////////////////////////////////
    public Boolean ShowMsg() { return m_showMsg; }
    public String GetApplicationPath() {
        return m_appPath;
    }
    /**
     * A null argument is ignored entirely; an empty string still sets the root and application
     * path but skips Init, so the config is not read.
     */
    public void SetExtSdRoot(String extsd) {
        if (null != extsd) {
            m_extSdRoot = extsd;
            // Cleared so GetExtSdPolnavFolder rebuilds the path from the new root on its next
            // call.
            m_extSdPolnavFolder ="";
            m_appPath = extsd + "/mapupdater";
            if (!extsd.isEmpty()) {
                Init();
            }
            WriteLog("SetExtSdRoot()="+extsd);
        }
    }
    public String GetExtSdRoot() { return m_extSdRoot; }
    /**
     * File.listFiles returns null when the root does not exist or is not a directory; the
     * resulting NullPointerException is caught and reported as false, as is an empty directory.
     */
    public Boolean ExtSdExisted() {
        Boolean ans = true;
        File file = new File(GetExtSdRoot());
        try {
            File[] list = file.listFiles();
            if (list.length > 0) {
                ans = true;
            }else {
                ans = false;
            }
        }catch (NullPointerException ex) {
            ans = false;
        }
        return ans;
    }
    /**
     * Same test as ExtSdExisted for any folder: true only when the folder lists at least one
     * entry.
     */
    public Boolean FolderWithFiles(String folder) {
        Boolean ans = true;
        File file = new File(folder);
        try {
            File[] list = file.listFiles();
            if (list.length > 0) {
                ans = true;
            }else {
                ans = false;
            }
        }catch (NullPointerException ex) {
            ans = false;
        }
        return ans;
    }

    /**
     * Built once from the external root and m_usbPolnavPath, for example root /mnt/usb gives
     * /mnt/usb/Polnav6 with the default path; SetExtSdRoot clears it.
     */
    public String GetExtSdPolnavFolder() {
        if (m_extSdPolnavFolder.length()>0) {
            return m_extSdPolnavFolder;
        }
        m_extSdPolnavFolder = GetExtSdRoot()+"/"+m_usbPolnavPath;
        WriteLog("GetExtSdPolnavFolder()="+m_extSdPolnavFolder);
        return m_extSdPolnavFolder;
    }

    public String GetAvnPolnavFolder() {
        return m_avnPolnavFolder;
    }

    /**
     * Reads the DeviceID entry of pinfo.txt in the unit's folder; an empty result is not cached,
     * so a later call reads the file again.
     */
    public String GetDeviceId() {
        if (m_deviceId.length()>0) {
            return m_deviceId;
        }
        String fileName = GetAvnPolnavFolder()+"/"+"pinfo.txt";
        m_deviceId = GetAttribute(fileName, "DeviceID", "UTF-16");
        WriteLog("GetDeviceId()="+m_deviceId);
        return m_deviceId;
    }

    /**
     * The first line of package.lst is split on commas; field 0 is read as the model, field 1 as
     * the date and field 2 as the version, so "A,B,C" gives version C.
     */
    public String GetExtSdMapVersion() {
        if (m_sdMapVersion.length()>0) {
            return m_sdMapVersion;
        }
        String fileName = GetExtSdPolnavFolder()+"/"+"package.lst";
        String firstline = GetFirstLine(fileName, "UTF-8");

        String[] tokens = firstline.split(",");
        // A line with fewer than three fields leaves the version empty, and the file is read again
        // on the next call.
        if (tokens.length > 2) {
            m_sdMapVersion = tokens[2];
        }
        WriteLog("GetExtSdMapVersion()="+m_sdMapVersion);
        return m_sdMapVersion;
    }

    public String GetModelName() {
        if (m_modelName.length()>0) {
            return m_modelName;
        }
        String fileName = GetAvnPolnavFolder()+"/"+"package.lst";
        String firstline = GetFirstLine(fileName, "UTF-8");

        String[] tokens = firstline.split(",");
        // At least two fields are needed even though only the first is used, so a line without any
        // comma yields no model.
        if (tokens.length > 1) {
            m_modelName = tokens[0];
        }
        WriteLog("GetModelName()="+m_modelName);

        return m_modelName;
    }
    //////////////////////////////////////////////////////////////////////////////////////

    public int GetCopyingTotalCount() { return m_file.GetCopyingTotalCount();}
    /**
     * Progress getters pass straight through to m_file's counters, which CopyMapToAVN resets at
     * its start.
     */
    public int GetCopyingIndex() { return m_file.GetCopyingIndex(); }
    public String GetCopyingSrcFile() { return m_file.GetCopyingSrcFile(); }
    public String GetCopyingDstFile() { return m_file.GetCopyingDstFile(); }
    public int GetCopyingFileLen() { return m_file.GetCopyingFileLen(); }

    /**
     * Removes the unit's junction-view files that share a name prefix up to '@' with a file on the
     * external storage, so stale variants do not remain beside the new ones.
     */
    private Boolean DeleteOldJV() {
        Boolean ans = true;
        String jvFolder = "";
        List<String> mylist = new ArrayList<>();
        try {
            jvFolder = GetExtSdPolnavFolder()+"/Map/JunctionView";
            File dir = new File(jvFolder);
            File[] fileList = dir.listFiles();
            for (int i=0; i<fileList.length; i++) {
                if (fileList[i].isFile()) {
                    String jvFile = fileList[i].toString();
                    String[] tokens = jvFile.split("@");
                    if (tokens.length == 2) {
                        String newJvFile = tokens[0]+"@";
                        // The path before the last '/' is cut off so only the bare file-name
                        // prefix is kept for matching.
                        int idx = newJvFile.lastIndexOf("/");
                        String jvName = newJvFile.substring(idx+1);
                        mylist.add(jvName);
                        WriteLog("add jv file in mylist: "+jvName);
                    }
                }
            }

            jvFolder = GetAvnPolnavFolder()+"/Map/JunctionView";
            File avnDir = new File(jvFolder);
            fileList = avnDir.listFiles();

            for (int i=0; i<fileList.length; i++) {
                String jvFile = fileList[i].toString();
                String[] tokens = jvFile.split("@");
                if (tokens.length == 2) {
                    String avnJvName = tokens[0]+"@";
                    Boolean found = false;
                    for (String temp : mylist) {
                        // Matching is by substring against the unit's full path prefix, so
                        // "/x/JunctionView/abc@" matches the key "abc@" and that file is deleted.
                        if (avnJvName.indexOf(temp) >=0) {
                            found = true;
                            WriteLog("delete old jv file: "+jvFile);
                            m_file.DeleteFile(jvFile);
                        }
                    }
                    if (!found) {
                        WriteLog("no deleting jv file: "+jvFile);
                    }
                }
            }
        }catch (NullPointerException ex) {
            ans = false;
        }
        mylist.clear();
        return ans;
    }
    /**
     * The activation file is named after the device id inside the unit's Map folder; the code and
     * path go to m_file.MergeActivatioFile.
     */
    public Boolean WriteActivationCode(String actCode) {
        String actFile = GetAvnPolnavFolder()+"/Map/"+GetDeviceId()+".act";
        return m_file.MergeActivatioFile(actCode, actFile);
    }

    /**
     * The result is that of the folder copy alone; the key handling and clean-up steps that follow
     * do not change it.
     */
    public Boolean
             CopyMapToAVN(Boolean force) {
        Boolean ans = false;
        WriteLog("enter CopyMapToAVN()");
        // Counters and the finish flag are reset first so that anyone polling progress sees a
        // fresh copy and not the previous run.
        m_file.ResetCopyingCounters();
        SetMapUpdateFinish(false);
        String src;
        String dst;
        ans = true;

        final String addMap = "add_map.txt";
        src = GetExtSdPolnavFolder()+"/"+addMap;
        // In add_map mode package.lst is copied to package.add and then deleted on the external
        // storage, so the folder copy below carries package.add instead.
        if (m_file.FileExists(src)) {
            WriteLog("add_map mode");
            src = GetExtSdPolnavFolder()+"/"+"package.lst";
            dst = GetExtSdPolnavFolder()+"/"+"package.add";
            m_file.CopyFile(src, dst);
            m_file.DeleteFile(src);
        }

        // Old junction views are removed before the copy; run afterwards, the matching would also
        // delete the files just copied.
        DeleteOldJV();
        ans = m_file.CopyFolder(GetExtSdPolnavFolder(), GetAvnPolnavFolder());

        // In activation mode the entered code is written instead of the key file, and any key on
        // the external storage is not merged.
        if (ActivationMode()) {
            WriteActivationCode(m_activationCode);
        }else {
            // copy key to avn navi
            src = GetExtSdRoot()+"/key/"+GetDeviceId()+".key";
            dst = GetAvnPolnavFolder()+"/Map/"+GetDeviceId()+".key";
            if (m_file.FileExists(src)) {
                m_file.MergeFile(src, dst);
            }
        }

        // remove key folder from sdcard, if it exists
        src = GetExtSdRoot()+"/key";
        if (m_file.DirectoryExists(src)) {
            m_file.DeleteDirectory(src);
        }

        // remove carinfo folder from sdcard
        src = GetExtSdRoot()+"/carinfo";
        if (m_file.DirectoryExists(src)) {
            m_file.DeleteDirectory(src);
        }

        // Set even when the copy failed, so this flag marks the end of the run, not its success.
        SetMapUpdateFinish(true);
        WriteLog("exit CopyMapToAVN()");
        return ans;
    }

    /**
     * Rebuilds a carinfo folder on the external storage holding copies of the unit's info, package
     * list, key and user files; each file is copied only if present, and the method always returns
     * true.
     */
    public Boolean CopyDeviceInfoToSD() {
        WriteLog("enter CopyDeviceInfoToSD()");

        if (isLuxgen275()) {
            String file=GetExtSdRoot()+"/NAVIBOX/production.txt";
            m_file.DeleteFile(file);
            file=GetExtSdRoot()+"/NAVIBOX/serial.txt";
            m_file.DeleteFile(file);
        }

        // remove carinfo folder from sdcard, if it exists
        String carinfo= GetExtSdRoot()+"/carinfo";
        // An existing carinfo folder is removed first so that no files from an earlier device
        // remain.
        if (m_file.DirectoryExists(carinfo)) {
            m_file.DeleteDirectory(carinfo);
        }
        m_file.CreateDirectory(carinfo);


        String srcFile;
        String dstFile;

        srcFile = GetAvnPolnavFolder()+"/pinfo.txt";
        dstFile = carinfo+"/pinfo.txt";
        if (m_file.FileExists(srcFile)) {
            m_file.CopyFile(srcFile, dstFile);
        }
        else {
            WriteLog("file not found: "+srcFile);
        }

        srcFile = GetAvnPolnavFolder()+"/package.lst";
        dstFile = carinfo+"/package.lst";
        if (m_file.FileExists(srcFile)) {
            m_file.CopyFile(srcFile, dstFile);
        }

        // The key file name depends on GetDeviceId, which reads pinfo.txt in the unit's folder if
        // the id is not yet cached.
        srcFile = GetAvnPolnavFolder()+"/Map/"+GetDeviceId()+".key";
        dstFile = carinfo+"/"+GetDeviceId()+".key";
        if (m_file.FileExists(srcFile)) {
            m_file.CopyFile(srcFile, dstFile);
        }

        srcFile = GetAvnPolnavFolder()+"/User/Fud.dat";
        dstFile = carinfo+"/Fud.dat";
        if (m_file.FileExists(srcFile)) {
            m_file.CopyFile(srcFile, dstFile);
        }

        srcFile = GetAvnPolnavFolder()+"/User/f.d";
        dstFile = carinfo+"/f.d";
        if (m_file.FileExists(srcFile)) {
            m_file.CopyFile(srcFile, dstFile);
        }

        WriteLog("exit CopyDeviceInfoToSD()");
        return true;
    }


    /**
     * True only when both package.lst files exist and their second fields are equal.
     */
    public Boolean SameMap() {
        String extsdPkg = GetExtSdPolnavFolder()+"/package.lst";
        String avnPkg   = GetAvnPolnavFolder()+"/package.lst";
        return IsSameMapDate(extsdPkg, avnPkg);
    }

    /**
     * The branches are tried in order: no package on the external storage, then a model mismatch,
     * then a key already on the unit, then a key on the external storage, then no key; each key
     * case is split by whether the map dates match.
     */
    public MyState MapStatus() {
        MyState state = MyState.DiffModel;

        String extsdPkg = GetExtSdPolnavFolder()+"/package.lst";
        String avnPkg   = GetAvnPolnavFolder()+"/package.lst";
        String extsdKey = GetExtSdRoot()+"/key/"+GetDeviceId()+".key";
        String avnKey   = GetAvnPolnavFolder()+"/Map/"+GetDeviceId()+".key";

        Boolean sameMap = IsSameMapDate(extsdPkg, avnPkg);

        // Checked before the model test, because IsSameModel also returns false for a missing file
        // and would report DiffModel instead.
        if (!new File(extsdPkg).exists())
            state = MyState.ExtSdNoMap;
        else if (!IsSameModel(extsdPkg, avnPkg)) {
            state = MyState.DiffModel;
        }else if (IsKeyValid(avnKey, extsdPkg)) {
            if (sameMap)
                state = MyState.SameMapWithAvnKey;
            else
            state = MyState.DiffMapWithAvnKey;
        }else if (IsKeyValid(extsdKey, extsdPkg)) {
            if (sameMap)
                state = MyState.SameMapWithExtSdKey;
            else
                state = MyState.DiffMapWithExtSdKey;
        }else if (sameMap)
            state = MyState.SameMapNoKey;
        else
            state = MyState.DiffMapNoKey;


        WriteLog("MapStatus()="+state);
        return  state;
    }


    /**
     * Collects the text before '+' on each key-file line, then requires every '+' line of the
     * package file to have its prefix among them; a key line "MAP1+x" covers a package line
     * "MAP1+y".
     */
    private Boolean IsKeyValid(String keyFile, String packageFile) {
        Boolean ans = true;
        if (!m_file.FileExists(keyFile)) {
            // Either file missing gives false at once, before any reading.
            return false;
        }
        if (!m_file.FileExists(packageFile)) {
            return false;
        }

        ArrayList<String> keys = new ArrayList<String>();

        try {
            // FileReader uses the platform default charset, unlike the explicit UTF-8 used for
            // package.lst in GetFirstLine.
            BufferedReader br = new BufferedReader(new FileReader(keyFile));
            String line = "";
            while ( (line = br.readLine()) != null) {
                int plusIndex = line.indexOf("+");
                if (plusIndex >= 0) {
                    String keyName = line.substring(0, plusIndex);
                    keys.add(keyName);
                }
            }
            br.close();
        }catch (FileNotFoundException e) {
            ans = false;
        }catch (IOException ex) {
            ans = false;
        }

        Boolean valid = true;
        try {
            BufferedReader br = new BufferedReader(new FileReader(packageFile));
            String line = "";
            while ( (line = br.readLine()) != null) {
                int plusIndex = line.indexOf("+");
                if (plusIndex >= 0) {
                    String keyName = line.substring(0, plusIndex);
                    Boolean found = false;
                    for (int idx = 0; idx<keys.size(); ++idx) {
                        if (keyName.equals(keys.get(idx))) {
                            found = true;
                            break;
                        }
                    }

                    // One unmatched prefix stops the scan and makes the key invalid; a package
                    // file with no '+' lines leaves valid true.
                    if (!found) {
                        valid = false;
                        break;
                    }
                }
            }
            br.close();
        }catch (FileNotFoundException e) {
            ans = false;
        }catch (IOException ex) {
            ans = false;
        }
        // Both a clean read and full coverage are needed for true.
        return  ans & valid;
    }
    /**
     * Compares the first comma field of each package.lst; both files must exist.
     */
    private Boolean IsSameModel(String sdPkgFile, String avnPkgFile) {
        Boolean ans = true;

        if (!m_file.FileExists(sdPkgFile))  {
            return false;
        }
        if (!m_file.FileExists(avnPkgFile)) {
            return false;
        }

        // The two defaults differ, so a first line without a comma on either side cannot match by
        // accident.
        String avnMapModel = "0";
        String sdMapModel = "1";

        String[] tokens = GetFirstLine(avnPkgFile, "UTF-8").split(",");
        if (tokens.length>1) {
            avnMapModel = tokens[0];
        }
        tokens = GetFirstLine(sdPkgFile, "UTF-8").split(",");
        if (tokens.length>1) {
            sdMapModel = tokens[0];
        }
        if (sdMapModel.compareTo(avnMapModel) != 0)  {
            ans = false;
        }

        return  ans;
    }
    /**
     * Compares the second comma field of each package.lst, logging which file is missing when it
     * returns false early.
     */
    private Boolean IsSameMapDate(String sdPkgFile, String avnPkgFile) {
        Boolean ans = true;
        if (!m_file.FileExists(sdPkgFile))  {
            WriteLog("sdPkgFile not found: "+sdPkgFile);
            return false;
        }

        if (!m_file.FileExists(avnPkgFile)) {
            WriteLog("avnPkgFile not found: "+avnPkgFile);
            return false;
        }

        // Both defaults are empty, so two first lines without a comma compare equal and give true.
        String avnMapDate = "";
        String sdMapDate = "";

        String[]tokens = GetFirstLine(avnPkgFile, "UTF-8").split(",");
        if (tokens.length>1) {
            avnMapDate = tokens[1];
        }
        tokens = GetFirstLine(sdPkgFile, "UTF-8").split(",");
        if (tokens.length>1) {
            sdMapDate = tokens[1];
        }
        if (sdMapDate.compareTo(avnMapDate) != 0)  {
            ans = false;
        }

        return  ans;
    }
    /**
     * Returns the first line in the given encoding, or "" for a missing or empty file; any read
     * error is only logged.
     */
    private String GetFirstLine(String file, String encoding){
        String ans = "";
        try{
            InputStreamReader isr = new InputStreamReader(new FileInputStream(file), encoding);
            BufferedReader br = new BufferedReader(isr);
            String line = "";
            while ( (line = br.readLine()) != null) {
                    ans = line;
                break;
            }
            br.close();
        }catch (FileNotFoundException e) {
            WriteLog("GetFirstLine("+file+"), exception => FileNotFoundException");
        }catch (IOException ex) {
            WriteLog("GetFirstLine("+file+"), exception => "+ex.getMessage());
        }

        WriteLog("GetFirstLine("+file+")="+ans);
        return  ans;
    }
    /**
     * Returns the trimmed value of the first line whose trimmed key equals attribute, or "" when
     * the file or key is missing.
     */
    public String GetAttribute(String fileName, String attribute, String encoding) {
        String ans = "";
        try{
            InputStreamReader isr = new InputStreamReader(new FileInputStream(fileName), encoding);
            BufferedReader br = new BufferedReader(isr);
            String line = "";
            while ( (line = br.readLine()) != null) {

                String[] tokens = line.split("=");
                // Lines must split into exactly two parts: "A = b" matches, "A=b=c" is skipped,
                // and "A=" is skipped because split drops the trailing empty part.
                if (tokens.length==2) {
                    if (tokens[0].trim().equals(attribute)) {
                        ans = tokens[1].trim();
                        break;
                    }
                }
            }
            br.close();
        }catch (FileNotFoundException e) {
            Log.d(TAG, fileName+"."+attribute);
            WriteLog("GetAttribute("+fileName+"), exception => FileNotFoundException");
        }catch (IOException ex) {
            Log.d(TAG, fileName);
        }
        WriteLog("GetAttribute("+fileName+" ,"+attribute+" )="+"["+ans+"]");
        return ans;
    }

    private Boolean SatisfyFreeUpdate(Boolean sdKeyGood, Boolean avnKeyGood, String sdModel) {
        Boolean ans = true;
        return  ans;
    }

    public void SetFreeUpdateTag() {

    }

    public Boolean GetAdjustFont() { return m_adjust_font; }
    public Boolean GetDebugMode() { return m_debugMode; }
    public Boolean GetDeleteDownloadFileMode() { return m_deleteDownloadFile; }
    public Boolean ExitNavi() { return m_exitNavi; }
    public Boolean OnlineDownloadMode() { return m_onlineDownload; }
    public Boolean CanInstallKey() { return m_canInstallKey; }
    public Boolean CanUpgradeSoftware() { return m_canUpgradeSoftware; }
    public String GetKeyServer() { return m_keyServer; }

    /**
     * Formats the current local time with the given pattern; an invalid pattern makes
     * SimpleDateFormat throw and the method returns "0000".
     */
    public String GetCurrTime(String format) {
        String datetime = "0000";
        try {
            DateFormat dateFormat = new SimpleDateFormat(format);
            Calendar cal = Calendar.getInstance();
            datetime = dateFormat.format(cal.getTime());
        }catch (Exception e) {

        }
        return datetime;
    }
    /**
     * Sizes are reset to the defaults 40, 20, 24 and 12 and then replaced only on an exact
     * resolution match; for example 1024x600 gives 44, 28, 24 and 18.
     */
    public void SetWidthPixels(int widthPixels, int heightPixels, int density) {
        Log.d(TAG, "SetWidthPixels(), w="+widthPixels+", h="+heightPixels);
        m_widthPixels = widthPixels;
        title_size = 40;
        text_size = 20;
        button_size = 24;
        version_size = 12;
        // Only this resolution also checks density; 1280x720 at any other density keeps the
        // defaults.
        if (1280 == widthPixels && 720==heightPixels && DisplayMetrics.DENSITY_MEDIUM==density)
        {
            title_size = 80;
            text_size = 40;
            button_size = 48;
            version_size = 24;
        }
        if (800 == widthPixels && 480==heightPixels)
        {
            title_size = 48;
            text_size = 24;
            button_size = 32;
            version_size = 14;
        }
        if (1024 == widthPixels && 600==heightPixels)
        {
            title_size = 44;
            text_size = 28;
            button_size = 24;
            version_size = 18;
        }
        if (1920 == widthPixels && 1080==heightPixels)
        {
            title_size = 32;
            text_size = 16;
            button_size = 16;
            version_size = 12;
        }
    }

    public void SetMapUpdateFinish(Boolean flag) {
        m_finish = flag;
    }
    public Boolean IsMapUpdateFinish() {
        return m_finish;
    }
    public int GetWidthPixels() { return  m_widthPixels; }


    /**
     * The log file name uses a year-month-day-hour pattern, so each run of InitLog in a new hour
     * starts a new file.
     */
    private void InitLog()
    {
        Log.d(TAG, "InitLog()");
        m_logDirPath = "/sdcard/mapupdater/Log";
        m_logFileName = m_logDirPath+"/"+GetCurrTime("yyyyMMddHH")+".txt";
        try {

            if (!m_file.DirectoryExists(m_logDirPath))
                m_file.CreateDirectory(m_logDirPath);
            else {
                //delete redundant log files
                File folder = new File(m_logDirPath);
                File[] listOfFiles = folder.listFiles();
                // Once more than ten entries exist, every regular file in the folder is deleted,
                // not just the oldest.
                if (listOfFiles.length>10) {
                    for (File file : listOfFiles) {
                        if (file.isFile()) {
                            Boolean ans = m_file.DeleteFile(file.getAbsolutePath());
                            WriteLog("<del log file> "+file.getAbsolutePath()+" => "+ans+"\n");
                            Log.d(TAG, file.getAbsolutePath()+" => "+ans);
                        }
                    }
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public String GetLogPath() { return m_logDirPath; }

    /**
     * Creates the folder if absent and overwrites a small writable.txt probe inside it; true only
     * when that write completes, and the probe file is left behind.
     */
    public Boolean IsWritable(String dir)
    {
        Boolean ans = false;

        try {
            if (!new File(dir).exists()) {
                Boolean created = new File(dir).mkdirs();
                Log.d(TAG, "mkdirs:"+dir+ "==> "+created);
            }
            FileWriter fw = new FileWriter(dir+"/writable.txt", false);
            fw.write("abc\n");
            fw.close();
            ans = true;
        }catch (Exception e) {

        }
        return ans;
    }

    /**
     * Synchronized so lines from different threads do not interleave; the file is opened in append
     * mode and closed on each call, and a failure returns false after the line has already reached
     * logcat.
     */
    synchronized public Boolean WriteLog(String content) {
        Boolean ans = true;
        Log.d(TAG, content);
        try {
            FileWriter fw = new FileWriter(m_logFileName, true);
            fw.write("["+GetCurrTime("HH:mm:ss")+"] "+content+"\n");
            fw.close();
        }catch (Exception e) {
            ans = false;
        }
        return ans;
    }

    /**
     * Returns the path of the first entry that m_file.DirectoryExists accepts, in listFiles order,
     * which File does not sort; a missing, empty or file-only root gives "".
     */
    public String getUSBFirstSub(String udisk_root){
        String path = udisk_root;
        File file = new File(path);
        File[] files = file.listFiles();

        path = "";

        if (files == null || files.length<=0)
        {

            return "";
        }
        try{

            for (File file1 : files) {

                if (m_file.DirectoryExists(file1.getPath())){
                    path = file1.getPath();
                    break;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        if(path==null){
            path = "";
        }
        return path;
    }

    public long DownloadLength(){ return m_downloadLength; }
    public long DownloadTotalLength(){ return m_downloadTotalLength; }
    public String DownloadFile(){ return m_downloadFile; }
    public void SetDownloadLength(long len) { m_downloadLength = len;}
    public void SetDownloadTotalLength(long len) { m_downloadTotalLength = len;}
    public void SetDownloadFile(String file) { m_downloadFile = file;}

    /**
     * Key files are named after the device id, under /key on the external storage and under Map in
     * the unit's folder.
     */
    public Boolean ExtSdKeyExisted() {
        String src = GetExtSdRoot()+"/key/"+GetDeviceId()+".key";
        return m_file.FileExists(src);
    }

    public Boolean AvnKeyExisted() {
        String src = GetAvnPolnavFolder()+"/Map/"+GetDeviceId()+".key";
        return m_file.FileExists(src);
    }
    /**
     * Merges the external key into the unit's key when one exists, then deletes the external key
     * folder either way; with no external key the result is false.
     */
    public Boolean InstallLicense() {
        Boolean ans = false;

        String src = GetExtSdRoot()+"/key/"+GetDeviceId()+".key";
        String dst = GetAvnPolnavFolder()+"/Map/"+GetDeviceId()+".key";
        if (m_file.FileExists(src)) {
            ans = m_file.MergeFile(src, dst);
        }

        m_file.DeleteDirectory(GetExtSdRoot()+"/key/");
        return ans;
    }

    public int TitleFontSize() {return title_size; }
    public int TextFontSize() {return text_size; }
    public int ButtonFontSize() {return button_size; }
    public int VersionFontSize() {return version_size; }

    public Boolean ActivationMode() { return m_activationMode; }
    public String ActivationCode() { return m_activationCode; }
    public void SetActivationCode(String code) { m_activationCode =code; }

    /**
     * Not cached: each call reads the Version entry of pinfo.txt again.
     */
    public String NaviApkVersion() {
        String fileName = GetAvnPolnavFolder()+"/"+"pinfo.txt";
        return GetAttribute(fileName, "Version", "UTF-16");
    }
    public String NaviApkNewVersion() {
        return m_naviNewVersion;
    }
    public String NaviApkFile() {return m_naviApkFile; }
    public String MapUpdaterApkNewVersion() {
        return m_mapUpdaterNewVersion;
    }
    public String MapUpdaterApkFile() {return m_mapUpdaterApkFile; }

    /**
     * Scans the APK folder under the external navigation folder; for each match the version is the
     * text between the first '_' and ".apk", so "mapupdater_1.2.apk" gives "1.2".
     */
    public void FindApkFileAndVersion() {
        Boolean ans = true;
        m_naviVersion = "";
        m_naviNewVersion = "";
        m_naviApkFile = "";
        m_mapUpdaterNewVersion = "";
        m_mapUpdaterApkFile = "";

        try {
            File apkFolder = new File(GetExtSdPolnavFolder()+"/APK");
            // A missing folder makes list null; the exception is caught and printed, and all
            // results stay empty.
            File[] list = apkFolder.listFiles();
            for (int x = 0; x < list.length; x++) {
                String file = list[x].getName();
                // The updater prefix must match case-sensitively at the start, while the
                // navigation APK name below is compared in lower case; when several files match,
                // the last one listed wins.
                if (file.indexOf("mapupdater_") ==0) {
                    m_mapUpdaterApkFile = list[x].getAbsolutePath();
                    int idx = file.indexOf("_");
                    int idx2 = file.toLowerCase().indexOf(".apk");
                    if (idx > 0)
                        m_mapUpdaterNewVersion = file.substring(idx+1, idx2);
                }
                if (file.toLowerCase().indexOf(m_naviApkName.toLowerCase()+"_") ==0) {
                    m_naviApkFile = list[x].getAbsolutePath();
                    int idx = file.indexOf("_");
                    // A name without ".apk" gives idx2 of -1, so substring throws and the catch
                    // ends the scan with whatever was found so far.
                    int idx2 = file.toLowerCase().indexOf(".apk");
                    if (idx>0)
                        m_naviNewVersion = file.substring(idx+1, idx2);
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // exit myapplication
    public void Exit(Context context)
    {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front, clearing
        // activities above it, and the EXIT extra is left for MainActivity to read.
        Intent intent = new Intent(context,MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        context.startActivity(intent);
    }

    public Boolean isLuxgen275() {
        return (new File("/sdcard/Luxgen275").exists() ? true:false);
    }

    /**
     * NMEA mode and the testing flag are both detected by file presence in the external navigation
     * folder.
     */
    public Boolean isNmeaMode() {
        String nmeaFile = GetExtSdRoot()+"/"+ m_usbPolnavPath+"/nmea.txt";
        return (new File(nmeaFile).exists() ? true:false);
    }

    public Boolean TestingExistedAtExtSdRoot() {
        String testingIni = GetExtSdRoot()+"/"+ m_usbPolnavPath+"/Testing.ini";
        return (new File(testingIni).exists() ? true:false);
    }

    public Boolean TestingExistedAtAvnPolnav() {
        String testingIni = m_avnPolnavFolder+ "/Config/Testing.ini";
        return (new File(testingIni).exists() ? true:false);
    }

    /**
     * Enabling copies Testing.ini from the external storage into the unit's Config folder, and
     * disabling deletes that copy.
     */
    public Boolean EnableNmeaLog() {
        String src = GetExtSdRoot()+"/"+ m_usbPolnavPath+"/Testing.ini";
        String dst = m_avnPolnavFolder+ "/Config/Testing.ini";
        return m_file.CopyFile(src, dst);
    }

    public Boolean DisableNmeaLog() {
        String src = m_avnPolnavFolder+ "/Config/Testing.ini";
        return m_file.DeleteFile(src);
    }

    public Boolean CopyNmeaLog() {
        String src = m_avnPolnavFolder+ "/Command";
        String dst = GetExtSdRoot()+"/Comamnd";
        Boolean ans = m_file.CopyFolder(src, dst);
        Log.d(TAG, "CopyNmeaLog("+src+","+dst+")="+ans.toString());
        return ans;
    }

    /**
     * Deletes and recreates the Command folder to empty it; the result reflects only the
     * re-creation, not the delete.
     */
    public Boolean DelNmeaLog() {
        String src = m_avnPolnavFolder+ "/Command";
        Boolean ans = m_file.DeleteDirectory(src);
        Log.d(TAG, "DelNmeaLog("+src+")="+ans.toString());
        ans = m_file.CreateDirectory(src);
        Log.d(TAG, "CreateDirectory("+src+")="+ans.toString());
        return ans;
    }

    /**
     * The last character is a check digit: the sum of the other char codes mod 10, plus '0'. For
     * "129", 49+50=99, 99%10=9, 9+48=57, which is '9', so it is valid; "123" ends in 51 and fails.
     * A null code or one of the wrong length also gives false.
     */
    public Boolean ChecksumValid(String actCode, int len) {
        Boolean ans = false;
        if (actCode != null && actCode.length() == len) {
            int sum = 0;
            for (int i = 0; i < actCode.length()-1; ++i) {
                sum += actCode.charAt(i);
            }
            sum = sum % 10;
            sum += 48;  // ASCII '0'
            int mysum = actCode.charAt(actCode.length() - 1);
            if (mysum == sum)
                ans = true;
        }
        return ans;
    }

}
