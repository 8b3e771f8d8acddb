/*
 * Turns a reporting request for one of three service-event templates into a map of named query
 * parameters, keyed by the placeholder names that template expects. The caller passes the
 * organization id separately from the request. The request's template constant picks a switch
 * case, and that case copies the id plus selected request fields into a new HashMap. Any constant
 * outside the three cases fails with IllegalStateException. The class holds no field but its
 * logger, so calls do not affect each other.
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
@Qualifier("networkServiceEventsTemplateHandler")
public class NetworkServiceEventsTemplateHandler implements TemplateMappingHandler {

    private static final Logger log = LoggerFactory.getLogger(NetworkServiceEventsTemplateHandler.class);

    @Override
    public Map<String, Object> mapParameters(UUID organizationId, ReportingRequest request) {
        Map<String, Object> params = null;
        // The template must be non-null, because its name() is logged before the switch; a null
        // template fails here with NullPointerException rather than reaching the default branch.
        ReportingTemplate template = request.getTemplate();
        log.info("Search template name {}.", template.name());
        return switch (template){
            // Per-service dial health uses seven entries, including the service id but no timezone
            // or interval.
            case ncserviceevents_dial_health_by_service_tmpl -> {
                params = new HashMap<>();
                params.put("organizationId_query_param", organizationId);
                params.put("network_id_query_param", request.getNetworkId());
                params.put("service_id_query_param", request.getServiceId());
                params.put("timestamp_greater_than_equal_query_param", request.getGte());
                params.put("timestamp_lesser_than_equal_query_param", request.getLte());
                params.put("size_query_param", request.getSize());
                params.put("agg_term_size_query_param", request.getAggTermSize());
                yield params;
            }
            // The table view omits service_id_query_param, unlike the other two cases, leaving six
            // entries.
            case ncserviceevents_service_health_table_view_tmpl -> {
                params = new HashMap<>();
                params.put("organizationId_query_param", organizationId);
                params.put("network_id_query_param", request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param", request.getGte());
                params.put("timestamp_lesser_than_equal_query_param", request.getLte());
                params.put("size_query_param", request.getSize());
                params.put("agg_term_size_query_param", request.getAggTermSize());
                yield params;
            }
            // The date histogram adds timezone and interval to the dial-health keys, giving nine
            // entries. Getter results are stored as they are, so a null field becomes a null map
            // value, which HashMap accepts.
            case ncserviceevents_service_dial_health_date_histogram_tmpl -> {
                params = new HashMap<>();
                params.put("organizationId_query_param", organizationId);
                params.put("network_id_query_param", request.getNetworkId());
                params.put("service_id_query_param", request.getServiceId());
                params.put("timestamp_greater_than_equal_query_param", request.getGte());
                params.put("timestamp_lesser_than_equal_query_param", request.getLte());
                params.put("size_query_param", request.getSize());
                params.put("agg_term_size_query_param", request.getAggTermSize());
                params.put("timezone_query_param", request.getTimeZone());
                params.put("timestamp_interval_query_param", request.getInterval());
                yield params;
            }
            // Any constant from another group, such as an nw_utilization_ template, ends up here.
            default -> throw new IllegalStateException("template not found");
        };
    }
}
