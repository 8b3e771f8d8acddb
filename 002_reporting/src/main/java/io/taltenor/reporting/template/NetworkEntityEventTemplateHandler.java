/*
 * Turns a reporting request into the named parameters of a search template, choosing the parameter
 * set by the request's template enum. Each case builds a fresh HashMap keyed by query parameter
 * names. An optional filter object on the request adds a boolean switch key and a value key only
 * when it is non-null, so an absent filter leaves both keys out rather than mapping them to null.
 * Templates outside the handled cases throw IllegalStateException, and the logger records the
 * template name on every call.
 */
package io.taltenor.reporting.template;

import io.taltenor.reporting.model.ReportingRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("networkEntityEventTemplateHandler")
public class NetworkEntityEventTemplateHandler implements TemplateMappingHandler{
    private static final Logger log = LoggerFactory.getLogger(NetworkEntityEventTemplateHandler.class);
    @Override
    public Map<String, Object> mapParameters(UUID organizationId, ReportingRequest request) {
        // Stays null only on the path that throws; each handled case assigns it, so the returned
        // map is never null.
        Map<String, Object> params = null;
        ReportingTemplate templateNameEnum = request.getTemplate();
        // The template must be non-null, because name() is called on it here, before the switch.
        log.info("Search template name {}.",templateNameEnum.name());
        // Arrow cases do not fall through, so exactly one block runs per template.
        switch (templateNameEnum){
            // For dashboard events, organization, network, timestamp range and size always go in,
            // plus up to six optional filter pairs.
            case ncentityevent_management_network_dashboard_events_tmpl -> {
               params = new HashMap<String, Object>();
                // Scalar values are put as returned, so a null network id or bound is stored as a
                // null entry; HashMap accepts null values.
                params.put("organizationId_query_param",organizationId);
                params.put("network_id_query_param",request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param",request.getGte());
                params.put("timestamp_lesser_than_equal_query_param",request.getLte());
                params.put("size_query_param",request.getSize());
                // Example: a request whose endpoint filter is set and whose other filters are null
                // yields the five base keys plus check_endpoint_id_query_param and
                // endpoint_id_query_param, seven keys in all.
                if(null !=  request.getIncludeEndpoint()){
                    params.put("check_endpoint_id_query_param",request.getIncludeEndpoint().isIncludeEndpoint());
                    params.put("endpoint_id_query_param",request.getIncludeEndpoint().getEndndpointId());
                }
                if(null !=  request.getIncludeEdgeRouter()){
                    params.put("check_edge_router_id_query_param",request.getIncludeEdgeRouter().isIncludeEdgeRouter());
                    params.put("edge_router_id_query_param",request.getIncludeEdgeRouter().getEdgeRouterId());
                }
                if(null !=  request.getIncludeOptionalField()){
                    params.put("check_optional_field_query_param",request.getIncludeOptionalField().isIncludeOptional());
                    params.put("optional_phrase_query_param",request.getIncludeOptionalField().getOptionalPhrase());
                }
                if(null !=  request.getIncludeResource()){
                    params.put("check_resource_id_query_param",request.getIncludeResource().isIncludeResource());
                    params.put("resource_id_query_param",request.getIncludeResource().getResourceId());
                }
                if(null !=  request.getIncludeComponent()){
                    // The component filter fills the common_name keys, and its getComponentId
                    // value is stored as the common name.
                    params.put("check_common_name_query_param",request.getIncludeComponent().isIncludeComponent());
                    params.put("common_name_query_param",request.getIncludeComponent().getComponentId());
                }
                if(null !=  request.getIncludeQueryString()){
                    params.put("check_query_string_query_param",request.getIncludeQueryString().isIncludeQueryString());
                    // The key used here is plain query_string, without the _query_param suffix the
                    // other keys carry.
                    params.put("query_string",request.getIncludeQueryString().getQueryString());
                }
            }
            // For network events, the same five base keys go in, plus up to four optional filter
            // pairs for event name, type, resource type and sort.
            case ncentityevent_management_network_events_tmpl -> {
                params = new HashMap<String, Object>();
                params.put("organizationId_query_param",organizationId);
                params.put("network_id_query_param",request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param",request.getGte());
                params.put("timestamp_lesser_than_equal_query_param",request.getLte());
                params.put("size_query_param",request.getSize());
                // Each pair holds a condition flag and a value; the flag comes from the request
                // object and is not derived from whether the value is set.
                if(null !=  request.getIncludeNetworkEventName()){
                    params.put("network_event_name_condition_query_param",request.getIncludeNetworkEventName().isNetworkEvent());
                    params.put("network_event_name_query_param",request.getIncludeNetworkEventName().getNetworkEventName());
                }
                if(null !=  request.getIncludeNetworkEventType()){
                    params.put("network_event_type_condition_query_param",request.getIncludeNetworkEventType().isNetworkEventType());
                    params.put("network_event_type_query_param",request.getIncludeNetworkEventType().getNetworkEventTypeName());
                }
                if(null !=  request.getIncludeNetworkEventResourceType()){
                    params.put("network_event_resource_type_condition_query_param",request.getIncludeNetworkEventResourceType().isNetworkEventResourceType());
                    params.put("network_event_resource_type_query_param",request.getIncludeNetworkEventResourceType().getNetworkEventResourceTypeName());
                }
                if(null !=  request.getIncludeNetworkEventSort()){
                    params.put("network_event_sort_condition_query_param",request.getIncludeNetworkEventSort().isNetworkEventSort());
                    params.put("network_event_sort_query_param",request.getIncludeNetworkEventSort().getNetworkEventSortName());
                }
            }
            // Builds the same key set from the same request sources as the network events case
            // above.
            case ncentityevent_management_network_events_all_tmpl -> {
                params = new HashMap<String, Object>();
                params.put("organizationId_query_param",organizationId);
                params.put("network_id_query_param",request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param",request.getGte());
                params.put("timestamp_lesser_than_equal_query_param",request.getLte());
                params.put("size_query_param",request.getSize());
                if(null !=  request.getIncludeNetworkEventName()){
                    params.put("network_event_name_condition_query_param",request.getIncludeNetworkEventName().isNetworkEvent());
                    params.put("network_event_name_query_param",request.getIncludeNetworkEventName().getNetworkEventName());
                }
                if(null !=  request.getIncludeNetworkEventType()){
                    params.put("network_event_type_condition_query_param",request.getIncludeNetworkEventType().isNetworkEventType());
                    params.put("network_event_type_query_param",request.getIncludeNetworkEventType().getNetworkEventTypeName());
                }
                if(null !=  request.getIncludeNetworkEventResourceType()){
                    params.put("network_event_resource_type_condition_query_param",request.getIncludeNetworkEventResourceType().isNetworkEventResourceType());
                    params.put("network_event_resource_type_query_param",request.getIncludeNetworkEventResourceType().getNetworkEventResourceTypeName());
                }
                if(null !=  request.getIncludeNetworkEventSort()){
                    params.put("network_event_sort_condition_query_param",request.getIncludeNetworkEventSort().isNetworkEventSort());
                    params.put("network_event_sort_query_param",request.getIncludeNetworkEventSort().getNetworkEventSortName());
                }
            }
            // For a date range, only the five base keys go in, with no optional filters.
            case ncentityevent_management_events_by_datetime_range_tmpl -> {
                params = new HashMap<String, Object>();
                params.put("organizationId_query_param",organizationId);
                params.put("network_id_query_param",request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param",request.getGte());
                params.put("timestamp_lesser_than_equal_query_param",request.getLte());
                params.put("size_query_param",request.getSize());
            }
            // Both templates share this block and receive only the size; organization, network and
            // time bounds are not passed.
            case ncentityevent_events_timeline_tmpl, ncentityevent_resource_count_tmpl-> {
                params = new HashMap<String, Object>();
                params.put("size_query_param",request.getSize());
            }
            // The network timeline takes organization, range and size, plus
            // agg_term_size_query_param from getAggTermSize, and no network id.
            case ncentityevent_events_timeline_nw_tmpl -> {
                params = new HashMap<String, Object>();
                params.put("organizationId_query_param",organizationId);
                params.put("timestamp_greater_than_equal_query_param",request.getGte());
                params.put("timestamp_lesser_than_equal_query_param",request.getLte());
                params.put("size_query_param",request.getSize());
                params.put("agg_term_size_query_param",request.getAggTermSize());
            }
            // Reached for any template value not listed above, including the ncevents_ values
            // handled by other handler classes.
            default -> throw new IllegalStateException("template not found");
        }
        return  params;
    }
}
