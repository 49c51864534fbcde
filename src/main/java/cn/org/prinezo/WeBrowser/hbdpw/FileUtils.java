/*
 * Writes downloaded data to files under the external storage root, choosing a name that does not
 * clash with an existing file. write2SDFromInput drives the other methods: it creates the target
 * folder, asks getUniqueFileName for a free name, creates that file and copies the input stream
 * into it byte by byte. Every name passed in is relative and is joined to SDPATH by plain string
 * concatenation.
 */
package cn.org.prinezo.WeBrowser.hbdpw;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File and Folder Utilities
 */

public class FileUtils {

    /**
     * Absolute external storage path with a trailing slash, fixed at construction and put in front
     * of every name.
     */
    private String SDPATH;
    private int BUFFER_SIZE = 4 * 1024;
    
	HttpDownloader hd;
    
    public FileUtils(HttpDownloader hd)
    {
    	this.hd = hd;
        SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    public String getSDPATH() {
        return SDPATH;
    }
    
    /**
     * Create file for write
     */
    public File createSDFile(String fileName) throws IOException {
        File file = new File(SDPATH + fileName);
        file.createNewFile();
        return file;
    }

    /**
     * Create dir for write
     */
    public File createSDDir(String dirName) {
        File dir = new File(SDPATH + dirName);
        // mkdir creates only the last folder level and its result is ignored, so the returned
        // object may name a folder that does not exist.
        dir.mkdir();
        return dir;
    }

    /**
     * Check the file is exists
     */
    public boolean isFileExist(String fileName) {
        File file = new File(SDPATH + fileName);
        return file.exists();
    }

    public String getUniqueFileName(String fileName) {
        int id = 0;
        // The number goes before the last dot, or at the end when there is no dot: with "a.txt"
        // and "a(1).txt" taken, the loop returns "a(2).txt", and "readme" becomes "readme(1)".
        int ext = fileName.lastIndexOf('.');

        int e = 0;
        if (ext == -1) {
            e = fileName.length();
        } else {
            e = ext;
        }

        String name = fileName.substring(0, e);
        String type = fileName.substring(e);

        // Numbered copies start at "(1)"
        while (isFileExist(fileName)) {
            id++;
            fileName = name + "(" + id + ")" + type;
        }

        return fileName;
    }

    /**
     * Write the data to SDCard from the Input Stream.
     */
    public File write2SDFromInput(String path, String fileName, InputStream input, long sumFileSize) {
        File file = null;

        FileOutputStream output = null;
        try {
            createSDDir(path);
            // Names are concatenated, so path needs a trailing separator for the file to land
            // inside the folder made above.
            String newFileName = getUniqueFileName(path + fileName);
            file = createSDFile(newFileName);
            if (file != null) {

                byte buffer[] = new byte[BUFFER_SIZE];

                output = new FileOutputStream(file, true);

                long sumDown = 0;

                int total = 0;
                int last_total = 0;

                while (true) {
                    int b = input.read();

                    if (b != -1) {

                        sumDown++;

                        // Percentage of sumFileSize read so far; a sumFileSize of zero throws
                        // ArithmeticException here, which the catch turns into a deleted file and
                        // a null result.
                        total = (int) (sumDown * 100 / sumFileSize);
                        if (total != last_total) {
                            last_total = total;
                        }

                        output.write(b);

                    } else {

                        break;

                    }
                }

                input.close();
                output.flush();
                output.close();

                output = null;
                buffer = null;
            }

        } catch (Exception e) {
            // On any failure the partly written file is removed and null is returned to the
            // caller.
            e.printStackTrace();
            if (file != null)
                file.delete();
            file = null;
        } finally {

            
            try {
                if (null != output)
                    output.close();
                output = null;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return file;
    }
}
