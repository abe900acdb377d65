/*
 * Handles one command from the full argument array and returns its status code.
 */
package com.torrazo.entity.gen.main;

import com.torrazo.entity.gen.QuartusSynthLink;

/**
 * Command executor for JvgenQuartusMain.
 */
public interface IJvgenCommand {
  
  public int runCommand(String[] args, JvgenQuartusMain jvgen, QuartusSynthLink quartusLink);
}
