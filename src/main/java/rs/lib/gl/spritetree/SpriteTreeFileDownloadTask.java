/*
 * Downloads one versioned sprite-tree zip and turns it into two files in the target folder,
 * name_version.png and name_version.bin. createMasterTask supplies SpriteTreeUnzipClientTask,
 * which passes the overrideDir on. hasLocalFile reports when both files already exist in dir or
 * overrideDir. Once a zip has arrived, finishDownload unpacks it, checks that exactly the expected
 * pair was written, deletes the zip, removes files of other versions, and completes. Every failure
 * goes through failWithError, which deletes the zip and both outputs before finishing with a
 * localized error.
 */
package rs.lib.gl.spritetree;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.calendar.Strings;
import rs.lib.filecache.FileDownloadMasterTask;
import rs.lib.filecache.FileTask;
import rs.lib.util.Utils;

public class SpriteTreeFileDownloadTask extends FileTask {
	private String fileName;
	private final int version;
	/**
	 * Set when the download is made again on a user retry after an error.
	 */
	public boolean createMasterTask;

	public SpriteTreeFileDownloadTask(String fileName, int version, String url, File dir) {
		super(url, dir);
		this.fileName = fileName;
		this.version = version;
		setName("SpriteTreeFileDownloadClientTask()");
	}

	@Override
	protected FileDownloadMasterTask createMasterTask() {
		SpriteTreeFileDownloadTask.SpriteTreeUnzipClientTask task = new SpriteTreeFileDownloadTask.SpriteTreeUnzipClientTask();
		task.setOverrideDir(this.overrideDir);
		return task;
	}

	private class SpriteTreeUnzipClientTask extends FileDownloadMasterTask {
		/**
		 * Set by failWithError and cleared again by retryDownload.
		 */
		private boolean failed = false;

		public SpriteTreeUnzipClientTask() {
			super(SpriteTreeFileDownloadTask.this.url, SpriteTreeFileDownloadTask.this.dir);
		}

		@Override
		protected boolean hasLocalFile() {
			String binFileName = SpriteTreeFileDownloadTask.this.fileName + "_" + SpriteTreeFileDownloadTask.this.version + ".bin";
			String pngFileName = SpriteTreeFileDownloadTask.this.fileName + "_" + SpriteTreeFileDownloadTask.this.version + ".png";
			File binFile = new File(this.dir, binFileName);
			File pngFile = new File(this.dir, pngFileName);
			if (binFile.exists() && pngFile.exists()) {
				return true;
			} else {
				if (this.overrideDir != null) {
					binFile = new File(this.overrideDir, binFileName);
					pngFile = new File(this.overrideDir, pngFileName);
				}

				return binFile.exists() && pngFile.exists();
			}
		}

		@Override
		protected void finishDownload() {
			// The task URI must be an absolute file URI, since unzipFiles opens it with File(URI).
			String zipUrl = SpriteTreeFileDownloadTask.this.getUri().toString();
			DebugLog.logDebug("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: " + zipUrl);
			this.unzipFiles(zipUrl);
		}

		@Override
		protected void retryDownload(boolean allowHandleErrors) {
			if (this.failed) {
				this.failed = false;
			}

			this.downloadFile(allowHandleErrors);
		}

		private void unzipFiles(String zipUrl) {
			File zipFile;
			try {
				zipFile = new File(new URI(zipUrl));
			} catch (URISyntaxException e) {
				this.failWithError("URISyntaxException", "e...\n" + Utils.stackTraceToString(e));
				return;
			}

			ZipInputStream zis;
			try {
				zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
			} catch (FileNotFoundException e) {
				this.failWithError("FileNotFoundException", "zipFile=" + zipFile);
				return;
			}

			int count = 0;
			try {
				byte[] buffer = new byte[8192];
				int pngCount = 0;
				int binCount = 0;

				String inFileName;
				while(true) {
					ZipEntry ze = zis.getNextEntry();
					if (ze == null) {
						break;
					}

					inFileName = ze.getName();
					// The extension is the text after the last dot, so "a/forest.png" gives "png".
					// An entry without a dot aborts the unpack.
					int dotPos = inFileName.lastIndexOf(".");
					if (dotPos == -1) {
						this.failWithError("File extension not found", "inFileName=" + inFileName);
						return;
					}

					String extension = inFileName.substring(dotPos + 1);
					if ("png".equals(extension)) {
						// At most one png entry and one bin entry; any other extension is limited
						// only by the total count check below.
						if (pngCount != 0) {
							this.failWithError("png already seen", "");
							return;
						}

						pngCount = 1;
					}

					if ("bin".equals(extension)) {
						if (binCount != 0) {
							this.failWithError("bin already seen", "");
							return;
						}

						binCount = 1;
					}

					// Output names come from this task's fileName and version, not from the entry:
					// "x.png" is written as "forest_3.png".
					String outFileName = SpriteTreeFileDownloadTask.this.fileName + "_" + SpriteTreeFileDownloadTask.this.version + "." + extension;
					File outFile = new File(this.dir, outFileName);
					// An existing output aborts rather than being overwritten; failWithError then
					// deletes both output files.
					if (outFile.exists()) {
						this.failWithError("file already exists", "outFileName=" + outFileName);
						return;
					}

					DebugLog.logDebug("inFileName=" + inFileName + ", outFileName=" + outFileName);
					FileOutputStream fos = new FileOutputStream(outFile);

					++count;
					// Caps the archive at two extracted entries.
					if (count > 2) {
						this.failWithError("too many files", "outFileName=" + outFileName);
						return;
					}

					try {
						// Copies the current entry in 8192-byte chunks until read returns -1 at
						// the end of the entry.
						while(true) {
							int len = zis.read(buffer);
							if (len == -1) {
								break;
							}

							fos.write(buffer, 0, len);
						}
					} finally {
						fos.close();
					}
				}
			} catch (FileNotFoundException e) {
				this.failWithError("FileNotFoundException2", "zipFile=" + zipFile);
				return;
			} catch (IOException e) {
				this.failWithError("ioException", "e...\n" + Utils.stackTraceToString(e));
				return;
			} finally {
				try {
					zis.close();
				} catch (IOException e) {
					this.failWithError("zis.close()", "e...\n" + Utils.stackTraceToString(e));
				}

			}

			// An archive with no entries fails here.
			if (count == 0) {
				this.failWithError("No files found", "");
				return;
			}

			// Both files must exist: a zip holding a png and a txt passes the count check but
			// fails because the bin is missing.
			File binFile = new File(this.dir, SpriteTreeFileDownloadTask.this.fileName + "_" + SpriteTreeFileDownloadTask.this.version + ".bin");
			if (!binFile.exists()) {
				this.failWithError("binFile missing", "file=" + binFile);
				return;
			}

			File pngFile = new File(this.dir, SpriteTreeFileDownloadTask.this.fileName + "_" + SpriteTreeFileDownloadTask.this.version + ".png");
			if (!pngFile.exists()) {
				this.failWithError("pngFile missing", "file=" + pngFile);
				return;
			}

			// The zip is deleted only after both outputs are confirmed present.
			zipFile.delete();
			this.finishUnzip();
		}

		private void failWithError(String header, String errorMessage) {
			// Logs the header with the zip url, marks the task failed, deletes the zip and any
			// partial outputs, then finishes with a localized error.
			String zipUrl = SpriteTreeFileDownloadTask.this.getUri().toString();
			String message = "myZipUrl=" + zipUrl + ", " + errorMessage;
			DebugLog.logSevereTagged("SpriteTreeServerLoadTask.unzipFiles(), " + header, message);
			this.failed = true;

			try {
				File zipFile = new File(new URI(zipUrl));
				zipFile.delete();
				File binFile = new File(this.dir, SpriteTreeFileDownloadTask.this.fileName + "_" + SpriteTreeFileDownloadTask.this.version + ".bin");
				if (binFile.exists()) {
					binFile.delete();
				}

				File pngFile = new File(this.dir, SpriteTreeFileDownloadTask.this.fileName + "_" + SpriteTreeFileDownloadTask.this.version + ".png");
				if (pngFile.exists()) {
					pngFile.delete();
				}
			} catch (URISyntaxException e) {
				this.errorFinish(new LibException("error", Strings.get("Landscape load error") + " 2"));
				e.printStackTrace();
			}

			this.errorFinish(new LibException("error", Strings.get("Landscape load error")));
		}

		/**
		 * Older versions are purged before completion, so only files of the current version remain
		 * in dir.
		 */
		private void finishUnzip() {
			this.purgeOldVersions();
			this.completeTask();
		}

		private void completeTask() {
			this.done();
		}

		// Deletes files of this sprite tree that belong to other versions
		private void purgeOldVersions() {
			File[] files = this.dir.listFiles();
			// listFiles returns null when dir is not a readable directory; nothing is purged then.
			if (files == null) {
				return;
			}

			for (File file : files) {
				String name = file.getName();
				DebugLog.logDebug("file: " + file.getName());
				// Only names that start with fileName are checked. With version 3, "forest_2.png"
				// gives version part "2" and is deleted, while "forest_3.bin" is kept.
				// "forestry_1.png" gives "ry_1", fails to parse and is skipped.
				if (name.indexOf(SpriteTreeFileDownloadTask.this.fileName) == 0) {
					String versionPart = name.substring(SpriteTreeFileDownloadTask.this.fileName.length() + 1);
					int dotIndex = versionPart.lastIndexOf(".");
					if (dotIndex == -1) {
						DebugLog.reportAssertNoDetail("Dot missing, name=" + name);
					}

					String versionIndexString = versionPart.substring(0, dotIndex);

					int versionIndex;
					try {
						versionIndex = Integer.parseInt(versionIndexString);
					} catch (NumberFormatException e) {
						DebugLog.reportAssertNoDetail("Unexpected versionIndex, name=" + name + ", versionIndexString=" + versionIndexString);
						continue;
					}

					if (SpriteTreeFileDownloadTask.this.version != versionIndex) {
						DebugLog.logDebug("old version file detected, name=" + name + ", purging...");
						file.delete();
					}
				}
			}

		}
	}
}
