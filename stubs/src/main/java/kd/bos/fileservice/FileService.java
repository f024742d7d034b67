// Stand-in for the platform's file service: uploaded bytes kept in memory by url and read back; emptied when the store is reset.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import standin.DataStore;

public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    FileService() {
        DataStore.onReset(files::clear);
    }

    /** Stores a copy of the bytes under the url (replacing what was there) and returns the url; for the import host, runs and tests. */
    public String upload(String url, byte[] content) {
        files.put(url, content.clone());
        return url;
    }

    /** The stored bytes of the url; an unknown url is an error. */
    public InputStream getInputStream(String url) {
        byte[] content = files.get(url);
        if (content == null) {
            throw new KDException("file not found: " + url);
        }
        return new ByteArrayInputStream(content);
    }
}
