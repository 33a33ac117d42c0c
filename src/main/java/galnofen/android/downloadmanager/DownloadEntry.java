/*
 * Mutable status record owned by DownloadManager. Status and task are package-private and volatile
 * so that pool threads and callers see each other's writes, and the manager changes both under the
 * entry's lock. toJson and fromJson carry the entry through the manager's index file; the file
 * itself is left out, because fromJson rebuilds it from the directory and the name.
 */
package galnofen.android.downloadmanager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One named download: its source URL, target file and current status.
 */
public class DownloadEntry {

	public enum Status {
		DOWNLOADING, DOWNLOADED, PAUSED, CANCELED, FAILED
	}

	private final String name;
	private final String url;
	private final String checksum;
	private final JSONObject cargo;
	private final File file;
	volatile Status status;
	/** Token of the transfer currently allowed to write this entry; null when none runs. */
	volatile Object task;

	DownloadEntry(String name, String url, String checksum, JSONObject cargo, File file, Status status) {
		this.name = name;
		this.url = url;
		this.checksum = checksum;
		// An absent cargo becomes an empty object, so getCargo never returns null.
		this.cargo = cargo == null ? new JSONObject() : cargo;
		this.file = file;
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	/** Expected hex digest (MD5, SHA-1 or SHA-256 by length), or null. */
	public String getChecksum() {
		return checksum;
	}

	/** Free-form data given to download(); never null. */
	public JSONObject getCargo() {
		return cargo;
	}

	public File getFile() {
		return file;
	}

	public Status getStatus() {
		return status;
	}

	/** A DOWNLOADED entry whose file is gone is expired; other entries never are. */
	public boolean isExpired() {
		return status == Status.DOWNLOADED && !file.isFile();
	}

	JSONObject toJson() throws JSONException {
		// putOpt leaves out a null checksum, which fromJson then reads back as null.
		return new JSONObject().put("name", name).put("url", url).putOpt("checksum", checksum)
				.put("cargo", cargo).put("status", status.name());
	}

	/** A transfer cannot outlive its process, so a stored DOWNLOADING entry comes back PAUSED. */
	static DownloadEntry fromJson(JSONObject json, File dir) {
		String name = json.optString("name", null);
		String url = json.optString("url", null);
		// Entries without a name or URL are dropped, and loadIndex skips the null.
		if (name == null || url == null) {
			return null;
		}
		Status status;
		try {
			// A missing or unknown status name makes valueOf throw, and the entry is kept as
			// FAILED rather than dropped.
			status = Status.valueOf(json.optString("status"));
		} catch (IllegalArgumentException e) {
			status = Status.FAILED;
		}
		if (status == Status.DOWNLOADING) {
			status = Status.PAUSED;
		}
		return new DownloadEntry(name, url, json.optString("checksum", null),
				json.optJSONObject("cargo"), new File(dir, name), status);
	}

	@Override
	public String toString() {
		return "DownloadEntry[" + name + ", " + status + ", " + url + "]";
	}
}
