package com.torrazo.entity.gen.cache;

import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Map;

/**
 * Used with the VHDL selection file writer to output library clauses, entity generics and ports,
 * component declarations and instantiations.
 * Generics of a quoted type are written inside quotes, all others as literals.
 */
public final class VHDLWriterHelper {
    private VHDLWriterHelper() {
    }

    public static void writeStandardLibraryUseClause(PrintWriter pw) {
        pw.println("library IEEE;");
        pw.println("use IEEE.std_logic_1164.all;");
        pw.println("use IEEE.NUMERIC_STD.all;\n");
    }

    /**
     * Write out the generic clause of an entity or component.
     * Writes nothing if there are no generics.
     *
     * @param pw
     * @param generics     A map of the values of all parameters
     * @param paramStatics the parameter declarations giving each generic's type;
     *                     if null, every generic is written as a string
     */
    public static void writeOutEntityGenerics(PrintWriter pw, Map<String, String> generics, Map<String, CachedParameterStatic> paramStatics) {
        // A null or empty map writes nothing, so no empty generic clause is produced.
        if (generics == null || generics.isEmpty()) {
            return;
        }
        boolean first = true;
        pw.print("\tgeneric (");

        for (Map.Entry<String, String> genericEntry : generics.entrySet()) {
            String paramName = genericEntry.getKey();
            String paramValue = genericEntry.getValue();
            // The separator is printed before each entry except the first, so the last generic has
            // no trailing ';'. VHDL does not allow one there.
            pw.println(first ? "" : ";");
            first = false;

            // Without declarations every generic is treated as a quoted string. With declarations,
            // every generic name must be a key of paramStatics.
            IParameterHDLType.VHDLGenericType paramType = IParameterHDLType.VHDLGenericType.STRING;
            if (paramStatics != null) {
                CachedParameterStatic param = paramStatics.get(paramName);
                paramType = param.getType();
            }

            String value = paramValue;
            if (paramType.isQuotedType()) {
                value = '"' + value + '"';
            }
            // The type constant is lower-cased. For example, STRING with value abc gives NAME :
            // string := "abc".
            pw.print(String.format("\t\t%s : %s := %s", paramName, paramType.toString().toLowerCase(), value));


        }
        pw.println();
        pw.println("\t);");
    }


    public static void writeComponentForDecoratedEntity(
            PrintWriter pw,
            String decoratedName,
            Map<String, CachedParameterStatic> paramsStatics,
            Map<String, String> generics,
            Collection<CachedPort> ports) {

        pw.println(String.format("component %s is", decoratedName));
        writeOutEntityGenerics(pw, generics, paramsStatics);
        writeOutEntityPorts(pw, ports);
        pw.println(String.format("end component %s;", decoratedName));
        pw.println();
    }

    /**
     * Output the instantiation of a component with its generic and port maps
     *
     * @param pw            Stream to write to
     * @param instanceName  name of instance
     * @param componentName The component name
     * @param params        the map of parameter declarations for the final entity
     * @param paramValues   the string representations of parameters as generics to map into component
     * @param ports         the ports of the component
     * @param wirePortTo    the signal each port is connected to, by port name
     */
    public static void writeInstantiation(
            PrintWriter pw,
            String instanceName,
            String componentName,
            Map<String, CachedParameterStatic> params,
            Map<String, String> paramValues,
            Collection<CachedPort> ports,
            Map<String, String> wirePortTo
    ) {
        // The generic map follows the order and keys of params, not paramValues. A name missing
        // from paramValues is formatted as the text null.
        pw.println(String.format("\t%s: %s", instanceName, componentName));
        StringBuilder sb = null;
        if (!params.isEmpty()) {
            sb = new StringBuilder("\t\tgeneric map(");
            for (Map.Entry<String, CachedParameterStatic> param : params.entrySet()) {
                String paramName = param.getKey();
                CachedParameterStatic paramStatic = param.getValue();
                String value = paramValues.get(paramName);
                IParameterHDLType.VHDLGenericType paramType = paramStatic.getType();
                String formatString;
                if (paramType.isQuotedType()) {
                    formatString = "%s => \"%s\"";
                } else {
                    formatString = "%s => %s";
                }
                sb.append(String.format(formatString, paramName, value));
                sb.append(", ");
            }
            // Drops the final ", ". The generic map gets no ';' when a port map follows, because
            // in VHDL the port map continues the same statement, which ends after the port map.
            sb.setLength(sb.length() - 2);
            sb.append(ports.isEmpty() ? ");" : ")");
            pw.println(sb.toString());
        }
        if (!ports.isEmpty()) {
            sb = new StringBuilder("\t\tport map(");
            for (CachedPort port : ports) {
                sb.append(String.format("%s => %s, ", port.getName(), wirePortTo.get(port.getName())));
            }
            sb.setLength(sb.length() - 2);
            sb.append(");");
            pw.println(sb.toString());
        }
    }

    /**
     * Writes out the port clause of an entity or component.
     * Writes nothing if there are no ports.
     */
    public static void writeOutEntityPorts(PrintWriter pw, Collection<CachedPort> ports) {
        if (ports.isEmpty()) {
            return;
        }
        boolean first = true;
        pw.print("\tport (");
        for (CachedPort port : ports) {
            pw.println(first ? "" : ";");
            first = false;
            String direction;
            String vhdlDefault = null;
            // Only inputs carry a default, which VHDL permits on in ports. Any direction other
            // than Input or Output is written as in.
            switch (port.getDirection()) {
                case Input:
                    direction = "in";
                    vhdlDefault = port.getVhdlDefault();

                    break;
                case Output:
                    direction = "out";
                    break;

                default:
                    direction = "in";
                    break;
            }
            String vhdlTypeString = port.getVhdlType();
            pw.print(String.format("\t\t%s : %s %s", port.getName(), direction, vhdlTypeString));
            if (vhdlDefault != null) {
                pw.print(" := " + vhdlDefault);
            }
        }
        pw.println();
        pw.println("\t);");
    }
}
