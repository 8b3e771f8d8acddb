/*
 * Maps a reporting request to parameters for a single dial-log template; the switch has one real
 * case and a default that throws IllegalStateException for any other template.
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
@Qualifier("networkFabricCircuitsTemplateHandler")
public class NetworkFabricCircuitsTemplateHandler implements TemplateMappingHandler {
    private static final Logger log = LoggerFactory.getLogger(NetworkFabricCircuitsTemplateHandler.class);

    @Override
    public Map<String, Object> mapParameters(UUID organizationId, ReportingRequest request) {
        Map<String, Object> params = null;
        ReportingTemplate templateNameEnum = request.getTemplate();
        // The template must be non-null, because name() is called before the switch.
        log.info("Search template name {}.",templateNameEnum.name());
        switch (templateNameEnum){
            // Puts five base keys, then optional endpoint, service and event type pairs, each
            // added only when its request object is non-null; with all three set, the map holds 11
            // entries.
            case ncfabriccircuits_service_endpoint_dial_logs_tmpl -> {
                params = new HashMap<String, Object>();
                params.put("organizationId_query_param",organizationId);
                params.put("network_id_query_param",request.getNetworkId());
                params.put("timestamp_greater_than_equal_query_param",request.getGte());
                params.put("timestamp_lesser_than_equal_query_param",request.getLte());
                params.put("size_query_param",request.getSize());
                if(null !=  request.getIncludeEndpoint()){
                    params.put("check_endpoint_id_query_param",request.getIncludeEndpoint().isIncludeEndpoint());
                    params.put("endpoint_id_query_param",request.getIncludeEndpoint().getEndndpointId());
                }
                if(null !=  request.getIncludeService()){
                    params.put("check_service_id_query_param",request.getIncludeService().isIncludeService());
                    params.put("service_id_query_param",request.getIncludeService().getServiceId());
                }
                if(null !=  request.getIncludeEventType()){
                    params.put("check_event_type_query_param",request.getIncludeEventType().isIncludeEventType());
                    // Reads the eventType field directly rather than through a getter, so this
                    // depends on that field being accessible from this package.
                    params.put("event_type_query_param",request.getIncludeEventType().eventType);
                }
            }

            default -> throw new IllegalStateException("template not found");
        }

        // This line is only reached through the single case, so the returned map is always
        // non-null.
        return params;
    }
}
