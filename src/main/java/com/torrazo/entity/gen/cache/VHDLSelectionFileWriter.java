package com.torrazo.entity.gen.cache;

import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Takes the cached variations of an IP component (represented by ElementClassCache)
 * and writes out a VHDL selection file which instantiates the matching decorated variation
 * based on the generics applied to the entity.
 * <p/>
 * The decorated entities are declared as components and each one is instantiated inside an
 * if-generate block guarded by its parameter configuration.
 */
@SuppressWarnings("StringConcatenationInsideStringBufferAppend")
class VHDLSelectionFileWriter extends AbstractSelectionFileWriter {
    /**
     * Reported by the error-case architecture, so a simulator that elaborates that file stops with
     * this message.
     */
    public static String NO_SYNTH_ASSERT = "This file is not intended for synthesis. Please remove it from your project";

    public VHDLSelectionFileWriter(
            File dbDirectory,
            ElementClassCache cache,
            Collection<ElementClassCache.CacheEntry> variations
    ) {
        super(dbDirectory, cache, variations);
    }

    /**
     * Writes one component declaration per valid variation, then one guarded instance per valid
     * variation, then an assert that fails when the generics match none of them. Invalid
     * variations are skipped in all three passes, so declarations and instances stay in step.
     */
    void writeArchitecture(PrintWriter pw) {
        pw.println(String.format("architecture rtl of %s is\n", getEntityName()));

        //first, write out the component declarations for all of the valid variations
        for (ElementClassCache.CacheEntry entry : getVariations()) {
            if (entry.isValid()) {
                writeComponentForDecoratedEntity(pw, entry.getDecoratedName(), entry.getGenerics(), entry.getPorts());
            }
        }

        pw.println("begin\n");
        // Counts only valid entries, so labels and instance names are numbered 0, 1, 2… without
        // gaps. They stay unique even when two variations share a decorated name.
        int instanceNameCount = 0;
        for (ElementClassCache.CacheEntry entry : getVariations()) {
            if (entry.isValid()) {
                writeComponentInstantiation(pw, entry, instanceNameCount);
                instanceNameCount++;
            }
        }

        // With no static parameters every guard would be "true", so no assert is written.
        if (!getParameterStaticMap().isEmpty()) {
            //assert that the current parameter configuration matches one of the valid variations
            StringBuilder sb = new StringBuilder("assert (");
            for (ElementClassCache.CacheEntry entry : getVariations()) {
                if (entry.isValid()) {
                    // Defaults are merged in the same way as for the generate guards, so the
                    // assert tests exactly the conditions the guards use.
                    Map<String, String> generics = addDefaultsToGenerics(entry.getGenerics());
                    sb.append(createAndedIfCondition(generics));
                    sb.append(" or ");
                }
            }
            // Drops the trailing " or " (4 characters) left after the last condition.
            sb.setLength(sb.length() - 4);
            sb.append(")");
            pw.println(sb.toString());
            pw.println("\treport \"Please run generate again\" severity error;\n");
        }
        pw.println("end architecture rtl;\n");
    }

    /**
     * Emits, for example, foo_0: if (...) generate around the instance inst_foo_0. Every port is
     * wired to the signal of the same name in the enclosing entity.
     */
    void writeComponentInstantiation(PrintWriter pw, ElementClassCache.CacheEntry entry, int instanceNameCount) {
        String decoratedName = entry.getDecoratedName();
        Map<String, String> generics = addDefaultsToGenerics(entry.getGenerics());
        String ifDeclarationCondition = createAndedIfCondition(generics);
        pw.println(String.format("%s_%d: if %s generate",
                decoratedName, instanceNameCount, ifDeclarationCondition
        ));
        String instanceName = "inst_" + decoratedName + "_" + instanceNameCount;
        Map<String, String> wirePortTo = new HashMap<>();
        for (CachedPort port : entry.getPorts()) {
            wirePortTo.put(port.getName(), port.getName());
        }

        VHDLWriterHelper.writeInstantiation(
                pw,
                instanceName, decoratedName,
                getParameterStaticMap(), generics,
                entry.getPorts(),
                wirePortTo
        );
        pw.println("end generate;\n");
    }

    /**
     * Builds a VHDL boolean that is true only when every listed generic equals its value. Quoted
     * types are compared as string literals, e.g. ((W = 8) and (M = "x")). An empty map yields
     * "true", so that guard always holds. Every key must be a static parameter, because its type
     * is looked up there.
     */
    String createAndedIfCondition(Map<String, String> generics) {
        if (generics.isEmpty()) {
            return "true";
        }
        StringBuilder sb = new StringBuilder("(");
        for (Map.Entry<String, String> genericEntry : generics.entrySet()) {
            String paramName = genericEntry.getKey();
            String paramValue = genericEntry.getValue();
            CachedParameterStatic param = getParameterStaticMap().get(paramName);
            IParameterHDLType.VHDLGenericType paramType = param.getType();

            String formatString;
            if (paramType.isQuotedType()) {
                formatString = "(%s = \"%s\")";
            } else {
                formatString = "(%s = %s)";
            }
            sb.append(String.format(formatString, paramName, paramValue));
            sb.append(" and ");
        }
        // Drops the final " and " (5 characters).
        sb.setLength(sb.length() - 5);
        sb.append(")");
        return sb.toString();
    }

    void writeComponentForDecoratedEntity(PrintWriter pw, String decoratedName, Map<String, String> generics, Collection<CachedPort> ports) {
        VHDLWriterHelper.writeComponentForDecoratedEntity(pw, decoratedName, getParameterStaticMap(), addDefaultsToGenerics(generics), ports);
    }

    /**
     * The generics section of a VHDL entity requires default values.
     * This method returns a new map holding the default value of every static parameter,
     * overridden by the values in the passed in map (String paramName->String paramValue).
     *
     * @param generics - a Map<String paramName->String paramValue> of values overriding the defaults, may be null
     * @return a LinkedMap (insertion-order preserving) of all parameters with default values filled in.
     * Returned map is always a new map. Original Map will not be modified.
     */
    Map<String, String> addDefaultsToGenerics(Map<String, String> generics) {
        // LinkedHashMap keeps the static parameter order, so generics appear in declaration order
        // in every clause. Keys found only in the passed map are appended after them.
        Map<String, String> defaults = new LinkedHashMap<>();
        Map<String, CachedParameterStatic> statics = getParameterStaticMap();
        for (Map.Entry<String, CachedParameterStatic> entry : statics.entrySet()) {
            defaults.put(entry.getKey(), entry.getValue().getDefaultValue());
        }
        //Over the top of the default settings for parameters, override with the current parameter set
        if (generics != null) {
            // Replacing a value keeps that key's original position in the order.
            defaults.putAll(generics);
        }
        return defaults;
    }

    /**
     * For an entity name of "MyShell" the selection file is db/MyShell.vhd.
     *
     * @param dbDirectory the directory to place the selection file in
     * @param entityName  the name of the entity declared in the selection file
     * @return the selection file
     */
    static File getSelectionFileNameStatic(File dbDirectory, String entityName) {
        return new File(dbDirectory, String.format("%s.vhd", entityName));
    }

    @Override
    protected File getSelectionFileName(File dbDirectory, String entityName) {
        return getSelectionFileNameStatic(dbDirectory, entityName);
    }

    @Override
    protected void writeSelectionFileSuperSetPortCase(PrintWriter writer, Collection<CachedPort> ports, boolean visibleToQuartus) {
        writer.println("-- This file is not intended for synthesis, is is present so that simulators");
        writer.println("-- see a complete view of the system.");
        writer.println("");
        writer.println("-- You may use the entity declaration from this file as the basis for a");
        writer.println("-- component declaration in a VHDL file instantiating this entity.");
        writer.println("");

        if (!visibleToQuartus) {
            writer.println("--altera translate_off");
        }

        VHDLWriterHelper.writeStandardLibraryUseClause(writer);
        writer.println(String.format("entity %s is", getEntityName()));
        // Passing null gives every static parameter at its default value, because VHDL entity
        // generics here need defaults.
        VHDLWriterHelper.writeOutEntityGenerics(writer, addDefaultsToGenerics(null), getParameterStaticMap());
        VHDLWriterHelper.writeOutEntityPorts(writer, ports);
        writer.println(String.format("end entity %s;\n", getEntityName()));
        writeArchitecture(writer);

        if (!visibleToQuartus) {
            writer.println("--altera translate_on");
        }
    }

    /**
     * Boilerplate anti-synthesis protection code & message to tell the User what is occurring
     *
     * @param pw A Stream to write out to disk.
     */
    @Override
    protected void writeSelectionFileErrorCase(PrintWriter pw) {
        String entityName = getEntityName();
        pw.println("-- This file is not intended for synthesis.  The entity described in this file");
        pw.println("-- is not directly instantiatable from HDL because its port list changes in a");
        pw.println("-- way which is too complex to describe in VHDL or Verilog.  Please use a tool");
        pw.println("-- such as SOPC builder, DSP builder or the Megawizard plug-in manager to");
        pw.println("-- instantiate this entity.");
        pw.println("");
        // Always hidden from synthesis. Only simulators elaborate the empty entity and reach the
        // assert.
        pw.println("--altera translate_off");
        pw.println();
        pw.println(String.format("entity %s is", entityName));
        pw.println(String.format("end entity %s;", entityName));
        pw.println();
        pw.println(String.format("architecture rtl of %s is", entityName));
        pw.println("begin");
        pw.println();
        pw.println(String.format("\tassert false report \"%s\" severity error;", NO_SYNTH_ASSERT));
        pw.println();
        pw.println("end architecture rtl;");
        pw.println();
        pw.println("--altera translate_on");
    }

}
