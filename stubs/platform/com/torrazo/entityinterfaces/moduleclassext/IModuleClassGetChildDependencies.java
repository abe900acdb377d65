// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces.moduleclassext;

import com.torrazo.entityinterfaces.IElementClass;

import java.util.Collection;

public interface IModuleClassGetChildDependencies {
  Collection<IElementClass> getChildDependencies();
}
