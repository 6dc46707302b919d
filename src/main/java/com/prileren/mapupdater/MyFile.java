/*
 * Wraps java.io for file work, logging through MyUtility: recursive listing, existence checks,
 * directory creation and deletion, file and folder copy, byte append and line merge. GetFiles,
 * DeleteDirectory and CopyFolder each clear and refill the one shared m_fileList through
 * myGetFiles, so calls on one instance must not overlap. CopyFolder records its progress in fields
 * that the Get methods return.
 */
package com.prileren.mapupdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MyFile {

    private String m_pattern;
    public int m_copyingCount = 0;

    /**
     * Progress of the last CopyFolder call: entries in the tree, 1-based count of entries reached,
     * current source and destination, and source length in bytes.
     */
    private int m_totalCount = 0;
    private int m_copyingIndex=0;
    private String m_fromFile = "";
    private String m_toFile = "";
    private int m_copyingFileLen = 0;

    private Boolean m_copyStatus = true;
    private ArrayList<String> m_fileList = new ArrayList<>();

    public int GetCopyingTotalCount() { return m_totalCount; }
    public int GetCopyingIndex() { return m_copyingIndex; }
    public String GetCopyingSrcFile(){ return m_fromFile; }
    public String GetCopyingDstFile(){ return m_toFile; }
    public int GetCopyingFileLen(){ return m_copyingFileLen; }

    /**
     * Returns a new array of every path under dir, at any depth, whose absolute path ends with
     * pattern, or every path if pattern is null. Directories are included when they match.
     */
    public String[] GetFiles(String dir, String pattern) {

        m_fileList.clear();
        myGetFiles(dir, pattern);

        String[] files = null;
        try {
            files = new String[m_fileList.size()];
            for (int x = 0; x < m_fileList.size(); x++) {
                files[x] = m_fileList.get(x);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return files;
    }

    /**
     * Depth-first: each entry is added before its subdirectory is searched, so a directory always
     * precedes its contents. For example, /a holding b with c.txt yields /a/b, then /a/b/c.txt. If
     * dir is not a readable directory, listFiles returns null and nothing is added.
     */
    private void myGetFiles(String dir, final String pattern) {

        m_pattern = pattern;

        try {
            File folder = new File(dir);
            File[] listOfFiles = folder.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    return true;
                }
            });

            if (listOfFiles != null) {
                for (int x = 0; x < listOfFiles.length; x++) {
                    String file = listOfFiles[x].getAbsolutePath();

                    if (pattern != null) {
                        if (file.endsWith(pattern))
                            m_fileList.add(file);
                    }
                    else
                        m_fileList.add(file);

                    // Directories are searched whether or not their own path matched the suffix.
                    if (DirectoryExists(file))
                        myGetFiles(file, pattern);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public Boolean FileExists(String filename) {
        File file = new File(filename);

        if(file.exists() && !file.isDirectory())
            return true;
        else
            return false;
    }

    public Boolean DirectoryExists(String dir) {
        File file = new File(dir);

        if(file.exists() && file.isDirectory())
            return true;
        else
            return false;
    }

    /**
     * Returns false when the directory already exists, since mkdirs is then not called. It returns
     * true only when mkdirs created the directory.
     */
    public Boolean CreateDirectory(String dir) {
        Boolean ans = false;

        if(!DirectoryExists(dir))
            ans = new File(dir).mkdirs();

        MyUtility.getInstance().WriteLog("<MK DIR> " + dir + " ==> " + ans);

        return ans;
    }

    public Boolean DeleteFile(String file) {

        Boolean ans;

        // Checked before deleting, because afterwards the path no longer exists; it only picks the
        // log label. File.delete fails on a directory that still has contents.
        Boolean isDirectory = false;
        if(DirectoryExists(file))
            isDirectory = true;

        ans = new File(file).delete();

        if(isDirectory) {
            MyUtility.getInstance().WriteLog("<DEL DIR> " + file + " ==> " + ans);
        }
        else {
            MyUtility.getInstance().WriteLog("    <DEL FILE> " + file + " ==> " + ans);
        }

        return ans;
    }

    public Boolean DeleteDirectory(String dir) {

        MyUtility.getInstance().WriteLog("<DEL DIR> " + dir);

        Boolean ans = true;
        int err = 0;

        m_fileList.clear();
        myGetFiles(dir, null);

        // Walks the listing backwards, so each directory's contents, listed after it, are deleted
        // before the directory itself.
        for (int x = m_fileList.size() - 1; x >= 0; x--) {

            ans = false;

            if(DirectoryExists(m_fileList.get(x)))
                ans = true;

            if(DeleteFile(m_fileList.get(x)) == false)
                err++;
        }

        ans = DeleteFile(dir);
        if(ans == false) {
            err++;
        }

        MyUtility.getInstance().WriteLog("<DEL DIR> " + dir + ", err = " + err + " ==> " + ans);

        // True only if every entry and dir itself were deleted.
        if(err==0)
            return true;
        else
            return false;
    }


    /**
     * Copies bytes in 100 KB chunks, replacing any existing dst. Returns false when src is missing
     * or is a directory, or on an I/O error.
     */
    public Boolean CopyFile(String src, String dst) {

        Boolean ans = false;

        try {
            if(FileExists(src)) {
                InputStream inStream = new FileInputStream(src);
                OutputStream outStream = new FileOutputStream(dst);
                byte[] buffer = new byte[100 * 1024];

                int length;
                while ((length = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, length);
                }

                if (outStream != null) {
                    outStream.flush();
                }

                if (inStream != null) {
                    inStream.close();
                }

                if (outStream != null) {
                    outStream.close();
                }

                ans = true;
            }
        } catch (FileNotFoundException e) {
            ans = false;
            e.printStackTrace();
        } catch (IOException e) {
            ans = false;
            e.printStackTrace();
        }

        MyUtility.getInstance().WriteLog("    <COPY FILE> " + src + " =>" + dst + " ==> " + ans);

        return ans;
    }

    /**
     * Zeroes the index and total only; the last source, destination and length are kept.
     */
    public void ResetCopyingCounters() {
        m_copyingIndex = 0;
        m_totalCount = 0;
    }

    /**
     * Recreates the tree of src under dest. Returns false if src is not a directory and creates
     * dest if needed. It then copies each listed entry and returns true only if no file copy
     * failed.
     */
    public Boolean CopyFolder(String src, String dest) {

        MyUtility.getInstance().WriteLog("<COPY DIR> " + src + " => " + dest);

        if(!DirectoryExists(src)) {
            return false;
        }

        if(!DirectoryExists(dest)) {
            CreateDirectory(dest);
        }

        int err = 0;

        //Converting the nested directory structure in a single dimensional String array

        m_fileList.clear();
        myGetFiles(src, null);

        m_copyingIndex = 0;
        m_totalCount = m_fileList.size();

        String subfile = "";
        String dstfile = "";
        int count = 0;
        try {
            for (count=0; count<m_fileList.size(); count++) {

                m_copyingIndex++;

                // The destination is dest plus the part of the path after src: src /a, entry
                // /a/b/c.txt and dest /d give /d/b/c.txt. Parents are listed before their
                // contents, so each directory is created before files go into it.
                subfile = m_fileList.get(count).substring(src.length());

                dstfile = dest + subfile;

                if (DirectoryExists(m_fileList.get(count)) == true) {

                    CreateDirectory(dstfile);

                } else {

                    // Progress fields are set before the copy, so the getters name the file in
                    // progress.
                    m_fromFile = m_fileList.get(count);
                    m_toFile = dstfile;
                    m_copyingFileLen = (int)new File(m_fromFile).length();

                    if( CopyFile(m_fileList.get(count), dstfile) == false)
                        err++;
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        MyUtility.getInstance().WriteLog("<COPY DIR> " + src + " => " + dest + ", err = " + err);

        if(err == 0)
            return true;
        else
            return false;
    }



    /**
     * Appends the bytes of src to the end of dst, creating dst if it is absent. Returns false on
     * any I/O error.
     */
    public Boolean AppendFile(String src, String dst) {

        System.out.println("AppendFile ...");

        Boolean ans = true;
        try {
            InputStream inStream = new FileInputStream(src);
            OutputStream outStream = new FileOutputStream(dst, true);
            byte[] buffer = new byte[1024];

            int length;
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }

            if (outStream != null) {
                outStream.flush();
            }

            if (inStream != null) {
                inStream.close();
            }

            if (outStream != null) {
                outStream.close();
            }

        } catch (FileNotFoundException e) {
            ans = false;
            e.printStackTrace();
        } catch (IOException e) {
            ans = false;
            e.printStackTrace();
        }

        return ans;
    }

    /**
     * Appends to dst each src line not already among dst's lines, by exact text. Lines repeated
     * within src are each appended, since only the original dst lines are compared. counter counts
     * appended lines for the log. For example, dst holding x and y with src lines x and z ends as
     * x, y, z.
     */
    public Boolean MergeFile(String src, String dst) {

        Boolean ans = true;
        int counter=0;

        List<String> mylist = new ArrayList<>();

        System.out.println("MergeFile ...");
        try {
            /// read all lines in destination file
            if(FileExists(dst)) {
                BufferedReader br = new BufferedReader(new FileReader(dst));
                String line = br.readLine();
                while (line != null) {
                    mylist.add(line);
                    line = br.readLine();

                }
                br.close();
            }

            /// append the source lines not yet in the destination
            FileWriter fw = new FileWriter(dst, true);
            BufferedReader br2 = new BufferedReader(new FileReader(src));
            String line2 = br2.readLine();
            while (line2 != null) {
                Boolean found = false;

                for(String temp : mylist) {
                    if (temp.equals(line2)) {
                        found = true;
                        break;
                    }
                }

                if(found==false) {
                    fw.write(line2 + "\n");
                    counter++;
                }

                line2 = br2.readLine();
            } // while

            br2.close();

            fw.flush();
            fw.close();

        } catch (FileNotFoundException e) {
            ans = false;
            e.printStackTrace();
        } catch (IOException e) {
            ans = false;
            e.printStackTrace();
        }

        MyUtility.getInstance().WriteLog("    <MergeFile> " + src + " =>" + dst + " ==> (" + ans + " ) records=" + counter);

        return ans;
    }

    /**
     * Appends actCode as one line unless dst already holds that exact line, creating dst if it is
     * absent. found also selects the log message.
     */
    public Boolean MergeActivatioFile(String actCode, String dst) {

        Boolean ans = true;

        Boolean found=false;

        System.out.println("MergeActivatioFile ...");
        try {
            /// read all lines in destination file
            if(FileExists(dst)) {

                BufferedReader br = new BufferedReader(new FileReader(dst));
                String line = br.readLine();

                while (line != null) {

                    if(line.equals(actCode)) {
                        /// the code already existed
                        found=true;
                        break;
                    }

                    line = br.readLine();
                }
                br.close();
            }

            if(found==false) {
                FileWriter fw = new FileWriter(dst, true);
                fw.write(actCode + "\n");
                fw.flush();
                fw.close();
            }

        } catch (FileNotFoundException e) {
            ans = false;
            e.printStackTrace();
        } catch (IOException e) {
            ans = false;
            e.printStackTrace();
        }

        if(found==false)
            MyUtility.getInstance().WriteLog("    <MergeActivationFile> " + actCode + " =>" + dst + " ==> (" + ans + " )");
        else
            MyUtility.getInstance().WriteLog("    <MergeActivationFile> " + actCode + " =>" + dst + " ==> (" + ans + " already existed )");

        return ans;
    }

}
