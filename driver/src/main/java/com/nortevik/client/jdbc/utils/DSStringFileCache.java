package com.nortevik.client.jdbc.utils;

import com.nortevik.client.hivecommon.api.WebBrowserClient;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * A utility class that stores a set of string pairs in a file cache.
 * Every read and write merges the file contents into memory and then rewrites
 * the file with the contents of the memory cache.
 */
public class DSStringFileCache extends DSStringCache {
    private static final String NEW_LINE = "\n";
    private static final String READ_WRITE = "rw";
    private static final String SYSTEM_CURRENT_USER = "user.name";

    /**
     * Memory is the working copy. Every call merges the file into it and then rewrites the file
     * from it.
     */
    private DSStringMemoryCache m_DSMemoryCache;
    private String m_filePath;
    private char m_delimiterChar;

    /**
     * Constructs and instance of the DSStringFileCache class
     * @param logger an instance of a logger to output log messages to 
     * @param filePath the file path to the cache file
     * @param isCaseSensitive whether the cache is case sensitive or not
     * @param canContainNulls whether the cache can contain nulls as values
     * @param delimChar the delimiter for separating the contents of each entry
     */
    public DSStringFileCache(ILogger logger, String filePath, boolean isCaseSensitive, boolean canContainNulls, char delimChar) {
        super(logger, isCaseSensitive, canContainNulls);
        m_DSMemoryCache = new DSStringMemoryCache(logger, isCaseSensitive, canContainNulls);
        m_filePath = filePath;
        m_delimiterChar = delimChar;
    }

    /**
     * Gets the value that is cached for a specific key, if available. 
     * @param key the key to find in the cache
     * @return the value of the key
     * @throws ErrorException if there is an error retrieving the value of the key
     */
    @Override
    public String getValue(String key) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Syncing before the read makes entries written by other processes visible. It also
        // rewrites the file on every lookup.
        syncMemoryCacheWithFileCache();
        return m_DSMemoryCache.getValue(key);
    }

    /**
     * Gets the expiration time for a specific key 
     * @param key the key to find in the cache
     * @return the expiration time of the key
     * @throws ErrorException if there is an error retrieving the expiry time of the key
     */
    @Override
    public long getExpiry(String key) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        syncMemoryCacheWithFileCache();
        return m_DSMemoryCache.getExpiry(key);
    }

    /**
     * Sets a key-value pair to be cached
     * @param key the key to store in the cache
     * @param value the string to store as the value of the key
     * @param expiry the expiration time to set for the key
     * 
     * @return true if value was set properly, false otherwise
     * @throws ErrorException if there is an error writing the key-value pair to the cache
     */
    @Override
    public boolean setValue(String key, String value, long expiry) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Nulls are refused here whatever canContainNulls says, so no null is ever written to the
        // file.
        if (key == null || value == null) {
            return false;
        }
        
        // Memory is updated before the sync. The merge does not replace existing memory keys, so
        // the new value beats any older copy in the file.
        boolean result = m_DSMemoryCache.setValue(key, value, expiry);
        if (!result) {
            return false;
        }

        syncMemoryCacheWithFileCache();
        return true;
    }

    /**
     * Reads and locks the cache file to retrieve all contents and store in a collection
     * @return a collection containing the key-value pairs in the cache file
     * @throws ErrorException if the cache file cannot be read from
     */
    public Collection<DSStringCacheEntry> readFromCacheFile() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        Collection<DSStringCacheEntry> contents = new HashSet<DSStringCacheEntry>();
        // Opening in "rw" mode creates the file when it is missing, so a first read returns an
        // empty set. lock() is exclusive and blocks until other holders release it.
        try (RandomAccessFile file = new RandomAccessFile(m_filePath, READ_WRITE);
                FileChannel fileChannel = file.getChannel();
                FileLock fileLock = fileChannel.lock();) {
            // Each line must split into exactly key, value and expiry. Keys and values therefore
            // must not contain the delimiter or a newline.
            for (String line = file.readLine(); line != null; line = file.readLine()) {
                // split the current line into 3 sections: key, value, expiry
                String[] parts = line.split(String.valueOf(m_delimiterChar));
                DSStringCacheEntry entry = new DSStringCacheEntry(parts[0], parts[1], Long.parseLong(parts[2]));
                contents.add(entry);
            }
        } catch (NonWritableChannelException | IOException e) {
            throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.CACHE_FILE_OPERATION_ERROR.name(), e.getMessage(), e.getCause());
        }
        return contents;
    }

    /**
     * Replaces the contents in the cache file with the contents in the memory cache
     * @returns true if writing is successful
     * @throws ErrorException if the cache file cannot be written to
     */
    private boolean syncMemoryCacheWithFileCache() throws ErrorException {
        // The read and the rewrite each take the file lock separately. For a key present in both,
        // the memory entry wins.
        LogUtilities.logFunctionEntrance(m_logger);
        // add all entries in the file cache to the memory cache without replacing the ones already in memory
        Collection<DSStringCacheEntry> fileCacheContents = readFromCacheFile();
        m_DSMemoryCache.addValuesWithoutReplacement(fileCacheContents);

        // remove all entries in the file cache and write the contents from the memory cache, under the lock
        try (RandomAccessFile file = new RandomAccessFile(m_filePath, READ_WRITE);
            FileChannel fileChannel = file.getChannel();
            FileLock fileLock = fileChannel.lock()) {
            // The file is truncated and narrowed to the current user before any entry is written.
            fileChannel.truncate(0);
            setFilePermissions();
            // Every memory entry is written, including those just merged from the file. The file
            // ends up holding the union.
            for (DSStringCacheEntry entry : m_DSMemoryCache.getValues()) {
                ByteBuffer bytes = ByteBuffer.wrap((entry.key + m_delimiterChar + entry.value + m_delimiterChar + String.valueOf(entry.expiry) + NEW_LINE).getBytes());
                fileChannel.write(bytes);
            }
        } catch (IOException e) {
            throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.CACHE_FILE_OPERATION_ERROR.name(), e.getMessage(), e.getCause());
        }
        return true;
    }

    /**
     * Grants the current user, and no one else, read, write and execute permissions on the cache file.
     * @returns true if setting permissions completed successfully
     * @throws ErrorException if an error is encountered while setting file permissions
     */
    private boolean setFilePermissions() throws ErrorException {
        // On Windows, the whole ACL is replaced by one allow-all entry for user.name. On Unix and
        // Mac the mode becomes owner read, write and execute only. Any other OS, or any failure,
        // surfaces as CACHE_FILE_OPERATION_ERROR.
        LogUtilities.logFunctionEntrance(m_logger);
        Path filePath = Paths.get(m_filePath);
        try {
            Set<PosixFilePermission> permissions = null;
            WebBrowserClient.OsType os = WebBrowserClient.getOperatingSystem();
            switch (os) {
                case WINDOWS: {
                        UserPrincipalLookupService lookupService = filePath.getFileSystem().getUserPrincipalLookupService();
                        UserPrincipal user = lookupService.lookupPrincipalByName(System.getProperty(SYSTEM_CURRENT_USER));
                        EnumSet<AclEntryPermission> allPermissions = EnumSet.allOf(AclEntryPermission.class);
                        AclEntry entry = AclEntry.newBuilder().setType(AclEntryType.ALLOW)
                                                            .setPrincipal(user)
                                                            .setPermissions(allPermissions)
                                                            .build();
                        AclFileAttributeView view = Files.getFileAttributeView(filePath, AclFileAttributeView.class);
                        view.setAcl(Collections.singletonList(entry));
                        break;
                    }
                case UNIX :
                case MAC: {
                        PosixFileAttributeView view = Files.getFileAttributeView(filePath, PosixFileAttributeView.class);
                        // The existing permission set is cleared and refilled so that group and
                        // other bits are dropped.
                        permissions = view.readAttributes().permissions();
                        permissions.clear();
                        permissions.add(PosixFilePermission.OWNER_READ);
                        permissions.add(PosixFilePermission.OWNER_WRITE);
                        permissions.add(PosixFilePermission.OWNER_EXECUTE);
                        Files.setPosixFilePermissions(filePath, permissions);
                        break;
                    }
                default:
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.SSO_UNSUPPORTED_OS.name(), System.getProperty("os.name"));
            } 
        } catch (Exception e) {
            throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.CACHE_FILE_OPERATION_ERROR.name(), e.getMessage(), e.getCause());
        }
        return true;
    }
}
