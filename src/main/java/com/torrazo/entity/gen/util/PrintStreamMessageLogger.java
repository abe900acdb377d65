package com.torrazo.entity.gen.util;

import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.io.PrintStream;

/**
 * A message logger that writes messages (one per line) to the given print stream.
 *
 */
public class PrintStreamMessageLogger implements IMessageLogger {
  
  private PrintStream out;

  public PrintStreamMessageLogger(PrintStream out) {
    this.out = out;
  }

  @Override
  public void receiveMessage(IMessage message) {
    // Only the level and description are written. The object, name, suggestion and timestamp are
    // dropped.
    out.println(message.getLevel().toString() + ": " + message.getProblemDescription());
  }

}
