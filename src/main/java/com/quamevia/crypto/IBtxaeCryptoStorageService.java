package com.quamevia.crypto;

import com.quamevia.crypto.bo.BtxaFileBo;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;

/**
 * 加密存储服务,hdfs 文件传输
 */
public interface IBtxaeCryptoStorageService {

    /**
     * 登录对应的hdfs filesystem存储系统.
     *
     * @param username 用户名
     * @param passwd   密码
     * @return filesystem文件系统
     * @throws IOException 登录错误
     */
    FileSystem login(String username, String passwd) throws IOException;

    /**
     * 读取文件信息,将hdfs中的文件,传输到本地上.
     *
     * @param hdfsFilePath HDFS文件系统对应的文件地址
     * @param localPath    本地文件地址
     * @return 本地文件地址
     * @throws IOException 异常错误
     */
    String read(String hdfsFilePath, String localPath) throws IOException;

    /**
     * 写文件,将文件从本地写到hdfs中
     *
     * @param localPath    本地文件地址
     * @param hdfsFilePath HDFS文件系统对应的文件地址
     * @return hdfs中实际写入的文件地址
     * @throws Exception 异常错误
     */
    String write(String localPath, String hdfsFilePath) throws Exception;

    /**
     * 创建多级文件目录
     *
     * @param path hdfs filesystem path
     * @return true ,创建成功. false, 创建失败
     */
    boolean mkdir(String path);

    /**
     * 删除文件或文件夹
     *
     * @param path        filesystem path
     * @param isRecursive true ,递归删除. false,不递归删除
     * @return true,删除成功. false,删除失败
     */
    boolean rm(String path, boolean isRecursive);

    /**
     * 查找指定filesystem path下的所有文件及文件夹(不递归)
     *
     * @param path filesystem path
     * @return 文件及文件夹列表
     */
    List<BtxaFileBo> ls(String path);

    /**
     * 递归查找指定filesystem path下的所有文件,文件将是完整的文件地址
     *
     * @param path filesystem path
     * @return 文件列表
     */
    List<BtxaFileBo> lsr(String path);

    /**
     * 摧毁,关闭filesystem
     */
    void destroy();
}
