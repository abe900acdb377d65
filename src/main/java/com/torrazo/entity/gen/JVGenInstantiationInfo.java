/*
 * Wraps the HDL name chosen for a child module together with that module, and turns a parameter
 * list into name, value and HDL type triples for the child's instantiation. The static
 * getHDLParameters keeps only parameters marked as present on the child HDL and resolves each
 * value from an element, a map or the parameter default. Parameter then renders that value for
 * VHDL, quoting it when its type calls for quotes.
 */
package com.torrazo.entity.gen;

import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterStatics;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLPresence;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class JVGenInstantiationInfo implements IGenerateCallbacks.IInstantiationInfo
{
	private IModule module;
	private String decoratedName;

	public JVGenInstantiationInfo(String decoratedName, IModule module)
	{
		this.module = module;
		this.decoratedName = decoratedName;
	}
	

	/**
	 * Returns the name exactly as given at construction; from triggerChildInstantiation this is
	 * the fixed, decorated or output-prefixed name chosen by getChildTypeName.
	 */
	public String getChildModuleName()
	{
		return decoratedName;
	}

	public static class Parameter
	{
		private String name;
		private String value;
        private IParameterHDLType.VHDLGenericType type;
		public Parameter(String name, String value, IParameterHDLType.VHDLGenericType type)
		{
			this.name = name;
			this.value = value;
			this.type = type;
		}
		public String getName()
		{
			return name;
		}
		public String getValue()
		{
			return value;
		}
		public String getVHDLValue()
		{
			// Quoted types wrap the raw value in double quotes, so abc becomes "abc"; other types
			// pass the value through unchanged.
			if (type.isQuotedType())
				return "\"" + value + "\"";
			return value;
		}
        public IParameterHDLType.VHDLGenericType getType()
        {
            return type;
        }
	}

	/**
	 * Get the generated parameters to this component
	 */
	static List<Parameter> getHDLParameters(Collection<IParameterStatics> params, IElement element, Map<String,String> values)
	{
        List<Parameter> parameters = new ArrayList<JVGenInstantiationInfo.Parameter>(params.size());
		for (IParameterStatics<?> desc: params)
		{
			// A parameter is emitted only when it carries IParameterHDLPresence and that extension
			// reports it exists on the child HDL; without the extension it is skipped.
			boolean existsOnChildHdl = false;
			if (desc.hasExtension(IParameterHDLPresence.class))
			{
				IParameterHDLPresence presenceExt = (IParameterHDLPresence) desc.getExtension(IParameterHDLPresence.class);
				existsOnChildHdl = presenceExt.isExistsOnChildHdl();
			}
			if (!existsOnChildHdl)
				continue;
			
			// get the value
			String paramName = desc.getName();
			String valueString = null;
			// A non-null element always wins over the map, even when it returns null for this
			// name, in which case the default is used and the map is never read.
			if (element != null)
				valueString = element.getValueString(paramName);
			else if (values != null)
				valueString = values.get(paramName);
			if (valueString == null)
			    valueString = desc.getDefaultValueString();
			
			// get the type
			IParameterHDLType.VHDLGenericType type = IParameterHDLType.VHDLGenericType.STRING;
			if (desc.hasExtension(IParameterHDLType.class))
			{
				IParameterHDLType paramTypeExt = (IParameterHDLType) desc.getExtension(IParameterHDLType.class);
				type = paramTypeExt.getParameterHDLType();
			}
				
			parameters.add(new Parameter(paramName, valueString, type));
		}
		
		return parameters;
	}
}
