/*
 * Guesses a file's character encoding by feeding its bytes to juniversalchardet's
 * UniversalDetector in 4096-byte chunks. It returns the detected charset name, or null if none
 * could be determined.
 */
package com.galratix.ColorNo33_dog.util;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.FileInputStream;
import java.io.IOException;

public class EncodingDetector {
    private String filePath;

    public EncodingDetector(String filePath) {
        this.filePath = filePath;
    }

    public String detectEncoding() throws IOException {

        byte[] buf = new byte[4096];
        FileInputStream fis = new FileInputStream(filePath);

        UniversalDetector ucd = new UniversalDetector(null);

        int nread;
        // Reading stops early once the detector reports it is done, so large files need not be
        // read to the end.
        while ((nread = fis.read(buf)) > 0 && !ucd.isDone())
            ucd.handleData(buf, 0, nread);

        fis.close();

        ucd.dataEnd();

        String encoding = ucd.getDetectedCharset();

        if (encoding != null) {
            System.out.println("文字コード = " + encoding);
        } else {
            System.out.println("文字コードを判定できませんでした");
        }

        ucd.reset();
        return encoding;
    }
}
