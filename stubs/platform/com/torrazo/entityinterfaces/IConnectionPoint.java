// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces;

import java.util.Collection;

public interface IConnectionPoint {
  Collection<IPort> getPorts();
}
