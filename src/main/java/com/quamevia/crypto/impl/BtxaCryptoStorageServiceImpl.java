/*
 * Copies files between the local disk and a Hadoop file system and manages directories there, all
 * through one lazily built FileSystem kept in a field. The constructor records configuration file
 * paths, and login stores a user name and then calls getFileSystem, which loads the configuration
 * files that exist and, if a user name is set, creates the FileSystem as that remote user. read,
 * write, mkdir, rm, ls and lsr each fetch that shared instance. read and write resolve a target
 * inside an existing directory by appending the source file name, and write deletes its target
 * when it fails. destroy closes the shared instance, so it belongs after every other call.
 */
package com.quamevia.crypto.impl;

import com.quamevia.crypto.IBtxaeCryptoStorageService;
import com.quamevia.crypto.bo.BtxaFileBo;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivilegedExceptionAction;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathAccessDeniedException;
import org.apache.hadoop.fs.PathExistsException;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * hdf 文件系统传输
 */
public class BtxaCryptoStorageServiceImpl implements IBtxaeCryptoStorageService {

    private static final Logger LOG = LoggerFactory.getLogger(BtxaCryptoStorageServiceImpl.class.getName());


    /**
     * 加密块大小为16个字节
     */
    public static final int ENCRYPTO_BLOCK_MIN_BYTE_SIZE = 16;

    /**
     * Candidate Hadoop configuration files, such as core-site.xml and hdfs-site.xml; getFileSystem
     * loads only the ones that exist on disk and skips the rest without a message.
     */
    private List<String> confFilePaths = Lists.newArrayList();

    /**
     * hdf filesystem
     */
    private FileSystem fileSystem = null;

    /**
     * User the FileSystem is created for. It is set only by login and read only when getFileSystem
     * first builds the instance. Null or empty means the process user.
     */
    private String username;

    /**
     * Only copies the paths; nothing is read and no connection is made until getFileSystem runs.
     */
    public BtxaCryptoStorageServiceImpl(String... confFilePaths) {
        this.confFilePaths = Lists.newArrayList(confFilePaths);
    }

    /**
     * 辅助方法,获取filesystem
     *
     * @return filesystem
     * @throws IOException io异常
     */
    private FileSystem getFileSystem() throws IOException {
        // The first successful build is cached for the object's lifetime. If read or write runs
        // before login, the instance is bound to the process user, and a later login with another
        // name returns that same instance.
        if (null != fileSystem) {
            return fileSystem;
        }

        Configuration conf = new Configuration();
        // Resources added later override earlier ones for the same key, so the order of the
        // constructor arguments matters.
        for (String filePath : confFilePaths) {
            File file = new File(filePath);
            if (file.exists()) {
                conf.addResource(file.toURL());
            }
        }
        // With no user name the default identity is used; otherwise the FileSystem is created
        // inside doAs, so that calls through it run as that remote user.
        if (Strings.isNullOrEmpty(username)) {
            fileSystem = FileSystem.get(conf);
        } else {
            UserGroupInformation ugi = UserGroupInformation.createRemoteUser(username);
            try {
                fileSystem = ugi.doAs(new PrivilegedExceptionAction<FileSystem>() {
                    @Override
                    public FileSystem run() throws Exception {
                        return FileSystem.get(conf);
                    }
                });
            } catch (InterruptedException e) {
                // On interruption the field stays null and null is returned, so the next call
                // tries to build the instance again.
                LOG.info("BtxaCryptoStorageServiceImpl.getFileSystem.info. get hdf filesystem error.", e);
            }
        }
        return fileSystem;
    }

    /**
     * 登录对应的hdfs filesystem存储系统.
     *
     * @param username 用户名
     * @param passwd   密码
     * @return filesystem文件系统
     * @throws IOException 登录错误
     */
    @Override
    public FileSystem login(String username, String passwd) throws IOException {
        // The password is passed in but never used; only the user name is applied.
        this.username = username;
        return getFileSystem();
    }

    /**
     * 读取文件信息,将hdfs中的文件,传输到本地上.
     *
     * @param hdfsFilePath HDFS文件系统对应的文件地址
     * @param localPath    本地文件地址
     * @return 本地文件地址
     * @throws IOException 异常错误
     */
    @Override
    public String read(String hdfsFilePath, String localPath) throws IOException {

        LOG.info(String.format("BtxaCryptoStorageServiceImpl.read.info.read file from %s to %s",
                hdfsFilePath, localPath));

        Path path = new Path(hdfsFilePath);
        // Both checks run before any local file is created, so a missing or non-file source leaves
        // the local side untouched.
        boolean exists = getFileSystem().exists(path);
        if (!exists) {
            throw new FileNotFoundException("hdfs filesystem file is not exists.path:" + hdfsFilePath);
        }
        boolean isFile = getFileSystem().isFile(path);
        if (!isFile) {
            throw new IllegalArgumentException("hdfs filesystem path is not a file,cannot support not a file read.path:" + hdfsFilePath);
        }
        File localFile = new File(localPath);
        // An existing local file is refused, but an existing directory becomes the parent: for
        // example localPath "/tmp" with source "/data/a.txt" resolves to "/tmp/a.txt".
        if (localFile.exists()) {
            if (localFile.isFile()) {
                throw new PathExistsException("local filesystem path exists.path:" + localPath);
            } else {
                localPath = localPath + "/" + path.getName();
                localFile = new File(localPath);
            }
        }
        // createNewFile returns false if the resolved file already exists, which can happen in the
        // directory case. That is reported as PathAccessDeniedException.
        boolean newFile = localFile.createNewFile();
        if (!newFile) {
            throw new PathAccessDeniedException("cannot create new local file:" + localFile.getAbsolutePath());
        }

        // 读取hdfs文件,并放进本地文件系统中
        FSDataInputStream fsDataInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fsDataInputStream = getFileSystem().open(path);
            fileOutputStream = new FileOutputStream(localFile);
            // close=false leaves both streams open so that the finally block closes them. Copy
            // errors are only logged, so a partly filled local file can remain.
            IOUtils.copyBytes(fsDataInputStream, fileOutputStream, 4096, false);
        } catch (IOException e) {
            LOG.info("BtxaCryptoStorageServiceImpl.read.info. read file error.", e);
        } finally {
            // Because the finally block ends with a return, any exception thrown in the try, not
            // only IOException, is dropped, and the caller receives the resolved local path either
            // way.
            IOUtils.closeStream(fileOutputStream);
            IOUtils.closeStream(fsDataInputStream);
            // 传输中的任何错误都不抛出,总是返回本地文件地址
            return localPath;
        }
    }

    /**
     * 判断字节数组中的字节是否全部相同.
     *
     * @param bytes 字节数组
     * @return true ,全部字节相同.false, 不全相同.
     */
    private boolean isAllEmptyBytes(byte[] bytes) {
        // Compares every element with the first. The array must hold at least one byte, because
        // bytes[0] is read unconditionally. A one-byte array returns true.
        byte zero = bytes[0];
        int len = bytes.length;
        for (int i = 1; i < len; i++) {
            if (zero != bytes[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 写文件,将文件从本地写到hdfs中
     *
     * @param localPath    本地文件地址
     * @param hdfsFilePath HDFS文件系统对应的文件地址
     * @return hdfs中实际写入的文件地址
     * @throws Exception 异常错误
     */
    @Override
    public String write(String localPath, String hdfsFilePath) throws Exception {

        LOG.info(String.format("BtxaCryptoStorageServiceImpl.write.info.write file from %s to %s",
                localPath, hdfsFilePath));

        File file = new File(localPath);
        if (!file.exists()) {
            throw new PathExistsException("local filesystem path exists.path:" + localPath);
        }
        if (!file.isFile()) {
            throw new FileNotFoundException("local filesystem path is directory,cannot support directory.path:" + localPath);
        }

        // 目标路径为已存在的目录时,在其后追加本地文件名
        hdfsFilePath = getCheckPath(file.getName(), hdfsFilePath);
        LOG.info("BtxaCryptoStorageServiceImpl.write.info. check path:{}" + hdfsFilePath);

        // Built after getCheckPath so that it names the final file, with the name appended when
        // the target was a directory.
        Path hdfsFilePathReal = new Path(hdfsFilePath);

        FileInputStream fileInputStream = null;
        BufferedInputStream bufferedInputStream = null;
        // If getCheckPath threw, control never reaches this try, so an existing HDFS file is
        // neither overwritten nor deleted.
        try {
            fileInputStream = new FileInputStream(file);
            // 获取本地文件输入流
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            write(bufferedInputStream, hdfsFilePathReal);
            return hdfsFilePath;
        } catch (Throwable e) {
            // 删除写了一半的文件
            boolean delete = getFileSystem().delete(hdfsFilePathReal, false);
            LOG.warn(String.format("BtxaCryptoStorageServiceImpl.write.info.write file from %s to %s error," +
                    "rolling delete file %s result %s", localPath, hdfsFilePath, hdfsFilePathReal, delete));
            // The delete is non-recursive and runs for any Throwable, even one raised before the
            // HDFS file was created. The original error is then rethrown unchanged.
            throw e;
        } finally {
            IOUtils.closeStream(bufferedInputStream);
            IOUtils.closeStream(fileInputStream);
        }
    }

    /**
     * 判断hdfs文件系统中路径是否存在，存在且为目录则将文件名添加上，存在且为文件则抛出异常，否则直接返回。
     *
     * @param name         原文件名
     * @param hdfsFilePath hdfs文件系统对应的文件地址
     * @return 检查后的hdfs文件地址
     * @throws IOException io异常
     */
    private String getCheckPath(String name, String hdfsFilePath) throws IOException {
        // The exists and isDirectory results are both taken before branching. For example name
        // "a.txt" with an existing directory "/data" gives "/data" + File.separator + "a.txt",
        // while a missing path is returned as given.
        Path hdfsFilePathReal = new Path(hdfsFilePath);
        boolean hdfsPathExists = getFileSystem().exists(hdfsFilePathReal);
        boolean isDirHdfsPath = getFileSystem().isDirectory(hdfsFilePathReal);
        if (hdfsPathExists) {
            if (!isDirHdfsPath) {
                String log = "hdfs path exists.path:" + hdfsFilePath;
                LOG.info("BtxaCryptoStorageServiceImpl.getCheckPath.info.check path is exists and path is file." + log);
                throw new PathExistsException(log);
            } else {
                hdfsFilePath = hdfsFilePath + File.separator + name;
            }
        }
        return hdfsFilePath;
    }


    /**
     * 数据写到HDFS上
     *
     * @param localStream  本地文件的输入流
     * @param hdfsFilePath 存放到HDFS的路径
     * @throws IOException io异常
     */
    private void write(InputStream localStream, Path hdfsFilePath) throws IOException {

        FSDataOutputStream outputStream = null;
        try {
            // create(Path) overwrites an existing file at this path, so the overwrite guard is the
            // earlier getCheckPath check.
            outputStream = getFileSystem().create(hdfsFilePath);

            int buffSize = 4096;
            byte[] buf = new byte[buffSize];
            int bytesRead = localStream.read(buf);
            // read returns -1 at end of stream, which ends the loop. Any positive count is written
            // from offset 0, so a short final read writes only the bytes it filled.
            while (bytesRead >= 0) {
                outputStream.write(buf, 0, bytesRead);
                bytesRead = localStream.read(buf);
            }
        } finally {
            IOUtils.closeStream(outputStream);
        }
    }

    /**
     * 创建多级文件目录,如果会一次性创建都硬盘上,请注意
     *
     * @param path hdfs filesystem path
     * @return true ,创建成功. false, 创建失败
     */
    @Override
    public boolean mkdir(String path) {
        try {
            LOG.info("BtxaCryptoStorageServiceImpl.mkdir.info. create dir:" + path);
            // mkdirs creates every missing parent, as in mkdir -p. IO failures become false
            // instead of an exception.
            return getFileSystem().mkdirs(new Path(path));
        } catch (IOException e) {
            LOG.error("BtxaCryptoStorageServiceImpl.mkdir.info. create dir error:" + path, e);
            return false;
        }
    }

    /**
     * 删除文件或文件夹
     *
     * @param path        filesystem path
     * @param isRecursive true ,递归删除,但是请注意.如果有大量的文件级需要删除可能会影响性能, false,不递归删除.如果有
     *                    文件级,不删除
     * @return true,删除成功. false,删除失败
     */
    @Override
    public boolean rm(String path, boolean isRecursive) {
        try {
            LOG.info("BtxaCryptoStorageServiceImpl.rm.info. rm dir path" + path + ",isRecursive" + isRecursive);
            // Deleting a non-empty directory with isRecursive false fails inside Hadoop; that
            // IOException is caught and returned as false.
            return getFileSystem().delete(new Path(path), isRecursive);
        } catch (IOException e) {
            LOG.error("BtxaCryptoStorageServiceImpl.rm.info. rm dir error.path:" + path + ",isRecursive" + isRecursive, e);
            return false;
        }
    }

    /**
     * 查找指定filesystem path下的所有文件及文件夹(不递归),请大量谨慎使用
     *
     * @param path filesystem path
     * @return 文件及文件夹列表,查询出错时返回出错前已获取的部分
     */
    @Override
    public List<BtxaFileBo> ls(String path) {
        List<BtxaFileBo> files = Lists.newArrayList();
        try {
            LOG.info("BtxaCryptoStorageServiceImpl.ls.info. look path:" + path);
            // Lists only the direct children, files and directories alike. The iterator is remote,
            // so an error partway through returns the entries collected so far.
            RemoteIterator<LocatedFileStatus> iterator = getFileSystem().listLocatedStatus(new Path(path));
            while (iterator.hasNext()) {
                BtxaFileBo btxaFileBo = new BtxaFileBo();
                LocatedFileStatus fileStatus = iterator.next();
                btxaFileBo.setFile(fileStatus.isFile());
                btxaFileBo.setPath(fileStatus.getPath().toUri().getPath());
                btxaFileBo.setName(fileStatus.getPath().getName());
                files.add(btxaFileBo);
            }
        } catch (IOException e) {
            LOG.error("BtxaCryptoStorageServiceImpl.ls.info. look path error. path:" + path, e);
        }
        return files;
    }

    /**
     * 递归查找指定filesystem path下的所有文件,文件将是完整的文件地址
     *
     * @param path filesystem path
     * @return 文件列表,查询出错时返回出错前已获取的部分
     */
    @Override
    public List<BtxaFileBo> lsr(String path) {
        List<BtxaFileBo> files = Lists.newArrayList();
        try {
            LOG.info("BtxaCryptoStorageServiceImpl.lsr.info. look path:" + path);
            // listFiles with recursive=true walks the whole subtree but yields files only, never
            // directories, so setFile below is true for each entry.
            RemoteIterator<LocatedFileStatus> iterator = getFileSystem().listFiles(new Path(path), true);
            while (iterator.hasNext()) {
                BtxaFileBo btxaFileBo = new BtxaFileBo();
                LocatedFileStatus fileStatus = iterator.next();
                btxaFileBo.setFile(fileStatus.isFile());
                btxaFileBo.setPath(fileStatus.getPath().toUri().getPath());
                btxaFileBo.setName(fileStatus.getPath().getName());
                files.add(btxaFileBo);
            }
        } catch (IOException e) {
            LOG.error("BtxaCryptoStorageServiceImpl.lsr.info. look path:" + path, e);
        }
        return files;
    }

    /**
     * 摧毁,关闭filesystem
     */
    @Override
    public void destroy() {
        try {
            // Expects getFileSystem to have built an instance already, for example through login.
            // Close errors are printed, not thrown.
            fileSystem.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Manual driver. args[0] is the user name, args[1] the operation, and args[2] and args[3] the
     * operation's paths or, for rm, the path and the recursive flag.
     */
    public static void main(String[] args) throws Exception {
        // test method
        String username = args[0];
        String methodName = args[1];

        List<String> confs = Lists.newArrayList("/home/hadoop/hadoop-3.2.1/etc/hadoop/core-site.xml",
                "/home/hadoop/hadoop-3.2.1/etc/hadoop/hdfs-site.xml");

        BtxaCryptoStorageServiceImpl btxaCryptoStorageService = new BtxaCryptoStorageServiceImpl(confs.toArray(new String[0]));

        // The user name is passed as the password too, since login ignores the password.
        btxaCryptoStorageService.login(username, username);

        String lookDir = null;

        switch (methodName) {
            case "read":
                btxaCryptoStorageService.read(args[2], args[3]);
                System.out.println(String.format(">>>>>>read remote file:%s to local file:%s success.", args[2], args[3]));
                break;
            case "write":
                String write = btxaCryptoStorageService.write(args[2], args[3]);
                System.out.println(String.format(">>>>>>upload local file:%s to remote file:%s success.", args[2], args[3]));
                if (!write.equals(args[3])) {
                    System.out.println(">>>>>> !!! upload remote file name change to " + write);
                }
                // Keeps everything up to and including the last '/', so "/data/in/a.txt" gives
                // "/data/in/", the parent that is listed afterwards.
                lookDir = args[3].substring(0,args[3].lastIndexOf("/")+1);
                break;
            case "mkdir":
                boolean mkdir = btxaCryptoStorageService.mkdir(args[2]);
                System.out.println(">>>>>>create dir is " + (mkdir ? "success" : "error"));
                lookDir = args[2].substring(0,args[2].lastIndexOf("/")+1);
                break;
            case "rm":
                boolean rm = btxaCryptoStorageService.rm(args[2], Boolean.parseBoolean(args[3]));
                System.out.println(">>>>>>delete file or dir is " + (rm ? "success" : "error"));
                lookDir = args[2].substring(0,args[2].lastIndexOf("/")+1);
                break;
            case "ls":
                System.out.println(">>>>>>start look dir:" + args[2]);
                List<BtxaFileBo> ls = btxaCryptoStorageService.ls(args[2]);
                for (BtxaFileBo file : ls) {
                    System.out.println(file.getPath());
                }
                System.out.println(">>>>>>end look dir:");
                break;
            case "lsr":
                List<BtxaFileBo> lsr = btxaCryptoStorageService.lsr(args[2]);
                System.out.println(">>>>>>start look dir all file and dir:");
                for (BtxaFileBo file : lsr) {
                    System.out.println(file.getPath());
                }
                System.out.println(">>>>>>end look dir all file and dir.");
                break;
        }

        System.out.println(">>>>>>run method " + methodName + " is done.");

        // Only write, mkdir and rm set lookDir. The listing uses lsr, so it shows files under that
        // parent recursively.
        if (null != lookDir) {
            System.out.println(">>>>>>start look dir:" + lookDir);
            List<BtxaFileBo> ls = btxaCryptoStorageService.lsr(lookDir);
            for (BtxaFileBo file : ls) {
                System.out.println(file.getPath());
            }
            System.out.println(">>>>>>end look dir:");
        }

        btxaCryptoStorageService.destroy();

        // Exits explicitly after closing the FileSystem, rather than waiting for any remaining
        // non-daemon threads.
        System.exit(0);

    }
}
