/*
 * Immutable holder for an attachment's file name, URL and checksum plus a JSON cargo object. The
 * constructor replaces a null cargo with an empty JSONObject, so getCargo never returns null.
 */
package galnofen.android;

import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

@AsurClass
public class Attachment {
    private final String url;
    private final String checksum;
    private final String fileName;
    /**
     * Marked transient, so Java serialization of an Attachment skips the cargo.
     */
    private final transient JSONObject cargo;

    public Attachment(String fileName, String url, String checksum, JSONObject cargo) {
        super();
        this.url = url;
        this.checksum = checksum;
        this.fileName = fileName;
        this.cargo    = cargo == null ? new JSONObject(): cargo;
    }
    
    public String getUrl() {
        return url;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getFileName() {
        return fileName;
    }

    public JSONObject getCargo() {
        return cargo;
    }
}
