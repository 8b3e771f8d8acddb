package io.taltenor.reporting.template;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.reporting.model.ReportingRequest;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class TemplateMappingHandlerTest {

    private static final UUID ORG = UUID.randomUUID();
    private static final String NET = "00000000-0000-0000-0000-00000000000b";
    private static final String EP = "00000000-0000-0000-0000-00000000000c";
    private static final String SVC = "00000000-0000-0000-0000-00000000000d";

    /** Every field a template can take; the include blocks only in the full request. */
    private static final String PLAIN = "\"networkId\":\"" + NET + "\",\"endpointId\":\"" + EP + "\",\"serviceId\":\"" + SVC
            + "\",\"gte\":\"gte\",\"lte\":\"lte\",\"size\":\"size\",\"interval\":\"int\",\"calenderInterval\":\"cal\","
            + "\"aggTermSize\":\"ats\",\"timeZone\":\"tz\",\"serviceName\":\"sn\",\"aggregatorField\":\"agg\"";
    private static final String INCLUDES = ",\"includeMatchPhrase\":{\"matchPhrase\":true,\"matchPhraseName\":\"pn\","
            + "\"matchPhraseNameValue\":\"pv\"},\"includeTerm\":{\"term\":true,\"termValues\":[\"tv\"]},"
            + "\"includeEndpoint\":{\"includeEndpoint\":true,\"endndpointId\":\"" + EP + "\"},"
            + "\"includeEdgeRouter\":{\"includeEdgeRouter\":true,\"edgeRouterId\":\"er\"},"
            + "\"includeOptionalField\":{\"includeOptional\":true,\"optionalPhrase\":\"op\"},"
            + "\"includeResource\":{\"includeResource\":true,\"resourceId\":\"re\"},"
            + "\"includeComponent\":{\"includeComponent\":true,\"componentId\":\"cn\"},"
            + "\"includeQueryString\":{\"includeQueryString\":true,\"queryString\":\"qs\"},"
            + "\"includeNetworkEventName\":{\"networkEvent\":true,\"networkEventName\":\"ne\"},"
            + "\"includeNetworkEventType\":{\"networkEventType\":true,\"networkEventTypeName\":\"nt\"},"
            + "\"includeNetworkEventResourceType\":{\"networkEventResourceType\":true,\"networkEventResourceTypeName\":\"nr\"},"
            + "\"includeNetworkEventSort\":{\"networkEventSort\":true,\"networkEventSortName\":\"ns\"},"
            + "\"includeService\":{\"includeService\":true,\"serviceId\":\"" + SVC + "\"},"
            + "\"includeEventType\":{\"includeEventType\":true,\"eventType\":\"et\"}";

    /** Short name, parameter key, and the value the requests above give it (default: the short name). */
    private static final Map<String, String[]> KEYS = Arrays.stream("""
            org organizationId_query_param ORG
            net network_id_query_param NET
            gte timestamp_greater_than_equal_query_param
            lte timestamp_lesser_than_equal_query_param
            size size_query_param
            ats agg_term_size_query_param
            int timestamp_interval_query_param
            cal calendar_interval_query_param
            tz timezone_query_param
            agg agg_field_query_param
            sn nf_service_name_query_param
            ep endpoint_id_query_param EP
            svc service_id_query_param SVC
            mp match_phrase_condition_query_param true
            pn phrase_name_query_param
            pv phrase_name_value_query_param
            mpn match_phrase_name_query_param pn
            mpv match_phrase_name_value_query_param pv
            tc term_condition_query_param true
            tv term_name_values_query_param [tv]
            cep check_endpoint_id_query_param true
            cer check_edge_router_id_query_param true
            er edge_router_id_query_param
            cof check_optional_field_query_param true
            op optional_phrase_query_param
            cre check_resource_id_query_param true
            re resource_id_query_param
            ccn check_common_name_query_param true
            cn common_name_query_param
            cqs check_query_string_query_param true
            qs query_string
            nec network_event_name_condition_query_param true
            ne network_event_name_query_param
            ntc network_event_type_condition_query_param true
            nt network_event_type_query_param
            nrc network_event_resource_type_condition_query_param true
            nr network_event_resource_type_query_param
            nsc network_event_sort_condition_query_param true
            ns network_event_sort_query_param
            csv check_service_id_query_param true
            cet check_event_type_query_param true
            et event_type_query_param""".split("\n"))
            .map(l -> l.trim().split(" "))
            .collect(Collectors.toMap(a -> a[0], a -> a));

    private static final Map<String, TemplateMappingHandler> HANDLERS = Map.of(
            "ncutilization", new NetworkUtilizationTemplateHandler(),
            "ncserviceevents", new NetworkServiceEventsTemplateHandler(),
            "ncentityevent", new NetworkEntityEventTemplateHandler(),
            "ncevents", new NetworkEventsTemplateHandler(),
            "nclinklatency", new NetworkLinkLatencyTemplateHandler(),
            "ncfabriccircuits", new NetworkFabricCircuitsTemplateHandler());

    /**
     * Each template maps its base keys from the plain request, and adds the keys of the include
     * blocks it reads when they are present; every other index's handler refuses it.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "nw_utilization_billing_summary_components_tmpl | ncutilization | org net gte lte size ats |",
            "nw_utilization_by_rx_and_tx_tmpl | ncutilization | org net gte lte int tz size |",
            "nw_utilization_active_endpoints_tmpl | ncutilization | org net gte lte int tz size |",
            "nw_utilization_endpoint_visualization_tmpl | ncutilization | org net ep sn gte lte size ats |",
            "nw_utilization_top_components_tmpl | ncutilization | org net gte lte agg ats size |",
            "nw_utilization_metrics_by_components_usage_sum_tmpl | ncutilization | org net gte lte agg ats size | mp pn pv tc tv",
            "nw_utilization_metrics_usage_by_direction_tmpl | ncutilization | org net gte lte int tz size |",
            "nw_utilization_metrics_dialing_hosting_endpoints_tmpl | ncutilization | agg sn org net gte lte size |",
            "nw_utilization_metrics_by_components_usage_bytes_tmpl | ncutilization | org net gte lte agg ats size int tz |",
            "nw_utilization_metrics_usage_bytes_by_dialing_ep_hosting_ep_service_tmpl | ncutilization | org net gte lte agg ats size int tz | mp pn pv tc tv",
            "nw_utilization_metrics_usage_sum_by_dialing_ep_hosting_ep_service_tmpl | ncutilization | org net gte lte agg int ats size | mp pn pv tc tv",
            "nw_utilization_metrics_by_service_tmpl | ncutilization | org net gte lte agg int ats size | mp pn pv",
            "nw_utilization_resource_tmpl | ncutilization | org net gte lte size agg ats | mp mpn mpv",
            "ncserviceevents_dial_health_by_service_tmpl | ncserviceevents | org net svc gte lte size ats |",
            "ncserviceevents_service_health_table_view_tmpl | ncserviceevents | org net gte lte size ats |",
            "ncserviceevents_service_dial_health_date_histogram_tmpl | ncserviceevents | org net svc gte lte size ats tz int |",
            "ncentityevent_management_network_dashboard_events_tmpl | ncentityevent | org net gte lte size | cep ep cer er cof op cre re ccn cn cqs qs",
            "ncentityevent_management_network_events_tmpl | ncentityevent | org net gte lte size | nec ne ntc nt nrc nr nsc ns",
            "ncentityevent_management_network_events_all_tmpl | ncentityevent | org net gte lte size | nec ne ntc nt nrc nr nsc ns",
            "ncentityevent_management_events_by_datetime_range_tmpl | ncentityevent | org net gte lte size |",
            "ncentityevent_events_timeline_tmpl | ncentityevent | size |",
            "ncentityevent_resource_count_tmpl | ncentityevent | size |",
            "ncentityevent_events_timeline_nw_tmpl | ncentityevent | org gte lte size ats |",
            "ncevents_network_events_by_filter_criteria_tmpl | ncevents | org net gte lte size | nec ne ntc nt nrc nr nsc ns",
            "ncevents_network_events_all_tmpl | ncevents | org net size |",
            "ncevents_fabric_router_tmpl | ncevents | org net gte lte size |",
            "ncevents_network_events_by_datetime_range_tmpl | ncevents | org net gte lte size | mp pn pv",
            "ncevents_endpoint_last_seen_tmpl | ncevents | net ep gte lte size |",
            "nw_nclinklatency_controller_latency_tmpl | nclinklatency | net gte lte int tz size |",
            "nw_nclinklatency_fabric_latency_tmpl | nclinklatency | net gte lte int tz size |",
            "nw_nclinklatency_latency_timeouts_tmpl | nclinklatency | net cal tz size |",
            "ncfabriccircuits_service_endpoint_dial_logs_tmpl | ncfabriccircuits | org net gte lte size | cep ep csv svc cet et"})
    void mapsParameters(ReportingTemplate template, String index, String base, String includes) throws Exception {
        final ReportingRequest plain = request(template, PLAIN);
        assertThat(mapped(HANDLERS.get(index), plain)).isEqualTo(expected(base));
        assertThat(mapped(HANDLERS.get(index), request(template, PLAIN + INCLUDES)))
                .isEqualTo(expected(base + (includes == null ? "" : " " + includes)));
        HANDLERS.forEach((other, handler) -> {
            if (!other.equals(index)) {
                assertThatThrownBy(() -> handler.mapParameters(ORG, plain)).isInstanceOf(IllegalStateException.class);
            }
        });
    }

    private static ReportingRequest request(ReportingTemplate template, String fields) throws Exception {
        return new ObjectMapper().readValue("{\"template\":\"" + template + "\"," + fields + "}", ReportingRequest.class);
    }

    private static Map<String, String> mapped(TemplateMappingHandler handler, ReportingRequest request) {
        final Map<String, String> out = new TreeMap<>();
        handler.mapParameters(ORG, request).forEach((k, v) -> out.put(k, String.valueOf(v)));
        return out;
    }

    private static Map<String, String> expected(String shortNames) {
        final Map<String, String> out = new TreeMap<>();
        for (String name : shortNames.split(" ")) {
            final String[] key = KEYS.get(name);
            final String value = key.length < 3 ? name : key[2];
            out.put(key[1], switch (value) {
                case "ORG" -> ORG.toString();
                case "NET" -> NET;
                case "EP" -> EP;
                case "SVC" -> SVC;
                default -> value;
            });
        }
        return out;
    }
}
