/*
 * Offers static file helpers built on java.io.File and java.nio: reading and replacing UTF-8 text
 * files, joining path strings, creating and deleting directories, moving files, and touching
 * health-check files. writeTextContentToFile builds on getTextFileContent and the private writer,
 * while touch and writeTimestampAsSecond first prepare the parent through isDirectoryEmpty and
 * mkdirs. The delete, move and touch helpers report failure through a boolean or a log line,
 * whereas the text read and write helpers throw IOException.
 */
package com.taltevik.jcq.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    private static Logger log = LoggerFactory.getLogger(FileUtils.class.getName());

    private static final String UTF8 = "UTF-8";

    /**
     * Throws on any call, including a reflective one, so the class is used only through its static
     * methods.
     */
    private FileUtils(){
        throw new IllegalStateException("Utility class");
    }

    /**
     * Reads the whole file with one read into a buffer sized from File.length and decodes it as
     * UTF-8. It returns null when the file does not exist, or when that single read returns fewer
     * bytes than the length.
     */
    public static String getTextFileContent(String filePath) throws IOException {
        File file = new File(filePath);
        if (file.exists()) {
            byte data[] = new byte[(int) file.length()];
            boolean result;
            try (
                    FileInputStream inputStream = new FileInputStream(file);
            ) {
                int len = inputStream.read(data);
                result = (len == data.length);
            }
            if (result) {
                return new String(data, UTF8);
            }
        }
        return null;
    }

    /**
     * Replaces the file in four steps: write the new text to name.tmp, copy any current content to
     * name.bak, delete the original, then rename the temp file onto the name. The new data is
     * complete before the original is removed, so an interruption after the delete leaves the new
     * text in .tmp and the old text in .bak. Only successes of the delete and rename are logged,
     * and neither result is returned.
     */
    public static void writeTextContentToFile(String fileName, String data) throws IOException {
        String tmpFile = fileName + ".tmp";
        writeTextContentToFileNotSafe(tmpFile, data);

        String bakFile = fileName + ".bak";
        String prevContent = getTextFileContent(fileName);
        if (prevContent != null) {
            writeTextContentToFileNotSafe(bakFile, prevContent);
        }
        File file = new File(fileName);

        if (file.delete()) {
            log.debug("delete file:{} success.", fileName);
        }
        file = new File(tmpFile);
        if (file.renameTo(new File(fileName))) {
            log.debug("rename:{} to {} success.", tmpFile, fileName);
        }
    }

    public static boolean fileExists(String fileName) {
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * Also returns true for a missing path and for a plain file, because File.list returns null
     * for anything that is not a directory.
     */
    public static boolean isDirectoryEmpty(String directory) {
        File file = new File(directory);
        if (!file.exists()) {
            return true;
        }
        String[] files = file.list();
        return files == null || files.length == 0;
    }

    /**
     * File.mkdirs also returns false when the directory already exists, so an existing directory
     * is logged as a failed mkdirs.
     */
    public static void mkdirs(String fileName) {
        File file = new File(fileName);
        if (file.mkdirs()) {
            log.info("mkdirs success:{}", fileName);
        } else {
            log.warn("mkdirs failed:{}", fileName);
        }
    }

    /**
     * If either part is null or empty the other is returned as is, e.g. join("", "b") gives "b". A
     * separator is added only when neither side supplies one, so "a" and "b" give "a/b" on Unix,
     * while "a/" and "/b" give "a//b".
     */
    public static String join(String file1, String file2) {
        if (StringUtils.isEmpty(file1) || StringUtils.isEmpty(file2)) {
            return (!StringUtils.isEmpty(file1)) ? file1 : file2;
        }
        StringBuilder sb = new StringBuilder(file1);
        if (!(file1.endsWith(File.separator) || file2.startsWith(File.separator))) {
            sb.append(File.separator).append(file2);
        } else {
            sb.append(file2);
        }
        return sb.toString();

    }

    /**
     * A call with exactly two String arguments binds to the two-argument overload, which tolerates
     * empty parts. This one returns null for a null or empty array and throws
     * IllegalArgumentException when any element is null or empty.
     */
    public static String join(String... paths) {
        if (paths == null || paths.length == 0) {
            return null;
        }
        for (int index = 0; index < paths.length; index++) {
            if (StringUtils.isEmpty(paths[index])) {
                throw new IllegalArgumentException("null or empty error,param:" + Arrays.toString(paths));
            }
        }
        StringBuilder sb = new StringBuilder(paths[0]);
        for (int i = 1; i < paths.length; i++) {
            if (!(paths[i - 1].endsWith(File.separator) || paths[i].startsWith(File.separator))) {
                sb.append(File.separator).append(paths[i]);
            } else {
                sb.append(paths[i]);
            }
        }
        return sb.toString();
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static void writeTextContentToFileNotSafe(String fileName, String data) throws IOException {
        File file = new File(fileName);
        File fileParent = file.getParentFile();
        if (fileParent != null) {
            if (fileParent.mkdirs()) {
                log.info("make directory:{} success.", fileName);
            }
        }
        try (
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file), UTF8);
        ) {
            outputStreamWriter.write(data);
        }
    }

    /**
     * Returns true when the path already exists, whether as a directory or as a file, or when it
     * was created.
     */
    public static boolean makeDirIfNotExist(String path) {
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            log.error("create dir {} failed, please check", path);
            return false;
        }
        return true;
    }

    /**
     * Null or empty input is returned unchanged; a path without a separator gives null from
     * File.getParent.
     */
    public static String getParent(String path) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        File file = new File(path);
        return file.getParent();
    }

    /**
     * Deletes depth first. The &= keeps visiting every child after a failure, and the && skips
     * deleting the directory itself once any child failed, so a partial failure returns false and
     * leaves the directory in place.
     */
    public static boolean delete(String path) {
        boolean result = true;
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        if (file.isFile()) {
            return file.delete();
        }
        File[] files = file.listFiles();
        if (files != null) {
            for (File subFile : files) {
                result &= delete(subFile.getPath());
            }
        }
        result = result && file.delete();
        return result;
    }

    /**
     * Not recursive: File.delete fails on a directory that still has entries, so this returns
     * false for a non-empty directory.
     */
    public static boolean deleteDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }

        return file.delete();
    }


    /**
     * REPLACE_EXISTING overwrites an existing target. Returns false for null arguments or when
     * Files.move throws an IOException.
     */
    public static boolean moveTo(File oldFile, File newFile) {
        if (oldFile != null && newFile != null) {
            try {
                Files.move(Paths.get(oldFile.getAbsolutePath()), Paths.get(newFile.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException e) {
                log.error("move file {}, to {}, failed, exception is {}", oldFile.getAbsolutePath(), newFile.getAbsolutePath(), e);
                return false;
            }
        }
        return false;
    }


    /**
     * 文件touch操作
     * 1.不存在文件，则创建文件，内容为空
     * 2.更新文件最近修改时间为系统时间
     * @param file 目标文件
     * @return 修改时间更新成功返回true
     */
    public static boolean touch(File file) {
        //目录为空时创建目录
        if (isDirectoryEmpty(file.getParent())) {
            // Runs when the parent is missing, and also when it exists but is empty; in that case
            // mkdirs returns false and only a warning is logged.
            mkdirs(file.getParent());
            log.info("health check directory created.");
        }
        if (!file.exists()) {
            // 文件创建 失败返回false
            try (
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
            ) {
                log.info("create file {} successfully when try to touch first time.", file);
            } catch (IOException e) {
                log.error("fail to create health file: {}, exception is {}", file.getAbsolutePath(), e);
                return false;
            }
        }

        //更新文件最近修改时间，设置与系统时间一致
        long currentTime = SystemClock.now();
        // setLastModified reads the clock value as milliseconds since the epoch; a false result is
        // logged and returned.
        if (file.setLastModified(currentTime)) {
            if (log.isDebugEnabled()) {
                log.debug("touch health file: {} successfully at {}.", file, currentTime);
            }
            return true;
        }
        log.info("touch health file: {} failed at {}.", file, currentTime);
        return false;
    }

    /**
     * Unlike touch, stores the current time in seconds as decimal text inside the file and forces
     * it to disk, returning false when the file cannot be created or written.
     */
    public static boolean writeTimestampAsSecond(File file) {
        if (isDirectoryEmpty(file.getParent())) {
            mkdirs(file.getParent());
            log.info("health check directory created.");
        }
        if (!file.exists()) {
            // 文件创建 失败返回false
            try (
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
            ) {
                log.info("create file {} successfully when try to touch first time.", file);
            } catch (IOException e) {
                log.error("fail to create health file: {}, exception is {}", file.getAbsolutePath(), e);
                return false;
            }
        }
        long currentTime = SystemClock.now();
        // Opening FileOutputStream without append truncates the file, so writing a shorter number
        // at position 0 leaves no digits of an older, longer value behind.
        try (
                FileOutputStream fileOutputStream = new FileOutputStream(file);
        ) {
            // Integer division drops the milliseconds, e.g. 12345678 becomes 12345.
            currentTime = currentTime / 1000;
            String time = String.valueOf(currentTime);
            ByteBuffer buffer = ByteBuffer.allocate(time.getBytes().length);
            buffer.put(time.getBytes(), 0, time.getBytes().length);
            buffer.flip();
            fileOutputStream.getChannel().write(buffer, 0);
            // force(true) pushes both content and metadata to the storage device before success is
            // logged.
            fileOutputStream.getChannel().force(true);
            log.info("touch health file: {} successfully at {}.", file, currentTime);
            return true;
        } catch (FileNotFoundException e) {
            log.info("touch health file: {} failed at {}. exception is", file, currentTime, e);
        } catch (IOException e) {
            log.info("touch health file: {} failed at {}. exception is", file, currentTime, e);
        }
        return false;
    }
}
