/*
 * Answers whether an authorization context may perform the read-elastic-search action on a network
 * group, or on a network inside a group, by resolving the domain, resource types and action
 * through the auth client. The lookups are lazy and cached in instance fields. The action lookup
 * needs the network resource type, which needs the network domain, so the first check can trigger
 * up to four client calls, and later checks reuse the results. A lookup that finds nothing throws
 * from orElseThrow and leaves its field null, so the next check tries it again.
 */
package io.taltenor.reporting.service;

import io.taltenor.auth.clientv2.AuthClientV2;
import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourceaction.ResourceAction;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import java.util.UUID;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
public class AuthorizationService {

    private static final String NETWORK_DOMAIN_CODE = "io.taltenor.network";
    private static final String NETWORK_GROUP_RESOURCE_TYPE_CODE = "network-group";
    private static final String NETWORK_RESOURCE_TYPE_CODE = "network";
    private static final String READ_ELASTIC_SEARCH_RESOURCE_ACTION_CODE = "read-elastic-search";

    private final AuthClientV2 authClient;

    /**
     * Each of these is null until first needed; once set, it is never cleared or refreshed for the
     * life of the bean.
     */
    private Domain networkDomain;
    private ResourceType networkGroupResourceType;
    private ResourceType networkResourceType;
    private ResourceAction readElasticSearchOnNetworkResourceType;

    public AuthorizationService(AuthClientV2 authClient) {
        this.authClient = authClient;
    }

    public AuthorizationContext getAuthContext() {
        return AuthorizationContext.getContext();
    }

    public boolean isAuthorizedToReadElasticSearchOnNetworkGroup(
            @NonNull final AuthorizationContext authContext,
            @NonNull final UUID networkGroupId) {
        // This is the same action, looked up against the network resource type, checked here
        // against a path that ends at the group.
        final ResourceAction action = getReadElasticSearchOnNetworkResourceType();
        final ResourceIdPath path = ResourceIdPath
                .to(getNetworkGroupResourceType(), networkGroupId)
                .build();
        return authContext.isAuthorized(action, path);
    }

    public boolean isAuthorizedToReadElasticSearchOnNetwork(
            @NonNull final AuthorizationContext authContext,
            @NonNull final UUID networkGroupId,
            @NonNull final UUID networkId) {
        final ResourceAction action = getReadElasticSearchOnNetworkResourceType();
        // The path is built leaf first, with the network id and then its parent group id, so the
        // group is carried as the network's parent.
        final ResourceIdPath path = ResourceIdPath
                .to(getNetworkResourceType(), networkId)
                .withParent(getNetworkGroupResourceType(), networkGroupId)
                .build();
        return authContext.isAuthorized(action, path);
    }

    private Domain getNetworkDomain() {
        if (networkDomain == null) {
            networkDomain = authClient.getDomain(NETWORK_DOMAIN_CODE).orElseThrow();
        }
        return networkDomain;
    }

    private ResourceType getNetworkGroupResourceType() {
        if (networkGroupResourceType == null) {
            networkGroupResourceType = authClient.getResourceType(NETWORK_GROUP_RESOURCE_TYPE_CODE, getNetworkDomain().getId()).orElseThrow();
        }
        return networkGroupResourceType;
    }

    private ResourceType getNetworkResourceType() {
        if (networkResourceType == null) {
            networkResourceType = authClient.getResourceType(NETWORK_RESOURCE_TYPE_CODE, getNetworkDomain().getId()).orElseThrow();
        }
        return networkResourceType;
    }

    private ResourceAction getReadElasticSearchOnNetworkResourceType() {
        if (readElasticSearchOnNetworkResourceType == null) {
            readElasticSearchOnNetworkResourceType = authClient.getAction(READ_ELASTIC_SEARCH_RESOURCE_ACTION_CODE, getNetworkResourceType().getId()).orElseThrow();
        }
        return readElasticSearchOnNetworkResourceType;
    }
}
