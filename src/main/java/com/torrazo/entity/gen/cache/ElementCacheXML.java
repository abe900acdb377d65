/*
 * Persists an element-type cache as an XML file and loads it back, using SAX in both directions.
 * write hands an ElementCacheXMLData to the writer, which emits a "jvgen" root carrying the type
 * name, family, style and fixed-name flag, followed by instance, source-file, superset-port and
 * parameter-static elements; if writing fails, the file is deleted. read parses with a handler
 * that rebuilds the same data, collecting each instance's children into per-instance fields until
 * that instance closes. Any parse failure, or a stored type name or family that differs from the
 * requested one, yields fresh defaults instead of the file's contents.
 */
package com.torrazo.entity.gen.cache;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;
import com.torrazo.librarianinterfaces.IVersion;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds only static entry points and nested helpers; the private constructor keeps it from being
 * instantiated.
 */
public final class ElementCacheXML {

    /**
     * Attribute names are looked up per element, so several constants share the same text ("name",
     * "childname", "decorated-name") without clashing; the reader and writer must use constants
     * with equal values for the same attribute.
     */
    private static final String XML_DEVICE_FAMILY = "family";
    private static final String XML_PORT_LOWERBOUND = "lowerbound";
    private static final String XML_PORT_WIDTH = "width";
    private static final String XML_SUPERSET_STYLE = "style";
    private static final String XML_FIXED_NAME = "fixed-name";
    private static final String XML_PARAM_STATIC_TYPE = "type";
    private static final String XML_PARAM_STATIC_DEFAULT = "default";
    private static final String XML_PARAM_NAME = "name";
    private static final String XML_CHILDNAME = "childname";
    private static final String XML_INSTANTIATES_CHILDNAME = "childname";
    private static final String XML_DECORATED_NAME = "decorated-name";
    private static final String XML_GENERATED_FILENAME = "filename";
    private static final String XML_GENERATED_FILE_TYPE = "file-type";
    private static final String XML_ENTITY_NAME = "name";
    private static final String XML_INSTANCE_DNAME = "decorated-name";
    private static final String XML_INSTANCE_VERSION = "version";
    private static final String XML_SOURCEFILE_NAME = "name";
    private static final String XML_SOURCEFILE_STAMP = "stamp";
    private static final String XML_GENERIC_NAME = "name";
    private static final String XML_GENERIC_VALUE = "value";
    private static final String XML_PORT_NAME = "name";
    private static final String XML_PORT_DIR = "dir";
    private static final String XML_PORT_VTYPE = "vhdl-type";
    private static final String NAMESPACE_LOCAL = "";
    private static final String NAMESPACE_URI = "";
    private static final String XS_STRING = "xs:string";

    /**
     * Element tags of the cache format; each constant maps to its tag by lower-casing it and
     * turning underscores into hyphens, and the reader maps tags back the same way.
     */
    private static enum XML_ELEMENTS {

        JVGEN,
        INSTANCE,
        GENERIC,
        GENERATED_FILE,
        INSTANTIATES_CHILD,
        SOURCE_FILE,
        SUPERSETPORT,
        PARAMETER_STATIC,
        PORT;

        /**
         * For example GENERATED_FILE becomes "generated-file" and JVGEN becomes "jvgen".
         */
        String xmltag() {
            return name().replace("_", "-").toLowerCase();
        }

        /**
         * Inverse of xmltag: "source-file" upper-cases to "SOURCE-FILE" and then becomes
         * SOURCE_FILE; a tag with no matching constant turns valueOf's IllegalArgumentException
         * into a SAXException, which stops parsing.
         */
        public static XML_ELEMENTS fromXmltag(String name) throws SAXException {
            try {
                return valueOf(name.toUpperCase().replace("-", "_"));
            } catch (IllegalArgumentException e) {
                throw new SAXException("Unknown element tag" + name);
            }
        }
    }

    /**
     * Plain holder shared by the reader, the writer and callers; its fields are package-visible so
     * the handler fills them directly.
     */
    public static class ElementCacheXMLData {
        boolean isSuperSet;
        boolean hasFixedHdlName;
        String typename;
        String family;
        Map<String, ElementClassCache.CacheEntry> cache;
        Map<File, Long> sourceFiles;
        Map<String, CachedPort> supersetports;
        Collection<CachedParameterStatic> paramStatics;

        /**
         * Gives an empty cache for the requested type: only the cache map is a fresh mutable
         * LinkedHashMap, while source files, superset ports and parameter statics become the
         * shared immutable empty collections, so callers must assign new collections rather than
         * add to these.
         */
        void resetToDefaults(String typename, String family) {
            this.typename = typename;
            this.family = family;   
            isSuperSet = false;
            hasFixedHdlName = false;
            cache = new LinkedHashMap<String, ElementClassCache.CacheEntry>();
            sourceFiles = Collections.emptyMap();
            supersetports = Collections.emptyMap();
            paramStatics = Collections.emptyList();
        }
    }

    private ElementCacheXML() {
    }

    /**
     * Any failure, including a serializer error, is printed and the partly written file is
     * deleted, so a later read meets a missing file and falls back to defaults rather than parsing
     * a truncated document.
     */
    public static void write(File file, ElementCacheXMLData data) {
        try {
            ElementCacheSAXWriter.writeSAX(file, data);
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        }
    }

    /**
     * Never throws and never returns null: on any exception, including a missing file, malformed
     * XML or a missing root, a new data object reset to typename and family is returned.
     */
    public static ElementCacheXMLData read(File file, String typename, String family) {

        ElementCacheXMLData data;

        try {
            data = ElementCacheSAXReader.readSax(file, typename, family);
            // The stored family is compared only when a family is requested; for example read(f,
            // "adder", null) keeps a file written for any family.
            if (!data.typename.equals(typename) || (family != null && !data.family.equals(family))) {
                data.resetToDefaults(typename, family);
            }
        } catch (Exception e) {
            data = new ElementCacheXMLData();
            data.resetToDefaults(typename, family);
        }

        return data;
    }

    /**
     * SAX handler that rebuilds ElementCacheXMLData; one handler is used per parse because it
     * keeps the state of the instance currently being read.
     */
    private static class ElementCacheSAXReader extends DefaultHandler {

        /**
         * Created when the jvgen element opens; source files, superset ports, parameter statics
         * and finished instances are added to it, so those elements must follow the jvgen start
         * tag.
         */
        ElementCacheXMLData data;
        /**
         * Fields from here down hold the instance currently open; the INSTANCE start tag replaces
         * them and its end tag folds them into one CacheEntry.
         */
        private IVersion instanceVersion;
        private String instanceDecoratedName;
        private Map<String, String> instanceGenerics;
        private Map<String, CachedPort> instancePorts;
        private Map<FileType, List<String>> instanceGeneratedFiles;
        private Set<Instance> instanceInstantiatesChild;

        private static ElementCacheXMLData readSax(File file, String typename, String family) throws SAXException, ParserConfigurationException, IOException {
            ElementCacheSAXReader handler = new ElementCacheSAXReader();
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // the cache file never needs external entities
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spf.newSAXParser();
            sp.parse(file, handler);

            // If the document has no jvgen element, handler.data stays null and the field access
            // below throws NullPointerException, which read turns into defaults.
            ElementCacheXMLData data = handler.data;

            // Example: a file stored for type "adder" in family "x" and requested as ("adder",
            // "y") is reset to an empty cache for "adder"/"y"; requested with family null it is
            // kept as stored. A null stored type name makes equals throw, which read also turns
            // into defaults.
            if (!data.typename.equals(typename) || (family != null && !data.family.equals(family))) {
                data.resetToDefaults(typename, family);
            }

            return data;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

            // Dispatch is on the qualified name, since the factory is left at its default of not
            // namespace-aware and the writer emits no namespace; an unknown tag aborts the parse.
            XML_ELEMENTS element = XML_ELEMENTS.fromXmltag(qName);

            switch (element) {
                // A second jvgen element would replace data and discard everything read so far.
                case JVGEN:
                    data = new ElementCacheXMLData();

                    data.typename = attributes.getValue(XML_ENTITY_NAME);
		    data.family = attributes.getValue(XML_DEVICE_FAMILY);
		    ElementClassCache.Style style=null;
		    String styleStr=null;
                    try {
			// A missing style attribute makes toUpperCase throw NullPointerException, which this
			// catch does not handle; only an unknown style name is reported as CacheException.
			styleStr=attributes.getValue(XML_SUPERSET_STYLE); 		    
			style=ElementClassCache.Style.valueOf(styleStr.toUpperCase());
                    } catch (IllegalArgumentException e) {
			throw new CacheException("Illegal Superset Style "+styleStr);
                    }
                    // Any valid style other than SUPERSET, such as COMPLEX, reads as not a
                    // superset, matching the two values the writer produces.
                    data.isSuperSet=(style==ElementClassCache.Style.SUPERSET);
                    String hasFixed = attributes.getValue(XML_FIXED_NAME);
                    // Only the exact text "true" sets the flag; a missing attribute or "TRUE"
                    // gives false. Boolean.toString in the writer produces "true" or "false", so
                    // written values round-trip.
                    data.hasFixedHdlName= "true".equals(hasFixed);

                    // Unlike resetToDefaults, all collections here are mutable because the child
                    // elements below add to them.
                    data.cache = new LinkedHashMap<String, ElementClassCache.CacheEntry>();
                    data.sourceFiles = new LinkedHashMap<File, Long>();

                    data.paramStatics = new LinkedList<CachedParameterStatic>();
                    data.supersetports = new LinkedHashMap<String, CachedPort>();
                    break;

                // Fresh per-instance collections keep generics, ports, files and children from
                // leaking from one instance into the next; these child elements must appear inside
                // an instance, since before the first one the fields are null.
                case INSTANCE:
                    String versionStr = attributes.getValue(XML_INSTANCE_VERSION);
                    instanceVersion = CacheVersion.deserialiseIVersion(versionStr);
                    instanceDecoratedName = attributes.getValue(XML_INSTANCE_DNAME);
                    instanceGenerics = new LinkedHashMap<String, String>();
                    instancePorts = new LinkedHashMap<String, CachedPort>();
                    instanceGeneratedFiles = new LinkedHashMap<FileType, List<String>>();
                    // TreeSet orders children by their natural ordering and drops ones that
                    // compare equal, so the written order of instantiates-child elements is not
                    // kept.
                    instanceInstantiatesChild = new TreeSet<Instance>();
                    break;

                case GENERIC:
                    String name = attributes.getValue(XML_GENERIC_NAME);
                    String value = attributes.getValue(XML_GENERIC_VALUE);
                    // A repeated generic name keeps the last value.
                    instanceGenerics.put(name, value);
                    break;

                case PORT:
                    String portName = attributes.getValue(XML_PORT_NAME);
                    String portDir = attributes.getValue(XML_PORT_DIR);
                    String vhdlType = attributes.getValue(XML_PORT_VTYPE);
                    String widthStr = attributes.getValue(XML_PORT_WIDTH);
                    String lowerStr = attributes.getValue(XML_PORT_LOWERBOUND);
                    // Integer.valueOf throws NumberFormatException on a missing or non-numeric
                    // width or lowerbound, which aborts the whole read.
                    int width = Integer.valueOf(widthStr);
                    int lowerbound = Integer.valueOf(lowerStr);
                    // Duplicate port names within one instance are rejected rather than
                    // overwritten, unlike generics.
                    if (instancePorts.containsKey(portName)) {
                        throw new CacheException();
                    }
                    instancePorts.put(portName, new CachedPort(portName, portDir, vhdlType, width, lowerbound));
                    break;

                case GENERATED_FILE:
                    String filetype = attributes.getValue(XML_GENERATED_FILE_TYPE);
                    // The file-type text must equal a FileType constant name exactly; filenames
                    // are grouped per type in document order, and each type's list is created on
                    // its first file.
                    FileType type = FileType.valueOf(filetype);
                    String filename = attributes.getValue(XML_GENERATED_FILENAME);
                    if (!instanceGeneratedFiles.containsKey(type)) {
                        instanceGeneratedFiles.put(type, new LinkedList<String>());
                    }
                    instanceGeneratedFiles.get(type).add(filename);
                    break;

                case INSTANTIATES_CHILD:
                    String childname = attributes.getValue(XML_INSTANTIATES_CHILDNAME);
                    String decoratedName = attributes.getValue(XML_DECORATED_NAME);
                    instanceInstantiatesChild.add(new Instance(childname, decoratedName));
                    break;

                case SOURCE_FILE:
                    String sourcename = attributes.getValue(XML_SOURCEFILE_NAME);
                    String stamp = attributes.getValue(XML_SOURCEFILE_STAMP);
                    // The stamp must parse as a long; a repeated source name keeps the last stamp.
                    data.sourceFiles.put(new File(sourcename), Long.parseLong(stamp));
                    break;

                case PARAMETER_STATIC:
                    String staticName = attributes.getValue(XML_PARAM_NAME);
                    String staticDefault = attributes.getValue(XML_PARAM_STATIC_DEFAULT);
                    String staticType = attributes.getValue(XML_PARAM_STATIC_TYPE);
                    // The type must be a VHDLGenericType constant name, which is what the writer's
                    // name() call produces.
                    IParameterHDLType.VHDLGenericType staticDataType = IParameterHDLType.VHDLGenericType.valueOf(staticType);
                    data.paramStatics.add(new CachedParameterStatic(staticName, staticDefault, staticDataType));
                    break;

                case SUPERSETPORT:
                    String superportName = attributes.getValue(XML_PORT_NAME);
                    String superportDir = attributes.getValue(XML_PORT_DIR);
                    String supervhdlType = attributes.getValue(XML_PORT_VTYPE);
                    String superlowerStr = attributes.getValue(XML_PORT_LOWERBOUND);
                    int superlowerbound = Integer.valueOf(superlowerStr);
                    // Superset ports carry no width in the file, so -1 is stored in its place; a
                    // repeated name overwrites the earlier port without error.
                    data.supersetports.put(superportName, new CachedPort(superportName, superportDir, supervhdlType, -1, superlowerbound));
                    break;
            }
        }

        /**
         * Only the end of an instance acts; closing tags of every other element are ignored but
         * must still be known tags.
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            XML_ELEMENTS element = XML_ELEMENTS.fromXmltag(qName);
            ElementClassCache.CacheEntry ce;
            switch (element) {
                case INSTANCE:
                    // Ports are passed as the map's values in document order; the entry is keyed
                    // by its decorated name, so a later instance with the same decorated name
                    // replaces the earlier one.
                    ce = new ElementClassCache.CacheEntry(instanceVersion, instanceDecoratedName, instanceGenerics, instancePorts.values(), instanceGeneratedFiles, instanceInstantiatesChild);
                    data.cache.put(ce.getDecoratedName(), ce);
                    break;
            }
        }
    }

    /**
     * Emits the cache document through a SAX ContentHandler backed by an XMLSerializer; the helper
     * methods below wrap element and attribute calls with empty namespace values.
     */
    private static class ElementCacheSAXWriter {

        public static void writeSAX(File file, ElementCacheXMLData data) throws SAXException, IOException {

            // For a bare file name with no parent directory, getParentFile returns null and mkdirs
            // throws, which write catches and handles by deleting.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // Opening the stream truncates an existing file, so the whole cache is rewritten each
            // time.
            // The stream is closed even when writing fails.
            try (FileOutputStream fos = new FileOutputStream(file)) {

                // Indented UTF-8 output with one space per nesting level.
                OutputFormat of = new OutputFormat("XML", "UTF-8", true);
                of.setIndent(1);
                of.setIndenting(true);

                AttributesImpl jvgenAtts = new AttributesImpl();
                addAttribute(jvgenAtts, XML_ENTITY_NAME, data.typename);
                addAttribute(jvgenAtts, XML_DEVICE_FAMILY, data.family);
	        // Only two styles are ever written, so reading and re-writing maps any non-superset
	        // style to COMPLEX.
	        ElementClassCache.Style style= data.isSuperSet?ElementClassCache.Style.SUPERSET : ElementClassCache.Style.COMPLEX;	    
                addAttribute(jvgenAtts, XML_SUPERSET_STYLE, style.toString());
                addAttribute(jvgenAtts, XML_FIXED_NAME, Boolean.toString(data.hasFixedHdlName));

                XMLSerializer serializer = new XMLSerializer(fos, of);
                ContentHandler hd = serializer.asContentHandler();

                // Sections follow a fixed order after the root opens: instances, source files,
                // superset ports, then parameter statics; the reader accepts them in any order
                // once the root is open.
                hd.startDocument();
                startElement(hd, XML_ELEMENTS.JVGEN, jvgenAtts);
                writeCacheEntries(hd, data.cache);
                writeSourceFiles(hd, data.sourceFiles);
                writeSupersetPorts(hd, data.supersetports);
                writeParameterStatics(hd, data.paramStatics);
                endElement(hd, XML_ELEMENTS.JVGEN);
                hd.endDocument();
            }
        }

        /**
         * The null checks let a data object with unset collections still be written; an empty
         * collection writes nothing, and reading it back gives an empty mutable collection.
         */
        private static void writeParameterStatics(ContentHandler hd, Collection<CachedParameterStatic> paramStatics) throws SAXException {

            if (paramStatics != null) {
                for (CachedParameterStatic param : paramStatics) {
                    AttributesImpl paramstaticAtts = new AttributesImpl();
                    addAttribute(paramstaticAtts, XML_PARAM_NAME, param.getName());
                    addAttribute(paramstaticAtts, XML_PARAM_STATIC_DEFAULT, param.getDefaultValue());
                    addAttribute(paramstaticAtts, XML_PARAM_STATIC_TYPE, param.getType().name());
                    emptyTag(hd, XML_ELEMENTS.PARAMETER_STATIC, paramstaticAtts);
                }
            }
        }

        /**
         * Width is not written for superset ports; the reader restores it as -1.
         */
        private static void writeSupersetPorts(ContentHandler hd, Map<String, CachedPort> supersetports) throws SAXException {

            if (supersetports != null) {
                for (CachedPort cachedPort : supersetports.values()) {
                    AttributesImpl supersetAtts = new AttributesImpl();
                    addAttribute(supersetAtts, XML_PORT_NAME, cachedPort.name);
                    addAttribute(supersetAtts, XML_PORT_DIR, cachedPort.dir.toString());
                    addAttribute(supersetAtts, XML_PORT_VTYPE, cachedPort.vhdlType);
                    addAttribute(supersetAtts, XML_PORT_LOWERBOUND, Integer.toString(cachedPort.lowerbound));
                    emptyTag(hd, XML_ELEMENTS.SUPERSETPORT, supersetAtts);
                }
            }
        }

        /**
         * Paths are written as returned by getPath, so relative paths stay relative and are
         * resolved again on read by new File.
         */
        private static void writeSourceFiles(ContentHandler hd, Map<File, Long> sourceFiles) throws SAXException {

            if (sourceFiles != null) {
                for (Map.Entry<File, Long> entry : sourceFiles.entrySet()) {
                    File source = entry.getKey();
                    Long stamp = entry.getValue();
                    AttributesImpl sourceFileAtts = new AttributesImpl();
                    addAttribute(sourceFileAtts, XML_SOURCEFILE_NAME, source.getPath());
                    addAttribute(sourceFileAtts, XML_SOURCEFILE_STAMP, Long.toString(stamp));
                    emptyTag(hd, XML_ELEMENTS.SOURCE_FILE, sourceFileAtts);
                }
            }
        }

        /**
         * Each entry becomes one instance element wrapping its generics, ports, generated files
         * and instantiated children as attribute-only elements; unlike the top-level collections,
         * an entry's own maps and collections are not null-checked.
         */
        private static void writeCacheEntries(ContentHandler hd, Map<String, ElementClassCache.CacheEntry> cache) throws SAXException {

            if (cache != null) {
                for (ElementClassCache.CacheEntry entry : cache.values()) {
                    AttributesImpl instanceAtts = new AttributesImpl();
                    // The version text comes from CacheVersion and must be readable by
                    // deserialiseIVersion when read back.
                    addAttribute(instanceAtts, XML_INSTANCE_VERSION, CacheVersion.serialiseIVersion(entry.getVersion()));
                    addAttribute(instanceAtts, XML_DECORATED_NAME, entry.getDecoratedName());
                    startElement(hd, XML_ELEMENTS.INSTANCE, instanceAtts);

                    Map<String, String> generics = entry.getGenerics();
                    for (Map.Entry<String, String> genEntry : generics.entrySet()) {
                        String genericName = genEntry.getKey();
                        String genericValue = genEntry.getValue();
                        AttributesImpl genericAtts = new AttributesImpl();
                        addAttribute(genericAtts, XML_GENERIC_NAME, genericName);
                        addAttribute(genericAtts, XML_GENERIC_VALUE, genericValue);
                        emptyTag(hd, XML_ELEMENTS.GENERIC, genericAtts);
                    }

                    for (CachedPort cachedPort : entry.getPorts()) {
                        AttributesImpl portAtts = new AttributesImpl();
                        addAttribute(portAtts, XML_PORT_NAME, cachedPort.name);
                        addAttribute(portAtts, XML_PORT_DIR, cachedPort.dir.toString());
                        addAttribute(portAtts, XML_PORT_VTYPE, cachedPort.vhdlType);
                        addAttribute(portAtts, XML_PORT_WIDTH, Integer.toString(cachedPort.getWidth()));
                        addAttribute(portAtts, XML_PORT_LOWERBOUND, Integer.toString(cachedPort.getLowerBound()));
                        emptyTag(hd, XML_ELEMENTS.PORT, portAtts);
                    }

                    // A type with several files repeats the type attribute on each generated-file
                    // element; for example, two files of one type become two elements, which the
                    // reader regroups into one list.
                    for (Map.Entry<FileType, List<String>> pair : entry.getGeneratedFiles().entrySet()) {
                        FileType type = pair.getKey();
                        List<String> files = pair.getValue();
                        for (String filename : files) {
                            AttributesImpl genfileAtts = new AttributesImpl();
                            addAttribute(genfileAtts, XML_GENERATED_FILE_TYPE, type.toString());
                            addAttribute(genfileAtts, XML_GENERATED_FILENAME, filename);
                            emptyTag(hd, XML_ELEMENTS.GENERATED_FILE, genfileAtts);
                        }
                    }

                    for (Instance child : entry.getInstantiatedChildren()) {
                        AttributesImpl instantiatedChildAtts = new AttributesImpl();
                        addAttribute(instantiatedChildAtts, XML_INSTANTIATES_CHILDNAME, child.getName());
                        addAttribute(instantiatedChildAtts, XML_DECORATED_NAME, child.getDecoratedName());
                        emptyTag(hd, XML_ELEMENTS.INSTANTIATES_CHILD, instantiatedChildAtts);
                    }

                    // Closing the instance is what lets the reader build the CacheEntry from the
                    // collected children.
                    endElement(hd, XML_ELEMENTS.INSTANCE);
                }
            }
        }

        private static void endElement(ContentHandler hd, XML_ELEMENTS name) throws SAXException {
            hd.endElement(NAMESPACE_URI, NAMESPACE_LOCAL, name.xmltag());
        }

        /**
         * Every attribute is typed xs:string with an empty namespace and local name; the qualified
         * name is what the reader looks up.
         */
        private static void addAttribute(AttributesImpl atts, String name, String value) {
            atts.addAttribute(NAMESPACE_URI, NAMESPACE_LOCAL, name, XS_STRING, value);
        }

        private static void startElement(ContentHandler hd, XML_ELEMENTS name, Attributes a) throws SAXException {
            hd.startElement(NAMESPACE_URI, NAMESPACE_LOCAL, name.xmltag(), a);
        }

        /**
         * A start tag immediately followed by an end tag gives an element with attributes and no
         * content.
         */
        private static void emptyTag(ContentHandler hd, ElementCacheXML.XML_ELEMENTS name, Attributes a) throws SAXException {
            startElement(hd, name, a);
            endElement(hd, name);
        }
    }
}
