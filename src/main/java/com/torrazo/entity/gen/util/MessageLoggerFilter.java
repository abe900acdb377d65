package com.torrazo.entity.gen.util;

import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;

/**
 * A message logger filter that only forwards to its base logger if the message level is at or above some threshold.
 *
 */
public class MessageLoggerFilter implements IMessageLogger {
  private EMessageLevel level;
  private IMessageLogger baselogger;
  
  public MessageLoggerFilter(IMessageLogger logger, EMessageLevel level) {
    this.baselogger = logger;
    this.level = level;
  }
  
  @Override
  public void receiveMessage(IMessage message) {
    // Enum compareTo follows declaration order, so this forwards messages whose level is declared
    // at or after the threshold. A null threshold throws here.
    if (level.compareTo(message.getLevel())<=0) {
      baselogger.receiveMessage(message);
    }
  }
}
