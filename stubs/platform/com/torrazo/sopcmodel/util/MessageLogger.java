// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;

/**
 * A logger that prints each message on standard output.
 */
public class MessageLogger implements IMessageLogger {
  public static IMessageLogger create() {
    return new MessageLogger();
  }

  @Override
  public void receiveMessage(IMessage message) {
    System.out.println(message.getLevel() + ": " + message.getProblemDescription());
  }
}
