/*
 * Maps a reporting request to parameters for the link latency templates, building one HashMap per
 * call and throwing IllegalStateException for any template not listed. The controller and fabric
 * cases put the same six keys: network, range, interval, time zone and size. The timeouts case
 * uses a calendar interval in place of the range and fixed interval. No case adds the organization
 * id.
 */
package io.taltenor.reporting.template;

import io.taltenor.reporting.model.ReportingRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NetworkLinkLatencyTemplateHandler implements  TemplateMappingHandler{
    private static final Logger log = LoggerFactory.getLogger(NetworkLinkLatencyTemplateHandler.class);

    @Override
    public Map<String, Object> mapParameters(UUID organizationId, ReportingRequest request) {
        Map<String, Object> params = null;
        ReportingTemplate templateNameEnum = request.getTemplate();
        log.info("Search template name {}.",templateNameEnum.name());
        switch (templateNameEnum){
            // Puts six entries; a null getter result is stored as a null value rather than left
            // out, since nothing here filters it.
            case nw_nclinklatency_controller_latency_tmpl -> {
                params = new HashMap<String, Object>();
                params.put("network_id_query_param",request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param",request.getGte());
                params.put("timestamp_lesser_than_equal_query_param",request.getLte());
                params.put("timestamp_interval_query_param",request.getInterval());
                params.put("timezone_query_param",request.getTimeZone());
                params.put("size_query_param",request.getSize());
            }
            // Uses the same keys and sources as the controller case; only the template choice
            // differs.
            case nw_nclinklatency_fabric_latency_tmpl -> {
                params = new HashMap<String, Object>();
                params.put("network_id_query_param",request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param",request.getGte());
                params.put("timestamp_lesser_than_equal_query_param",request.getLte());
                params.put("timestamp_interval_query_param",request.getInterval());
                params.put("timezone_query_param",request.getTimeZone());
                params.put("size_query_param",request.getSize());
            }
            // Puts four entries: network, the calendar interval from getCalenderInterval, time
            // zone and size, with no timestamp bounds.
            case nw_nclinklatency_latency_timeouts_tmpl -> {
                params = new HashMap<String, Object>();
                params.put("network_id_query_param",request.getNetworkId());
                params.put("calendar_interval_query_param",request.getCalenderInterval());
                params.put("timezone_query_param",request.getTimeZone());
                params.put("size_query_param",request.getSize());
            }
            default -> throw new IllegalStateException("template not found");
        }
        return params ;
    }
}
