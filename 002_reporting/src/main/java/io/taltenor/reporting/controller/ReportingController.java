package io.taltenor.reporting.controller;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.common.util.rest.errors.PermissionDeniedException;
import io.taltenor.reporting.service.AuthorizationService;
import io.taltenor.reporting.util.ReportingUtil;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Service to proxy Elastic Search requests into our elastic search cluster.
 * Adds a constraint to the query for the network group (and network)
 * 
 * Sending of the data is done via our elastic search rest client using the
 * performRequest method
 */
@RestController
public class ReportingController {

	private static final Logger log = LoggerFactory.getLogger(ReportingController.class);

	private final RestClient elasticRestClient;

	private final AuthorizationService authorizationService;

	public ReportingController(RestClient rc, AuthorizationService authorizationService) {
		this.elasticRestClient = rc;
		this.authorizationService = authorizationService;
	}

	/**
	 * Constraint the query to only the provided networkGroupId and networkId
	 * 
	 * @Param index : the elastic search repository (i.e. terminators, events,
	 *             traffic, network)
	 * @Param networkGroupId: the networkGroupId to constrain the query to
	 * @Param networkId: the networkId (optional)
	 * @Param query: the elastic search query to run (i.e. { "size": 10 }
	 * 
	 * @return the elastic search response body if the user is allowed; otherwise
	 *         a PermissionDeniedException is thrown
	 */
	@Deprecated
	@PostMapping(path = "/elastic/{index}/{networkGroupId}/_search", produces = MediaType.APPLICATION_JSON_VALUE)
	public Object search(
			@PathVariable String index,
			@PathVariable UUID networkGroupId,
			@RequestParam(name = "networkId", required = false) UUID networkId,
			@RequestBody String query) {

		AuthorizationContext authContext = authorizationService.getAuthContext();

		if (null == authContext) {
			throw new PermissionDeniedException();
		}

		if (null == networkId) {
			networkId = ReportingUtil.getNetworkIdFromQuery(query).orElse(null);
			log.info("NetworkId - {} extracted from the ES query for the  index - {} and  networkGroupId - {}",
					networkId, index, networkGroupId);
		} else {
			log.debug("NetworkId - {} received from the query parameter for the  index - {} and  networkGroupId - {}",
					networkId, index, networkGroupId);
		}

		boolean authorized = networkId == null
				? authorizationService.isAuthorizedToReadElasticSearchOnNetworkGroup(authContext, networkGroupId)
				: authorizationService.isAuthorizedToReadElasticSearchOnNetwork(authContext, networkGroupId, networkId);

		if (!authorized) {
			throw new PermissionDeniedException();
		}

		String constrainedQuery = null;

		try {
			constrainedQuery = ReportingUtil.insertConstraints(query, networkGroupId, networkId, index);

		} catch (IOException e) {
			log.warn("error occurred trying to insert orgId into query - {}", e.getLocalizedMessage());
			throw new IllegalStateException("error while constraining query to " + networkGroupId, e);
		}

		Request searchRequest = new Request(HttpMethod.POST.toString(), "/" + index + "-*/_search");
		searchRequest.setJsonEntity(constrainedQuery);
		searchRequest.setOptions(RequestOptions.DEFAULT.toBuilder().addHeader("Content-Type", "application/json")
				.build());

		try {
			Response response = elasticRestClient.performRequest(searchRequest);

			return EntityUtils.toString(response.getEntity());
		} catch (IOException e) {
			log.warn("Exception while attempting legacy elastic search: {}\n", e.getMessage(), e);
			throw new IllegalStateException("Unable to process legacy elastic search.  See caused by.", e);
		}
	}

}
