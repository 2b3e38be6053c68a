/*
 * Plain getter-and-setter holders. Result carries a reply's code, message and Version data, plus a
 * downloaded File. Version carries one release's status, version string, note and APK url.
 */
package com.privitec.driver.update;

import java.io.File;

/**
 * The update server's reply, filled by fastjson, and the outcome of a download.
 */
public class Result {
    // 1 until a task sets otherwise: DowloadTask reports success by leaving it so.
    private int code = 1;
    private String msg;
    private Version data;
    /**
     * Not part of the server's JSON reply; it stays null until something sets it.
     */
    private File file;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Version getData() {
        return data;
    }

    public void setData(Version data) {
        this.data = data;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public static class Version {
        /**
         * The update server in stubs/ sends "1" when a newer version is offered and "0" when the
         * app already has that release.
         */
        private String status;
        private String version;
        private String note;
        /**
         * Where the APK is fetched from; the server in stubs/ builds it from its port and the APK
         * file's name.
         */
        private String url;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
