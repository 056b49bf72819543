/*
 * Copies a named file out of an uploaded zip archive into a temporary file, then reads string
 * values from it as an XML property list. extractPlistFile picks the matching entry closest to the
 * archive root and returns null if none matches, and extract reads one key from that file.
 */
package au.com.priritra.bamboo.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

public class EclipseFileUtils {

	// iphone app specific file
	public static final String IPHONE_INFO_PLIST = "Info.plist";

	// iphone app specific keys
	public static final String VERSION_KEY = "CFBundleVersion";
	public static final String BUNDLE_ID_KEY = "CFBundleIdentifier";

	public static File extractPlistFile(CommonsMultipartFile fileData, String filename) {
		File plistFile = null;

		byte[] ipaBytes = fileData.getBytes();
		ZipEntry zipentry;
		ZipInputStream zis = null;
		// Depth is the count of "/" in an entry name; starting at Integer.MAX_VALUE means the
		// first match is always taken.
		int plistDepth = Integer.MAX_VALUE;

		if (ipaBytes != null) {
			try {
				byte[] buf = new byte[1024];

				zis = new ZipInputStream(new ByteArrayInputStream(ipaBytes));
				zipentry = zis.getNextEntry();
				// while exists entry
				while (zipentry != null) {
					String entryName = zipentry.getName();
					// Only a strictly shallower match replaces the current one.
					// "Payload/App.app/Info.plist" (depth 2) beats
					// "Payload/App.app/Frameworks/X/Info.plist" (depth 4), and a second match at
					// equal depth is ignored.
					if (StringUtils.endsWith(entryName, filename)
							&& StringUtils.countMatches(entryName, "/") < plistDepth) {
						plistDepth = StringUtils.countMatches(entryName, "/");
						if (plistFile != null) {
							// The superseded temp file is deleted so only one is left.
							plistFile.delete();
						}
						plistFile = File.createTempFile(filename, "");
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(plistFile);
	
							// read data and write to ouput stream
							int n;
							while ((n = zis.read(buf, 0, 1024)) > -1) {
								fos.write(buf, 0, n);
							}
						} finally {
							IOUtils.closeQuietly(fos);
						}
					}
					zis.closeEntry();

					zipentry = zis.getNextEntry();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				IOUtils.closeQuietly(zis);
			}
		}
		return plistFile;
	}

	public static String extract(File plistFile, String key) {
		String version = "";
		XMLPropertyListConfiguration plistConf;
		try {
			plistConf = new XMLPropertyListConfiguration(plistFile);
			version = plistConf.getString(key);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return version;
	}
}
