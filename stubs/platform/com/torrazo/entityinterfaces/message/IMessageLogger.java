// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces.message;

public interface IMessageLogger {
  void receiveMessage(IMessage message);
}
