/*
 * File filter that keeps only files whose name ends with one suffix, built once when the class
 * loads and then shared by every instance.
 */
package com.esri.arcgis.portal.plugins;

import java.io.File;
import java.io.FileFilter;

class ExtensionFilter implements FileFilter {
	
	private static final String suffix;
	
	// The suffix is stored XOR-masked and decoded once at class load.
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// Each position picks its mask by i % 5, so position 7 gives 7 % 5 = 2 and uses 16.
			switch (i % 5) {
			case 0:
				mask = 102;
				break;
			case 1:
				mask = 28;
				break;
			case 2:
				mask = 16;
				break;
			case 3:
				mask = 31;
				break;
			default:
				mask = 27;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		suffix = new String(chars).intern();
	}
	
	@Override
	public boolean accept(File pathname) {
		return pathname.getName().endsWith(suffix);
	}

}
