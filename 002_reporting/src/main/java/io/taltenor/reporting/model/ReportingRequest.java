/*
 * Holds the parameters of one reporting request as a mutable data object: identifiers, time range
 * and aggregation settings kept as text, a required template, and a set of optional filter groups.
 * Lombok's @Data supplies accessors, equals, hashCode and toString, and each filter group is an
 * inner class pairing an on/off flag with its value.
 */
package io.taltenor.reporting.model;

import io.taltenor.reporting.template.ReportingTemplate;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.util.List;
import java.util.UUID;

@Data
public class ReportingRequest {

    /**
     * Identifiers carry no constraint and may stay null.
     */
    private UUID networkId;
    private UUID endpointId;
    private UUID edgeRouerId;
    private UUID resourceId;
    private UUID serviceId;
    /**
     * Range bounds, sizes, intervals and time zone stay raw strings, so nothing here parses or
     * range-checks them.
     */
    private String gte;
    private String lte;
    private String size;
    private String interval;
    private String calenderInterval;
    private String aggTermSize;
    private String timeZone;
    private String endpointName;
    private String serviceName;
    private String hostName;
    /**
     * Bean Validation rejects a null template only when a validator is actually run on this
     * object.
     */
    @NotNull
    private ReportingTemplate template;
    private String aggregatorField;

    /**
     * Filter groups default to null, so reading a group's flag needs a null check on the group
     * first.
     */
    private IncludeEventType includeEventType;
    private IncludeCommonName includeCommonName;
    private IncludeService includeService;
    private IncludeQueryString includeQueryString;
    private IncludeComponent includeComponent;
    private IncludeResource includeResource;
    private IncludeEndpoint includeEndpoint;
    private IncludeEdgeRouter includeEdgeRouter;
    private IncludeOptionalField includeOptionalField;
    private IncludeMatchPhrase includeMatchPhrase;
    private IncludeTerm includeTerm;
    private IncludeNetworkEventName includeNetworkEventName;
    private IncludeNetworkEventResourceType includeNetworkEventResourceType;
    private IncludeNetworkEventType includeNetworkEventType;
    private IncludeNetworkEventSort includeNetworkEventSort;

    /**
     * Inner classes are non-static, so building one needs an existing request, as in request.new
     * IncludeEventType(); the primitive flag starts false.
     */
    @Data
    public class IncludeEventType {
        public boolean includeEventType;
        public String eventType;
    }

    @Data
    public class IncludeCommonName {
        public boolean includeCommonName;
        /**
         * Both members are booleans, so this group has no text value.
         */
        public boolean commonName;
    }

    @Data
    public class IncludeService {
        public boolean includeService;
        public String serviceId;
    }

    @Data
    public class IncludeQueryString {
        public boolean includeQueryString;
        public String queryString;
    }

    @Data
    public class IncludeComponent {
        public boolean includeComponent;
        public String componentId;
    }

    @Data
    public class IncludeResource {
        public boolean includeResource;
        public String resourceId;
    }

    @Data
    public class IncludeEndpoint {
        public boolean includeEndpoint;
        public String endndpointId;
    }

    @Data
    public class IncludeEdgeRouter {
        public boolean includeEdgeRouter;
        public String edgeRouterId;
    }

    @Data
    public class IncludeOptionalField {
        public boolean includeOptional;
        public String optionalPhrase;
    }

    @Data
    public class IncludeMatchPhrase {
        /**
         * The flag goes with a name and value pair rather than a single value.
         */
        public boolean matchPhrase;
        public String matchPhraseName;
        public String matchPhraseNameValue;
    }

    @Data
    public class IncludeEndpointName {
        public boolean endpointName;
        public String endpointNameValuee;
    }

    @Data
    public class IncludeTerm {
        public boolean term;
        /**
         * The list of term values stays null until set.
         */
        public List<String> termValues;
    }

    @Data
    public class IncludeNetworkEventName {
        public boolean networkEvent;
        public String networkEventName;
    }

    @Data
    public class IncludeNetworkEventResourceType {
        public boolean networkEventResourceType;
        public String networkEventResourceTypeName;
    }

    @Data
    public class IncludeNetworkEventType {
        public boolean networkEventType;
        public String networkEventTypeName;
    }

    @Data
    public class IncludeNetworkEventSort {
        public boolean networkEventSort;
        public String networkEventSortName;
    }

}
