/*
 * Runs BtxaCryptoStorageServiceImpl against an in-process HDFS cluster with one DataNode, started
 * once for the class and described to the service through a written core-site.xml. Each test calls
 * the service and checks its results, and where the outcome lies in HDFS it checks through a
 * separate FileSystem handle. All tests share one cluster and one logged-in service, so each works
 * under its own top-level folder to keep paths apart.
 */
package com.quamevia.crypto.impl;

import com.quamevia.crypto.bo.BtxaFileBo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathExistsException;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * hdfs 文件传输,运行在 MiniDFSCluster 上
 */
public class BtxaCryptoStorageServiceImplTest {

    /**
     * As a class rule the folder exists before startCluster and is deleted after stopCluster, so
     * it outlives the cluster that stores its data there.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static MiniDFSCluster cluster;

    private static FileSystem hdfs;

    private static String confPath;

    private static BtxaCryptoStorageServiceImpl service;

    @BeforeClass
    public static void startCluster() throws Exception {
        Configuration conf = new HdfsConfiguration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, tmp.newFolder("hdfs").getAbsolutePath());
        cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        cluster.waitActive();
        hdfs = cluster.getFileSystem();
        File confFile = tmp.newFile("core-site.xml");
        try (OutputStream out = new FileOutputStream(confFile)) {
            // The NameNode's configuration carries this cluster's address, whose port is picked at
            // start-up, so it cannot be written ahead of time.
            cluster.getConfiguration(0).writeXml(out);
        }
        confPath = confFile.getAbsolutePath();
        service = new BtxaCryptoStorageServiceImpl(confPath);
        // A null password is passed for the user running the cluster, unlike the alice login in
        // otherUserMeetsHdfsPermissions.
        service.login(UserGroupInformation.getCurrentUser().getShortUserName(), null);
    }

    @AfterClass
    public static void stopCluster() {
        if (service != null) {
            service.destroy();
        }
        if (cluster != null) {
            cluster.shutdown();
        }
    }

    /**
     * Each call makes a fresh folder, so tests can reuse file names without overwriting one
     * another's local files.
     */
    private static File localFile(String name, String content) throws IOException {
        File file = new File(tmp.newFolder(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static List<String> paths(List<BtxaFileBo> files) {
        List<String> paths = new ArrayList<>();
        for (BtxaFileBo file : files) {
            paths.add(file.getPath());
        }
        Collections.sort(paths);
        return paths;
    }

    @Test
    public void mkdirCreatesEveryLevelAndLsListsIt() {
        assertTrue(service.mkdir("/mk/a/b"));
        // mkdir created both /mk/a and /mk/a/b, and ls reports the child by its full path rather
        // than its name.
        assertEquals(Collections.singletonList("/mk/a/b"), paths(service.ls("/mk/a")));
    }

    @Test
    public void writeThenReadGivesTheSameBytes() throws Exception {
        File local = localFile("a.txt", "hello hdfs");
        assertEquals("/rw/a.txt", service.write(local.getPath(), "/rw/a.txt"));
        File back = new File(tmp.newFolder(), "back.txt");
        assertEquals(back.getPath(), service.read("/rw/a.txt", back.getPath()));
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(back.toPath()));

        // 已存在的目录: 写入时追加本地文件名, 读取时追加远程文件名
        assertTrue(service.mkdir("/rw/dir"));
        assertEquals("/rw/dir/a.txt", service.write(local.getPath(), "/rw/dir"));
        File localDir = tmp.newFolder();
        String read = service.read("/rw/dir/a.txt", localDir.getPath());
        assertEquals(localDir.getPath() + "/a.txt", read);
        assertEquals("hello hdfs", new String(Files.readAllBytes(new File(read).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void writeAndReadRefuseWhatTheyCannotCopy() throws Exception {
        File local = localFile("b.txt", "b");
        service.write(local.getPath(), "/err/b.txt");
        // A second write to the same remote path throws rather than overwriting.
        assertThrows(PathExistsException.class, () -> service.write(local.getPath(), "/err/b.txt"));
        assertThrows(IOException.class, () -> service.write(local.getPath() + ".missing", "/err/missing.txt"));
        assertFalse(hdfs.exists(new Path("/err/missing.txt")));

        // read refuses three cases with three exception types: a missing remote file, a remote
        // directory, and a local target that already exists, which must keep its original content.
        assertThrows(FileNotFoundException.class, () -> service.read("/err/none.txt", tmp.getRoot() + "/none.txt"));
        assertThrows(IllegalArgumentException.class, () -> service.read("/err", tmp.getRoot() + "/err"));
        assertThrows(PathExistsException.class, () -> service.read("/err/b.txt", local.getPath()));
        assertEquals("b", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void rmDeletesANonEmptyFolderOnlyWhenRecursive() throws Exception {
        service.write(localFile("c.txt", "c").getPath(), "/rm/sub/c.txt");
        // Without recursion a non-empty folder is not deleted; rm reports false instead of
        // throwing and leaves the content in place.
        assertFalse(service.rm("/rm", false));
        assertTrue(hdfs.exists(new Path("/rm/sub/c.txt")));
        assertTrue(service.rm("/rm", true));
        assertFalse(hdfs.exists(new Path("/rm")));
    }

    @Test
    public void lsrListsTheFilesOfNestedFolders() throws Exception {
        service.write(localFile("d.txt", "d").getPath(), "/lsr/d.txt");
        service.write(localFile("e.txt", "e").getPath(), "/lsr/x/y/e.txt");
        assertTrue(service.mkdir("/lsr/empty"));
        // lsr returns files only: the empty folder and the intermediate folders x and y are
        // absent.
        assertEquals(Arrays.asList("/lsr/d.txt", "/lsr/x/y/e.txt"), paths(service.lsr("/lsr")));
    }

    @Test
    public void otherUserMeetsHdfsPermissions() throws Exception {
        assertTrue(service.mkdir("/owned"));
        // A second service on the same cluster, logged in as a different user who does not own
        // /owned.
        BtxaCryptoStorageServiceImpl other = new BtxaCryptoStorageServiceImpl(confPath);
        other.login("alice", "alice");
        try {
            // HDFS permission checks deny the create, and mkdir reports this as false rather than
            // an exception.
            assertFalse(other.mkdir("/owned/alice"));
            assertFalse(hdfs.exists(new Path("/owned/alice")));
        } finally {
            // Closed in finally so the second login is released even when an assertion fails.
            other.destroy();
        }
    }
}
