package com.torrazo.entity.gen.qip;

import com.torrazo.entity.gen.QuartusSynthLink;
import com.torrazo.entity.gen.main.IJvgenCommand;
import com.torrazo.entity.gen.main.JvgenQuartusMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class WriteQipCommand implements IJvgenCommand
{
	/**
	 * With two args this writes the universal QIP next to the entity file. With three it writes a
	 * script that adds the sources only while their timestamps still match. Returns 12 on bad
	 * syntax, -1 when the file cannot be written, otherwise 0.
	 */
	public int runCommand(String[] args, JvgenQuartusMain jqm, QuartusSynthLink qsl)
	{
		if (args.length < 2 || args.length > 3)
		{
			System.out.println("ERROR: Syntax: Write_QIP <entity file> [<qip cache file>]");
			return 12;
		}
		
		if (args.length == 2)
		{
			return writeUniversalQip(args[1]);
		}
		
		File primaryFile = new File(args[1]);
		
		Collection<File> qipSources = qsl.getQipSources(primaryFile);
		// The entity file is checked and assigned along with its QIP sources.
		qipSources.add(primaryFile);
		
		File qipDir = primaryFile.getParentFile();
		if (qipDir == null)
			qipDir = new File(".");
		qipDir = safeCanonical(qipDir);
		
		// Canonical paths in a TreeSet merge different spellings of the same file and give the
		// script a stable, sorted order.
		Set<File> canonicalSources = new TreeSet<File>();
		for (File source : qipSources)
		{
			source = safeCanonical(source);
			canonicalSources.add(source);
		}

		List<SourceFile> sources = new ArrayList<SourceFile>(canonicalSources.size());
		for (File source : canonicalSources)
			sources.add(new SourceFile(source));
		
		try
		{
			OutputStream out = new FileOutputStream(args[2]);
			PrintWriter writer = new PrintWriter(out);
			
			writer.println("# This file was automatically generated.  It checks that the source files");
			writer.println("# for this entity are unchanged, and if they are it writes out a QIP file");
			writer.println("# which will add them to the Quartus project.  If this script returns a");
			writer.println("# non-zero value then it will be regenerated with updated timestamps.");
			writer.println();
			writer.println("proc check_unmodified {err name expect} {");
			writer.println("  if { $err } { return 1 }");
			writer.println("  file stat $name filestats");
			writer.println("  #post_message \"$name mtime is $filestats(mtime) expect $expect\"");
			writer.println("  if { $filestats(mtime) != $expect } { return 1 }");
			writer.println("  return 0");
			writer.println("}");
			writer.println();

			// err carries through every check. After the first mismatch the later files are not
			// stat'ed, and the script returns 1 before any assignment is made.
			writer.println("set err 0");
			for (SourceFile source : sources)
			{
				// Integer division truncates, so 1700000000999 ms becomes 1700000000 s.
				long tclStamp = source.stamp / 1000;	// tcl uses secs not msecs
				
				writer.println(String.format("set err [check_unmodified $err %s %d]",
						qipPath(qipDir, source.name), tclStamp));
			}

			writer.println("if { $err } { return 1 }");
			writer.println();
			writer.println("#post_message \"All timestamps matched\"");
			writer.println();
			
			for (SourceFile source : sources)
			{
				writer.println(String.format("set_global_assignment -name %s %s",
						source.type, qipPath(qipDir, source.name)));
			}

			writer.println();
			writer.println("return 0");

			writer.close();
		}
		catch (IOException e)
		{
			System.out.println("ERROR: " + e.getMessage());
			return -1;
		}

		return 0;
	}
	
	// Generates the TCL-style pathname written to the QIP file, quoted and escaped so that spaces
	// and brackets stay part of it
	// Try to move the file location to be relative to the qip path ($::quartus(qip_path))
	private String qipPath(File qipDir, File file)
	{
		String path = file.getPath().replace(File.separatorChar, '/');
		String qipPath = qipDir.getPath().replace(File.separatorChar, '/');
		// The separator check stops /a/bc from matching directory /a/b. Paths outside qipDir are
		// returned whole, with forward slashes.
		if (path.startsWith(qipPath))
		{
			String rel = path.substring(qipPath.length());
			if (rel.startsWith("/"))
			{
				path = rel.substring(1);
				// For qipDir /p/ip and file /p/ip/src/x.v this gives "[file join
				// $::quartus(qip_path) "src/x.v"]".
				return String.format("[file join $::quartus(qip_path) \"%s\"]", tclEscape(path));
			}
		}
		return "\"" + tclEscape(path) + "\"";
	}
	
	private static File safeCanonical(File file)
	{
		// Made absolute first so the path is still absolute if canonicalisation throws.
		file = file.getAbsoluteFile();
		try
		{
			file = file.getCanonicalFile();
		}
		catch (IOException e1) {}	// Ignore and use existing file object if we can't get it
		return file;
	}

	
	// Write the universal-list QIP file for the specified file
	private int writeUniversalQip(String filename)
	{
		File sourceFile = new File(filename);
		String leafName = sourceFile.getName();
		int dotIndex = leafName.lastIndexOf('.');
		// extLen includes the dot: "top.v" gives 2, so "dir/top.v" becomes "dir/top.qip". A name
		// with no dot just gets ".qip" appended.
		int extLen = dotIndex < 0 ? 0 : leafName.length() - dotIndex;

		String qipName = filename.substring(0, filename.length() - extLen) + ".qip";
		
		try
		{
			OutputStream out = new FileOutputStream(qipName);
			PrintWriter writer = new PrintWriter(out);

			String className = this.getClass().getName().replace('.','/');
			// Swaps the class's simple name for the template name, giving
			// "com/torrazo/entity/gen/qip/universal.qip" on the classpath.
			String universalQip = className.replaceAll("\\/[^\\/]+$", "/universal.qip");

			InputStream univ = getClass().getClassLoader().getResourceAsStream(universalQip);
			BufferedReader reader = new BufferedReader(new InputStreamReader(univ));
			String line;
			String escapedSourceFile = tclEscape(filename);
			while ((line = reader.readLine()) != null)
			{
				// Every placeholder gets the filename as typed on the command line, escaped but
				// not canonicalised.
				line = line.replace("$_SOURCE_FILE_$", escapedSourceFile);
				writer.println(line);
			}
			
			reader.close();
			writer.close();
		}
		catch (IOException e)
		{
			System.out.println("ERROR: " + e.getMessage());
			return -1;
		}

		return 0;
	}

	// Quote characters which will be awkward for tcl parsing
	private String tclEscape(String filename)
	{
		// Backslash, double quote and both square brackets each get a leading backslash, so a[1].v
		// becomes a\[1\].v.
		String escapes = "\\\"[]";
		StringBuffer sb = new StringBuffer(filename.length() + 32);
		for (int i = 0; i < filename.length(); i++)
		{
			char c = filename.charAt(i);
			if (escapes.indexOf(c) >= 0)
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

}
