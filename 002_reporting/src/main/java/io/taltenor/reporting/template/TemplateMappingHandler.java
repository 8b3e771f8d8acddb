/*
 * Contract for turning an organization id and a reporting request into named template parameters.
 */
package io.taltenor.reporting.template;

import io.taltenor.reporting.model.ReportingRequest;

import java.util.Map;
import java.util.UUID;

public interface TemplateMappingHandler {
    Map<String, Object> mapParameters(UUID organizationId, ReportingRequest request);
}
