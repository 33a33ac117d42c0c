/*
 * Reads the file list from a "getDownloadFiles" reply and brings each named file up to date
 * through the DownloadManager. For every element it looks up the first entry already stored under
 * that name. It keeps that entry when it matches and is usable, and resumes it when it is paused.
 * Otherwise it asks the manager to download the file again, and the manager's callbacks report how
 * the transfers go.
 */
package galnofen.android.downloadmanager.api;

import android.content.Context;
import android.os.Handler;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.downloadmanager.DownloadEntry;
import galnofen.android.downloadmanager.DownloadManager;

/**
 * Handles the "getDownloadFiles" API response: params "files" is an array of
 * {"name", "url", "checksum"?, "cargo"?}, and each file not already held is downloaded.
 */
public class GetDownloadFilesApiHandler extends BaseApiHandler implements ApiHandler {

	private static final String KEY_FILES = "files";

	/**
	 * All lookups, resumes and new transfers go through this manager, keyed by the file name.
	 */
	private final DownloadManager downloadManager;

	/**
	 * Context and handler are accepted for the registration signature; downloads run on the
	 * manager's own pool.
	 */
	public GetDownloadFilesApiHandler(Context context, Handler handler, DownloadManager downloadManager) {
		super();
		this.downloadManager = downloadManager;
	}

	@Override
	public String getApiMethod() {
		return "getDownloadFiles";
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		// When the reply has no usable "files" array this is null, and nothing is downloaded.
		JSONArray files = apiPayload.getApiParams().getParamTraverse(KEY_FILES).asJSONArray();
		if (files == null) {
			logger.d("handle [%s] response : no files", getApiMethod());
			return;
		}
		for (int i = 0; i < files.length(); i++) {
			// A non-object element gives null here, so the getString below throws and the catch
			// skips it.
			JSONObject file = files.optJSONObject(i);
			try {
				String name = file.getString("name");
				String url = file.getString("url");
				// An absent or JSON-null checksum becomes null, which accepts whatever checksum is
				// stored; otherwise the case is ignored, so "AB12" matches a stored "ab12".
				String checksum = file.isNull("checksum") ? null : file.optString("checksum");
				List<DownloadEntry> known = downloadManager.query(name);
				// Only the first entry stored under the name is compared.
				DownloadEntry entry = known.isEmpty() ? null : known.get(0);
				// A different url or checksum, or a failed or expired entry, falls through to a
				// fresh download.
				if (entry != null && url.equals(entry.getUrl())
						&& (checksum == null || checksum.equalsIgnoreCase(entry.getChecksum()))) {
					// Same file: keep a good copy or running transfer, continue a paused one.
					if (entry.getStatus() == DownloadEntry.Status.DOWNLOADING
							|| (entry.getStatus() == DownloadEntry.Status.DOWNLOADED && !entry.isExpired())) {
						continue;
					}
					if (entry.getStatus() == DownloadEntry.Status.PAUSED) {
						downloadManager.resume(name);
						continue;
					}
				}
				downloadManager.download(name, url, checksum, file.optJSONObject("cargo"));
				logger.d("download started: %s", name);
			} catch (Exception e) {
				// One bad element is skipped without stopping the rest.
				logger.d("skipping download file %s: %s", file, e);
			}
		}
	}

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
		logger.d("handle [%s] response : fail", getApiMethod());
	}
}
