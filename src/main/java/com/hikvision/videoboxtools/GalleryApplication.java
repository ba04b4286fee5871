/*
 * Keeps the gallery's shared file list in a lazily created singleton and sets up the image loader
 * once, when that singleton is first built. Callers fill fileInfoList, then sortFileList fills
 * each entry's derived date and size fields and reorders the list month by month.
 * getMonthGroupedList and the getDateList/getBitmapList filters read that ordered list without
 * changing it, and viewer screens such as SendMediaActivity copy entries out of it. clear empties
 * and drops this state, so the next getApplication call builds a new instance.
 */
package com.hikvision.videoboxtools;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.hikvision.base.util.BaseCommonUtils;
import com.hikvision.videoboxtools.entity.FileInfo;
import com.hikvision.videoboxtools.entity.GroupFileInfo;
import com.hikvision.videoboxtools.util.ThumbManager;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class GalleryApplication {

    /**
     * Caller-filled list that sortFileList reorders in place and every query below scans; clear
     * sets it to null.
     */
    public ArrayList<FileInfo> fileInfoList;

    public ThumbManager manager;

    /**
     * LruCache counts each entry as size one by default, so the limit of 30 keeps at most 30
     * bitmaps.
     */
    public LruCache<String, Bitmap> cache;

    public float density;

    public int screenHeight;

    public int screenWidth;

    public static final String DISPLAY_DATE_FORMAT = "yyyy/MM/dd HH:mm";

    public static final int DISPLAY_SIZE_LENGTH = 4;

    /**
     * Month key used for grouping and filtering: two files share a group exactly when their
     * yyyy-MM strings are equal.
     */
    private static final String DATE_FORMAT = "yyyy-MM";

    private static GalleryApplication mInstance;

    /**
     * Builds the one instance on the first call; later calls ignore the context and return the
     * same object until clear resets it.
     */
    public static GalleryApplication getApplication(android.content.Context context) {
        if (mInstance == null) {
            mInstance = new GalleryApplication(context);
        }
        return mInstance;
    }

    private GalleryApplication(Context context) {
        mInstance = this;
        fileInfoList = new ArrayList<FileInfo>();
        manager = new ThumbManager();
        cache = new LruCache<String, Bitmap>(30);
        // Image loader settings: decoded images are capped at 480x800, and a 5 MB LRU memory cache
        // keeps one size per image. The disc cache holds at most 50 MB and 100 files, saved as
        // JPEG at quality 75, and three below-normal-priority threads serve requests first in,
        // first out.
        ImageLoaderConfiguration config =
                new ImageLoaderConfiguration.Builder(context)
                        .memoryCacheExtraOptions(480, 800)
                        .discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG,
                                75).threadPoolSize(3)
                        .threadPriority(Thread.NORM_PRIORITY - 1)
                        .tasksProcessingOrder(QueueProcessingType.FIFO)
                        .denyCacheImageMultipleSizesInMemory()
                        .memoryCache(new LruMemoryCache(5 * 1024 * 1024))
                        .memoryCacheSize(5 * 1024 * 1024)
                        .discCacheSize(50 * 1024 * 1024).discCacheFileCount(100) // 缓存文件数量
                        .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                        .imageDownloader(new BaseImageDownloader(context))
                        .imageDecoder(new BaseImageDecoder())
                        .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                        .enableLogging()
                        .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Groups files by month and rebuilds fileInfoList month by month in dateList's order, with
     * each month's files ordered by lastModify, newest first. A map collects each month's list,
     * while dateList records each month once, in sorted position.
     */
    public void sortFileList() {
        HashMap<String, ArrayList<FileInfo>> tmpMap = new HashMap<String, ArrayList<FileInfo>>();
        ArrayList<String> dateList = new ArrayList<String>();
        for (int i = 0; i < fileInfoList.size(); i++) {
            FileInfo info = fileInfoList.get(i);
            // Derived fields are filled only for entries that have no month key yet, so a repeated
            // sort does not read the file length again.
            if (info.getDate() == null) {
                info.setDate(BaseCommonUtils.formatDate(info.getLastModify(), DATE_FORMAT));
                info.setDisplayDate(BaseCommonUtils.formatDate(info.getLastModify(),
                        DISPLAY_DATE_FORMAT));
                info.setFileSize(new File(info.getPath()).length());
                info.setDisplaySize(BaseCommonUtils.sizeToStringOneLeft(info.getFileSize()));
            }
            ArrayList<FileInfo> list = tmpMap.get(info.getDate());
            if (list != null) {
                /* 根据lastModify进行排序 */
                for (int j = list.size() - 1; j >= 0; j--) {
                    FileInfo tmpInfo = list.get(j);
                    // Scanning from the oldest end, the file goes right after the first entry that
                    // is newer than it, or to the front if none is. Example: [300, 100] with 200
                    // skips 100 and lands after 300, giving [300, 200, 100]. A tie passes the
                    // equal entry and is placed ahead of it.
                    if (info.getLastModify() < tmpInfo.getLastModify()) {
                        list.add(j + 1, info);
                        break;
                    } else {
                        if (j == 0) {
                            list.add(0, info);
                        }
                    }
                }
            } else {
                // The first file seen for a month starts that month's list.
                list = new ArrayList<FileInfo>();
                tmpMap.put(info.getDate(), list);
                list.add(info);
            }
            if (dateList.size() != 0) {
                /* 根据date进行排序 */
                for (int j = dateList.size() - 1; j >= 0; j--) {
                    String tmpDate = dateList.get(j);
                    // An equal month is already listed, so the scan stops without adding it twice.
                    // Otherwise the month goes right after the nearest entry, counted from the
                    // end, that it compares below, or to the front if there is none.
                    if (BaseCommonUtils.compareDate(info.getDate(), tmpDate,
                            DATE_FORMAT) == 0) {
                        break;
                    }
                    else if (BaseCommonUtils.compareDate(info.getDate(), tmpDate, DATE_FORMAT) < 0) {
                        dateList.add(j + 1, info.getDate());
                        break;
                    }
                    if (j == 0) {
                        dateList.add(0, info.getDate());
                    }
                }
            }
            else {
                dateList.add(info.getDate());
            }
        }
        // Rebuilds the shared list from the per-month lists; every month in dateList has a map
        // entry because both are filled in the same pass.
        fileInfoList.clear();
        for (int i = 0; i < dateList.size(); i++) {
            ArrayList<FileInfo> list = tmpMap.get(dateList.get(i));
            fileInfoList.addAll(list);
        }
    }

    /**
     * Turns the month-ordered list into one GroupFileInfo per run of equal month keys, holding the
     * run's first file and its length. It relies on sortFileList having run, so that each month
     * forms a single run. Example: months [A, A, B] give A with count 2 and B with count 1; an
     * empty list gives an empty result.
     */
    public ArrayList<GroupFileInfo> getMonthGroupedList()
    {
        ArrayList<GroupFileInfo> filesList = new ArrayList<GroupFileInfo>();
        GroupFileInfo groupInfo = null;
        int count = 0;
        for (int i = 0; i < fileInfoList.size(); i++)
        {
            // isChanged marks that this item opened a new group and is already counted as 1, so it
            // must not be counted again.
            boolean isChanged = false;
            if (groupInfo == null)
            {
                groupInfo = new GroupFileInfo();
                groupInfo.fileInfo = fileInfoList.get(i);
                count = 1;
                isChanged = true;
            }
            if (!(groupInfo.fileInfo.getDate().equals(fileInfoList.get(i).getDate())))
            {
                groupInfo.count = count;
                filesList.add(groupInfo);
                groupInfo = new GroupFileInfo();
                groupInfo.fileInfo = fileInfoList.get(i);
                count = 1;
                isChanged = true;
            }
            // The last item closes the open group, which would otherwise never be added.
            if (i == fileInfoList.size() - 1)
            {
                if (!isChanged)
                {
                    count++;
                    groupInfo.count = count;
                }
                groupInfo.count = count;
                filesList.add(groupInfo);
                break;
            }
            if (!isChanged)
            {
                count++;
            }
        }
        return filesList;
    }
    
    public ArrayList<FileInfo> getDateList(String date) {
        ArrayList<FileInfo> list = new ArrayList<FileInfo>();
        for (int i = 0; i < fileInfoList.size(); i++) {
            FileInfo info = fileInfoList.get(i);
            if (date.equals(info.getDate())) {
                list.add(info);
            }
        }
        return list;
    }

    public ArrayList<FileInfo> getBitmapList()
    {
        ArrayList<FileInfo> list = new ArrayList<FileInfo>();
        for (int i = 0; i < fileInfoList.size(); i++)
        {
            FileInfo info = fileInfoList.get(i);
            // Keeps only type 2, the type ImageViewActivity loads into its viewer through
            // initData(2).
            if (info.getType() == 2)
            {
                list.add(info);
            }
        }
        return list;
    }

    public ArrayList<FileInfo> getBitmapList(String date)
    {
        ArrayList<FileInfo> list = new ArrayList<FileInfo>();
        for (int i = 0; i < fileInfoList.size(); i++)
        {
            if (fileInfoList.get(i).getType() == 2
                    && fileInfoList.get(i).getDate().equals(date))
            {
                list.add(fileInfoList.get(i));
            }
        }
        return list;
    }

    /**
     * Releases the shared state and resets the singleton. The thumbnail manager is cleared but
     * kept, and the next getApplication call builds a fresh instance, which calls the image
     * loader's init again.
     */
    public void clear() {
        if (fileInfoList != null) {
            fileInfoList.clear();
            fileInfoList = null;
        }
        if (cache != null) {
            cache.evictAll();
            cache = null;
        }
        if (manager != null) {
            manager.clear();
        }
        mInstance = null;
    }
}
