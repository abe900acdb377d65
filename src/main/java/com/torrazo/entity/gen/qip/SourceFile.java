/*
 * Records a source file's path, an assignment type chosen from its file extension, and its
 * last-modified time in milliseconds, all fixed at construction.
 */
package com.torrazo.entity.gen.qip;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// An individual source file
class SourceFile
{
	final File name;
	final String type;
	final long stamp;	// in msecs
	
	public SourceFile(File primaryFile)
	{
		name = primaryFile;
		type = defaultType(primaryFile);
		stamp = primaryFile.lastModified();
	}

	private static Map<String, String> extToType;
	static {
		extToType = new HashMap<String,String>();
		extToType.put("v", "VERILOG_FILE");
		extToType.put("vhd", "VHDL_FILE");
		extToType.put("vhdl", "VHDL_FILE");
		extToType.put("cpp", "CUSP_FILE");
		extToType.put("sopc", "QUARTUS_PTF_FILE");
	}

	public static String defaultType(File primaryFile)
	{
		String leafName = primaryFile.getName();
		int dotIndex = leafName.lastIndexOf('.');
		String type = null;
		// A dot at index 0, as in ".v", counts as no extension. Matching ignores case, so
		// "TOP.VHD" gives VHDL_FILE, and an unknown or missing extension falls back to OTHER_FILE.
		if (dotIndex > 0)
			type = extToType.get(leafName.substring(dotIndex+1).toLowerCase());
		if (type == null)
			type = "OTHER_FILE";
		return type;
	}
}
