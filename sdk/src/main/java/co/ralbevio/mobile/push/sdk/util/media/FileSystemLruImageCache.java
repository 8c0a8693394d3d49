package co.ralbevio.mobile.push.sdk.util.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import co.ralbevio.mobile.push.sdk.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a File system based LRU cache
 * It managed files placed in the cache folder and keeps them in an LRU order
 *
 * The cache capacity is set by initialization. You must ensure that the capacity is not extended over
 * the file system capacity or terrible things will happen
 */
public class FileSystemLruImageCache implements ImageCache {

    private static final String TAG = "MediaManager.ImageCacheFile";

    /** The size of a mega byte in bytes */
    private static final long MB = 1024l *1024l;

    /** The capacity of this cache */
    private long capacity;
    /** The sum total size of the files in the cache */
    private long size;

    /** The File system folder we are working on */
    private File baseCacheDir;

    /** The folder where we store all the image files */
    private File cacheFolder;

    /** The manager of the file order in our LRU cash solution */
    private FileBasedLruOrder lruOrder;

    /**
     * Initiate a file based LRU image cache
     *
     * @param context used to find a file system location for caching storage
     * @param capacity the capacity of the cache in bytes.
     */
    public FileSystemLruImageCache(Context context, long capacity) {
        this.capacity = capacity;
        // size must be zero before the order is built, because reading the order file adds each
        // valid file's length to it through updateCapacity.
        this.size = 0;
        try {
            // choose storage place, favor external storage but allow to use internal storage if external not available.
            if (isExternalCacheAvailable()) {
                baseCacheDir = context.getExternalCacheDir();
            }
            else {
                baseCacheDir = context.getCacheDir();
            }

            // If the chosen cache dir is null or missing, cacheFolder stays null and the cache
            // works as disabled.
            if (baseCacheDir != null && baseCacheDir.exists()) {
                // build the folder where the actual images will be stored
                cacheFolder = new File(baseCacheDir, "/ibm-mce-android-sdk/cache/images");
                if (!cacheFolder.exists()) {
                    if (!cacheFolder.mkdirs()) {
                        Logger.w(TAG, "Failed to create file cache folder " + cacheFolder);
                        // A null cacheFolder marks the cache as disabled; every public method
                        // checks it first and returns null or false.
                        cacheFolder = null;
                    }
                }

                if (cacheFolder != null) {
                    Logger.d(TAG, "File cache initiated with folder " + cacheFolder);
                    try {
                        lruOrder = new FileBasedLruOrder(this, new File(cacheFolder, "/order.json"));
                    } catch (Exception e) {
                        Logger.e(TAG, "Failed to initiate file cache", e);
                        cacheFolder = null;
                    }
                }
            }
        }
        catch (Throwable t) {
            // Any failure, including errors, leaves the cache disabled instead of failing
            // construction.
            Logger.e(TAG, "Failed to initiate LRU file cache", t);
            baseCacheDir = null;
            cacheFolder = null;
        }
    }

    /** @return true if external storage is available */
    private boolean isExternalCacheAvailable() {
        String state = Environment.getExternalStorageState();
        // Only a read-write mount counts; a read-only external mount falls back to internal
        // storage.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * Get a bitmap stored in the cache based on a given string key that represents the image resource url (local or remote)
     *
     * @param key the string that represents the image resource url (local or remote)
     *
     * @return the bitmap that was stored for the given key or null if none such exists
     */
    @Override
    public Bitmap getImage(String key) {
        // The folder is rechecked on each call because it can be removed from outside while the
        // process runs.
        if (cacheFolder == null || !cacheFolder.exists()) {
            Logger.w(TAG, "Can't get image " + key + " from file cache. cache folder does not exist");
            return null;
        }

        try {
            // Looking an entry up also marks it most recently used and rewrites the order file,
            // even when the image turns out to be unreadable below.
            ImageFileEntry imageFileEntry = lruOrder.getEntry(key);
            if (imageFileEntry == null) {
                Logger.d(TAG, "Can't get image " + key + " from file cache. Not found in cache");
                return null;
            }

            File storageFile = getStoredImageFile(imageFileEntry.getFileIndex());
            if (!storageFile.exists()) {
                Logger.w(TAG, "Can't get image " + key + " from file cache. File is missing. Re-validating cache");
                // A missing file means the order and the folder disagree, so every entry is
                // rechecked and size recomputed.
                lruOrder.validateOrder();
                return null;
            }

            try (InputStream imageStream = new FileInputStream(storageFile)) {
                // decodeStream returns null for data it cannot decode rather than throwing, so
                // null can also come back from this path.
                Bitmap image = BitmapFactory.decodeStream(imageStream);
                Logger.d(TAG, "Gor image " + key + " from file cache file: " + storageFile.getAbsolutePath() + " [" + storageFile.length() + "] using entry " + imageFileEntry + " from " + lruOrder);
                return image;
            }
            catch (IOException ioe) {
                Logger.e(TAG, "Failed to image file for " + key + " from " + storageFile);
                // The unreadable file and its entry are dropped together, its length taken off the
                // used size, then the exception is rethrown so the outer catch returns null.
                updateCapacity(false, imageFileEntry);
                storageFile.delete();
                lruOrder.remove(imageFileEntry);
                throw ioe;
            }
        }
        catch (Exception e) {
            Logger.e(TAG, "Failed to load " + key + " image from file cache");
            return null;
        }
    }

    /**
     * Add an image to the cache which will be available later using the given key
     *
     * @param key the key that defines the image (usually the resource url)
     * @param image the bitmap to store
     *
     * @return true if storing was performed, false otherwise
     */
    @Override
    public boolean storeImage(String key, Bitmap image) {
        if (cacheFolder == null || !cacheFolder.exists()) {
            Logger.w(TAG, "Can't store image " + key + " to file cache. Cache folder does not exist");
            return false;
        }

        if (image == null) {
            Logger.w(TAG, "Can't store image " + key + " to file cache. Image is null");
            return false;
        }

        Logger.d(TAG, "Trying to store image in file cache: " + key);

        // A key already in the cache is not stored again; the first image is kept and false is
        // returned.
        if (!hasImage(key)) {
            try {
                // The entry is created and persisted before the image is written; if writing or
                // accounting throws, the inner catch removes it again so no entry is left pointing
                // at a broken file.
                ImageFileEntry imageFileEntry = lruOrder.createNewEntry(key);

                File storageFile = getStoredImageFile(imageFileEntry.getFileIndex());

                try {
                    try (FileOutputStream imageStream = new FileOutputStream(storageFile)) {
                        // PNG is lossless, so the quality argument is ignored by Android.
                        image.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
                    }
                    // Called after the stream is closed so the file length is final. This may
                    // evict least recently used entries to bring size back under capacity.
                    updateCapacity(true, imageFileEntry);
                    Logger.d(TAG, "Stored image from url content of " + key + " into file " + storageFile.getAbsolutePath() + " [" + storageFile.length() + "]. Used entry: " + imageFileEntry + " from " + lruOrder);
                    return true;
                } catch (Exception e) {
                    Logger.d(TAG, "Removing entry for exception " + imageFileEntry, e);
                    lruOrder.remove(imageFileEntry);
                    throw e;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Failed to store " + key + " image on file cache", e);
                return false;
            }
        }
        else {
            Logger.d(TAG, "Not storing " + key + " image in file cache. Already stored");
            return false;
        }
    }

    /**
     * Query if the cache has a bitmap to offer
     *
     * @param key the string that represents the image resource url (local or remote)
     *
     * @return true if the cache stores a bitmap for given key, false otherwise
     */
    @Override
    public boolean hasImage(String key) {
        if (cacheFolder == null || !cacheFolder.exists()) {
            Logger.w(TAG, "Can't find image " + key + " in file cache. Cache folder does not exist");
            return false;
        }

        return lruOrder.hasEntry(key);
    }

    /** @return true if stored images will persist when process exists, false otherwise */
    @Override
    public boolean isPersistent() {
        return true;
    }


    // ================ helper methods for the cache =====================

    /**
     * @return true if the order entry has a valid existing image file, false otherwise
     * This will be used for example to remove order entries that have missing files
     */
    boolean isEntryValid(ImageFileEntry imageFileEntry) {
        File storedImageFile = getStoredImageFile(imageFileEntry.getFileIndex());
        return storedImageFile.exists();
    }

    /** Used for allocating or deallocating space for a stored file if we have an order entry object */
    void updateCapacity(boolean add, ImageFileEntry imageFileEntry) throws IOException, JSONException {
        File storedFile = getStoredImageFile(imageFileEntry.getFileIndex());
        // A missing file counts as zero bytes, in both directions.
        if (!storedFile.exists()) {
            return;
        }

        long newAllocationSize = storedFile.length();
        // Integer division is used for logging only; 1,572,864 bytes shows as 1MB.
        long newAllocationSizeInMB = newAllocationSize / MB;

        if (add) {

            Logger.d(TAG, "Allocating "+ newAllocationSizeInMB + "MB. Status: " + getAllocationStatusString());

            // first we add the size of the new allocation
            size += newAllocationSize;

            // next we remove some least recently used files to ensure 'size' is not higher than 'capacity'
            while (size > capacity && !lruOrder.isEmpry()) {
                ImageFileEntry entry = lruOrder.removeLeastRecentlyUsed();
                File entryStoredFile = getStoredImageFile(entry.getFileIndex());
                // An evicted entry whose file is already missing is dropped without changing size.
                if (entryStoredFile.exists()) {
                    size -= entryStoredFile.length();
                    entryStoredFile.delete();
                }
            }
        }
        else {
            // deallocating the capacity of that file
            Logger.d(TAG, "Deallocating " + newAllocationSizeInMB + "MB. Status: " + getAllocationStatusString());
            // Only the accounting shrinks here; the file stays on disk.
            size -= newAllocationSize;
            // no need to delete or clear the file, we just do that if we need the capacity
        }

        Logger.d(TAG, "Allocation status after: " + getAllocationStatusString());
    }

    /**
     * Just return a string with the status of capacity allocation for this file system cache
     *
     * @return a string with the used size and the capacity of this cache in MB
     */
    private String getAllocationStatusString() {
        long sizeInMb = (size / MB);
        long capacityInMB = capacity / MB;
        return "[" + sizeInMb + "MB / " + capacityInMB + "MB]";
    }

    /** Get a File object for the given file index as stored in the cache's order entry */
    private File getStoredImageFile(long fileIndex) {
        // Image files are named by their decimal index, so index 7 is stored as cacheFolder/7;
        // this cannot clash with order.json.
        return new File(cacheFolder, "/" + fileIndex);
    }

    /**
     * This class is the implementation of an LRU order designed for the File based cache.
     * It maintains an order entry for each of the files in the cache.
     * The order is persistent and represented in a file within the cache folder
     */
    class FileBasedLruOrder {

        private static final String ORDER_KEY = "order";
        private static final String URL_KEY = "url";
        private static final String FILE_INDEX_KEY = "fileIndex";

        // the parent cache. the order manager is inner class within the LRU file cache
        private FileSystemLruImageCache parent;

        // the file in which the order is stored
        private File storageFile;

        // a generic order of image file entries
        private LruOrder<ImageFileEntry> lruOrder;

        // A map from url to file entry
        private Map<String, ImageFileEntry> urlToFileEntryMap;

        // the next file index to use
        private long maxIndex=0l;

        public FileBasedLruOrder(FileSystemLruImageCache parent, File storageFile) throws IOException, JSONException {
            this.parent = parent;
            this.storageFile = storageFile;
            this.lruOrder = new LruOrder<ImageFileEntry>();
            this.urlToFileEntryMap = new HashMap<String, ImageFileEntry>();

            if (storageFile.exists()) {
                try {
                    // If reading fails, the file is rewritten from whatever entries were added
                    // before the failure, none if the JSON did not parse.
                    readOrder();
                }
                catch (Exception e) {
                    // if we failed to read (for some reason) we will create a new (empty) order file
                    saveOrder();
                }
            }
            else {
                saveOrder();
            }
        }

        /** Add a new entry for the given url and maintain lru order */
        public synchronized ImageFileEntry createNewEntry(String url) throws IOException, JSONException {
            // Indexes only grow within a run; an index is not handed out twice even if its entry
            // is later removed.
            long fileIndex = maxIndex;
            maxIndex++;
            ImageFileEntry newEntry = new ImageFileEntry(url, fileIndex);

            // add to the order and to the map
            lruOrder.add(newEntry);
            urlToFileEntryMap.put(url, newEntry);
            // Every change to the order is written straight to disk so the order survives a
            // process restart.
            saveOrder();

            return newEntry;
        }

        /** @return true if there is an entry for the given url, false otherwise */
        public synchronized boolean hasEntry(String url) {
            return urlToFileEntryMap.containsKey(url);
        }

        /** A method to use when a url was used and it's order entry should be moved to first place */
        public synchronized ImageFileEntry getEntry(String url) throws JSONException, IOException {
            // hasEntry takes the same monitor again; Java locks are reentrant, so this does not
            // block.
            if (hasEntry(url)) {
                ImageFileEntry entry = urlToFileEntryMap.get(url);

                lruOrder.used(entry);
                saveOrder();

                return entry;
            }
            else {
                return null;
            }
        }

        /** Remove and return the least recently used entry */
        public synchronized ImageFileEntry removeLeastRecentlyUsed() throws IOException, JSONException {
            ImageFileEntry entry = lruOrder.removeLeastRecentlyUsed();
            urlToFileEntryMap.remove(entry.getUrl());
            saveOrder();

            return entry;
        }

        /** Remove a specific entry (not necessarily the least recently used) */
        public synchronized void remove(ImageFileEntry entry) throws IOException, JSONException {
            lruOrder.remove(entry);
            urlToFileEntryMap.remove(entry.getUrl());
            saveOrder();
        }

        /** @return true if order has no entrys in it, false otherwise */
        public synchronized boolean isEmpry() {
            return lruOrder.isEmpty();
        }

        /**
         * Look at all the orders in the order file and test if there is a corresponding file
         * Remove orders with missing files
         * Re-compute the capacity based on the files that were not deleted due to invalid orders
         */
        public synchronized void validateOrder() throws IOException, JSONException {
            // The used size is rebuilt from scratch: it is zeroed here and every entry whose file
            // still exists adds its length back, which may also evict entries if the total is over
            // capacity.
            parent.size = 0;

            // note that validating the orders will always reduces the size based on those that were deleted
            // further deletion and capacity shrink will be performed when calling updateCapacity
            List<ImageFileEntry> imageFileEntries = lruOrder.getOrder();
            for (ImageFileEntry entry : imageFileEntries) {
                if (parent.isEntryValid(entry)) {
                    parent.updateCapacity(true, entry);
                }
                else {
                    urlToFileEntryMap.remove(entry.getUrl());
                    lruOrder.remove(entry);
                }
            }

            // persist the validated order
            saveOrder();
        }

        /**
         * Read the content and orders from the order file
         * This method will also update parent cash usage with read orders
         */
        private void readOrder() throws IOException, JSONException {
            JSONObject orderFileJSON = readJSON(storageFile);

            JSONArray orderJSONArray = orderFileJSON.getJSONArray(ORDER_KEY);
            for (int i=0; i<orderJSONArray.length(); i++) {
                JSONObject imageEntryJSON = orderJSONArray.getJSONObject(i);
                long fileIndex = imageEntryJSON.getLong(FILE_INDEX_KEY);
                String url = imageEntryJSON.getString(URL_KEY);

                ImageFileEntry entry = new ImageFileEntry(url, fileIndex);

                if (parent.isEntryValid(entry)) {
                    // Entries are re-added in the order they were saved, which keeps the LRU order
                    // across restarts. Entries whose file is missing are skipped.
                    lruOrder.add(entry);
                    urlToFileEntryMap.put(url, entry);
                    // maxIndex ends one past the highest index read, so new files never overwrite
                    // a kept one; indexes 3 and 9 give maxIndex 10. Dropped entries do not raise
                    // it, and reusing their index is harmless because their file is already gone.
                    maxIndex = Math.max(maxIndex, fileIndex+1);

                    // update the capacity based in this valid entry.
                    parent.updateCapacity(true, entry);
                }
            }

            Logger.d(TAG, "Lru order after read: " + lruOrder);
        }

        /** Read And Parse JSON from file */
        private JSONObject readJSON(File file) throws IOException, JSONException {
            InputStream is = new FileInputStream(file);
            if (is == null) {
                return null;
            }

            BufferedReader r = new BufferedReader(new InputStreamReader(is));

            StringBuilder jsonStr = new StringBuilder();
            while (r.ready()) {
                String line = r.readLine();
                if (line == null) break;

                jsonStr.append(line);
                jsonStr.append("\n");
            }

            r.close();

            // Lines are joined with newlines and trimmed before parsing; an empty file fails to
            // parse and throws.
            return new JSONObject(jsonStr.toString().trim());
        }

        /**
         * Save the order from in memory to the file
         * Create an entire JSON object based on the order entries and write it to the file overriding any previous content in it.
         */
        private void saveOrder() throws IOException, JSONException {
            JSONObject fileOrderJSON = new JSONObject();
            JSONArray orderJSONArray = new JSONArray();

            List<ImageFileEntry> order = lruOrder.getOrder();

            for (ImageFileEntry imageFileEntry : order) {
                JSONObject imageEntryJSON = new JSONObject();
                imageEntryJSON.put(URL_KEY, imageFileEntry.getUrl());
                imageEntryJSON.put(FILE_INDEX_KEY, imageFileEntry.getFileIndex());

                orderJSONArray.put(imageEntryJSON);
            }

            fileOrderJSON.put(ORDER_KEY, orderJSONArray);

            // PrintWriter truncates the file, so each save replaces the whole order with the
            // current in-memory one.
            PrintWriter w = new PrintWriter(storageFile);
            w.println(fileOrderJSON.toString());
            w.close();

            Logger.d(TAG, "Lru order after store: " + lruOrder);
        }

        @Override
        public String toString() {
            return "FileBasedLruOrder{" +
                    "parent=" + parent +
                    ", storageFile=" + storageFile +
                    ", lruOrder=" + lruOrder +
                    ", urlToFileEntryMap=" + urlToFileEntryMap +
                    ", maxIndex=" + maxIndex +
                    '}';
        }
    }

    /**
     * Just a simple POJO that relates the url of an image resource to a file index name of the file used for storage
     */
    class ImageFileEntry {
        // the url of the image resource
        private String url;

        // file index name used for storage
        private long fileIndex;

        public ImageFileEntry(String url, long fileIndex) {
            this.url = url;
            this.fileIndex = fileIndex;
        }

        public String getUrl() {
            return url;
        }

        public long getFileIndex() {
            return fileIndex;
        }

        /** Semantic equals - Compare using the url */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ImageFileEntry that = (ImageFileEntry) o;
            // Entries are equal by url alone, ignoring fileIndex, so removing an entry from the
            // order removes whichever entry has that url. The url must not be null or equals and
            // hashCode throw.
            return url.equals(that.url);
        }

        /** Take the hash code from the internal url member */
        @Override
        public int hashCode() {
            return url.hashCode();
        }

        @Override
        public String toString() {
            return "ImageFileEntry{" +
                    "url='" + url + '\'' +
                    ", fileIndex=" + fileIndex +
                    '}';
        }
    }
}
