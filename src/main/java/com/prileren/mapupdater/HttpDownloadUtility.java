package com.prileren.mapupdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET helpers of HttpActivity. downloadFile keeps MyUtility's download file, total
 * length and downloaded length current, so that a caller on another thread can show the progress.
 */
public class HttpDownloadUtility {
    private static final int BUFFER_SIZE = 100 * 1024;

    /**
     * Returns the answer's text, each line ended by '\n'.
     */
    public String downloadContent(String url) throws IOException {
        HttpURLConnection httpConn = (HttpURLConnection) new URL(url).openConnection();
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
        } finally {
            httpConn.disconnect();
        }
        return sb.toString();
    }

    /**
     * Saves the file under saveDir with the file name at the end of fileURL.
     */
    public void downloadFile(String fileURL, String saveDir) throws IOException {
        HttpURLConnection httpConn = (HttpURLConnection) new URL(fileURL).openConnection();
        try {
            String fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1);
            String saveFilePath = saveDir + File.separator + fileName;
            new File(saveDir).mkdirs();

            MyUtility.getInstance().SetDownloadFile(saveFilePath);
            MyUtility.getInstance().SetDownloadLength(0);
            MyUtility.getInstance().SetDownloadTotalLength(httpConn.getContentLength());

            InputStream inputStream = httpConn.getInputStream();
            OutputStream outputStream = new FileOutputStream(saveFilePath);
            byte[] buffer = new byte[BUFFER_SIZE];
            long downloadLength = 0;
            int bytesRead;
            while (!Thread.currentThread().isInterrupted() && (bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                downloadLength += bytesRead;
                MyUtility.getInstance().SetDownloadLength(downloadLength);
            }
            outputStream.close();
            inputStream.close();
        } finally {
            httpConn.disconnect();
        }
    }
}
