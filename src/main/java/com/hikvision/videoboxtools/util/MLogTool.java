/*
 * Logs text to Android's logcat at five levels and, when the matching flag in Constants is set,
 * also appends a timestamped line to a log file. The file is found lazily by getLogFile, which
 * prefers a folder on mounted external storage and falls back to INTERBNAL_PATH. writeStorage
 * caches the result in logFile and is synchronized, so calls that append to the file run one at a
 * time. The getFinal* helpers build a tag and message from the class, method and line of a frame
 * taken at a fixed depth of the current stack trace.
 */
package com.hikvision.videoboxtools.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 日志管理
 */
public class MLogTool {

    /**
     * 默认的tag前缀
     */
    public static final String TAG_PREFIX = "[HikVision]";

    /**
     * 日志文件路径
     */
    public static String FILE_DIR = "hikbox";

    /**
     * 日志文件名
     */
    public static String FILE_NAME = "log";

    /**
     * 内部日志文件路径，当没有SD卡情况下(供参考,非必须设置)
     */
    public static String INTERBNAL_PATH = "/data/data/com.hikvision.videoboxtools/files";

    /**
     * 默认的错误替代信息
     */
    public static final String MSG_EMPTY = "Empty Msg";

    /**
     * 默认的分隔符
     */
    public static final String MSG_SEPARATOR = " ---- ";
    
    /**
     * 调用的栈层级
     */
    public static final int STACK_LEVEL = 5;

    /**
     * Holds the resolved log file. It stays null until a write finds one, and it is set back to
     * null whenever a lookup fails, so each later write tries again.
     */
    public static File logFile = null;

    /**
     * 日期格式化
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * 级别为verbose的打印
     */
    public static void v(final String tag, final String pMsg) {
        // Logcat gets every call. The flag below only decides whether the same text is also
        // written to the file, and it is read on each call, so changing it takes effect on the
        // next log.
        Log.v(tag, pMsg);
        if (Constants.mVFlag) {
            writeStorage(tag, pMsg);
        }
    }

    /**
     * 级别为debug的打印
     */
    public static void d(final String tag, final String pMsg) {
        Log.d(tag, pMsg);
        if (Constants.mDFlag) {
            writeStorage(tag, pMsg);
        }
    }

    /**
     * 级别为info的打印
     */
    public static void i(final String tag, final String pMsg) {
        Log.i(tag, pMsg);
        if (Constants.mIFlag) {
            writeStorage(tag, pMsg);
        }
    }

    /**
     * 级别为warning的打印
     */
    public static void w(final String tag, final String pMsg) {
        Log.w(tag, pMsg);
        if (Constants.mWFlag) {
            writeStorage(tag, pMsg);
        }
    }

    /**
     * 级别为error的打印
     */
    public static void e(final String tag, final String pMsg) {
        Log.e(tag, pMsg);
        if (Constants.mEFlag) {
            writeStorage(tag, pMsg);
        }
    }
    
//====================================================日志本地写入文件====================================================//
    
    /**
     * 获取要保存到的文件
     */
    private static File getLogFile() {
        // Gives the cached file if there is one. Otherwise it tries external storage, then the
        // internal path, and returns null when neither yields a file.
        File file = null;
        // A cached file is returned as it is, without checking that it still exists.
        if (logFile == null) {
            // This if has no braces and covers the whole try block. When storage is not mounted,
            // control goes straight to the internal-path fallback below.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) // 判断SD卡可用
                try {
                    File dir = new File(Environment.getExternalStorageDirectory() + File.separator + FILE_DIR);
                    // The result of mkdirs is ignored. If the folder can't be made, createNewFile
                    // below fails by throwing or returning false, and either way control reaches
                    // the internal path.
                    dir.mkdirs();
                    file = new File(Environment.getExternalStorageDirectory() + File.separator + FILE_DIR + File.separator + FILE_NAME);
                    if (!file.exists()) {
                        // A false return from createNewFile leaves the try without returning, so
                        // the internal path is used instead.
                        if (file.createNewFile()) {
                            return file;
                        }
                    } else
                        return file;
                } catch (IOException e) {
                    // 外部存储不可写时改用内部路径
                }

            // No folder is created on this path, so the parent of INTERBNAL_PATH must already
            // exist for a new file to be made.
            if (INTERBNAL_PATH != null) {
                file = new File(INTERBNAL_PATH + File.separator + FILE_NAME);
                // An internal file that already exists skips this block and is returned by the
                // final return. A new one is returned only if creating it succeeds.
                if (!file.exists()) {
                    try {
                        if (file.createNewFile()) {
                            return file;
                        }
                    } catch (IOException e) {
                        // An IOException here ends the lookup with null.
                        return null;
                    }
                    // createNewFile returned false, so no file is used.
                    file = null;
                }
            } else {
                file = null;
            }
        } else {
            file = logFile;
        }
        return file;
    }

    /**
     * 保存日志至SD卡或内存
     *@param pMsg
     */
    private static synchronized void writeStorage(final String tag, final String pMsg) {
        // Assigning the result back on every write caches a success and clears a failure.
        File file = getLogFile();
        logFile = file;
        if (file != null) {
            // Every write failure is caught and dropped, so logging never throws to its caller.
            try {
                // DateFormat.format accepts a Number and reads it as epoch milliseconds.
                String time = dateFormat.format(Long.valueOf(System.currentTimeMillis()));
                // 打开文件输出流
                FileOutputStream fos = new FileOutputStream(file, true);
                // Each entry is the time, three spaces, the tag, one space and the message,
                // followed by CRLF and encoded as UTF-8. The stream above was opened in append
                // mode.
                fos.write((time + "   " + tag + " " + pMsg).getBytes("UTF-8"));
                fos.write("\r\n".getBytes("UTF-8"));
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                // 写文件打开文件输出流异常
            } catch (UnsupportedEncodingException e) {
                // 写文件出现的异常
            } catch (IOException e) {
                // 写文件关闭文件输出流出现的异常
            }
        }
    }
    
//====================================================拼装日志消息====================================================//

    /**
     * 最终呈现的日志信息
     */
    public static String getFinalMsg(final String pMsg) {
        String finalMsg = pMsg;
        // 消息替代默认值
        if (null == finalMsg || "".equals(finalMsg)) {
            // A null or empty message is replaced by MSG_EMPTY.
            finalMsg = MSG_EMPTY;
        }

        // 方法名
        final String methodName = getMethodName();
        // 方法名+行号
        final String fixMethodName = new StringBuilder(methodName).append(" ").append(getLineNumber())
                .append(MSG_SEPARATOR).toString();

        // 最后内容的组装
        return new StringBuilder(fixMethodName).append(finalMsg).append(MSG_SEPARATOR).toString();
    }

    /**
     * 最终呈现的TAG信息
     *@return
     */
    public static String getFinalTag() {
        // 前缀+类名
        return new StringBuilder(TAG_PREFIX).append(getClassName()).toString();
    }

    /**
     * 获取行号
     */
    public static String getLineNumber() {
        // 行号
        return "L" + Thread.currentThread().getStackTrace()[STACK_LEVEL].getLineNumber();
    }

    /**
     * 获取方法名
     */
    public static String getMethodName() {
        // 方法名
        return Thread.currentThread().getStackTrace()[STACK_LEVEL].getMethodName();
    }

    /**
     * 获取类名
     */
    private static String getClassName() {
        // 类名
        return Thread.currentThread().getStackTrace()[STACK_LEVEL].getClassName();
    }

}
