/*
 * Mutable record of one entry returned by the storage service's listings: whether it is a file,
 * its full path and its name; the tests read entries back through getPath.
 */
package com.quamevia.crypto.bo;

/**
 * hdfs filesystem 中的文件或文件夹
 */
public class BtxaFileBo {

    /**
     * true ,文件. false, 文件夹
     */
    private boolean file;

    /**
     * 完整的文件地址
     */
    private String path;

    /**
     * 文件名
     */
    private String name;

    public void setFile(boolean file) {
        this.file = file;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }
}
