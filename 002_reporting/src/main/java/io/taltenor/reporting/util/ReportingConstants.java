/*
 * Shared string constants for the reporting module: parameter names ending in _query_param,
 * Elasticsearch index names and path fragments, an HTTP method name, and a domain, resource type
 * and action triple. There is no state or logic, only exact values, so renaming a constant changes
 * nothing at run time while editing a value changes every string built from it. Several values are
 * spelled differently from their constant names, so search by value as well as by name.
 */
package io.taltenor.reporting.util;

public class ReportingConstants {

    public static final String COMMON_NAME_QUERY_PARAM = "common_name_query_param";
    /**
     * Each condition value shares its clause prefix, match_phrase_ or term_, with a name parameter
     * in the group below.
     */
    public static final String MATCH_PHRASE_CONDITION_QUERY_PARAM = "match_phrase_condition_query_param";
    public static final String TERM_CONDITION_QUERY_PARAM = "term_condition_query_param";

    public static final String MATCH_PHRASE_NAME_VALUE_QUERY_PARAM = "match_phrase_name_value_query_param";
    public static final String MATCH_PHRASE_NAME_QUERY_PARAM = "match_phrase_name_query_param";
    public static final String TERM_NAME_QUERY_PARAM = "term_name_query_param";
    public static final String TERM_NAME_VALUES_QUERY_PARAM = "term_name_values_query_param";

    /**
     * Unlike its snake-case neighbours, this value keeps the camel-case organizationId, the same
     * field name that ReportingUtil.insertConstraints adds to query.bool.must.
     */
    public static final String ORGANIZATIONID_QUERY_PARAM = "organizationId_query_param";
    public static final String NETWORK_ID_QUERY_PARAM = "network_id_query_param";
    public static final String RESOURCE_ID_QUERY_PARAM = "resource_id_query_param";
    public static final String ENDPOINT_ID_QUERY_PARAM = "endpoint_id_query_param";
    public static final String EDGE_ROUTER_ID_QUERY_PARAM = "edge_router_id_query_param";
    public static final String SERVICE_ID_QUERY_PARAM = "service_id_query_param";
    public static final String COMPONENT_ID_QUERY_PARAM = "component_id_query_param";

    public static final String TIMESTAMP_GREATER_THAN_EQUAL_QUERY_PARAM = "timestamp_greater_than_equal_query_param";
    public static final String TIMESTAMP_LESSER_THAN_EQUAL_QUERY_PARAM = "timestamp_lesser_than_equal_query_param";

    public static final String SIZE_QUERY_PARAM = "size_query_param";
    /**
     * The value reads timestamp_interval_query_param, not interval_query_param, and the next value
     * likewise reads calendar_interval_query_param.
     */
    public static final String INTERVAL_QUERY_PARAM = "timestamp_interval_query_param";
    public static final String CALENDAR_QUERY_PARAM = "calendar_interval_query_param";
    /**
     * The value has an underscore, agg_field, that the constant name lacks.
     */
    public static final String AGGFIELD_NAME_QUERY_PARAM = "agg_field_query_param";

    public static final String AGG_TERM_SIZE_QUERY_PARAM = "agg_term_size_query_param";

    /**
     * Same value as ReportingUtil.QUERY, the top-level key insertConstraints requires;
     * QUERY_STRING is a separate key.
     */
    public static final String QUERY = "query";
    public static final String QUERY_STRING = "query_string";
    /**
     * The value carries an nf_ prefix that the constant name omits.
     */
    public static final String SERVICE_NAME_QUERY_PARAM = "nf_service_name_query_param";

    public static final String TIMEZONE_QUERY_PARAM = "timezone_query_param";
    public static final String PHRASE_NAME_QUERY_PARAM = "phrase_name_query_param";
    public static final String PHRASE_NAME_VALUE_QUERY_PARAM = "phrase_name_value_query_param";
    public static final String OPTIONAL_PHRASE_QUERY_PARAM = "optional_phrase_query_param";

    public static final String NCUTILIZATION_INDEX = "/ncutilization-*/";
    public static final String TEMPLATE_PATH = "_search/template";
    public static final String HTTP_POST = "POST";
    public static final String DOMAIN_NETWORK = "io.taltenor.network";
    public static final String RESOURCE_TYPE = "network";
    public static final String RESOURCE_ACTION = "read-elastic-search";
    public static final String INDEX_PATTERN = "-*/";
    public static final String PATH_SEPARATOR = "/";

    /**
     * Each condition value is the matching value in the next group with _condition inserted before
     * _query_param.
     */
    public static final String NETWORK_EVENT_NAME_CONDITION_QUERY_PARAM = "network_event_name_condition_query_param";
    public static final String NETWORK_EVENT_RESOURCE_TYPE_CONDITION_QUERY_PARAM = "network_event_resource_type_condition_query_param";
    public static final String NETWORK_EVENT_TYPE_CONDITION_QUERY_PARAM = "network_event_type_condition_query_param";
    public static final String NETWORK_EVENT_SORT_CONDITION_QUERY_PARAM = "network_event_sort_condition_query_param";

    public static final String NETWORK_EVENT_NAME_QUERY_PARAM = "network_event_name_query_param";
    public static final String NETWORK_EVENT_RESOURCE_TYPE_QUERY_PARAM = "network_event_resource_type_query_param";
    public static final String NETWORK_EVENT_TYPE_QUERY_PARAM = "network_event_type_query_param";
    public static final String NETWORK_EVENT_SORT_QUERY_PARAM = "network_event_sort_query_param";

    /**
     * Apart from the optional-field and query-string entries, each value is an existing parameter
     * value with a check_ prefix, for example check_endpoint_id_query_param for
     * ENDPOINT_ID_QUERY_PARAM.
     */
    public static final String CHECK_OPTIONAL_FIELD_QUERY_PARAM = "check_optional_field_query_param";
    public static final String CHECK_COMPONENT_ID_QUERY_PARAM = "check_component_id_query_param";
    public static final String CHECK_COMMON_NAME_QUERY_PARAM = "check_common_name_query_param";
    public static final String CHECK_RESOURCE_ID_QUERY_PARAM = "check_resource_id_query_param";
    public static final String CHECK_ENDPOINT_ID_QUERY_PARAM = "check_endpoint_id_query_param";
    public static final String CHECK_SERVICE_ID_QUERY_PARAM = "check_service_id_query_param";
    public static final String CHECK_EVENT_TYPE_QUERY_PARAM = "check_event_type_query_param";
    public static final String CHECK_EDGE_ROUTER_ID_QUERY_PARAM = "check_edge_router_id_query_param";
    public static final String CHECK_QUERY_STRING_QUERY_PARAM = "check_query_string_query_param";

    public static final String EVENT_TYPE_QUERY_PARAM = "event_type_query_param";

    public static final String NCUTILIZATION = "ncutilization";
    public static final String NCSERVICEEVENTS = "ncserviceevents";
    public static final String NCLINKLATENCY = "nclinklatency";
    public static final String NCFABRICCIRCUITS = "ncfabriccircuits";
    public static final String NCEVENTS = "ncevents";

    /**
     * Must stay identical to the literal that ReportingUtil.insertConstraints compares its index
     * argument with, where it switches the network field from network_id to networkId.
     */
    public static final String NCENTITYEVENT = "ncentityevent";

}
