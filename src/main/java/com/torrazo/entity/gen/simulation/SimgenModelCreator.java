/*
 * Builds a simulation model for one instance. It runs quartus_map with simgen options to write a
 * VHDL .vho model into a per-instance directory under the database directory. It then writes a
 * VHDL wrapper entity, with the instance's decorated name, that instantiates the generated model
 * port for port. createSimgenModel runs these steps in order: make the directory and an empty
 * model file, run the tool and wait for it, then write the wrapper. It returns both files under
 * FileType.VHDL only after every step succeeds, and any failure becomes an IllegalStateException.
 */
package com.torrazo.entity.gen.simulation;

import com.torrazo.entity.gen.cache.CachedParameterStatic;
import com.torrazo.entity.gen.cache.CachedPort;
import com.torrazo.entity.gen.cache.ElementClassCache;
import com.torrazo.entity.gen.cache.Instance;
import com.torrazo.entity.gen.cache.VHDLWriterHelper;
import com.torrazo.entity.gen.util.ProcessRunner;
import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class SimgenModelCreator
{
	
	public Map<FileType, List<File>>  createSimgenModel(Instance instance, File dbDirectory, IModuleGenerateFileSets.EFilesetPurpose purpose, ElementClassCache cache)
	{
		System.out.println("Generating Simgen Model for "+instance); 
		String wrappername=instance.getDecoratedName();
		String simgenName = wrappername+"_simgen";
		// The directory name is the decorated name followed directly by "sim_db", with no
		// separator between them.
		final File simtmpdir=new File(dbDirectory, wrappername+"sim_db"); 
		simtmpdir.mkdirs();
		
		final File vhoModel=new File(simtmpdir, simgenName+".vho");
		final File wrapperFile=new File(simtmpdir, wrappername+".vhd");
		Map<FileType, List<File>> filemap = new HashMap<FileType, List<File>>();
		
		try
		{
			vhoModel.createNewFile();
			// The tool gets only the leaf names of the output directory and model file. These
			// resolve because the process runs in dbDirectory, the parent of simtmpdir.
			List<String> command=getModelSimVHOCommand(instance.getDecoratedName(),  simtmpdir.getName(),vhoModel.getName());
			System.out.println("Running "+command);
			ProcessBuilder b=new ProcessBuilder(command);
			// Merging stderr into stdout lets the single ProcessRunner, given System.out, receive
			// all of the tool's output.
			b.redirectErrorStream(true);
			b.directory(dbDirectory); 
			final Process process=b.start();
			ProcessRunner runner=new ProcessRunner(process,System.out);
			final Thread pthread=new Thread(runner);
			pthread.start();
			int exitCode=process.waitFor();
			// A non-zero exit is thrown as an IOException, so the catch below turns it into an
			// IllegalStateException naming the instance.
			if (exitCode!=0)
				throw new IOException(command.get(0)+" exited with code "+exitCode);
						
			// write Wrapper file
			PrintWriter out=new PrintWriter(new FileOutputStream(wrapperFile));
			writeWrapperFile(out, instance, simgenName, cache);
			out.close();
									
		}
		catch (Exception e)
		{
			// A failed step fails the collection, so no missing or empty model is handed on.
			throw new IllegalStateException("Unable to create the simgen model for "+instance+" - "+e.getMessage(), e);
		}
		filemap.put(FileType.VHDL, new LinkedList<File>());
		filemap.get(FileType.VHDL).add(vhoModel);
		filemap.get(FileType.VHDL).add(wrapperFile);
		
		return filemap;
	}
	
	
	/**
	 * The wrapper keeps every port of the instance's cache entry and turns each static parameter
	 * into a generic with its default value. The simgen component and instance get no generics,
	 * and each port is wired to the wrapper port of the same name.
	 */
	private void writeWrapperFile(PrintWriter out, Instance instance, String simgenName, ElementClassCache cache)
	{
		String outputname = instance.getDecoratedName();
		VHDLWriterHelper.writeStandardLibraryUseClause(out);
		
		// Insertion order is kept, so generics are written in the order the cache returns its
		// parameters.
		Map<String,String> generics = new LinkedHashMap<String,String>();
		Map<String,CachedParameterStatic> statics = new LinkedHashMap<String,CachedParameterStatic>();
		for (CachedParameterStatic param : cache.getParameterStatics())
		{
			generics.put(param.getName(), param.getDefaultValue());
			statics.put(param.getName(), param);
		}

		out.println(String.format("entity %s is\n",outputname));
		VHDLWriterHelper.writeOutEntityGenerics(out, generics, statics);
		ElementClassCache.CacheEntry entry = cache.find(instance.getDecoratedName());
		VHDLWriterHelper.writeOutEntityPorts(out, entry.getPorts());
		
		out.println(String.format("end entity %s;\n",outputname));
		out.println();
		out.println("architecture rtl of "+outputname+" is");

		VHDLWriterHelper.writeComponentForDecoratedEntity(out, simgenName, Collections.<String, CachedParameterStatic>emptyMap(), Collections.<String,String>emptyMap(), entry.getPorts());
				
		out.println("begin");
		out.println("--call generated simulation model");
		String instanceName = "inst_"+simgenName;

		Map<String, String> wirePortTo = new HashMap<String,String>();
		for (CachedPort port : entry.getPorts())
			wirePortTo.put(port.getName(), port.getName());

		VHDLWriterHelper.writeInstantiation(out, instanceName, simgenName, Collections.<String, CachedParameterStatic>emptyMap(), Collections.<String,String>emptyMap(), entry.getPorts(), wirePortTo);
		
		out.println("end architecture rtl;");

	}

	private static List<String> getModelSimVHOCommand(String entityName, String outdir,String outname )
	{
		List<String> command = new ArrayList<String>();
		
		command.add("quartus_map");
		command.add(entityName);
		command.add("--simgen");
		// These options select VHDL output and place the model under the given directory and file
		// name.
		command.add(String.format("--simgen_parameter=CBX_HDL_LANGUAGE=VHDL,SIMGEN_OPTIMIZATION=ALL,CBX_OUTPUT_DIRECTORY=%s,CBX_FILE=%s",outdir, outname));
		
		return command;
	}


}
