/*
 * Checks, for every report template, the parameter map built by the TemplateMappingHandler of that
 * template's index. Each case names a template, the short names of the keys it maps from a plain
 * request, and the short names it adds when the include blocks are present. request() turns JSON
 * text into a ReportingRequest with Jackson. mapped() runs the handler and turns each value into a
 * string. expected() expands the short names through the KEYS table into parameter keys and
 * values. The same plain request must then be refused with IllegalStateException by each of the
 * other five handlers.
 */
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

    /**
     * Random per run: the same value is passed to mapParameters and put in place of ORG in the
     * expected map, so the org key matches whatever the value is.
     */
    private static final UUID ORG = UUID.randomUUID();
    /**
     * Fixed ids written into the request JSON; KEYS refers to them by the words NET, EP and SVC,
     * which expected() replaces with these strings.
     */
    private static final String NET = "00000000-0000-0000-0000-00000000000b";
    private static final String EP = "00000000-0000-0000-0000-00000000000c";
    private static final String SVC = "00000000-0000-0000-0000-00000000000d";

    /** Every field a template can take; the include blocks only in the full request. */
    private static final String PLAIN = "\"networkId\":\"" + NET + "\",\"endpointId\":\"" + EP + "\",\"serviceId\":\"" + SVC
            + "\",\"gte\":\"gte\",\"lte\":\"lte\",\"size\":\"size\",\"interval\":\"int\",\"calenderInterval\":\"cal\","
            + "\"aggTermSize\":\"ats\",\"timeZone\":\"tz\",\"serviceName\":\"sn\",\"aggregatorField\":\"agg\"";
    /**
     * Starts with a comma so that PLAIN + INCLUDES is still one list of object fields. Most values
     * equal a short name in KEYS, so their rows need no third column. For example, matchPhraseName
     * "pn" is expected under both phrase_name and match_phrase_name, the latter through the row
     * mpn match_phrase_name pn.
     */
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

    /** Short name, parameter key (with "_query_param" unless it ends in "="), value (default: the short name). */
    private static final Map<String, String[]> KEYS = Arrays.stream("""
            org organizationId ORG
            net network_id NET
            gte timestamp_greater_than_equal
            lte timestamp_lesser_than_equal
            size size
            ats agg_term_size
            int timestamp_interval
            cal calendar_interval
            tz timezone
            agg agg_field
            sn nf_service_name
            ep endpoint_id EP
            svc service_id SVC
            mp match_phrase_condition true
            pn phrase_name
            pv phrase_name_value
            mpn match_phrase_name pn
            mpv match_phrase_name_value pv
            tc term_condition true
            tv term_name_values [tv]
            cep check_endpoint_id true
            cer check_edge_router_id true
            er edge_router_id
            cof check_optional_field true
            op optional_phrase
            cre check_resource_id true
            re resource_id
            ccn check_common_name true
            cn common_name
            cqs check_query_string true
            qs query_string=
            nec network_event_name_condition true
            ne network_event_name
            ntc network_event_type_condition true
            nt network_event_type
            nrc network_event_resource_type_condition true
            nr network_event_resource_type
            nsc network_event_sort_condition true
            ns network_event_sort
            csv check_service_id true
            cet check_event_type true
            et event_type""".split("\n"))
            .map(l -> l.trim().split(" "))
            .collect(Collectors.toMap(a -> a[0], a -> a));

    /**
     * Keyed by the index name that mapsParameters derives from a template name; Map.of gives no
     * iteration order, and the refusal loop does not need one.
     */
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
            "nw_utilization_billing_summary_components_tmpl | org net gte lte size ats |",
            "nw_utilization_by_rx_and_tx_tmpl | org net gte lte int tz size |",
            "nw_utilization_active_endpoints_tmpl | org net gte lte int tz size |",
            "nw_utilization_endpoint_visualization_tmpl | org net ep sn gte lte size ats |",
            "nw_utilization_top_components_tmpl | org net gte lte agg ats size |",
            "nw_utilization_metrics_by_components_usage_sum_tmpl | org net gte lte agg ats size | mp pn pv tc tv",
            "nw_utilization_metrics_usage_by_direction_tmpl | org net gte lte int tz size |",
            "nw_utilization_metrics_dialing_hosting_endpoints_tmpl | agg sn org net gte lte size |",
            "nw_utilization_metrics_by_components_usage_bytes_tmpl | org net gte lte agg ats size int tz |",
            "nw_utilization_metrics_usage_bytes_by_dialing_ep_hosting_ep_service_tmpl | org net gte lte agg ats size int tz | mp pn pv tc tv",
            "nw_utilization_metrics_usage_sum_by_dialing_ep_hosting_ep_service_tmpl | org net gte lte agg int ats size | mp pn pv tc tv",
            "nw_utilization_metrics_by_service_tmpl | org net gte lte agg int ats size | mp pn pv",
            "nw_utilization_resource_tmpl | org net gte lte size agg ats | mp mpn mpv",
            "ncserviceevents_dial_health_by_service_tmpl | org net svc gte lte size ats |",
            "ncserviceevents_service_health_table_view_tmpl | org net gte lte size ats |",
            "ncserviceevents_service_dial_health_date_histogram_tmpl | org net svc gte lte size ats tz int |",
            "ncentityevent_management_network_dashboard_events_tmpl | org net gte lte size | cep ep cer er cof op cre re ccn cn cqs qs",
            "ncentityevent_management_network_events_tmpl | org net gte lte size | nec ne ntc nt nrc nr nsc ns",
            "ncentityevent_management_network_events_all_tmpl | org net gte lte size | nec ne ntc nt nrc nr nsc ns",
            "ncentityevent_management_events_by_datetime_range_tmpl | org net gte lte size |",
            "ncentityevent_events_timeline_tmpl | size |",
            "ncentityevent_resource_count_tmpl | size |",
            "ncentityevent_events_timeline_nw_tmpl | org gte lte size ats |",
            "ncevents_network_events_by_filter_criteria_tmpl | org net gte lte size | nec ne ntc nt nrc nr nsc ns",
            "ncevents_network_events_all_tmpl | org net size |",
            "ncevents_fabric_router_tmpl | org net gte lte size |",
            "ncevents_network_events_by_datetime_range_tmpl | org net gte lte size | mp pn pv",
            "ncevents_endpoint_last_seen_tmpl | net ep gte lte size |",
            "nw_nclinklatency_controller_latency_tmpl | net gte lte int tz size |",
            "nw_nclinklatency_fabric_latency_tmpl | net gte lte int tz size |",
            "nw_nclinklatency_latency_timeouts_tmpl | net cal tz size |",
            "ncfabriccircuits_service_endpoint_dial_logs_tmpl | org net gte lte size | cep ep csv svc cet et"})
    void mapsParameters(ReportingTemplate template, String base, String includes) throws Exception {
        final String name = template.name();
        // The nw_utilization test must come first because those names also start with nw_. So
        // nw_utilization_resource_tmpl gives ncutilization, nw_nclinklatency_fabric_latency_tmpl
        // gives nclinklatency, and ncevents_fabric_router_tmpl gives its text before the first
        // underscore, ncevents.
        final String index = name.startsWith("nw_utilization") ? "ncutilization"
                : name.startsWith("nw_") ? "nclinklatency" : name.substring(0, name.indexOf('_'));
        // Kept for the refusal checks below, which use the request without include blocks.
        final ReportingRequest plain = request(template, PLAIN);
        assertThat(mapped(HANDLERS.get(index), plain)).isEqualTo(expected(base));
        // JUnit turns an empty third column into null. A template with no include keys must
        // therefore map the full request to its base keys alone, ignoring every include block.
        assertThat(mapped(HANDLERS.get(index), request(template, PLAIN + INCLUDES)))
                .isEqualTo(expected(base + (includes == null ? "" : " " + includes)));
        HANDLERS.forEach((other, handler) -> {
            if (!other.equals(index)) {
                // Every handler except the template's own must throw IllegalStateException, so a
                // template accepted by two handlers fails here.
                assertThatThrownBy(() -> handler.mapParameters(ORG, plain)).isInstanceOf(IllegalStateException.class);
            }
        });
    }

    /**
     * JUnit converts the first CSV column to ReportingTemplate by constant name; here the template
     * goes in under "template" as its string form. The fields text must start with a field, not a
     * comma, since it follows the comma written here.
     */
    private static ReportingRequest request(ReportingTemplate template, String fields) throws Exception {
        return new ObjectMapper().readValue("{\"template\":\"" + template + "\"," + fields + "}", ReportingRequest.class);
    }

    private static Map<String, String> mapped(TemplateMappingHandler handler, ReportingRequest request) {
        final Map<String, String> out = new TreeMap<>();
        // String.valueOf makes the handler's values comparable with expected()'s strings: a
        // boolean gives "true", and the term values are expected as "[tv]". The TreeMap keeps keys
        // sorted, so a failed comparison prints both maps in the same order.
        handler.mapParameters(ORG, request).forEach((k, v) -> out.put(k, String.valueOf(v)));
        return out;
    }

    private static Map<String, String> expected(String shortNames) {
        final Map<String, String> out = new TreeMap<>();
        // Short names are split on single spaces, and CsvSource trims each column, so the base
        // text has no leading blank. A name missing from KEYS gives null on the next line and then
        // a NullPointerException at key.length.
        for (String name : shortNames.split(" ")) {
            final String[] key = KEYS.get(name);
            // Rows with two columns take the short name itself as the value: size gives
            // size_query_param = "size".
            final String value = key.length < 3 ? name : key[2];
            // A key ending in = is used without the = and without the suffix. So qs query_string=
            // gives query_string mapped to "qs", while net gives network_id_query_param mapped to
            // NET's id.
            out.put(key[1].endsWith("=") ? key[1].replace("=", "") : key[1] + "_query_param", switch (value) {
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
