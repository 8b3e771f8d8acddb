/*
 * Runs a stored Elasticsearch search template for one network group. It first checks the caller's
 * auth context and read permission on the group. A handler picked by index then turns the group id
 * and request body into template parameters, which are serialized together with the template's
 * name. The result is posted to the index's template search endpoint, and the raw response body is
 * returned as a string.
 */
package io.taltenor.reporting.controller;

import co.elastic.clients.elasticsearch._types.ElasticsearchException;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.common.util.rest.errors.PermissionDeniedException;
import io.taltenor.reporting.model.ReportingRequest;
import io.taltenor.reporting.service.AuthorizationService;
import io.taltenor.reporting.template.TemplateMappingHandlerFactory;
import io.taltenor.reporting.util.ReportingUtil;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ReportingTemplateController {
	private static final Logger log = LoggerFactory.getLogger(ReportingTemplateController.class);

	private final RestClient elasticRestClient;
	private final AuthorizationService authorizationService;
	private final TemplateMappingHandlerFactory templateMappingHandlerFactory;

	public ReportingTemplateController(RestClient rc, AuthorizationService authorizationService,
			TemplateMappingHandlerFactory templateMappingHandlerFactory) {
		this.elasticRestClient = rc;
		this.authorizationService = authorizationService;
		this.templateMappingHandlerFactory = templateMappingHandlerFactory;
	}

	/**
	 * Run an Elastic search template with parameters mapped for the provided
	 * networkGroupId
	 *
	 * @param index : the elastic search repository (i.e. terminators, events,
	 *            traffic, network)
	 * @param networkGroupId: the networkGroupId to constrain the query to
	 * @param request: the {@link io.taltenor.reporting.model.ReportingRequest}
	 *        to choose which Elastic search template to run (i.e.
	 *        terminators/cpu)
	 * @return the report data if the user is allowed; otherwise a
	 *         PermissionDeniedException is thrown
	 * @throws IOException
	 * @throws ElasticsearchException
	 */
    @PostMapping(path = "/elastic/{index}/{networkGroupId}/_templatesearch/", produces = MediaType.APPLICATION_JSON_VALUE)
    public Object search(
            @PathVariable UUID networkGroupId,
            @PathVariable String index,
            @Validated @RequestBody ReportingRequest request) throws ElasticsearchException, IOException {

		AuthorizationContext authContext = authorizationService.getAuthContext();

		// A null context denies access before any permission check runs. Only group-level
		// permission is checked here, never permission on a single network.
		if (null == authContext
				|| !authorizationService.isAuthorizedToReadElasticSearchOnNetworkGroup(authContext, networkGroupId)) {
			throw new PermissionDeniedException();
		}

		Request requestTemplate = new Request(HttpMethod.POST.toString(), "/" + index + "-*/_search/template");
        // The network group id comes from the path and not from the body, so the mapped parameters
        // always target the group that was just authorized.
        Map<String, Object> params = templateMappingHandlerFactory.createTemplateHandler(index).mapParameters(networkGroupId, request);

        // The template is named by the enum constant's name(), so renaming a constant changes
        // which stored template Elasticsearch runs.
        final String jsonPayload = ReportingUtil.toJson(params, request.getTemplate().name());
        // The whole payload is logged at info level on every request.
        log.info("TemplateName:{} Template:{}", request.getTemplate().name(), jsonPayload);

        requestTemplate.setJsonEntity(jsonPayload);
        requestTemplate.setOptions(RequestOptions.DEFAULT.toBuilder().addHeader("Content-Type", "application/json")
				.build());

		// performRequest throws ResponseException for non-success statuses, and that exception,
		// like any other IOException, leaves the method unhandled. On success the body is returned
		// as an unparsed JSON string.
		return EntityUtils.toString(elasticRestClient.performRequest(requestTemplate).getEntity());
	}

}
