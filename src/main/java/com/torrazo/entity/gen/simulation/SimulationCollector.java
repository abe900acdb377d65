/*
 * Walks the instance tree from a top-level instance and collects the files needed to simulate it,
 * then copies them and writes wrappers into an output directory. For each visited instance,
 * visitNode adds the cached generated files directly when none are encrypted and returns the
 * instance's children for further visiting. When encrypted files are present, it instead adds only
 * HEX and MIF data files plus a simgen model, and returns no children. A caller can supply the
 * model creator; otherwise a new SimgenModelCreator is used.
 */
package com.torrazo.entity.gen.simulation;

import com.torrazo.entity.gen.cache.ElementClassCache;
import com.torrazo.entity.gen.cache.Instance;
import com.torrazo.entity.gen.collector.AbstractHDLWalker;
import com.torrazo.entity.gen.collector.HDLCollector;
import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class SimulationCollector extends AbstractHDLWalker
{

	private SimgenModelCreator simgen;
	
	public static void createModelSimSimulation(File dbDirectory, Instance toplevel, IMessageLogger logger,
												File outDirectory) throws HDLCollector.CacheEntryNotFound, IOException
	{
		createModelSimSimulation(dbDirectory,toplevel,logger, outDirectory, new SimgenModelCreator());
	}

	public static void createModelSimSimulation(File dbDirectory, Instance toplevel, IMessageLogger logger,
			   									File outDirectory, SimgenModelCreator simgenCreator) throws HDLCollector.CacheEntryNotFound, IOException
	{
		final SimulationCollector collector = new SimulationCollector(dbDirectory, simgenCreator);
		// The walk must finish first, because it fills the collected file set that the copy and
		// wrapper steps then use.
		HDLCollector.startWalker(dbDirectory, collector, toplevel, logger);
		collector.copyCollectedFiles(outDirectory, logger);
		collector.writeWrappers(outDirectory, logger);
	}


	private SimulationCollector(File dbDirectory, SimgenModelCreator simgen)
	{
		super(dbDirectory);
		this.simgen=simgen;
	}



	public Collection<Instance>  visitNode(Instance instance, ElementClassCache cache, IMessageLogger logger) throws HDLCollector.CacheEntryNotFound
	{	
		ElementClassCache.CacheEntry entry=cache.find(instance.getDecoratedName()); 
		if (entry==null)
			throw new HDLCollector.CacheEntryNotFound(instance);
		
			
		// Only instances found in a superset cache are recorded as needing a wrapper.
		if (cache.isSuperset())
			addNeedsWrapper(instance, cache); 

		// create a simgen model when the generated files are encrypted
		Map<FileType, List<String>> generatedFiles = entry.getGeneratedFiles();
		
		
		if (!containsFiles(FileType.VHDL_ENCRYPT, generatedFiles) && !containsFiles(FileType.VERILOG_ENCRYPT, generatedFiles))
		{
			// no encrypted files, so the generated files can be simulated directly
			for (Map.Entry<FileType, List<String>> mapentry : generatedFiles.entrySet())
				for (String relativePath : mapentry.getValue())
					addFile(mapentry.getKey(), new File(getCacheDirectory(), relativePath));			

			// Returning the children lets the walker go on to visit each of them.
			return entry.getInstantiatedChildren();
		}
		else
		{
			// copy over the readable data files...
			EnumSet<FileType> datafiles=EnumSet.<FileType>of(FileType.HEX,FileType.MIF);
			for (FileType t:datafiles)
			{
				List<String> files=generatedFiles.get(t);
				// File types with no list in the map are skipped.
				if (files != null)
					for (String relativePath : files)
						addFile(t, new File(getCacheDirectory(), relativePath));
			}

			// use simgen file as simulation model
			Map<FileType, List<File>> simgenFiles = simgen.createSimgenModel(instance, getCacheDirectory(), IModuleGenerateFileSets.EFilesetPurpose.SYNTH_VHDL, cache);
			for (Map.Entry<FileType, List<File>> mapentry : simgenFiles.entrySet())
				for (File f : mapentry.getValue())
					addFile(mapentry.getKey(), f);
			
			// No children are returned, so the walker is given nothing below this instance to
			// visit.
			return Collections.emptyList();
		}

	}

	
	
}
