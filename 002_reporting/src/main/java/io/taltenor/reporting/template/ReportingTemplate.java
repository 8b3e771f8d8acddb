/*
 * Lists every report template a request can name. The handlers use these constants as switch case
 * labels and log their name(), so renaming a constant changes both the matching and the logged
 * text. Constants are grouped by prefix.
 */
package io.taltenor.reporting.template;

public enum ReportingTemplate {
    /**
     * The thirteen constants from here through nw_utilization_resource_tmpl are exactly the cases
     * the utilization handler maps.
     */
    nw_utilization_by_rx_and_tx_tmpl,
    nw_utilization_top_components_tmpl,
    nw_utilization_active_endpoints_tmpl,
    nw_utilization_endpoint_visualization_tmpl,
    nw_utilization_metrics_dialing_hosting_endpoints_tmpl,
    nw_utilization_metrics_usage_by_direction_tmpl,
    nw_utilization_metrics_usage_bytes_by_dialing_ep_hosting_ep_service_tmpl,
    nw_utilization_metrics_usage_sum_by_dialing_ep_hosting_ep_service_tmpl,
    nw_utilization_billing_summary_components_tmpl,
    nw_utilization_metrics_by_components_usage_bytes_tmpl,
    nw_utilization_metrics_by_components_usage_sum_tmpl,
    nw_utilization_metrics_by_service_tmpl,
    nw_utilization_resource_tmpl,

    /**
     * These three are the only constants the service-events handler accepts.
     */
    ncserviceevents_service_health_table_view_tmpl,
    ncserviceevents_service_dial_health_date_histogram_tmpl,
    ncserviceevents_dial_health_by_service_tmpl,

    ncentityevent_management_events_by_datetime_range_tmpl,
    ncentityevent_events_timeline_nw_tmpl,
    ncentityevent_events_timeline_tmpl,
    ncentityevent_resource_count_tmpl,
    ncentityevent_management_network_events_all_tmpl,
    ncentityevent_management_network_events_tmpl,
    ncentityevent_management_network_dashboard_events_tmpl,


    ncevents_network_events_by_datetime_range_tmpl,
    ncevents_fabric_router_tmpl,
    ncevents_endpoint_last_seen_tmpl,
    ncevents_network_events_all_tmpl,
    ncevents_network_events_by_filter_criteria_tmpl,

    nw_nclinklatency_controller_latency_tmpl,
    nw_nclinklatency_fabric_latency_tmpl,
    nw_nclinklatency_latency_timeouts_tmpl,

    ncfabriccircuits_service_endpoint_dial_logs_tmpl
}
