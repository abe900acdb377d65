// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces;

import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateHDL;

import java.util.Collection;

public interface IModule extends IElement {
  IElementClass<IModule> getElementClass();
  String getName();
  void setName(String name);
  void setValueString(String parameterName, String value);
  Collection<IParameterDescriptor<?>> getParameterDescriptors();
  Collection<IConnectionPoint> getConnectionPoints();
  /** Returns false, or logs an error, when the parameter values are invalid. */
  boolean validate(IMessageLogger logger);
  IModuleGenerateHDL getGenerator();
  boolean hasExtension(Class<?> extension);
  Object getExtension(Class<?> extension);
}
