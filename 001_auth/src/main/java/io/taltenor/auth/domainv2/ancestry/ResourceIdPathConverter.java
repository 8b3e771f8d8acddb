/*
 * Turns a text path into a ResourceIdPath: a domain code, then colon-separated pairs of resource
 * type code and UUID. Codes are resolved through AuthEntityResolver lookups that yield null when
 * nothing matches. The converter serves as a Spring string converter, and through the static THIS
 * reference set in its constructor it also backs the nested Jackson deserializer, which
 * additionally accepts a JSON array of type-id and resource-id objects. So the deserializer works
 * only after a converter has been constructed.
 */
package io.taltenor.auth.domainv2.ancestry;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.springframework.boot.jackson.JsonComponent;
import org.springframework.core.convert.converter.Converter;

@JsonComponent
public class ResourceIdPathConverter implements Converter<String, ResourceIdPath> {

    /**
     * Last constructed converter; the static deserializer class has no injected dependencies and
     * reaches the resolvers through this field.
     */
    private static ResourceIdPathConverter THIS;

    private final Function<String, Domain> domainResolver;

    private final BiFunction<String, UUID, ResourceType> resourceTypeCodeResolver;

    private final Function<UUID, ResourceType> resourceTypeIdResolver;

    /**
     * Each resolver unwraps the Optional lookup to null, so convert and parseJsonArray can test
     * for a missing entity with a plain null check.
     */
    public ResourceIdPathConverter(AuthEntityResolver authEntityResolver) {
        this.domainResolver = code -> authEntityResolver.getDomain(code).orElse(null);
        this.resourceTypeCodeResolver = (code, domainId) -> authEntityResolver.getResourceType(code, domainId).orElse(null);
        this.resourceTypeIdResolver = id -> authEntityResolver.getResourceType(id).orElse(null);
        THIS = this;
    }

    /**
     * This method parses a String into a ResourceIdPath.
     *
     * A ResourceIdPath refers to a resource and its hierarchical chain of parents,
     * using resource type codes instead of resource type UUIDs, to a depth of 0:n resources.
     *
     * 1) domainCode:resourceTypeCode:resourceId or
     * 2) domainCode:resourceTypeCode:resourceId,resourceTypeCode:resourceId,...
     * 3) domainCode
     *
     * where resourceId is a UUID
     */
    @Override
    public ResourceIdPath convert(String source) {

        // Only the encoded colon and comma are decoded, in either hex case, so a path encoded for
        // those two characters parses the same as its plain form; other escapes are left as they
        // are.
        String raw = source.replaceAll("%3[Aa]", ":"); // undecode each ':' then look for ':' pattern
        raw = raw.replaceAll("%2[Cc]", ","); // undecode each ',' then look for ',' pattern

        // A path with no colon at all is treated as a bare domain code, yielding an empty path
        // that still carries the domain id.
        int i = raw.indexOf(':');
        if (i < 0) { // Form 3
            Domain domain = domainResolver.apply(raw);
            if (domain == null) {
                throw new IllegalArgumentException("Invalid path.  '" + raw + "' is not a valid domain code.");
            }
            return ResourceIdPath.empty(domain.getId());
        }

        // Forms 1 and 2
        Domain domain = domainResolver.apply(raw.substring(0, i));
        if (domain == null) {
            throw new IllegalArgumentException("Invalid path.  '" + raw.substring(0, i) + "' is not a valid domain code.");
        }

        List<ResourceIdPath.Element> path = new ArrayList<>();
        // Each pass reads one type code up to the next colon, then exactly 36 characters of UUID.
        // For example, "d:t:" followed by a UUID has length 40: i starts at 1, j is 2, i becomes
        // 3, the id is read from 4 to 40, and i becomes 40, which ends the loop. A trailing comma
        // starts another pass that finds no colon and throws.
        do { // we get here when raw.charAt(i) is ':' or ','
            int j = i + 1;
            i = raw.indexOf(':', j);
            if (i < 0) {
                throw new IllegalArgumentException("Invalid path.  '" + raw.substring(j) + "' is not a valid resource type code and id (colon delimeted) pair.  Missing colon delimiter.");
            }

            // Type codes are looked up only within the domain named at the front of the path.
            ResourceType resourceType = resourceTypeCodeResolver.apply(raw.substring(j, i), domain.getId());
            if (resourceType == null) {
                throw new IllegalArgumentException("Invalid path.  '" + raw.substring(j, i) + "' is not a valid resource type code.");
            }

            UUID resourceId = parseId(raw, i + 1);
            path.add(new ResourceIdPath.Element(resourceType, resourceId));

            // Skips the colon and the fixed-length UUID, landing on the separator or the end of
            // the string; anything other than a comma there, such as extra characters after the
            // id, is rejected.
            i = i + 1 + 36;
            if (i < raw.length() && raw.charAt(i) != ',') {
                throw new IllegalArgumentException("Invalid path.  Expected ',' but found '" + raw.charAt(i) + "' at " + i);
            }
        } while (i < raw.length());

        // order and parentage checks
        for (i = 1; i < path.size(); i++) {
            // Each element's resource type must name the previous element's type as its parent;
            // the first element's type is not checked against anything.
            UUID parentTypeId = path.get(i-1).getResourceTypeId();
            if (!parentTypeId.equals(path.get(i).getResourceType().getParentId())) {
                throw new IllegalArgumentException("Invalid path.  " + path.get(i).getResourceType().getCode() +
                        " is not a child of " + path.get(i-1).getResourceType().getCode() + ".");
            }
        }

        return new ResourceIdPath(path);
    }

    /**
     * Both a malformed UUID and a string too short to hold 36 characters from start surface as the
     * same IllegalArgumentException, with the original cause attached.
     */
    private UUID parseId(String raw, int start) {
        try {
            return UUID.fromString(raw.substring(start, start + 36));
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid path.  Expected resource id (UUID) starting at " + start, e);
        }
    }


    /**
     * Handles a plain string by delegating to convert, or an array of objects each holding
     * resourceTypeId and resourceId string fields; any other starting token raises a
     * JsonParseException.
     */
    static public class ResourceIdPathJsonDeserialize extends JsonDeserializer<ResourceIdPath> {

        @Override
        public ResourceIdPath deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {

            JsonToken token = jp.currentToken();

            if (token == JsonToken.START_ARRAY) {
                return parseJsonArray(jp);
            } else if (token == JsonToken.VALUE_STRING) {
                return THIS.convert(jp.getText());
            }

            throw new JsonParseException(jp, "Start array or String Value expected", jp.getCurrentLocation());
        }

        private ResourceIdPath parseJsonArray(JsonParser jp) throws IOException {

            List<ResourceIdPath.Element> elements = new ArrayList<>();

            JsonToken token = jp.nextToken();
            // Each object is read as exactly two name and string-value pairs followed by
            // END_OBJECT; a third field or a different token sequence makes the read fail with an
            // exception.
            while (token != null && token == JsonToken.START_OBJECT) {
                String name1 = jp.nextFieldName();
                String value1 = jp.nextTextValue();
                String name2 = jp.nextFieldName();
                String value2 = jp.nextTextValue();

                // The two names may come in either order: when the first name is resourceTypeId
                // its value is the type id and the second value is the resource id, and the
                // reverse otherwise.
                UUID resourceTypeId = UUID.fromString("resourceTypeId".equals(name1) ? value1 : value2);
                ResourceType resourceType = THIS.resourceTypeIdResolver.apply(resourceTypeId);
                if (resourceType == null) {
                    throw new IllegalArgumentException("Invalid path.  '" + resourceTypeId + "' is not a valid resource type id.");
                }
                elements.add(new ResourceIdPath.Element(
                        resourceType,
                        UUID.fromString("resourceId".equals(name2) ? value2 : value1)
                ));

                token = jp.nextToken();
                if (token != JsonToken.END_OBJECT) {
                    throw new JsonParseException(jp, "End object expected", jp.getCurrentLocation());
                }

                token = jp.nextToken();
            }
            if (token != JsonToken.END_ARRAY) {
                throw new JsonParseException(jp, "End array expected", jp.getCurrentLocation());
            }

            // An empty array uses the no-argument ResourceIdPath.empty(), whereas the bare-domain
            // string form passes a domain id.
            return elements.isEmpty() ? ResourceIdPath.empty() : new ResourceIdPath(elements);
        }
    }
}
