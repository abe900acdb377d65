package com.torrazo.entity.gen;

import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;

/**
 * Adapts IMessageLogger to IQuartusLink, which takes a level character, text, file and line.
 */
public class QuartusMessageLogger implements IMessageLogger
{
   private IQuartusLink baseLink;

   public QuartusMessageLogger(IQuartusLink baseLink)
   {
      this.baseLink = baseLink;
   }

   /**
    * Forwards a message to the link, translating its severity into a level character.
    * @param message The message to be logged.
    */
   @Override
   public void receiveMessage(IMessage message) {
      int severity = message.getLevel().getSeverity();

      // Ignore messages that are not important enough to send to the log.
      if ( severity < EMessageLevel.Info.getSeverity() ) {
         return;
      }

      // The link expects a level character (rather than a severity).
      // Translate to that.
      char level = severity  < EMessageLevel.Warning.getSeverity()  ? 'I' :
                   severity  < EMessageLevel.Error.getSeverity()    ? 'W' : 'E';

      String msgString = message.getProblemDescription();
      // Messages carry no file or line, so 0 and null are sent.
      baseLink.logString(level, msgString, null, 0);
   }


   /**
    * Only the first line carries the file name. Each stack frame becomes its own 'E' line,
    * indented by two spaces.
    */
   static public void logException(IQuartusLink link, String message, Throwable e, String fileName)
   {
      link.logString('E', message + ": " + e.toString(), fileName, 0);
      StackTraceElement[] stack = e.getStackTrace();
      if ( stack != null )
      {
         link.logString('E',
               "Please forward the complete log file (including the following stack trace) with your bug report:",
               null, 0);
         for ( StackTraceElement stackElement : stack ) {
            link.logString('E', "  " + stackElement.toString(), null, 0);
         }
      }
   }
}
