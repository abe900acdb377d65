// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces.moduleext;

public interface ISetDeviceFamily {
  void setDeviceFamily(IDeviceFamily family);
}
