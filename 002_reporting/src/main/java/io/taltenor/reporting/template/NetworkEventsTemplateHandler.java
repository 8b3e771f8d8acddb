/*
 * Maps a reporting request to search template parameters for the network-events family of
 * templates, building one HashMap per call picked by the request's template enum. The cases differ
 * in which keys they carry. Only the filter-criteria case adds the four optional event filter
 * pairs, the date-range case adds an optional match-phrase triple, and the endpoint last-seen case
 * swaps the organization id for an endpoint id. Unlisted templates throw IllegalStateException.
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
@Qualifier("networkEventsTemplateHandler")
public class NetworkEventsTemplateHandler implements TemplateMappingHandler {
    private static final Logger log = LoggerFactory.getLogger(NetworkEventsTemplateHandler.class);
    @Override
    public Map<String, Object> mapParameters(UUID organizationId, ReportingRequest request) {
        Map<String, Object> params = null;
        ReportingTemplate templateNameEnum = request.getTemplate();
        // The template must be non-null, since name() is read before the switch.
        log.info("Search template name {}.",templateNameEnum.name());
        switch (templateNameEnum){
            // Puts the five base keys plus each event filter pair whose request object is
            // non-null; with all four filters set, the map holds 13 entries.
            case ncevents_network_events_by_filter_criteria_tmpl -> {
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
            // This case has no time bounds: only organization, network and size, three entries.
            case ncevents_network_events_all_tmpl -> {
                params = new HashMap<String, Object>();
                params.put("organizationId_query_param",organizationId);
                params.put("network_id_query_param",request.getNetworkId());
                params.put("size_query_param",request.getSize());
            }
            // Puts the same five base keys as the filter-criteria case, with no optional filters.
            case ncevents_fabric_router_tmpl -> {
                params = new HashMap<String, Object>();
                params.put("organizationId_query_param",organizationId);
                params.put("network_id_query_param",request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param",request.getGte());
                params.put("timestamp_lesser_than_equal_query_param",request.getLte());
                params.put("size_query_param",request.getSize());
            }
            // Puts the same five base keys in a different order, which has no effect on a HashMap.
            case ncevents_network_events_by_datetime_range_tmpl -> {
                params = new HashMap<String, Object>();
                params.put("network_id_query_param",request.getNetworkId());
                params.put("organizationId_query_param",organizationId);
                params.put("timestamp_lesser_than_equal_query_param",request.getLte());
                params.put("timestamp_greater_than_equal_query_param",request.getGte());
                params.put("size_query_param",request.getSize());
                // The match-phrase object adds three entries, a flag plus a phrase name and its
                // value, giving eight entries when present and five otherwise.
                if(null != request.getIncludeMatchPhrase()){
                    params.put("match_phrase_condition_query_param",request.getIncludeMatchPhrase().isMatchPhrase());
                    params.put("phrase_name_query_param",request.getIncludeMatchPhrase().getMatchPhraseName());
                    params.put("phrase_name_value_query_param",request.getIncludeMatchPhrase().getMatchPhraseNameValue());
                }
            }
            // Carries network, endpoint, size and range but no organization id, five entries in
            // all.
            case ncevents_endpoint_last_seen_tmpl -> {
                params = new HashMap<String, Object>();
                params.put("network_id_query_param",request.getNetworkId());
                params.put("endpoint_id_query_param",request.getEndpointId());
                params.put("size_query_param",request.getSize());
                params.put("timestamp_greater_than_equal_query_param",request.getGte());
                params.put("timestamp_lesser_than_equal_query_param",request.getLte());
            }
            // Any other template value ends here, including those handled by the other handler
            // classes.
            default -> throw new IllegalStateException("template not found");
        }
        // Never null here, because each case assigns a new map and the default throws.
        return params;

    }

}
