package com.torrazo.entity.gen.util;

import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;

import java.util.Date;

/**
  * Implementation of IMessage for use during elaboration.
*/
public class Message implements IMessage {
  
  
  /**
    * Factory for IMessage
   * @param level : Message level
   * @param description : Description of the message 
   * @param child : Object the message refers to
   * @param childName : Name of the object the message refers to
   * @param suggestion : Suggested action to resolve the associated problem
   * @param timestamp : Time the message was created
   * @return IMessage
   */
  public static IMessage createMessage(EMessageLevel level, String description
    , Object child, String childName, String suggestion, long timestamp) {
    return new Message(level, description, child, childName, suggestion, timestamp);
  }

  /**
   * Short form: no object, empty name and suggestion, and the timestamp is the current time in
   * milliseconds since the epoch.
   */
  public static IMessage createMessage(EMessageLevel level, String description) {
    return new Message(level, description, null, "", "", new Date().getTime());
  }

  public static IMessage debugMessage(String debugMessage) {
    // Same defaults as the short createMessage, fixed at Debug level.
    return new Message(EMessageLevel.Debug, debugMessage, null, "", "", new Date().getTime());
  }

  
  /**
   * No ID is stored, so every Message reports Other.
   */
  public EMessageID getMessageID() {
    return EMessageID.Other;
  }

  public Object getObject() {
    return object;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public String getObjectName() {
    return objectName;
  }

  @Override
  public String getProblemDescription() {
    return description;
  }

  public String getSuggestion() {
    return suggestion;
  }
  
  /**
   * Returns the severity of the message.
   * 
   * @return the MessageLevel
   */
  @Override
  public EMessageLevel getLevel() {
    return level;
  }
  
  /**
   * Arguments are stored as given, with no null checks. Through the full factory, the name,
   * suggestion or object may therefore be null.
   */
  private Message (EMessageLevel level, String description, Object child, String childName, String suggestion, long timestamp) {
    this.level = level;
    this.description = description;
    this.object = child;
    this.objectName = childName;
    this.suggestion = suggestion;
    this.timestamp  = timestamp;
  }
  
  // private members
  private Object object;
  private long timestamp;
  private String objectName;
  private String description;
  private String suggestion;
  private EMessageLevel level;
  
}
