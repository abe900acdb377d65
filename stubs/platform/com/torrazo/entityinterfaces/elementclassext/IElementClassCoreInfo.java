// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces.elementclassext;

import com.torrazo.entityinterfaces.moduleext.IDeviceFamily;

import java.util.Collection;

public interface IElementClassCoreInfo {
  Collection<DeviceSupportInfo> getSupportedDeviceFamilies();

  class DeviceSupportInfo {
    public enum ESupportTypes { FULL, NOSUPPORT }

    private final IDeviceFamily deviceFamily;
    private final ESupportTypes supportType;

    public DeviceSupportInfo(IDeviceFamily deviceFamily, ESupportTypes supportType) {
      this.deviceFamily = deviceFamily;
      this.supportType = supportType;
    }

    public IDeviceFamily getDeviceFamily() {
      return deviceFamily;
    }

    public ESupportTypes getSupportType() {
      return supportType;
    }
  }
}
