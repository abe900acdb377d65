// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces.moduleclassext;

import java.io.File;

public interface IModuleClassLocationInfo {
  File getLocationFile();
  int getLocationLine();
}
