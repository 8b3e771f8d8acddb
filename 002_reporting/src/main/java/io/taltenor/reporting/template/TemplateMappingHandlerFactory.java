/*
 * Picks the template mapping handler for a report from the index name of the data being queried.
 * The six handlers are injected once through the constructor and held in final fields.
 * createTemplateHandler returns one of them by exact string match, and the caller then calls
 * mapParameters on the result.
 */
package io.taltenor.reporting.template;

import org.springframework.stereotype.Component;

@Component
public class TemplateMappingHandlerFactory {

    private final TemplateMappingHandler networkEntityEventTemplateHandler;
    private final TemplateMappingHandler networkEventsTemplateHandler;
    private final TemplateMappingHandler networkFabricCircuitsTemplateHandler;
    private final TemplateMappingHandler networkLinkLatencyTemplateHandler;
    private final TemplateMappingHandler networkServiceEventsTemplateHandler;
    private final TemplateMappingHandler networkUtilizationTemplateHandler;

    /**
     * All six parameters have the same type, so Spring must tell the beans apart by name. The
     * handlers shown carry qualifiers equal to these parameter names.
     */
    public TemplateMappingHandlerFactory(TemplateMappingHandler networkEntityEventTemplateHandler, TemplateMappingHandler networkEventsTemplateHandler, TemplateMappingHandler networkFabricCircuitsTemplateHandler, TemplateMappingHandler networkLinkLatencyTemplateHandler, TemplateMappingHandler networkServiceEventsTemplateHandler, TemplateMappingHandler networkUtilizationTemplateHandler) {
        this.networkEntityEventTemplateHandler = networkEntityEventTemplateHandler;
        this.networkEventsTemplateHandler = networkEventsTemplateHandler;
        this.networkFabricCircuitsTemplateHandler = networkFabricCircuitsTemplateHandler;
        this.networkLinkLatencyTemplateHandler = networkLinkLatencyTemplateHandler;
        this.networkServiceEventsTemplateHandler = networkServiceEventsTemplateHandler;
        this.networkUtilizationTemplateHandler = networkUtilizationTemplateHandler;
    }

    /**
     * Matching is exact and case-sensitive: "ncserviceevents" returns the service-events handler,
     * while "NcServiceEvents" or an unknown index throws IllegalStateException. A null index
     * throws NullPointerException from the string switch instead.
     */
    public TemplateMappingHandler createTemplateHandler(String index) {
        return switch(index) {
            case "ncutilization" -> networkUtilizationTemplateHandler;
            case "ncserviceevents" -> networkServiceEventsTemplateHandler;
            case "nclinklatency" -> networkLinkLatencyTemplateHandler;
            case "ncfabriccircuits" -> networkFabricCircuitsTemplateHandler;
            case "ncevents" -> networkEventsTemplateHandler;
            case "ncentityevent" -> networkEntityEventTemplateHandler;
            default -> throw new IllegalStateException("No Template Handler found for the index:  " + index);
        };
    }
}
