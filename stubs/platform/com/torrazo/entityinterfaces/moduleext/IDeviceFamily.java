// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces.moduleext;

public interface IDeviceFamily {
  enum EDeviceFamily {
    CYCLONE, CYCLONEII, CYCLONEIII, CYCLONEIV, TARPON, STRATIX, STRATIXII, STRATIXIIGX, STRATIXIIGXLITE,
    STRATIXIII, STRATIXIV, ARRIAII
  }

  enum EDeviceFeature {}

  enum ESpeedGrade {}

  EDeviceFamily getDeviceFamily();
}
