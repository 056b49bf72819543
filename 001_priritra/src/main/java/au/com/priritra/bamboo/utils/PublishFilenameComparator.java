package au.com.priritra.bamboo.utils;

import java.util.Comparator;

/**
 * Comparator that orders file names ending with .xml before all others.
 */
public class PublishFilenameComparator implements Comparator<String> {

	@Override
	public int compare(String filename1, String filename2) {
		// Names in the same group compare equal, so only a stable sort keeps their original order.
		// A null name throws.
		if (filename1.endsWith(".xml") && !filename2.endsWith(".xml")) {
			return -1;
		} else if (filename1.endsWith(".xml") == filename2.endsWith(".xml")) {
			return 0;
		} else {
			return 1;
		}
	}
	
}
