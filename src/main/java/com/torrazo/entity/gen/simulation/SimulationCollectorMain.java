package com.torrazo.entity.gen.simulation;

import com.torrazo.entity.gen.collector.CollectorMain;

/**
 * Collects HDL files for simulation by delegating to CollectorMain.
 */
@Deprecated
public class SimulationCollectorMain
{
	/**
	 * Passes all arguments unchanged to CollectorMain.
	 */
	public static void main(String[] args)
	{
		CollectorMain.main(args);
	}
}
