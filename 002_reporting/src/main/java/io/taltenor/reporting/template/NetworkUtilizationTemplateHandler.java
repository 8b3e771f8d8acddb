/*
 * Builds the named query-parameter map for each network-utilization report template from the
 * caller's organization id and the fields of a reporting request. The request's template constant
 * picks one switch case, and each case fills a new HashMap with the keys that template's
 * placeholders use. Every case sets the organization id, the network id and the lower and upper
 * timestamp bounds, and the other keys vary by case. Some cases add match-phrase and term filter
 * entries only when those optional parts of the request are present. Constants outside the
 * thirteen cases handled here fail with IllegalStateException, and the class keeps no state
 * besides its logger.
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
@Qualifier("networkUtilizationTemplateHandler")
public class NetworkUtilizationTemplateHandler implements TemplateMappingHandler {

    private static final Logger log = LoggerFactory.getLogger(NetworkUtilizationTemplateHandler.class);

    /**
     * A fresh map is built on every call, so a caller can change the returned map without
     * affecting later calls. Values are stored exactly as the request getters return them, nulls
     * included.
     */
    @Override
    public Map<String, Object> mapParameters(UUID organizationId, ReportingRequest request){

        Map<String, Object> params = null;
        // A null template fails here at name() with NullPointerException, before the switch is
        // reached.
        ReportingTemplate template = request.getTemplate();
        log.info("Search template name {}.", template.name());

        return switch (template) {
            // The billing summary has six entries: both size and aggregation term size, but no
            // interval or timezone.
            case nw_utilization_billing_summary_components_tmpl -> {
                params = new HashMap<>();
                params.put("organizationId_query_param", organizationId);
                params.put("network_id_query_param", request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param", request.getGte());
                params.put("timestamp_lesser_than_equal_query_param", request.getLte());
                params.put("size_query_param", request.getSize());
                params.put("agg_term_size_query_param", request.getAggTermSize());
                yield params;
            }
            // This case includes interval and timezone but not agg_term_size_query_param, giving
            // seven entries.
            case nw_utilization_by_rx_and_tx_tmpl -> {
                params = new HashMap<>();
                params.put("organizationId_query_param", organizationId);
                params.put("network_id_query_param", request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param", request.getGte());
                params.put("timestamp_lesser_than_equal_query_param", request.getLte());
                params.put("timestamp_interval_query_param", request.getInterval());
                params.put("timezone_query_param", request.getTimeZone());
                params.put("size_query_param", request.getSize());
                yield params;
            }
            // It uses the same seven keys as the rx/tx case, only put in a different order, which
            // makes no difference to a HashMap.
            case nw_utilization_active_endpoints_tmpl -> {
                params = new HashMap<>();
                params.put("organizationId_query_param", organizationId);
                params.put("network_id_query_param", request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param", request.getGte());
                params.put("timestamp_lesser_than_equal_query_param", request.getLte());
                params.put("timezone_query_param", request.getTimeZone());
                params.put("timestamp_interval_query_param", request.getInterval());
                params.put("size_query_param", request.getSize());
                yield params;
            }
            // This is the only case that reads the endpoint id. It also passes the service name
            // under nf_service_name_query_param.
            case nw_utilization_endpoint_visualization_tmpl -> {
                params = new HashMap<>();
                params.put("organizationId_query_param", organizationId);
                params.put("network_id_query_param", request.getNetworkId());
                params.put("endpoint_id_query_param", request.getEndpointId());
                params.put("nf_service_name_query_param", request.getServiceName());
                params.put("timestamp_greater_than_equal_query_param", request.getGte());
                params.put("timestamp_lesser_than_equal_query_param", request.getLte());
                params.put("size_query_param", request.getSize());
                params.put("agg_term_size_query_param", request.getAggTermSize());
                yield params;
            }
            // This is the first case to pass the request's aggregator field. It has seven entries
            // and no interval or timezone.
            case nw_utilization_top_components_tmpl -> {
                params = new HashMap<>();
                params.put("organizationId_query_param", organizationId);
                params.put("network_id_query_param", request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param", request.getGte());
                params.put("timestamp_lesser_than_equal_query_param", request.getLte());
                params.put("agg_field_query_param", request.getAggregatorField());
                params.put("agg_term_size_query_param", request.getAggTermSize());
                params.put("size_query_param", request.getSize());
                yield params;
            }
            case nw_utilization_metrics_by_components_usage_sum_tmpl -> {
                params = new HashMap<>();
                params.put("organizationId_query_param", organizationId);
                // Concatenating with an empty string stores the network id as its String form
                // rather than the object the getter returns, so a null id becomes the text "null".
                // The other cases store the getter's value unchanged.
                params.put("network_id_query_param", ""+ request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param", request.getGte());
                params.put("timestamp_lesser_than_equal_query_param", request.getLte());
                params.put("agg_field_query_param", request.getAggregatorField());
                params.put("agg_term_size_query_param", request.getAggTermSize());
                params.put("size_query_param", request.getSize());
                // The three match-phrase keys are added only when the request carries a
                // match-phrase object. Without that object the keys are absent from the map, not
                // present with null values.
                if(request.getIncludeMatchPhrase() != null){
                    params.put("match_phrase_condition_query_param", request.getIncludeMatchPhrase().isMatchPhrase());
                    params.put("phrase_name_query_param", request.getIncludeMatchPhrase().getMatchPhraseName());
                    params.put("phrase_name_value_query_param", request.getIncludeMatchPhrase().getMatchPhraseNameValue());
                }
                // Likewise, the two term keys appear only when a term object is present. Both
                // filters can be added in the same call, for up to eleven entries in this case.
                if(request.getIncludeTerm() != null){
                    params.put("term_condition_query_param", request.getIncludeTerm().isTerm());
                    params.put("term_name_values_query_param", request.getIncludeTerm().getTermValues());
                }
                yield params;
            }
            // The keys match the rx/tx case exactly: seven entries, with interval and timezone.
            case nw_utilization_metrics_usage_by_direction_tmpl -> {
                params = new HashMap<>();
                params.put("organizationId_query_param", organizationId);
                params.put("network_id_query_param", request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param", request.getGte());
                params.put("timestamp_lesser_than_equal_query_param", request.getLte());
                params.put("timestamp_interval_query_param", request.getInterval());
                params.put("timezone_query_param", request.getTimeZone());
                params.put("size_query_param", request.getSize());
                yield params;
            }
            // The aggregator field and service name are put first here, but insertion order does
            // not matter in a HashMap. There are seven entries and no agg term size.
            case nw_utilization_metrics_dialing_hosting_endpoints_tmpl -> {
                params = new HashMap<>();
                params.put("agg_field_query_param", request.getAggregatorField());
                params.put("nf_service_name_query_param", request.getServiceName());
                params.put("organizationId_query_param", organizationId);
                params.put("network_id_query_param", request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param", request.getGte());
                params.put("timestamp_lesser_than_equal_query_param", request.getLte());
                params.put("size_query_param", request.getSize());
                yield params;
            }
            // This case has nine fixed entries: the top-components keys plus interval and
            // timezone, with no optional filters.
            case nw_utilization_metrics_by_components_usage_bytes_tmpl -> {
                params = new HashMap<>();
                params.put("organizationId_query_param", organizationId);
                params.put("network_id_query_param", request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param", request.getGte());
                params.put("timestamp_lesser_than_equal_query_param", request.getLte());
                params.put("agg_field_query_param", request.getAggregatorField());
                params.put("agg_term_size_query_param", request.getAggTermSize());
                params.put("size_query_param", request.getSize());
                params.put("timestamp_interval_query_param", request.getInterval());
                params.put("timezone_query_param", request.getTimeZone());
                yield params;
            }
            // It has the same nine fixed keys as the usage-bytes case, plus the optional
            // match-phrase and term entries, so 9 + 3 + 2 gives at most fourteen keys.
            case nw_utilization_metrics_usage_bytes_by_dialing_ep_hosting_ep_service_tmpl -> {
                params = new HashMap<>();
                params.put("organizationId_query_param", organizationId);
                params.put("network_id_query_param", request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param", request.getGte());
                params.put("timestamp_lesser_than_equal_query_param", request.getLte());
                params.put("agg_field_query_param", request.getAggregatorField());
                params.put("agg_term_size_query_param", request.getAggTermSize());
                params.put("size_query_param", request.getSize());
                params.put("timestamp_interval_query_param", request.getInterval());
                params.put("timezone_query_param", request.getTimeZone());
                if(request.getIncludeMatchPhrase() != null){
                    params.put("match_phrase_condition_query_param", request.getIncludeMatchPhrase().isMatchPhrase());
                    params.put("phrase_name_query_param", request.getIncludeMatchPhrase().getMatchPhraseName());
                    params.put("phrase_name_value_query_param", request.getIncludeMatchPhrase().getMatchPhraseNameValue());
                }
                if(request.getIncludeTerm() != null){
                    params.put("term_condition_query_param", request.getIncludeTerm().isTerm());
                    params.put("term_name_values_query_param", request.getIncludeTerm().getTermValues());
                }
                yield params;
            }
            // This is like the previous case but without the timezone key: eight fixed entries
            // plus up to five optional ones.
            case nw_utilization_metrics_usage_sum_by_dialing_ep_hosting_ep_service_tmpl -> {
                params = new HashMap<>();
                params.put("organizationId_query_param", organizationId);
                params.put("network_id_query_param", request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param", request.getGte());
                params.put("timestamp_lesser_than_equal_query_param", request.getLte());
                params.put("agg_field_query_param", request.getAggregatorField());
                params.put("timestamp_interval_query_param", request.getInterval());
                params.put("agg_term_size_query_param", request.getAggTermSize());
                params.put("size_query_param", request.getSize());
                if(request.getIncludeMatchPhrase() != null){
                    params.put("match_phrase_condition_query_param", request.getIncludeMatchPhrase().isMatchPhrase());
                    params.put("phrase_name_query_param", request.getIncludeMatchPhrase().getMatchPhraseName());
                    params.put("phrase_name_value_query_param", request.getIncludeMatchPhrase().getMatchPhraseNameValue());
                }
                if(request.getIncludeTerm() != null){
                    params.put("term_condition_query_param", request.getIncludeTerm().isTerm());
                    params.put("term_name_values_query_param", request.getIncludeTerm().getTermValues());
                }
                yield params;
            }
            // There are eight fixed entries, as in the sum case, but only the match-phrase filter
            // is read, so any term object on the request is left out of the map.
            case nw_utilization_metrics_by_service_tmpl -> {
                params = new HashMap<>();
                params.put("organizationId_query_param", organizationId);
                params.put("network_id_query_param", request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param", request.getGte());
                params.put("timestamp_lesser_than_equal_query_param", request.getLte());
                params.put("agg_field_query_param", request.getAggregatorField());
                params.put("timestamp_interval_query_param", request.getInterval());
                params.put("agg_term_size_query_param", request.getAggTermSize());
                params.put("size_query_param", request.getSize());
                if(request.getIncludeMatchPhrase() != null){
                    params.put("match_phrase_condition_query_param", request.getIncludeMatchPhrase().isMatchPhrase());
                    params.put("phrase_name_query_param", request.getIncludeMatchPhrase().getMatchPhraseName());
                    params.put("phrase_name_value_query_param", request.getIncludeMatchPhrase().getMatchPhraseNameValue());
                }
                yield params;
            }
            // Here the match-phrase entries use match_phrase_name_query_param and
            // match_phrase_name_value_query_param instead of the phrase_name keys used in the
            // other cases, so this template's placeholders must use those names. There are seven
            // fixed entries.
            case nw_utilization_resource_tmpl -> {
                params = new HashMap<>();
                params.put("organizationId_query_param", organizationId);
                params.put("network_id_query_param", request.getNetworkId());
                if(request.getIncludeMatchPhrase() != null) {
                    params.put("match_phrase_condition_query_param", request.getIncludeMatchPhrase().isMatchPhrase());
                    params.put("match_phrase_name_query_param", request.getIncludeMatchPhrase().getMatchPhraseName());
                    params.put("match_phrase_name_value_query_param", request.getIncludeMatchPhrase().getMatchPhraseNameValue());
                }
                params.put("timestamp_greater_than_equal_query_param", request.getGte());
                params.put("timestamp_lesser_than_equal_query_param", request.getLte());
                params.put("size_query_param", request.getSize());
                params.put("agg_field_query_param", request.getAggregatorField());
                params.put("agg_term_size_query_param", request.getAggTermSize());
                yield params;
            }
            // Constants from other groups, for example any ncevents_ template, land here, since
            // this handler maps only the thirteen nw_utilization_ constants.
            default -> throw new IllegalStateException("template not found");
        };
    }
}
