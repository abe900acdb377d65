/*
 * Wraps another logger, forwarding every message to it unchanged while recording whether any
 * Error-level message has passed through since construction or the last resetErrorOccurred call.
 */
package com.torrazo.entity.gen.util;

import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;

/**
 * Message Logger: Tracks to see whether any errors occur.
 */
public class MessageLoggerErrorTracker implements IMessageLogger {
  
  private boolean errorOccurred = false;
  private IMessageLogger baselogger;
  
  public MessageLoggerErrorTracker(IMessageLogger baselogger) {
    this.baselogger = baselogger;
  }
  
  public boolean hasErrorOccurred() {
    return errorOccurred;
  }
  
  public void resetErrorOccurred() {
    errorOccurred = false;
  }

  @Override
  public void receiveMessage(IMessage message) {
    // Only Error sets the flag; Warning and lower levels do not, and once set the flag stays set
    // until resetErrorOccurred is called.
    if (EMessageLevel.Error.equals(message.getLevel())) {
      errorOccurred = true;
    }
    baselogger.receiveMessage(message);
  }

}
