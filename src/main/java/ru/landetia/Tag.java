/*
 * Describes TLV tags by numeric id, display name and the source of the value. It keeps a registry
 * so that an id read during parsing turns back into its description. Each constant whose source is
 * not Unknown registers itself from the constructor. getTag(int) looks ids up there and makes a
 * fresh Unknown tag for anything else.
 */
package ru.landetia;

import java.util.HashMap;
import java.util.Map;

/**
 * Тэг TLV: его значение (1-4 байта), название и источник значения
 */
public class Tag {

    /**
     * Must come before the tag constants. Static fields initialise in source order, and the
     * constructors below put entries into this map.
     */
    private static final Map<Integer, Tag> knownTags = new HashMap<>();

    // Тэги ping-информации
    public static final Tag TagCE = new Tag(0xCE, "Ping info CE", TagSource.Terminal);
    public static final Tag TagC4 = new Tag(0xC4, "Model name", TagSource.Terminal);
    public static final Tag TagC5 = new Tag(0xC5, "Serial number", TagSource.Terminal);
    public static final Tag TagC6 = new Tag(0xC6, "Ping info C6", TagSource.Terminal);
    public static final Tag TagC7 = new Tag(0xC7, "Ping info C7", TagSource.Terminal);
    public static final Tag TagC8 = new Tag(0xC8, "Parameter name", TagSource.Terminal);
    public static final Tag TagC9 = new Tag(0xC9, "Parameter value", TagSource.Terminal);
    public static final Tag TagE1 = new Tag(0xE1, "Parameter template", TagSource.Terminal);
    public static final Tag TagE2 = new Tag(0xE2, "Ping info template", TagSource.Terminal);

    // Тэги EMV из ответа терминала
    private static final Tag Tag89 = new Tag(0x89, "Authorisation code", TagSource.Issuer);
    private static final Tag Tag8A = new Tag(0x8A, "Authorisation response code", TagSource.Issuer);
    private static final Tag Tag9F02 = new Tag(0x9F02, "Amount, authorised", TagSource.Terminal);

    private final int tag;
    private final String name;
    private final TagSource source;

    private Tag(int tag, String name, TagSource source) {
        this.tag = tag;
        this.name = name;
        this.source = source;
        if (source != TagSource.Unknown) {
            knownTags.put(tag, this);
        }
    }

    public int getTag() {
        return tag;
    }

    public String getName() {
        // For example, 0xC4 gives "Model name (Terminal)" and an unregistered id gives "Unknown
        // tag (Unknown)".
        return name + " (" + source + ")";
    }

    /**
     * Тэг по его значению; для неизвестного значения создаётся тэг с источником Unknown
     */
    public static Tag getTag(int id) {
        Tag known = knownTags.get(id);
        // Unknown tags are not stored, so each call for the same unknown id returns a new object.
        return (known != null) ? known : new Tag(id, "Unknown tag", TagSource.Unknown);
    }
}
