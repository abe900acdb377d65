package com.torrazo.entity.gen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Copies the output of a process to a print stream until the process closes it.
 */
public class ProcessRunner implements Runnable {

  private final Process process;
  private final PrintStream out;

  public ProcessRunner(Process process, PrintStream out) {
    this.process = process;
    this.out = out;
  }

  @Override
  public void run() {
    byte[] buffer = new byte[4096];
    try (InputStream in = process.getInputStream()) {
      for (int n; (n = in.read(buffer)) > 0;) {
        out.write(buffer, 0, n);
      }
      out.flush();
    } catch (IOException e) {
      // The process has gone; nothing more to copy.
    }
  }
}
